/*
 * Builds the connection object for a channel from its configured type, and optionally a listening
 * connection for its service channel. The connections returned here are constructed but not
 * opened, so callers must call connect.
 */
package dorneza.channel.connection;

import dorneza.channel.ChannelType;
import dorneza.channel.IChannel;
import dorneza.channel.connection.tcp.InTCPConnection;
import dorneza.channel.connection.tcp.OutTCPConnection;
import dorneza.configuration.ChannelInfo;
import dorneza.configuration.IServiceChannelInfo;
import dorneza.http_server.handlers.ConnectionListHandler;

public class ConnectionFactory {

    /**
     * IP_OUT gives an outgoing client and IP a listening server. Both are registered with
     * ConnectionListHandler before they are returned, while COM and any other type throw
     * UnsupportedOperationException.
     */
    public static IConnection createConnectionToChannel(IChannel channel) {
        ChannelInfo channelInfo = channel.getChannelInfo();
        ChannelType channelType = channelInfo.getChannelType();
        switch (channelType) {
            case COM: {
                throw new UnsupportedOperationException("not supported yet");
            }
            case IP_OUT: {
                OutTCPConnection outTCPConnection = new OutTCPConnection(channelInfo);
                ConnectionListHandler.addConnection(outTCPConnection);
                return outTCPConnection;
            }
            case IP: {
                InTCPConnection inTCPConnection = new InTCPConnection(channelInfo);
                ConnectionListHandler.addConnection(inTCPConnection);
                return inTCPConnection;
            }

            default: {
                throw new UnsupportedOperationException("not supported yet");
            }
        }

    }

    /**
     * Returns null when no service channel is configured. The server connection made here is not
     * added to ConnectionListHandler.
     */
    public static IConnection createServiceChannelConnection(IChannel channel) {
        if (channel.getChannelInfo().getServiceChannelInfo() != null) {
            IServiceChannelInfo serviceChannelInfo = channel.getChannelInfo().getServiceChannelInfo();
            return new InTCPConnection(serviceChannelInfo);
        }
        return null;
    }
}
