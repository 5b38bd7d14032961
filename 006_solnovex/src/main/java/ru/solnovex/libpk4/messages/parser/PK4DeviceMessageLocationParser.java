/*
 * Builds a location message of the configured event type from successive tokens of the tail: a
 * source, a latitude, a longitude and a date, each read from the remainder left by the previous
 * step.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;
import smpo.common.primitives.Location;

public class PK4DeviceMessageLocationParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public PK4DeviceMessageLocationParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		int x;
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		m.setLocation(new Location());

		TailResult r = extractString(tail);
		m.getLocation().setSource(r.result);

		r = extractString(r.tail);
		// The first letter picks the sign and substring(2) drops the letter plus one more
		// character. For example, "N 55.75" gives 55.75 and "S 55.75" gives -55.75. Any letter
		// other than N is negative, and the same holds for E on the longitude.
		x = (r.result.toUpperCase().charAt(0) == 'N') ? 1 : -1;
		m.getLocation().setLatitude(Double.parseDouble(r.result.substring(2).trim()) * x);

		r = extractString(r.tail);
		x = (r.result.toUpperCase().charAt(0) == 'E') ? 1 : -1;
		m.getLocation().setLongitude(Double.parseDouble(r.result.substring(2).trim()) * x);

		m.setTs(extractDate(r.tail));

		return m;
	}

}
