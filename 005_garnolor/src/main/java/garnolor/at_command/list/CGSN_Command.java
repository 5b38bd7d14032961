/*
 * Extracts a 16-hex-digit identifier following CGSN: into the imei field and reports the response
 * with the IMEI type.
 */
package garnolor.at_command.list;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

/**
 * Request International Mobile Equipment Identity (IMEI)
 */
public class CGSN_Command extends BaseATCommand {

    private String imei = "";

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.IMEI;
    }

    @Override
    public String getRegExp() {
        return "CGSN: ([0-9a-fA-F]{16})";
    }

    @Override
    public boolean parseCommand(String text) {
        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            // Group 1 holds exactly the 16 digits; a shorter run after the label does not match at
            // all.
            String imeiText = matcher.group(1);
            imei = imeiText;
            return true;
        }
        return false;
    }
}
