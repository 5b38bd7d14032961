/*
 * Bounded FIFO of recently received subpacket markers; the limit is set per instance, and once the
 * size passes it the oldest marker is dropped.
 */
package ru.solnovex.libpk4;

import java.util.LinkedList;
import java.util.Queue;

public class PK4MarkerSet {

    /**
     * ограниченный набор для хранения маркеров последних полученных ВП
     * составных сообщений.
     */
    private final int limit;
    
    private final Queue<Integer> queue = new LinkedList<Integer>();

    public PK4MarkerSet(int limit) {
        this.limit = limit;
    }

    public boolean contains(int marker) {
        return queue.contains(marker);
    }

    public void add(int marker) {
        // With a limit of 10, the eleventh add evicts the first marker, and a repeated marker
        // takes its own slot.
        queue.add(marker);
        if (queue.size() > limit) {
            queue.poll();
        }
    }
    
    public void clear() {
        queue.clear();
    }
}
