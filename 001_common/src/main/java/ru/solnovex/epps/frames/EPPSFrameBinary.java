/*
 * A frame carrying raw bytes tagged with an object type and an ident, which stays empty when there
 * is none. Chained setters let callers build it in one expression, and getFrameType always reports
 * it as a binary frame.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSObjectType;

/**
 * Packed objects of one type (EPPSBuffer bytes), and the ident of the object when there is one.
 */
public class EPPSFrameBinary implements IEPPSFrame {
	private String ident = "";
	private EPPSObjectType dataType = EPPSObjectType.UNDEFINED;
	/**
	 * Starts as an empty array, but setData stores whatever it gets, null included, which is why
	 * toString checks for null.
	 */
	private byte[] data = new byte[0];

	public EPPSFrameBinary setIdent(String ident) {
		this.ident = ident;
		return this;
	}

	public String getIdent() {
		return ident;
	}

	public EPPSFrameBinary setDataType(EPPSObjectType dataType) {
		this.dataType = dataType;
		return this;
	}

	public EPPSObjectType getDataType() {
		return dataType;
	}

	/**
	 * Keeps the caller's array itself, so later changes to that array show through the frame.
	 */
	public EPPSFrameBinary setData(byte[] data) {
		this.data = data;
		return this;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_BINARY;
	}

	@Override
	public String toString() {
		return "Binary " + dataType + " '" + ident + "' " + (data == null ? 0 : data.length) + " bytes";
	}
}
