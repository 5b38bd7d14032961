/*
 * Reads the caller's number from a CLIP report and reports the response as a CALL.
 */
package garnolor.at_command.list;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

/**
 * CLIP Command. Phone number of calling
 */
public class CLIP_Command extends BaseATCommand {

    private String phoneNumber;

    @Override
    public String getRegExp() {
        return "CLIP: \"([+0-9]+)\"";
    }

    @Override
    public boolean parseCommand(String text) {
        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            // Group 1 is the text between the quotes, digits and plus signs only, so CLIP: "+123"
            // stores +123; the field stays null until a match.
            phoneNumber = matcher.group(1);
            return true;
        }
        return false;
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.CALL;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
