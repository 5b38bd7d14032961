/*
 * Repeating timer that calls the ticker, passing itself, first after one second and then every
 * delay milliseconds, on a java.util.Timer background thread.
 */
package ru.solnovex.libpk4.helpers;

import java.util.Timer;
import java.util.TimerTask;

public class PK4Timer {

    public interface IPK4TimerTicker {

        public void onTick(PK4Timer timer);
    }
    private final long id;

    private final IPK4TimerTicker ticker;

    private final long delay;

    private Timer timer = null;

    public PK4Timer(long id, long delay, IPK4TimerTicker ticker) {
        this.id = id;
        this.delay = delay;
        this.ticker = ticker;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Calling start while the timer runs does nothing. stop cancels and clears the timer so that
     * start can create a new one. delay must be positive, or schedule throws
     * IllegalArgumentException.
     */
    public void start() {
        if (null != timer) {
            return;
        }
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ticker.onTick(PK4Timer.this);
            }
        }, 1000, delay);
    }

    public void stop() {
        if (null == timer) {
            return;
        }
        timer.cancel();
        timer = null;
    }

}
