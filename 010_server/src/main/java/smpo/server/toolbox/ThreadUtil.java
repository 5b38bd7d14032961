/*
 * Reports JVM threads as JSON for monitoring. createThreadInfoJsonObject samples the total CPU
 * time of every live thread and gives each thread's time as a percentage of the sum over all
 * threads with positive time. It keeps only threads at or above a threshold, and the sampled
 * values sit in instance fields that each call rewrites. getThreadsInfo lists the name, state,
 * full stack, lock class and blocked time for up to a given number of threads with the highest
 * ids.
 */
package smpo.server.toolbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ThreadUtil {
    
    private Map<Long, Long> threadsCPU = new HashMap<>();
    /**
     * A one-element array so the lambda in createThreadInfoJsonObject can add into it.
     */
    private Long[] threadTimeSum = {0L};

    private long getThreadCPUUsage(Thread thread) {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        long threadCpuTime = threadMXBean.getThreadCpuTime(thread.getId());
        // ThreadMXBean reports nanoseconds, or -1 when unavailable. The time is cut down to
        // milliseconds, so 2,500,000 ns becomes 2.
        return (threadCpuTime == -1) ? -1 : threadCpuTime / 1000000;
    }

    private Double getThreadCPUUsagePercent(Thread thread) {
        if (threadsCPU.containsKey(thread.getId())) {
            Long cpuTime = threadsCPU.get(thread.getId());
            if (threadTimeSum[0] > 0) {
                // The percentage is a share of the summed CPU time, not of elapsed time. For
                // example, 30 ms out of a 120 ms sum gives 25.0.
                return (double) cpuTime / threadTimeSum[0] * 100;
            } else {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    private String getThreadCPUInfo(Double cpuPercent) {
        // Zero-pads to five characters with two decimals, so 3.5 becomes "03.50%" and 25.0 becomes
        // "25.00%".
        return (cpuPercent != Double.NaN && cpuPercent > 0) ? String.format("%05.2f%%", cpuPercent) : "?";
    }

    public JsonElement createThreadInfoJsonObject(double moreThenUsage) {
        
        Set<Thread> threads = Thread.getAllStackTraces().keySet();

        Thread[] threadsArray = threads.stream().toArray(Thread[]::new);
        // Cumulative CPU time since each thread started is used, so the percentages reflect whole
        // lifetimes rather than recent load.
        threadsCPU = Arrays.stream(threadsArray).collect(Collectors.toMap(Thread::getId, this::getThreadCPUUsage));
        // Reset before summing so the values from the previous call are not carried over. Entries
        // of -1 are kept out by the positive filter.
        threadTimeSum[0] = 0L;
        (threadsCPU.values().stream().filter((threadCPUUsage) -> (threadCPUUsage > 0))).forEach((threadCPUUsage) -> {
            threadTimeSum[0] += threadCPUUsage;
        });
        
        JsonObject threadInfoJsonObject = new JsonObject();
        JsonArray threadInfoJsonArray = new JsonArray();
        
        // Only threads with a positive percentage at or above moreThenUsage are added, each as id,
        // name, class and formatted cpuUsage.
        threads.stream().forEach(thread -> {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", thread.getId());
            jsonObject.addProperty("name", thread.getName());
            jsonObject.addProperty("class", thread.getClass().getName());
            Double cpuPercent = getThreadCPUUsagePercent(thread);
            if (cpuPercent != Double.NaN && cpuPercent > 0 ) {
                if (cpuPercent >= moreThenUsage) {
                    jsonObject.addProperty("cpuUsage", getThreadCPUInfo(cpuPercent));
                            threadInfoJsonArray.add(jsonObject);
                }
            }
        });
        
        return threadInfoJsonArray;
        
    }
    
    public static String getActiveThreadAmount() {
        return String.valueOf(ManagementFactory.getThreadMXBean().getThreadCount());
    }
    
    public static String getThreadsInfo(long amount) {
        
        JsonArray array = new JsonArray();
        long[] ids = ManagementFactory.getThreadMXBean().getAllThreadIds();
        // Thread ids are sorted and all but the last amount are skipped, keeping the highest ids.
        // For example, 40 ids with an amount of 10 skip 30; an amount of at least the count keeps
        // all. Integer.MAX_VALUE asks for the full stack depth.
        ThreadInfo[] threadInfos = ManagementFactory.getThreadMXBean().getThreadInfo(Arrays.stream(ids).sorted().skip((ids.length - amount) > 0 ? (ids.length - amount) : 0).toArray(), Integer.MAX_VALUE);
        Arrays.asList(threadInfos).forEach((info) -> {
            // threads that ended in the meantime have no info
            if (info == null) {
                return;
            }
            JsonObject threadObject = new JsonObject();
            StringBuilder builder = new StringBuilder();
            Arrays.stream(info.getStackTrace()).forEach((stackTraceElement) -> {
                builder.append(stackTraceElement.toString()).append(", ");
            });
            threadObject.addProperty("name", info.getThreadName());
            threadObject.addProperty("state", info.getThreadState().toString());
            threadObject.addProperty("stackTrace", builder.toString());
            // An empty string means the thread is not waiting on a lock.
            threadObject.addProperty("lockInfo", info.getLockInfo() == null ? "" : info.getLockInfo().getClassName());
            threadObject.addProperty("blockedTime", info.getBlockedTime());
            
            array.add(threadObject);
        });
        return array.toString();
    }
    
}
