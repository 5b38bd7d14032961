/*
 * Scans every token of the tail for a Cyrillic or Latin signal prefix and stores the text after it
 * as the level. The message is stamped with the current time from AtomTime rather than with a date
 * taken from the tail.
 */
package ru.solnovex.libpk4.messages.parser;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;
import smpo.common.toolbox.AtomTime;

public class PK4DeviceMessageSignalLevelIdentParser extends PK4DeviceMessageIdentParser {

	private final Event type;

	public PK4DeviceMessageSignalLevelIdentParser(Event type) {
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		PK4DeviceMessage m = new PK4DeviceMessage(type);

		try {

			String res = null;
			// Tabs and line breaks become spaces and the text is upper-cased so both prefixes
			// match. Empty tokens left by repeated spaces are skipped below. The loop never
			// breaks, so the last matching token wins.
			for (String s : tail.replace("\r", " ").replace("\n", " ").replace("\t", " ").replace("  ", " ").toUpperCase().split(" ")) {
				if (!s.trim().isEmpty()) {
					Pattern pt = Pattern.compile("^СИГНАЛ-(.+)$");
					Matcher mt = pt.matcher(s.trim());
					if (mt.find()) {
						res = mt.group(1);
					} else {
						pt = Pattern.compile("^SIGNAL-(.+)$");
						mt = pt.matcher(s.trim());
						if (mt.find()) {
							res = mt.group(1);
						}
					}
				}
			}

			if (res == null) {
				// Thrown only to be wrapped as PK4DeviceMessageException below, like any other
				// failure in this block.
				throw new Exception("Нет данных об уровне сигнала");
			}

			m.setLevel(res);

		} catch (Exception e) {
			throw new PK4DeviceMessageException(e);
		}
		m.setTs(new Date(AtomTime.localTime().getTime()));
		return m;
	}

}
