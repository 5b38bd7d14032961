/*
 * Eager singleton offering event hooks for a downloaded file, a zipped file and a zipped folder;
 * calls return without recording anything.
 */
package update.update_controller;

//TODO подключить логгер для логов событий

public class EventLogger {
    private static EventLogger ourInstance = new EventLogger();

    public static EventLogger getInstance() {
        return ourInstance;
    }

    private EventLogger() {
    }

    public void log_download_file(String file_name) {

    }

    public void log_zip_file(String file_name) {

    }

    public void log_zip_folder(String folder_name) {

    }
}
