package ru.solnovex.epps.exceptions;

/**
 * A read went past the end of the buffer or of the marked block. Not related to
 * ArrayIndexOutOfBoundsException, so both can stand in one multi-catch.
 */
public class OutOfBufferException extends Exception {
	public OutOfBufferException(String msg) {
		super(msg);
	}
}
