/*
 * Keeps a process-wide correction to the system clock and converts between UTC instants and
 * zone-shifted wall-clock instants. sync measures the correction with one SNTP exchange and stores
 * it in the shared volatile offset, which currentTime and every method built on it apply. toLocal
 * adds a zone's offset and toUTC removes it, so they undo each other except around daylight-saving
 * changes.
 */
package smpo.common.toolbox;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * The server's clock: the system time corrected by an offset found with an SNTP server. Times are
 * UTC instants; "local" times are instants shifted by a zone's offset, so that reading them as UTC
 * shows that zone's wall clock.
 */
public class AtomTime {

    /** Milliseconds added to the system time. */
    private static volatile long offset = 0;

    /**
     * Seconds from 1900, the NTP epoch, to 1970, the Java epoch.
     */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    public static Timestamp currentTime() {
        return new Timestamp(System.currentTimeMillis() + offset);
    }

    public static Date localTime() {
        return localTime(TimeZone.getDefault());
    }

    public static Date localTime(TimeZone tz) {
        return new Date(toLocal(tz, currentTime()).getTime());
    }

    /** Today's midnight in the default zone. */
    public static Date getToday() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTime().getTime());
        Toolbox.changeDateToStartOfTheDay(c);
        return c.getTime();
    }

    public static Timestamp toLocal(TimeZone tz, Timestamp t) {
        if (t == null) return null;
        // The offset is taken at the UTC instant itself, e.g. 12:00 UTC in a UTC+3 zone becomes
        // 15:00.
        return new Timestamp(t.getTime() + tz.getOffset(t.getTime()));
    }

    public static Timestamp toLocal(TimeZone tz, Date t) {
        return t == null ? null : toLocal(tz, new Timestamp(t.getTime()));
    }

    public static Timestamp toUTC(TimeZone tz, Timestamp t) {
        if (t == null) return null;
        // The local value is not a real instant in tz, so a first guess removes the offset found
        // at the local value, then the offset at that guess is used; this picks the right offset
        // near daylight-saving changes. E.g. 15:00 local in a fixed UTC+3 zone gives guess 12:00
        // and result 12:00.
        long guess = t.getTime() - tz.getOffset(t.getTime());
        return new Timestamp(t.getTime() - tz.getOffset(guess));
    }

    public static Timestamp toUTC(TimeZone tz, Date t) {
        return t == null ? null : toUTC(tz, new Timestamp(t.getTime()));
    }

    public static long getOffset() {
        return offset;
    }

    public static void setOffset(long offset) {
        AtomTime.offset = offset;
    }

    /** Sets the offset from one SNTP exchange with host (port 123, or host:port); 5 s timeout. */
    public static void sync(Logger log, String host) throws IOException {
        host = host.trim();
        int port = 123;
        int colon = host.lastIndexOf(':');
        // Only a single colon marks a port, so a host with several colons keeps port 123; e.g.
        // "host:1234" gives port 1234.
        if (colon > 0 && host.indexOf(':') == colon) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(5000);
            byte[] req = new byte[48];
            req[0] = 0x1B; // version 3, client
            long t1 = System.currentTimeMillis();
            // t1 also goes into the transmit timestamp field of the request.
            writeStamp(req, 40, t1);
            s.send(new DatagramPacket(req, req.length, InetAddress.getByName(host), port));
            DatagramPacket resp = new DatagramPacket(new byte[48], 48);
            s.receive(resp);
            long t4 = System.currentTimeMillis();
            byte[] r = resp.getData();
            // Checked before the stamps are read, since readStamp reads up to byte 47.
            if (resp.getLength() < 48) throw new IOException("Short SNTP answer from " + host);
            // Bytes 32 and 40 of the reply are the server's receive and transmit timestamps.
            long t2 = readStamp(r, 32);
            long t3 = readStamp(r, 40);
            // Averages the two one-way differences so a symmetric network delay cancels; e.g.
            // t1=1000, t2=1600, t3=1610, t4=1020 gives (600 + 590) / 2 = 595 ms.
            offset = ((t2 - t1) + (t3 - t4)) / 2;
            log.debug("Time offset from " + host + ": " + offset + " ms");
        }
    }

    private static void writeStamp(byte[] b, int off, long ms) {
        // Seconds move to the NTP epoch and the millisecond remainder becomes a 32-bit binary
        // fraction, e.g. 500 ms gives 0x80000000.
        long sec = ms / 1000 + NTP_EPOCH_OFFSET;
        long frac = (ms % 1000) * 0x100000000L / 1000;
        // Both fields are written big-endian, high byte first.
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (sec >>> (24 - 8 * i));
        for (int i = 0; i < 4; i++) b[off + 4 + i] = (byte) (frac >>> (24 - 8 * i));
    }

    private static long readStamp(byte[] b, int off) {
        long sec = 0, frac = 0;
        for (int i = 0; i < 4; i++) sec = (sec << 8) | (b[off + i] & 0xFF);
        for (int i = 0; i < 4; i++) frac = (frac << 8) | (b[off + 4 + i] & 0xFF);
        // Undoes writeStamp, with the fraction rounded down to whole milliseconds; the 0xFF masks
        // above keep each byte unsigned.
        return (sec - NTP_EPOCH_OFFSET) * 1000 + frac * 1000 / 0x100000000L;
    }
}
