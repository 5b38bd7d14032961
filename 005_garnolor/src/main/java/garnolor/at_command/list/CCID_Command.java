/*
 * Finds an ICC ID in modem output by a fixed four-digit prefix followed by 10 to 16 hex digits,
 * optionally after a label and inside quotes; parseCommand stores prefix plus digits for getCCID.
 */
package garnolor.at_command.list;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

/**
 * CCID Command.
 * <p>
 * Card Identification. Return ICC ID
 */
public class CCID_Command extends BaseATCommand {

    /**
     * ICC
     */
    private String CCID = null;
    private static final int MajorIndustryIdentifier = 89;
    private static final int CountryCode = 70;
    /**
     * Concatenating with an empty string joins the two numbers as text, giving 8970 rather than
     * their sum.
     */
    private static final String ICCID_PREFIX = MajorIndustryIdentifier + "" + CountryCode;

    @Override
    public String getRegExp() {
        // [CCID:]* is a character class, so any run of C, I, D and colon may precede the number,
        // including none.
        return "[CCID:]*[\\s]?[\"]?(" + ICCID_PREFIX + "([0-9a-fA-F]{10,16}))[\"]?";
    }

    /**
     * has at command in text
     */
    public static boolean hasInText(String text) {
        // Checks presence only, using a throwaway instance, so nothing is stored.
        CCID_Command cCIDATCommand = new CCID_Command();
        Pattern pattern = Pattern.compile(cCIDATCommand.getRegExp());
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

    /**
     * get found ccid
     */
    public String getCCID() {
        return CCID;
    }

    @Override
    public boolean parseCommand(String text) {
        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String foundCCID = matcher.group(1);
            CCID = foundCCID;
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        super.clear();
        // getCCID returns null before any parse but an empty string after clear.
        CCID = "";
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.CCID;
    }
}
