/*
 * Reports the JVM's threads as JSON for an HTTP request. myHandle reads the filterCpuUsage,
 * onlyStat and hideStacktrace query parameters and passes them to getThreadsInfo. That method
 * snapshots all live threads, refreshes the per-thread CPU table, and always emits totals, sender
 * and receiver counts, and process and system CPU load. Unless onlyStat is true it adds a
 * "threads" array, filtered by minimum CPU share, sorted by the comparator and rendered per
 * thread. The CPU table (threadsCPU and threadTimeSum) is instance state rewritten on each request
 * and read by the percent, formatting and sorting helpers, so updateThreadTable must run before
 * them.
 */
package dorneza.http_server.handlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.management.OperatingSystemMXBean;
import com.sun.net.httpserver.HttpExchange;

import dorneza.http_server.handlers.meta_info.HandlerMetaInfo;
import dorneza.util.ThreadUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ThreadInfoHandler extends BaseHttpHandler {
    private static final String FILTER_CPU_USAGE_KEY = "filterCpuUsage";
    private static final String HIDE_STACKTRACE_KEY = "hideStacktrace";
    private static final String ONLY_STAT_KEY = "onlyStat";

    /**
     * процессорное время потоков по id потока
     */
    private Map<Long, Long> threadsCPU = new HashMap<>();

    /**
     * сумма cpu время всех потоков
     */
    private Long[] threadTimeSum = {0L};

    /**
     * Rebuilds the CPU table from a fresh thread snapshot: an empty searchText keeps every thread,
     * otherwise ThreadUtil.isThreadInFilter decides. The map is replaced, not merged, so threads
     * from earlier requests drop out, and Collectors.toMap throws if two entries share an id. The
     * sum counts only positive readings, so a thread reporting zero or less stays in the map but
     * does not grow the total.
     */
    private void updateThreadTable(String searchText) {

        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        Thread[] threadsArray = threads.stream()
                .filter(thread -> searchText.isEmpty() || ThreadUtil.isThreadInFilter(thread, searchText))
                .toArray(Thread[]::new);

        threadsCPU =
                Arrays.stream(threadsArray)
                        .collect(Collectors.toMap(Thread::getId, ThreadUtil::getThreadCPUUsage));

        // суммируем процессорное время всех потоков
        threadTimeSum[0] = 0L;

        threadsCPU.values().stream()
                .filter(threadCPUUsage -> threadCPUUsage > 0)
                .forEach(threadCPUUsage -> threadTimeSum[0] += threadCPUUsage);

    }

    /**
     * Gives the thread's share of the summed CPU time in percent, with a thread absent from the
     * table counting as 0; for example 250 of a 1000 sum gives 25.0. When the sum is 0 every
     * thread gets 0, which avoids dividing by zero.
     */
    private double getCpuTimePercent(Thread thread) {
        Long cpuTime = threadsCPU.getOrDefault(thread.getId(), 0L);

        if (threadTimeSum[0] > 0) {
            return (double) cpuTime / threadTimeSum[0] * 100;
        }

        return 0;
    }

    private String getThreadCPUInfo(Thread thread) {

        // считаем для потока в процентах загрузку
        if (threadsCPU.containsKey(thread.getId())) {
            double cpuTimeThreadPercent = getCpuTimePercent(thread);
            // Zero-padded to width 5 with two decimals, so 5.5 becomes "05.50%" and 25.0 becomes
            // "25.00%".
            return String.format("%05.2f%%", cpuTimeThreadPercent);
        } else {
            // "-" marks a thread with no table entry, as distinct from a measured "00.00%".
            return "-";
        }

    }

    public static String getThreadDaemonDescription(Thread thread) {
        if (thread.isDaemon()) {
            return "daemon";
        } else {
            return "thread";
        }
    }

    /**
     * Возвращает процент загрузки текущего процесса. 100 - это максимум.
     */
    public static double getProcessCPULoad() {
        OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

        // getProcessCpuLoad returns a fraction from 0.0 to 1.0, scaled here to a rounded whole
        // percent, e.g. 0.237 gives 24; the negative value the bean returns when the load is
        // unavailable stays negative.
        return Math.round(osBean.getProcessCpuLoad() * 100);
    }

    /**
     * Возвращает процент загрузки процессора. 100 - это максимум.
     */
    public static double getSystemCPULoad() {
        OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

        // Same scaling as getProcessCPULoad, applied to the whole system's load: 0.5 gives 50.
        return Math.round(osBean.getSystemCpuLoad() * 100);
    }

    /**
     * Orders threads that have a CPU table entry first, by descending CPU time, then threads
     * without an entry by ascending id, with nulls last. A thread present in the listed snapshot
     * but missing from the table's own snapshot, such as one that ended in between, lands in the
     * tail group. The result depends on threadsCPU, so it must be used after the table is
     * refreshed.
     */
    private Comparator<Thread> getThreadComparator() {
        return (thread1, thread2) -> {
            // Проверяем, являются ли оба потока null
            boolean t1Null = (thread1 == null);
            boolean t2Null = (thread2 == null);

            if (t1Null && t2Null) {
                return 0; // если оба null, считаем, что они равны
            } else if (t1Null) {
                return 1; // null потоки отправляются в конец списка
            } else if (t2Null) {
                return -1; // поток не null отправляется в начало списка
            }

            // Проверяем, содержится ли id потока в CPU usage map
            boolean hasCPUInfoThread1 = threadsCPU.containsKey(thread1.getId());
            boolean hasCPUInfoThread2 = threadsCPU.containsKey(thread2.getId());

            if (hasCPUInfoThread1 && hasCPUInfoThread2) {
                // Если оба потока содержатся в CPU usage map, сравниваем их по времени работы процессора
                long cpuUsage1 = threadsCPU.getOrDefault(thread1.getId(), 0L);
                long cpuUsage2 = threadsCPU.getOrDefault(thread2.getId(), 0L);
                // Arguments are reversed so larger CPU time sorts first: 900 against 300 puts the
                // 900 thread ahead.
                return Long.compare(cpuUsage2, cpuUsage1); // в порядке убывания
            } else if (hasCPUInfoThread1) {
                // Если только первый поток содержится в CPU usage map, он должен быть в начале списка
                return -1;
            } else if (hasCPUInfoThread2) {
                // Если только второй поток содержится в CPU usage map, он должен быть в начале списка
                return 1;
            } else {
                // Если ни один из потоков не содержится в CPU usage map, сравниваем их по ID
                return Long.compare(thread1.getId(), thread2.getId());
            }
        };
    }

    private Thread[] getThreads() {
        // getAllStackTraces covers the threads live at the moment of the call, so this snapshot
        // can differ from the one updateThreadTable takes.
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();


        return threadSet.toArray(new Thread[threadSet.size()]);
    }

    private static JsonArray getThreadStackTrace(Thread thread) {
        StackTraceElement[] stackTrace = thread.getStackTrace();

        JsonArray jsonArray = new JsonArray();
        Arrays.asList(stackTrace).forEach(t -> {
            String info = "f: " + t.getFileName() + ", c: " + t.getClassName() + " l: " + t.getLineNumber() + ", m: " + t.getMethodName();
            new JsonPrimitive(info);
        });

        return jsonArray;

    }

    /**
     * Emits one object per frame, top of the stack first, with "#" as its 1-based position; a
     * frame without a file name gets a JSON null for "file".
     */
    private JsonArray getStackTrace(Thread thread) {
        StackTraceElement[] stackTrace = thread.getStackTrace();
        JsonArray stackTraceJsonArray = new JsonArray();
        int order = 1;
        for (StackTraceElement ste : stackTrace) {
            JsonObject steObject = new JsonObject();
            steObject.addProperty("method", ste.getMethodName());
            steObject.addProperty("line", ste.getLineNumber());
            steObject.addProperty("class", ste.getClassName());
            steObject.addProperty("file", ste.getFileName());
            steObject.addProperty("#", order);
            stackTraceJsonArray.add(steObject);
            order++;
        }
        return stackTraceJsonArray;
    }

    private String getThreadGroupInfo(Thread thread) {

        // A null thread, or one whose group is null as getThreadGroup reports for a terminated
        // thread, yields an empty string.
        if (thread != null && thread.getThreadGroup() != null) {
            ThreadGroup threadGroup = thread.getThreadGroup();
            return threadGroup.getName();
        }
        return "";
    }

    /**
     * A null thread yields an empty object. "cpuUsage" holds the formatted string from
     * getThreadCPUInfo rather than a number, and "stackTrace" is present only when hideStacktrace
     * is false.
     */
    private JsonObject getThreadJson(Thread thread, boolean hideStacktrace) {
        JsonObject jsonObject = new JsonObject();

        if (thread != null) {
            jsonObject.addProperty("id", thread.getId());
            jsonObject.addProperty("name", thread.getName());
            jsonObject.addProperty("state", thread.getState().name());
            jsonObject.addProperty("cpuUsage", getThreadCPUInfo(thread));
            jsonObject.addProperty("class", thread.getClass().getName());
            jsonObject.addProperty("alive", thread.isAlive());
            jsonObject.addProperty("thread_group", getThreadGroupInfo(thread));
            jsonObject.addProperty("daemon", getThreadDaemonDescription(thread));

            if (!hideStacktrace) {
                jsonObject.add("stackTrace", getStackTrace(thread));
            }

            thread.getStackTrace();

        }
        return jsonObject;
    }

    private long getReceiverThreadCount(Thread[] threads) {
        // Counting is by name prefix alone, so any thread whose name begins with "rawATReceiver"
        // is included; getSenderThreadCount does the same with "rawATSender".
        return Stream.of(threads)
                .filter(t -> t.getName().startsWith("rawATReceiver"))
                .count();
    }

    private long getSenderThreadCount(Thread[] threads) {
        return Stream.of(threads)
                .filter(t -> t.getName().startsWith("rawATSender"))
                .count();
    }

    /**
     * The thread list is taken before the CPU table is refreshed with an empty filter, so the
     * table covers all threads. "total" is the snapshot size, while "active" is
     * Thread.activeCount(), an estimate limited to the calling thread's group, so the two can
     * differ.
     */
    private String getThreadsInfo(Double filterMinCPU, boolean onlyStat, boolean hideStacktrace) {
        Thread[] threads = getThreads();

        updateThreadTable("");

        int activeThreads = Thread.activeCount();

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("total", threads.length);
        jsonObject.addProperty("active", activeThreads);
        jsonObject.addProperty("senders", getSenderThreadCount(threads));
        jsonObject.addProperty("receivers", getReceiverThreadCount(threads));

        jsonObject.addProperty("processCPUUsage", getProcessCPULoad());
        jsonObject.addProperty("systemCPUUsage", getSystemCPULoad());


        if (!onlyStat) {
            JsonArray threadsJsonArray = new JsonArray();

            // Threads without a table entry score 0 percent in the filter, so they pass only when
            // filterMinCPU is 0 or below; the default 0 keeps every non-null thread before the
            // comparator orders them.
            Arrays.stream(threads)
                    .filter(Objects::nonNull)
                    .filter(thread -> getCpuTimePercent(thread) >= filterMinCPU)
                    .sorted(getThreadComparator())
                    .map(thread -> getThreadJson(thread, hideStacktrace))
                    .forEach(threadsJsonArray::add);

            jsonObject.add("threads", threadsJsonArray);
        }
        return jsonObject.toString();
    }

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {

        Map<String, String> params = queryToMap(httpExchange.getRequestURI().getQuery());

        // The default 0 admits every thread; a non-numeric value makes Double.parseDouble throw
        // NumberFormatException.
        Double cpuUsageMin = 0d;
        if (params.containsKey(FILTER_CPU_USAGE_KEY)) {
            String cpuUsageMinText = params.get(FILTER_CPU_USAGE_KEY);
            cpuUsageMin = Double.parseDouble(cpuUsageMinText);
        }

        boolean onlyStat = false;
        if (params.containsKey(ONLY_STAT_KEY)) {
            // Boolean.parseBoolean yields true only for "true" in any letter case; any other
            // value, such as "1", means false.
            onlyStat = Boolean.parseBoolean(params.get(ONLY_STAT_KEY));
        }

        boolean hideStacktrace = false;
        if (params.containsKey(HIDE_STACKTRACE_KEY)) {
            hideStacktrace = Boolean.parseBoolean(params.get(HIDE_STACKTRACE_KEY));
        }

        writeAnswer(httpExchange, getThreadsInfo(cpuUsageMin, onlyStat, hideStacktrace));

    }

    @Override
    public HandlerMetaInfo[] getHandlersParams() {
        // Advertises the three query keys myHandle accepts.
        return new HandlerMetaInfo[]{
                new HandlerMetaInfo(ONLY_STAT_KEY),
                new HandlerMetaInfo(FILTER_CPU_USAGE_KEY),
                new HandlerMetaInfo(HIDE_STACKTRACE_KEY),
        };
    }
}
