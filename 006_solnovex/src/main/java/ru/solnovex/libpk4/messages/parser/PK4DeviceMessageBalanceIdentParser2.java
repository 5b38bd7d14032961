/*
 * Parses the fields in the opposite order to the other balance parser: the SIM number first, then
 * the balance, then the timestamp.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageBalanceIdentParser2 extends PK4DeviceMessageIdentParser
{
	private final Event type;

	public PK4DeviceMessageBalanceIdentParser2(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException
	{
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		// Commas become spaces so that the SIM number and the balance split at extractString's
		// space search; for example, "SIM1,250" becomes "1 250".
		String simTail = tail.toUpperCase().replace("SIM","").replace(","," ").trim();
		TailResult sim = extractString(simTail);
		try {
			m.setSimCard( Integer.parseInt(sim.result) );
		} catch(Exception e) {

		}

		// The token after the SIM number is stored unchanged as the balance text, and the rest of
		// the text goes to date parsing.
		TailResult balance = extractString(sim.tail);
		m.setBalance( balance.result );
		m.setTs(extractDate(balance.tail));
		return m;
	}
}
