/*
 * Contract for stopping a channel and reporting the resulting state type.
 */
package dorneza.channel.init;

import dorneza.channel.IChannel;
import dorneza.channel.channel_state.ChannelStateType;

public interface IChannelStopper {

    public ChannelStateType stopChannel(IChannel channel);
    
}
