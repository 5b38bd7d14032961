package smpo.server.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import smpo.common.enums.ConfigType;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.toolbox.Enums;

/**
 * The server's settings file: values are read with their types, a missing value takes its default
 * and is written back, and settings from the web form are stored in the file's units.
 */
public class SettingsTest {

    @Test
    void readDefaultsAndSaveBack() throws Exception {
        Path dir = Files.createTempDirectory("smpo-settings");
        Path file = Path.of(dir + Enums.CONF_FILE_NAME);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "server.http.port=9911\nserver.blocker.enabled=false\n"
                + "db.backup.daily.last=2024-01-02 03\\:04\\:05\nreceiver.Probe.ports=5000-5002\nserver.address=Дом\n", StandardCharsets.UTF_8);

        Settings s = new Settings();
        s.init(dir.toString());

        assertEquals(9911, s.get("server.http.port", 9900));
        assertFalse(s.get("server.blocker.enabled", true));
        assertEquals("Дом", s.get("server.address", ""));
        assertArrayEquals(new int[]{5000, 5001, 5002}, s.get("receiver.Probe.ports", new int[0]));
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), s.get("db.backup.daily.last", new Timestamp(0)));
        // a value that is absent takes the default and stays in the settings
        assertEquals(1000, s.get("server.events.maxthreads", 1000));
        assertEquals(1000, s.get("server.events.maxthreads", 20));

        Properties saved = new Properties();
        // the flush thread saves under the same lock
        synchronized (s) {
            s.update();
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file.toFile()), StandardCharsets.ISO_8859_1)) {
                saved.load(in);
            }
        }
        assertEquals("9911", saved.getProperty("server.http.port"));
        assertEquals("1000", saved.getProperty("server.events.maxthreads"));
        assertEquals("Дом", saved.getProperty("server.address"));
        // the flush thread may write the file again within its period, so it goes at exit
        dir.toFile().deleteOnExit();
        file.getParent().toFile().deleteOnExit();
        file.toFile().deleteOnExit();
    }

    @Test
    void nonNumericValueTakesTheDefault() {
        Settings s = new Settings();
        s.put("server.http.port", "x9900");
        assertEquals(9900, s.get("server.http.port", 9900));
    }

    @Test
    void webFormIsStoredInFileUnits() throws Exception {
        ConfigDescriptor c = new ConfigDescriptor("Система", "system_settings", ConfigType.PAGE, null);
        c.addValue("", "http_enable", ConfigType.BOOLEAN, true);
        c.addValue("", "https_enable", ConfigType.BOOLEAN, false);
        c.addValue("", "http_port", ConfigType.LONG, 9900L);
        c.addValue("", "https_port", ConfigType.LONG, 9800L);
        c.addValue("", "apps_http_port", ConfigType.LONG, 9901L);
        c.addValue("", "apps_https_port", ConfigType.LONG, 9801L);
        c.addValue("", "server_blocker_pause", ConfigType.INTEGER, 30);
        c.addValue("", "timesync_period", ConfigType.LONG, 120L);
        Settings s = Settings.getInstance();
        long pause = s.get("server.blocker.pause", 3600000L);
        long period = s.get("server.timesync.period", 600000L);
        try {
            Settings.setConfigSystem(c);
            // minutes and seconds of the form become milliseconds in the file
            assertEquals(30 * 60 * 1000L, s.get("server.blocker.pause", 0L));
            assertEquals(120 * 1000L, s.get("server.timesync.period", 0L));
        } finally {
            s.put("server.blocker.pause", pause);
            s.put("server.timesync.period", period);
        }

        // two web servers on one port are refused
        c.get("https_port").setValue(9900L);
        try {
            Settings.setConfigSystem(c);
            throw new AssertionError("equal ports accepted");
        } catch (RuntimeException ex) {
            assertEquals("Для работы сервера необходимо установить различные порты web серверов", ex.getMessage());
        }
    }
}
