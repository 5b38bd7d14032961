/*
 * Every second, takes the commands queued under this channel's id and sends each as raw AT. Taking
 * removes them from the queue, so no command is sent twice.
 */
package dorneza.tasks;

import dorneza.channel.IChannel;
import dorneza.channel.raw_at.IRawATSender;
import dorneza.send_command.CommandQueue;
import dorneza.send_command.SendCommand;

/**
 * Sends the raw commands queued for this channel by /send.
 */
public class SendCommandsTask extends ScheduleTask {

    @Override
    public int getTaskPeriodSec() {
        return 1;
    }

    @Override
    protected void doTask(IChannel channel, IRawATSender sender) {
        // The lookup key is the channel id, which must equal the channel set on the SendCommand
        // for it to be picked up.
        for (SendCommand command : CommandQueue.getInstance().takeCommandsOfChannel(channel.getChannelInfo().getChannelId())) {
            sender.sendRawAT(command.getCommandValue());
        }
    }
}
