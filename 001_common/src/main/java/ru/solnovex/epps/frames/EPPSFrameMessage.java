/*
 * A message frame holding a code, an id and a time, each set through a chained setter.
 */
package ru.solnovex.epps.frames;

import java.sql.Timestamp;
import java.util.Date;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * An event or a command: its code, id and time (the time the frame was made unless set).
 */
public class EPPSFrameMessage implements IEPPSFrame {
	private int code = 0;
	private long messageId = 0;
	/**
	 * Defaults to the moment the frame was built, so a frame whose time is never set carries its
	 * creation time.
	 */
	private Date time = new Date();

	public EPPSFrameMessage setCode(int code) {
		this.code = code;
		return this;
	}

	public int getCode() {
		return code;
	}

	public EPPSFrameMessage setMessageId(long messageId) {
		this.messageId = messageId;
		return this;
	}

	public long getMessageId() {
		return messageId;
	}

	/**
	 * Takes a Timestamp but stores it as a Date, so getTime hands back that same Timestamp object.
	 */
	public EPPSFrameMessage setTime(Timestamp time) {
		this.time = time;
		return this;
	}

	public Date getTime() {
		return time;
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_MESSAGE;
	}

	@Override
	public String toString() {
		return "Message " + messageId + " code " + code + " at " + time;
	}
}
