/*
 * Reads a CMS ERROR reply: the number after the colon is parsed and stored through setErrorCode
 * from ErrorCodeCommand, and the reply is typed CMS_ERROR.
 */
package garnolor.at_command.list;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.received_command.ReceivedCommandType;

public class CMSError_Command extends ErrorCodeCommand {
    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.CMS_ERROR;
    }

    @Override
    public String getRegExp() {
        return "CMS ERROR:[\\s]*([0-9]*)";
    }


    @Override
    public boolean parseCommand(String text) {
        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) { // must be only once.
            // The group is [0-9]*, so it can be empty, as in "CMS ERROR:"; parseInt then throws,
            // and false is returned with no code set.
            String errorCodeText = matcher.group(1);
            try {
                setErrorCode(Integer.parseInt(errorCodeText));
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

}
