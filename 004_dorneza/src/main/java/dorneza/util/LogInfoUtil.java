package dorneza.util;

import dorneza.logger.BaseLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Checks of the log folders for the self-test page: "logs" in the working directory, and the
 * folder of today's modem data logs inside it.
 */
public class LogInfoUtil {

    private static final String LOG_FOLDER = "logs";

    public static String getLogFolderSize() {
        File folder = new File(LOG_FOLDER);
        if (!folder.exists()) {
            return "no folder";
        }
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            long size = files.map(Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
            return MemoryUtil.calcMemoryInfo(size);
        } catch (IOException ex) {
            return ex.toString();
        }
    }

    public static boolean hasAccessToCommonLogFolder() {
        return tryCreateEmptyFile(new File(LOG_FOLDER), "access_check.tmp", true);
    }

    public static boolean hasAccessToReceiveDataLogFolder() {
        File todayFolder = new File(BaseLogger.generateTodayFileName("access_check")).getParentFile();
        return tryCreateEmptyFile(todayFolder, "access_check.tmp", true);
    }

    /**
     * Creates the folder and an empty file in it; removes the file again when deleteAfter is set.
     *
     * @return true when the file could be created (or already existed)
     */
    public static boolean tryCreateEmptyFile(File folder, String fileName, boolean deleteAfter) {
        try {
            folder.mkdirs();
            File file = new File(folder, fileName);
            boolean created = file.createNewFile() || file.exists();
            if (deleteAfter) {
                file.delete();
            }
            return created;
        } catch (IOException | SecurityException ex) {
            return false;
        }
    }
}
