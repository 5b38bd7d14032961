package update.update_controller.IO;

/**
 * Класс для определения ОС, на которой запущена программа.
 */
public class OSResolver {

    //region Публичные методы

    /**
     * Возвращает имя текущей ОС;
     */
    public static String getOSName () {
        // Lower-cased so the checks below match regardless of case; for example, "Windows 10"
        // becomes "windows 10".
        return System.getProperty("os.name").toLowerCase();
    }

    /**
     * Проверяет, запущена ли программа на ОС Windows;
     */
    public static boolean isOSWindows () {
        return getOSName().contains("win");
    }

    /**
     * Проверяет, запущена ли программа на ОС Linux;
     */
    public static boolean isOSLinux () {
        String osName = getOSName();
        // Any name containing "nix" matches as well as "linux".
        return osName.contains("nix") || osName.contains("linux");
    }

    /**
     * Проверяет, запущена ли программа на ОС Mac;
     */
    public static boolean isOSMac () {
        return getOSName().contains("mac");
    }

    //endregion

}
