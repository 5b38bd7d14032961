/*
 * Recognizes a bare OK reply by its pattern alone and types it OK; parseCommand accepts any text
 * and extracts nothing.
 */
package garnolor.at_command.list;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

public class OK_Command extends BaseATCommand {
    @Override
    public String getRegExp() {
        return "OK";
    }

    @Override
    public boolean parseCommand(String text) {
        return true;
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.OK;
    }
}
