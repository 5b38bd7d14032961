/*
 * Runs the install and update sequences over a PathCollection. An update backs up the current ARM
 * folder, logs and settings. It then downloads the version zip from the server through
 * SocketController, unpacks it into the ARM folder and restores logs and settings. Finally it
 * opens the ARM folder. A failed backup or unzip shows a notification and throws RuntimeException,
 * which stops all later steps. A failed restore only shows a warning with the backup location.
 */
package update.update_controller;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import update.update_controller.IO.ArmRunner;
import update.update_controller.IO.BackupController;
import update.update_controller.IO.ConsoleNotifications;
import update.update_controller.IO.FileSaver;
import update.update_controller.IO.PathCollection;
import update.update_controller.IO.ZipperController;

import updater.AnswerParser;
import updater.RequestGenerator;

public class UpdateController {

    /**
     * The version is placed between a fixed prefix and ".zip", so "2.1" ends in ".2.1.zip".
     */
    public static String get_full_zip_file_name(String version) {
        return "Upiter8." + version + ".zip";
    }

    /**
     * Sends one download request and reads one reply holding the file bytes, then saves them under
     * download_file's name in download_folder. An IOException is wrapped in RuntimeException and a
     * NullPointerException is rethrown; both abort the caller before unzipping.
     */
    private static void download_zip_file(PathCollection pathCollection) {
        try {
            SocketController.getInstance().send_data(RequestGenerator.download_version_json(pathCollection.version).toString());
            String data = SocketController.getInstance().read_data();
            JsonObject answer_json = AnswerParser.convert_to_JSON(data);
            byte[] file_data = AnswerParser.get_file_from_answer(answer_json);
            FileSaver.save_file(pathCollection.download_file.getName(), pathCollection.download_folder, file_data);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Day-first pattern with dots and an underscore, containing no colon or slash.
     */
    public static String dateFirstFormat(Calendar calendar) {
        SimpleDateFormat time_format = new SimpleDateFormat("dd.MM.yyyy_HH.mm.ss");
        return time_format.format(calendar.getTime());
    }

    /**
     * The old backup is deleted first, and failing that stops everything. If the ARM folder does
     * not exist, the copy steps are skipped and success is returned. Otherwise the folder, logs
     * and settings are copied in that order, and the first failure returns its message.
     */
    private static Result create_backup(PathCollection pathCollection) {
        boolean delete_old_backup = BackupController.delete_old_backup(pathCollection);
        if(!delete_old_backup){
            return Result.FailResult("Не удалось удалить папку бекапа.");
        }
        File jar_folder = pathCollection.arm_folder_path;
        if (jar_folder.exists()) {
            File date_backup_folder = pathCollection.backup_folder;
            BackupController.create_folder(date_backup_folder);

            boolean create_folder_backup = BackupController.create_folder_backup(jar_folder, date_backup_folder);
            if (!create_folder_backup) {
                return Result.FailResult("Не удалось создать бекап");
            }

            boolean log_backup = BackupController.create_log_backup(pathCollection);
            if (!log_backup) {
                return Result.FailResult("Не удалось создать бекап логов");
            }
            boolean user_settings = BackupController.create_settings_backup(pathCollection);
            if (!user_settings) {
                return Result.FailResult("Не удалось создать бекап пользовательских настроек");
            }
        }
        return Result.SuccessResult();
    }

    private static Result unzip_download_version(PathCollection pathCollection) {
        File arm_folder = pathCollection.arm_folder_path;
        File zip_file = pathCollection.download_file;
        return ZipperController.unzip(zip_file, arm_folder);
    }

    /**
     * Fresh install: there is no backup or restore, and the ARM folder from the default collection
     * is replaced by install_path before downloading. Download errors propagate as exceptions.
     */
    public static void start_install(String version, String install_path) {
        UpdateAction download_action = new UpdateAction("Загрузка новой версии");
        UpdateAction unzip_new_version_action = new UpdateAction("Распаковка новой версии");
        PathCollection pathCollection = PathCollection.generateCollection(version);
        pathCollection.arm_folder_path = new File(install_path);
        download_action.setStatus(UpdateAction.Status.RUNNING);
        download_zip_file(pathCollection);

        unzip_new_version_action.setStatus(UpdateAction.Status.RUNNING);
        Result unzip_result = unzip_download_version(pathCollection);
        if (!unzip_result.result) {
            ConsoleNotifications.showFailNotification(unzip_new_version_action.getAction_text(), unzip_result.result_text);
            throw new RuntimeException(unzip_result.result_text);
        }
    }

    public static void start_update(PathCollection pathCollection) {
        SettingsController.getInstance().print_settings();

        UpdateAction backup_action = new UpdateAction("Создание бекапа");
        UpdateAction download_action = new UpdateAction("Загрузка новой версии");
        UpdateAction unzip_new_version_action = new UpdateAction("Распаковка новой версии");
        UpdateAction restore_user_file_action = new UpdateAction("Восстановление пользовательских файлов");

        // The user is told to close the ARM before any file is touched.
        ConsoleNotifications.showCloseARmNotification();
        UpdateAction[] actions = new UpdateAction[]{backup_action, download_action, unzip_new_version_action, restore_user_file_action};

        backup_action.setStatus(UpdateAction.Status.RUNNING);

        Result backup_result = create_backup(pathCollection);
        if (!backup_result.result) {
            ConsoleNotifications.showFailNotification(backup_action.getAction_text(), backup_result.result_text);
            throw new RuntimeException(backup_result.result_text);
        }

        download_action.setStatus(UpdateAction.Status.RUNNING);


        // Download errors propagate as exceptions, and by this point the backup has already been
        // written.
        download_zip_file(pathCollection);
        unzip_new_version_action.setStatus(UpdateAction.Status.RUNNING);
        Result unzip_result = unzip_download_version(pathCollection);
        if (!unzip_result.result) {
            ConsoleNotifications.showFailNotification(unzip_new_version_action.getAction_text(), unzip_result.result_text);
            throw new RuntimeException(unzip_result.result_text);
        }

        restore_user_file_action.setStatus(UpdateAction.Status.RUNNING);
        // Restore failures do not abort: the new version stays installed, and the user is shown
        // where the backed-up logs or settings are.
        boolean restore_logs = BackupController.restore_logs(pathCollection);

        if (!restore_logs) {
            File backup_folder = pathCollection.backup_folder;
            String messageLog = "Не удалось скопировать логи прошлой версии АРМа. Вы можете скопировать их самостоятельно, они доступны по пути: " + pathCollection.backup_logs_folder.getPath();
            ConsoleNotifications.showWarningWithOpenFolderDialog(restore_user_file_action.getAction_text(), messageLog, backup_folder);
        }

        boolean restore_settings = BackupController.restore_settings(pathCollection);

        if (!restore_settings) {
            File backup_folder = pathCollection.backup_folder;
            String messageLog = "Не удалось скопировать пользовательские настройки прошлой версии АРМа. Они доступны по пути: " + pathCollection.backup_settings_file.getPath();
            ConsoleNotifications.showWarningWithOpenFolderDialog(restore_user_file_action.getAction_text(), messageLog, backup_folder);
        }
        // Runs only after every earlier step has returned without throwing.
        ArmRunner.open_ARM_folder();
    }


}
