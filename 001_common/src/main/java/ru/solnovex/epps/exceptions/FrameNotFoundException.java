package ru.solnovex.epps.exceptions;

/**
 * No frame of the asked type is in the list.
 */
public class FrameNotFoundException extends EPPSException {
	public FrameNotFoundException(String msg) {
		super(msg);
	}
}
