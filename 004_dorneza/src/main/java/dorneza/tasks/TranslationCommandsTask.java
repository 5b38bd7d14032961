/*
 * Every five seconds per channel, the task takes at most one waiting SMS command from the shared
 * TranslationCommandController and writes it to that channel's modem. The send runs as three
 * writes in a fixed order: the length command, the hex PDU, then the end byte. takeNextSms marks
 * the command sent under this channel's id before anything is written, so if a write throws
 * IOException, the command is only logged and is not offered to any channel again.
 */
package dorneza.tasks;

import dorneza.channel.IChannel;
import dorneza.channel.raw_at.IRawATSender;
import dorneza.translation_command.TranslationCommand;
import dorneza.translation_command.TranslationCommandController;

import java.io.IOException;

import garnolor.sms.SMSPDUCreator;

import smpo.common.toolbox.Log;

/**
 * Sends the server's SMS commands through this channel's modem, one per run: AT+CMGS with the
 * PDU length (octets after the SMSC field), the PDU, then Ctrl-Z.
 */
public class TranslationCommandsTask extends ScheduleTask {

    @Override
    public int getTaskPeriodSec() {
        // With one command per run, a channel sends at most one SMS every 5 seconds.
        return 5;
    }

    @Override
    protected void doTask(IChannel channel, IRawATSender sender) {
        String channelId = channel.getChannelInfo().getChannelId();
        // The controller hands each command to one channel only, because it marks the command sent
        // while holding its lock.
        TranslationCommand command = TranslationCommandController.getInstance().takeNextSms(channelId);
        if (command == null) {
            return;
        }
        try {
            String pdu = SMSPDUCreator.getPDUMessage(command.getContent(), command.getPhoneNumber());
            // The PDU is hex, with two characters per octet, and one octet is subtracted. For
            // example, a 40-character PDU is 20 octets and gives AT+CMGS=19.
            sender.sendRawAT("AT+CMGS=" + (pdu.length() / 2 - 1));
            sender.sendRawAT(pdu);
            // Ctrl-Z tells the modem the PDU is complete, so the send happens only after this
            // byte.
            sender.sendSingleByte(SMSPDUCreator.CtrlZ);
            Log.log("GSMModemNumber_" + channelId, "TranslationCommandsTask").info("sms to " + command.getPhoneNumber() + ": " + command.getContent());
        } catch (IOException ex) {
            Log.log("GSMModemDriver", "TranslationCommandsTask").error(ex, ex);
        }
    }
}
