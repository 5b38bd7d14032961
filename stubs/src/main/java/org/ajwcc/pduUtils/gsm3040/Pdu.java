// Stands in for org.ajwcc.pduUtils.gsm3040.Pdu of the pduUtils library (no registry serves it):
// one decoded SMS PDU with only what garnolor's SMSParser reads, the text and the address.
package org.ajwcc.pduUtils.gsm3040;

public class Pdu {

    private final String address;
    private final String decodedText;

    Pdu(String address, String decodedText) {
        this.address = address;
        this.decodedText = decodedText;
    }

    /**
     * Originating address of an SMS-DELIVER (destination of an SMS-SUBMIT): the digits without
     * "+", or the text of an alphanumeric sender.
     */
    public String getAddress() {
        return address;
    }

    /**
     * User data as text; 8-bit data comes back one char per octet (ISO-8859-1).
     */
    public String getDecodedText() {
        return decodedText;
    }
}
