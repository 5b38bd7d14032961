package ru.solnovex.epps.frames;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSObjectType;

/**
 * Idents of the objects of one type with the time each was last updated.
 */
public class EPPSFrameIndex implements IEPPSFrame {
	private EPPSObjectType dataType = EPPSObjectType.UNDEFINED;
	private final Map<String, Date> index = new LinkedHashMap<>();

	public EPPSFrameIndex setDataType(EPPSObjectType dataType) {
		this.dataType = dataType;
		return this;
	}

	public EPPSObjectType getDataType() {
		return dataType;
	}

	/**
	 * The live map; callers fill it.
	 */
	public Map<String, Date> getIndex() {
		return index;
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_INDEX;
	}

	@Override
	public String toString() {
		return "Index " + dataType + " " + index.size() + " entries";
	}
}
