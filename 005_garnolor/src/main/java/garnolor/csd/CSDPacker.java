/*
 * Defines the frame markers and the byte-stuffing used on the wire. Bytes that would clash with
 * framing are replaced by the escape byte 0x7D followed by the original XOR 0x40. This covers
 * values below 0x14, all values 0x80 and up (negative as Java bytes), 0x2B, and the three marker
 * bytes. The byte-array packMessage escapes only, and callers add the markers. The Integer
 * packMessage also wraps the result in start and end markers.
 */
package garnolor.csd;

import java.util.ArrayList;
import java.util.List;

public class CSDPacker {
    public static final byte START_PACKAGE_BYTE = 0x7E;
    public static final byte END_PACKAGE_BYTE = 0x7F;
    public static final byte REPLACE_BYTE = 0x7D;
    private static final byte INVERT_CONSTANT = 0x40;

    /**
     * XOR with 0x40 undoes itself, so the unpacker uses this same method to restore bytes. For
     * example, 0x7E becomes 0x3E and back.
     */
    public static byte invert6BitSymbol(byte symbol) {
        return (byte) (symbol ^ INVERT_CONSTANT);
    }

    public static byte[] packMessage(byte[] messageBytes) {
        List<Byte> packedMessageBytesList = new ArrayList<>();

        // Examples: 0x41 passes unchanged; 0x2B becomes 7D,6B; 0x05 becomes 7D,45; 0x80 becomes
        // 7D,C0.
        for(byte messageByte: messageBytes) {
            //служебные и управляющие байты экранируются через REPLACE_BYTE
            if(messageByte>=0x14
                    &&messageByte!=REPLACE_BYTE
                    &&messageByte!= START_PACKAGE_BYTE
                    &&messageByte!= END_PACKAGE_BYTE
                    &&messageByte!=0
                    &&messageByte!=-1
                    &&messageByte!=0x2B) {
                packedMessageBytesList.add(messageByte);
            } else {
                messageByte = invert6BitSymbol(messageByte);
                packedMessageBytesList.add(REPLACE_BYTE);
                packedMessageBytesList.add(messageByte);
            }
        }
        return DataTypesConverter.listOfBytesToByteArray(packedMessageBytesList);
    }

    /**
     * Each Integer is reduced to its low 8 bits before the same test, so values above 255 lose
     * their high bits.
     */
    public static Integer[] packMessage(Integer[] messageBytes) {
        List<Integer> packedMessageBytesList = new ArrayList<>();
        packedMessageBytesList.add((int) START_PACKAGE_BYTE);

        for(Integer messageInt: messageBytes) {
            //служебные и управляющие байты экранируются через REPLACE_BYTE
            byte messageByte = (byte) (messageInt & 0xFF);
            if(messageByte>=0x14
                    &&messageByte!=REPLACE_BYTE
                    &&messageByte!= START_PACKAGE_BYTE
                    &&messageByte!= END_PACKAGE_BYTE
                    &&messageByte!=0
                    &&messageByte!=-1
                    &&messageByte!=0x2B) {
                // Bytes that pass lie between 0x14 and 0x7C, so this mask leaves their value
                // unchanged.
                packedMessageBytesList.add(messageByte & 0xFFFF);
            } else {
                messageByte = invert6BitSymbol(messageByte);
                packedMessageBytesList.add((int) REPLACE_BYTE);
                packedMessageBytesList.add(messageByte & 0xFF);
            }
        }
        packedMessageBytesList.add((int) END_PACKAGE_BYTE);
        return packedMessageBytesList.toArray(new Integer[0]);
    }

}
