/*
 * An EPPSException subtype that adds nothing but its own type to catch by.
 */
package ru.solnovex.epps.exceptions;

public class WrongPacketSignatureException extends EPPSException {
	public WrongPacketSignatureException(String msg) {
		super(msg);
	}
}
