/*
 * Recognises ATE0 or ATE1 as a service response; the pattern alone decides acceptance, since
 * parseCommand returns true for any text.
 */
package garnolor.at_command.list;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

/**
 * ATE
 */
public class ATE_Command extends BaseATCommand {
    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.SERVICE;
    }

    @Override
    public String getRegExp() {
        return "ATE(0|1)";
    }

    @Override
    public boolean parseCommand(String text) {
        return true;
    }
}
