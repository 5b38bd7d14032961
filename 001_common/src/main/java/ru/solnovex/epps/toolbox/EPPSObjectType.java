package ru.solnovex.epps.toolbox;

/**
 * Kind of mirrored object. Ordinals travel between peers, so both must use this order.
 */
public enum EPPSObjectType {
	UNDEFINED,
	CONDITION,
	ALARM,
	FAULT,
	CONTRACT,
	OBJECT,
	DEVICE,
	GROUP,
	USER,
	RESPONSIBLE,
	CUSTOMER,
	EXECUTOR,
	SECTION,
	ROLE,
	TABLE,
	OBJECTTYPE,
	COMMAND,
	IMAGE,
	PLAN,
	REPORT,
	SOUND,
	TOKEN,
	WATCH,
	ALARM_REPORT,
	EXTENDER,
	FISCAL,
	ENVELOPE,
	HISTORY
}
