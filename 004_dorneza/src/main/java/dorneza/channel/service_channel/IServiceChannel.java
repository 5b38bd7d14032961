/*
 * Contract for a modem service link: connecting and stopping it, sending reboot commands, tracking
 * the channels and port it serves, and reporting whether it is active.
 */
package dorneza.channel.service_channel;

import dorneza.channel.IChannel;
import dorneza.channel.connection.IConnection;

import java.util.Map;

public interface IServiceChannel {
    void initChannelReboot(int number);

    void initModemReboot();

    boolean initServiceChannel();

    boolean stopServiceChannel();


    void setServiceChannelConnection(IConnection serviceChannelConnection);

    Map<String,IChannel> getChannelMap();

    void addChannel(IChannel voiceChannel);

    String getPort();

    void setPort(String port);

    boolean isActive();

    boolean rebootServiceChannel();
}
