/*
 * Decodes hex PDU strings of received SMS through the pduUtils PduParser, returning either the
 * decoded text or the text plus sender address, with newlines stripped first. When parsing throws
 * an array or string index exception, the same parse is retried with the first character dropped,
 * then the exception is rethrown once the retries run out. getTextWithoutHead works apart from the
 * library: it turns the hex into byte values and skips the header fields by hand.
 */
package garnolor.sms;

import java.util.ArrayList;

import org.ajwcc.pduUtils.gsm3040.Pdu;
import org.ajwcc.pduUtils.gsm3040.PduParser;

public class SMSParser {
    public static String parseSMS(String pduSMSContent) {
        return parseSMS(pduSMSContent, 0);
    }

    /**
     * cutCount counts characters already dropped; attempts run at 0 through 4, so at most four
     * leading characters are removed before the exception escapes, and input of two characters or
     * fewer is never cut. Other exception types propagate at once.
     */
    public static String parseSMS(String pduSMSContent, int cutCount) {
        try {
            PduParser pduParser = new PduParser();
            Pdu pdu = pduParser.parsePdu(prepareText(pduSMSContent));
            return pdu.getDecodedText();
        } catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException ex) {
            if (cutCount > 3 || pduSMSContent.length() <= 2)
                throw ex;
            String cutPdu = pduSMSContent.substring(1);
            return parseSMS(cutPdu, cutCount + 1);
        }
    }

    public static String prepareText(String text) {
        return text.replace("\n", "");
    }

    public static boolean isHexString(String text) {
        return text.matches("^[0-9a-fA-F]+$");
    }

    public static SMSInfo parseSMSInfo(String pduSMSContent) {
        return parseSMSInfo(pduSMSContent, 0);
    }

    /**
     * Same retry rule as parseSMS, but the address is read from the same parsed PDU.
     */
    public static SMSInfo parseSMSInfo(String pduSMSContent, int cutCount) {
        try {
            PduParser pduParser = new PduParser();
            Pdu pdu = pduParser.parsePdu(prepareText(pduSMSContent));
            String smsContent = pdu.getDecodedText();
            String sender = pdu.getAddress();
            return new SMSInfo(smsContent, sender);
        } catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException ex) {
            if (cutCount > 3 || pduSMSContent.length() <= 2)
                throw ex;
            String cuttedPdu = pduSMSContent.substring(1);
            return parseSMSInfo(cuttedPdu, cutCount + 1);
        }
    }

    /**
     * Expects an even-length hex string with no newlines: an odd length makes substring throw, and
     * a non-hex pair throws NumberFormatException.
     */
    public static Integer[] getTextWithoutHead(String pduSMSContent) {
        ArrayList<Integer> valueList = new ArrayList<>();
        for (int i = 0; i < pduSMSContent.length(); i += 2) {
            String valueAsText = pduSMSContent.substring(i, i + 2);
            int value = Integer.parseInt(valueAsText, 16);
            valueList.add(value);
        }
        // shift counts header bytes to skip. Example: SMSC length 07 and an 11-digit sender give
        // 1+7+1+1+1+6+1+1+7+1 = 27, so user data starts at byte 27.
        int shift = 0;
        shift++; //SMS service center number length
        int smsCenterShift = valueList.get(0);
        shift += smsCenterShift; //SMS service center number
        shift++; //First byte
        // The originating-address length byte follows the SMSC length byte, the SMSC bytes and the
        // first octet; it counts digits, so (1+n)/2 rounds an odd count up to whole bytes.
        int incomeNumberIndex = 1 + smsCenterShift + 1;
        int incomeNumberShift = (1 + valueList.get(incomeNumberIndex)) / 2;
        shift++; // Incoming number length
        shift++; // Incoming number type
        shift += incomeNumberShift;
        shift++; // TP-PID
        shift++; // TP-DCS
        shift += 7; // TP-SCTS.
        shift++; //TP-UDL

        // The user-data length byte is skipped but not used; every remaining byte is returned.
        return valueList.subList(shift, valueList.size()).toArray(new Integer[0]);
    }
}
