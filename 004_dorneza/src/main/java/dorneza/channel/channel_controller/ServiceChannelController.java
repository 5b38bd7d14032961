/*
 * Keeps one service channel alive: on each cycle it asks the service channel whether it is active
 * and, if not, tells it to reboot. The port given at construction is used only to label the worker
 * thread.
 */
package dorneza.channel.channel_controller;

import dorneza.channel.IChannel;
import dorneza.channel.raw_at.cyclable.Cyclable;
import dorneza.channel.service_channel.IServiceChannel;

public class ServiceChannelController extends Cyclable {
    public final static String THREAD_NAME_PREFIX = "serviceChannelController";
    private final String port;
    private IChannel channel;
    private final IServiceChannel serviceChannel;

    public ServiceChannelController(String port, IServiceChannel serviceChannel) {
        this.port = port;
        this.serviceChannel = serviceChannel;
        this.setName(THREAD_NAME_PREFIX);
    }

    public IChannel getChannel() {
        return channel;
    }

    public IServiceChannel getServiceChannel() {
        return serviceChannel;
    }

    @Override
    public void doAction() {
        // A reboot is requested again on every cycle for as long as the channel stays inactive,
        // with 1000 from getCycleDelay as the cycle delay.
        if(!serviceChannel.isActive()){
            serviceChannel.rebootServiceChannel();
        }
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
        // With port "COM3" the name becomes serviceChannelController_COM3.
        return THREAD_NAME_PREFIX+"_"+port;
    }
}
