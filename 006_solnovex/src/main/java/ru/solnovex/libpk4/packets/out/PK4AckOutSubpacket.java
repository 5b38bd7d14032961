/*
 * Fixed three-byte outgoing subpacket that echoes a type and a marker.
 */
package ru.solnovex.libpk4.packets.out;

import java.nio.ByteBuffer;

public class PK4AckOutSubpacket implements IPK4OutSubpacket {
	private final int type;
	private final int marker;

	public PK4AckOutSubpacket(int type, int marker) {
		this.type = type;
		this.marker = marker;
	}

	public int getType() {
		return type;
	}

	public int getMarker() {
		return marker;
	}

	@Override
	public byte[] compile() {
		ByteBuffer r = ByteBuffer.wrap(new byte[3]);
		// The length byte is fixed at 1, followed by type and marker; values above 255 keep only
		// their low eight bits.
		r.put((byte) 1);
		r.put((byte) type);
		r.put((byte) marker);
		return r.array();
	}
}
