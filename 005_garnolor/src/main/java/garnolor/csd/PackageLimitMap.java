/*
 * Maps buffer positions to the start or end marker byte found there. CSDByteBuffer uses it to
 * locate complete packages. The map is rebuilt from the full byte list on each update.
 * getSortedEntry returns entries in position order, which HashMap iteration does not guarantee.
 */
package garnolor.csd;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PackageLimitMap extends HashMap<Integer, Byte> {

    public PackageLimitMap() {
        super();
    }

    /**
     * Only the two marker values are stored. Any other value is ignored, and put returns null
     * without changing the map.
     */
    @Override
    public Byte put(Integer key, Byte value) {
        if(value==CSDPacker.START_PACKAGE_BYTE || value==CSDPacker.END_PACKAGE_BYTE) {
            return super.put(key, value);
        } else {
            return null;
        }
    }

    /**
     * Clears first so that positions from an older, longer list do not remain after bytes are
     * removed.
     */
    public void update(List<Byte> byteList) {
        this.clear();
        int index = 0;
        for (byte b : byteList) {
            if (b == CSDPacker.START_PACKAGE_BYTE || b == CSDPacker.END_PACKAGE_BYTE) {
                this.put(index,b);
            }
            index++;
        }
    }

    /**
     * Entries print in HashMap order, not by position.
     */
    public void printLimitMap() {
        System.out.println("packageLimitsMap");
        String limitsMap = this.entrySet().stream()
                .map(entryV -> entryV.getKey() + ": " + ((int) entryV.getValue()))
                .collect(Collectors.joining(",\t"));
        System.out.println(limitsMap);
    }

    /**
     * Returns a new list, so the caller's loop is not affected by later changes to the map.
     */
    public List<Map.Entry<Integer, Byte>> getSortedEntry() {
        return this.entrySet().stream()
                .sorted(Comparator.comparingInt(Map.Entry::getKey))
                .collect(Collectors.toList());
    }
}
