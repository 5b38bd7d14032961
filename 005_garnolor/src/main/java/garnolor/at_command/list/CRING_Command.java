/*
 * Reads an incoming call notice: the words after CRING: are compared with the titles of
 * CRING_TYPE, and the match is stored in cring_type for getCring_type. The notice is typed CALL.
 */
package garnolor.at_command.list;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

/**
 * Incoming call notification.
 */
public class CRING_Command extends BaseATCommand {
    public enum CRING_TYPE {
        VOICE("VOICE"),
        REL_ASYNC("REL ASYNC");

        private final String title;

        CRING_TYPE(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }


    /**
     * Holds null until a title matches; a failed parse leaves the previous value.
     */
    private CRING_TYPE cring_type = null;


    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.CALL;
    }


    @Override
    public String getRegExp() {
        // The class allows only the letters of the two titles plus space, so "+CRING: VOICE"
        // captures "VOICE"; a trailing space would be captured too and make the title comparison
        // fail.
        return "CRING:[\\s]*([RELASYNKVOICE ]+)";
    }


    @Override
    public boolean parseCommand(String text) {
        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) { // must be only once.
            String ringType = matcher.group(1);
            if (ringType == null) {
                return false;
            }

            for (CRING_TYPE type : CRING_TYPE.values()) {
                String title = type.getTitle().toLowerCase();
                // The whole captured text must equal a title, and the first title that matches
                // wins.
                if (title.equals(ringType.toLowerCase())) {
                    cring_type = type;
                    return true;
                }
            }
        }

        return false;
    }


    public CRING_TYPE getCring_type() {
        return cring_type;
    }
}
