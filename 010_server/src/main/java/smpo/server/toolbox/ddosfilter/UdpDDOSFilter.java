/*
 * Holds per-host state for one address: a running counter and a deadline in epoch milliseconds
 * until which the host counts as blocked. increaseCounter and unlock change only the counter, and
 * isBlocked reads only the deadline.
 */
package smpo.server.toolbox.ddosfilter;

import lombok.Data;
import lombok.Getter;

@Data
public class UdpDDOSFilter {
    @Getter
    private final String hostAddress;
    private int counter;
    private long blockedUntil;

    public UdpDDOSFilter(String hostAddress) {
        counter = 0;
        blockedUntil = 0;
        this.hostAddress = hostAddress;
    }

    public int getCounter() {
        return counter;
    }

    public long getBlockedUntil() {
        return blockedUntil;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setBlockedUntil(long blockedUntil) {
        this.blockedUntil = blockedUntil;
    }

    public void unlock() {
        counter = 0;
    }

    public int increaseCounter() {
        // Pre-increment returns the new value, so the first call after construction or unlock
        // yields 1.
        return ++counter;
    }

    public boolean isBlocked() {
        // Strictly greater, so the initial deadline of 0, or one equal to the current millisecond,
        // reads as not blocked.
        return blockedUntil > System.currentTimeMillis();
    }
}
