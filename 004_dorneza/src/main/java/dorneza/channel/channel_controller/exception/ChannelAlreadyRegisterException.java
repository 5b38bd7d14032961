/*
 * Checked exception whose message puts the given channel name after a fixed already-registered
 * text.
 */
package dorneza.channel.channel_controller.exception;

public class ChannelAlreadyRegisterException extends Exception{

    public ChannelAlreadyRegisterException(String channelName) {
        super("channel already registered - " + channelName);
    }
    
}
