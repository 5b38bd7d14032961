package ru.solnovex.epps.exceptions;

/**
 * Protocol error of an EPPS exchange.
 */
public class EPPSException extends Exception {
	public EPPSException(String msg) {
		super(msg);
	}
}
