package smpo.common.toolbox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * log4j loggers set up in code: each logger name writes to its own rolling file
 * &lt;log path&gt;/&lt;name&gt;.log; the context of each call goes to the "context" MDC key
 * (%X{context} in the pattern). Until initLogger is called, loggers write to the console.
 */
public class Log {

    private static boolean debugMode = true;
    private static String logPath = null;
    private static String logPattern = "%d [%5p] %X{context}: %m %n";
    private static long maxSize = 64000000L;
    private static int maxIndex = 3;
    private static volatile boolean initialized = false;

    static {
        Logger root = Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            root.addAppender(new ConsoleAppender(new PatternLayout("%d [%5p] %c %X{context}: %m %n"), ConsoleAppender.SYSTEM_ERR));
            root.setLevel(Level.INFO);
        }
    }

    public static Logger log(String name, Object context) {
        MDC.put("context", context == null ? "" : context.toString());
        Logger l = Logger.getLogger(name);
        if (initialized && l.getAppender(name) == null) {
            synchronized (Log.class) {
                if (l.getAppender(name) == null) {
                    try {
                        RollingFileAppender a = new RollingFileAppender(new PatternLayout(logPattern),
                                getLogPath() + File.separatorChar + name + ".log", true);
                        a.setName(name);
                        a.setEncoding("UTF-8");
                        a.setMaximumFileSize(maxSize);
                        a.setMaxBackupIndex(maxIndex);
                        l.addAppender(a);
                        l.setAdditivity(false);
                        l.setLevel(debugMode ? Level.DEBUG : Level.INFO);
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
        }
        return l;
    }

    private static String getLogPath() {
        return logPath != null ? logPath : Toolbox.getWorkingDir() + File.separatorChar + "logs";
    }

    /** From now on each logger writes to its file under the log path, with the set pattern and sizes. */
    public static synchronized void initLogger() {
        new File(getLogPath()).mkdirs();
        Logger.getRootLogger().setLevel(debugMode ? Level.DEBUG : Level.INFO);
        initialized = true;
    }

    /**
     * Moves the file &lt;log path&gt;/name, once it is larger than the maximum size, to name.1 (older
     * copies to .2 … up to the maximum index), leaving an empty file.
     */
    public static void rotate(String name) throws IOException {
        File f = new File(getLogPath(), name);
        if (!f.exists() || f.length() <= maxSize) return;
        for (int i = maxIndex - 1; i >= 1; i--) {
            File from = new File(f.getPath() + "." + i);
            if (from.exists()) Files.move(from.toPath(), new File(f.getPath() + "." + (i + 1)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (maxIndex >= 1) Files.copy(f.toPath(), new File(f.getPath() + ".1").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // truncated in place, so a stream still open on it (System.err) goes on writing into it
        new java.io.FileOutputStream(f).close();
    }

    public static void setServerDebugMode(boolean on) {
        debugMode = on;
    }

    public static void setServerDebugLogPath(String path) {
        logPath = path;
    }

    public static void setServerDebugLogPattern(String pattern) {
        logPattern = pattern;
    }

    public static void setServerDebugMaxSize(long size) {
        maxSize = size;
    }

    public static void setServerDebugMaxIndex(int index) {
        maxIndex = index;
    }
}
