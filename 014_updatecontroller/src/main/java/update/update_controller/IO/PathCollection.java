package update.update_controller.IO;

import java.io.File;
import java.util.Calendar;

import update.update_controller.UpdateController;

/**
 * Класс-коллекция путей для файлов, использующихся при установке обновления;
 */
public class PathCollection {

    //region Поля

    /**
     * Пути для файлов клиента;
     */
    public File arm_file_path, arm_folder_path;

    /**
     * Путь для папки скачанных файлов;
     */
    public File download_folder;

    /**
     * Путь для скачанного файла обновления;
     */
    public File download_file;
    /**
     * Путь для папки и файла бекапа;
     */
    public File backup_folder, backup_file;

    /**
     * Путь для бекапа логов
     */
    public File backup_logs_folder;

    /**
     * Path of the settings file copy inside the dated backup folder.
     */
    public File backup_settings_file;

    /**
     * Версия клиента;
     */
    public String version;

    //endregion

    //region Статические методы, возвращающие коллекцию путей для файлов

    /**
     * Создает коллекцию путей для текущей версии ARM;
     *
     * @param version версия клиента, консоли;
     * @return коллекция путей;
     */
    public static PathCollection generateCollection (String version) {
        // updater_folder here is already ".../download", so downloads go to
        // ".../download/download" and backups to ".../download/<date>".
        return generateCollection(version, PathResolver.get_download_folder());
    }

    public static PathCollection generateCollection (String version, File updater_folder) {
        // The ARM jar path comes from the settings, not from the running jar.
        File arm_file = PathResolver.get_ARM_file();
        return generateCollection(version, arm_file, updater_folder);
    }

    /**
     * Создает коллекцию путей для файлов, использующихся при загрузке обновления;
     *
     * @param version версия клиента, консоли;
     * @return коллекция путей;
     */
    public static PathCollection generateCollection (String version, File jar_file, File updater_folder) {

        PathCollection pathCollection = new PathCollection();
        pathCollection.version = version;
        // The date is read once, so all backup paths share one dated folder. A collection built on
        // a later day points to a different backup folder, so backup and restore must use the same
        // collection.
        Calendar now = Calendar.getInstance();
        // Папка бекапа называется по текущей дате
        String date_backup_folder_name = UpdateController.dateFirstFormat(now) + File.separator;

        //Расположение файлов ARM;
        pathCollection.arm_file_path = jar_file;
        // The parent of the jar; a bare file name resolves against the working directory.
        pathCollection.arm_folder_path = jar_file.getAbsoluteFile().getParentFile();

        pathCollection.download_folder = new File(updater_folder, "download");

        // The archive file name is derived from version.
        pathCollection.download_file = new File(pathCollection.download_folder, UpdateController.get_full_zip_file_name(version));

        // File drops the trailing separator, so this is a plain folder path.
        pathCollection.backup_folder = new File(updater_folder, date_backup_folder_name);
        pathCollection.backup_file = new File(pathCollection.backup_folder, BackupController.BACKUP_FILE_NAME);

        pathCollection.backup_logs_folder = new File(pathCollection.backup_folder, BackupController.LOG_FOLDER_NAME);

        pathCollection.backup_settings_file = new File(pathCollection.backup_folder, BackupController.SETTINGS_FILE_NAME);


        return pathCollection;
    }

    //endregion
}
