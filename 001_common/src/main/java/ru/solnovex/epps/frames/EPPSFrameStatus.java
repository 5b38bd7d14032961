/*
 * A frame holding three state codes, each starting at -1 to mean unset, so readers must test for
 * -1 before using a value. A fresh frame prints as "Status alarm -1 fault -1 guard -1".
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * Alarm, fault and guard state of a device or group; -1 is unset.
 */
public class EPPSFrameStatus implements IEPPSFrame {
	private int alarmStatus = -1;
	private int faultStatus = -1;
	private int guardStatus = -1;

	public int getAlarmStatus() {
		return alarmStatus;
	}

	public int getFaultStatus() {
		return faultStatus;
	}

	public int getGuardStatus() {
		return guardStatus;
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_STATUS;
	}

	@Override
	public String toString() {
		return "Status alarm " + alarmStatus + " fault " + faultStatus + " guard " + guardStatus;
	}
}
