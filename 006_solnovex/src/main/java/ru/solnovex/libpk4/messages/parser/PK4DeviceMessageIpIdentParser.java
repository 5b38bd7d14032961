/*
 * Reads the first token as an IP address string and the remaining text as the timestamp. A tail
 * with no space after the first character leaves the timestamp null.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageIpIdentParser extends PK4DeviceMessageIdentParser
{
	private final Event type;

	public PK4DeviceMessageIpIdentParser(Event type)
	{
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException
	{
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailResult r = extractString(tail);
		m.setIpAddr(r.result);
		m.setTs(extractDate(r.tail));
		return m;
	}
}
