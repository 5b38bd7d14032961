/*
 * Builds version strings from fixed numeric constants, a revision number parsed from a keyword
 * string, and the time of the manifest entry in the jar that holds GsmModemDriver. getBuildVersion
 * combines all three, and the time part is empty when that jar cannot be read.
 */
package dorneza;

import branora.util.DateTimeFormatUtil;

import java.net.JarURLConnection;
import java.sql.Timestamp;

public class VersionController {

    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_VERSION = 4;
    private static final int RELEASE_VERSION = 1;
    private static final int MODIFICATION = 1;
    private static final int BUILD = 1;

    private static final String VERSION = String.format("%d.%d.%d.%d", MAJOR_VERSION, MINOR_VERSION, RELEASE_VERSION, MODIFICATION);
    private static final String VERSION_AND_BUILD = String.format("%s.%d", VERSION, BUILD);
    /**
     * Removes the prefix and dollar signs and trims, leaving "14110", parsed to 14110; a
     * non-numeric remainder would throw during class initialization.
     */
    private static final int REVISION = Integer.parseInt(
            "$LastChangedRevision: 14110 $".replace("$LastChangedRevision:", "").replace("$", "").trim());

    public static String getVersion() {
        return VERSION;
    }

    public static String getBuildVersion() {
        // Yields "v1.4.1.1.1[14110]-" followed by the formatted build time, or nothing after the
        // dash when the time is unknown.
        return String.format("v%s[%d]-%s", VERSION_AND_BUILD, REVISION, getBuildTimeText());
    }

    private static String getBuildTimeText() {
        Long buildTime = getBuildTime(GsmModemDriver.class);
        if (buildTime != null) {
            Timestamp buildTimestamp = new Timestamp(buildTime);
            return DateTimeFormatUtil.dateFirstFormat(buildTimestamp);
        }
        return "";
    }

    private static Long getBuildTime(Class<?> clazz) {
        try {
            String rn = clazz.getName().replace('.', '/') + ".class";
            // Any failure is caught and gives null: resource not found, class not loaded from a
            // jar so the cast fails, or no manifest entry.
            JarURLConnection juc = (JarURLConnection) ClassLoader.getSystemResource(rn).openConnection();
            return juc.getJarFile().getEntry("META-INF/MANIFEST.MF").getTime();
        } catch (Exception e) {
            return null;
        }
    }
}
