/*
 * Parses an optional user with quoted alias, then optional area, ext and ust numbers in that
 * order, then a date. A missing user does not reject the message here.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceAliasedEntity;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageTrevogaKtsParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public PK4DeviceMessageTrevogaKtsParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailIntResult user = extractUser(tail, false);
		if (null != user) {
			TailResult userAlias = extractAlias(user.tail, '\'', false);
			// A null alias still records the user, with an empty alias, and parsing continues
			// right after the user number.
			if (userAlias != null) {
				m.setUser(new PK4DeviceAliasedEntity(user.result, userAlias.result));
				tail = userAlias.tail;
			} else {
				m.setUser(new PK4DeviceAliasedEntity(user.result, ""));
				tail = user.tail;
			}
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

		// Ust is looked for only after area and ext, so it is found only where it follows them in
		// the tail.
		TailIntResult ust = extractUst(tail);
		if (ust != null) {
			m.setUst(new PK4DeviceAliasedEntity(ust.result, null));
			tail = ust.tail;
		}

		m.setTs(extractDate(tail));

		return m;
	}

}
