/*
 * Converts between ints, chars, byte arrays and byte lists, mostly big-endian through
 * java.nio.ByteBuffer. The CSD classes use getLowest2BytesOfInt and byteArrayToInt2 to move CRC
 * values between int and byte form, and byteToUnsigned to read signed Java bytes as 0..255.
 */
package garnolor.csd;

import java.nio.ByteBuffer;
import java.util.List;

public class DataTypesConverter {
    public static byte[] intToByteArray(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static Integer byteArrayToInt(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        return byteBuffer.getInt();
    }

    public static char byteArrayToChar(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        return byteBuffer.getChar();
    }

    public static byte[] charToByteArray(char value) {
        return ByteBuffer.allocate(2).putChar(value).array();
    }

    /**
     * Shorter input is padded with leading zeros, so [12,34] gives 0x1234. Longer input uses only
     * its first four bytes.
     */
    public static Integer byteArrayToInt2(byte[] bytes) {
        if(bytes.length<4){ // pad with leading zeros up to 4 bytes
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            int dif = 4 - bytes.length;
            for(int i=0;i<dif;i++) {
                byteBuffer.put((byte) 0);
            }
            byteBuffer.put(bytes);
            bytes = byteBuffer.array();
        }

        return  bytes[0] << 24 | (bytes[1] & 0xFF) << 16 |
                (bytes[2] & 0xFF) << 8  | (bytes[3] & 0xFF);
    }

    /**
     * Example: 0x12345678 gives [78,56].
     */
    static byte[] getLowest2BytesOfInt(int value) {
        //младший байт первым
        byte[] bytes = intToByteArray(value);
        return new byte[]{bytes[3], bytes[2]};
    }

    /**
     * Example: 0x12345678 gives [12,34].
     */
    static byte[] getHighest2BytesOfInt(int value) {
        byte[] bytes = intToByteArray(value);
        return new byte[]{bytes[0], bytes[1]};
    }

    /**
     * Returns the four big-endian bytes, each as 0..255.
     */
    static int[] getUnsignedBytesOfInt(int value) {
        byte[] bytes = intToByteArray(value);
        return new int[]{
                byteToUnsigned(bytes[0]),
                byteToUnsigned(bytes[1]),
                byteToUnsigned(bytes[2]),
                byteToUnsigned(bytes[3])
        };
    }


    /**
     * Example: -1 becomes 255 and 0x7F stays 127.
     */
    public static char byteToUnsigned(byte b) {
        return (char) (b & 0xFF);
    }

    /**
     * Each Byte is unboxed, so a null element throws NullPointerException.
     */
    public static byte[] listOfBytesToByteArray(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

}
