/*
 * Holds the message codes and JSON keys shared by every generator and parser. The codes 1 to 16
 * are values of the code key and tell the message kinds apart. A changed value no longer matches
 * peers built with the old one.
 */
package updater;

public class Constants {
    public static final int REQUEST_LAST_VERSION_CODE = 1;
    public static final int REQUEST_ALL_VERSIONS_CODE = 2;
    public static final int DOWNLOAD_VERSION_CODE = 3;
    public static final int ANSWER_LAST_VERSION_CODE = 4;
    public static final int ANSWER_ALL_VERSIONS_CODE = 5;
    public static final int ANSWER_FILE_CODE = 6;
    public static final int REQUEST_PING = 7;
    public static final int ANSWER_PONG = 8;
    public static final int REQUEST_PROTOCOL = 9;
    public static final int ANSWER_PROTOCOL = 10;
    public static final int REQUEST_ALL_VERSION_WITH_DATE_CODE = 11;
    public static final int ANSWER_ALL_VERSION_WITH_DATE_CODE = 12;
    public static final int REQUEST_UPDATER_CLIENT        = 13;
    public static final int ANSWER_UPDATER_CLIENT         = 14;
    public static final int REQUEST_DIST                  = 15;
    public static final int ANSWER_DIST                   = 16;

    public static final String CODE_KEY = "code";
    public static final String VERSION_KEY = "version";
    public static final String VERSIONS_KEY = "versions";
    public static final String FILE_KEY = "file";
    public static final String PROTOCOL_KEY = "protocol";
    /**
     * DATE_KEY has the same text as PROTOCOL_KEY, so both names refer to one field in a message.
     */
    public static final String DATE_KEY = "protocol";

    public static final String APP_TYPE_KEY = "app-type";
    public static final String RELEASE_STAGE_KEY = "release-stage";

    /**
     * The protocol number both parsers assume when a message has no protocol field.
     */
    public static final int PROTOCOL_VERSION = 1;
}
