/*
 * Reads a new-SMS notice: the index after the "SM" storage name is parsed into smsIndex for
 * getSmsIndex, and the notice is typed NEW_SMS_RECEIVED.
 */
package garnolor.at_command.list;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

/**
 * New SMS notification, e.g. +CMTI: "SM",1
 */
public class  CMTI_Command extends BaseATCommand {

    /**
     * Holds 0 until a parse succeeds; parseCommand does not reset it when a parse fails, so an
     * earlier value stays.
     */
    private int smsIndex;

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.NEW_SMS_RECEIVED;
    }

    @Override
    public String getRegExp() {
        // Only the "SM" storage matches, so a notice naming any other storage, such as "ME", is
        // not read here.
        return "CMTI:[\\s]*\"SM\",([0-9]+)";
    }


    @Override
    public boolean parseCommand(String text) {
        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) { // must be only once.
            String smsIndexText = matcher.group(1);
            try {
                smsIndex = Integer.parseInt(smsIndexText);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    public int getSmsIndex() {
        return smsIndex;
    }
}
