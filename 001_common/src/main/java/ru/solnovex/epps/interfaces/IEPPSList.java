package ru.solnovex.epps.interfaces;

import java.util.List;

import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * A list of frames. Lists nest, so a packet is a tree of lists.
 */
public interface IEPPSList {
	/**
	 * The nested lists of this list, in the order they were appended.
	 */
	List<IEPPSFrame> getFrames();

	/**
	 * The frames of the given type, in the order they were appended.
	 * @throws FrameNotFoundException when the list holds none
	 */
	List<IEPPSFrame> getFrames(EPPSFrameType type) throws FrameNotFoundException;
}
