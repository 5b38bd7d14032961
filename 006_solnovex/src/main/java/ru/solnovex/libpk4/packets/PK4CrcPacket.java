/*
 * Packet bytes paired with a CRC that each later packet layer inherits.
 */
package ru.solnovex.libpk4.packets;

public class PK4CrcPacket extends PK4RawPacket {
	private final int crc;

	public PK4CrcPacket(byte[] data, int crc) {
		super(data);
		this.crc = crc;
	}

	public int getCrc() {
		return crc;
	}
}
