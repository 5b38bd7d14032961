/*
 * Lists the device groups that PK4DeviceType assigns to each numeric device code.
 */
package ru.solnovex.libpk4driver;

/**
 * Определяет категорию прибора
 * 
 *
 */
public enum PK4DeviceCategory {
	UNKNOWN,
	PPKOP,
	UOO,
	PPKOP_R,
	JUPITER,
	PKR,
	SATURN;
}
