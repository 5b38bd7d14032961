/*
 * Adds a decrypted CRC; version, noise count, sender, flags and CRC come from the source packet,
 * data and key from the arguments.
 */
package ru.solnovex.libpk4.packets;

public class PK4DecryptedCrcPacket extends PK4DecryptedPacket {
	private final int decryptedCrc;

	public PK4DecryptedCrcPacket(PK4DecryptedPacket packet, byte[] data, int decryptedCrc, byte[] key) {
		super(packet, data, packet.getVersion(), packet.getNoiseBytes(), key);
		this.decryptedCrc = decryptedCrc;
	}

	public int getDecryptedCrc() {
		return decryptedCrc;
	}
}
