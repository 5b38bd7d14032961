/*
 * Restarts a channel that has failed or been stopped by running the injected stopper and then the
 * injected initializer on it. needRestart picks the states to act on, and restartChannel returns
 * whatever state initialization produces.
 */
package dorneza.channel.init;

import dorneza.channel.IChannel;
import dorneza.channel.channel_state.ChannelState;
import dorneza.channel.channel_state.ChannelStateType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import smpo.common.toolbox.Log;

public class ChannelRestarter implements IChannelRestarter{

    private final IChannelStopper channelStopper;
    private final IChannelInitializer channelInitializer;
    
    public ChannelRestarter(IChannelStopper channelStopper,
            IChannelInitializer channelInitializer){
        
        this.channelStopper=channelStopper;
        this.channelInitializer=channelInitializer;
    }
    
    @Override
    public boolean needRestart(IChannel channel, ChannelState channelState) {
        // Fault and Stop are the restartable states, so a New or Working channel gives false. The
        // set is rebuilt on every call.
        List<ChannelStateType> stateList=Arrays.asList(ChannelStateType.Fault, ChannelStateType.Stop);
        final Set<ChannelStateType> restartableChannelStateTypes = new HashSet<ChannelStateType>(stateList);        
        return restartableChannelStateTypes.contains(channelState.getChannelStateType());
    }

    @Override
    public ChannelState restartChannel(IChannel channel) {
        
        Log.log("GSMModemNumber_"+channel.getChannelInfo().getChannelId(), "ChannelRestarter").info("restarting channel "+channel.getChannelInfo().getChannelId());
        
        // The Stop value returned by the stopper is discarded. The restart result is the
        // initializer's Working or Fault.
        channelStopper.stopChannel(channel);
        
        return channelInitializer.initChannel(channel);
    }
    
}
