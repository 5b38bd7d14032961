package dorneza.tasks;

import dorneza.channel.IChannel;
import dorneza.channel.raw_at.IRawATSender;

import java.sql.Timestamp;

import branora.util.DateTimeFormatUtil;

/**
 * A job repeated for one channel every getTaskPeriodSec() seconds while enabled; the first run
 * comes as soon as the channel is up. /task switches it on and off by its class name.
 */
public abstract class ScheduleTask {

    private volatile boolean enable = true;
    private volatile long lastSendTime = 0;

    public abstract int getTaskPeriodSec();

    /**
     * Does the job once for the channel.
     */
    protected abstract void doTask(IChannel channel, IRawATSender sender);

    boolean isTimeToRun(long now) {
        return enable && now - lastSendTime >= getTaskPeriodSec() * 1000L;
    }

    void run(IChannel channel, long now) {
        IRawATSender sender = channel.getRawATSender();
        if (sender != null) {
            lastSendTime = now;
            doTask(channel, sender);
        }
    }

    void reset() {
        lastSendTime = 0;
    }

    public String getLastSendTime() {
        return lastSendTime == 0 ? "-" : DateTimeFormatUtil.timeFirstFormat(new Timestamp(lastSendTime));
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
