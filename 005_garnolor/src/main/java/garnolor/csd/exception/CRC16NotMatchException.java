/*
 * Checked exception for a CRC mismatch, with a message built either from the expected and actual
 * byte arrays or from two char checksums.
 */
package garnolor.csd.exception;

import java.util.Arrays;

public class CRC16NotMatchException extends Exception {
    private static String getExceptionMessage(byte[] exceptedCRCBytes, byte[] realCRCBytes) {
        return "Excepted: " + Arrays.toString(exceptedCRCBytes) + " but was" + Arrays.toString(realCRCBytes);
    }

    public CRC16NotMatchException(byte[] exceptedCRCBytes, byte[] realCRCBytes) {
        super(getExceptionMessage(exceptedCRCBytes, realCRCBytes));
    }

    /**
     * The chars are cast to int so the message shows their numeric codes rather than characters.
     */
    public CRC16NotMatchException(char expectedCRC16, char realCRC16) {
        super("expected " + (int) expectedCRC16 + " but was" + (int) realCRC16);
    }
}
