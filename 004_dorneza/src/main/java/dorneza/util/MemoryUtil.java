/*
 * Reads JVM heap figures from Runtime and host physical memory from the com.sun.management
 * OperatingSystemMXBean, and turns byte counts into readable text. getMemoryInfo joins five of
 * these readings into one newline-separated report, and each value is read fresh on every call
 * with no stored state.
 */
package dorneza.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public class MemoryUtil {

    public static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long getMaxAllowedMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public static long getTotalSystemMemory() {
        // The cast requires the platform MXBean to implement the com.sun.management interface, or
        // a ClassCastException is thrown.
        return ((OperatingSystemMXBean)
                ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
    }

    public static long getFreeSystemMemory() {
        return ((OperatingSystemMXBean)
                ManagementFactory.getOperatingSystemMXBean()).getFreePhysicalMemorySize();
    }

    public static long getMaxAllowedMemoryMb() {
        // Integer division drops any remainder, so 1.5 MB reports as 1.
        return getMaxAllowedMemory() / (1024L * 1024L);
    }

    public static long getTotalSystemMemoryMb() {
        return getTotalSystemMemory() / (1024L * 1024L);
    }

    public static String calcMemoryInfo(long memoryBytes) {
        long oneKb = 1024;
        long oneMb = oneKb * oneKb;
        long oneGB = oneMb * oneKb;
        // Strict comparisons keep exact boundaries in the lower unit: 1024 gives "1024 byte",
        // 1073741824 gives "1024.0 Mb", while 1536 gives "1.5 Kb".
        if (memoryBytes > oneGB) {
            return (float) memoryBytes / oneGB + " Gb";
        } else if (memoryBytes > oneMb) {
            return (float) memoryBytes / oneMb + " Mb";
        } else if (memoryBytes > oneKb) {
            return (float) memoryBytes / oneKb + " Kb";
        } else {
            return memoryBytes + " byte";
        }
    }

    public static String getMemoryInfo() {
        StringBuilder info = new StringBuilder();
        info.append("free ").append(calcMemoryInfo(getFreeMemory())).append("\n")
                .append("free system ").append(calcMemoryInfo(getFreeSystemMemory())).append("\n")
                .append("total ").append(calcMemoryInfo(getTotalMemory())).append("\n")
                .append("total system ").append(calcMemoryInfo(getTotalSystemMemory())).append("\n")
                .append("max allowed ").append(calcMemoryInfo(getMaxAllowedMemory())).append("\n");
        return info.toString();
    }
}
