/*
 * Computes a 16-bit CRC using the reflected polynomial 0xA001 and the start value 0xFFFF, then
 * swaps the two result bytes. Callers can pass a string, a byte array or an Integer array.
 * checkIsPK4Package uses the Integer form to check the two trailing CRC entries of a received
 * package.
 */
package garnolor.csd;

import java.util.Arrays;

public class CRC16 {
    static int crc16(String buffer) {
        byte[] bytes = buffer.getBytes();
        return crc16(bytes, bytes.length);
    }

    static char crc16(byte[] buffer) {
        return crc16(buffer, buffer.length);
    }

    /**
     * Processes the first count bytes from index 0 and turns each signed byte into 0..255 before
     * XORing it in. If count is zero the result is 0xFFFF, byte-swapped.
     */
    static char crc16(byte[] buffer, int count) {
        int counter=0;
        char crc = 0xFFFF;
        while (--count >= 0) {
            //конвертация байта в беззнаковое значение
            byte bufferValue = buffer[counter++];
            char unsignedValue = DataTypesConverter.byteToUnsigned(bufferValue);
            crc = (char) (crc ^ unsignedValue);
            byte i = 8;
            do {
                int modif = crc & 1;
                if(modif>0)
                    crc = (char) ((crc >> 1) ^ 0xA001);
                else
                    crc = (char) (crc >> 1);
            } while (--i > 0);
        }
        // Swaps the high and low bytes; the char cast keeps only 16 bits. For example, 0x1234
        // becomes 0x3412.
        crc = (char) ((crc >> 8) ^ (crc << 8));
        return crc;
    }

    /**
     * Same algorithm on Integer values. The values are XORed in as given, so they must lie in
     * 0..255 to match the byte variant.
     */
    static Integer crc16(Integer[] buffer, int count) {
        Integer counter=0;
        Integer crc = 0xFFFF;
        while (count-- > 0) {
            Integer bufferValue = buffer[counter++];
            crc = (crc ^ bufferValue);
            Integer i = 8;
            do {
                    int s = crc & 0x0001;
                    if (s > 0)
                        crc = ((crc >> 1 ) ^ 0xA001);
                        else
                        crc = (crc >> 1);
                } while ((--i) > 0);
        }
        // Integer does not wrap at 16 bits, so the value is masked before and after the byte swap.
        crc = (crc &  0xFFFF);
        crc = (crc >> 0x8 ^ (crc << 0x8));
        crc = (crc &  0xFFFF);
        return crc;
    }

    /**
     * The array needs at least two entries, otherwise the copies throw. The last two entries hold
     * the CRC with the low byte first: for example, entries 0x34 and 0x12 give 0x1234.
     */
    public static boolean checkIsPK4Package(Integer[] packageData) {
        Integer[] packageWithoutCRC = Arrays.copyOf(packageData, packageData.length-2);
        Integer[] crcBytes = Arrays.copyOfRange(packageData, packageData.length-2, packageData.length);
        int crc16 = CRC16.crc16(packageWithoutCRC, packageWithoutCRC.length);
        int receivedCrc16 = crcBytes[0] + 256*crcBytes[1];
        return receivedCrc16 == crc16;
    }
}
