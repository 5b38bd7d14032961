/*
 * An answer frame tying a result to a message id. It starts as OK for id 0, so a frame built
 * without setters reports success for message 0.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSResult;

/**
 * The answer to the message with the given id.
 */
public class EPPSFrameResult implements IEPPSFrame {
	private long messageId = 0;
	private EPPSResult result = EPPSResult.OK;

	public EPPSFrameResult setMessageId(long messageId) {
		this.messageId = messageId;
		return this;
	}

	public EPPSFrameResult setResult(EPPSResult result) {
		this.result = result;
		return this;
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_RESULT;
	}

	@Override
	public String toString() {
		return "Result " + messageId + " " + result;
	}
}
