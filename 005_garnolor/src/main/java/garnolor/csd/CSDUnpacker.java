/*
 * Reverses CSDPacker's byte-stuffing and splits an unpacked package into data and CRC parts.
 * unpackMessage treats markers as frame boundaries. unpackBytes drops every marker and decodes the
 * whole array. An escape byte in the last position has no byte to decode and raises
 * UnexpectedEndOfCSDPackageException. splitPackage treats the tail of the array as the CRC, two
 * bytes by default.
 */
package garnolor.csd;

import java.util.ArrayList;
import java.util.List;

import garnolor.csd.exception.UnexpectedEndOfCSDPackageException;

public class CSDUnpacker {

    private static final int DEFAULT_LENGTH_CRC = 2;
    private static final int DEFAULT_SKIP_CRC = 0;

    /**
     * Example: 41,7E,7D,3E,42,7F,43 gives [7E,42]. The 41 is dropped at the start marker, 7D,3E
     * decodes to 7E, and reading stops at 7F.
     */
    public static byte[] unpackMessage(byte[] csdPackMessageBytes) throws UnexpectedEndOfCSDPackageException {
        List<Byte> unpackMessageList = new ArrayList<>();

        for(int i=0;i<csdPackMessageBytes.length;i++) {
            byte messageByte = csdPackMessageBytes[i];
            if(messageByte == CSDPacker.END_PACKAGE_BYTE) {
                break;
            } else if(messageByte == CSDPacker.START_PACKAGE_BYTE) {
                // Начало пакета: всё, что было до него, отбрасываем
                unpackMessageList.clear();
            }else if(messageByte==CSDPacker.REPLACE_BYTE) {
                //распаковка экранированного байта
                if(i+1>=csdPackMessageBytes.length)
                    throw new UnexpectedEndOfCSDPackageException();
                // Restores the escaped byte by XORing it with 0x40 again.
                byte nextByte = csdPackMessageBytes[i+1];
                byte unpackSymbol = CSDPacker.invert6BitSymbol(nextByte);
                unpackMessageList.add(unpackSymbol);
                i++;//пропуск следующего байта
            } else {
                unpackMessageList.add(messageByte);
            }
        }
        return DataTypesConverter.listOfBytesToByteArray(unpackMessageList);
    }

    /**
     * Unlike unpackMessage, markers are skipped wherever they appear. Bytes before a start marker
     * and after an end marker are kept.
     */
    public static byte[] unpackBytes(byte[] cdsBytes) throws UnexpectedEndOfCSDPackageException {
        List<Byte> unpackMessageList = new ArrayList<>();

        for(int i=0;i<cdsBytes.length;i++) {
            byte messageByte = cdsBytes[i];
            if(messageByte == CSDPacker.END_PACKAGE_BYTE || messageByte == CSDPacker.START_PACKAGE_BYTE) {
                //ничего не делаем
            }else if(messageByte==CSDPacker.REPLACE_BYTE) {
                //распаковка экранированного байта
                if(i+1>=cdsBytes.length)
                    throw new UnexpectedEndOfCSDPackageException();
                byte nextByte = cdsBytes[i+1];
                byte unpackSymbol = CSDPacker.invert6BitSymbol(nextByte);
                unpackMessageList.add(unpackSymbol);
                i++;//пропуск следующего байта
            } else {
                unpackMessageList.add(messageByte);
            }
        }
        return DataTypesConverter.listOfBytesToByteArray(unpackMessageList);
    }

    /**
     * skipCRC must not exceed lengthCRC, or the CRC array size goes negative. Input exactly
     * lengthCRC long gives empty data. Example: five bytes with lengthCRC 2 and skipCRC 1 give
     * data [0..2] and crc [4].
     */
    public static byte[][] splitPackage(byte[] bytes, int lengthCRC, int skipCRC) throws UnexpectedEndOfCSDPackageException {
        int length = bytes.length;
        if(length<lengthCRC) {
            throw new UnexpectedEndOfCSDPackageException();
        }

        int dataLength = length-lengthCRC;
        int finalLengthCRC = lengthCRC - skipCRC;
        byte[] data = new byte[dataLength];
        byte[] crc = new byte[finalLengthCRC];
        System.arraycopy(bytes, 0, data, 0, dataLength);
        System.arraycopy(bytes, dataLength+skipCRC, crc, 0, finalLengthCRC);
        return new byte[][]{data, crc};
    }


    public static byte[][] splitPackage(byte[] bytes, int lengthCRC) throws UnexpectedEndOfCSDPackageException {
        return splitPackage(bytes, lengthCRC, DEFAULT_SKIP_CRC);
    }

    public static byte[][] splitPackage(byte[] bytes) throws UnexpectedEndOfCSDPackageException {
        return splitPackage(bytes, DEFAULT_LENGTH_CRC, DEFAULT_SKIP_CRC);
    }
}
