/*
 * IP command carrying one temporary key chunk as "gk", the chunk number, a dash and the chunk in
 * hex.
 */
package ru.solnovex.libpk4.packets.out;

import ru.solnovex.libpk4.PK4Exception;
import ru.solnovex.libpk4.PK4Utils;

public class PK4LegacyTempKeyOutSubpacket extends PK4IpCommandOutSubpacket {
	private static final String COMMAND_NAME = "gk";
	private final byte[] temporaryKeyChunk;
	private final int chunk;

	/**
	 * Sends the text as given; chunk defaults to 1 and the key chunk stays null.
	 */
	public PK4LegacyTempKeyOutSubpacket(int marker, String text) {
		super(marker, text);
		this.temporaryKeyChunk = null;
		this.chunk = 1;
	}

	public PK4LegacyTempKeyOutSubpacket(int marker, int chunk, byte[] temporaryKeyChunk) {
		super(marker, makeText(chunk, temporaryKeyChunk));
		this.temporaryKeyChunk = temporaryKeyChunk;
		this.chunk = chunk;
	}

	/**
	 * Chunk 2 yields "gk2-" followed by PK4Utils.bytesToHex of the bytes.
	 */
	private static String makeText(int chunk, byte[] temporaryKeyChunk) {
		return COMMAND_NAME + chunk + "-" + PK4Utils.bytesToHex(temporaryKeyChunk);
	}

	public byte[] getTemporaryKeyChunk() {
		return temporaryKeyChunk;
	}

	@Override
	public byte[] compile() throws PK4Exception {
		return super.compile();
	}
}
