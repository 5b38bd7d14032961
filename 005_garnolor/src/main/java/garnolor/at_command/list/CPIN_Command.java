/*
 * Recognizes a PIN state reply, CPIN: followed by letters and spaces, and types it PIN_STATE;
 * parseCommand accepts any text and keeps none of it.
 */
package garnolor.at_command.list;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

public class CPIN_Command extends BaseATCommand {


    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.PIN_STATE;
    }

    @Override
    public String getRegExp() {
        return "CPIN:[\\s]*[A-Za-z ]+";
    }


    @Override
    public boolean parseCommand(String text) {
        return true;
    }
}
