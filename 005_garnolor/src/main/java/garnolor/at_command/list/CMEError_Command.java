/*
 * Parses a CME ERROR report into a numeric code stored through setErrorCode and turns known codes
 * into readable text. parseCommand accepts the match only when the digits after the label form an
 * int; getDescriptionByCode is static, so it can describe any code without an instance.
 */
package garnolor.at_command.list;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.received_command.ReceivedCommandType;

/**
 * CMEError Command
 */
public class CMEError_Command extends ErrorCodeCommand {

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.CMS_ERROR;
    }

    @Override
    public String getRegExp() {
        // The code digits are optional, so a bare CME ERROR: also matches, with an empty group.
        return "CME ERROR:[\\s]*([0-9]*)";
    }

    @Override
    public boolean parseCommand(String text) {
        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String errorCodeText = matcher.group(1);
            // An empty group, as with a bare label, or a code too large for an int makes parseInt
            // throw; the method then returns false and the parser leaves that text in place.
            try {
                setErrorCode(Integer.parseInt(errorCodeText));
                return true;
            } catch (Exception ex) {
                //parsing error
            }
        }
        return false;
    }

    /**
     * Codes are grouped into ranges with gaps; any code without a case, such as 8 or 19, reaches
     * the fallback after the switch.
     */
    public static String getDescriptionByCode(int code) {
        switch (code) {
            // Codes 0 to 7 cover the phone link and phone-lock PINs.
            case 0:
                return "Phone failure";
            case 1:
                return "No connection to phone";
            case 2:
                return "Phone adapter link reserved";
            case 3:
                return "Operation not allowed";
            case 4:
                return "Operation not supported";
            case 5:
                return "PH_SIM PIN required";
            case 6:
                return "PH_FSIM PIN required";
            case 7:
                return "PH_FSIM PUK required";
            // Codes 10 to 18 cover SIM presence and state and the PIN, PUK and password checks.
            case 10:
                return "SIM not inserted";
            case 11:
                return "SIM PIN required";
            case 12:
                return "SIM PUK required";
            case 13:
                return "SIM failure";
            case 14:
                return "SIM busy";
            case 15:
                return "SIM wrong";
            case 16:
                return "Incorrect password";
            case 17:
                return "SIM PIN2 required";
            case 18:
                return "SIM PUK2 required";
            // Codes 20 to 27 cover storage and the limits on text and dial strings.
            case 20:
                return "Memory full";
            case 21:
                return "Invalid index";
            case 22:
                return "Not found";
            case 23:
                return "Memory failure";
            case 24:
                return "Text string too long";
            case 25:
                return "Invalid characters in text string";
            case 26:
                return "Dial string too long";
            case 27:
                return "Invalid characters in dial string";
            // Codes 30 to 32 cover network availability.
            case 30:
                return "No network service";
            case 31:
                return "Network timeout";
            case 32:
                return "Network not allowed, emergency calls only";
            // Codes 40 to 48 cover personalization PIN and PUK requests.
            case 40:
                return "Network personalization PIN required";
            case 41:
                return "Network personalization PUK required";
            case 42:
                return "Network subset personalization PIN required";
            case 43:
                return "Network subset personalization PUK required";
            case 44:
                return "Service provider personalization PIN required";
            case 45:
                return "Service provider personalization PUK required";
            case 46:
                return "Corporate personalization PIN required";
            case 47:
                return "Corporate personalization PUK required";
            case 48:
                return "PH-SIM PUK required";
            // Codes 100 to 150 cover general, registration and GPRS service failures.
            case 100:
                return "Unknown error";
            case 103:
                return "Illegal MS";
            case 106:
                return "Illegal ME";
            case 107:
                return "GPRS services not allowed";
            case 111:
                return "PLMN not allowed";
            case 112:
                return "Location area not allowed";
            case 113:
                return "Roaming not allowed in this location area";
            case 126:
                return "Operation temporary not allowed";
            case 132:
                return "Service operation not supported";
            case 133:
                return "Requested service option not subscribed";
            case 134:
                return "Service option temporary out of order";
            case 148:
                return "Unspecified GPRS error";
            case 149:
                return "PDP authentication failure";
            case 150:
                return "Invalid mobile class";
            // Codes 256 to 263 cover call and operation failures.
            case 256:
                return "Operation temporarily not allowed";
            case 257:
                return "Call barred";
            case 258:
                return "Phone is busy";
            case 259:
                return "User abort";
            case 260:
                return "Invalid dial string";
            case 261:
                return "SS not executed";
            case 262:
                return "SIM Blocked";
            case 263:
                return "Invalid block";
            // The only code above 263 that has its own text.
            case 772:
                return "SIM powered down";
        }
        // Every case returns, so only unlisted codes get here: 9 yields unknown code:9, with no
        // space after the colon.
        return "unknown code:" + code;
    }
}
