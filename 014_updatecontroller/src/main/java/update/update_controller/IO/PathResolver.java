package update.update_controller.IO;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import update.update_controller.SettingsController;

/**
 * Класс-утилита для определения пути АРМ при обновлении;
 */
public class PathResolver {

    //region Методы

    /**
     * Возвращает путь до папки ARM;
     *
     * @return путь до папки ARM;
     */
    public static File get_ARM_folder() {
        // The parent of the configured jar path, matching arm_folder_path in PathCollection.
        String path = SettingsController.getInstance().get_arm_path();
        return new File(path).getAbsoluteFile().getParentFile();
    }

    /**
     * Возвращает путь до jar-файла ARM;
     *
     * @return путь до jar-файла ARM;
     */
    public static File get_ARM_file() {
        String path = SettingsController.getInstance().get_arm_path();
        return new File(path);
    }

    /**
     * Возвращает путь до каталога, в котором
     * находится исполняемый файл
     */
    private static File get_current_path() {

        String decoded_path = null;
        // Location of the running jar or classes directory. It is URL-encoded, so spaces appear as
        // %20.
        String path = PathResolver.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            // For example, "/opt/my%20app/u.jar" gives the parent "/opt/my app". URLDecoder also
            // turns '+' into a space.
            decoded_path = URLDecoder.decode(path, "UTF-8");
            return new File(decoded_path).getParentFile();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new File(path).getParentFile();
        }
    }

    /**
     * Возвращает путь до папки для хранения скачанных файлов
     * рядом с исполняемым файлом
     */
    public static File get_download_folder() {

        File current_path = get_current_path();

        return new File(current_path, "download");
    }

    /**
     * Возвращает путь до папки для хранения backup
     * рядом с исполняемым файлом
     */
    public static File get_backup_folder() {

        File current_path = get_current_path();
        return new File(current_path, "backup");
    }

    /**
     * Возвращает путь по умолчанию для jar-файла FX клиента.
     *
     * @return путь до jar-файла ARM;
     */
    public static String getDefaultArmPath() {
        String armFolder = getDefaultArmFolder();
        String jarName = "branora.jar";

        return armFolder + File.separator + jarName;
    }

    /**
     * Возвращает путь по умолчанию для папки с файлами FX клиента.
     *
     * @return путь до папки ARM;
     */
    public static String getDefaultArmFolder() {
        // The working directory's parent. For example, working directory "/opt/app/updater" gives
        // "/opt/app" and jar "/opt/app/branora.jar". At the filesystem root getParentFile is null
        // and this throws NullPointerException.
        File currentFolder = new File("").getAbsoluteFile();
        File armFolder = currentFolder.getParentFile();
        return armFolder.getAbsolutePath();
    }

    //endregion
}
