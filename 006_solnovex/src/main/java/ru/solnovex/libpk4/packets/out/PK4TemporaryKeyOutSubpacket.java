package ru.solnovex.libpk4.packets.out;

import java.io.UnsupportedEncodingException;

import ru.solnovex.libpk4.PK4Exception;

public class PK4TemporaryKeyOutSubpacket extends PK4CommandOutSubpacket {
	/**
	 * 173 exceeds the signed byte range, so the cast stores -83, the same bit pattern.
	 */
	private static final byte COMMAND_NAME = (byte) 173;
	private final byte[] temporaryKey;

	public PK4TemporaryKeyOutSubpacket(int marker, String text) {
		super(marker, text);
		this.temporaryKey = null;
	}

	public PK4TemporaryKeyOutSubpacket(int marker, byte[] temporatyKey) {
		super(marker, makeText(temporatyKey));
		this.temporaryKey = temporatyKey;
	}

	private static String makeText(byte[] temporatyKey) {
		// The command byte comes first, then the raw key bytes, decoded as Windows-1251 for the
		// base class. Windows-1251 has no character for 0x98, so compile() puts the key back.
		byte[] cmd = new byte[temporatyKey.length + 1];
		cmd[0] = COMMAND_NAME;
		System.arraycopy(temporatyKey, 0, cmd, 1, temporatyKey.length);
		try {
			return new String(cmd, "Windows-1251");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace(System.err);
			return null;
		}
	}

	public byte[] getTemporaryKey() {
		return temporaryKey;
	}

	@Override
	public byte[] compile() throws PK4Exception {
		byte[] c = super.compile();
		if (temporaryKey != null) {
			System.arraycopy(temporaryKey, 0, c, 4, temporaryKey.length);
		}
		return c;
	}
}
