/*
 * Pairs a long parsed from the tail with the unparsed remainder.
 */
package ru.solnovex.libpk4.messages.parser;

public class TailIntResult {

	public final String tail;
	public final long result;

	public TailIntResult(String tail, long result) {
		this.tail = tail;
		this.result = result;
	}
}
