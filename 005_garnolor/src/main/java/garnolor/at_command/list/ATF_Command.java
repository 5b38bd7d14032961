/*
 * Recognises the literal text AT&F as a service response; parseCommand accepts every match, so no
 * field is read from it.
 */
package garnolor.at_command.list;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

/**
 * AT&F
 */
public class ATF_Command extends BaseATCommand {

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.SERVICE;
    }

    @Override
    public String getRegExp() {
        return "AT&F";
    }

    @Override
    public boolean parseCommand(String text) {
        return true;
    }
}
