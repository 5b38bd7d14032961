/*
 * Parses an optional ust, a required zone with quoted alias, optional area and ext, an optional
 * second ust, and finally a date.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceAliasedEntity;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageZoneAreaIdentParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public PK4DeviceMessageZoneAreaIdentParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailIntResult ust = extractUst(tail);
		if (ust != null) {
			m.setUst(new PK4DeviceAliasedEntity(ust.result, null));
			tail = ust.tail;
		}

		TailIntResult zone = extractZone(tail, false);
		// The zone is required, so null is returned instead of a message when the tail has none.
		if (null == zone) {
			return null;
		}

		TailResult zoneAlias = extractAlias(zone.tail, '\'', false);
		m.setZone(new PK4DeviceAliasedEntity(zone.result, zoneAlias.result));
		tail = zoneAlias.tail;

		TailIntResult area = extractArea(tail, true);
		if (area != null) {
			m.setArea(new PK4DeviceAliasedEntity(area.result, null));
			tail = area.tail;
		}

		TailIntResult ext = extractExt(tail);
		if (ext != null) {
			m.setExt(new PK4DeviceAliasedEntity(ext.result, null));
			tail = ext.tail;
		}

		// A ust after ext overrides one found at the start; otherwise the first one stays.
		ust = extractUst(tail);
		if (ust != null) {
			m.setUst(new PK4DeviceAliasedEntity(ust.result, null));
			tail = ust.tail;
		}

		m.setTs(extractDate(tail));

		return m;
	}

}
