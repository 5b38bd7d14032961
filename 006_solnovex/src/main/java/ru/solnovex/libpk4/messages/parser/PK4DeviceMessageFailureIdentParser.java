/*
 * Reads the first token as the failure text and the rest of the text as the timestamp.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageFailureIdentParser extends PK4DeviceMessageIdentParser
{
	private final Event type;
	public PK4DeviceMessageFailureIdentParser(Event type)
	{
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException
	{
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailResult r = extractString(tail);
		try {
			// Any runtime error from storing the failure value is wrapped in the checked parser
			// exception, so callers deal with a single exception type.
			m.setFailure(r.result.trim());
		} catch(Exception e) {
			throw new PK4DeviceMessageException(e);
		}

		m.setTs(extractDate(r.tail));
		return m;
	}
}
