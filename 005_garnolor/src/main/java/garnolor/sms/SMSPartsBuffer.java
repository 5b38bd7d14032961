/*
 * Collects SMS parts as strings and joins them in insertion order, dropping null, empty and
 * immediately repeated parts. smsNumber is only stored and read back; clearBuffer resets it to -1
 * along with the parts and the repeat check.
 */
package garnolor.sms;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SMSPartsBuffer {
    private int smsNumber;
    private List<String> smsParts = new ArrayList<>();

    private String lastAddPart = null;

    public int getSmsNumber() {
        return smsNumber;
    }

    public void setSmsNumber(int smsNumber) {
        this.smsNumber = smsNumber;
    }

    /**
     * Only back-to-back duplicates are skipped: adding A, A, B, A keeps A, B, A.
     */
    public void addPart(String part) {
        if (part == null || part.isEmpty()) {
            return;
        } else if (lastAddPart != null && lastAddPart.equals(part)) {
            return;
        }
        smsParts.add(part);
        lastAddPart = part;
    }

    public String getAllSMSParts() {
        return smsParts.stream().collect(Collectors.joining(""));
    }

    public void clearBuffer() {
        smsParts.clear();
        smsNumber = -1;
        lastAddPart = null;
    }

    public int getSMSPartsSize() {
        return smsParts.size();
    }

    /**
     * Total character count across all parts, not the number of parts.
     */
    public int getSMSBufferTotalSize() {
        return smsParts.stream().mapToInt(value -> value == null ? 0 : value.length()).sum();
    }
}
