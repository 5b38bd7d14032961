/*
 * Runs a TCP receiver for a GSM modem gateway that exchanges JSON objects, each ending in "}\n\0".
 * receive reads the objects one by one and passes each to parseIncomeCommand. That method answers
 * the channels, version and commands requests, then dispatches channel events (ready, fault,
 * voice-call, signal-level, sms, pk4-sms, csd, ccid, sms_storage) by the lower-cased eventType.
 * Incoming traffic is matched to a device by phone number and port through findDeviceDescriptor,
 * which updates link status and last packet time and emits envelopes to EventFactory. Outgoing
 * commands come from each device's command queue plus a shared synchronized list and are sent with
 * Base64 content. load starts a watchdog thread over the static lastPacketTimes map, which ready
 * and ccid events refresh, and unload interrupts that thread and clears the map.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import config_parser.SubValue;
import config_parser.ValueDescription;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;
import ru.solnovex.libpk4.messages.parser.PK4DeviceMessageException;
import ru.solnovex.libpk4.messages.parser.PK4DeviceMessageParser;
import ru.solnovex.libpk4driver.PK4BaseDriver;

import smpo.common.enums.ChannelType;
import smpo.common.enums.CsdAction;
import smpo.common.enums.Event;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.LinkStatus;
import smpo.common.enums.Protocol;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ModemChannelNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IConnector;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IPhoneAction;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.network.TCPConnector;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Receivers;
import smpo.server.factory.Settings;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.IpModem;
import smpo.server.primitives.PhoneAction;
import smpo.server.primitives.Watcher;
import smpo.server.prototypes.RCPrototype;

public class RCGsmModem extends RCPrototype implements IReceiver {

    /**
     * Assigned to name in the constructor, so this string is also the channel name that
     * findDeviceDescriptor adds to devices and looks up on them.
     */
    public static String RC_DORNEZA_NAME = "GsmModem";

    /**
     * JSON field naming the modem channel; an object without it gets only the request handling at
     * the top of parseIncomeCommand and no event processing.
     */
    private static final String CHANNEL_KEY = "channelKey";

    /**
     * Read in incoming objects to pick the event branch after lower-casing, and written by
     * createJSONCommand into outgoing commands as "csd" or "sms".
     */
    private static final String EVENT_TYPE_KEY = "eventType";

    private static final String PHONE_NUMBER_KEY = "phoneNumber";

    private static final String CONTENT_KEY = "content";

    private static final String SMS_ID_KEY = "smsID";

    private static final String LEVEL_KEY = "level";

    private static final String LOGIN_KEY = "login";

    private static final String PASSWORD_HASH_KEY = "password_hash";

    private static final String REQUEST_KEY = "request";

    /**
     * Used as an eventType value, not as a field name: an incoming eventType of "ccid" is handled
     * like a ready event.
     */
    private static final String CCID_KEY = "ccid";

    /**
     * Also an eventType value; its branch only checks that the two capacity fields are present and
     * readable as integers.
     */
    private static final String SMS_STORAGE_KEY = "sms_storage";

    private static final String CHANNELS_KEY = "channels";

    /**
     * Serves both as the request value that asks for the version and as the field name of the
     * reply, which is always {"version":1}.
     */
    public static final String VERSION_KEY = "version";

    private static final String CURRENT_CAPACITY_KEY = "current_capacity";

    private static final String MAX_CAPACITY_KEY = "max_capacity";

    /**
     * Holds the same "commands" string as COMMANDS_KEY, so a "commands" request is answered with
     * an object whose "commands" field holds the command array.
     */
    public static final String ALL_DEVICE_COMMANDS_KEY = "commands";

    // event types
    private static final String READY_TYPE = "ready";                   // событие готовности модема

    private static final String FAULT_TYPE = "fault";                   // событие отсутствия канала

    private static final String VOICE_CALL_TYPE = "voice-call";         // входящий вызов

    private static final String SIGNAL_LEVEL_TYPE = "signal-level";     // уровень сигнала модема

    private static final String SMS_TYPE = "sms";                       // тип канала SMS

    private static final String PK4_SMS_TYPE = "pk4-sms";               // тип СМС сообщения для ПК4

    private static final String CSD_TYPE = "csd";                       // тип канала CSD

    private static final String COMMANDS_KEY = "commands";              // список команд для модема

    private static final String CONTROL_CODE_KEY = "distconf";          // код управления пульта

    /**
     * Replaced in the constructor by "rc-" plus the receiver name; used as the log category
     * throughout.
     */
    private String logName = "unknown";

    /**
     * Filled by load from context entries ending in ".action"; findPhone searches it before any
     * watcher, and processRequestChannels returns it when no credentials are given.
     */
    private final List<PhoneAction> actions = new ArrayList<>();

    /**
     * Milliseconds; load replaces it when the context holds a "timeout" entry.
     */
    private int timeout = 120 * 1000; // 2 мин

    /**
     * Static, so all instances share it. The key is a normalized phone number and the value is the
     * millisecond time of the last good report, which the watchdog compares with the fault
     * timeout.
     */
    private static final Map<String, Long> lastPacketTimes = new ConcurrentHashMap<>();

    private transient Thread gsmModemChannelsChecker = null;

    /**
     * Appended to "2.5." in the constructor to form the reported version string.
     */
    private final int BUILD_NUMBER = 15722;

    /**
     * The first entry of ports is the port the watchdog passes when it raises faults, so its order
     * matters.
     */
    public RCGsmModem() {
        super();
        name = RC_DORNEZA_NAME;
        ports = new int[]{7101, 7102};
        description = "GSM Модем";
        protect = false;
        ssl = false;
        version = "2.5." + BUILD_NUMBER;
        // Every envelope built here carries this channel type, including those for SMS traffic.
        channelType = ChannelType.CSD;
        protocol = Protocol.TCP;
        active = true;
        logName = "rc-" + name;
    }

    /**
     * Commands queued outside any device queue; a synchronized list, but its iteration plus clear
     * in processAllDeviceCommandsRequest still takes the list's own lock so no add slips between
     * the two.
     */
    private final transient List<JsonObject> commandsToModemList = Collections.synchronizedList(new ArrayList<>());

    /**
     * A queued object is sent only in the answer to the next "commands" request, not with SMS or
     * CSD traffic, because processDeviceCommandList reads only the device's own queue.
     */
    public void addSendingCommand(JsonObject jsonObject) {
        commandsToModemList.add(jsonObject);
    }

    /**
     * Does nothing and returns false unless the parent load succeeds; otherwise parses phone
     * actions and the timeout, seeds the watchdog map and starts the watchdog thread, then returns
     * true.
     */
    @Override
    public boolean load(Map<String, Object> context) {
        if (super.load(context)) {

            for (Map.Entry<String, Object> e : context.entrySet()) {
                // Each "X.action" entry becomes a PhoneAction whose phone is X with a leading "+"
                // added if absent, for example "123.action" gives phone "+123".
                String startKey = ".action";
                if (e.getKey().endsWith(startKey)) {
                    String key = e.getKey().substring(0, e.getKey().length() - startKey.length());
                    if (!key.startsWith("+")) {
                        key = "+" + key;
                    }
                    Object action = e.getValue();
                    // A String value is turned into a CsdAction by enum name, so an unknown name
                    // throws IllegalArgumentException out of load; a value that is neither String
                    // nor CsdAction fails the cast below.
                    if (action instanceof String) {
                        action = CsdAction.valueOf((String) action);
                    }
                    PhoneAction a = new PhoneAction();
                    a.setPhone(key);
                    a.setAction((CsdAction) action);
                    Log.log(logName, "init").debug("Action: " + a.toString());
                    actions.add(a);
                }
            }

            // Accepts either a numeric string or an Integer; any other value type throws
            // ClassCastException.
            if (context.containsKey("timeout")) {
                timeout = context.get("timeout") instanceof String
                        ? Integer.parseInt((String) context.get("timeout"))
                        : (Integer) context.get("timeout");
            }


            // Seeds the current time for each old-modem channel with putIfAbsent, so a channel
            // already tracked keeps its time. Any failure here is only logged, and the watchdog
            // still starts.
            try {
                IpModem.channelListForOldModem()
                        .forEach(channel -> lastPacketTimes.putIfAbsent(Toolbox.normalizePhoneNumber(channel), AtomTime.currentTime().getTime()));
            } catch (Exception ex) {
                Log.log(logName, "gsmModemChannelsChecker").error(ex, ex);
            }

            // Every 10 seconds, once GuardFactory reports ready, raises a fault for each tracked
            // channel whose last good report is older than the configured timeout.
            gsmModemChannelsChecker = new Thread(() -> {
                Log.log(logName, "gsmModemChannelsChecker").debug("started");
                // The loop reads the field rather than a local, so it depends on the field still
                // pointing at this thread.
                while (!gsmModemChannelsChecker.isInterrupted()) {
                    try {
                        if (GuardFactory.isReady()) {
                            for (String channelName : lastPacketTimes.keySet()) {
                                // The default timeout is 10 min 33 s, which is 633000 ms. A
                                // channel last seen at time T becomes overdue at T+633001, and the
                                // next 10-second pass sends it to makeChannelEnvelope with isFine
                                // false.
                                if (lastPacketTimes.get(channelName) + Settings.getInstance().get("receiver.GsmModem.channelFaultTimeout", 10 * 60 * 1000 + 33 * 1000L) < AtomTime.currentTime().getTime()) {
                                    // A port is needed because the device lookup in
                                    // findDeviceDescriptor keys on phone and port.
                                    if (ports.length > 0) {
                                        // A fault does not refresh the map, so this runs again
                                        // every pass; makeChannelEnvelope emits no second
                                        // CHANNEL_FAIL while the device is already in Fault.
                                        makeChannelEnvelope(ports[0], channelName, false);
                                    }
                                }
                            }
                        }
                        // Interruption during this sleep clears the interrupt flag, so the catch
                        // below has to return to end the loop.
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException ex) {
                        Log.log(logName, "gsmModemChannelsChecker").debug("interrupted");
                        return;
                    } catch (Exception ex) {
                        Log.log(logName, "gsmModemChannelsChecker").error(ex, ex);
                    }
                }
                Log.log(logName, "gsmModemChannelsChecker").debug("stopped");
            });

            gsmModemChannelsChecker.setName("GSMModemWatchdogThread");
            gsmModemChannelsChecker.start();

            return true;
        }
        return false;
    }

    /**
     * Reached for both "ready" and "ccid" events; marks the channel good, which also refreshes its
     * watchdog time.
     */
    private void processReadyCommand(int port, String channel) {
        Log.log(logName, "CHAN " + channel).debug("channel " + channel + " is ready");
        makeChannelEnvelope(port, channel, true);
    }

    private void processFault(int port, String channel) {
        Log.log(logName, "CHAN " + channel).debug("channel " + channel + " in fault");
        makeChannelEnvelope(port, channel, false);
    }

    /**
     * Turns a ready or fault report into device state and events. An unknown phone is ignored
     * silently and a blocked device is only logged. Otherwise the link is forced to CSD, and a
     * CHANNEL_RESTORE or CHANNEL_FAIL event is emitted only when the fault state actually changes.
     */
    private void makeChannelEnvelope(int port, String channel, boolean isFine) {

        try {
            String phoneNumber = Toolbox.normalizePhoneNumber(channel);

            IDevice dev;
            try {
                // The lookup may also add this receiver's channel to a device that lacks it; see
                // findDeviceDescriptor.
                dev = findDeviceDescriptor(port, phoneNumber);
            } catch (DeviceNotFoundException ex) {
                // если для этого канала нет связанного объекта
                return;
            }

            if (isFine) {
                // Only good reports refresh the watchdog time, so a channel that keeps reporting
                // faults stays overdue.
                lastPacketTimes.put(phoneNumber, AtomTime.currentTime().getTime());
            }

            if (!dev.isBlocked()) {

                Timestamp t = AtomTime.currentTime();
                ((Device) dev).updateLastPacketTime(channelType, t);
                dev.setHost(Settings.getInstance().getNest());
                dev.setEPPSDevice(false);

                int code;
                // Set even when the report is a fault; CHANNEL_CSD is emitted only on the switch
                // to CSD, not on every report.
                if (dev.getLinkStatus() != LinkStatus.CSD) {
                    dev.setLinkStatus(LinkStatus.CSD);
                    ((Device) dev).setActiveSim(phoneNumber);

                    Envelope env = new Envelope(1L, Event.CHANNEL_CSD.getCode());
                    env.setTime(t);
                    env.setReceiveTime(t);
                    env.setDeviceID(dev.getId());
                    env.setChannelType(channelType);
                    env.setProtocol(protocol);
                    env.setLinkStatus(dev.getLinkStatus());
                    EventFactory.getInstance().handle(env);

                    Log.log(logName, phoneNumber).debug("Envelope: " + env.getKey() + " " + env.getFormattedMessage());

                }

                // Three cases: good while in Fault gives a restore event, bad while not in Fault
                // gives a fail event, and anything else returns. For example, two fault reports in
                // a row yield one CHANNEL_FAIL.
                if (isFine && dev.getFaultStatus().equals(FaultStatus.Fault)) {
                    code = Event.CHANNEL_RESTORE.getCode();
                    dev.setChanFault(false);
                } else if (!isFine && !dev.getFaultStatus().equals(FaultStatus.Fault)) {
                    code = Event.CHANNEL_FAIL.getCode();
                    dev.setChanFault(true);
                    dev.setChanFaultTime(AtomTime.currentTime());
                } else {
                    return;
                }

                // Each sensor is set on its own, so an exception from one sensor is logged and the
                // others are still updated.
                dev.getSensors().forEach(sensor -> {
                    try {
                        if (isFine) {
                            sensor.setState(SensorState.NORMA);
                        } else {
                            sensor.setState(SensorState.FAULT);
                        }
                    } catch (Exception ex) {
                        Log.log(logName, channel).error(ex, ex);
                    }

                });

                // The condition is recalculated after the sensor changes so that the broadcast
                // carries the new state.
                dev.calcCondition();
                ((Device) dev).rawUpdateCondition();

                BroadcastFactory.getInstance().broadcast(dev.getCondition());

                // In engineer mode one envelope is sent with object id -1; otherwise one is sent
                // per bound object, so a device with no objects produces no state envelope.
                if (dev.isEngineerMode()) {
                    handleChannelStateEnvelope(phoneNumber, code, dev, -1);
                } else {
                    for (long oid : (Set<Long>) (Set) dev.getObjects()) {
                        handleChannelStateEnvelope(phoneNumber, code, dev, oid);
                    }
                }

            } else {
                Log.log(logName, phoneNumber).warn("Device " + dev.getNumber() + " is blocked. Connection rejected");
            }
        } catch (Exception ex) {
            Log.log(logName, channel).error(ex, ex);
        }
    }

    /**
     * Builds and dispatches one channel-state envelope stamped with the current time, this
     * receiver's channel type and protocol, and the device's link status.
     */
    private void handleChannelStateEnvelope(String phoneNumber, int code, IDevice dev, long oid) throws TableNotFoundException, ConvertNotFoundException, SQLException {
        Envelope env = new Envelope(1L, code);
        Timestamp t = AtomTime.currentTime();
        env.setTime(t);
        env.setReceiveTime(t);
        env.setDeviceID(dev.getId());
        env.setObjectID(oid);
        env.setChannelType(channelType);
        env.setProtocol(protocol);
        env.setLinkStatus(dev.getLinkStatus());
        EventFactory.getInstance().handle(env);

        Log.log(logName, phoneNumber).debug("Envelope: " + env.getKey() + " " + env.getFormattedMessage());
    }

    /**
     * Dispatches an event for one object. Arm and disarm events are instead cloned once per device
     * section with the section index set, so a device with no sections yields nothing for them.
     */
    private void handleEnvelope(String phoneNumber, Event event, IDevice dev, long oid) throws TableNotFoundException, ConvertNotFoundException, SQLException {
        Envelope env = new Envelope(1L, event.getCode());
        Timestamp t = AtomTime.currentTime();
        env.setTime(t);
        env.setReceiveTime(t);
        env.setDeviceID(dev.getId());
        env.setObjectID(oid);

        if (event != Event.AREA_ARMED && event != Event.AREA_DISARMED) {
            env.setChannelType(channelType);
            env.setProtocol(protocol);
            env.setLinkStatus(dev.getLinkStatus());
            EventFactory.getInstance().handle(env);

            Log.log(logName, phoneNumber).debug("Envelope: " + env.getKey() + " " + env.getFormattedMessage());
        } else {
            for (ISection s : dev.getSections()) {
                Envelope e = env.clone();
                e.setSection(s.getIndex());
                e.setChannelType(channelType);
                e.setProtocol(protocol);
                e.setLinkStatus(dev.getLinkStatus());
                EventFactory.getInstance().handle(e);

                Log.log(logName, phoneNumber).debug("Envelope: " + e.getKey() + " " + e.getFormattedMessage());
            }
        }
    }

    // метод обработки входящих звонков
    private void processVoiceCall(int port, String channel, String phoneNumber, IConnector connector) {
        try {
            Log.log(logName, phoneNumber).debug("get voice call from number " + phoneNumber + " in channel " + channel);

            // Throws ModemChannelNotFoundException when neither the local actions nor any active
            // watcher lists this channel, and the catch below then logs it with no commands or
            // events.
            IPhoneAction action = findPhone(channel);
            Log.log(logName, phoneNumber).debug("Action: " + action.toString());

            Event event = action.getAction().getEvent();
            Log.log(logName, phoneNumber).debug("Event: " + event.name() + "(" + event.getCode() + ")");

            IDevice dev = findDeviceDescriptor(port

                    , phoneNumber);

            if (!dev.isBlocked()) {
                // Pending device commands are written to this connection before any envelopes, and
                // so before the ok ticket that receive sends afterwards.
                processDeviceCommandList(dev, connector);

                Timestamp t = AtomTime.currentTime();
                ((Device) dev).updateLastPacketTime(channelType, t);
                dev.setHost(Settings.getInstance().getNest());
                dev.setEPPSDevice(false);

                Log.log(logName, phoneNumber).debug("Device: " + dev.toString());

                if (dev.getLinkStatus() != LinkStatus.CSD) {
                    dev.setLinkStatus(LinkStatus.CSD);
                    ((Device) dev).setActiveSim(phoneNumber);

                    Envelope env = new Envelope(1L, Event.CHANNEL_CSD.getCode());
                    env.setTime(t);
                    env.setReceiveTime(t);
                    env.setDeviceID(dev.getId());
                    env.setChannelType(channelType);
                    env.setProtocol(protocol);
                    env.setLinkStatus(dev.getLinkStatus());
                    EventFactory.getInstance().handle(env);

                    Log.log(logName, phoneNumber).debug("Envelope: " + env.getKey() + " " + env.getFormattedMessage());
                }

                if (dev.isEngineerMode()) {
                    handleEnvelope(phoneNumber, event, dev, -1);
                } else {
                    for (long oid : (Set<Long>) (Set) dev.getObjects()) {
                        handleEnvelope(phoneNumber, event, dev, oid);
                    }
                }
            } else {
                Log.log(logName, phoneNumber).warn("Device " + dev.getNumber() + " is blocked. Connection rejected");
            }
        } catch (ReceiverNotFoundException | DeviceNotFoundException | ModemChannelNotFoundException | TableNotFoundException |

                 ConvertNotFoundException | SQLException ex) {
            Log.log(logName, phoneNumber).warn(ex, ex);
        }
    }

    // метод обработки сигнала уровня модема
    private void processSignalLevelCommand(int port, String channel, int level) {
        Log.log(logName, "CHAN" + channel).debug("signal level in channel " + channel + " is " + level);
    }

    // метод обработки входящих SMS
    private void processSMS(int port, String channel, String phoneNumber, String text, int smsId, IConnector cn) {
        try {
            IDevice dev = findDeviceDescriptor(port

                    , phoneNumber);

            if (!dev.isBlocked()) {
                processDeviceCommandList(dev, cn);

                Timestamp t = AtomTime.currentTime();
                ((Device) dev).updateLastPacketTime(channelType, t);
                dev.setHost(Settings.getInstance().getNest());
                dev.setEPPSDevice(false);
                // SMS traffic switches the link status to SMS; that status decides later whether
                // queued commands go out as SMS with a control code.
                if (dev.getLinkStatus() != LinkStatus.SMS) {
                    dev.setLinkStatus(LinkStatus.SMS);
                    ((Device) dev).setActiveSim(phoneNumber);

                    Envelope env = new Envelope(1L, Event.CHANNEL_SMS.getCode());
                    env.setTime(t);
                    env.setReceiveTime(t);
                    env.setDeviceID(dev.getId());
                    env.setChannelType(channelType);
                    env.setProtocol(protocol);
                    env.setLinkStatus(dev.getLinkStatus());
                    EventFactory.getInstance().handle(env);

                    Log.log(logName, phoneNumber).debug("Envelope: " + env.getKey() + " " + env.getFormattedMessage());
                }

                PK4DeviceMessage m = PK4DeviceMessageParser.parse(text);
                List<Envelope> envelope = null;
                if (m != null) {
                    // An alarm may be re-labelled as a button alarm; a null result from
                    // guessAlarmType falls back to the message's own envelopes.
                    if (Event.ALARM == m.getType()) {
                        envelope = guessAlarmType(dev, m);
                    }
                    if (null == envelope) {
                        envelope = m.makeEnvelope(dev, null);
                    }

                    for (IEnvelope env : envelope) {

                        env.setChannelType(channelType);
                        env.setProtocol(protocol);
                        env.setLinkStatus(dev.getLinkStatus());
                        EventFactory.getInstance().handle((Envelope) env);

                        Log.log(logName, phoneNumber).debug("Envelope: " + env.getKey() + " " + env.getFormattedMessage());
                    }
                }

                Log.log(logName, phoneNumber).debug("get sms from " + phoneNumber + " to channel " + channel + ". smsId = " + smsId);
            } else {
                Log.log(logName, phoneNumber).warn("Device " + dev.getNumber() + " is blocked. Connection rejected");
            }
        } catch (ReceiverNotFoundException | DeviceNotFoundException | PK4DeviceMessageException | SQLException |

                 TableNotFoundException |
                 ConvertNotFoundException ex) {
            Log.log(logName, phoneNumber).warn(ex, ex);
        }

    }

    // метод обработки входящих CSD сообщений
    private void processCSD(int port, String channel, String phoneNumber, String content, IConnector cn) {
        try {
            IDevice dev = findDeviceDescriptor(port

                    , phoneNumber);

            if (!dev.isBlocked()) {
                processDeviceCommandList(dev, cn);

                Timestamp t = AtomTime.currentTime();
                ((Device) dev).updateLastPacketTime(channelType, t);
                dev.setHost(Settings.getInstance().getNest());
                dev.setEPPSDevice(false);

                if (dev.getLinkStatus() != LinkStatus.CSD) {
                    dev.setLinkStatus(LinkStatus.CSD);
                    ((Device) dev).setActiveSim(phoneNumber);

                    Envelope env = new Envelope(1L, Event.CHANNEL_CSD.getCode());
                    env.setTime(t);
                    env.setReceiveTime(t);
                    env.setDeviceID(dev.getId());
                    env.setChannelType(channelType);
                    env.setProtocol(protocol);
                    env.setLinkStatus(dev.getLinkStatus());
                    EventFactory.getInstance().handle(env);

                    Log.log(logName, phoneNumber).debug("Envelope: " + env.getKey() + " " + env.getFormattedMessage());
                }

                PK4DeviceMessage message = PK4DeviceMessageParser.parse(content);
                if (message != null) {
                    List<Envelope> createdEnvelopes = message.makeEnvelope(dev, null);
                    for (IEnvelope env : createdEnvelopes) {
                        env.setChannelType(channelType);
                        env.setProtocol(protocol);
                        env.setLinkStatus(dev.getLinkStatus());
                        EventFactory.getInstance().handle((Envelope) env);

                        Log.log(logName, phoneNumber).debug("Envelope: " + env.getKey() + " " + env.getFormattedMessage());
                    }
                }

                Log.log(logName, phoneNumber).debug("get csd with text " + content + " from " + phoneNumber + " to channel " + channel);
            } else {
                Log.log(logName, phoneNumber).warn("Device " + dev.getNumber() + " is blocked. Connection rejected");
            }
        } catch (ReceiverNotFoundException | DeviceNotFoundException | PK4DeviceMessageException | SQLException |

                 TableNotFoundException |
                 ConvertNotFoundException ex) {
            Log.log(logName, phoneNumber).warn(ex, ex);
        }

    }

    // попытка определить, что именно пришло в сообщении тревоги:
    // по номеру зоны определяем шлейф, и если шлейф КТС,
    // то подменяем событие в оповещении на ALARM_BY_BUTTON
    // иначе возвращает null, и используется общая обработка сообщения
    private List<Envelope> guessAlarmType(IDevice d, PK4DeviceMessage m) {
        if (null == d) {
            return null;
        }

        try {
            ISensor t = d.getSensorByIndex((int) m.getZone().getNum());
            if (t.getType() != SensorType.TYPE_KTS) {
                return null;
            }

            return m.makeEnvelope(d, Event.ALARM_BY_BUTTON);
        } catch (Exception e) {
            Log.log(logName, "Device " + d.getNumber()).warn(e, e);
        }

        return null;
    }

    // проверка нужно ли отправить список каналов
    private boolean isChannelsRequest(JsonObject jsonObject) {
        return jsonObject.has(REQUEST_KEY) && jsonObject.get(REQUEST_KEY).getAsString().equals(CHANNELS_KEY);
    }

    // проверка нужно ли отправить версию протокола
    private boolean isVersionRequest(JsonObject jsonObject) {
        return (jsonObject != null) && jsonObject.has(REQUEST_KEY) && (jsonObject.get(REQUEST_KEY).getAsString().equals(VERSION_KEY));
    }

    private boolean isDeviceCommandsRequest(JsonObject jsonObject) {
        return (jsonObject != null) && jsonObject.has(REQUEST_KEY) && (jsonObject.get(REQUEST_KEY).getAsString().equals(ALL_DEVICE_COMMANDS_KEY));
    }

    // метод нахождения устройства для модемного канала на основе номера телефона из этого канала
    private IDevice findDeviceDescriptor(int port, String phone) throws ReceiverNotFoundException, DeviceNotFoundException, SQLException {
        IChannel channel = new Channel(name)
                .setParameter("phones", phone)
                .setParameter("port", port);

        IDevice dev = GuardFactory.getInstance().getDevice(channel);
        try {
            dev.getChannel(name);
        } catch (ChannelNotFoundException ex) {
            // если у устройства нет модемного канала, добавляем его
            IChannel c = new Channel(name);

            dev.addChannel(c);
            ((Device) dev).update();
            dev = GuardFactory.getInstance().addDevice(dev);
        }
        return dev;
    }

    // метод создания объекта канала из номера телефона
    private static JsonObject getChannelJson(String phone) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(PHONE_NUMBER_KEY, phone);
        return jsonObject;
    }

    // метод отправки ответа в соединение
    private boolean sendAnswer(IConnector cn, JsonElement jsonObject) throws IOException {
        TCPConnector tcpConnector = (TCPConnector) cn;
        Socket socket = tcpConnector.getSocket();
        OutputStream out = socket.getOutputStream();

        String data = jsonObject.toString() + "\n\0";

        out.write(data.getBytes());

        return true;
    }

    // отправка версии протокола
    private boolean processRequestProtocolVersion(IConnector cn) throws IOException {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(VERSION_KEY, 1);

        return sendAnswer(cn, jsonObject);
    }

    /**
     * The watcher is chosen by protocol and the connector's port, and only its devices' queues are
     * drained; a missing watcher throws WatcherNotFoundException to the caller.
     */
    private boolean processAllDeviceCommandsRequest(IConnector cn) throws WatcherNotFoundException, IOException {
        IWatcher watcher = GuardFactory.getInstance().getWatcherByPort(protocol, cn.getPort());
        List<IDevice> deviceList = watcher.getDeviceList();
        JsonArray processAllDeviceCommandsRequest = processAllDeviceCommandsRequest(deviceList);

        JsonObject jsonObject = new JsonObject();
        jsonObject.add(COMMANDS_KEY, processAllDeviceCommandsRequest);

        return sendAnswer(cn, jsonObject);
    }

    /**
     * Collects every sendable command from each device queue, then moves all shared queued
     * commands into the same array. For example, two devices with one sendable command each plus
     * one queued SMS give an array of three.
     */
    private JsonArray processAllDeviceCommandsRequest(List<IDevice> deviceList) throws WatcherNotFoundException, IOException {
        JsonArray allDevicesJsonArray = new JsonArray();
        for (IDevice device : deviceList) {
            JsonArray createCommandForDevice = createCommandForDevice(device);
            allDevicesJsonArray.addAll(createCommandForDevice);
        }

        // The shared list is emptied in the same lock, so each queued object is sent at most once.
        synchronized (commandsToModemList) {
            for (JsonObject jsonObject : commandsToModemList) {
                allDevicesJsonArray.add(jsonObject);
            }
            commandsToModemList.clear();
        }

        return allDevicesJsonArray;
    }

    // метод получения списка каналов
    private boolean processRequestChannels(IConnector cn, JsonObject requestJsonObject) throws IOException {

        JsonObject answerJsonObject = new JsonObject();

        JsonArray channelsArray = new JsonArray();
        if (requestJsonObject.has(LOGIN_KEY) && requestJsonObject.has(PASSWORD_HASH_KEY)) {
            try {
                String login = requestJsonObject.get(LOGIN_KEY).getAsString();
                String password_hash = requestJsonObject.get(PASSWORD_HASH_KEY).getAsString();

                IUser user = GuardFactory.getInstance().getUser(login, password_hash);
                Watcher w = (Watcher) GuardFactory.getInstance().getWatcher(user.getWatcherId());
                w.getActions().forEach(action ->
                        channelsArray.add(getChannelJson(action.getPhone()))
                );
            } catch (UserNotFoundException | WatcherNotFoundException ex) {
                Log.log(logName, cn.getAddress().getHostAddress() + ":" + cn.getPort()).warn(ex, ex);
            }
        } else {
            actions.forEach(action ->
                    channelsArray.add(getChannelJson(action.getPhone()))
            );
        }

        answerJsonObject.add(CHANNELS_KEY, channelsArray);
        return sendAnswer(cn, answerJsonObject);
    }

    // метод обработки входящих СМС для ПК4
    private void processPK4SMSCommand(int port, String channel, byte[] byteDataArray, String phoneNumber, Map<String, Object> context) {
        try {
            context.put("modemChannel", channel);

            ((PK4BaseDriver) Receivers.getInstance().getReceiver("UdpPK4Jupiter")).processRawData(null, false, byteDataArray, context);

            Log.log(logName, phoneNumber).debug("get PK4 sms from " + phoneNumber);
        } catch (ReceiverNotFoundException ex) {
            Log.log(logName, phoneNumber).warn(ex, ex);
        }
    }

    // метод обработки пришедшего JSON, разбивающий его на составные команды
    public JsonObject parseIncomeCommand(JsonObject jsonObject, IConnector cn, Map<String, Object> context) {
        JsonObject ticket = null;

        if (isChannelsRequest(jsonObject)) {
            try {
                processRequestChannels(cn, jsonObject);
            } catch (IOException ex) {
                Log.log(logName, cn.getAddress().getHostAddress() + ":" + cn.getPort()).warn(ex, ex);
            }
        }

        if (isDeviceCommandsRequest(jsonObject)) {
            try {
                processAllDeviceCommandsRequest(cn);
            } catch (IOException | WatcherNotFoundException ex) {
                Log.log(logName, cn.getAddress().getHostAddress() + ":" + cn.getPort()).warn(ex, ex);
            }
        }

        if (isVersionRequest(jsonObject)) {
            try {
                processRequestProtocolVersion(cn);
            } catch (IOException ex) {
                Log.log(logName, cn.getAddress().getHostAddress() + ":" + cn.getPort()).warn(ex, ex);
            }
        }

        // Request-only objects end here.
        if (!jsonObject.has(CHANNEL_KEY)) {
            return ticket;
        }

        int port = cn.getPort();

        String channel = jsonObject.get(CHANNEL_KEY).getAsString();

        if (jsonObject.has(EVENT_TYPE_KEY)) {
            // Lower-cased so that "SMS" or "Ready" still match; a type with no matching case is
            // ignored.
            String type = jsonObject.get(EVENT_TYPE_KEY).getAsString().toLowerCase();
            switch (type) {
                case READY_TYPE:
                    processReadyCommand(port, channel);
                    break;
                case FAULT_TYPE:
                    processFault(port, channel);
                    break;
                case VOICE_CALL_TYPE:
                    // A voice call with a missing or JSON-null phone number is dropped without any
                    // log.
                    if (jsonObject.has(PHONE_NUMBER_KEY)) {
                        JsonElement phoneNumberJE = jsonObject.get(PHONE_NUMBER_KEY);
                        if (!phoneNumberJE.isJsonNull()) {
                            String phoneNumber = Toolbox.normalizePhoneNumber(phoneNumberJE.getAsString());
                            processVoiceCall(port, channel, phoneNumber, cn);
                        }
                    }
                    break;
                case SIGNAL_LEVEL_TYPE:
                    if (jsonObject.has(LEVEL_KEY)) {
                        int level = jsonObject.get(LEVEL_KEY).getAsInt();
                        processSignalLevelCommand(port, channel, level);
                    }
                    break;
                case SMS_TYPE:
                    // An sms event needs content, smsID and phoneNumber; if any is missing it
                    // returns before decoding anything.
                    if (!jsonObject.has(CONTENT_KEY)) {
                        return ticket;
                    }
                    if (!jsonObject.has(SMS_ID_KEY)) {
                        return ticket;
                    }
                    if (!jsonObject.has(PHONE_NUMBER_KEY)) {
                        return ticket;
                    }
                    String content = jsonObject.get(CONTENT_KEY).getAsString();
                    // Content travels Base64-encoded; invalid Base64 throws
                    // IllegalArgumentException, which receive catches and logs, and no ticket is
                    // sent for that object.
                    content = decode(content);
                    int smsId = jsonObject.get(SMS_ID_KEY).getAsInt();
                    String phoneNumber = Toolbox.normalizePhoneNumber(jsonObject.get(PHONE_NUMBER_KEY).getAsString());
                    processSMS(port, channel, phoneNumber, content, smsId, cn);
                    break;
                case PK4_SMS_TYPE:
                    if (!jsonObject.has(CONTENT_KEY)) {
                        return ticket;
                    }
                    if (!jsonObject.has(SMS_ID_KEY)) {
                        return ticket;
                    }
                    if (!jsonObject.has(PHONE_NUMBER_KEY)) {
                        return ticket;
                    }
                    // Unlike the other branches, this phone number is passed on without
                    // normalization.
                    String phoneNumber1 = jsonObject.get(PHONE_NUMBER_KEY).getAsString();
                    JsonArray dataJsonArray = jsonObject.get(CONTENT_KEY).getAsJsonArray();
                    int size = dataJsonArray.size();
                    byte[] byteDataArray = new byte[size];

                    for (int i = 0; i < size; i++) {
                        // Each array element is masked to its low 8 bits, so 255 becomes byte -1
                        // and 256 becomes 0.
                        byte dataValueByte = (byte) (dataJsonArray.get(i).getAsInt() & 0xff);
                        byteDataArray[i] = dataValueByte;
                    }

                    processPK4SMSCommand(port, channel, byteDataArray, phoneNumber1, context);
                    break;
                case CSD_TYPE:
                    if (!jsonObject.has(CONTENT_KEY)) {
                        return ticket;
                    }
                    if (!jsonObject.has(PHONE_NUMBER_KEY)) {
                        return ticket;
                    }
                    content = jsonObject.get(CONTENT_KEY).getAsString();
                    content = decode(content);
                    JsonElement phoneJsonElement = jsonObject.get(PHONE_NUMBER_KEY);
                    if (phoneJsonElement == null) {
                        return ticket;
                    }
                    phoneNumber = Toolbox.normalizePhoneNumber(jsonObject.get(PHONE_NUMBER_KEY).getAsString());
                    processCSD(port, channel, phoneNumber, content, cn);
                    break;
                // The content value is read and discarded; the event counts as a good report for
                // the channel, like "ready".
                case CCID_KEY:
                    if (!jsonObject.has(CONTENT_KEY)) {
                        return ticket;
                    }
                    jsonObject.get(CONTENT_KEY).getAsString();
                    makeChannelEnvelope(port, channel, true);
                    break;
                case SMS_STORAGE_KEY:
                    // Both capacity values must be present and integer-readable; they are read but
                    // not stored.
                    if (jsonObject.has(CURRENT_CAPACITY_KEY) && jsonObject.has(MAX_CAPACITY_KEY)) {
                        jsonObject.get(CURRENT_CAPACITY_KEY).getAsInt();
                        jsonObject.get(MAX_CAPACITY_KEY).getAsInt();
                    } else {
                        return ticket;
                    }

                    break;
            }
        }

        return ticket;
    }

    // метод считывания данных из потока до последовательности "}\n\0"
    private String readUntilSymbol(TCPConnector tcpConnector) {
        try {
            String read = tcpConnector.readString("}\n\0");
            // удаляем управляющие символы
            read = read.replace("\0", "");
            read = read.replace("\n", "");
            return read;
        } catch (EOFException | SocketException ex) {
            // закрытие соединения клиентом не считается ошибкой
            return null;
        } catch (IOException ex) {
            Log.log(logName, tcpConnector.getAddress().getHostAddress() + ":" + tcpConnector.getPort()).warn(ex, ex);
        }

        return null;
    }

    // метод чтения данных из соединения из потока
    public String readDataFromConnection(IConnector cn) {
        TCPConnector tcpConnector = (TCPConnector) cn;
        return readUntilSymbol(tcpConnector);
    }

    // метод принятия данных модемного канала
    @Override
    public boolean receive(IConnector cn, Map<String, Object> context) {
        if (cn.getProtocol() != Protocol.TCP) {
            return false;
        }

        String cntx = cn.getAddress().getHostAddress() + ":" + cn.getPort();

        JsonObject ticket;
        Log.log(logName, "connect").debug("Connected: " + cntx);

        while (true) {
            String readString = readDataFromConnection(cn);
            if (readString == null || readString.isEmpty()) {
                return true;
            }

            try {
                JsonElement jelement = new JsonParser().parse(readString);
                JsonObject jobject = jelement.getAsJsonObject();
                Log.log(logName, cntx).debug("Received: " + jobject.toString());

                ticket = parseIncomeCommand(jobject, cn, context);
                if (ticket != null) {
                    Log.log(logName, cntx).debug("Response: " + ticket.toString());
                }

                answerTicket(cn, ticket);
            } catch (Exception ex) {
                Log.log(logName, cntx).warn(ex, ex);
            }
        }
    }

    /**
     * For an unbound channel (device id -1) the key is the set of normalized phones from its
     * comma-separated "phones" parameter, with empty entries dropped. For a bound channel it is
     * the device's phones, or an empty set if the device is not found.
     */
    @Override
    public Object getKeyIdent(IChannel channel) {
        Set<Object> set = new HashSet<>();
        if (channel.getDeviceID() == -1L) {
            String phones = (String) channel.getParameter("phones");
            if (phones != null && !phones.trim().isEmpty()) {
                for (String p : phones.split(",")) {
                    String f = Toolbox.normalizePhoneNumber(p);
                    if (!f.isEmpty()) {
                        set.add(f);
                    }
                }
            }
        } else {
            try {
                IDevice dev = GuardFactory.getInstance().getDevice(channel.getDeviceID());
                for (IPhone p : dev.getPhones()) {
                    set.add(Toolbox.normalizePhoneNumber(p.getPhone()));
                }
            } catch (DeviceNotFoundException e) {
            }
        }
        return set;
    }

    /**
     * Joins the key set with commas, skipping null and empty entries; the order follows the
     * HashSet's iteration.
     */
    @Override
    public Object getComparableIdent(IChannel channel) {
        String str = "";
        for (Object p : ((Set<Object>) getKeyIdent(channel))) {
            if (p != null && !((String) p).isEmpty()) {
                if (!str.isEmpty()) {
                    str += ",";
                }
                str += p;
            }
        }
        return str;
    }

    // метод нахождения действия, совершаемого при вызове на этот номер телефона
    private IPhoneAction findPhone(String key) throws ModemChannelNotFoundException {
        for (PhoneAction a : actions) {
            if (Toolbox.normalizePhoneNumber(a.getPhone()).equals(Toolbox.normalizePhoneNumber(key))) {
                return a;
            }
        }

        for (IWatcher iw : GuardFactory.getInstance().getWatcherList()) {
            if (iw.isDeleted() || iw.isTemporary()) {
                continue;
            }
            for (IPhoneAction a : ((Watcher) iw).getActions()) {
                if (Toolbox.normalizePhoneNumber(a.getPhone()).equals(Toolbox.normalizePhoneNumber(key))) {
                    return a;
                }
            }
        }

        throw new ModemChannelNotFoundException(key);
    }

    // метод декодирования строки
    private static String decode(String text) {
        return new String(Base64.getDecoder().decode(text));
    }

    // метод кодирования строки
    private static String encode(String text) {
        return new String(Base64.getEncoder().encode(text.getBytes()));
    }

    // метод получения кода управления из канала девайса
    private static String getControlCode(IDevice device) {
        try {
            IChannel channel = device.getChannel(ChannelType.CSD);
            Object controlCodeParam = channel.getParameter(CONTROL_CODE_KEY);
            if (controlCodeParam != null) {
                return (String) controlCodeParam;
            }
        } catch (ChannelNotFoundException ex) {
            Log.log("rc-GsmModem", "getControlCode").error(ex, ex);
        }
        // если код управления не был найден в канале, то перебираем таблицу конфигурации
        if (device.getConfigMap().containsKey("!!")) {
            ValueDescription valueDescription = device.getConfigMap().get("!!");
            if (valueDescription.getSubValues().size() > 0) {
                // Takes whichever entry the sub-value map yields first.
                Map.Entry<Integer, SubValue> entry = (Map.Entry<Integer, SubValue>) valueDescription.getSubValues().entrySet().stream().findFirst().orElse(null);
                if (entry != null) {
                    return entry.getValue().getValue();
                }
            }
        }

        return null;
    }

    // метод нахождения активной SIM карты у девайса и ее номера телефона
    public static String getActiveSIMNumber(IDevice device) {
        IPhone phone = device.getPhones().stream().filter(curPhone -> curPhone.isActive()).findFirst().orElse(null);
        if (phone != null) {
            return phone.getPhone();
        }

        return null;
    }

    // метод создания команды текущему девайсу
    private JsonArray createCommandForDevice(IDevice device) {
        Queue<CommandDescriptor> commandDescriptors = device.getCommandQueue();
        JsonArray commandsJsonArray = new JsonArray();
        while (!commandDescriptors.isEmpty()) {
            CommandDescriptor nextCommand = commandDescriptors.peek();

            JsonObject answer = processCommand(device, nextCommand);
            // команда, которую устройству сейчас не отправить, остается в очереди
            if (answer == null && PK4BaseDriver.createCommand(nextCommand) != null) {
                break;
            }
            commandDescriptors.poll();
            if (answer != null) {
                commandsJsonArray.add(answer);
            }
        }
        return commandsJsonArray;
    }

    // отправка списка команд устройства модему
    private boolean processDeviceCommandList(IDevice device, IConnector cn) {
        if (device == null) {
            return false;
        }

        JsonArray commandsJsonArray = createCommandForDevice(device);
        JsonObject jsonObject = new JsonObject();
        jsonObject.add(COMMANDS_KEY, commandsJsonArray);

        try {
            sendAnswer(cn, jsonObject);

            return true;
        } catch (IOException ex) {
            Log.log(logName, device.getNumber()).warn(ex, ex);
        }

        return false;
    }

    /**
     * The control code and an active SIM are required even for CSD. Over CSD the command text is
     * sent as is; over SMS it is prefixed by the control code and a space, for example code "1234"
     * and text "X" give "1234 X" before Base64 encoding.
     */
    private JsonObject processCommand(IDevice device, CommandDescriptor command) {
        String controlCode = getControlCode(device);
        if (controlCode == null) {
            Log.log(logName, "sendCommandToDevice").warn("device" + device.getNumber() + " cannot get control code");
            return null;
        }

        String activeSIMNumber = getActiveSIMNumber(device);
        if ((activeSIMNumber == null) || (activeSIMNumber.isEmpty())) {
            Log.log(logName, "sendCommandToDevice").warn("device" + device.getNumber() + " cannot get active phone number");
            return null;
        }

        String commandText = PK4BaseDriver.createCommand(command);
        if (commandText != null) {

            LinkStatus linkStatus = device.getLinkStatus();
            switch (linkStatus.name().toUpperCase()) {
                case "CSD":
                    return createJSONCommand(CSD_TYPE, activeSIMNumber, commandText);
                case "SMS":
                    commandText = controlCode + " " + commandText;
                    return createJSONCommand(SMS_TYPE, activeSIMNumber, commandText);
                default:
                    Log.log(logName, "sendCommandToDevice").warn("device" + device.getNumber() + " incorrect link state:" + linkStatus.name() + ":" + linkStatus.getDescription());
                    return null;
            }
        }

        return null;
    }

    // метод создания JSON-команды для одной модемной команды
    private static JsonObject createJSONCommand(String channelType, String phoneNumber, String sendingContent) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(EVENT_TYPE_KEY, channelType);
        jsonObject.addProperty(PHONE_NUMBER_KEY, phoneNumber);
        if (sendingContent != null) {
            jsonObject.addProperty(CONTENT_KEY, encode(sendingContent));
        }

        return jsonObject;
    }

    /**
     * The SMS is not sent at once: it waits in the shared list until the next "commands" request.
     * The number is used as given, without normalization.
     */
    public void addSMSCommandToDevice(String content, String receiverPnoneNumber) {
        JsonObject smsJSONCommand = createJSONCommand(SMS_TYPE, receiverPnoneNumber, content);
        addSendingCommand(smsJSONCommand);
    }

    // метод ответа на входящее сообщение
    private void answerTicket(IConnector cn, JsonObject ticket) throws IOException {
        // если ответа нет, то отправляем ok
        if (ticket == null) {
            ticket = new JsonObject();
            ticket.addProperty("ticket", "ok");
        }

        sendAnswer(cn, ticket);
    }

    @Override
    public void unload(Map<String, Object> context) {
        super.unload(context);
        try {
            if (gsmModemChannelsChecker != null) {
                gsmModemChannelsChecker.interrupt();
            }
        } catch (Exception ex) {
            Log.log(logName, "unload").error(ex, ex);
        }
        lastPacketTimes.clear();
    }

    @Override
    public boolean checkCommandResult(CommandDescriptor cmd, IEnvelope envelope) {
        return false;
    }
}
