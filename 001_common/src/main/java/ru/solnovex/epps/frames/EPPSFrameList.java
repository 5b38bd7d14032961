/*
 * A frame that holds other frames in append order, so lists nest into a tree. Its
 * CopyOnWriteArrayList lets a loop run over a snapshot while another thread appends. getFrames
 * returns only nested lists, getFrames(type) filters by frame type, and toString(logger) walks the
 * tree depth first.
 */
package ru.solnovex.epps.frames;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.interfaces.IEPPSList;
import ru.solnovex.epps.interfaces.IEPPSLogger;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * A frame that holds frames; lists nest.
 */
public class EPPSFrameList implements IEPPSFrame, IEPPSList {
	private final List<IEPPSFrame> frames = new CopyOnWriteArrayList<>();

	public EPPSFrameList append(IEPPSFrame frame) {
		frames.add(frame);
		return this;
	}

	@Override
	public List<IEPPSFrame> getFrames() {
		return lists(frames);
	}

	@Override
	public List<IEPPSFrame> getFrames(EPPSFrameType type) throws FrameNotFoundException {
		return select(frames, type);
	}

	@Override
	public EPPSFrameType getFrameType() {
		return EPPSFrameType.FRAME_TYPE_LIST;
	}

	@Override
	public String toString() {
		return "List" + frames;
	}

	private static List<IEPPSFrame> lists(List<IEPPSFrame> frames) {
		List<IEPPSFrame> lists = new ArrayList<>();
		// Picks frames by interface, so any IEPPSList counts as well; the result is a fresh list
		// the caller may change.
		for (IEPPSFrame frame : frames)
			if (frame instanceof IEPPSList)
				lists.add(frame);
		return lists;
	}

	private static List<IEPPSFrame> select(List<IEPPSFrame> frames, EPPSFrameType type) throws FrameNotFoundException {
		List<IEPPSFrame> found = new ArrayList<>();
		for (IEPPSFrame frame : frames)
			if (frame.getFrameType() == type)
				found.add(frame);
		// An empty match is thrown as an exception, never returned as an empty list, so callers
		// probing for an optional frame must catch it.
		if (found.isEmpty())
			throw new FrameNotFoundException(type.name());
		return found;
	}

	/**
	 * Writes the frames to the logger one a line, nested lists indented.
	 */
	public void toString(IEPPSLogger logger) {
		log(logger, "  ");
	}

	private void log(IEPPSLogger logger, String indent) {
		for (IEPPSFrame frame : frames) {
			// Each nesting level adds two spaces: top-level frames are logged with two spaces, and
			// the frames of a list inside them with four.
			if (frame instanceof EPPSFrameList) {
				logger.log(indent + "List");
				((EPPSFrameList) frame).log(logger, indent + "  ");
			} else
				logger.log(indent + frame);
		}
	}
}
