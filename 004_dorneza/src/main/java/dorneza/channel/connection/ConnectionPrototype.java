/*
 * Shared base for connections. It keeps the address configuration and the last packet time, which
 * starts at construction, so a new connection's packet age starts at zero rather than at the
 * epoch.
 */
package dorneza.channel.connection;

import dorneza.configuration.INetworkAddressConfig;

import java.util.Calendar;

public abstract class ConnectionPrototype implements IConnection {

    private long lastPacketTime = 0;
    
    protected INetworkAddressConfig networkAddressConfig;

    public ConnectionPrototype(INetworkAddressConfig networkAddressConfig) {
        this.networkAddressConfig = networkAddressConfig;
        lastPacketTime = Calendar.getInstance().getTime().getTime();
    }

    public INetworkAddressConfig getChannelInfo() {
        return networkAddressConfig;
    }
    
    @Override
    public long getLastPacketTime(){
        return lastPacketTime;
    }

    @Override
    public void setLastPacketTime(long lastPacketTime) {
        this.lastPacketTime = lastPacketTime;
    }
}
