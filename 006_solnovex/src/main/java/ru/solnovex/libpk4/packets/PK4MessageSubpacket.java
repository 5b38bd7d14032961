/*
 * Message subpacket holding a type, a marker and an optional payload; compile() writes size, type
 * and marker bytes, then the payload. raw is set after construction and links the subpacket to its
 * control packet.
 */
package ru.solnovex.libpk4.packets;

import java.nio.ByteBuffer;

import ru.solnovex.libpk4.PK4Utils;

public class PK4MessageSubpacket {
	private PK4ReplacementControlPacket raw;
	private final int type;
	private final int marker;
	private final byte[] data;

	public PK4MessageSubpacket(byte[] data, int type, int marker) {
		this.data = data;
		this.type = type;
		this.marker = marker;
	}

	public void setRaw(PK4ReplacementControlPacket raw) {
		this.raw = raw;
	}

	public PK4ReplacementControlPacket getRaw() {
		return raw;
	}

	public int getType() {
		return type;
	}

	public int getMarker() {
		return marker;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] compile() {
		// A null payload counts as empty, giving three bytes with size 0; a size over 255 keeps
		// only its low eight bits in the size byte.
		int dataSize = null == data ? 0 : data.length;
		ByteBuffer r = ByteBuffer.wrap(new byte[3 + dataSize]);
		r.put((byte) dataSize);
		r.put((byte) type);
		r.put((byte) marker);
		if (dataSize > 0)
			r.put(data);
		return r.array();
	}

	public String toString() {
		String text = "";
		// A failed decode leaves text empty instead of making toString fail.
		if (null != data)
			try {
				text = new String(data, "Windows-1251");
			} catch (Exception e) {
				;
			}
		return "PK4Subpacket{" +
				"type=" + type +
				", marker=" + marker +
				", size=" + (null == data ? 0 : data.length) +
				", data=" + PK4Utils.bytesToHex(data) +
				", text=" + text + '}';
	}
}
