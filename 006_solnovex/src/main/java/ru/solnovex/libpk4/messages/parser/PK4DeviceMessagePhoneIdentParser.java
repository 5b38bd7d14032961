/*
 * Reads an optional phone number followed by a date, returning a message of the configured event
 * type.
 */
package ru.solnovex.libpk4.messages.parser;

import java.util.Date;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessagePhoneIdentParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public PK4DeviceMessagePhoneIdentParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailResult r = extractString(tail);
		// the phone number is optional: the first token may already be the date
		Date testDate = extractDate(r.result);
		// Null means the first token is not a date, so it is the phone and the date follows it.
		// Otherwise the token itself becomes the timestamp and no phone is set.
		if (null == testDate) {
			m.setPhone(r.result);
			m.setTs(extractDate(r.tail));
		} else {
			m.setTs(testDate);
		}

		return m;
	}

}
