package garnolor.sms;

import java.io.IOException;

public class SMSPDUCreator {

    public final static byte CtrlZ = 0x1A;

    /**
     * Builds an SMS-SUBMIT PDU as uppercase hex with UCS2 text; a leading "+" is removed.
     */
    public static String getPDUMessage(String text, String receiver) throws IOException {
        receiver = receiver.replace("+","");
        boolean msgFlash = false;
        boolean msgFlashBlinked = false;

        // номер дополняется символами F до 12 цифр
        String phone = receiver;
        while (phone.length() < 12) {
            phone = phone + "F";
        }
        // Java's UTF-16 encoder writes big-endian after the BOM, matching UCS2, e.g. "A" becomes
        // 0041.
        byte[] msgb = text.getBytes("UTF-16");
        String msgPacked = "";
        // первые два байта - BOM, пропускаются
        for (int i = 2; i < msgb.length; i++) {
            String b = Integer.toHexString(msgb[i] & 0xFF);
            if (b.length() < 2)
                msgPacked += "0";
            msgPacked += b;
        }

        String smsb = "";
        smsb += "00"; // длина SMSC: используется SMSC по умолчанию
        smsb += "11"; // первый октет SMS-SUBMIT
        smsb += "00"; // TP-MR
        // количество цифр в номере получателя
        String dpLength = Integer.toHexString(receiver.length());
        if (dpLength.length() < 2)
            smsb += "0";
        smsb += dpLength;
        smsb += "91"; // тип номера: международный
        // цифры номера попарно переставлены
        smsb += phone.charAt(1);
        smsb += phone.charAt(0);
        smsb += phone.charAt(3);
        smsb += phone.charAt(2);
        smsb += phone.charAt(5);
        smsb += phone.charAt(4);
        smsb += phone.charAt(7);
        smsb += phone.charAt(6);
        smsb += phone.charAt(9);
        smsb += phone.charAt(8);
        smsb += phone.charAt(11);
        smsb += phone.charAt(10);
        smsb += "00"; //protocol id
        // Both flash flags are always false here, so the coding scheme is always "08".
        if (msgFlash)
            smsb += "1";
        else
            smsb += 0;
        smsb += "8"; //data coding scheme: UCS2
        smsb += "A7"; //validity period

        if (msgFlashBlinked)
            msgPacked = "0001" + msgPacked;

        // Length in octets, two hex chars each, e.g. "Hi" gives 8 chars and "04".
        String msglenPacked = Integer.toHexString(msgPacked.length()/2);
        if (msglenPacked.length() < 2)
            smsb += "0";
        smsb += msglenPacked;
        smsb += msgPacked;
        // Integer.toHexString yields lowercase, so the whole PDU is uppercased.
        smsb = smsb.toUpperCase();
        return smsb;
    }
}
