/*
 * Reads a whole file into memory and decodes it as UTF-8. A missing or unreadable file surfaces as
 * IOException.
 */
package dorneza.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileLoader {

    /**
     * Whole file as UTF-8 text.
     */
    public static String loadFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
