/*
 * Outgoing subpacket that serializes itself to bytes through compile().
 */
package ru.solnovex.libpk4.packets.out;

import ru.solnovex.libpk4.PK4Exception;

public interface IPK4OutSubpacket {
	public byte[] compile() throws PK4Exception;
}
