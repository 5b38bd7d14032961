/*
 * An EPPSException subtype that only passes its message up.
 */
package ru.solnovex.epps.exceptions;

public class CrcErrorException extends EPPSException {
	public CrcErrorException(String msg) {
		super(msg);
	}
}
