/*
 * Holds the parsed settings: one server endpoint and the channels, which are keyed by phone number
 * in a concurrent map. Channels are added through addChannel. They are read either as an array
 * snapshot or as the live map. getInfo needs the server info to be set first, otherwise it throws
 * NullPointerException.
 */
package dorneza.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * Class with configuration data
 * 
 */
public class Configuration {
    
    private final Map<String, ChannelInfo> channelInfoMap = new ConcurrentHashMap<>();
    private ServerInfo serverInfo;

    /**
     * A second channel with the same phone replaces the first.
     */
    public void addChannel(ChannelInfo channelInfo) {
        channelInfoMap.put(channelInfo.getPhone(), channelInfo);
    }
    
    /**
     * Snapshot array with no defined order, because it comes from a ConcurrentHashMap.
     */
    public ChannelInfo[] getChannelInfo() {
    	return channelInfoMap.values().toArray(new ChannelInfo[channelInfoMap.size()]);
    }

	/**
	 * Live map: changes made here are seen by every later reader.
	 */
	public Map<String, ChannelInfo> getChannelInfoMap() {
		return channelInfoMap;
	}
    
    public ServerInfo getServerInfo() {
        return serverInfo;
    }

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public static Configuration getDefaultConfiguration() {
		Configuration configuration = new Configuration();
		configuration.setServerInfo(createDefaultServerInfo());
		return configuration;
	}

	private static ServerInfo createDefaultServerInfo() {
		return new ServerInfo("127.0.0.1", 7101);
	}

	public String getInfo() {
		StringBuilder stringBuilder = new StringBuilder();
    	stringBuilder.append("Server:\t").append(getServerInfo().getServerAddress()).append(":").append(getServerInfo().getServerPort()).append("\n");
    	for (ChannelInfo channelInfo : getChannelInfo()) {
			// Writes one line per channel; a CCID that was never set prints as "null".
			stringBuilder.append(channelInfo.getPhone()).append(":\t").append(channelInfo.getChannelType().name()).append(" ").append(channelInfo.getPort()).append("\t").append(channelInfo.getSimCCID()).append("\n");
		}
		return stringBuilder.toString();
	}
}
