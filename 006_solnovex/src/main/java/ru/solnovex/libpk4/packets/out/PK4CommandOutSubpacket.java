/*
 * Command subpacket: text encoded as Windows-1251, preceded by a length byte, type 3 and the
 * marker.
 */
package ru.solnovex.libpk4.packets.out;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import ru.solnovex.libpk4.PK4Exception;

public class PK4CommandOutSubpacket implements IPK4OutSubpacket {
	private final int marker;
	private final String text;

	public PK4CommandOutSubpacket(int marker, String text) {
		this.marker = marker;
		this.text = text;
	}

	public int getMarker() {
		return marker;
	}

	public byte[] compile() throws PK4Exception {
		byte[] bytes;
		try {
			bytes = text.getBytes("Windows-1251");
		} catch (UnsupportedEncodingException ex) {
			throw new PK4Exception(ex);
		}
		ByteBuffer r = ByteBuffer.wrap(new byte[3 + bytes.length]);
		// The length counts the text bytes plus one, so a four-byte text gives 5; above 255 only
		// the low eight bits remain.
		r.put((byte) (bytes.length + 1));
		r.put((byte) 3);
		r.put((byte) marker);
		r.put(bytes);
		return r.array();
	}
}
