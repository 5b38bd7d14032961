package kros.common.toolbox;

import kros.common.exceptions.OutOfBufferException;

import ru.solnovex.epps.toolbox.EPPSBuffer;

/**
 * Growable byte buffer with a read position. Same layout as EPPSBuffer, which does the work; this
 * class adds positioning and splitting and reports reads past the end as this library's
 * OutOfBufferException.
 */
public class ByteBuffer {
	private final EPPSBuffer buffer;

	public ByteBuffer() {
		buffer = new EPPSBuffer();
	}

	public ByteBuffer(byte[] data) {
		buffer = new EPPSBuffer(data);
	}

	public ByteBuffer putByte(int value) {
		buffer.putByte(value);
		return this;
	}

	public ByteBuffer putWord(int value) {
		buffer.putWord(value);
		return this;
	}

	public ByteBuffer putDWord(long value) {
		buffer.putDWord(value);
		return this;
	}

	public ByteBuffer putLong(long value) {
		buffer.putLong(value);
		return this;
	}

	public ByteBuffer putString(String value) {
		buffer.putString(value);
		return this;
	}

	/**
	 * Writes the length, then the bytes.
	 */
	public ByteBuffer putBytes(byte[] value) {
		buffer.putBytes(value);
		return this;
	}

	/**
	 * Appends the bytes as they are, without a length.
	 */
	public ByteBuffer append(byte[] value) {
		buffer.append(value);
		return this;
	}

	public ByteBuffer append(ByteBuffer value) {
		return value == null ? this : append(value.getBuffer());
	}

	/**
	 * A new buffer holding this one's content as a marked block, which mark reads back.
	 */
	public ByteBuffer createMarked() {
		return new ByteBuffer(buffer.createMarked().getBuffer());
	}

	public int getByte() throws OutOfBufferException {
		try {
			return buffer.getByte();
		} catch (ru.solnovex.epps.exceptions.OutOfBufferException ex) {
			throw convert(ex);
		}
	}

	public int getWord() throws OutOfBufferException {
		try {
			return buffer.getWord();
		} catch (ru.solnovex.epps.exceptions.OutOfBufferException ex) {
			throw convert(ex);
		}
	}

	public long getDWord() throws OutOfBufferException {
		try {
			return buffer.getDWord();
		} catch (ru.solnovex.epps.exceptions.OutOfBufferException ex) {
			throw convert(ex);
		}
	}

	public long getLong() throws OutOfBufferException {
		try {
			return buffer.getLong();
		} catch (ru.solnovex.epps.exceptions.OutOfBufferException ex) {
			throw convert(ex);
		}
	}

	public String getString() throws OutOfBufferException {
		try {
			return buffer.getString();
		} catch (ru.solnovex.epps.exceptions.OutOfBufferException ex) {
			throw convert(ex);
		}
	}

	public byte[] getBytes() throws OutOfBufferException {
		try {
			return buffer.getBytes();
		} catch (ru.solnovex.epps.exceptions.OutOfBufferException ex) {
			throw convert(ex);
		}
	}

	/**
	 * Reads a block header and limits reading to that block until release.
	 */
	public void mark() throws OutOfBufferException {
		try {
			buffer.mark();
		} catch (ru.solnovex.epps.exceptions.OutOfBufferException ex) {
			throw convert(ex);
		}
	}

	/**
	 * Closes the innermost block and moves the position to its end.
	 */
	public void release() {
		buffer.release();
	}

	public boolean isEod() {
		return buffer.isEod();
	}

	public int getPos() {
		return buffer.getPos();
	}

	public ByteBuffer setPos(int pos) {
		buffer.setPos(pos);
		return this;
	}

	/**
	 * The bytes from the position to the end of the current block; the position moves there.
	 */
	public byte[] getRest() {
		int from = buffer.getPos();
		int count = Math.max(0, buffer.rest());
		byte[] rest = new byte[count];
		System.arraycopy(buffer.getBuffer(), from, rest, 0, count);
		buffer.setPos(from + count);
		return rest;
	}

	/**
	 * How many parts of partSize bytes the content splits into; at least one, so that an empty
	 * buffer still goes out as one empty part.
	 */
	public int getPartsCount(int partSize) {
		return Math.max(1, (buffer.length() + partSize - 1) / partSize);
	}

	/**
	 * Part number index (from 0) of partSize bytes; the last part may be shorter.
	 */
	public byte[] getPart(int index, int partSize) {
		int from = Math.min(buffer.length(), index * partSize);
		int to = Math.min(buffer.length(), from + partSize);
		byte[] part = new byte[to - from];
		System.arraycopy(buffer.getBuffer(), from, part, 0, part.length);
		return part;
	}

	public ByteBuffer clear() {
		buffer.clear();
		return this;
	}

	public int length() {
		return buffer.length();
	}

	public byte[] getBuffer() {
		return buffer.getBuffer();
	}

	private static OutOfBufferException convert(ru.solnovex.epps.exceptions.OutOfBufferException ex) {
		OutOfBufferException out = new OutOfBufferException(ex.getMessage());
		out.initCause(ex);
		return out;
	}
}
