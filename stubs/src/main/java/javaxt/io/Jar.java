// Stands in for javaxt.io.Jar of the javaxt-core library (not served by Maven Central here):
// only what the updater calls, new Jar(File).getVersion(), which reads the jar manifest's version.
package javaxt.io;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Jar {
    private final File file;

    public Jar(File file) {
        this.file = file;
    }

    /** The manifest's Implementation-Version, or null when the jar has none. */
    public String getVersion() throws IOException {
        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            return manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
        }
    }
}
