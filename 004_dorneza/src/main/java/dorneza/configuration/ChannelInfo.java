/*
 * Mutable settings record for one channel, keyed by its phone number, which also serves as the
 * channel id. Phone and type are fixed at construction. Port, server address, SIM CCID and the
 * optional service channel can be changed later, for example by the JSON parser. The server
 * address starts as an empty string, while the CCID and service channel stay null until set.
 */
package dorneza.configuration;

import dorneza.channel.ChannelType;

/**
 * 
 * Class with channel Info
 * 
 */
public class ChannelInfo implements IChannelInfo {

    private String phone;
    private ChannelType channelType;
    private String port;
    private String serverAddress = "";
    private String simCCID;

    private IServiceChannelInfo serviceChannelInfo = null;
    
    public ChannelInfo(String phone, ChannelType channelType, String port) {
        this.phone = phone;
        this.channelType = channelType;
        this.port = port;
    }

    /**
     * Turns the numeric port into its decimal text, so 7101 is stored as "7101".
     */
    public ChannelInfo(String phone, ChannelType channelType, int port) {
        this(phone, channelType, String.valueOf(port));
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public ChannelType getChannelType() {
        return channelType;
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public String getSimCCID() {
        return simCCID;
    }

    @Override
    public void setSimCCID(String simCCID) {
        this.simCCID = simCCID;
    }

    @Override
    public String getServerAddress() {
        return serverAddress;
    }

    @Override
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    @Override
    public void setPort(String port) {
        this.port = port;
    }
    
    /**
     * Short one-line form for logs; it needs a non-null channel type, because name() is called on
     * it.
     */
    public String asString() {
        return "c: " + channelType.name() + ", p: " + port + ", n:" + phone;
    }

    /**
     * Returns the phone number, so a channel's id is the same key that Configuration uses in its
     * map.
     */
    @Override
    public String getChannelId() {
        return phone;
    }
    
    /**
     * Null unless a service channel was configured for this channel.
     */
    @Override
    public IServiceChannelInfo getServiceChannelInfo() {
        return serviceChannelInfo;
    }
    
    @Override
    public void setServiceChannelInfo(final IServiceChannelInfo serviceChannelInfo) {
        this.serviceChannelInfo = serviceChannelInfo;
    }
    
}
