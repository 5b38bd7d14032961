package update.update_controller.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Класс для сохранения загруженных файлов;
 */
public class FileSaver {

    /**
     * Сохраняет данные в файл с заданным именем в заданной папке, создавая папку при необходимости;
     *
     * @param file_name имя файла;
     * @param folder папка;
     * @param data содержимое файла;
     */
    public static void save_file (String file_name, File folder, byte [] data) throws IOException {
        if (!folder.exists() && !folder.mkdirs())
            throw new IOException("cannot create folder " + folder.getPath());
        Files.write(new File(folder, file_name).toPath(), data);
    }
}
