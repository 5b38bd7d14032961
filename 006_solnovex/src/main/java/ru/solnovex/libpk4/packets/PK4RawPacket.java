/*
 * Base packet layer that just holds the packet's byte array as given.
 */
package ru.solnovex.libpk4.packets;

public class PK4RawPacket {
	private final byte[] data;

	public PK4RawPacket(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
