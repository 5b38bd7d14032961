/*
 * Scheduled task that sends a fixed list of AT commands, in order, on each run, at a period fixed
 * at construction. It does not read the replies.
 */
package dorneza.tasks;

import dorneza.channel.IChannel;
import dorneza.channel.raw_at.IRawATSender;

/**
 * Sends fixed AT commands; the answers are handled by the channel's event handler.
 */
public abstract class AtCommandTask extends ScheduleTask {

    private final int periodSec;
    private final String[] commands;

    protected AtCommandTask(int periodSec, String... commands) {
        this.periodSec = periodSec;
        this.commands = commands;
    }

    @Override
    public int getTaskPeriodSec() {
        return periodSec;
    }

    @Override
    protected void doTask(IChannel channel, IRawATSender sender) {
        // Commands are sent in the given order; for example, ModemRegimeTask sends AT+CMGF? and
        // then AT+CRC?.
        for (String command : commands) {
            sender.sendRawAT(command);
        }
    }
}
