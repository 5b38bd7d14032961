/*
 * Reads two tokens from the tail and stores each as the value in turn, so the message ends up
 * holding the second token.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class Pk4DeviceMessageSecondValueParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public Pk4DeviceMessageSecondValueParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailResult r = extractString(tail);
		m.setValue(r.result);

		TailResult second = extractString(r.tail);
		m.setValue(second.result);
		return m;
	}

}
