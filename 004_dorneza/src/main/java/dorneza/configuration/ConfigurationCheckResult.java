/*
 * Collects the outcome of checking configured channels against the COM ports that were found. It
 * keeps lists of reachable and unreachable channels, and isNeedReconfigure decides from these
 * whether to configure again. The lists are copy-on-write, so they can be added to while other
 * threads read them.
 */
package dorneza.configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * Class with results of validation configuration
 * 
 */
public class ConfigurationCheckResult {
	
	private int comportCount = 0;
	private List<ChannelInfo> availableChannels = new CopyOnWriteArrayList<>();
	private List<ChannelInfo> notAvailableChannels = new CopyOnWriteArrayList<>();

	public ConfigurationCheckResult() {
	}
	
	public void setComportCount(int comportCount) {
		this.comportCount = comportCount;
	}

	public int getComportCount() {
		return comportCount;
	}
	
	public void addAvailableChannel(final ChannelInfo channelInfo) {
		availableChannels.add(channelInfo);
	}

	public void addNotAvailableChannel(final ChannelInfo channelInfo) {
		notAvailableChannels.add(channelInfo);
	}

	public List<ChannelInfo> getAvailableChannels() {
		return availableChannels;
	}

	public List<ChannelInfo> getNotAvailableChannels() {
		return notAvailableChannels;
	}
	
	/**
	 * Returns false when no channel failed and at least one is available. Otherwise it returns
	 * true only when every counted port failed. With 3 ports and 3 failures the result is true.
	 * With 1 failure out of 3 it is false. With a port count of 0 it is also false.
	 */
	public boolean isNeedReconfigure() {
		
		// если все каналы доступны
		if(notAvailableChannels.isEmpty() && availableChannels.size() > 0) {
			return false;
		}
		
		// если не сконфигурировано ни одного канала
		return comportCount > 0 && notAvailableChannels.size() == comportCount;
	}
}
