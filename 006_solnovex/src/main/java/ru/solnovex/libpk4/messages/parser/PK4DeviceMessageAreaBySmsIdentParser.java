/*
 * Parses the text after a message name into a message that carries a phone number, an area, an
 * optional extension and a timestamp. The phone is read first, and each later step works on
 * whatever the earlier step left unconsumed.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceAliasedEntity;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageAreaBySmsIdentParser extends PK4DeviceMessageIdentParser
{
	private final Event type;

	public PK4DeviceMessageAreaBySmsIdentParser(Event type)	{
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException
	{
		PK4DeviceMessage m = new PK4DeviceMessage(type);
		// The first space-separated token becomes the phone number, and the rest of the text goes
		// on to the area, extension and date steps in that order.
		TailResult phone = extractString(tail);
		m.setPhone(phone.result);
		tail = phone.tail;
		TailIntResult area;
		// With required set to true, extractArea never returns null: a missing area prefix yields
		// area 1 and leaves the tail unchanged.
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
