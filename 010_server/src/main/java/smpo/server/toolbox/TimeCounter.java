/*
 * Acts as a static stopwatch: a start call stores the time, and the matching end call records the
 * difference. It keeps the last 1000 differences and prints the total count, their average and the
 * latest difference. The MS and NS pairs share startTime, so each start must be paired with the
 * end of the same unit.
 */
package smpo.server.toolbox;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.stream.Collectors;

public class TimeCounter {
    
    private static long counter = 0;
    private static long startTime = 0;
    private static long endTime = 0;

    private static final int limit = 1000;
    private static final Deque<Long> deque = new ArrayDeque<>(limit);
            
    public static void setStartTimeMS() {
        startTime = System.currentTimeMillis();
    }
    
    public static void handleAndPrintResultsMS() {
        endTime = System.currentTimeMillis();
        addToDeque();
        System.out.println(counter + " : " + getAverageTime() + " : " + getDifference());
    }
    
    public static void setStartTimeNS() {
        startTime = System.nanoTime();
    }
    
    public static void handleAndPrintResultsNS() {
        endTime = System.nanoTime();
        addToDeque();
        System.out.println(counter + " : " + getAverageTime() + " : " + getDifference());
    }
    
    private static long getDifference() {
        return endTime-startTime;
    }
    
    /**
     * Drops the oldest entry once the deque passes 1000, so the average covers at most the last
     * 1000 intervals, while counter counts all of them.
     */
    private static void addToDeque() {
        deque.offerLast(getDifference());
        if (deque.size() > limit) {
            deque.pollFirst();
        }
        counter++;
    }
    
    private static long getAverageTime() {
        // Uses integer division, so the average is truncated: 10 and 15 give 12. The deque is
        // never empty here because addToDeque runs first.
        return deque.stream().collect(Collectors.summingLong(Long::longValue))/deque.size();
    }
    
}
