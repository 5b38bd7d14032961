/*
 * A frame holding XML text, empty by default; toString reports only the text's length, counting
 * null as zero.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * Configuration as XML text.
 */
public class EPPSFrameObject implements IEPPSFrame {
	private String xml = "";

	public String getXml() {
		return xml;
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_OBJECT;
	}

	@Override
	public String toString() {
		return "Object " + (xml == null ? 0 : xml.length()) + " chars";
	}
}
