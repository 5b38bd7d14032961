package kros.common.exceptions;

/**
 * A read went past the end of a ByteBuffer or of its marked block. Not related to
 * ArrayIndexOutOfBoundsException, so both can stand in one multi-catch.
 */
public class OutOfBufferException extends Exception {
	public OutOfBufferException(String msg) {
		super(msg);
	}
}
