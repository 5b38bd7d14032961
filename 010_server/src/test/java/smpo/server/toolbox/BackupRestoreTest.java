package smpo.server.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.server.api.utils.services.ApiFixture;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;

/**
 * Backups of the database and their restore: the server's own per-watcher dump packed with the
 * working folders into a zip, and the whole database through pg_dump / pg_restore.
 */
@Timeout(120)
public class BackupRestoreTest {

    static File work;

    @BeforeAll
    static void start() throws Exception {
        GuardFactory.setBlocked(false);
        ApiFixture.start();
        work = Files.createTempDirectory("smpo-backup").toFile();
    }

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
    void backupAllAndRestore() throws Exception {
        String dir = System.getProperty("user.dir");
        File backups = new File(work, "backup");
        Settings.getInstance().put("db.backup.path", backups.getPath());
        List<String> progress = new ArrayList<>();
        try {
            System.setProperty("user.dir", new File(work, "server").getPath());
            new File(work, "server/templates").mkdirs();
            Files.writeString(new File(work, "server/templates/ConfigSystem.json").toPath(), "{}");
            ApiFixture.queryString("INSERT INTO globals (name, type, value, description) VALUES ('backupProbe', 'String', 'до', '') RETURNING name");

            DB.backupAll(s -> progress.add(s));
            String[] zips = backups.list((d, n) -> n.endsWith(".zip"));
            assertEquals(1, zips.length);
            assertTrue(progress.stream().anyMatch(s -> s.startsWith("Создание резервной копии")));
            assertTrue(!new File(work, "server/db_backup").exists(), "the dump folder goes into the zip only");

            ApiFixture.queryString("DELETE FROM globals WHERE name = 'backupProbe' RETURNING name");
            clean(new File(work, "server/templates"));

            // files and data come back from the archive
            DB.restore(zips[0], -1L, "all", s -> true);
            assertTrue(new File(work, "server/templates/ConfigSystem.json").exists());
            DB.restoreDatabase(s -> true);
            assertEquals("до", ApiFixture.queryString("SELECT value FROM globals WHERE name = 'backupProbe'"));
        } finally {
            System.setProperty("user.dir", dir);
            ApiFixture.queryString("DELETE FROM globals WHERE name = 'backupProbe' RETURNING name");
        }
    }

    @Test
    void systemBackupAndRestore() throws Exception {
        File backups = new File(work, "system");
        Settings.getInstance().put("db.backup.system.path", backups.getPath());
        ApiFixture.queryString("INSERT INTO globals (name, type, value, description) VALUES ('systemProbe', 'String', 'есть', '') RETURNING name");
        try {
            DB.systemBackup("probe");
            assertTrue(new File(backups, "probe.backup").length() > 0);

            ApiFixture.queryString("DELETE FROM globals WHERE name = 'systemProbe' RETURNING name");
            assertNull(ApiFixture.queryString("SELECT value FROM globals WHERE name = 'systemProbe'"));
            DB.systemRestore("probe.backup");
            assertEquals("есть", ApiFixture.queryString("SELECT value FROM globals WHERE name = 'systemProbe'"));
        } finally {
            ApiFixture.queryString("DELETE FROM globals WHERE name = 'systemProbe' RETURNING name");
        }
    }
}
