/*
 * Reads a CRC reply: the number after the colon is parsed into crcRegime for getCrcRegime, and the
 * reply is typed SERVICE.
 */
package garnolor.at_command.list;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

public class CRC_Command extends BaseATCommand {
    /**
     * Holds 0 until a parse succeeds; a failed parse leaves the previous value.
     */
    private int crcRegime;

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.SERVICE;
    }


    @Override
    public String getRegExp() {
        return "CRC:[\\s]*([0-9]+)";
    }


    @Override
    public boolean parseCommand(String text) {
        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) { // must be only once.
            String regimeText = matcher.group(1);
            try {
                // The group is all digits, so this throws only for a value too large for an int,
                // which gives false.
                crcRegime = Integer.parseInt(regimeText);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }


    public int getCrcRegime() {
        return crcRegime;
    }
}
