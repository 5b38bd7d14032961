/*
 * Read-write view of one channel's settings: phone, type, SIM CCID, id and an optional service
 * channel, plus the inherited network address.
 */
package dorneza.configuration;

import dorneza.channel.ChannelType;

public interface IChannelInfo  extends INetworkAddressConfig {
	
    String getPhone();

    ChannelType getChannelType();

    String getSimCCID();

    void setSimCCID(String simCCID);
    
    String getChannelId();

	IServiceChannelInfo getServiceChannelInfo();

	void setServiceChannelInfo(IServiceChannelInfo serviceChannelInfo);
}
