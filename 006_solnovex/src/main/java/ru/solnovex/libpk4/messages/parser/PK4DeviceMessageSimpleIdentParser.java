/*
 * Parses a tail in which every part is optional, in fixed order: ust number, zone number with
 * quoted alias, area, ext, then a date. Each part that is found moves tail past itself. A missing
 * part leaves tail unchanged for the next extractor.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceAliasedEntity;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageSimpleIdentParser extends PK4DeviceMessageIdentParser {

	private Event type;

	public PK4DeviceMessageSimpleIdentParser(Event type) {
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
		if (null != zone) {
			// The alias is read only after a zone is found, and tail then moves past the alias,
			// not just past the zone number.
			TailResult zoneAlias = extractAlias(zone.tail, '\'', false);
			m.setZone(new PK4DeviceAliasedEntity(zone.result, zoneAlias.result));
			tail = zoneAlias.tail;
		}

		TailIntResult area = extractArea(tail, false);
		if (area != null) {
			m.setArea(new PK4DeviceAliasedEntity(area.result, null));
			tail = area.tail;
		}

		TailIntResult ext = extractExt(tail);
		if (ext != null) {
			m.setExt(new PK4DeviceAliasedEntity(ext.result, null));
			tail = ext.tail;
		}

		m.setTs(extractDate(tail));

		return m;
	}

}
