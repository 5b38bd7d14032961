/*
 * Reads the SMS format setting from a CMGF report; 0 is treated as PDU mode and 1 as text mode.
 */
package garnolor.at_command.list;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

/**
 * Message Format. Select SMS messages format. Regime of sending SMS messages
 */
public class CMGF_Command extends BaseATCommand {

    /**
     * sended sms format
     */
    private int regime;
    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.SERVICE;
    }

    @Override
    public String getRegExp() {
        // Whitespace after the colon is optional, so CMGF:1 and CMGF: 1 both match.
        return "CMGF:[\\s]*(0|1)";
    }

    @Override
    public boolean parseCommand(String text) {
        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String regimeText = matcher.group(1);
            try {
                // The pattern admits only 0 or 1, so parseInt succeeds here.
                regime = Integer.parseInt(regimeText);
                return true;
            } catch (Exception ex) {
                //parsing error
                return true;
            }
        }
        return false;
    }

    /**
     * regime starts at 0, so before any parse isPDURegime reports true and isTextRegime false.
     */
    public int getRegime() {
        return regime;
    }

    public boolean isPDURegime() {
        return regime == 0;
    }

    public boolean isTextRegime() {
        return regime == 1;
    }
}
