/*
 * Holds one EPPS packet as an id and a top-level EPPSFrameList. append adds frames to that list,
 * and both getFrames calls and the logger dump hand off to it, so the packet acts as the root of
 * the frame tree.
 */
package ru.solnovex.epps;

import java.util.List;

import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.frames.EPPSFrameList;
import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.interfaces.IEPPSList;
import ru.solnovex.epps.interfaces.IEPPSLogger;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * One EPPS packet: an id and the top list of frames.
 */
public class EPPSPacket implements IEPPSList {
	private long packetId = 0;
	private final EPPSFrameList frames = new EPPSFrameList();

	public EPPSPacket setPacketId(long packetId) {
		this.packetId = packetId;
		return this;
	}

	public long getPacketId() {
		return packetId;
	}

	public EPPSPacket append(IEPPSFrame frame) {
		frames.append(frame);
		return this;
	}

	@Override
	public List<IEPPSFrame> getFrames() {
		// Yields only the frames that are themselves lists, not the leaf frames; use the typed
		// overload to get those.
		return frames.getFrames();
	}

	@Override
	public List<IEPPSFrame> getFrames(EPPSFrameType type) throws FrameNotFoundException {
		return frames.getFrames(type);
	}

	/**
	 * Writes the packet to the logger, one frame a line.
	 */
	public void toString(IEPPSLogger logger) {
		logger.log("Packet " + packetId);
		frames.toString(logger);
	}

	@Override
	public String toString() {
		return "Packet " + packetId + " " + frames;
	}
}
