/*
 * A shared logger, reached through a single eagerly created instance. Besides the event and
 * exception methods, it formats download records as tab-separated lines and appends them to
 * updateEvents.txt in a given folder.
 */
package updater;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventLogger {

    private static final String dateTimePattern = "HH:mm:ss   dd.MM.yyyy:";

    private static EventLogger ourInstance = new EventLogger();

    public static EventLogger getInstance() {
        return ourInstance;
    }

    private EventLogger() {

    }

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe, and
     * several connection threads may ask for timestamps at once. The pattern puts the time first,
     * then day, month and year, and ends with a colon.
     */
    public static String getTimestamp() {
        return new SimpleDateFormat(dateTimePattern).format(Calendar.getInstance().getTime());
    }

    public void logEvent(String log_text) {
    }

    public void logException(String class_name, String function_name, Exception e) {
        String exception_text = "c: " + class_name + "; f:" + function_name + "; e:" + e.toString();
    }

    public void logExceptionWithStackTrace(String class_name, String function_name, Exception e) {
        String exception_text = "c: " + class_name + "; f:" + function_name + "; e:" + e.toString();
    }

    public static final String UPDATE_EVENTS_FILE = "updateEvents.txt";

    /**
     * The fields are joined by tabs in the order date, ip, version, and each record becomes one
     * line when written.
     */
    public static String prepareLogEvent(String date, String ip, String version) {
        return String.format("%s\t%s\t%s", date, ip, version);
    }

    /**
     * Creates the folder if needed and skips the record without a message when that fails. The
     * writer opens in append mode, so earlier records are kept. An IOException is passed to
     * logExceptionWithStackTrace instead of being thrown.
     */
    public void writeEventToFile(String save_path, String log_event) {
        try {

            File dist_folder = new File(save_path);

            if (!dist_folder.exists()) {
                boolean mkdirs = dist_folder.mkdirs();
                if (!mkdirs) {
                    return;
                }
            }

            File logFile = new File(dist_folder, UPDATE_EVENTS_FILE);

            try (FileWriter fw = new FileWriter(logFile.getAbsolutePath(), true)) {
                fw.write(log_event + "\n");
            }
        } catch (IOException ioe) {
            logExceptionWithStackTrace(EventLogger.class.getName(), "writeEventToFile", ioe);
        }
    }

}
