package dorneza.send_command;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Commands queued by /send; each channel's SendCommandsTask takes its own.
 */
public class CommandQueue {

    private static final CommandQueue INSTANCE = new CommandQueue();

    private final ConcurrentLinkedQueue<SendCommand> queue = new ConcurrentLinkedQueue<>();

    public static CommandQueue getInstance() {
        return INSTANCE;
    }

    public void add(SendCommand sendCommand) {
        queue.add(sendCommand);
    }

    /**
     * Removes and returns the queued commands of the channel, oldest first.
     */
    public List<SendCommand> takeCommandsOfChannel(String channel) {
        List<SendCommand> taken = new ArrayList<>();
        for (SendCommand command : queue) {
            if (command.getChannel() != null && command.getChannel().equals(channel) && queue.remove(command)) {
                taken.add(command);
            }
        }
        return taken;
    }
}
