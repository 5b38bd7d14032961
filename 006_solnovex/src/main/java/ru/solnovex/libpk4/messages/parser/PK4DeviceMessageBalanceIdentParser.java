/*
 * Reads a balance token, then a SIM number once the text "SIM" is removed, then a timestamp.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageBalanceIdentParser extends PK4DeviceMessageIdentParser
{
	private final Event type;

	public PK4DeviceMessageBalanceIdentParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException
	{
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailResult balance = extractString(tail);
		m.setBalance(balance.result);
		// Removing every "SIM" and trimming lets both "SIM2" and "SIM 2" leave the bare number as
		// the next token. For example, "125.50 SIM2 …" gives the balance "125.50" and a remainder
		// that starts with "2".
		String simTail = balance.tail.toUpperCase().replace("SIM","").trim();
		TailResult sim = extractString(simTail);
		try {
			// A token that is not an integer leaves the SIM card unset, and parsing still goes on
			// to the date.
			m.setSimCard( Integer.parseInt(sim.result) );
		} catch(Exception e) {

		}
		m.setTs(extractDate(sim.tail));
		return m;
	}
}
