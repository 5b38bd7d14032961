/*
 * Reads a firmware token and then a date from the tail into a message of the configured event
 * type; the firmware text is stored as given.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageRestartIdentParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public PK4DeviceMessageRestartIdentParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailResult r = extractString(tail);
		m.setFirmware(r.result);

		m.setTs(extractDate(r.tail));

		return m;
	}

}
