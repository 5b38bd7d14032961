/*
 * Exercises the backup and restore calls of DB inside a temporary folder. user.dir is moved into
 * the folder so that the per-watcher dumps under server/db_backup and the zip archive land there,
 * and probe rows in globals and reports show what a restore brings back. systemBackup and
 * systemRestore are tried on a separate scratch database named through db.name. Settings and
 * user.dir are restored in finally blocks, and the whole folder is deleted after all tests.
 */
package smpo.server.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.server.api.utils.services.ApiFixture;
import smpo.server.factory.Settings;

/**
 * Backups of the database and their restore: the server's own per-watcher dump packed with the
 * working folders into a zip, and the whole database through pg_dump / pg_restore.
 */
@Timeout(120)
public class BackupRestoreTest {

    /**
     * Temporary root shared by both tests and deleted in cleanUp.
     */
    static File work;

    @BeforeAll
    static void start() throws Exception {
        ApiFixture.start();
        work = Files.createTempDirectory("smpo-backup").toFile();
    }

    /**
     * Deletes depth first, children before their folder, since File.delete fails on a non-empty
     * folder. listFiles returns null for a plain file, which ends the recursion.
     */
    static void clean(File f) {
        File[] list = f.listFiles();
        if (list != null) {
            for (File x : list) {
                clean(x);
            }
        }
        f.delete();
    }

    @Test
    void backupAndRestore() throws Exception {
        String dir = System.getProperty("user.dir");
        File backups = new File(work, "backup");
        Settings.getInstance().put("db.backup.path", backups.getPath());
        List<String> progress = new ArrayList<>();
        try {
            // The dumps and config are looked for under work/server, so user.dir points there
            // until finally puts it back.
            System.setProperty("user.dir", new File(work, "server").getPath());
            new File(work, "server/templates").mkdirs();
            // A config file for the archive to carry and for the restore to put back.
            Files.writeString(new File(work, "server/templates/ConfigSystem.json").toPath(), "{}");
            ApiFixture.queryString("INSERT INTO globals (name, type, value, description) VALUES ('backupProbe', 'String', 'до', '') RETURNING name");
            // a report without a template and never updated: NULL json and timestamp columns
            ApiFixture.queryString("INSERT INTO reports (name, template, id_watcher) VALUES ('backupProbe', NULL, ?) RETURNING id", ApiFixture.watcher().getId());

            // the dump of the system level and of each watcher, then the whole archive
            DB.backupDatabase(s -> progress.add(s));
            // The folder -1 holds the system-level dump; the watcher's id names its own folder.
            assertTrue(new File(work, "server/db_backup/-1/current.database.backup").length() > 0);
            assertTrue(new File(work, "server/db_backup/" + ApiFixture.watcher().getId() + "/current.database.backup").exists());
            assertTrue(progress.stream().anyMatch(s -> s.startsWith("Создание резервной копии")));

            ApiFixture.queryString("UPDATE globals SET value = 'после' WHERE name = 'backupProbe' RETURNING name");
            ApiFixture.queryString("DELETE FROM reports WHERE name = 'backupProbe' RETURNING id");
            // Restore with a callback that answers true; the global is back at до and the deleted
            // report returns with NULL template and updated.
            DB.restoreDatabase(s -> true);
            assertEquals("до", ApiFixture.queryString("SELECT value FROM globals WHERE name = 'backupProbe'"));
            assertEquals("1", ApiFixture.queryString("SELECT count(*) FROM reports WHERE name = 'backupProbe' AND template IS NULL AND updated IS NULL"));

            DB.backupAll(s -> true);
            String[] zips = backups.list((d, n) -> n.endsWith(".zip"));
            assertEquals(1, zips.length);
            List<String> names = new ArrayList<>();
            try (ZipFile z = new ZipFile(new File(backups, zips[0]))) {
                z.stream().forEach(e -> names.add(e.getName()));
            }
            assertTrue(names.stream().anyMatch(n -> n.endsWith("templates/ConfigSystem.json")), names.toString());
            assertTrue(names.stream().anyMatch(n -> n.endsWith("db_backup/-1/current.database.backup")), names.toString());
            assertTrue(names.stream().anyMatch(n -> n.endsWith("version.txt")), names.toString());
            assertFalse(new File(work, "server/db_backup").exists(), "the dump folder goes into the archive only");

            // the archive's files come back in place, the dumps under db_backup
            File config = new File(work, "server/templates/ConfigSystem.json");
            config.delete();
            // Restoring the whole archive for -1 returns false here and still puts the config file
            // and the system dump back.
            assertFalse(DB.restore(zips[0], -1L, "all", s -> true));
            assertEquals("{}", Files.readString(config.toPath()));
            assertTrue(new File(work, "server/db_backup/-1/current.database.backup").length() > 0);

            // one watcher: its database dump comes back, the other files stay as they are
            File dump = new File(work, "server/db_backup/" + ApiFixture.watcher().getId() + "/current.database.backup");
            dump.delete();
            config.delete();
            // For the watcher's id the call returns true and brings back only its dump; the config
            // file stays deleted.
            assertTrue(DB.restore(zips[0], ApiFixture.watcher().getId(), "all", s -> true));
            assertTrue(dump.length() > 0);
            assertFalse(config.exists());
        } finally {
            System.setProperty("user.dir", dir);
            ApiFixture.queryString("DELETE FROM globals WHERE name = 'backupProbe' RETURNING name");
            ApiFixture.queryString("DELETE FROM reports WHERE name = 'backupProbe' RETURNING id");
        }
    }

    @Test
    void systemBackupAndRestore() throws Exception {
        // pg_dump / pg_restore work on the database the settings name; a scratch one keeps the
        // model's database out of the restore
        String scratch = "smpo_system_test_" + ProcessHandle.current().pid();
        String url = "jdbc:postgresql://localhost/";
        try (Connection c = DriverManager.getConnection(url + "postgres", "postgres", "postgres")) {
            c.createStatement().execute("CREATE DATABASE " + scratch);
        }
        // The current db.name is kept so finally can put it back; jupiter is used only when none
        // is set.
        String name = Settings.getInstance().get("db.name", "jupiter");
        File backups = new File(work, "system");
        Settings.getInstance().put("db.backup.system.path", backups.getPath());
        try (Connection c = DriverManager.getConnection(url + scratch, "postgres", "postgres")) {
            c.createStatement().execute("CREATE TABLE probe (value text)");
            c.createStatement().execute("INSERT INTO probe VALUES ('есть')");
            // The settings point at the scratch database only once it holds the probe row.
            Settings.getInstance().put("db.name", scratch);

            DB.systemBackup("probe");
            assertTrue(new File(backups, "probe.backup").length() > 0);

            c.createStatement().execute("DELETE FROM probe");
            // Restoring probe.backup has to bring the deleted row back.
            DB.systemRestore("probe.backup");
            ResultSet rs = c.createStatement().executeQuery("SELECT value FROM probe");
            assertTrue(rs.next());
            assertEquals("есть", rs.getString(1));
        } finally {
            Settings.getInstance().put("db.name", name);
            // The drop goes through the postgres database; the try-with-resources has already
            // closed the scratch connection before finally runs.
            try (Connection c = DriverManager.getConnection(url + "postgres", "postgres", "postgres")) {
                c.createStatement().execute("DROP DATABASE IF EXISTS " + scratch);
            }
        }
    }

    @AfterAll
    static void cleanUp() {
        clean(work);
    }
}
