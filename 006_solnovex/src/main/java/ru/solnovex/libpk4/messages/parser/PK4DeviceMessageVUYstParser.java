/*
 * Parses a message that must begin with a vu number, followed by optional ust and ext numbers and
 * a date. Without a vu the parser returns null.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceAliasedEntity;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageVUYstParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public PK4DeviceMessageVUYstParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		TailIntResult vu = extractVu(tail);
		if (vu != null) {
			m.setVu(new PK4DeviceAliasedEntity(vu.result, null));
			tail = vu.tail;

			// Ust and ext are tried, in this order, only after a vu matched; each advances tail
			// only when found.
			TailIntResult ust = extractUst(tail);
			if (ust != null) {
				m.setUst(new PK4DeviceAliasedEntity(ust.result, null));
				tail = ust.tail;
			}

			TailIntResult ext = extractExt(tail);
			if (ext != null) {
				m.setExt(new PK4DeviceAliasedEntity(ext.result, null));
				tail = ext.tail;
			}

			m.setTs(extractDate(tail));

			return m;
		}

		return null;
	}

}
