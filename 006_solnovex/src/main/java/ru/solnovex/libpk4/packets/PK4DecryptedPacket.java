/*
 * Decrypted stage of a packet: keeps the source packet's sender, flags and CRC, swaps in new data,
 * and records the version, noise byte count and key.
 */
package ru.solnovex.libpk4.packets;

import smpo.common.toolbox.Toolbox;

public class PK4DecryptedPacket extends PK4SenderPacket {
	private final int version;
	private final int noiseBytes;
	private final byte[] key;

	public PK4DecryptedPacket(PK4SenderPacket packet, byte[] data, int version, int noiseBytes, byte[] key) {
		super(packet, data, packet.getSender(), packet.getFlags());
		this.version = version;
		this.noiseBytes = noiseBytes;
		this.key = key;
	}

	public int getVersion() {
		return version;
	}

	public int getNoiseBytes() {
		return noiseBytes;
	}

	public byte[] getKey() {
		return key;
	}

	public String toString() {
		// Extends the sender text with version, noise count and the key in hex.
		return super.toString() + ", version=" + version + ", noiseBytes=" + noiseBytes + ", key=" + Toolbox.toHex(key);
	}
}
