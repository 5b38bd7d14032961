/*
 * Outgoing TCP client connection; everything beyond construction comes from SocketConnection.
 */
package dorneza.channel.connection.tcp;

import dorneza.configuration.INetworkAddressConfig;

public class OutTCPConnection extends SocketConnection {

    public OutTCPConnection(INetworkAddressConfig networkAddressConfig) {
        super(networkAddressConfig);
    }

}
