/*
 * Reads the first token as a level value and the rest of the text as the timestamp.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageLevelIdentParser extends PK4DeviceMessageIdentParser
{
	private final Event type;

	public PK4DeviceMessageLevelIdentParser(Event type)
	{
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException
	{
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailResult r = extractString(tail);
		try {
			// Errors from storing the level are rethrown as the checked parser exception.
			m.setLevel(r.result);
		} catch(Exception e) {
			throw new PK4DeviceMessageException(e);
		}

		m.setTs(extractDate(r.tail));
		return m;
	}
}
