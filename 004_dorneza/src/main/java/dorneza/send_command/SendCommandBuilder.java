/*
 * Fluent builder for SendCommand, whose constructor is package-private. Any field left unset stays
 * null in the built command.
 */
package dorneza.send_command;

public class SendCommandBuilder {

    private String channel;
    private String commandValue;

    public SendCommandBuilder setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public SendCommandBuilder setCommandValue(String commandValue) {
        this.commandValue = commandValue;
        return this;
    }

    /**
     * A null channel is passed through unchanged. CommandQueue.takeCommandsOfChannel skips
     * commands whose channel is null, so such a command is never taken.
     */
    public SendCommand createCommand() {
        return new SendCommand(channel, commandValue);
    }
}
