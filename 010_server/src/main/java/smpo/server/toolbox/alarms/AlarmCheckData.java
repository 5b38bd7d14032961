package smpo.server.toolbox.alarms;

import smpo.server.primitives.Alarm;

/**
 * An alarm waiting to be accepted, with the time (ms) it was queued.
 */
public class AlarmCheckData {

    private final Alarm alarm;
    private final long startTime;

    public AlarmCheckData(Alarm alarm) {
        this.alarm = alarm;
        this.startTime = System.currentTimeMillis();
    }

    public Alarm getAlarm() {
        return alarm;
    }

    public long getStartTime() {
        return startTime;
    }
}
