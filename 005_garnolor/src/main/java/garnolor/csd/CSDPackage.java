/*
 * Holds one text payload with its CRC and correctness flag, and converts it to and from the framed
 * byte form. pack writes a start marker, then the escaped data bytes, then the two escaped CRC
 * bytes, then an end marker. createPackage reverses this through CSDUnpacker: it splits off the
 * last two bytes as the CRC, strips a leading "~", turns "}`" into a space and rejects the package
 * when the CRC bytes differ. String-to-byte conversions use the platform default charset
 * throughout.
 */
package garnolor.csd;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import garnolor.csd.exception.CRC16NotMatchException;
import garnolor.csd.exception.UnexpectedEndOfCSDPackageException;

public class CSDPackage {

    private String data;
    private int crc16;
    private boolean isCorrect;

    /**
     * Computes the CRC over the string's bytes. isCorrect is true only when the text already ends
     * with the end-marker byte.
     */
    public CSDPackage(String data){
        this.data = data;
        byte[] bytes = data.getBytes();
        this.crc16 = CRC16.crc16(bytes, bytes.length);
        this.isCorrect = isEnded(data);
    }

    public CSDPackage(String data, int crc16, boolean isCorrect){
        this.data = data;
        this.crc16 = crc16;
        this.isCorrect = isCorrect;
    }

    /**
     * Null or text shorter than two characters gives false; otherwise only the last encoded byte
     * is checked against 0x7F.
     */
    public static boolean isEnded(String receiveData) {
        if(receiveData==null
                || receiveData.length()<2
        )
            return false;
        byte[] bytes = receiveData.getBytes();
        return bytes[bytes.length-1] == CSDPacker.END_PACKAGE_BYTE;
    }


    /**
     * Prints the markers, the data bytes, and all four big-endian bytes of the stored CRC.
     */
    public void printPackageStructure() {
        System.out.println("#################################\n");
        System.out.println(CSDPacker.START_PACKAGE_BYTE);
        System.out.print("[");
        for(byte symbol:this.data.getBytes()) {
            System.out.print(symbol+",");
        }
        System.out.print("]\n[");
        for(byte symbol:DataTypesConverter.intToByteArray(this.crc16)) {
            System.out.print(symbol+",");
        }
        System.out.print("]\n");
        System.out.println(CSDPacker.END_PACKAGE_BYTE);
        System.out.println("\n#################################\n");
    }

    /**
     * Prints each byte as "value:char", starting a new line after every ten.
     */
    private static void printByteArray(String name, byte[] bytes) {
        System.out.println(name);
        int counter = 10;
        for (byte b: bytes) {
            if(counter<=0) {
                System.out.println();
                counter=10;
            }
            System.out.print(b + ":" + ((char) b) + "\t");
            counter--;
        }
        System.out.println();
    }

    /**
     * Prints the received parts next to the CRC recomputed from the data, in the same two-byte
     * order that pack uses.
     */
    private static void printFailedPackageInfo(byte[] csdPackage, byte[] data, byte[] crc16bytes) {
        System.out.println("package fail info");
        printByteArray("fullCSDPackage", csdPackage);
        printByteArray("data", data);
        printByteArray("crc16bytes", crc16bytes);

        int crc16 = CRC16.crc16(data);
        byte[] lowest2BytesOfCRC = DataTypesConverter.getLowest2BytesOfInt(crc16);
        printByteArray("calculated crc16", lowest2BytesOfCRC);
    }

    public String getData() {
        return data;
    }

    public int getCrc16() {
        return crc16;
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    /**
     * The CRC goes out as the two low-order bytes of the swapped value, least significant first.
     * Both data and CRC are escaped, so marker bytes appear only at the two ends.
     */
    public byte[] pack() {
        byte[] packedMessage = CSDPacker.packMessage(this.data.getBytes());
        int crc16 = CRC16.crc16(this.data.getBytes());
        byte[] lowest2BytesOfCRC = DataTypesConverter.getLowest2BytesOfInt(crc16);
        byte[] packedCRC = CSDPacker.packMessage(lowest2BytesOfCRC);

        List<Byte> packageByteList = new ArrayList<>();
        packageByteList.add(CSDPacker.START_PACKAGE_BYTE);
        for(byte b: packedMessage) {
            packageByteList.add(b);
        }
        for(byte b: packedCRC) {
            packageByteList.add(b);
        }
        packageByteList.add(CSDPacker.END_PACKAGE_BYTE);
        return DataTypesConverter.listOfBytesToByteArray(packageByteList);
    }

    /**
     * Arrays of different lengths never match; otherwise each position must hold the same byte.
     */
    private static boolean compareCRCBytes(byte[] expected, byte[] real) {
        if(expected.length!=real.length){
            return false;
        }

        for (int i=0;i<expected.length;i++) {
            if(DataTypesConverter.byteToUnsigned(expected[i]) != DataTypesConverter.byteToUnsigned(real[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * The CRC is checked over the raw unpacked data bytes, before the "~" strip and the "}`"
     * replacement change the string.
     */
    public static CSDPackage createPackage(byte[] fullCSDPackage) throws
            UnexpectedEndOfCSDPackageException, CRC16NotMatchException, UnsupportedEncodingException {
        byte[] bytes = CSDUnpacker.unpackMessage(fullCSDPackage);

        byte[][] splitPackage = CSDUnpacker.splitPackage(bytes);
        byte[] dataByteArray = splitPackage[0];
        byte[] crcByteArray = splitPackage[1];
        String data = new String(dataByteArray);
        if(data.startsWith("~")) { //отбрасываем лишний начальный символ
            data = data.substring(1);
        }
        data = data.replace("}`"," ");//экранированный пробел

        // The calculated value is also what the returned package stores as its CRC.
        int calculatedCrc16 = CRC16.crc16(dataByteArray);
        int receivedCrc16 = DataTypesConverter.byteArrayToInt2(crcByteArray);
        byte[] lowest2BytesOfCRC = DataTypesConverter.getLowest2BytesOfInt(calculatedCrc16);
        // Compares bytes in the order pack writes them, low byte first.
        if(!compareCRCBytes(lowest2BytesOfCRC, crcByteArray)) {
            throw new CRC16NotMatchException(lowest2BytesOfCRC, crcByteArray);
        }

        return new CSDPackage(data, calculatedCrc16, true);
    }

    /**
     * Builds a package with the text "OK". Its isCorrect is false, because the last byte 'K' is
     * not 0x7F.
     */
    public static CSDPackage createOKCSDPackage() {
        return new CSDPackage("OK");
    }
}
