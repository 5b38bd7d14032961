/*
 * A frame naming one object type, which stays UNDEFINED until setObjectType is called; the setter
 * returns the frame for chaining, and toString reports the type.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSObjectType;

/**
 * Names an object type, e.g. one the sender synchronises.
 */
public class EPPSFrameIdent implements IEPPSFrame {
	private EPPSObjectType objectType = EPPSObjectType.UNDEFINED;

	public EPPSFrameIdent setObjectType(EPPSObjectType objectType) {
		this.objectType = objectType;
		return this;
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_IDENT;
	}

	@Override
	public String toString() {
		return "Ident " + objectType;
	}
}
