/*
 * Pairs a message name with the parser for the rest of the message. tryParse checks the name
 * prefix without regard to case, strips the name, passes the trimmed remainder to the parser and
 * appends the optional extra info to the result.
 */
package ru.solnovex.libpk4.messages.parser;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

public class PK4DeviceMessageIdentifier
{
	private final String description;
	private final String info;
	private final PK4DeviceMessageIdentParser parser;

	public PK4DeviceMessageIdentifier(String name, PK4DeviceMessageIdentParser parser)
	{
		this(name, parser, null);
	}

	public PK4DeviceMessageIdentifier(String name, PK4DeviceMessageIdentParser parser, String info)
	{
		this.info = info;
		description = name.toUpperCase();
		this.parser = parser;
	}

	public PK4DeviceMessage tryParse(String tail) throws PK4DeviceMessageException
	{
		// Null means the name did not match, so the caller can try the next identifier.
		if(!tail.toUpperCase().startsWith(description))
			return null;
		tail = tail.substring(description.length());
		PK4DeviceMessage m = parser.parse(tail.trim());
		// A parser may return null for a tail it does not recognise, so the info is appended only
		// to an actual message.
		if(null != info && null != m) {
			m.appendInfo(info);
		}
		return m;
	}
}
