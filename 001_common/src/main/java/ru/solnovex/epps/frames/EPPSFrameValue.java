/*
 * A frame carrying one text value, empty until setValue is called; the setter returns the frame,
 * so it can be built in one expression.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSFrameType;

public class EPPSFrameValue implements IEPPSFrame {
	private String value = "";

	public EPPSFrameValue setValue(String value) {
		this.value = value;
		return this;
	}

	public String getValue() {
		return value;
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_VALUE;
	}

	@Override
	public String toString() {
		return "Value " + value;
	}
}
