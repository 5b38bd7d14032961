/*
 * Maps SMS status codes 0 to 3 to named states with readable labels.
 */
package garnolor.at_command.info;

import java.util.stream.Stream;

public enum SMSReadStatus {
    received_unread(0, "received unread"),
    received_read(1, "received read"),
    stored_unsent(2, "stored unsent"),
    stored_sent(3, "stored sent");

    int code;
    String name;

    SMSReadStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public static SMSReadStatus getDefault() {
        return received_unread;
    }

    /**
     * get sms status by code
     */
    public static SMSReadStatus getStutusByCode(int code) {
        // The first constant with a matching code wins; any other code, for example 7, falls back
        // to received_unread.
        return Stream.of(SMSReadStatus.values()).filter(t -> t.code == code).findFirst().orElse(getDefault());
    }
}
