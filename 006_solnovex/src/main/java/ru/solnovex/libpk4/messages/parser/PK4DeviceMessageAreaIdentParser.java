/*
 * Parses a tail made of an optional area, an optional extension and a timestamp into a message of
 * the configured event type.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceAliasedEntity;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageAreaIdentParser extends PK4DeviceMessageIdentParser
{
	private final Event type;

	public PK4DeviceMessageAreaIdentParser(Event type)	{
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException
	{
		PK4DeviceMessage m = new PK4DeviceMessage(type);
		// Here required is false, unlike in the SMS and user parsers, so a tail without an area
		// prefix leaves the area unset instead of defaulting to 1.
		TailIntResult area = extractArea(tail, false);
		if(null!=area) {
			m.setArea(new PK4DeviceAliasedEntity(area.result, null));
			tail = area.tail;
		}
		TailIntResult ext;
		if((ext = extractExt(tail)) != null) {
			m.setExt(new PK4DeviceAliasedEntity(ext.result, null));
			tail = ext.tail;
		}
		// Whatever remains after the optional fields is read as the date, and text that matches
		// neither date layout gives a null timestamp.
		m.setTs(extractDate(tail));
		return m;
	}
}
