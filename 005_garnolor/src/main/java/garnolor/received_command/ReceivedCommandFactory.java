/*
 * Static helpers that build two preset commands: a successful CSD connection with fixed text and
 * state CSD_CONNECTED, and a failed UNKNOWN command wrapping raw text.
 */
package garnolor.received_command;

import garnolor.received_command.states.CSDParseState;

public class ReceivedCommandFactory {
    public static ReceivedCommand getConnectedCSDCommand() {
        ReceivedCommand connectedCSDCommand = new ReceivedCommand(ReceivedCommandType.CSD, "CONNECT 9600", true);
        connectedCSDCommand.setCsdParseState(CSDParseState.CSD_CONNECTED);
        return connectedCSDCommand;
    }

    /**
     * The success flag is false and every parse state stays at its NO_ default.
     */
    public static ReceivedCommand getUnknownCommand(String value) {
        return new ReceivedCommand(ReceivedCommandType.UNKNOWN, value, false);
    }
}
