/*
 * Keeps a bounded, in-memory list of timestamped log-write errors behind one shared instance.
 * Adding and reading are both synchronized on that instance.
 */
package dorneza.logger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import branora.util.DateTimeFormatUtil;

/**
 * Errors met while writing log files, kept in memory (the last 100) so /unsaved can show them.
 */
public class UnsavesExceptionLogs {

    private static final int MAX_SIZE = 100;

    private static final UnsavesExceptionLogs INSTANCE = new UnsavesExceptionLogs();

    private final LinkedList<String> exceptions = new LinkedList<>();

    public static UnsavesExceptionLogs getInstance() {
        return INSTANCE;
    }

    public synchronized void addException(Exception exception) {
        // The oldest entry is dropped before adding, so the list never exceeds MAX_SIZE. For
        // example, the 101st error removes the first one.
        if (exceptions.size() >= MAX_SIZE) {
            exceptions.removeFirst();
        }
        exceptions.add(DateTimeFormatUtil.timeFirstFormat(new Timestamp(System.currentTimeMillis())) + "\t" + exception);
    }

    public synchronized List<String> getExceptions() {
        // Returns a snapshot copy, so callers can iterate without holding the lock.
        return new ArrayList<>(exceptions);
    }
}
