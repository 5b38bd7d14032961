package update.update_controller.IO;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class ArmRunner {

    /**
     * Запускает ARM с помощью Runtime.exec;
     *
     * @return true - если удалось запустить ARM, false - если не удалось запустить;
     */
    public static boolean start_ARM () {
        try {
            String arm_file_path = PathResolver.get_ARM_file().getPath();
            // Starts a separate JVM through "java" found on the PATH. exec does not wait for it,
            // so true means only that the process was launched, not that ARM ran.
            Runtime.getRuntime().exec(new String[] {"java", "-jar", arm_file_path});
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Открывает папку с файлом ARM;
     */
    public static void open_ARM_folder () {
        // Without desktop support nothing happens. A folder that does not exist is skipped the
        // same way, with no report to the caller.
        if (Desktop.isDesktopSupported()) {
            try {
                File arm_folder = PathResolver.get_ARM_folder();
                if (arm_folder.exists())
                    Desktop.getDesktop().open(arm_folder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Открывает заданную папку;
     *
     * @param folder папка;
     */
    public static void open_folder (File folder) {
        if (Desktop.isDesktopSupported()) {
            try {
                if (folder.exists())
                    Desktop.getDesktop().open(folder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
