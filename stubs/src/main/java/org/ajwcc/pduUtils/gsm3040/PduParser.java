// Stands in for org.ajwcc.pduUtils.gsm3040.PduParser of the pduUtils library (no registry serves it):
// decodes an SMS-DELIVER (and SMS-SUBMIT) PDU given as hex, SMSC part first (3GPP TS 23.040 / 23.038).
// Truncated input throws ArrayIndexOutOfBoundsException and an odd hex length
// StringIndexOutOfBoundsException, which is what garnolor's SMSParser retries on.
package org.ajwcc.pduUtils.gsm3040;

import java.nio.charset.StandardCharsets;

public class PduParser {

    private static final String GSM7 =
            "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
            + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

    private static final String GSM7_EXT_CODES = "\n\u0014()/<=>@e";
    private static final String GSM7_EXT_CHARS = "\f^{}\\[~]|\u20ac";

    public Pdu parsePdu(String hex) {
        int[] o = toOctets(hex.trim());
        int i = 0;
        int scaLength = o[i++];
        i += scaLength;
        int firstOctet = o[i++];
        // Any first octet whose message-type bits are not 01 is parsed here as an SMS-DELIVER,
        // status reports included, whereas pduUtils parses an SMS-STATUS-REPORT into a PDU type of
        // its own.
        boolean submit = (firstOctet & 0x03) == 1;
        boolean udhi = (firstOctet & 0x40) != 0;
        if (submit) {
            i++; // TP-MR
        }
        int addressDigits = o[i++];
        int addressType = o[i++];
        int addressOctets = (addressDigits + 1) / 2;
        String address;
        if ((addressType & 0x70) == 0x50) {
            address = unpackGsm7(o, i, addressDigits * 4 / 7, 0);
        } else {
            StringBuilder digits = new StringBuilder();
            for (int k = 0; k < addressOctets; k++) {
                int octet = o[i + k];
                digits.append(semiOctet(octet & 0x0F));
                digits.append(semiOctet(octet >> 4));
            }
            address = digits.toString().replace("F", "");
        }
        i += addressOctets;
        i++; // TP-PID
        int dcs = o[i++];
        if (submit) {
            int validityFormat = (firstOctet >> 3) & 0x03;
            i += validityFormat == 2 ? 1 : (validityFormat == 0 ? 0 : 7);
        } else {
            // The service-centre timestamp is stepped over unread, so this stub's Pdu has no
            // timestamp, unlike the delivery PDU of pduUtils.
            i += 7; // TP-SCTS
        }
        int userDataLength = o[i++];
        // The user data header is only skipped here, never parsed, while pduUtils reads it into
        // the information elements of the PDU it returns.
        int headerOctets = udhi ? o[i] + 1 : 0;
        String text;
        switch (alphabet(dcs)) {
            case 0: {
                int skipSeptets = (headerOctets * 8 + 6) / 7;
                text = unpackGsm7(o, i, userDataLength, skipSeptets);
                break;
            }
            case 2: {
                byte[] bytes = octets(o, i + headerOctets, userDataLength - headerOctets);
                text = new String(bytes, StandardCharsets.UTF_16BE);
                break;
            }
            default: {
                byte[] bytes = octets(o, i + headerOctets, userDataLength - headerOctets);
                text = new String(bytes, StandardCharsets.ISO_8859_1);
            }
        }
        return new Pdu(address, text);
    }

    /**
     * 0 = GSM 7-bit, 1 = 8-bit data, 2 = UCS2 (TS 23.038 section 4).
     */
    private static int alphabet(int dcs) {
        if ((dcs & 0xC0) == 0x00) {
            return (dcs >> 2) & 0x03;
        }
        if ((dcs & 0xF0) == 0xF0) {
            return (dcs & 0x04) != 0 ? 1 : 0;
        }
        if ((dcs & 0xF0) == 0xE0) {
            return 2;
        }
        return 0;
    }

    private static char semiOctet(int value) {
        return "0123456789*#abcF".charAt(value);
    }

    private static int[] toOctets(String hex) {
        int[] octets = new int[(hex.length() + 1) / 2];
        for (int k = 0; k < octets.length; k++) {
            octets[k] = Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        }
        return octets;
    }

    private static byte[] octets(int[] o, int from, int count) {
        byte[] bytes = new byte[count];
        for (int k = 0; k < count; k++) {
            bytes[k] = (byte) o[from + k];
        }
        return bytes;
    }

    private static String unpackGsm7(int[] o, int from, int septets, int skipSeptets) {
        StringBuilder text = new StringBuilder();
        boolean escape = false;
        for (int k = skipSeptets; k < septets; k++) {
            int bit = 7 * k;
            int index = from + bit / 8;
            int shift = bit % 8;
            int value = o[index] >> shift;
            if (shift > 1) {
                value |= o[index + 1] << (8 - shift);
            }
            value &= 0x7F;
            if (escape) {
                int ext = GSM7_EXT_CODES.indexOf((char) value);
                text.append(ext >= 0 ? GSM7_EXT_CHARS.charAt(ext) : GSM7.charAt(value));
                escape = false;
            } else if (value == 0x1B) {
                escape = true;
            } else {
                text.append(GSM7.charAt(value));
            }
        }
        return text.toString();
    }
}
