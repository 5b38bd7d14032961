/*
 * A frame carrying one text, which starts empty; getSource and toString return or show it as it
 * stands.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * The message text as the sender shows it.
 */
public class EPPSFrameSource implements IEPPSFrame {
	private String source = "";

	public String getSource() {
		return source;
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_SOURCE;
	}

	@Override
	public String toString() {
		return "Source " + source;
	}
}
