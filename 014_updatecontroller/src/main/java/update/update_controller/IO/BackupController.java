package update.update_controller.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import update.update_controller.Result;

/**
 * Класс с методами, отвечающими за создание и загрузку backup;
 */
public class BackupController {

    //region Переменные

    public static final String BACKUP_FILE_NAME = "backup.zip";
    public static final String LOG_FOLDER_NAME = "logs";
    public static final String SETTINGS_FILE_NAME = "smpo.properties";

    //endregion

    //region Создание backup

    /**
     * Удаляет старый файл backup;
     *
     * @param pathCollection коллекция путей;
     * @return true - если файл старого backup успешно удален, false - если не удалось удалить старый файл;
     */
    public static boolean delete_old_backup (PathCollection pathCollection) {
        File backup_file = pathCollection.backup_file;

        // True also when no old backup exists, so a first run with nothing to delete counts as
        // success.
        return !backup_file.exists() || backup_file.delete();
    }

    /**
     * Создает заданную папку.
     *
     * @param folder папка;
     * @return true - если удалось создать папку, false - если не удалось создать папку;
     */
    public static boolean create_folder (File folder) {
        // A folder that already exists counts as success. mkdirs also creates any missing parent
        // folders.
        if (!folder.exists() && !folder.mkdirs())
            return false;

        return true;
    }

    /**
     * Создает архив с папками клиента;
     *
     * @param folder папка клиента;
     * @param backup_folder папка backup;
     * @return результат создания архива;
     */
    public static boolean create_folder_backup(File folder, File backup_folder) {
        create_folder(backup_folder);
        // The archive is always named backup.zip inside backup_folder. FileOutputStream replaces
        // any earlier file with that name.
        Result zip_result = ZipperController.zip_folder(folder, new File(backup_folder, BACKUP_FILE_NAME).getPath());
        return zip_result.result;
    }

    /**
     * Подготавливает бекап логов;
     */
    public static boolean create_log_backup(PathCollection pathCollection) {
        File log_folder = new File(pathCollection.arm_folder_path, LOG_FOLDER_NAME);
        // No logs folder means there is nothing to back up, which counts as success.
        if (!log_folder.exists()) {
            return true;
        }
        File backup_log_folder = pathCollection.backup_logs_folder;
        return copy_folder(log_folder, backup_log_folder);
    }

    private static boolean copy_file(File source, File destination) {
        try {
            // REPLACE_EXISTING lets a repeated backup or restore overwrite the previous copy
            // instead of failing.
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies a file or a directory tree recursively. It returns false at the first entry that
     * fails, and entries copied before that stay in place.
     */
    private static boolean copy_folder(File source, File destination) {

        if (source.isFile()) {
            return copy_file(source, destination);
        }
        // For a directory, Files.copy creates only an empty directory at destination, which gives
        // the children a parent. Its result is not checked.
        copy_file(source, destination);

        File[] files = source.listFiles();
        // listFiles returns null on an I/O error. Both that case and an empty folder count as
        // success.
        if (files == null || files.length == 0) {
            return true;
        }

        for (File file : files) {
            File subfolder = new File(destination.getPath(), file.getName());

            boolean is_copied = copy_folder(file, subfolder);
            if (!is_copied) {
                return false;
            }
        }
        return true;
    }

    /**
     * Создание резервной копии настроечных файлов текущего АРМ
     */
    public static boolean create_settings_backup(PathCollection pathCollection) {
        File arm_folder = pathCollection.arm_folder_path;
        File settings_file = new File(arm_folder.getPath(), SETTINGS_FILE_NAME);

        // The copy goes straight into backup_folder, at the same path as backup_settings_file,
        // which restore_settings reads. backup_folder must already exist. No settings file means
        // there is nothing to back up, which counts as success.
        if (!settings_file.exists()) {
            return true;
        }
        File backup_settings_file = new File(pathCollection.backup_folder, SETTINGS_FILE_NAME);
        return copy_file(settings_file, backup_settings_file);
    }

    //endregion

    /**
     * Разархивирует скачанный zip-файл в папку ARM;
     *
     * @param pathCollection коллекция путей;
     * @return true - если удалось разархивировать, false - если не удалось разархивировать;
     */
    public static boolean restore_backup (PathCollection pathCollection) {
        File zip_file = pathCollection.download_file;
        File arm_folder = pathCollection.arm_folder_path;

        // Restores from download_file, not from backup_file, extracting into the ARM folder.
        Result unzip = ZipperController.unzip(zip_file, arm_folder);

        return unzip.result;
    }

    /**
     * Восстановление резервной копии логов текущего АРМ
     */
    public static boolean restore_logs(PathCollection pathCollection) {
        File backup_logs_folder = pathCollection.backup_logs_folder;
        File arm_folder = pathCollection.arm_folder_path;
        File restore_logs_folder = new File(arm_folder, LOG_FOLDER_NAME);

        // No backed-up logs means nothing to restore, which counts as success.
        if (!backup_logs_folder.exists()) {
            return true;
        }

        return copy_folder(backup_logs_folder, restore_logs_folder);
    }

    /**
     * Восстановление резервной копии настроечных файлов текущего АРМ
     */
    public static boolean restore_settings(PathCollection pathCollection) {
        File backup_settings_file = pathCollection.backup_settings_file;
        File arm_folder = pathCollection.arm_folder_path;
        File settings_file = new File(arm_folder, SETTINGS_FILE_NAME);

        // No backed-up settings file counts as success, and the current settings stay untouched.
        if (!backup_settings_file.exists()) {
            return true;
        }
        return copy_file(backup_settings_file, settings_file);
    }
}
