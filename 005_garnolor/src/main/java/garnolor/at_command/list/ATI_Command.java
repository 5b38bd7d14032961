/*
 * Recognises the modem identification line, a fixed phrase followed by letters, digits or spaces,
 * as a service response; parseCommand accepts every match unchecked.
 */
package garnolor.at_command.list;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

/**
 * ATI Command
 */
public class ATI_Command extends BaseATCommand {

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.SERVICE;
    }

    @Override
    public String getRegExp() {
        return "WAVECOM MODEM MULTIBAND [0-9A-Za-z ]+";
    }

    @Override
    public boolean parseCommand(String text) {
        return true;
    }
}
