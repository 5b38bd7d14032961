/*
 * Cyclable thread that, about once a second, runs every due scheduled task of each channel
 * registered as working. Channels join through addChannel, which also starts the thread on first
 * use, and leave through stopTaskForChannel. Task lists are kept per channel id in a separate map
 * that is never cleared. As a result, a restarted channel gets back the same task objects with
 * their enable switches.
 */
package dorneza.tasks;

import dorneza.channel.IChannel;
import dorneza.channel.raw_at.cyclable.Cyclable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.toolbox.Log;

/**
 * Runs the scheduled tasks of every working channel; checks them once a second. A channel's tasks
 * (and their on/off switches) outlive a restart of the channel.
 */
public class ScheduleTaskController extends Cyclable {

    /**
     * Keyed by channel id; entries are only added, never removed.
     */
    private final Map<String, List<ScheduleTask>> tasksOfChannel = new ConcurrentHashMap<>();
    /**
     * Only channels in this map have their tasks run by doAction.
     */
    private final Map<String, IChannel> workingChannels = new ConcurrentHashMap<>();

    public ScheduleTaskController() {
        setName(getThreadName());
    }

    private static List<ScheduleTask> createTasks() {
        // The list is unmodifiable, so callers of getTasksOfChannel cannot add or remove tasks.
        return Collections.unmodifiableList(Arrays.asList(
                new AliveCheckTask(),
                new SmsStorageTask(),
                new SignalQualityTask(),
                new SimCardTask(),
                new ModemRegimeTask(),
                new SendCommandsTask(),
                new TranslationCommandsTask(),
                new SupportedCommandsTask()));
    }

    public synchronized void addChannel(IChannel channel) {
        String channelId = channel.getChannelInfo().getChannelId();
        // computeIfAbsent reuses an existing list, keeping its enable flags across a channel
        // restart.
        tasksOfChannel.computeIfAbsent(channelId, id -> createTasks());
        workingChannels.put(channelId, channel);
        // The method is synchronized so two concurrent first calls cannot both see NEW and both
        // call start.
        if (getState() == State.NEW) {
            start();
        }
    }

    public void stopTaskForChannel(IChannel channel) {
        String channelId = channel.getChannelInfo().getChannelId();
        workingChannels.remove(channelId);
        // reset sets lastSendTime to 0, so every task of the channel is due at once when the
        // channel is added again.
        getTasksOfChannel(channelId).forEach(ScheduleTask::reset);
    }

    public List<ScheduleTask> getTasksOfChannel(String channelId) {
        return tasksOfChannel.getOrDefault(channelId, Collections.emptyList());
    }

    @Override
    public void doAction() {
        // One timestamp serves the whole pass, so every task checks and records the same time.
        long now = System.currentTimeMillis();
        workingChannels.forEach((channelId, channel) -> {
            for (ScheduleTask task : getTasksOfChannel(channelId)) {
                try {
                    if (task.isTimeToRun(now)) {
                        task.run(channel, now);
                    }
                } catch (Exception ex) {
                    Log.log("GSMModemDriver", "ScheduleTaskController").error(ex, ex);
                }
            }
        });
    }

    @Override
    public boolean cycleCheck() {
        return true;
    }

    @Override
    public long getCycleDelay() {
        return 1000L;
    }

    @Override
    public String getThreadName() {
        return "scheduleTaskController";
    }
}
