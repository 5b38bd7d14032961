/*
 * Network settings for a channel's service channel: an address, a port and a fixed channel index.
 * The port is stored as an int but offered as text through the INetworkAddressConfig methods.
 */
package dorneza.configuration;

/**
 * 
 * Класс с информацией о конфигурации служебного канала
 * 
 */
public class ServiceChannelInfo implements IServiceChannelInfo {
	
    private int serviceChannelPort;
    private String serviceChannelAddress;
	private final int  channelIndex;
    
    public ServiceChannelInfo(final String serviceChannelAddress, final int serviceChannelPort, int channelIndex) {
        this.serviceChannelPort = serviceChannelPort;
        this.serviceChannelAddress = serviceChannelAddress;
        this.channelIndex = channelIndex;
        
    }

	@Override
	public int getChannelIndex() {
		return channelIndex;
	}

    /**
     * Converts back to text, so port 7101 reads as "7101".
     */
    @Override
    public String getPort() {
        return Integer.toString(serviceChannelPort);
    }

    @Override
    public String getServerAddress() {
        return serviceChannelAddress;
    }

    /**
     * Non-numeric text throws NumberFormatException and leaves the old port in place.
     */
    @Override
    public void setPort(String port) {
    	serviceChannelPort = Integer.parseInt(port);
    }

    @Override
    public void setServerAddress(String serverAddress) {
		serviceChannelAddress = serverAddress;
    }

}
