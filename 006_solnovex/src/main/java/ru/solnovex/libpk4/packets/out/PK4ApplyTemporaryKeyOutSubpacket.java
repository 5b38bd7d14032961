/*
 * Three-byte outgoing subpacket with type 6 and the given marker.
 */
package ru.solnovex.libpk4.packets.out;

import java.nio.ByteBuffer;

public class PK4ApplyTemporaryKeyOutSubpacket implements IPK4OutSubpacket {
	private final int marker;

	public PK4ApplyTemporaryKeyOutSubpacket(int marker) {
		this.marker = marker;
	}

	public int getMarker() {
		return marker;
	}

	@Override
	public byte[] compile() {
		ByteBuffer r = ByteBuffer.wrap(new byte[3]);
		r.put((byte) 1);
		// Same layout as the acknowledgement: length 1, a fixed type, then the marker.
		r.put((byte) 6);
		r.put((byte) marker);
		return r.array();
	}
}
