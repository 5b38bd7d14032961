/*
 * Parses one or more key entries and then a timestamp. Each entry is a decimal number and a
 * hexadecimal id joined by a hyphen, with an optional quoted alias. Every entry after the first is
 * introduced by a KL prefix, spelled in Cyrillic or Latin.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceKeyEntity;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;

import smpo.common.enums.Event;

public class PK4DeviceMessageKeysIdentParser extends  PK4DeviceMessageIdentParser  {
	private final Event type;

	public PK4DeviceMessageKeysIdentParser(Event type)	{
		this.type = type;
	}

	@Override
	public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
		PK4DeviceMessage m = new PK4DeviceMessage(type);
		tail = parseKey(m, tail).trim();
		// The two-letter prefix is cut off before the next entry is parsed. Text that does not
		// start with it ends the list and goes to date parsing.
		while (tail.startsWith("\u041a\u041b") || tail.startsWith("KL")) { // Cyrillic and Latin spellings of the same prefix
			tail = parseKey(m, tail.substring(2)).trim();
		}

		m.setTs(extractDate(tail));
		return m;
	}

	private String parseKey(PK4DeviceMessage m, String tail) throws PK4DeviceMessageException {
		TailResult keyIdent = extractString(tail);
		// For example, the token "3-1A" gives key number 3 and id 26. Both parts go through
		// Integer.parseInt, and its unchecked NumberFormatException on bad text is not caught
		// here.
		String arr[] = keyIdent.result.split("\\-");
		int keyNum = Integer.parseInt(arr[0], 10);
		int keyId = Integer.parseInt(arr[1], 16);
		TailResult alias = extractAlias(keyIdent.tail, '\'', false);
		m.getKeyList().add(new PK4DeviceKeyEntity(keyNum, keyId, alias.result));
		return alias.tail;
	}
}
