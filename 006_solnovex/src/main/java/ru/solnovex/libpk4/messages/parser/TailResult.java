/*
 * Pairs a string token read from the tail with the unparsed remainder after it.
 */
package ru.solnovex.libpk4.messages.parser;

public class TailResult {

	public final String tail;
	public final String result;

	public TailResult(String tail, String result) {
		this.tail = tail;
		this.result = result;
	}
}
