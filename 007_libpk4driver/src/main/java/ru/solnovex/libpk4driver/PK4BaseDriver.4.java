package ru.solnovex.libpk4driver;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4Exception;
import ru.solnovex.libpk4.PK4Protocol;
import ru.solnovex.libpk4.commands.IPK4Command;
import ru.solnovex.libpk4.commands.IPK4CommandCallback;
import ru.solnovex.libpk4.commands.PK4ApplyTemporaryKeyCommand;
import ru.solnovex.libpk4.commands.PK4TextCommand;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;
import ru.solnovex.libpk4.packets.PK4MessageSubpacket;
import ru.solnovex.libpk4.packets.out.IPK4OutSubpacket;
import ru.solnovex.libpk5.commands.PK5Command;
import ru.solnovex.libpk5.commands.PK5CommandApplyKey;
import ru.solnovex.libpk5.commands.PK5CommandArmOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandDisarmOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandFactoryResetOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandFirmwareOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandGetBalanceOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandGetConditionOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandGetConfigOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandGetEventsOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandGetLogOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandRawOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandRebootOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandSetDeviceIdOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandTimeSyncOutSubpacket;
import ru.solnovex.libsender.BaseSocketSender;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.enums.Event;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.ISensor;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.Log;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.prototypes.RCPrototype;

/**
 * Driver for PK4-family devices that talks both the text command protocol and the PK5 subpacket
 * protocol (protocol type 32). Devices are kept by id in a concurrent map.
 */
public class PK4BaseDriver extends RCPrototype implements IReceiver, BaseSocketSender.IErrorNotifier, PK4Protocol.IDeviceManager, IPK4CommandCallback {

    private final Map<String, PK4Device> devices = new ConcurrentHashMap<>();

    /**
     * Runs one scheduling step for a device. A pending temporary-key switch takes priority over
     * the command queue. A step sends at most one command, or discards commands that cannot be
     * sent.
     */
    private void performTasks(PK4Device device) throws PK4Exception {
        IDevice d = findDeviceDescriptor(device);
        CommandDescriptor co = d != null ? d.peekCommand() : null;

        /**
         * SWITCH TO THE TEMPORARY KEY AFTER A KEY FAILURE
         */
        try {
            // Devices of version 6 skip the temporary-key switch.
            if (device.getVersion() != 6) {
                Channel channel = (Channel) d.getChannel(ChannelType.PK4);

                if (null != channel.getParameter("keyTemporary") && device.isKeyFailNotified()) {
                    // Once a key change has started, no user command is sent in this step. The
                    // queued command stays where it is for a later step.
                    if (initiateKeyChange(device, (byte[]) channel.getParameter("keyTemporary"))) {
                        Log.log(getLogName(device.getProtocol()), getContext(device)).warn(device.getId() + ": performTasks: initiateKeyChange");
                        return;
                    }
                }
            }

        } catch (ChannelNotFoundException ex) {
            // Without a PK4 channel the whole step is abandoned and the queue is left untouched.
            Log.log(getLogName(device.getProtocol()), getContext(device)).warn(device.getId() + ": performTasks: channel not found PK4", ex);

            return;
        }

        // A Cancel command at the head of the queue is never sent. It falls through to the branch
        // below and is polled away.
        if (co != null && co.getCommand() != Command.Cancel) {
            // protocol type 32 is PK5
            if (device.getProtocolType() != 32) {
                boolean skip;
                do {
                    skip = false;
                    // A null result, meaning the command has no text form, fails the instanceof
                    // check below. That command is dropped and the next one is tried in the same
                    // step, so several unsupported commands in a row are all discarded at once.
                    String cm = createCommand(co);

                    if (cm instanceof String) {

                        if (!cm.isEmpty()) {
                            IPK4Command c = new PK4TextCommand(cm, this);

                            // The command is only peeked, never polled, on this path, so it stays
                            // at the head of the queue.
                            if (device.sendCommand(c)) {
                                Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": performTasks: executed command: " + cm);
                            }

                        } else {
                            // An empty text, such as a Raw command with no parameter, is removed
                            // without sending anything.
                            d.pollCommand();

                            Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": performTasks: zero length command polled");
                        }

                    } else {
                        Log.log(getLogName(device.getProtocol()), getContext(device)).warn(device.getId() + ": performTasks: command not accepted: " + co);

                        d.pollCommand();
                        co = d.peekCommand();

                        skip = true;
                    }
                } while (co != null && skip);

            } else {
                // On the PK5 path there is no retry loop. Each command gets a fresh subpacket
                // marker from the device.
                IPK4OutSubpacket cm = createPk5Command(device.emitSubpacketMarker(), co);
                IPK4Command c = new PK5Command(cm, this);

                if (device.sendCommand(c)) {
                    Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": performTasks: executed command: " + co);
                }
            }

        } else if (!d.getCommandQueue().isEmpty()) {
            d.pollCommand();

            // A null head is also removed, so a queue holding only nulls drains one entry per
            // step.
            Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + (co == null ? ": performTasks: null command polled" : ": performTasks: " + co.getCommand() + " ignored"));
        }
    }

    /**
     * SENDING APPLY TEMPORARY KEY COMMAND
     *
     * @param device PK4Device
     */
    private void sendApplyTemporaryKeyCommand(PK4Device device) {
        Object o;

        try {
            if (device.getProtocolType() == 32) {
                IPK4OutSubpacket cm = new PK5CommandSetDeviceIdOutSubpacket(device.emitSubpacketMarker(), device.getIdLong());
                o = new PK5CommandApplyKey(cm, this);

            } else {
                o = new PK4ApplyTemporaryKeyCommand(this);
            }

            if (device.sendCommand((IPK4Command) o)) {
                Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": applying temporary key...");

                // The timestamp is recorded only when the device accepted the command. Exceptions
                // are logged and never rethrown.
                device.setTemporaryKeyTs(new Date());
            }

        } catch (Exception e) {
            Log.log(getLogName(device.getProtocol()), getContext(device)).error(e, e);

            e.printStackTrace(System.err);
        }
    }
    /**
     * SKIP A PACKET THAT REPEATS THE LAST ONE FROM A NON-PK5 DEVICE
     *
     * @param id String device id
     * @param data byte[] packet
     *
     * @return boolean
     */
    public boolean skipProcessing(String id, byte[] data) {
        // Concatenation turns a null id into the key "null", so the lookup never receives a null
        // key.
        PK4Device device = devices.get(id + "");

        // Only consecutive identical packets are skipped. The first packet from a device is stored
        // and processed. PK5 devices and unknown ids are never skipped.
        if (null != device && device.getProtocolType() != 32) {
            if (null == device.getLastPacket()) {
                device.setLastPacket(data);

            } else {
                if (Arrays.equals(data, device.getLastPacket())) {
                    return true;

                } else {
                    device.setLastPacket(data);

                    return false;
                }
            }
        }
        return false;
    }

    private List<Envelope> guessAlarmType(PK4Device device, PK4DeviceMessage m, PK4MessageSubpacket p) {
        IDevice d = findDeviceDescriptor(device);

        if (null == d) {
            return null;
        }

        try {
            // The zone number is narrowed to int and used as a sensor index. A missing sensor or
            // an out-of-range index ends in the catch below and returns null.
            final ISensor t = d.getSensorByIndex((int) m.getZone().getNum());

            // Only a KTS sensor turns the message into an ALARM_BY_BUTTON envelope. Any other type
            // returns null.
            if (t.getType() != SensorType.TYPE_KTS) {
                return null;
            }

            List<Envelope> envelope = makeEnvelope(device, m, Event.ALARM_BY_BUTTON);

            return envelope;

        } catch (Exception e) {
            Log.log(getLogName(device.getProtocol()), getContext(device)).error(device.getId() + ": " + e.toString(), e);
        }
        return null;
    }

    /**
     * DUMP ENVELOPE TO THE DEBUG LOG
     *
     * @param device PK4Device
     * @param envelope Envelope
     */
    private void dumpEnvelope(PK4Device device, Envelope envelope) {
        Log.log(getLogName(device.getProtocol()), getContext(device)).debug("Message from " + envelope.getDeviceID() + ", tail=" + envelope.getSensor() + ", section=" + envelope.getSection() + ", ext=" + envelope.getExt() + ", id=" + envelope.getId() + ", type=" + envelope.type() + ", code=" + envelope.getCode() + ", time=" + envelope.getTime());
    }

    /**
     * FORMAT COMMAND FROM USER TO PK4 DEVICE TEXT
     *
     * @param cmd CommandDescriptor
     *
     * @return String or Null
     */
    public static String createCommand(CommandDescriptor cmd) {
        // A null parameter and the literal text "null" both become an empty parameter. Otherwise
        // the value is trimmed.
        String param = cmd.getParameter() != null && !"null".equals(cmd.getParameter()) ? (cmd.getParameter() + "").trim() : "";

        switch (cmd.getCommand()) {
            case Check:
                return "OK " + param;

            case Arm:
                // The parameter is "zone[,safe]". "2,safe" gives "ac r2", "3" gives "ar r3", and
                // an empty parameter gives "ar r1".
                return (param.split(",").length > 1 && "safe".equals(param.split(",")[1]) ? "ac r" : "ar r") + (param.isEmpty() ? "1" : param.split(",")[0]);

            case Disarm:
                return "da r" + (param.isEmpty() ? "1" : param.split(",")[0]);

            case GetConfig:
                IDevice dev = (IDevice) cmd.getTarget();

                if (dev != null && ((Device) dev).isSemicolonSupported()) {
                    // With semicolon support, a "1" is prefixed to the parameter. An empty
                    // parameter gives "cf-10" and "5" gives "cf-15". Without it, the results are
                    // "cf" and "cf-5".
                    param = param.isEmpty() ? "10" : "1" + param;
                }
                return "cf" + (param.isEmpty() ? "" : "-" + param);

            case GetCondition:
                // Unlike cf, no dash is inserted: "2" gives "sf2".
                return "sf" + (param.isEmpty() ? "" : "" + param);

            case GetBalance:
                return "sb";

            case GetNoiseLevel:
                return "sf1";

            case GetSignalLevel:
                return "sf2";

            case GetSignalQuality:
                return "sf3";

            case GetLinkQuality:
                return "sf4";

            case GetGSMLevel:
                return "sf5";

            case GetPower:
                return "sf";

            case Raw:
                return param;

            case FirmwareDownload:
                return "hc1";

            case FirmwareBurn:
                return "hc2";

            case FirmwareURL:
                return "hs-" + param;

            case Lights:
                return "mm-" + param;

            case ConfPassword:
                return "ps-" + param;

            case Reboot:
                return "re";

            case BlockSensor:
                // Needs at least three comma-separated parts, otherwise the split index throws.
                // For example, "2,1,0" gives "zm2-1.0".
                return "zm" + param.split(",")[0] + "-" + param.split(",")[1] + "." + param.split(",")[2];

            case GetLog:
                return "pl";

            case DeleteLogs:
                return "dl";

            case LoadStop:
                return "ls";

            case GetDoings:
                return "mh";

            default:
                // Null marks a command that has no text form. performTasks drops such commands.
                return null;
        }
    }
    /**
     * FORMAT DATE IN RAW PK4 LOG
     *
     * @param log String
     *
     * @return String
     */
    private String parseRawLog(String log) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            // The first "::" field is seconds since the epoch in hex, with quotes removed. For
            // example, "3C" is 60 seconds, which formats as "00:01:00 01.01.1970" in GMT.
            Date d = new Date(Long.parseLong(log.split("::")[0].replace("\"", ""), 16) * 1000L);

            String date = dateFormat.format(d);

            return date + " " + log.split("::")[1] + " " + log.split("::")[2].replace("\"", "");

        } catch (Exception e) {
            // Any malformed entry, such as fewer than three fields or a non-hex time, is returned
            // unchanged.
            return log;
        }
    }

    /**
     * FORMAT COMMAND FROM USER TO PK5 CLASS SUBPACKET
     *
     * @param marker int
     * @param cmd CommandDescriptor
     *
     * @return PK5CommandOutSubpacket or Null
     */
    private PK5CommandOutSubpacket createPk5Command(int marker, CommandDescriptor cmd) {
        String param = cmd.getParameter() != null && !"null".equals(cmd.getParameter()) ? (cmd.getParameter() + "").trim() : "";

        switch (cmd.getCommand()) {
            case Arm:
                // The zone number must parse as an int. A NumberFormatException propagates out of
                // performTasks.
                return new PK5CommandArmOutSubpacket(marker, Integer.parseInt(param.isEmpty() ? "1" : param.split(",")[0]), param.split(",").length > 1 && "safe".equals(param.split(",")[1]));

            case Disarm:
                return new PK5CommandDisarmOutSubpacket(marker, Integer.parseInt(param.isEmpty() ? "1" : param.split(",")[0]));

            case GetConfig:
                // Here the whole parameter must be an integer, defaulting to 0, whereas the text
                // path accepts any suffix.
                return new PK5CommandGetConfigOutSubpacket(marker, Integer.parseInt(param.isEmpty() ? "0" : param));

            case GetCondition:
                return new PK5CommandGetConditionOutSubpacket(marker);

            case GetBalance:
                return new PK5CommandGetBalanceOutSubpacket(marker);

            case GetNoiseLevel:
                return new PK5CommandRawOutSubpacket(marker, "sf1" + param);

            case GetSignalLevel:
                return new PK5CommandRawOutSubpacket(marker, "sf2" + param);

            case GetSignalQuality:
                return new PK5CommandRawOutSubpacket(marker, "sf3" + param);

            case GetLinkQuality:
                return new PK5CommandRawOutSubpacket(marker, "sf4" + param);

            case GetGSMLevel:
                return new PK5CommandRawOutSubpacket(marker, "sf5" + param);

            case GetPower:
                return new PK5CommandGetConditionOutSubpacket(marker);

            case Raw:
                return new PK5CommandRawOutSubpacket(marker, param);

            case FirmwareDownload:
                // A numeric parameter is required for both firmware stages.
                return new PK5CommandFirmwareOutSubpacket(marker, 0, Integer.parseInt(param));

            case FirmwareBurn:
                return new PK5CommandFirmwareOutSubpacket(marker, 1, Integer.parseInt(param));

            case FirmwareURL:
                return new PK5CommandRawOutSubpacket(marker, "hs-" + param);

            case Lights:
                // On the PK5 path, raw configuration commands get " ec" appended, which the text
                // path does not add.
                return new PK5CommandRawOutSubpacket(marker, "mm-" + param + " ec");

            case ConfPassword:
                return new PK5CommandRawOutSubpacket(marker, "ps-" + param + " ec");

            case Reboot:
                return new PK5CommandRebootOutSubpacket(marker);

            case BlockSensor:
                return new PK5CommandRawOutSubpacket(marker, "zm" + param.split(",")[0] + "-" + param.split(",")[1] + "." + param.split(",")[2] + " ec");

            case GetLog:
                // Only a truly null parameter selects the form without a timestamp. Any other
                // value must parse as epoch milliseconds.
                if (cmd.getParameter() == null) {
                    return new PK5CommandGetLogOutSubpacket(marker);

                } else {
                    return new PK5CommandGetLogOutSubpacket(marker, new Timestamp(Long.parseLong(param)));
                }

            case DeleteLogs:
                return new PK5CommandRawOutSubpacket(marker, "dl");

            case LoadStop:
                return new PK5CommandRawOutSubpacket(marker, "ls");

            case GetDoings:
                // A null parameter passes 0 explicitly. Any non-null parameter, whatever its
                // value, uses the one-argument form.
                if (cmd.getParameter() == null) {
                    return new PK5CommandGetEventsOutSubpacket(marker, 0);

                } else {
                    return new PK5CommandGetEventsOutSubpacket(marker);
                }

            case FactoryReset:
                return new PK5CommandFactoryResetOutSubpacket(marker);

            case SetTime:
                // The parameter must be a TimeZone object, not text, or the cast throws.
                return new PK5CommandTimeSyncOutSubpacket(marker, (TimeZone) cmd.getParameter());

            default:
                return null;
        }
    }

    /**
     * CHECK COMMAND RESULT AFTER GETTING RESPONSE
     *
     * @param cm CommandDescriptor
     * @param e IEnvelope
     * @return boolean
     */
    public boolean checkCommandResult(CommandDescriptor cm, IEnvelope e) {
        final String T_BALANCE_SRC_RUS = " Баланс ";
        final String T_BALANCE_SRC_ENG = " Balans ";

        final String T_SAFE = "ZN1-";
        final String T_EC = "EC-";
        final String T_TD = "TD-";

        final String T_TAMPER_RUS = " тампер-";
        final String T_TAMPER_ENG = " tamper-";
        final String T_SIGNAL_RUS = " сигнал-";
        final String T_SIGNAL_ENG = " signal-";
        final String T_KANAL_RUS = " канал-";
        final String T_KANAL_ENG = " kanal-";
        final String T_IP = " ip:";

        final String T_POWER_NOISE_LEVEL = " Уровень шума ";
        final String T_POWER_SIGNAL_LEVEL = " Уровень сигнала = ";
        final String T_POWER_SIGNAL_LEVEL_RECEIVED = " Уровень принимаемого сигнала = ";
        final String T_POWER_SIGNAL_QUALITY = " Качество принимаемого сигнала ";
        final String T_POWER_LINK_QUALITY = " Качество связи ";
        final String T_POWER_GSM_LEVEL = " GSM";

        final String T_ID = "MM-";

        // When there is no source text, the formatted message is prefixed with a space. This lets
        // markers that begin with a space, such as " ip:", match at its very start.
        String src = e.getSourceMessage().isEmpty() ? " " + e.getFormattedMessage() : e.getSourceMessage();

        switch (cm.getCommand()) {
            case GetConfig:
                // GetConfig with parameter "1" counts as answered only by an EC- line. Other
                // GetConfig replies also accept ZN1- or TD-.
                if ("1".equals(cm.getParameter())) {
                    return src.toUpperCase().contains(T_EC);

                } else {
                    return src.toUpperCase().contains(T_SAFE) || src.toUpperCase().contains(T_EC) || src.toUpperCase().contains(T_TD);
                }

            case GetCondition:
            case GetPower:
                // Condition markers are compared in lower case. The balance and radio-level
                // markers below are compared exactly as written, case included.
                src = src.toLowerCase();
                return src.contains(T_TAMPER_RUS) || src.contains(T_TAMPER_ENG) || src.contains(T_SIGNAL_RUS) || src.contains(T_SIGNAL_ENG) || src.contains(T_KANAL_RUS) || src.contains(T_KANAL_ENG) || src.contains(T_IP);

            case GetBalance:
                return src.contains(T_BALANCE_SRC_RUS) || src.contains(T_BALANCE_SRC_ENG);

            case GetNoiseLevel:
                return src.contains(T_POWER_NOISE_LEVEL);

            case GetSignalLevel:
                return src.contains(T_POWER_SIGNAL_LEVEL) || src.contains(T_POWER_SIGNAL_LEVEL_RECEIVED);

            case GetSignalQuality:
                return src.contains(T_POWER_SIGNAL_QUALITY);

            case GetLinkQuality:
                return src.contains(T_POWER_LINK_QUALITY);

            case GetGSMLevel:
                return src.contains(T_POWER_GSM_LEVEL) || src.contains(T_POWER_SIGNAL_LEVEL) || src.contains(T_POWER_SIGNAL_LEVEL_RECEIVED);

            case Raw:
                // Any reply completes a Raw command. Commands not listed here never count as
                // answered.
                return true;

            case FirmwareDownload:
            case FirmwareBurn:
                // Any of hm1 through hm9 in any letter case counts as a firmware reply.
                return src.toLowerCase().contains("hm1") || src.toLowerCase().contains("hm2") || src.toLowerCase().contains("hm3") || src.toLowerCase().contains("hm4") || src.toLowerCase().contains("hm5") || src.toLowerCase().contains("hm6") || src.toLowerCase().contains("hm7") || src.toLowerCase().contains("hm8") || src.toLowerCase().contains("hm9");

            case Lights:
                return src.toUpperCase().contains(T_ID);

            default:
                return false;
        }
    }
}
