package update.update_controller.IO;

import java.io.File;

/**
 * Класс для отображения всплывающих окон с сообщениями для пользователя;
 */
public class ConsoleNotifications {

    /**
     * All three methods return at once and ignore their arguments, so callers get no visible
     * output.
     */
    public static void showFailNotification (String action, String text) {
        return;
    }
    public static void showWarningWithOpenFolderDialog (String step, String text, File folder) {
        return;
    }
    public static void showCloseARmNotification () {
        return;
    }
}
