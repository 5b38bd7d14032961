/*
 * The class holds a server command whose type, number and content are fixed at construction. Only
 * the send record changes: an empty sendInfo means waiting, and setSent fills it in.
 */
package dorneza.translation_command;

import java.sql.Timestamp;

import branora.util.DateTimeFormatUtil;

/**
 * A message the server asked the driver to pass on to a device: over SMS ("sms") or a data call
 * ("csd"), to the device's phone number.
 */
public class TranslationCommand {

    public static final String SMS_TYPE = "sms";

    private final String eventType;
    private final String phoneNumber;
    private final String content;
    /**
     * The creation time is stamped once, when the object is built, and shown first by asString.
     */
    private final long createTime = System.currentTimeMillis();
    /**
     * The field is volatile because one channel thread writes it while page threads read it.
     */
    private volatile String sendInfo = "";

    public TranslationCommand(String eventType, String phoneNumber, String content) {
        this.eventType = eventType;
        this.phoneNumber = phoneNumber;
        this.content = content;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getContent() {
        return content;
    }

    public boolean isSms() {
        // The match ignores case, so "SMS" and "Sms" count as SMS commands.
        return SMS_TYPE.equalsIgnoreCase(eventType);
    }

    public boolean isSent() {
        return !sendInfo.isEmpty();
    }

    public void setSent(String channelName) {
        sendInfo = "sent via " + channelName + " at " + DateTimeFormatUtil.timeFirstFormat(new Timestamp(System.currentTimeMillis()));
    }

    public String asString() {
        // One tab-separated row: created time, type, number, content, and then either the send
        // record or "waiting".
        return DateTimeFormatUtil.timeFirstFormat(new Timestamp(createTime)) + "\t" + eventType + "\t"
                + phoneNumber + "\t" + content + "\t" + (isSent() ? sendInfo : "waiting");
    }
}
