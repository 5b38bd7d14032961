package smpo.common.google;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import smpo.common.toolbox.Enums;
import smpo.common.toolbox.Toolbox;

/**
 * Keys and address of the geocoder, time-zone and directions web services, read from the server's
 * settings file (working dir + Enums.CONF_FILE_NAME):
 * <ul>
 * <li>google.api.key: the key of the current API (newApiKey);</li>
 * <li>google.api.key.old: the key of the old API (oldApiKey);</li>
 * <li>google.api.url: when set (e.g. http://127.0.0.1:8089), every service request goes to this
 * address instead of the service's own host, keeping its path and query.</li>
 * </ul>
 * A JVM system property of the same name takes precedence over the file.
 */
public class ApiKey {

    static String setting(String key, String def) {
        String v = System.getProperty(key);
        if (v != null) return v;
        Properties p = new Properties();
        try (InputStreamReader r = new InputStreamReader(
                new FileInputStream(Toolbox.getWorkingDir() + Enums.CONF_FILE_NAME), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException ex) {
            return def;
        }
        return p.getProperty(key, def);
    }

    public static String newApiKey() {
        return setting("google.api.key", "");
    }

    public static String oldApiKey() {
        return setting("google.api.key.old", "");
    }

    /** The url with its scheme and host replaced by the google.api.url setting, if that is set. */
    public static String url(String url) {
        String base = setting("google.api.url", "").trim();
        url = url.trim();
        if (base.isEmpty()) return url;
        int host = url.indexOf("://");
        int path = host < 0 ? 0 : url.indexOf('/', host + 3);
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + (path < 0 ? "" : url.substring(path));
    }
}
