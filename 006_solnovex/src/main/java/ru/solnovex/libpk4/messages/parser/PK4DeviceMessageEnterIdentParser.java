/*
 * Parses a required zone with an optional quoted alias, then an area that defaults to 1, an
 * optional extension and a timestamp. It returns null, without throwing, when no zone number
 * starts the tail.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceAliasedEntity;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageEnterIdentParser extends  PK4DeviceMessageIdentParser
{
	private final Event type;

	public PK4DeviceMessageEnterIdentParser(Event type)
	{
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException
	{
		PK4DeviceMessage m = new PK4DeviceMessage(type);
		TailIntResult zone = extractZone(tail, false);
		if (null == zone)
			return null;

		TailIntResult area = extractArea(zone.tail,false);

		// The alias is read from the text right after the zone number, so a quoted name must come
		// before the area prefix.
		TailResult zoneAlias = extractAlias(zone.tail, '\'', false);
		m.setZone(new PK4DeviceAliasedEntity(zone.result, zoneAlias.result));
		tail = zoneAlias.tail;

		TailIntResult ext;
		// Required is true, so an absent area becomes area 1 and the tail is left unchanged.
		if ((area = extractArea(tail, true)) != null)
		{
			m.setArea(new PK4DeviceAliasedEntity(area.result, null));
			tail = area.tail;
		}
		if ((ext = extractExt(tail)) != null)
		{
			m.setExt(new PK4DeviceAliasedEntity(ext.result, null));
			tail = ext.tail;
		}

		m.setTs(extractDate(tail));
		return m;
	}
}
