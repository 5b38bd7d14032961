package update.update_controller.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import update.update_controller.EventLogger;
import update.update_controller.Result;

/**
 * Класс-утилита для архивирования файлов и папок;
 */
public class ZipperController {

    //region Пакетные методы

    /**
     * Разархивирует содержимое zip-файла в папку unzip_folder;
     *
     * @param zip_file zip-файл;
     * @param unzip_folder папка для разархивированных данных;
     * @return результат разархивирования;
     */
    public static Result unzip (File zip_file, File unzip_folder) {
        // A missing archive is reported as a failed Result, not as an exception.
        if (!zip_file.exists())
            return Result.FailResult("Zip файл не найден.");
        // The target folder is created together with any missing parents.
        if (!unzip_folder.exists()) {
            boolean create_dir = unzip_folder.mkdirs();
            if (!create_dir)
                return Result.FailResult("Не удалось создать папку для разархивирования.");
        }

        try {
            ZipFile zip = new ZipFile(zip_file);
            // Only ZipException is caught. Its text is put into the failure message.
            zip.extractAll(unzip_folder.getPath());
        } catch (ZipException e) {
            e.printStackTrace();
            return Result.FailResult("Ошибка разархивирования:" + e.toString());
        }

        return Result.SuccessResult();
    }

    /**
     * Архивирует папку;
     *
     * @param zipping_folder папка;
     * @param zip_file_name имя zip-файла;
     * @return результат архивирования;
     */
    static Result zip_folder (File zipping_folder, String zip_file_name) {

        // try-with-resources closes the stream, which finishes the archive. The file at
        // zip_file_name is created or truncated. IOException gives a failed Result.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip_file_name))) {
            ZipUtil.doZip(zipping_folder, out);
        } catch (IOException e) {
            e.printStackTrace();
            return Result.FailResult("Ошибка архивирования:" + e.toString());
        }
        return Result.SuccessResult();
    }

    //endregion

    //region Приватные методы

    /**
     * Возвращает ZipParameters с настройками заданными для всех файлов окружения.
     */
    public static ZipParameters get_zip_parameters () {
        // Every entry uses deflate at the normal compression level.
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
        parameters.setCompressionLevel(CompressionLevel.NORMAL);

        return parameters;
    }

    /**
     * Добавляет файл в zip-файл;
     *
     * @param zip_file zip-файл;
     * @param file добавляемый файл;
     */
    private static void add_file_to_zip (ZipFile zip_file, File file) throws ZipException {

        //Логирование файла для архивации:
        EventLogger.getInstance().log_zip_folder(file.getAbsolutePath());

        // The absolute path is logged before the file is added, so the log shows the last file
        // attempted.
        zip_file.addFile(file, get_zip_parameters());
    }

    /**
     * Добавляет данную папку в zip-файл; Если на вход передан файл, то добавляет его в zip-файл;
     *
     * @param zip_file zip-файл;
     * @param folder добавляемая папка;
     */
    private static void add_folder_to_zip (ZipFile zip_file, File folder) throws ZipException {
        ZipParameters parameters = get_zip_parameters();
        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
        parameters.setCompressionLevel(CompressionLevel.NORMAL);

        // A plain file passed as folder goes to add_file_to_zip, so recursion ends at files.
        if (folder.isDirectory()) {
            File [] files = folder.listFiles();
            //Логирование папки для архивации:
            EventLogger.getInstance().log_zip_folder(folder.getAbsolutePath());

            zip_file.addFolder(folder, parameters);
            // Children are visited depth-first, and each directory is logged before its contents.
            for (File file: files) {
                add_folder_to_zip(zip_file, file);
            }
        } else {
            add_file_to_zip(zip_file, folder);
        }
    }

    //endregion
}
