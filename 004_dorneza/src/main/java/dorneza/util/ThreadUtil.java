package dorneza.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class ThreadUtil {

    /**
     * True when the thread's name or state contains the text, ignoring case.
     */
    public static boolean isThreadInFilter(Thread thread, String filterText) {
        String filter = filterText.toLowerCase();
        return thread.getName().toLowerCase().contains(filter)
                || thread.getState().name().toLowerCase().contains(filter);
    }

    /**
     * CPU time of the thread in nanoseconds, or -1 when it is not available.
     */
    public static long getThreadCPUUsage(Thread thread) {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        if (!threadMXBean.isThreadCpuTimeSupported()) {
            return -1;
        }
        return threadMXBean.getThreadCpuTime(thread.getId());
    }
}
