/*
 * Tracks SMS storage use from current and maximum counts that callers set, keeps stored messages
 * keyed by index, and formats usage text from the counts. setSMS on an index already present
 * replaces that entry.
 */
package garnolor.sms;

import java.util.HashMap;
import java.util.Map;

public class SMSStorageInfo {
    private int maxSMSCount;
    private int currentSMSCount;

    private Map<Integer, SMSInfo> smsMap = new HashMap<>();

    public int getMaxSMSCount() {
        return maxSMSCount;
    }

    public void setMaxSMSCount(int maxSMSCount) {
        this.maxSMSCount = maxSMSCount;
    }

    public int getCurrentSMSCount() {
        return currentSMSCount;
    }

    public void setCurrentSMSCount(int currentSMSCount) {
        this.currentSMSCount = currentSMSCount;
    }

    /**
     * Float division: 5 of 20 gives 25.0; a maximum of 0 yields Infinity or NaN rather than an
     * exception.
     */
    public float getStorageUsePercent() {
        return (float) 100.0 * ((float) this.currentSMSCount / this.maxSMSCount);
    }

    public void setSMS(int index, SMSInfo smsInfo) {
        smsMap.put(index, smsInfo);
    }

    /**
     * HashMap gives no promised order, so the texts need not come back in index order.
     */
    public String[] getAllSMS() {
        return smsMap.values().stream().map(SMSInfo::getSmsContent).toArray(String[]::new);
    }

    /**
     * String.format uses the default locale, so the decimal separator may be a comma; 5 of 20
     * gives "5 / 20( 25.00%)" after the label.
     */
    public String getMemoryUsageTextInfo() {
        return "Использование памяти: " + currentSMSCount + " / " + maxSMSCount +
                "( " + String.format("%.2f", getStorageUsePercent()) + "%)";
    }

    public String getShortMemoryUsageTextInfo() {
        return currentSMSCount + " / " + maxSMSCount +
                "( " + String.format("%.2f", getStorageUsePercent()) + "%)";
    }
}
