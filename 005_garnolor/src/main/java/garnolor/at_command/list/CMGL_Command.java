/*
 * Parses one SMS list entry: message index, status, a name field, declared PDU length and the PDU
 * hex. When the text contains a line break, length and PDU are read as separate fields; otherwise
 * they arrive fused and parseCommandWithoutDelimetrPDU guesses where the length ends, scoring
 * splits with calcPDULenDifferent and keeping the entry only if SMSParser accepts the chosen PDU.
 */
package garnolor.at_command.list;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;
import garnolor.sms.SMSParser;

/**
 * List Messages (Cond. Changed)
 */
public class CMGL_Command extends BaseATCommand {

    /**
     * index message
     */
    int index;

    /**
     * status
     */
    int status;
    String ordinatorName;
    /**
     * length PDU
     */
    int lengthPDU;
    /**
     * PDU
     */
    String PDU;

    /**
     * Unlike getRegExp, this pattern takes length and PDU as one run of hex digits, for input
     * without a line break between them.
     */
    private static final String ALT_REG_EXP = "CMGL:[\\s]?([\\d]*),([\\d]*),([0-9a-zA-Z\u0410-\u042f\u0430-\u044f\"]*),([\\dA-Fa-f]+)";

    @Override
    public String getRegExp() {
        // The name field allows Latin and basic Cyrillic letters, digits and quotes; the line
        // breaks are optional, so without one the split between length and PDU is arbitrary.
        return "CMGL:[\\s]?([\\d]*),([\\d]*),([0-9a-zA-Z\u0410-\u042f\u0430-\u044f\"]*),([\\d]*)[\\n]?([\\dA-Fa-f]+)[\\n]?";
    }

    /**
     * parse command with PDU after a line break
     */
    private boolean parseCommandWithDelimetrPDU(String text) {
        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            // groupCount counts the groups in the pattern, not those that took part, so with this
            // pattern all five branches run.
            int groupCount = matcher.groupCount();
            if (groupCount >= 1) {
                index = Integer.parseInt(matcher.group(1));
            }
            if (groupCount >= 2) {
                status = Integer.parseInt(matcher.group(2));
            }
            if (groupCount >= 3) {
                ordinatorName = matcher.group(3);
            }
            if (groupCount >= 4) {
                lengthPDU = Integer.parseInt(matcher.group(4));
            }
            if (groupCount >= 5) {
                PDU = matcher.group(5);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean parseCommand(String text) {
        // The parser passes only its match, which holds a line break only where the pattern
        // consumed one.
        if (text.contains("\n")) {
            return parseCommandWithDelimetrPDU(text);
        } else {
            return parseCommandWithoutDelimetrPDU(text);
        }
    }

    /**
     * parsing without delimetr: length and PDU are joined, so the split is guessed
     */
    private boolean parseCommandWithoutDelimetrPDU(String text) {
        Pattern pattern = Pattern.compile(ALT_REG_EXP);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            int groupCount = matcher.groupCount();
            if (groupCount >= 1) {
                index = Integer.parseInt(matcher.group(1));
            }
            if (groupCount >= 2) {
                status = Integer.parseInt(matcher.group(2));
            }
            if (groupCount >= 3) {
                ordinatorName = matcher.group(3);
            }
            if (groupCount >= 4) {
                String PDUWithLen = matcher.group(4);
                // The digit count of the length is estimated from the total size: 98 characters
                // give log10 of about 1.99, so order is 2.
                int fullLen = PDUWithLen.length();
                float log10 = (float) Math.log10(fullLen);
                int order = Math.round(log10);
                lengthPDU = 0;
                PDU = "";
                String foundPDU = PDU;
                int foundLenght = lengthPDU;
                float bestPercent = 1;
                int startIndex = 0;
                if (lengthPDU > 1) {
                    startIndex = -1;
                }
                // Tries prefixes of order, order+1 and order+2 digits; for 98 characters starting
                // with 40, the split 40 and 96 PDU characters has gap 56 over 96, about 0.583,
                // scoring 0.003, while longer prefixes fail to parse or score worse.
                for (int i = startIndex; i <= 2; i++) {
                    try {
                        String pduLen = PDUWithLen.substring(0, order + i);
                        int currentLen = Integer.parseInt(pduLen);
                        String currentPDU = PDUWithLen.substring(order + i);
                        float currentPercent = calcPDULenDifferent(currentLen, currentPDU.length());
                        if (currentPercent < bestPercent) {
                            foundPDU = currentPDU;
                            foundLenght = currentLen;
                            bestPercent = currentPercent;
                        }
                    } catch (Exception ex) {
                        //parsing error
                    }
                }
                // Only a split scoring below 1 replaces the defaults, so if none does, PDU stays
                // empty and the length 0.
                lengthPDU = foundLenght;
                PDU = foundPDU;
                //parsing check
                try {
                    // The guess is accepted only if SMSParser.parseSMS runs on the chosen PDU
                    // without throwing; otherwise the entry is rejected.
                    SMSParser.parseSMS(PDU);
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * calc difference between calc size and pdu size
     */
    private float calcPDULenDifferent(int calcSize, int pduSize) {
        // Lower is better: the score is how far the relative gap between declared length and PDU
        // text length lies from 0.58. An empty PDU divides by zero, giving infinity or NaN, which
        // never beats the starting score of 1.
        int dif = Math.abs(calcSize - pduSize);
        float percent = 1.0f * dif / pduSize;
        float typicalPercent = 0.58f;
        float percentDif = Math.abs(percent - typicalPercent);
        return percentDif;
    }

    /**
     * check PDU
     */
    private boolean checkPDU(int calcSize, int pduSize) {
        return calcPDULenDifferent(calcSize, pduSize) < 0.1f;
    }

    @Override
    public void clear() {
        super.clear();
        PDU = "";
        index = 0;
        lengthPDU = 0;
        ordinatorName = "";
        status = 0;
    }

    /**
     * as string
     */
    @Override
    public String asString() {
        // Shows only the name and message index, not the matched text as the base version does.
        return getName() + ",sms index:" + index;
    }

    public int getIndex() {
        return index;
    }


    public String getPDU() {
        return PDU;
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.SMS;
    }
}
