/*
 * Recognizes a SIM300 or SIM900 line followed by a token of R, digits and dots, and types it
 * SERVICE; parseCommand accepts any text and stores nothing.
 */
package garnolor.at_command.list;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

public class SIM_Command extends BaseATCommand {
    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.SERVICE;
    }

    @Override
    public String getRegExp() {
        return "SIM(300|900)[\\s]+([R0-9.]+)";
    }

    @Override
    public boolean parseCommand(String text) {
        return true;
    }
}
