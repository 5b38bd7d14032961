/*
 * Builds one-line text descriptions of the operating system and of the user and directories from
 * standard JVM properties.
 */
package dorneza.util;

public class SystemUtil {

    public static String getSystemInfo() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
    }

    public static String getUserInfo() {
        return System.getProperty("user.name") + ", home: " + System.getProperty("user.home") + ", dir: " + System.getProperty("user.dir");
    }
}
