/*
 * Sends the current time as "ts-" plus a yy/MM/dd,HH:mm:ss stamp, after length, type 135 and
 * marker bytes.
 */
package ru.solnovex.libpk4.packets.out;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.solnovex.libpk4.PK4Exception;

public class PK4TimeSyncOutSubpacket implements IPK4OutSubpacket {
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");
	private final int marker;

	public PK4TimeSyncOutSubpacket(int marker) {
		this.marker = marker;
	}

	@Override
	public byte[] compile() throws PK4Exception {
		// Clones first because SimpleDateFormat is not thread-safe and DATE_FORMAT is shared
		// static state.
		String ts = "ts-" + ((SimpleDateFormat) DATE_FORMAT.clone()).format(new Date());
		byte[] tsbytes;
		try {
			tsbytes = ts.getBytes("Windows-1251");
		} catch (UnsupportedEncodingException ex) {
			throw new PK4Exception(ex);
		}
		ByteBuffer r = ByteBuffer.wrap(new byte[3 + tsbytes.length]);
		// "ts-" plus 17 format characters makes 20 bytes, so the length byte is 21 and the array
		// holds 23 bytes.
		r.put((byte) (tsbytes.length + 1));
		r.put((byte) 135);
		r.put((byte) marker);
		r.put(tsbytes);
		return r.array();
	}
}
