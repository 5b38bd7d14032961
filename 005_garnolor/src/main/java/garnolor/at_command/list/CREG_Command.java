/*
 * Reads a network registration reply: parseCommand finds the first number, or number pair, in the
 * text and stores the last number of that match as registrationStatus. It returns true whenever
 * any digits were found. Two private lookups turn registrationStatus and technologyCode into
 * readable text; both fields start at -1, which each lookup maps to "unknown".
 */
package garnolor.at_command.list;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

/**
 * Network registration code.
 */
public class CREG_Command  extends BaseATCommand {
    /**
     * One capture group: the status, skipping a leading mode value when one is present.
     */
    private static final String INNER_REG_EXP = "(?:[\\d]+,)?([\\d]+)"; //stat

    @Override
    public String getRegExp() {
        return "CREG:[\\s]*([0-9,]+)";
    }

    private int registrationStatus = -1; // unknown
    private int technologyCode = -1; //unknown

    private String getRegistationStatus() {
        return getRegistationStatusByCode(registrationStatus);
    }

    /**
     * Both 4 and the initial -1 map to "unknown"; any code outside -1 to 8 maps to "other".
     */
    private String getRegistationStatusByCode(int status) {
        switch (status) {
            case -1:
            case 4:
                return "unknown";
            case 0:
                return "not registered, not searching";
            case 1:
                return "registered, home network";
            case 2:
                return "not registered, searching";
            case 3:
                return "registration denied";

            case 5:
                return "registered, roaming network";
            case 6:
                return "registered, SMS only, home network";
            case 7:
                return "registered, SMS only, roaming network";
            case 8:
                return "emergency";
            default:
                return "other";
        }
    }

    private String getTechnology() {
        return getTechnologyByCode(technologyCode);
    }

    /**
     * Any code above 3 or below -1 maps to "other".
     */
    private String getTechnologyByCode(int code) {
        switch (code) {
            case -1:
                return "unknown";
            case 0:
                return "GSM";
            case 1:
                return "GSM Compact";
            case 2:
                return "UTRAN";
            case 3:
                return "GSM EGPRS";
            default:
                return "other";
        }
    }

    @Override
    public boolean parseCommand(String text) {
        // Uses INNER_REG_EXP rather than getRegExp, so it takes the first digits in the text
        // without needing a CREG: prefix; for "2,1,5" the first find covers "2,1" and gives status
        // 1.
        Pattern pattern = Pattern.compile(INNER_REG_EXP);
        Matcher matcher = pattern.matcher(text);

        // The status follows an optional mode value. For "+CREG: 0,1" that gives registrationStatus 1.
        if(matcher.find()) { // must be one find.
            int groupCount = matcher.groupCount();
            if (groupCount >= 1) { //stat
                String statusText = matcher.group(1);
                // The group holds only digits, so parseInt can fail only on a value too large for
                // an int, and that NumberFormatException leaves this method uncaught.
                registrationStatus = Integer.parseInt(statusText);
            }
            if (groupCount >= 2) { //techCode
                String technologyText = matcher.group(2);
                technologyCode = Integer.parseInt(technologyText);
            }
            return true;
        }
        return false;
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.SERVICE;
    }
}
