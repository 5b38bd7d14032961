package ru.solnovex.epps.toolbox;

/**
 * Result of a request. TODO marks a partial answer: more packets of it follow.
 */
public enum EPPSResult {
	OK,
	FAIL,
	TODO
}
