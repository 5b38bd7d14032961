/*
 * Reads a signal-quality reply: the first two comma-separated numbers in the text become quality
 * and errorRate, read back through getters, and the reply is typed SIGNAL_QUALITY.
 */
package garnolor.at_command.list;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

public class CSQ_Command extends BaseATCommand {
    /**
     * Both start at 0 and keep their last parsed values when a later parse fails.
     */
    int quality = 0;
    int errorRate = 0;
    private static final String INNER_REG_EXP = "([0-9]+),([0-9]+)";

    @Override
    public String getRegExp() {
        return "CSQ: ([0-9,]+)";
    }

    @Override
    public boolean parseCommand(String text) {
        // Scans the whole text for the first "digits,digits" pair, with no CSQ: prefix needed; for
        // "+CSQ: 28,0" this gives quality 28 and errorRate 0.
        Pattern pattern = Pattern.compile("([0-9]+),([0-9]+)");
        // AT+CSQ ------  -- -- Signal quality
        //	+CSQ: 28,0
        // ok

        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) {
            if (matcher.groupCount() == 0) {
                return false;
            }

            String qualityText = matcher.group(1);
            try {
                // A quality too large for an int returns false, while an errorRate that overflows
                // is ignored: errorRate keeps its old value and true is still returned.
                quality = Integer.parseInt(qualityText);
            } catch (NumberFormatException ex) {
                return false;
            }

            if (matcher.groupCount() >= 2) { // because we need 2 groups (2 numbers in answer) with signal quality.
                String errorRateText = matcher.group(2);

                try {
                    errorRate = Integer.parseInt(errorRateText);
                } catch (NumberFormatException ignored) {
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.SIGNAL_QUALITY;
    }

    public int getQuality() {
        return quality;
    }

    public int getErrorRate() {
        return errorRate;
    }
}
