package ru.solnovex.epps.interfaces;

import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * One frame of an EPPS packet.
 */
public interface IEPPSFrame {
	EPPSFrameType getFrameType();
}
