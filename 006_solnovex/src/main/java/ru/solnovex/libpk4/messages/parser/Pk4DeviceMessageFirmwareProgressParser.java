/*
 * Takes the first token of the tail as a progress value and stores it with a percent sign
 * appended, so "42" becomes "42%". No timestamp is read.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class Pk4DeviceMessageFirmwareProgressParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public Pk4DeviceMessageFirmwareProgressParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailResult r = extractString(tail);
		m.setValue(r.result + "%");

		return m;
	}

}
