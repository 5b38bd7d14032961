/*
 * Contract for computing a channel's current state and deciding whether checking should continue.
 */
package dorneza.channel.channel_state;

import dorneza.channel.IChannel;

public interface IChannelStateController {
    ChannelState checkChannelState(IChannel channel);
    boolean needCheckChannelState(IChannel channel, ChannelState channelStat);
}
