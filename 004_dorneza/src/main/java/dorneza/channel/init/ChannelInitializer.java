/*
 * Brings a channel to the Working state by connecting it, attaching it to a service channel shared
 * per port, and then starting its raw AT receiver and sender. initChannel calls tryInitChannel up
 * to three times. tryInitChannel may create the connection and a service channel with its
 * controller, and registers them in the ChannelController singleton. If that attempt throws, it
 * undoes what it created. A successful connect then runs onAfterSuccessInit, which wires up the
 * reader, writer and scheduler and queues the first modem commands.
 */
package dorneza.channel.init;

import dorneza.channel.IChannel;
import dorneza.channel.channel_controller.ChannelController;
import dorneza.channel.channel_controller.ServiceChannelController;
import dorneza.channel.channel_state.ChannelState;
import dorneza.channel.channel_state.ChannelStateType;
import dorneza.channel.connection.ConnectionFactory;
import dorneza.channel.connection.IConnection;
import dorneza.channel.connection.exception.ConnectException;
import dorneza.channel.service_channel.IServiceChannel;
import dorneza.channel.service_channel.ServiceChannel;
import dorneza.configuration.IServiceChannelInfo;
import dorneza.tasks.ScheduleTaskController;

import java.util.Arrays;
import java.util.Calendar;

import garnolor.at_commands.ModemATCommands;

import smpo.common.toolbox.Log;

public class ChannelInitializer implements IChannelInitializer{

    /**
     * Attempts per initChannel call. The sleep of INIT_DELAY milliseconds follows every failed
     * attempt, including the last, so three failures spend about 300 ms sleeping before Fault is
     * returned.
     */
    private static final int MAX_INIT_COUNT=3;
    private static final long INIT_DELAY=100L;
    
    private final ScheduleTaskController scheduleTaskController;
    
    public ChannelInitializer(ScheduleTaskController scheduleTaskController){
        this.scheduleTaskController=scheduleTaskController;
    }      
    
    /**
     * Synchronized on this initializer, so two calls through the same instance cannot both find no
     * service channel for a port and each create one. Returns true only when connect succeeds and
     * onAfterSuccessInit completes without throwing.
     */
    private synchronized boolean tryInitChannel(IChannel channel){
        
        IConnection connection=channel.getConnection();
        
            // A connection is created and handed to the channel only when getConnection returns
            // null; otherwise the existing one is connected again.
            if (connection==null){
                connection=ConnectionFactory.createConnectionToChannel(channel);
                channel.initConnection(connection);
            };
            
        IServiceChannelInfo serviceChannelInfo=channel.getChannelInfo().getServiceChannelInfo();
        boolean createdServiceChannel=false;
        
        
        IServiceChannel serviceChannel=null;       
        
        if (serviceChannelInfo!=null){
            
            
            // Service channels are keyed by port. Channels whose service channel info names the
            // same port share one instance, and only the first of them creates it.
            serviceChannel=ChannelController.getInstance().getServiceChannel(serviceChannelInfo.getPort());
            
            if (serviceChannel==null){
            
                IConnection scConnection=ConnectionFactory.createServiceChannelConnection(channel);
                serviceChannel=new ServiceChannel();
                serviceChannel.setServiceChannelConnection(scConnection);
                serviceChannel.setPort(serviceChannelInfo.getPort());
                // If the new service channel fails to initialize, the attempt ends here with
                // false. Nothing has been registered yet, and the channel's own connection has not
                // been tried.
                if (!serviceChannel.initServiceChannel())
                    return false;
                else {
                    
                    ServiceChannelController scc=new ServiceChannelController(
                            serviceChannelInfo.getPort(), 
                            serviceChannel);
                    scc.start();
                    ChannelController.getInstance().getServiceChannelControllerMap().put(serviceChannelInfo.getPort(), scc);
                    ChannelController.getInstance().addServiceChannel(serviceChannel);
                    // Records that this attempt owns the service channel, so only a failure of
                    // this attempt tears it down. A reused one is left in place for the channels
                    // already on it.
                    createdServiceChannel=true;
            }
        }                
        
            serviceChannel.addChannel(channel);
            channel.initServiceChannel(serviceChannel);
        }
        
        try
        {
            // If connect returns false, the attempt ends without the teardown below, which runs
            // only when an exception is thrown.
            if (connection.connect()){
                connection.isConnected();
                // Runs inside the try, so an exception from onAfterSuccessInit is handled like a
                // failed connect. One example is a NumberFormatException from a non-numeric port.
                onAfterSuccessInit(channel);
                return true;
            }else return false;                        
        }        
        catch (Exception ex){ 
            // On an exception the connection is disconnected, then the service channel for this
            // port is stopped and unregistered if this attempt created it. Each nested catch only logs, so the original
            // exception is still logged and false is returned.
            try
            {
                connection.disconnect();
                if (!createdServiceChannel) serviceChannel=null;
                try
                {
                    if (serviceChannel!=null){                        
                        serviceChannel.stopServiceChannel();
                        ChannelController.getInstance().removeServiceChannel(channel.getChannelInfo().getServiceChannelInfo().getPort());                                                
                        ChannelController.getInstance().getServiceChannelControllerMap()
                                .get(channel.getChannelInfo().getServiceChannelInfo().getPort()).stopThis();
                        ChannelController.getInstance().getServiceChannelControllerMap().remove
                                (channel.getChannelInfo().getServiceChannelInfo().getPort());
                    }
                }
                catch (Exception ex1){
                    Log.log("GSMModemDriver", "ChannelInitializer").error(ex1,ex1);
                }
            }
            catch (ConnectException ex1){
                Log.log("GSMModemDriver", "ChannelInitializer").error(ex1,ex1);                
            }            
            Log.log("GSMModemDriver", "ChannelInitializer").error(ex,ex);
            return false;
        }        
        
    }
    
    @Override
    public ChannelState initChannel(IChannel channel) {        
        
        Log.log("GSMModemNumber_"+channel.getChannelInfo().getChannelId(), "ChannelInitializer").info("Trying to init channel "+channel.getChannelInfo().getChannelId());

        for (int i=0; i<MAX_INIT_COUNT; i++){
                       
            if (tryInitChannel(channel)) return new ChannelState(ChannelStateType.Working);            
            
            try
            {
                Thread.sleep(INIT_DELAY);                
            }
            catch (InterruptedException ex){
                Log.log("GSMModemDriver", "ChannelInitializer").error(ex,ex);                
                return new ChannelState(ChannelStateType.Fault);
            }
        }
        
        return new ChannelState(ChannelStateType.Fault);
    }

    @Override
    public boolean needInitialize(IChannel channel, ChannelState channelState) {
        // Only a channel in the New state needs initialization; every other state gives false.
        return channelState.getChannelStateType().equals(ChannelStateType.New);
    }

    @Override
    public void onAfterSuccessInit(IChannel channel) {
                IConnection connection=channel.getConnection();
                connection.setLastPacketTime(Calendar.getInstance().getTime().getTime());
                channel.initRawATReceiver(connection);
                // The sender must exist before the commands below, which go through
                // channel.getRawATSender().
                channel.initRawATSender(connection);
                scheduleTaskController.addChannel(channel);        
                
                // The && keeps parseInt from running when there is no service channel info. For
                // example, port "3" queues every modem initial setting, while port "0" or missing
                // info queues a single "AT".
                if (channel.getChannelInfo().getServiceChannelInfo()!=null && 
                        Integer.parseInt(channel.getChannelInfo().getServiceChannelInfo().getPort())>0){
                
                    Arrays.asList(ModemATCommands.getModemInitialSettings()).forEach(command -> channel.getRawATSender().sendRawAT(command));    
                    
                    Log.log("GSMModemDriver", "ChannelInitializer").info("Init modem commands added to list");
                }else channel.getRawATSender().sendRawAT("AT");
    }
    
}
