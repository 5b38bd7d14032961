/*
 * Pairs decoded SMS text with its sender address; the one-argument constructor leaves the sender
 * as an empty string rather than null.
 */
package garnolor.sms;

public class SMSInfo {
    private String smsContent;

    private String smsSender = "";

    public SMSInfo(String smsContent, String smsSender) {
        this.smsContent = smsContent;
        this.smsSender = smsSender;
    }

    public SMSInfo(String smsContent) {
        this.smsContent = smsContent;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public String getSmsSender() {
        return smsSender;
    }
}
