package update.update_controller.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Класс для загрузки файлов с ARM;
 */
public class FileLoader {

    //region Публичные методы


    /**
     * Загружает файл из заданной папки;
     *
     * @param arm_path путь ARM;
     * @param filename имя загружаемого файла;
     * @return файл в байтовом массиве;
     */
    public static byte [] load_file (String arm_path, String filename) throws IOException {
        // arm_path is treated as the parent directory of filename.
        File file = new File(arm_path, filename);
        return load_file(file);
    }

    //endregion

    //region Пакетные методы

    /**
     * Загружает данный файл;
     *
     * @param file загружаемый файл;
     * @return файл в байтовом массиве;
     */
    static byte [] load_file (File file) throws IOException {
        // Reads the whole file into memory. Throws IOException if the file is missing or
        // unreadable.
        return Files.readAllBytes(file.toPath());
    }

    //endregion
}
