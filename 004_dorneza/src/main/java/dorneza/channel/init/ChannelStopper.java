/*
 * Tears down a channel in three independent steps: its connection, its service channel link and
 * its scheduled tasks. Each step has its own try, so a failure is logged and the later steps still
 * run.
 */
package dorneza.channel.init;

import dorneza.channel.IChannel;
import dorneza.channel.channel_state.ChannelStateType;
import dorneza.tasks.ScheduleTaskController;

import smpo.common.toolbox.Log;

public class ChannelStopper implements IChannelStopper{

    ScheduleTaskController scheduleTaskController;
    
    public ChannelStopper(ScheduleTaskController scheduleTaskController){
        this.scheduleTaskController=scheduleTaskController;
    }
    
    @Override
    public ChannelStateType stopChannel(IChannel channel) {
        
        Log.log("GSMModemNumber_"+channel.getChannelInfo().getChannelId(), "ChannelStopper").info("stop channel "+channel.getChannelInfo().getChannelId());
        
        try
        {
        channel.removeConnection();                  
        }
        catch (Exception ex){
        
            Log.log("GSMModemDriver", "ChannelStopper").error(ex,ex);
            
        }
        
        try
        {
        channel.removeServiceChannel();
        }
        catch (Exception ex){
            Log.log("GSMModemDriver", "ChannelStopper").error(ex,ex);            
        }
        
        try
        {
        scheduleTaskController.stopTaskForChannel(channel);
        }
        catch (Exception ex){            
            Log.log("GSMModemDriver", "ChannelStopper").error(ex,ex);
        }
        
        // Returns Stop whatever the steps above did, so the result does not show whether any step
        // failed.
        return ChannelStateType.Stop;
    }
    
}
