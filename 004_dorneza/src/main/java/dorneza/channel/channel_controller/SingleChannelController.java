/*
 * Drives one registered channel on its own cyclic worker. Each doAction refreshes the channel's
 * connection in the connection list, then does at most one of initialization or restart and stops
 * there; otherwise it may re-check the state and, if the state allows, processes newly received
 * data. Every state change goes through changeChannelState, which turns a move to Fault or Working
 * into an event. setChannelState, setControllers and setEventHandlers must be called before the
 * worker starts, because doAction and changeChannelState use those fields without null checks.
 */
package dorneza.channel.channel_controller;

import dorneza.channel.IChannel;
import dorneza.channel.channel_state.ChannelState;
import dorneza.channel.channel_state.ChannelStateType;
import dorneza.channel.channel_state.IChannelStateController;
import dorneza.channel.connection.IConnection;
import dorneza.channel.init.IChannelInitializer;
import dorneza.channel.init.IChannelRestarter;
import dorneza.channel.raw_at.cyclable.Cyclable;
import dorneza.event_handlers.SendingEventsQueueController;
import dorneza.http_server.handlers.ConnectionListHandler;
import dorneza.interfaces.IEventHandler;
import dorneza.interfaces.IEventSender;

import smpo.common.toolbox.Log;

public class SingleChannelController extends Cyclable {
    public final static String THREAD_NAME_PREFIX = "singleChannelController";
    private IChannel channel;
    private IChannelInitializer channelInitializer;
    private IChannelRestarter channelRestarter;
    private IChannelDataController channelDataController;
    private IChannelStateController channelStateController;
    private ChannelState channelState;
    private IEventHandler eventHandler;
    private IEventSender eventSender;

    public SingleChannelController(IChannel channel) {
        this.channel = channel;
        this.setName(THREAD_NAME_PREFIX);
    }

    public void setControllers( IChannelInitializer channelInitializer,
                                IChannelRestarter channelRestarter,
                                IChannelDataController channelDataController,
                                IChannelStateController channelStateController){
        this.channelInitializer = channelInitializer;
        this.channelRestarter = channelRestarter;
        this.channelDataController = channelDataController;
        this.channelStateController = channelStateController;
    }

    public void setChannelState(ChannelState channelState) {
        this.channelState = channelState;
    }

    public ChannelState getChannelState() {
        return channelState;
    }

    public IChannel getChannel() {
        return channel;
    }

    public void setEventHandlers( IEventHandler eventHandler, IEventSender eventSender) {
        this.eventHandler = eventHandler;
        this.eventSender = eventSender;
    }

    @Override
    public void doAction() {
        if(channel == null){
            return;
        }
        IConnection connection = channel.getConnection();
        if( connection != null){
            ConnectionListHandler.updateConnection( connection);
        }
        // Initialization and restart each end the cycle, so the state check and data processing
        // wait until a later cycle.
        if( channelInitializer.needInitialize(channel, channelState)){
            Log.log("GSMModemNumber_"+channel.getChannelInfo().getChannelId(), "SingleChannelController").info("Channel: "+channel.getChannelInfo().getChannelId() + " should be initialized"  );
            changeChannelState(channelInitializer.initChannel(channel));
            return;
        }
        if( channelRestarter.needRestart(channel, channelState)){
            Log.log("GSMModemNumber_"+channel.getChannelInfo().getChannelId(), "SingleChannelController").info("Channel: "+channel.getChannelInfo().getChannelId() + " should be restarted"  );
            changeChannelState(channelRestarter.restartChannel(channel));
            return;
        }
        if( channelStateController.needCheckChannelState(channel, channelState)){
            ChannelState checkChannelState = channelStateController.checkChannelState(channel);
            // Logs only when the state type differs; the checked state object still replaces the
            // current one below even when the type is the same.
            if(checkChannelState.getChannelStateType() != channelState.getChannelStateType()){
                Log.log("GSMModemNumber_"+channel.getChannelInfo().getChannelId(), "SingleChannelController").info("new channel state: " + checkChannelState.asString()  );
            }
            changeChannelState(checkChannelState);
        }
        // Uses the state just assigned by the check above, so a check that yields Fault stops data
        // processing in that same cycle.
        if( channelDataController.needProcessNewData( channel, channelState)){
            channelDataController.processNewData( channel, eventHandler, eventSender);
        }
    }

    /**
     * A change of the state type to Fault is reported as a fault event, a change to Working as a
     * ready event.
     */
    private void changeChannelState(ChannelState newChannelState) {
        ChannelStateType newType = newChannelState.getChannelStateType();
        String channelId = channel.getChannelInfo().getChannelId();
        try {
            // Events fire only on a change of type: Warning to Working queues one ready event,
            // Working to Working queues none, and any other type to Fault calls
            // processChannelFault.
            if (newType != channelState.getChannelStateType()) {
                if (newType == ChannelStateType.Fault) {
                    eventHandler.processChannelFault(channelId);
                } else if (newType == ChannelStateType.Working) {
                    SendingEventsQueueController.getInstance().addEvent(eventSender.createReadyEvent(channelId));
                }
            }
        } catch (Exception ex) {
            // A failure while reporting is only logged and does not block the state change.
            Log.log("GSMModemNumber_" + channelId, "SingleChannelController").error(ex, ex);
        }
        // The new state is stored even when reporting threw, so the lost event is not retried on
        // the next cycle.
        channelState = newChannelState;
    }

    @Override
    public boolean cycleCheck() {
        return true;
    }

    @Override
    public long getCycleDelay() {
        return 1000L;
    }

    @Override
    public String getThreadName() {
        // Before a channel is set the name is just the prefix; with channel id "1" it becomes
        // singleChannelController_1.
        if( channel != null) {
            String channelId = channel.getChannelInfo().getChannelId();
            return THREAD_NAME_PREFIX + "_" + channelId;
        }
        return THREAD_NAME_PREFIX;
    }
}
