package dorneza.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class JavaUtil {

    /**
     * All units are milliseconds; MONTH is fixed at 30 days and YEAR at 365.
     */
    private static final long SEC = 1000;
    private static final long MIN = SEC * 60;
    private static final long HOUR = MIN * 60;
    private static final long DAY = HOUR * 24;
    private static final long WEEK = DAY * 7;
    private static final long MONTH = DAY * 30;
    private static final long YEAR = DAY * 365;

    /**
     * Get JAVA version as is.
     * Example: <tt>1.8.0_181</tt>
     *
     * @return java version text
     */
    public static String getJavaVersionText() {
        return System.getProperty("java.version");
    }

    /**
     * Get JAVA version. Return handy number that represents java.
     * For Java 11:  <tt>11</tt>
     * For Java 1.8: <tt>8</tt>
     * For Java 1.6: <tt>6</tt>
     *
     * @return java version number
     */
    public static int getJavaVersion() {
        return getJavaVersion(getJavaVersionText());
    }

    /**
     * A leading "1." is dropped, so "1.8.0_181" gives 8 and "11.0.2" gives 11. A null version, or
     * a first part that is not a plain number such as "17-ea", throws instead of returning -1.
     */
    public static int getJavaVersion(String version) {

        String javaVersionText = version;
        if (javaVersionText.startsWith("1.")) {
            javaVersionText = javaVersionText.substring(2);
        }

        String[] versionParts = javaVersionText.split("[.]");
        if (versionParts.length >= 1) {
            return Integer.parseInt(versionParts[0]);
        }
        return -1;
    }

    /**
     * What is the latest JAVA version that this library supports.
     *
     * @return latest java version
     */
    public static int getMaxSupportedJava() {
        return 8;
    }

    /**
     * What is the earliest JAVA version that this library supports.
     *
     * @return earliest java version
     */
    public static int getMinSupportedJava() {
        return 8;
    }

    public static String getAllSupportedJavaVersions() {
        // IntStream.range excludes its end, hence the +1; with min and max both 8 this yields "8".
        return IntStream.range(getMinSupportedJava(), getMaxSupportedJava() + 1)
                .boxed()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    /**
     * Check if current JAVA version supported.
     *
     * @return true if supported, false otherwise
     */
    public static boolean isCurrentJavaSupported() {
        int javaVersion = getJavaVersion();
        return javaVersion >= getMinSupportedJava()
                && javaVersion <= getMaxSupportedJava();
    }

    /**
     * Format a duration in milliseconds as readable text.
     * <p> Example:
     * <tt>1 hour 5 min 8 sec </tt>
     *
     * @param uptimeMs uptime in milliseconds
     * @return uptime info text
     */
    private static String getUptimeInfo(long uptimeMs) {
        // Units are peeled off largest first by repeated subtraction.
        long uptime = uptimeMs;
        int year = 0;
        // Every unit compares with >=, so exactly 86400000 ms reads "1
        // day" rather than "24 hour".
        while (uptime >= YEAR) {
            year++;
            uptime = uptime - YEAR;
        }
        int month = 0;
        while (uptime >= MONTH) {
            month++;
            uptime = uptime - MONTH;
        }
        int week = 0;
        while (uptime >= WEEK) {
            week++;
            uptime = uptime - WEEK;
        }
        int day = 0;
        while (uptime >= DAY) {
            day++;
            uptime = uptime - DAY;
        }
        int hour = 0;
        while (uptime >= HOUR) {
            hour++;
            uptime = uptime - HOUR;
        }
        int min = 0;
        while (uptime >= MIN) {
            min++;
            uptime = uptime - MIN;
        }
        int sec = 0;
        while (uptime >= SEC) {
            sec++;
            uptime = uptime - SEC;
        }

        // Zero units are skipped, so under one second gives an empty string; the output keeps a
        // trailing space.
        StringBuilder uptimeInfo = new StringBuilder();
        if (year > 0) {
            uptimeInfo.append(year).append(" year ");
        }
        if (month > 0) {
            uptimeInfo.append(month).append(" month ");
        }
        if (week > 0) {
            uptimeInfo.append(week).append(" week ");
        }
        if (day > 0) {
            uptimeInfo.append(day).append(" day ");
        }
        if (hour > 0) {
            uptimeInfo.append(hour).append(" hour ");
        }
        if (min > 0) {
            uptimeInfo.append(min).append(" min ");
        }
        if (sec > 0) {
            uptimeInfo.append(sec).append(" sec ");
        }
        return uptimeInfo.toString();
    }

    /**
     * Uptime of the running JVM as readable text.
     * <p> Example:
     * <tt>1 year 2 month </tt>
     *
     * @return uptime info text, or "?" if it cannot be read
     */
    public static String getProcessUptime() {
        try {
            RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();
            long uptime = rb.getUptime();
            return getUptimeInfo(uptime);
        } catch (Exception ex) {
            return "?";
        }
    }
}
