package ru.solnovex.epps.interfaces;

import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

/**
 * An object that mirror peers exchange. pack writes it as one marked block; apply reads such a
 * block back. Links to other objects travel as their idents.
 */
public interface IEPPSObject {
	EPPSBuffer pack(TimeZone tz);

	/**
	 * Reads the block at the buffer's position.
	 * @return false when a linked object is not known yet; the three-argument apply retries it
	 */
	boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet);

	/**
	 * Retries the links the last apply could not resolve.
	 */
	boolean apply(UUID remote, long originID, TimeZone tz);

	EPPSObjectType type();

	String ident();
}
