/*
 * Background thread that batches log lines queued in eventList and appends them to a per-day text
 * file. Subclasses supply the file name prefix and add lines to eventList. run() wakes every
 * LOGGER_SLEEP_TIME ms, drains all queued lines and writes them as one newline-joined block.
 * Failures to create or write the file go to UnsavesExceptionLogs instead of being thrown.
 */
package dorneza.logger;

import branora.util.DateTimeFormatUtil;
import dorneza.util.LogInfoUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class BaseLogger extends Thread {

    /**
     * Pause in milliseconds between drain passes, so a queued line reaches disk about 0.8 s after
     * it is added, plus write time.
     */
    public static final int LOGGER_SLEEP_TIME = 800;

    private final Object lock = new Object();

    /**
     * A copy-on-write list lets producer threads add lines while the logger thread reads and
     * removes them, without a ConcurrentModificationException.
     */
    protected List<String> eventList = new CopyOnWriteArrayList<>();

    protected static String getCurrentTime(){
        return DateTimeFormatUtil.timeFirstFormat( Calendar.getInstance());
    }

    protected abstract String getFilePrefix();

    /**
     * Builds logs/<year-month>/<day-month>/<prefix>_t<day-month>.txt from the current calendar and
     * creates the folder tree as a side effect, so the folder exists when the path is returned.
     */
    public static String generateTodayFileName(String prefix) {
        String logFolderName =
                "logs" + File.separator + DateTimeFormatUtil.getYearAndMonth(Calendar.getInstance())
                        + File.separator + DateTimeFormatUtil.getDayAndMonth(Calendar.getInstance());
        String logFileName = prefix + "_t" + DateTimeFormatUtil.getDayAndMonth(Calendar.getInstance()) + ".txt";
        File fileLogFolder = new File( logFolderName);
        fileLogFolder.mkdirs(); //создание папки
        return logFolderName + File.separator + logFileName;
    }

    /**
     * Opens the file in append mode on each call, so earlier content is kept; returns false after
     * recording an IOException.
     */
    public static boolean writeToFile(File file, String text) {
        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file.getAbsolutePath(), true)))) {
            out.println(text);
            return true;
        } catch (IOException ex) {
            UnsavesExceptionLogs.getInstance().addException(ex);
            return false;
        }
    }

    /**
     * Removes as many head elements as the list held at the start of the call; lines added
     * meanwhile stay queued for the next pass. An empty list yields an empty string.
     */
    protected static String getJoinedAndClear(List<String> array){
        int count = array.size();
        List<String> taken = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            taken.add(array.remove(0));
        }
        return taken.stream().collect(Collectors.joining("\n"));
    }

    private boolean createFile(File fileEvents) {
        if (fileEvents == null)
            return false;
        File parentFile = fileEvents.getParentFile();
        if (parentFile == null)
            return false;

        if (!parentFile.exists())
            parentFile.mkdirs();

        try {
            fileEvents.createNewFile();
            return true;
        } catch (IOException ex) {
            try {
                UnsavesExceptionLogs.getInstance().addException(ex);
                // After createNewFile fails, a second try goes through LogInfoUtil, but the method
                // still returns false.
                LogInfoUtil.tryCreateEmptyFile(fileEvents.getParentFile(), fileEvents.getName(), false);
                return false;
            } catch (Exception e) {
                UnsavesExceptionLogs.getInstance().addException(e);
                return false;
            }
        }
    }

    private void processEvents() {
        if (!eventList.isEmpty()) {
            File fileEvents = new File(BaseLogger.generateTodayFileName(getFilePrefix()));
            if (!fileEvents.exists()) {
                try {
                    createFile(fileEvents);
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    UnsavesExceptionLogs.getInstance().addException(ex);
                }
            }

            synchronized (lock) {
                writeToFile(fileEvents, getJoinedAndClear(eventList));
            }
        }
    }

    /**
     * Loops until the thread is interrupted; an interrupt during sleep ends run() quietly, and
     * lines queued since the last pass are not written.
     */
    @Override
    public void run() {
        try {
            while (true) {
                processEvents();
                Thread.sleep(LOGGER_SLEEP_TIME);
            }
        } catch (InterruptedException e) {
        }
    }
}
