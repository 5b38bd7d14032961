/*
 * Points the settings at the shared test server with a jar path inside a temporary folder, runs
 * the install for 1.2.0 into that folder, and checks the unpacked jar's version, the readme and
 * the kept download.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import update.update_controller.CurrentVersionChecker;
import update.update_controller.IO.PathCollection;

/**
 * What the install dialog runs once a version and an empty folder are chosen.
 */
class InstallTest {

    @Test
    void installsChosenVersionIntoEmptyFolder(@TempDir Path folder) throws Exception {
        File armJar = new File(folder.toFile(), "branora.jar");
        TestUpdateServer.connect(armJar);

        // The collection ties the version, the jar and the target folder together; the archive is
        // then expected under download inside that folder.
        UpdateController.start_install(PathCollection.generateCollection("1.2.0", armJar, folder.toFile()));

        assertEquals("1.2.0", CurrentVersionChecker.get_version(armJar));
        assertTrue(new File(folder.toFile(), "readme-1.2.0.txt").exists());
        assertTrue(new File(folder.toFile(), "download/" + update.update_controller.UpdateController.get_full_zip_file_name("1.2.0")).exists());
    }
}
