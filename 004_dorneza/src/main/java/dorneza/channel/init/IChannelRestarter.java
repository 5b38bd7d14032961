/*
 * Contract for deciding when a channel needs restarting and for restarting it, returning its new
 * state.
 */
package dorneza.channel.init;

import dorneza.channel.IChannel;
import dorneza.channel.channel_state.ChannelState;

public interface IChannelRestarter {
    
    ChannelState restartChannel(IChannel channel);
    
    public boolean needRestart(IChannel channel, ChannelState channelState);
    
}
