package garnolor.at_command.list;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

/**
 * The NO CARRIER command message is returned to the TE by the TA when a connection, which was
 * previously established (ok or answered) is either rejected by the other party.
 */
public class NoCarrier_Command extends BaseATCommand {
    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.CALL_END;
    }

    @Override
    public String getRegExp() {
        // Signals the end of a call. The line has no parameters to read.
        return "NO CARRIER";
    }

    @Override
    public boolean parseCommand(String text) {
        // Always true; nothing is extracted.
        return true;
    }
}
