package ru.solnovex.libpk4driver;
import com.google.gson.JsonParser;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4Exception;
import ru.solnovex.libpk4.PK4Protocol;
import ru.solnovex.libpk4.PK4Utils;
import ru.solnovex.libpk4.commands.IPK4CommandCallback;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;
import ru.solnovex.libpk4.messages.parser.PK4DeviceMessageException;
import ru.solnovex.libpk4.messages.parser.PK4DeviceMessageParser;
import ru.solnovex.libpk4.packets.PK4MessageSubpacket;
import ru.solnovex.libpk4.packets.out.IPK4OutSubpacket;
import ru.solnovex.libpk4.packets.out.PK4AckOutSubpacket;
import ru.solnovex.libpk4.packets.out.PK4TimeSyncOutSubpacket;
import ru.solnovex.libpk5.PK5DeviceMessageParser;
import ru.solnovex.libpk5.PK5ResultMessage;
import ru.solnovex.libsender.BaseSocketSender;

import smpo.common.enums.BillingEvent;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.enums.Event;
import smpo.common.enums.GuardStatus;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.ISection;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.EventFactory;
import smpo.server.factory.Settings;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.prototypes.RCPrototype;

/**
 * Базовый драйвер прибора PK4
 *
 */
public class PK4BaseDriver extends RCPrototype implements IReceiver, BaseSocketSender.IErrorNotifier, PK4Protocol.IDeviceManager, IPK4CommandCallback {

    // карта устройств <ID, device>
    private final Map<String, PK4Device> devices = new ConcurrentHashMap<>();

    /**
     * Обрабатываем PK4 сабпакет
     *
     * @throws java.io.UnsupportedEncodingException
     */
    private IPK4OutSubpacket processMessageSubpacket(PK4Device device, PK4MessageSubpacket p, boolean isSms, Map<String, Object> context) throws UnsupportedEncodingException {
        String logName = getLogName(device.getProtocol());
        Log.log(logName, getContext(device)).debug(device.getId() + ": " + p);

        // The marker is recorded for every subpacket type, before any type-specific handling and
        // before any reply is built.
        device.addMarker(p.getMarker());

        String textMessage = null;
        switch (p.getType()) {
            case 2:
            case 4:
            case 129:
            case 134:
                // пытаемся сделать строку
                // перевод ноль-байтов в пробелы
                if (null != p.getData()) {
                    // Types 2, 4, 129 and 134 are decoded as Windows-1251 text. Types 112, 114 and
                    // 130 keep textMessage null until the type 114 branch sets it.
                    byte[] data = p.getData();
                    byte[] filtered = new byte[data.length];
                    // Zero bytes inside the text become spaces. Leading and trailing ones are then
                    // removed by trim(). For example, bytes 'A','B',0,0 give "AB", and 'A',0,'B'
                    // gives "A B".
                    for (int i = 0; i < filtered.length; i++) {
                        if (0 == data[i]) {
                            filtered[i] = 0x20; // пробел
                        } else {
                            filtered[i] = data[i];
                        }
                    }

                    textMessage = new String(filtered, "Windows-1251");
                    textMessage = new String(textMessage.getBytes("UTF-8"));
                    textMessage = textMessage.trim();
                }
                break;
        }

        // The descriptor may be null, so the branches below check it before using it as IDevice.
        IDevice d = findDeviceDescriptor(device);

        switch (p.getType()) {
            // текстовое сообщение
            case 2:
                if (d != null) {
                    try {
                        d.updateLastPacketTime(channelType, AtomTime.currentTime());
                    } catch (Exception ex) {
                        Log.log(logName, getContext(device)).warn(ex, ex);
                    }
                    // The host is set even when updateLastPacketTime throws, because that
                    // exception is only logged.
                    d.setHost(Settings.getInstance().getNest());
                }
                if (null != p.getData())
                {
                    try {
                        PK4DeviceMessage m = PK4DeviceMessageParser.parse(p);

                        // A null result means the parser saw a plain string. checkConfig runs for
                        // its side effects, and its result only chooses the log line. Both paths
                        // send the same UNKNOWN_MESSAGE with the raw text.
                        if (null == m) {
                            // простая строка
                            if (checkConfig(device, textMessage, context)) {
                                Log.log(logName, getContext(device)).info(device.getId() + ":  config message: " + textMessage);
                                return processDeviceMessage(device, new PK4DeviceMessage(Event.UNKNOWN_MESSAGE), p, textMessage);
                            }
                            Log.log(logName, getContext(device)).info(device.getId() + ": unknown message: " + textMessage);
                            return processDeviceMessage(device, new PK4DeviceMessage(Event.UNKNOWN_MESSAGE), p, textMessage);
                        }

                        return processDeviceMessage(device, m, p, textMessage);

                    } catch (Exception ex) {
                        Log.log(logName, getContext(device)).warn(ex, ex);
                    }
                }
                // отсылаем ack
                return new PK4AckOutSubpacket(4, p.getMarker());

            case 4:
                device.updateLastPacketTs();

                // A command is completed only when this marker belongs to a command that was sent.
                // Other markers only refresh the last packet timestamp.
                if (device.isCommandSent(p.getMarker())) {
                    device.doneCommand(true, p);
                }
                break;

            case 112:
                if (null != p.getData()) {
                    // The result is built from the data but not kept. The pending command is
                    // always completed as successful.
                    new PK5ResultMessage(p.getData());
                    device.doneCommand(true, p);
                }
                break;

            case 114:
                if ((null != p.getData())) {
                    try {
                        PK4DeviceMessage m = PK5DeviceMessageParser.parse(p);
                        m.setIsSms(isSms);
                        if (null != m) {
                            textMessage = m.getSourceMessage();
                            if (null == textMessage || textMessage.isEmpty()) {
                                // Example: source code 3585 with no message text gives "Код
                                // сообщения ЕСОП 0E01".
                                textMessage = "Код сообщения ЕСОП " + String.format("%04X", m.getSourceCode());
                            }
                            // Code 3585 does not refresh the last packet time or the host. It
                            // returns null below, so no reply is sent for it.
                            if ((m.getSourceCode() != 3585) && (null != d)) {
                                try {
                                    d.updateLastPacketTime(channelType, AtomTime.currentTime());
                                } catch (Exception ex) {
                                    Log.log(logName, getContext(device)).warn(ex, ex);
                                }
                                d.setHost(Settings.getInstance().getNest());
                            }
                            switch (m.getSourceCode()) {
                                case 3585:
                                    Log.log(logName, getContext(device)).debug(device.getId() + ": duty mode 1");
                                    return null;
                                case 3713:
                                    Log.log(logName, getContext(device)).debug(device.getId() + ": duty mode 2");
                                    // The standby envelope is sent only when the context holds
                                    // "handleStandby" set to true. A missing key sends nothing. A
                                    // non-Boolean value throws, and the catch at the end of this
                                    // branch handles it.
                                    if ((null != d) && (context.containsKey("handleStandby"))
                                            && (((Boolean) context.get("handleStandby")) == true)) {
                                        Envelope env = new Envelope(1L, Event.STANDBY.getCode());
                                        env.setPort(device.getPort());
                                        env.setDeviceID(d.getId());
                                        env.setChannelType(channelType);
                                        env.setLinkStatus(d.getLinkStatus());
                                        EventFactory.getInstance().handle(env);
                                    }
                                    // Clearing m sends no event. Control goes to the plain result
                                    // reply after the switch.
                                    m = null;
                                    break;
                                case 3714:
                                    Log.log(logName, getContext(device)).debug(device.getId() + ": duty mode 3");
                                    m = null;
                                    break;
                                case 3624:
                                    Log.log(logName, getContext(device)).debug(device.getId() + ": time sync 5");
                                    if (null != d) {
                                        Log.log(logName, getContext(device)).debug(device.getId() + ": add command SetTime");
                                        ((Device) d).setHost(Settings.getInstance().getNest());
                                        ((Device) d).sendCommandNowait(new CommandDescriptor(Command.SetTime, TimeZone.getTimeZone(d.getTimeZone())));
                                    }
                                    break;
                                case 2052:
                                    try {
                                        Device child = (Device) d;
                                        // Journal lines come as "start:N", then entries, then
                                        // "end". For example, "start:25" sets the amount to 25. A
                                        // malformed line, a missing count or a null descriptor is
                                        // dropped without logging. The message is still processed
                                        // as an event afterwards.
                                        if(m.getSourceMessage().startsWith("start")) {
                                            child.setLogsLoaded(false);
                                            child.setLogsAmount(Integer.parseInt(m.getSourceMessage().split(":")[1]));
                                        } else if(m.getSourceMessage().startsWith("end")) {
                                            child.setLogsLoaded(true); 
                                        } else {
                                            child.getLogs().add(parseRawLog(m.getSourceMessage()));
                                        }
                                    } catch(Exception e) {
                                        // некорректная строка журнала пропускается
                                    }
                                    break;
                                case 3632:
                                    try {
                                        Device child = (Device) d;
                                        Log.log("Configurator", "configurator").debug(p +"\n");
                                        if(m.getSourceMessage().startsWith("start")) {
                                            child.setEventsLoaded(false);
                                            child.setEventsAmount(Integer.parseInt(m.getSourceMessage().split(":")[1]));
                                        } else if(m.getSourceMessage().startsWith("end")) {
                                            child.setEventsLoaded(true); 
                                        } else {
                                            // An entry is an id followed by JSON. For example,
                                            // "17{\"a\":1}" stores id 17 with the object {"a":1}.
                                            // Failures are logged, and the message still goes on
                                            // to processDeviceMessage.
                                            String[] splitted = m.getSourceMessage().split("[{]");
                                            long id = Long.parseLong(splitted[0]);
                                            String body = "{"+splitted[1];
                                            child.getEvents().put(id, JsonParser.parseString(body).getAsJsonObject());
                                        }
                                    } catch(Exception e) {
                                        Log.log(logName, getContext(device)).warn(e, e);
                                    }
                                    break;
                            }
                            // Only 3713 and 3714 clear m. Codes 3624, 2052, 3632 and all others
                            // reach processDeviceMessage.
                            if (m != null) {
                                if (m.getType() == Event.UNKNOWN_MESSAGE) {
                                    // простая строка
                                    try {
                                        if (checkConfig(device, textMessage, context)) {
                                            Log.log(logName, getContext(device)).info(device.getId() + ":  config message: " + textMessage);
                                            m = new PK4DeviceMessage(Event.UNKNOWN_MESSAGE);
                                            m.setIsSms(isSms);
                                            return processDeviceMessage(device, m, p, textMessage);
                                        }
                                    } catch (SQLException | ReceiverNotFoundException ex) {
                                        Log.log(logName, getContext(device)).warn(ex, ex);
                                    } catch (Exception ex) {
                                        Log.log(logName, getContext(device)).warn(ex, ex);
                                    }
                                }
                                return processDeviceMessage(device, m, p, textMessage);
                            }
                        }
                    } catch (PK4DeviceMessageException ex) {
                        Log.log(getLogName(device.getProtocol()), getContext(device)).info(ex, ex);
                    } catch (Exception ex) {
                        Log.log(getLogName(device.getProtocol()), getContext(device)).info(ex, ex);
                    }
                }
                // отсылаем ack
                return new PK5ResultMessage(true, p.getMarker());

            case 129:
                if (null != d) {
                    try {
                        d.updateLastPacketTime(channelType, AtomTime.currentTime());
                    } catch (Exception ex) {
                        Log.log(logName, getContext(device)).warn(ex, ex);
                    }
                    d.setHost(Settings.getInstance().getNest());
                    // This uses the same "handleStandby" rule as code 3713, but here envelope
                    // errors are caught and logged locally.
                    if ((context.containsKey("handleStandby")) && (((Boolean) context.get("handleStandby")) == true)) {
                        try {
                            Envelope env = new Envelope(1l, Event.STANDBY.getCode());
                            env.setPort(device.getPort());
                            env.setDeviceID(d.getId());
                            env.setChannelType(channelType);
                            env.setLinkStatus(d.getLinkStatus());
                            EventFactory.getInstance().handle(env);
                        } catch (TableNotFoundException | ConvertNotFoundException | SQLException ex) {
                            Log.log(logName, getContext(device)).warn(ex, ex);
                        }
                    }
                }
                return new PK4AckOutSubpacket(4, p.getMarker());

            case 134:
                Log.log(logName, getContext(device)).info(device.getId() + ": time sync");
                // Time sync is answered directly. It does not refresh the descriptor's last packet
                // time.
                return new PK4TimeSyncOutSubpacket(p.getMarker());

            case 130:
                parseTestPacket3(d, device, p, logName);
                break;
        }

        // Types 4, 112, 130, unlisted types and code 3585 reach here or return null, so no reply
        // subpacket is produced for them.
        return null;
    }
    
    private void initTimers(Map<String, Object> context) {
        context.put("lastCheck", AtomTime.currentTime());
    }

    /**
     * Проверяем таймер убийства устройств
     */
    private void checkWatchdogTimer() {
        Date ts = new Date();

        // The ConcurrentHashMap iterator is weakly consistent. Devices added or removed during the
        // loop do not throw, but they may be missed.
        Iterator<PK4Device> iter = devices.values().iterator();
        while (iter.hasNext()) {
            PK4Device device = iter.next();

            // онлайн?
            if (!device.isOnline()) {
                continue;
            }

            long diff = PK4Utils.secondsBetween(ts, device.getLastPacketTs());
            // A device that is online and more than 120 seconds past its last packet, as measured
            // by PK4Utils.secondsBetween, is taken offline.
            if (diff > 120L) {
                Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": time out");
                signalDeviceOffline(device);
            }
        }
    }

    /**
     * Проверяем таймер коммандооткладывалки
     */
    private void checkCommandTimer() {
        Date ts = new Date();
        // The loop runs over a snapshot, so map changes made while performTasks runs do not affect
        // it.
        Set<PK4Device> iter = new HashSet<>();
        iter.addAll(devices.values());

        for (PK4Device device : iter) {
            // онлайн?
            if (!device.isOnline()) {
                continue;
            }

            IDevice d = findDeviceDescriptor(device);
            if (null == d) {
                continue;
            }

            // надо ли слать команды?
            CommandDescriptor co = (CommandDescriptor) d.getCommandQueue().peek();
            // In learn mode, only a SetTime at the head of the queue may proceed. Any other head,
            // or an empty queue, clears the queue and skips the device.
            if (d.isLearnMode() && ((co == null) || (co.getCommand() != Command.SetTime))) {
                if (!d.getCommandQueue().isEmpty()) {
                    d.getCommandQueue().clear();
                }
                Log.log(getLogName(device.getProtocol()), getContext(device)).warn(device.getId() + ": performTasks: Device in learn mode!");
                continue;
            }
            // проверяем коммандатаймаут
            if (device.checkCommandTimedOut(ts, 20L, 3L)) {
                Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": checkCommandTimer: command time out");
                device.doneCommand(false, null);
                continue;
            }
            // надо ли что либо делать
            try {
                performTasks(device);
            } catch (PK4Exception ex) {
                Log.log(getLogName(device.getProtocol()), getContext(device)).error(ex, ex);
            }
        }
    }

    private boolean isPhisicallyArmed(IDevice d) {
        // The device counts as armed only if it is Guard or Partial and at least one non-special
        // section is also Guard or Partial.
        if ((d.getGuardStatus() == GuardStatus.Guard) || (d.getGuardStatus() == GuardStatus.Partial)) {
            for (ISection s : d.getSections()) {
                if (((s.getGuardStatus() == GuardStatus.Guard) || (s.getGuardStatus() == GuardStatus.Partial))
                        && (!s.isSpecialTypeSection())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Проверяем таймер проверки ключа
     */
    private void checkKeyTimer() {
        Date ts = new Date();

        Iterator<PK4Device> iter = devices.values().iterator();
        while (iter.hasNext()) {
            PK4Device device = iter.next();

            if (!device.isOnline()) {
                continue;
            }
            // Version 6 devices are never checked for the temporary key.
            if (device.getVersion() == 6) {
                continue;
            }
            IDevice d = findDeviceDescriptor(device);
            try {
                // A device without a PK4 channel, or without a "keyTemporary" parameter, is
                // skipped.
                if ((null == d) || (d.isLearnMode()) || isPhisicallyArmed(d) || (((Channel) d.getChannel(ChannelType.PK4)).getParameter("keyTemporary") == null)) {
                    continue;
                }
            } catch (ChannelNotFoundException ex) {
                continue;
            }

            long diff = PK4Utils.secondsBetween(device.getTemporaryKeyTs(), ts);
            // The flag is set before signalling, so later passes do not repeat the notification
            // while it stays set.
            if ((diff > 30L) && !device.isKeyFailNotified()) {
                Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": KEY time out");
                device.setKeyFailNotified(true);
                signalNewKeyFail(device);
            }
        }
    }

    private void signalDeviceOnline(PK4Device device) {
        PK4Device.State state = device.setOnline();
        // The ONLINE billing and dropProcessed run only when setOnline does not return ONLINE.
        // Repeated calls on an online device do nothing.
        if (state != PK4Device.State.ONLINE) {
            Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": now ONLINE");
            device.dropProcessed();
            IDevice dev = findDeviceDescriptor(device);
            if (dev != null) {
                try {
                    ((Device) dev).bill(BillingEvent.ONLINE);
                } catch (SQLException ex) {
                    Log.log(getLogName(device.getProtocol()), getContext(device)).warn(ex, ex);
                }
            }
        }
    }

    private void signalDeviceOffline(PK4Device device) {
        PK4Device.State state = device.setOffline();
        // The OFFLINE billing runs only when setOffline returns ONLINE. Configuring is cleared
        // before billing.
        if (state == PK4Device.State.ONLINE) {
            Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": goes OFFLINE");
            device.dropProcessed();
            IDevice dev = findDeviceDescriptor(device);
            if (dev != null) {
                dev.setConfiguring(false);

                try {
                    ((Device) dev).bill(BillingEvent.OFFLINE);
                } catch (SQLException ex) {
                    Log.log(getLogName(device.getProtocol()), getContext(device)).warn(ex, ex);
                }
            }
        }
    }

    public void notify(Exception e) {
        Log.log("server", name).error(e, e);
    }

    /**
     * Make envelope
     *
     * @throws SQLException
     */
    private List<Envelope> makeEnvelope(PK4Device device, PK4DeviceMessage m, Event override) throws SQLException {
        Device dev = (Device) findDeviceDescriptor(device);
        if (dev != null) {
            try {
                // This is debug output only. A missing channel skips the log line, but the
                // envelope is still built.
                Log.log(getLogName(device.getProtocol()), getContext(device)).debug("MESSAGE TO: in:" + dev.getId()
                        + ", Msg SN6:" + Toolbox.toHex(Toolbox.packId6(device.getHwLong())) + "(" + device.getIdLong() + ":" + device.getHwLong() + ")"
                        + ", Dev SN6:" + Toolbox.toHex(Toolbox.packId6((Long) dev.getChannel(channelType).getParameter("sn6"))) + "(" + dev.getChannel(channelType).getKeyIdent() + ")");
            } catch (ChannelNotFoundException e) {
                // без канала отладочная строка не пишется
            }
        } else {
            Log.log(getLogName(device.getProtocol()), getContext(device)).warn("MESSAGE NO DEV TO: in:"
                    + ", Msg SN6:" + Toolbox.toHex(Toolbox.packId6(device.getHwLong())) + "(" + device.getIdLong() + ":" + device.getHwLong() + ")");
        }
        // dev may be null here and is passed on unchanged.
        return m.makeEnvelope(dev, device, override);
    }

    private IPK4OutSubpacket processDeviceMessage(PK4Device device, PK4DeviceMessage m, PK4MessageSubpacket p, String textMessage) {
                    // дубликат?
            if (!m.isIsSms() && device.isProcessed(m)) {
                Log.log(getLogName(device.getProtocol()), getContext(device)).warn("duplicate message id=" + m.getId());
                if (device.getProtocolType() == 32) {
                    return new PK5ResultMessage(true, p.getMarker());
                } else {
                    return new PK4AckOutSubpacket(4, p.getMarker());
                }
            }
            // взятие/снятие под принуждением и снятие тревоги под принуждением
            // дополнительно отдаем как тихую тревогу
            if ((Event.COMPULSION_ALARM_CLEARING == m.getType()) || (Event.COMPULSION_ARMING == m.getType())
                    || (Event.COMPULSION_DISARMING == m.getType())) {
                // Compulsion events also produce SILENT_ALARM envelopes, sent before the regular
                // ones. A failure here is logged and does not stop the regular envelopes.
                try {
                    for (Envelope envelope : makeEnvelope(device, m, Event.SILENT_ALARM)) {
                        envelope.setChannelType(channelType);
                        envelope.setPort(device.getPort());
                        envelope.setProtocol(device.getProtocol());

                        dumpEnvelope(device, envelope);

                        EventFactory.getInstance().handle(envelope);
                    }
                } catch (Exception ex) {
                    Log.log(getLogName(device.getProtocol()), getContext(device)).error(ex, ex);
                }
            }
            try {
                // получить конверт
                List<Envelope> envelope = null;
                if (Event.ALARM == m.getType()) {
                    envelope = guessAlarmType(device, m, p);
                }

                // guessAlarmType may return null, and non-alarm messages never call it. In both
                // cases the plain envelope is built.
                if (null == envelope) {
                    envelope = makeEnvelope(device, m, null);
                }
                // Далее отсылаем конверт(ы)
                for (Envelope e : envelope) {
                    e.setSourceMessage(textMessage);
                    e.setChannelType(channelType);
                    e.setPort(device.getPort());
                    e.setProtocol(device.getProtocol());

                    dumpEnvelope(device, e);

                    // обновляем версию устройства из текста события
                    if (e.getCode() == 10821) {

                        Device dev = (Device) findDeviceDescriptor(device);

                        try {
                            // The event info minus its first 10 characters replaces the part
                            // before the first comma. The part after it is kept. For example,
                            // version "1.2,abc" with info "0123456789" + "3.4" becomes "3.4,abc".
                            // A version without a comma is left unchanged. A null descriptor ends
                            // up in the catch.
                            if (!e.getInfo().isEmpty()) {
                                if (dev.getVersion().contains(",")) {
                                    String copr = dev.getVersion().split(",")[1];
                                    dev.setVersion(e.getInfo().substring(10) + "," + copr);
                                }
                            }
                        } catch (Exception ex) {
                            Log.log(getLogName(device.getProtocol()), getContext(device)).error(ex, ex);
                        }
                    }


                    EventFactory.getInstance().handle(e);
                }

            } catch (Exception ex) {
                // An exception here stops the remaining envelopes, but the reply below is still
                // returned.
                Log.log(getLogName(device.getProtocol()), getContext(device)).error(ex, ex);
            }
        if (device.getProtocolType() == 32) {
            return new PK5ResultMessage(true, p.getMarker());
        } else {
            return new PK4AckOutSubpacket(4, p.getMarker());
        }
    }
}
