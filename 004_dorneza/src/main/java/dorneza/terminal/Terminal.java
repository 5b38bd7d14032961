/*
 * The class keeps a process-wide record, per channel name, of the modem's recognised answers and
 * of the unparsed text left in its buffer. Both maps are concurrent and each answer list is
 * copy-on-write, so parsing threads can add while the /terminal page iterates.
 */
package dorneza.terminal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import garnolor.received_command.ReceivedCommand;

/**
 * What each channel's modem answered (the last 200 recognised answers) and the text still waiting
 * in its parse buffer; shown by /terminal.
 */
public class Terminal {

    private static final int MAX_COMMANDS_PER_CHANNEL = 200;

    private static final Terminal INSTANCE = new Terminal();

    private final Map<String, List<ReceivedCommand>> terminalMap = new ConcurrentHashMap<>();
    private final Map<String, String> bufferMap = new ConcurrentHashMap<>();

    public static Terminal getInstance() {
        return INSTANCE;
    }

    public void addEventToTerminal(String channelName, ReceivedCommand receivedCommand) {
        // A channel's list is created on its first answer.
        List<ReceivedCommand> commands = terminalMap.computeIfAbsent(channelName, k -> new CopyOnWriteArrayList<>());
        commands.add(receivedCommand);
        // Oldest answers are dropped first, so the 201st answer removes index 0.
        while (commands.size() > MAX_COMMANDS_PER_CHANNEL) {
            commands.remove(0);
        }
    }

    public void setBuffer(String channelName, String text) {
        // Null is stored as an empty string, because a ConcurrentHashMap rejects null values.
        bufferMap.put(channelName, text == null ? "" : text);
    }

    public String getBuffer(String channelName) {
        return bufferMap.getOrDefault(channelName, "");
    }

    /**
     * This is the live map, not a copy, so callers see later additions.
     */
    public Map<String, List<ReceivedCommand>> getTerminalMap() {
        return terminalMap;
    }
}
