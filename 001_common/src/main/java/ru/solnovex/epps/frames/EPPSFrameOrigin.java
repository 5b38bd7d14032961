/*
 * A frame telling where a list comes from and what it concerns. IEPPSFrameOrigin exposes its
 * fields read-only, and chained setters fill them in.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.interfaces.IEPPSFrameOrigin;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * Where a list comes from: the watcher (origin), the sending node (source), the device, object,
 * user, group and point it is about. Empty text and 0 mean unset; the user is null when unset.
 */
public class EPPSFrameOrigin implements IEPPSFrame, IEPPSFrameOrigin {
	private long originId = 0;
	private String sourceId = "";
	private String deviceId = "";
	private String objectId = "";
	/**
	 * Unlike the other text fields, the user starts as null, so readers must check for null rather
	 * than for empty text.
	 */
	private String userId = null;
	private int groupNumber = 0;
	private int pointNumber = 0;

	/**
	 * Zero is the unset value, so an origin id of 0 cannot be told apart from no origin.
	 */
	public EPPSFrameOrigin setOriginId(long originId) {
		this.originId = originId;
		return this;
	}

	@Override
	public long getOriginId() {
		return originId;
	}

	public EPPSFrameOrigin setSourceId(String sourceId) {
		this.sourceId = sourceId;
		return this;
	}

	@Override
	public String getSourceId() {
		return sourceId;
	}

	public EPPSFrameOrigin setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		return this;
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	public EPPSFrameOrigin setObjectId(String objectId) {
		this.objectId = objectId;
		return this;
	}

	@Override
	public String getObjectId() {
		return objectId;
	}

	/**
	 * Passing null restores the unset state the frame starts with.
	 */
	public EPPSFrameOrigin setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	public EPPSFrameOrigin setGroupNumber(int groupNumber) {
		this.groupNumber = groupNumber;
		return this;
	}

	@Override
	public int getGroupNumber() {
		return groupNumber;
	}

	@Override
	public int getPointNumber() {
		return pointNumber;
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_ORIGIN;
	}

	@Override
	public String toString() {
		// An unset user prints as null and unset text fields as nothing, e.g. "source  device"
		// with two spaces for an empty source id.
		return "Origin " + originId + " source " + sourceId + " device " + deviceId + " object " + objectId
				+ " user " + userId + " group " + groupNumber + " point " + pointNumber;
	}
}
