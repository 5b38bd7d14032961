/*
 * Packet layer adding sender and flags; new data replaces the old, while the CRC is copied from
 * the source packet.
 */
package ru.solnovex.libpk4.packets;

public class PK4SenderPacket extends PK4CrcPacket {
	private final long sender;
	private final int flags;

	public PK4SenderPacket(PK4CrcPacket packet, byte[] data, long sender, int flags) {
		super(data, packet.getCrc());
		this.sender = sender;
		this.flags = flags;
	}

	public long getSender() {
		return sender;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Prints only sender and flags; subclasses append their own fields.
	 */
	public String toString() {
		return "sender=" + sender + ", flags=" + flags;
	}
}
