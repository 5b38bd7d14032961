/*
 * Checked exception raised for missing required fields or for wrapped parsing failures.
 */
package ru.solnovex.libpk4.messages.parser;

public class PK4DeviceMessageException extends Exception {

	public PK4DeviceMessageException(Exception ex) {
		super(ex);
	}

	public PK4DeviceMessageException(String s) {
		super(s);
	}
}
