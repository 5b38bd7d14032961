/*
 * Builds short text descriptions of the host: the OS from system properties, the CPU model and
 * main board from Linux /proc and /sys files, and the MAC of the first active non-loopback
 * interface. Each lookup catches its own I/O or socket failure and falls back to a substitute
 * value, so no method throws a checked exception.
 */
package smpo.server.toolbox;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * Description of the machine the server runs on, printed at start-up.
 */
public class DmcUtils {

    /**
     * Returned by getMAC and getMainBordId when nothing could be read.
     */
    private static final String UNKNOWN = "-";

    public static String getOSName() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }

    /** The processor model (from /proc/cpuinfo where there is one). */
    public static String getCPUID() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"), StandardCharsets.UTF_8)) {
                if (line.startsWith("model name") && line.contains(":")) {
                    // Only the first "model name" line is used; its value is everything after the
                    // first colon, trimmed, so "model name : X CPU" gives "X CPU".
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException ex) {
        }
        // Fallback when the file is unreadable or has no model line, e.g. "amd64 x8" for eight
        // available processors.
        return System.getProperty("os.arch") + " x" + Runtime.getRuntime().availableProcessors();
    }

    /** The hardware address of the first network interface that is up and not loopback. */
    public static String getMAC() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Interfaces are taken in the order the enumeration returns them, so "first"
                // depends on the operating system; down, loopback and address-less interfaces are
                // skipped.
                if (ni.isUp() && !ni.isLoopback() && mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        if (sb.length() > 0) sb.append(':');
                        // %02X pads to two uppercase hex digits and formats a negative byte as
                        // unsigned, so 0xAB prints "AB"; bytes 00, 1A, AB give "00:1A:AB".
                        sb.append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            }
        } catch (SocketException ex) {
        }
        return UNKNOWN;
    }

    /** The main board's vendor and name (from /sys/class/dmi/id where readable). */
    public static String getMainBordId() {
        String vendor = read(Paths.get("/sys/class/dmi/id/board_vendor"));
        String name = read(Paths.get("/sys/class/dmi/id/board_name"));
        // If only one file could be read, trim drops the stray space; if neither could, the result
        // is empty and UNKNOWN is returned.
        String board = (vendor + " " + name).trim();
        return board.isEmpty() ? UNKNOWN : board;
    }

    private static String read(Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim();
        } catch (IOException ex) {
            // An empty result lets getMainBordId treat an unreadable file as absent instead of
            // failing.
            return "";
        }
    }
}
