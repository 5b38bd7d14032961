/*
 * Contract for a modem channel registered with ChannelController: read access to its
 * configuration, connection and raw AT sender and receiver, plus paired operations to attach and
 * remove them. It extends IStateCheckable.
 */
package dorneza.channel;

import dorneza.channel.connection.IConnection;
import dorneza.channel.raw_at.IRawATReceiver;
import dorneza.channel.raw_at.IRawATSender;
import dorneza.channel.service_channel.IServiceChannel;
import dorneza.configuration.ChannelInfo;

/**
 *Общий интерфейс канала
 */
public interface IChannel extends IStateCheckable {

    ChannelInfo getChannelInfo();

    IConnection getConnection();

    IRawATReceiver getRawATReceiver();

    IRawATSender getRawATSender();

    void initConnection(IConnection connection);

    void removeConnection();

    /**
     * The sender and receiver take a connection as an argument instead of the one set by
     * initConnection.
     */
    void initRawATReceiver(IConnection connection);

    void initRawATSender(IConnection connection);

    void initServiceChannel(IServiceChannel serviceChannel);

    void removeServiceChannel();
}
