/*
 * Parses a message that must name a user. It reads the user number and quoted alias, then the zone
 * number and quoted alias, then optional area and ext numbers, then a date. Each extract call
 * consumes its part and hands the remainder to the next.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceAliasedEntity;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageNotArmedByUserIdentParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public PK4DeviceMessageNotArmedByUserIdentParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailIntResult user = extractUser(tail, false);
		// Without a user the tail does not fit this format, so null is returned instead of a
		// message.
		if (null == user) {
			return null;
		}

		TailResult userAlias = extractAlias(user.tail, '\'', false);

		m.setUser(new PK4DeviceAliasedEntity(user.result, userAlias.result));

		TailIntResult zone = extractZone(userAlias.tail, true);

		TailResult zoneAlias = extractAlias(zone.tail, '\'', false);

		m.setZone(new PK4DeviceAliasedEntity(zone.result, zoneAlias.result));

		tail = zoneAlias.tail;

		// Area and ext are optional. Tail advances only when one is found, so the date is read
		// from wherever parsing stopped.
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

		m.setTs(extractDate(tail));

		return m;
	}

}
