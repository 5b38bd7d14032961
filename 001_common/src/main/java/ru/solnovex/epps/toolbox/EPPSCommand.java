package ru.solnovex.epps.toolbox;

/**
 * Commands travel as ordinals in a message frame's code; a reply carries the code of its
 * command (4: configuration, 5: sensor states).
 */
public enum EPPSCommand {
	CMD_PING,
	CMD_ARM,
	CMD_DISARM,
	CMD_GET_EVENTS,
	CMD_GET_CONFIG,
	CMD_GET_CONDITION,
	CMD_SYNCHRONIZE,
	CMD_GET_INDEX,
	CMD_RAW
}
