package update.update_controller.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Класс-утилита для архивирования папки средствами java.util.zip;
 */
class ZipUtil {

    /**
     * Добавляет в архив всё содержимое папки; имена записей берутся относительно этой папки;
     *
     * @param folder архивируемая папка;
     * @param out поток zip-архива;
     */
    static void doZip (File folder, ZipOutputStream out) throws IOException {
        doZip(folder, "", out);
    }

    private static void doZip (File folder, String prefix, ZipOutputStream out) throws IOException {
        File [] files = folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                doZip(file, name + "/", out);
            } else {
                out.putNextEntry(new ZipEntry(name));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }
}
