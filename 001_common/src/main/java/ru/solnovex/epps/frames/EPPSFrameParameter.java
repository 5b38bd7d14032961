/*
 * A frame pairing a name with a type code and an untyped value, built with chained setters.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * A named value with a type code.
 */
public class EPPSFrameParameter implements IEPPSFrame {
	private String paramName = "";
	private int paramType = 0;
	/**
	 * Held as Object, so readers must cast it according to the type code; it is null until set.
	 */
	private Object paramValue = null;

	public EPPSFrameParameter setParamName(String paramName) {
		this.paramName = paramName;
		return this;
	}

	public String getParamName() {
		return paramName;
	}

	public EPPSFrameParameter setParamType(int paramType) {
		this.paramType = paramType;
		return this;
	}

	public EPPSFrameParameter setParamValue(Object paramValue) {
		this.paramValue = paramValue;
		return this;
	}

	public Object getParamValue() {
		return paramValue;
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_PARAMETER;
	}

	@Override
	public String toString() {
		// Prints e.g. "Parameter level(3)=7" for the name level, type 3 and value 7.
		return "Parameter " + paramName + "(" + paramType + ")=" + paramValue;
	}
}
