/*
 * Yields a bare message of the configured event type and ignores the tail entirely, so no field
 * and no timestamp is set.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageNothingParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public PK4DeviceMessageNothingParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		return m;
	}

}
