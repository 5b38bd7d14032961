package ru.solnovex.epps.interfaces;

/**
 * Who a packet comes from and what it is about.
 */
public interface IEPPSFrameOrigin {
	long getOriginId();
	String getSourceId();
	String getDeviceId();
	String getObjectId();
	String getUserId();
	int getGroupNumber();
	int getPointNumber();
}
