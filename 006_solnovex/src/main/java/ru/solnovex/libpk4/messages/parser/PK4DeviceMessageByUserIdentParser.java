/*
 * Parses an optional user with a quoted alias, then an optional area, extension and device field,
 * then a timestamp. Each extractor only looks at the start of the text, so the fields must appear
 * in this order. A field out of order stays at the front of the remainder, and date parsing then
 * fails and gives a null timestamp.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceAliasedEntity;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageByUserIdentParser extends PK4DeviceMessageIdentParser
{
	private final Event type;

	public PK4DeviceMessageByUserIdentParser(Event type)	{
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException
	{
		PK4DeviceMessage m = new PK4DeviceMessage(type);
		// With required false, a missing user gives null, so the user stays unset and the
		// following steps work on the original tail.
		TailIntResult user = extractUser(tail, false);
		if(null!=user) {
			TailResult userAlias = extractAlias(user.tail, '\'', false);
			if(null != userAlias) {
				m.setUser(new PK4DeviceAliasedEntity(user.result, userAlias.result));
				tail = userAlias.tail;
			} else {
				m.setUser(new PK4DeviceAliasedEntity(user.result, ""));
				tail = user.tail;
			}
		}
		TailIntResult area;
		// With required true the area is never null, because an absent prefix defaults to area 1.
		if((area = extractArea(tail, true)) != null) {
			m.setArea(new PK4DeviceAliasedEntity(area.result, null));
			tail = area.tail;
		}
		TailIntResult ext;
		if((ext = extractExt(tail)) != null) {
			m.setExt(new PK4DeviceAliasedEntity(ext.result, null));
			tail = ext.tail;
		}
		TailIntResult ust;
		// The device field is read only after the area and the extension, so it has to come last
		// before the date.
		if((ust = extractUst(tail)) != null) {
			m.setUst(new PK4DeviceAliasedEntity(ust.result, null));
			tail = ust.tail;
		}
		m.setTs(extractDate(tail));
		return m;
	}
}
