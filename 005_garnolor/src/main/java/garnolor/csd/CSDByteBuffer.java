/*
 * Collects raw incoming bytes and pulls complete framed packages out of them. After every change,
 * a PackageLimitMap is rebuilt that records where start and end marker bytes sit. A package is
 * found where a start marker is followed directly by an end marker in the sorted marker list.
 * getNextCSDPackage returns the bytes between them and cuts that span from the buffer. Bytes
 * before the start marker stay in the buffer. All access to the list and the map goes through one
 * private lock.
 */
package garnolor.csd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CSDByteBuffer {
    private List<Byte> byteList; //All bytes
    private PackageLimitMap packageLimitsMap; //Map position -> limit byte (start/end)
    /**
     * Guards both byteList and packageLimitsMap. The nested synchronized blocks re-enter the same
     * lock, so the helpers can be called from locked methods.
     */
    final private Object lock = new Object();

    public CSDByteBuffer() {
        this.byteList = new ArrayList<>();
        this.packageLimitsMap = new PackageLimitMap();
    }

    public int getBufferSize() {
        synchronized (this.lock) {
            return this.byteList.size();
        }
    }

    /**
     * Each call rescans the whole buffer to rebuild the marker map, so the cost grows with the
     * buffer size.
     */
    public void addCSDData(byte[] data) {
        synchronized (this.lock) {
            for (byte b : data) {
                this.byteList.add(b); //Сразу по байту
            }
            updateLimitsMap();
        }
    }

    private void updateLimitsMap() {
        synchronized (this.lock) {
            packageLimitsMap.update(this.byteList);
        }
    }


    /*Сканируем все пакеты и ищем первый, у которого два лимита...*/
    public boolean hasNextCSDPackage() {
        synchronized (this.lock) {
            // At least one start and one end marker are needed to make a pair.
            if(this.packageLimitsMap.size()<=1) return false;
            // -1 never equals the start marker, so the first marker can never close a package.
            byte lastLimitByte = -1;
            for (Map.Entry<Integer, Byte> entry : this.packageLimitsMap.getSortedEntry()) {
                byte value = entry.getValue();
                // Only neighbouring markers count. For markers at positions 2:7E, 5:7E, 9:7F, the
                // pair 5→9 matches.
                if (value == CSDPacker.END_PACKAGE_BYTE && lastLimitByte == CSDPacker.START_PACKAGE_BYTE) {
                    return true;
                }
                lastLimitByte = value;
            }
            return false;
        }
    }

    /**
     * Takes no lock itself and is called only from inside getNextCSDPackage's locked block. The
     * end index is exclusive, and the returned array is a separate copy.
     */
    private byte[] extractBytes(int startPosition, int endPosition) {
        List<Byte> subList = byteList.subList(startPosition, endPosition);
        return DataTypesConverter.listOfBytesToByteArray(subList);
    }

    /**
     * Builds a new list from the parts before and after the span instead of removing in place,
     * then refreshes the marker positions, which now shift. Always returns true.
     */
    private boolean removeBytes(int startPosition, int endPosition) {
        synchronized (this.lock) {
            List<Byte> newList = new ArrayList<>();
            List<Byte> before = byteList.subList(0, startPosition);
            List<Byte> after = byteList.subList(endPosition, byteList.size());
            newList.addAll(before);
            newList.addAll(after);
            this.byteList = newList;
            updateLimitsMap();
        }
        return true;
    }

    /**
     * Returns an empty array when no start/end pair exists. Example: buffer 41,7E,42,7F gives
     * markers 1:7E and 3:7F. The method returns [42], removes indexes 1..3, and leaves [41].
     */
    public byte[] getNextCSDPackage() {
        synchronized (this.lock) {
            Map.Entry<Integer, Byte> lastLimitByteEntry = null;
            for (Map.Entry<Integer, Byte> entry : this.packageLimitsMap.getSortedEntry()) {
                byte value = entry.getValue();
                if (value == CSDPacker.END_PACKAGE_BYTE && lastLimitByteEntry!=null && lastLimitByteEntry.getValue() == CSDPacker.START_PACKAGE_BYTE) {
                    Integer startPosition = lastLimitByteEntry.getKey();
                    Integer endPackagePosition = entry.getKey();
                    byte[] extractBytes;
                    try {
                        extractBytes = extractBytes(startPosition+1, endPackagePosition);
                    } catch (Exception e) {
                        // Dumps the buffer and the marker map for diagnosis, then rethrows the
                        // same exception.
                        printWrongPackageStructure(startPosition, endPackagePosition);
                        throw e;
                    }
                    removeBytes(startPosition, endPackagePosition+1); //Включая заключительный байт
                    return extractBytes;
                }
                lastLimitByteEntry = entry;
            }
            return new byte [0];
        }
    }

    /**
     * Prints each buffered byte as an unsigned number prefixed with "#", tab-separated, followed
     * by the marker map.
     */
    private void printWrongPackageStructure(int startPosition, int endPackagePosition) {
        System.out.println("byteList");
        String byteListString = this.byteList.stream()
                .map(it -> "#" + ((int) DataTypesConverter.byteToUnsigned(it)))
                .collect(Collectors.joining(",\t"));
        System.out.println(byteListString);
        packageLimitsMap.printLimitMap();
    }
}
