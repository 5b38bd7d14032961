package ru.solnovex.epps.toolbox;

/**
 * The names match smpo.common.enums.SensorState, which is looked up by name.
 */
public enum EPPSSensorStatus {
	UNUSED,
	NORMA,
	ATTENTION,
	ALERT,
	BREAK,
	UNLOCK,
	FAULT
}
