package dorneza.send_command;

/**
 * A raw AT command to send to one channel's modem.
 */
public class SendCommand {

    private final String channel;
    private final String commandValue;

    SendCommand(String channel, String commandValue) {
        this.channel = channel;
        this.commandValue = commandValue;
    }

    public String getChannel() {
        return channel;
    }

    public String getCommandValue() {
        return commandValue;
    }
}
