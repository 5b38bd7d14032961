/*
 * A frame mapping sensor numbers to states. The TreeMap keeps the numbers ascending, so iteration
 * and toString list sensors sorted, e.g. {2=NORMA, 5=ALERT}, and a null sensor number is refused
 * with a NullPointerException.
 */
package ru.solnovex.epps.frames;

import java.util.Map;
import java.util.TreeMap;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSSensorStatus;

/**
 * Sensor number to sensor state.
 */
public class EPPSFrameSensorsStatus implements IEPPSFrame {
	private final Map<Integer, EPPSSensorStatus> status = new TreeMap<>();

	/**
	 * The live map; callers fill it.
	 */
	public Map<Integer, EPPSSensorStatus> getStatus() {
		return status;
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_SENSORS_STATUS;
	}

	@Override
	public String toString() {
		return "SensorsStatus " + status;
	}
}
