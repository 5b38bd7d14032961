/*
 * Decrypted packet extended with sender-control, label and protocol-type values; version, noise
 * count and key are reused from the source packet, and only the data changes.
 */
package ru.solnovex.libpk4.packets;

public class PK4ReplacementControlPacket extends PK4DecryptedPacket {
	private final long senderControl;
	private final long label;
	private final int protocolType;

	public PK4ReplacementControlPacket(PK4DecryptedPacket packet, byte[] data, long senderControl, long label, int protocolType) {
		super(packet, data, packet.getVersion(), packet.getNoiseBytes(), packet.getKey());
		this.senderControl = senderControl;
		this.label = label;
		this.protocolType = protocolType;
	}

	public long getSenderControl() {
		return senderControl;
	}

	public long getLabel() {
		return label;
	}

	public int getProtocolType() {
		return protocolType;
	}

	public String toString() {
		// Appends the three values to the decrypted-packet text.
		return super.toString() + ", senderControl=" + senderControl + ", label=" + label + ", protocolType=" + protocolType;
	}
}
