/*
 * Flags whether a piece of text is an SMS: the one-argument constructor sets the flag and keeps
 * the text, while the no-argument one gives a non-SMS frame with empty text.
 */
package garnolor.sms;

public class SMSFrame {
    private boolean isSMS;
    private String smsValue;

    private SMSFrame(boolean isSMS, String smsValue) {
        this.isSMS = isSMS;
        this.smsValue = smsValue;
    }

    public SMSFrame(String smsValue) {
        this(true, smsValue);
    }

    public SMSFrame() {
        this(false, "");
    }

    public boolean isSMS() {
        return isSMS;
    }

    public String getSmsValue() {
        return smsValue;
    }
}
