/*
 * Parses an optional ust, optional free text, a required zone with quoted alias, then optional
 * area, ext and a second ust before the date. A tail without a zone yields null rather than a
 * message.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceAliasedEntity;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageTextZoneAreaIdentParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public PK4DeviceMessageTextZoneAreaIdentParser(Event type) {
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

		// Any exception from the check or the extraction is swallowed. Text stays unset and tail
		// unchanged, so a message without text still reaches the zone step.
		try {
			checkIfThereIsStringToExtract(tail);
			TailResult text = extractString(tail);
			m.setText(text.result);
			tail = text.tail;
		} catch (Exception e) {}

		TailIntResult zone = extractZone(tail, false);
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

		// A ust found after ext replaces one set at the start. If none is found here, the earlier
		// value stays.
		ust = extractUst(tail);
		if (ust != null) {
			m.setUst(new PK4DeviceAliasedEntity(ust.result, null));
			tail = ust.tail;
		}

		m.setTs(extractDate(tail));

		return m;
	}

}
