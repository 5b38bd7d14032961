/*
 * Checked exception whose message puts the given channel name after a fixed not-found text.
 */
package dorneza.channel.channel_controller.exception;

public class ChannelNotFoundException extends Exception{

    public ChannelNotFoundException(String channelName) {
        super("channel not found - " + channelName);
    }
    
}
