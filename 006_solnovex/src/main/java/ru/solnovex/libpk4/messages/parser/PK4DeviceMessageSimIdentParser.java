/*
 * Reads a SIM card number and then a date from the tail.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageSimIdentParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public PK4DeviceMessageSimIdentParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailResult r = extractString(tail);
		// A non-integer token such as "A" fails Integer.parseInt. It is rethrown as
		// PK4DeviceMessageException so callers see a single exception type.
		try {
			m.setSimCard(Integer.parseInt(r.result));
		} catch (Exception e) {
			throw new PK4DeviceMessageException(e);
		}

		m.setTs(extractDate(r.tail));

		return m;
	}

}
