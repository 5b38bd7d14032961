/*
 * Reads a key count token and then a date from the tail into a message of the configured event
 * type.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageNewKeysIdentParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public PK4DeviceMessageNewKeysIdentParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailResult r = extractString(tail);
		// The token is parsed in base 10. A non-numeric token raises NumberFormatException, which
		// passes through unwrapped because it is unchecked.
		int keys = Integer.parseInt(r.result, 10);
		m.setKeys(keys);

		m.setTs(extractDate(r.tail));

		return m;
	}

}
