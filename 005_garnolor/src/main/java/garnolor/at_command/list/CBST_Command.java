/*
 * Recognises a bearer service report of three comma-separated numbers, such as CBST: 7,0,1, as a
 * service response; the numbers are matched but not stored.
 */
package garnolor.at_command.list;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

/**
 * CBST Command. Select bearer service
 */
public class CBST_Command extends BaseATCommand {

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.SERVICE;
    }

    @Override
    public String getRegExp() {
        return "CBST: [0-9]+,[0-9]+,[0-9]+";
    }

    @Override
    public boolean parseCommand(String text) {
        return true;
    }
}
