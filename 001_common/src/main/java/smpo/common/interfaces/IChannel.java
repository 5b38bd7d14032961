/*
 * Contract for a device channel. It links to a device id and a receiver, tracks last-packet time
 * and fault state with several timeouts, and stores named parameters. Setters return the channel
 * for chaining.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;
import java.util.List;

import smpo.common.enums.ChannelType;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.Protocol;
import smpo.common.exceptions.ReceiverNotFoundException;

public interface IChannel extends IIdentifiable<IChannel> {

  ChannelType getChannelType();

  long getDeviceID();

  FaultStatus getFaultStatus();

  Timestamp getFaultStatusTime();

  Timestamp getLastPacketTime();

  IChannel setLastPacketTime(Timestamp time);

  IChannel setChannelType(ChannelType channelType);

  IChannel setDeviceID(long deviceID);

  IChannel setFaultStatus(FaultStatus faultStatus);

  IChannel setFaultStatusTime(Timestamp faultStatusTime);

  /**
   * Parameters are looked up by name and typed as Object, so callers must cast; getParameters
   * below lists them as IParameter.
   */
  Object getParameter(String name);

  IChannel setParameter(String name, Object value);

  String getDriverName();

  IChannel setDriverName(String name);

  Object getKeyIdent();

  Object getComparableIdent();

  Object getHardwareIdent();

  String getTimeZone();

  long getFaultTimeout();

  IChannel setFaultTimeout(long faultTimeout);

  Protocol getProtocol();

  IChannel unregister(IDevice device);

  boolean isRegistered(IDevice device);

  List<IParameter> getParameters();

  long getCommandTimeout();

  IChannel setCommandTimeout(long timeout);

  long getFaultLinkTimeout();

  IChannel setFaultLinkTimeout(long faultLinkTimeout);

  long getFaultMessagePeriod();

  IChannel setFaultMessagePeriod(long faultMessagePeriod);

  /**
   * Declared to throw ReceiverNotFoundException, so callers must handle a missing receiver.
   */
  IReceiver getReceiver() throws ReceiverNotFoundException;

  /**
   * Unlike setLastPacketTime, this may throw any Exception, so it cannot stand in for the setter
   * in code that handles no exceptions.
   */
  IChannel updateLastPacketTime(Timestamp time) throws Exception;

  IChannel actualize(IChannel channel);
}
