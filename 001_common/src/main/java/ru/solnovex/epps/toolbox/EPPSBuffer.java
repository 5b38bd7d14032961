package ru.solnovex.epps.toolbox;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import ru.solnovex.epps.exceptions.OutOfBufferException;

/**
 * Growable byte buffer with a read position, in which mirrored objects travel.
 *
 * Layout as smpo.common.toolbox.Toolbox packs, low byte first:
 *	byte 1, word 2, dword 4, long 8, float 4 (IEEE bits as a dword);
 *	bytes and strings (UTF-8): a length word, or 0xFFFF and a length dword, then the bytes;
 *	a marked block: a size word counting itself, or 0xFFFF and a size dword counting all 6
 *	header bytes, then the content.
 * Writers append at the end; readers read from the position and never past the end of the
 * innermost marked block.
 */
public class EPPSBuffer {
	private static final int ESCAPE = 0xFFFF;

	private byte[] data;
	private int length;
	private int pos = 0;
	/** Ends of the open marked blocks, innermost first. */
	private final Deque<Integer> blocks = new ArrayDeque<>();

	public EPPSBuffer() {
		data = new byte[64];
		length = 0;
	}

	public EPPSBuffer(byte[] buffer) {
		data = buffer == null ? new byte[0] : buffer;
		length = data.length;
	}

	public EPPSBuffer putByte(int value) {
		ensure(1);
		data[length++] = (byte) value;
		return this;
	}

	public EPPSBuffer putWord(int value) {
		return putLE(value, 2);
	}

	public EPPSBuffer putDWord(long value) {
		return putLE(value, 4);
	}

	public EPPSBuffer putLong(long value) {
		return putLE(value, 8);
	}

	public EPPSBuffer putFloat(float value) {
		return putDWord(Float.floatToIntBits(value));
	}

	/**
	 * Writes the length, then the bytes; null is written as no bytes.
	 */
	public EPPSBuffer putBytes(byte[] value) {
		if (value == null)
			value = new byte[0];
		if (value.length < ESCAPE)
			putWord(value.length);
		else
			putWord(ESCAPE).putDWord(value.length);
		return append(value);
	}

	/**
	 * Null is written as the empty string.
	 */
	public EPPSBuffer putString(String value) {
		return putBytes(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Appends the bytes as they are, without a length.
	 */
	public EPPSBuffer append(byte[] value) {
		if (value != null) {
			ensure(value.length);
			System.arraycopy(value, 0, data, length, value.length);
			length += value.length;
		}
		return this;
	}

	public EPPSBuffer append(EPPSBuffer value) {
		return value == null ? this : append(value.getBuffer());
	}

	/**
	 * A new buffer holding this one's content as a marked block, which mark reads back.
	 */
	public EPPSBuffer createMarked() {
		EPPSBuffer marked = new EPPSBuffer();
		if (length + 2 < ESCAPE)
			marked.putWord(length + 2);
		else
			marked.putWord(ESCAPE).putDWord(length + 6L);
		return marked.append(getBuffer());
	}

	public int getByte() throws OutOfBufferException {
		need(1);
		return data[pos++] & 0xFF;
	}

	public int getWord() throws OutOfBufferException {
		return (int) getLE(2);
	}

	public long getDWord() throws OutOfBufferException {
		return getLE(4);
	}

	public long getLong() throws OutOfBufferException {
		return getLE(8);
	}

	public float getFloat() throws OutOfBufferException {
		return Float.intBitsToFloat((int) getDWord());
	}

	public byte[] getBytes() throws OutOfBufferException {
		int start = pos;
		long size = getWord();
		if (size == ESCAPE)
			size = getDWord();
		if (size > limit() - pos) {
			pos = start;
			throw new OutOfBufferException("EPPSBuffer: " + size + " bytes asked at " + pos + ", " + rest() + " left");
		}
		byte[] value = Arrays.copyOfRange(data, pos, pos + (int) size);
		pos += (int) size;
		return value;
	}

	public String getString() throws OutOfBufferException {
		return new String(getBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Reads a block header at the position and limits reading to that block until release.
	 * A header that is cut off or claims more than is left still opens a block, up to the end of
	 * the enclosing one, so that the release paired with this call skips what is left.
	 */
	public void mark() throws OutOfBufferException {
		int start = pos;
		try {
			long size = getWord();
			int header = 2;
			if (size == ESCAPE) {
				size = getDWord();
				header = 6;
			}
			if (size < header || size > limit() - start)
				throw new OutOfBufferException("EPPSBuffer: block of " + size + " bytes at " + start + ", " + (limit() - start) + " left");
			blocks.push(start + (int) size);
		} catch (OutOfBufferException ex) {
			blocks.push(limit());
			throw ex;
		}
	}

	/**
	 * Closes the innermost block and moves the position to its end.
	 */
	public void release() {
		pos = blocks.isEmpty() ? length : blocks.pop();
	}

	/**
	 * True when nothing is left to read in the current block.
	 */
	public boolean isEod() {
		return pos >= limit();
	}

	/**
	 * Bytes left to read in the current block.
	 */
	public int rest() {
		return limit() - pos;
	}

	public int getPos() {
		return pos;
	}

	public EPPSBuffer setPos(int pos) {
		this.pos = pos;
		return this;
	}

	public int length() {
		return length;
	}

	/**
	 * All bytes written, from the start. The array is shared until the next write, which moves the
	 * content to a new one.
	 */
	public byte[] getBuffer() {
		if (length != data.length)
			data = Arrays.copyOf(data, length);
		return data;
	}

	public EPPSBuffer clear() {
		data = new byte[64];
		length = 0;
		pos = 0;
		blocks.clear();
		return this;
	}

	private EPPSBuffer putLE(long value, int count) {
		ensure(count);
		for (int i = 0; i < count; i++)
			data[length++] = (byte) (value >>> (8 * i));
		return this;
	}

	private long getLE(int count) throws OutOfBufferException {
		need(count);
		long value = 0;
		for (int i = count - 1; i >= 0; i--)
			value = (value << 8) | (data[pos + i] & 0xFF);
		pos += count;
		return value;
	}

	private int limit() {
		return blocks.isEmpty() ? length : blocks.peek();
	}

	private void need(int count) throws OutOfBufferException {
		if (pos < 0 || count > limit() - pos)
			throw new OutOfBufferException("EPPSBuffer: " + count + " bytes asked at " + pos + ", " + rest() + " left");
	}

	private void ensure(int count) {
		if (length + count > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, length + count));
	}
}
