/*
 * Keeps the last five device labels in arrival order; adding a sixth drops the oldest, so contains
 * only sees recent labels.
 */
package ru.solnovex.libpk4;

import java.util.LinkedList;
import java.util.Queue;

public class PK4LabelSet {

    /**
     * ограниченный набор для хранения последних меток ВП.
     */

    private final int limit = 5;
    private final Queue<Long> queue = new LinkedList<Long>();

    public boolean contains(long label) {
        return queue.contains(label);
    }

    public void add(long label) {
        // Duplicates are not checked, and each one takes its own slot.
        queue.add(label);
        if (queue.size() > limit) {
            queue.poll();
        }
    }  
    
    public void clear() {
        queue.clear();
    }
}
