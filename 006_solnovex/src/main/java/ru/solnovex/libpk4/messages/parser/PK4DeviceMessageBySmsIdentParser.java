/*
 * Parses a phone number, a zone with an optional quoted alias, an area that defaults to 1, an
 * optional extension and a timestamp. If no zone prefix with digits follows the phone, parse
 * returns null instead of throwing, so callers must handle a null message.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceAliasedEntity;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageBySmsIdentParser extends PK4DeviceMessageIdentParser
{
	private final Event type;

	public PK4DeviceMessageBySmsIdentParser(Event type)	{
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException
	{
		PK4DeviceMessage m = new PK4DeviceMessage(type);
		TailResult phone = extractString(tail);
		m.setPhone(phone.result);
		// With required false, extractZone returns null instead of throwing, and it accepts
		// prefixes from both the TAIL and the ZONE lists.
		TailIntResult zone = extractZone(phone.tail, false);
		if(null==zone)
			return null;

		// extractAlias never returns null. Its result is the quoted text, or null when the
		// remaining text does not start with a quoted name.
		TailResult zoneAlias = extractAlias(zone.tail, '\'', false);
		m.setZone(new PK4DeviceAliasedEntity(zone.result, zoneAlias.result));
		tail = zoneAlias.tail;

		TailIntResult area;
		if((area = extractArea(tail, true)) != null) {
			m.setArea(new PK4DeviceAliasedEntity(area.result, null));
			tail = area.tail;
		}
		TailIntResult ext;
		if((ext = extractExt(tail)) != null) {
			m.setExt(new PK4DeviceAliasedEntity(ext.result, null));
			tail = ext.tail;
		}
		m.setTs(extractDate(tail));
		return m;
	}
}
