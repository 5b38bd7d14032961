/*
 * Runs ConfigDescriptor.getConfig inside a temporary working folder. Before each test user.dir is
 * pointed at it and a templates folder is created; afterwards user.dir is restored. The first call
 * for a class writes the template and fills it from the given object; a later call reads the
 * edited file, keeps its titles, and takes title, key and values from its own arguments.
 */
package smpo.common.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ConfigDescriptor.getConfig writes templates/<class>.json when it is missing and reads it later. */
class ConfigDescriptorTest {

    @TempDir
    Path wd;
    /**
     * Saved so that user.dir can be reset after each test.
     */
    private String oldDir;

    @BeforeEach
    void workIn() throws Exception {
        oldDir = System.getProperty("user.dir");
        // getConfig finds templates under user.dir, which puts the file in the temporary folder.
        System.setProperty("user.dir", wd.toString());
        Files.createDirectories(wd.resolve("templates"));
    }

    @AfterEach
    void back() {
        System.setProperty("user.dir", oldDir);
    }

    @Test
    void writesThenReadsTheTemplate() throws Exception {
        // The file is named after the canonical class name.
        File template = wd.resolve("templates").resolve(Location.class.getCanonicalName() + ".json").toFile();
        Location first = new Location(55.5, 37.25);
        ConfigDescriptor written = ConfigDescriptor.getConfig("Место", "location", Location.class, first, true);
        assertTrue(template.isFile());
        assertEquals(55.5, ((Number) written.get("lat").getValue()).doubleValue());

        // The second call reads the (edited) template and loads the values of another object into it
        Files.writeString(template.toPath(), Files.readString(template.toPath()).replace("\"title\":\"lat\"", "\"title\":\"Latitude\""));
        // Only the title of lat was changed in the file, so finding Latitude shows the file was
        // read rather than rebuilt.
        ConfigDescriptor read = ConfigDescriptor.getConfig("Другое", "loc2", Location.class, new Location(10.0, 20.0), true);
        assertEquals("Другое", read.getTitle());
        assertEquals("loc2", read.getKey());
        assertEquals("Latitude", read.get("lat").getTitle());
        // The values come from the second Location, not from the file: 10.0 and 20.0 replace 55.5
        // and 37.25.
        assertEquals(10.0, ((Number) read.get("lat").getValue()).doubleValue());
        assertEquals(20.0, ((Number) read.get("lng").getValue()).doubleValue());
    }

    static class Base { int a = 1; }
    static class Child extends Base { int b = 2; }

    @Test
    void aNewTemplateListsInheritedFieldsOnce() throws Exception {
        ConfigDescriptor written = ConfigDescriptor.getConfig("Child", "child", Child.class, new Child(), true);
        // Child declares b and inherits a; two entries means the inherited field is neither missed
        // nor listed twice.
        assertEquals(2, ((java.util.List<?>) written.getValue()).size());
    }
}
