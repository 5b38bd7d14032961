/*
 * A frame holding a reception time, which starts as the moment the frame was built; getReceived
 * returns that Date object itself, so changing it changes the frame.
 */
package ru.solnovex.epps.frames;

import java.util.Date;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * When the sender received what the list tells of.
 */
public class EPPSFrameReceived implements IEPPSFrame {
	private Date received = new Date();

	public Date getReceived() {
		return received;
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_RECEIVED;
	}

	@Override
	public String toString() {
		return "Received " + received;
	}
}
