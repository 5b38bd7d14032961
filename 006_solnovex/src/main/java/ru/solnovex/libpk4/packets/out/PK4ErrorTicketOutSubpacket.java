/*
 * Two-byte outgoing subpacket: length 0 and type 5, with no marker or payload.
 */
package ru.solnovex.libpk4.packets.out;

import java.nio.ByteBuffer;

public class PK4ErrorTicketOutSubpacket implements IPK4OutSubpacket {
	@Override
	public byte[] compile() {
		ByteBuffer r = ByteBuffer.wrap(new byte[2]);
		r.put((byte) 0);
		r.put((byte) 5);
		return r.array();
	}
}
