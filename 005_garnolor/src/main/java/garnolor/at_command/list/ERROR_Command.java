/*
 * Recognizes a bare ERROR reply by its pattern alone and types it ERROR; parseCommand accepts any
 * text and extracts nothing.
 */
package garnolor.at_command.list;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

public class ERROR_Command extends BaseATCommand {
    @Override
    public String getRegExp() {
        return "ERROR";
    }

    @Override
    public boolean parseCommand(String text) {
        return true;
    }


    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.ERROR;
    }
}
