/*
 * Holds the regular expressions and marker substrings used to recognise modem replies, plus a
 * check for replies that mean a call has ended. The *_PATTERN strings capture numeric or quoted
 * fields in groups, while the short constants are plain substrings to search for. isEndCallAnswer
 * treats NO CARRIER, NO ANSWER, BUSY or a plain ERROR line as a call end.
 */
package garnolor.at_commands;

public class ModemAnswers {

    public static final String SIGNAL_QUALITY_PATTERN = "CSQ: ([0-9]+),([0-9]+)";
    public static final String NEW_SMS_PATTERN = "CMTI: \"SM\",([0-9]+)";
    public static final String OPERATOR_INFO_PATTERN = "COPS: ([-0-9]+),([-0-9]+),\"([^\"]*)\"";
    /**
     * The square brackets form a character class, so the group matches any run of the letters,
     * spaces and bars listed inside, not only the two whole words.
     */
    public static final String INPUT_CALL_TYPE_PATTERN = "CRING: ([REL ASYNK|VOICE]+)";
    public static final String INPUT_CALL_NUMBER_PATTERN = "CLIP: \"([+0-9]+)\"";

    /**
     * Four groups: the message index, the status word, a possibly empty field of quotes,
     * apostrophes, plus signs and letters, and a field of two digits followed by an optional
     * newline and then alphanumerics.
     */
    public static final String ALL_SMS_PATTERN =
            "CMGL: (\\d+),([0-9a-zA-Z]+),([\\\"'+a-zA-Z]{0,}),([\\d]{2}[\n]?[a-zA-Z0-9]+)";

    public static final String SIM_VESION = "SIM(300|900)";
    public static final String CCID_INFO_PATTERN = "CCID: \"([0-9]+)\"";
    public static final String CREG_INFO_PATTERN = "CREG: ([0-9]+),([0-9]+)";
    /**
     * Each bracketed storage name is a character class over those letters and bars and is not
     * captured; only the six used and total counts become groups.
     */
    public static final String SMS_STORAGE_STATE_PATTERN = "CPMS: \"[SM|ME|MT|BM|SR|TA]+\",([0-9]+),([0-9]+),\"[SM|ME|MT|BM|SR|TA]+\",([0-9]+),([0-9]+),\"[SM|ME|MT|BM|SR|TA]+\",([0-9]+),([0-9]+)";
    public static final String SMS_SHORT_STORAGE_STATE_PATTERN = "CPMS: \"[SM|ME|MT|BM|SR|TA]+\",([0-9]+),([0-9]+),\"[SM|ME|MT|BM|SR|TA]+\",([0-9]+),([0-9]+)";
    public static final String SMS_SEND_ERROR_PATTERN = "CMS ERROR: ([0-9]+)";
    public static final String CSQ = "CSQ:";
    public static final String CMTI = "CMTI:";
    public static final String CPMS = "CPMS:";
    public static final String CRING = "CRING:";
    public static final String RING = "RING";
    public static final String CLIP = "CLIP:";
    public static final String NO_CARRIER = "NO CARRIER";
    public static final String BUSY = "BUSY";
    public static final String NO_ANSWER = "NO ANSWER";
    public static final String CMGL = "CMGL:";
    public static final String CONNECT_9600 = "CONNECT 9600";
    public static final String OK = "OK";
    public static final String ERROR = "ERROR";
    public static final String CMS_ERROR = "CMS ERROR";
    public static final String SIMVersion = "SIM";
    public static final String CPIN = "CPIN:";
    public static final String CCID = "CCID:";
    public static final String CCID_ALT = "+CCID:";
    public static final String CREG = "CREG:";
    public static final String CREG_ALT = "+CREG:";
    public static final String REL_ASYNC = "REL ASYNC";
    public static final String VOICE = "VOICE";

    private static boolean isEndCallError(String event) {
        // A CMS ERROR line also contains ERROR, so it is excluded first; "+CMS ERROR: 500" gives
        // false, while "ERROR" gives true.
        return !event.contains(CMS_ERROR) && event.contains(ERROR);
    }

    public static boolean isEndCallAnswer(String event) {
        return  event.contains(NO_CARRIER) ||
                event.contains(NO_ANSWER) ||
                event.contains(BUSY) ||
                isEndCallError(event);
    }
}
