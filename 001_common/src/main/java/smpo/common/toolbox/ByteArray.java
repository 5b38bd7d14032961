package smpo.common.toolbox;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * A growable byte buffer with a read position, in Toolbox's byte order. Bytes and words are read
 * back signed (a word of 0xFFFF reads as -1); dwords unsigned.
 */
public class ByteArray {

    private byte[] data;
    private int length;
    private int pos;

    public ByteArray() {
        data = new byte[32];
    }

    public ByteArray(byte[] data) {
        this(data, 0);
    }

    /** Reads the bytes of data from offset on; positions count from offset. */
    public ByteArray(byte[] data, int offset) {
        this.data = Arrays.copyOfRange(data, offset, data.length);
        this.length = this.data.length;
    }

    private ByteArray put(byte[] b) {
        if (length + b.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, length + b.length));
        System.arraycopy(b, 0, data, length, b.length);
        length += b.length;
        return this;
    }

    private byte[] take(int n) {
        if (n < 0 || pos + n > length) throw new ArrayIndexOutOfBoundsException("Read past the end: " + (pos + n) + " > " + length);
        byte[] r = Arrays.copyOfRange(data, pos, pos + n);
        pos += n;
        return r;
    }

    public ByteArray packByte(int b) {
        return put(Toolbox.packByte(b));
    }

    public ByteArray packWord(int w) {
        return put(Toolbox.packWord(w));
    }

    public ByteArray packDWord(long d) {
        return put(Toolbox.packDWord(d));
    }

    public ByteArray packLong(long l) {
        return put(Toolbox.packLong(l));
    }

    public ByteArray packString(String s) {
        return put(Toolbox.packString(s));
    }

    /** The text's bytes and a closing zero. */
    public ByteArray packZString(String s) {
        return put(s.getBytes(StandardCharsets.UTF_8)).put(new byte[]{0});
    }

    /** Whole seconds as a dword; with a zone, as that zone's wall clock; null as 0. */
    public ByteArray packTimestamp(TimeZone tz, Timestamp t) {
        if (t == null) return packDWord(0);
        return packDWord((tz != null ? AtomTime.toLocal(tz, t) : t).getTime() / 1000L);
    }

    public ByteArray append(byte[] b) {
        return put(b);
    }

    /** Appends len bytes of p from off. */
    public ByteArray copy(byte[] p, int off, int len) {
        return put(Toolbox.copy(p, off, len));
    }

    public int unpackByte() {
        return take(1)[0];
    }

    public int unpackWord() {
        return (short) Toolbox.unpackWord(take(2), 0);
    }

    public long unpackDWord() {
        return Toolbox.unpackDWord(take(4), 0);
    }

    public long unpackLong() {
        return Toolbox.unpackLong(take(8), 0);
    }

    public String unpackString() {
        int n = Toolbox.packedStringSize(data, pos);
        String s = Toolbox.unpackString(data, pos);
        pos += n;
        return s;
    }

    /** A byte of length, then the bytes. */
    public String unpackShortString() {
        int n = take(1)[0] & 0xFF;
        return new String(take(n), StandardCharsets.UTF_8);
    }

    /** The text up to a zero byte within at most len bytes; the zero is consumed. */
    public String unpackZString(int len) {
        int end = pos;
        int max = Math.min(length, pos + len);
        while (end < max && data[end] != 0) end++;
        String s = new String(data, pos, end - pos, StandardCharsets.UTF_8);
        pos = end < max ? end + 1 : end;
        return s;
    }

    /** The dword seconds read back; with a zone, read as that zone's wall clock. */
    public Timestamp unpackTimestamp(TimeZone tz) {
        Timestamp t = new Timestamp(unpackDWord() * 1000L);
        return tz != null ? AtomTime.toUTC(tz, t) : t;
    }

    /** The dword seconds read back; 0 gives the epoch. */
    public Timestamp unpackTimestamp() {
        return new Timestamp(unpackDWord() * 1000L);
    }

    public int getPos() {
        return pos;
    }

    public ByteArray setPos(int pos) {
        this.pos = pos;
        return this;
    }

    public ByteArray incPos(int n) {
        this.pos += n;
        return this;
    }

    public boolean isEod() {
        return pos >= length;
    }

    public int length() {
        return length;
    }

    /** The bytes not read yet. */
    public byte[] getRest() {
        return Arrays.copyOfRange(data, Math.min(pos, length), length);
    }

    /** The content; writes into it change this buffer only while it is not grown. */
    public byte[] getBytes() {
        if (data.length != length) data = Arrays.copyOf(data, length);
        return data;
    }

    /** The content behind its size header (a size word counting itself, or 0xFFFF and a dword). */
    public byte[] createPacket() {
        byte[] p = Arrays.copyOf(data, length);
        if (p.length + 2 >= 0xFFFF) {
            return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(p.length + 6)), p);
        }
        return Toolbox.append(Toolbox.packWord(p.length + 2), p);
    }
}
