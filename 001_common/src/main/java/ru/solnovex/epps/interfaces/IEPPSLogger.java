/*
 * Receives log text and exceptions; the packet and list dumps write their lines through
 * log(String).
 */
package ru.solnovex.epps.interfaces;

public interface IEPPSLogger {
	void log(String log);
	void log(Exception ex);
}
