/*
 * Reads the version recorded in a .jar file through javaxt's Jar; a missing file, any other
 * extension or any read error gives an empty string.
 */
package update.update_controller;

import java.io.File;

import javaxt.io.Jar;

public class CurrentVersionChecker {

    public static String get_version(File jar_file) {
        if (!jar_file.exists()) {
            return "";
        }
        if (jar_file.getName().endsWith(".jar")) {
            try {
                Jar jar = new Jar(jar_file);
                return jar.getVersion();
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }
}
