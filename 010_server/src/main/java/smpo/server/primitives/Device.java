/*
 * Represents one monitored device on the server side. construct fills it from a devices row and
 * pulls its sensors, sections, extenders, phones and channels from the GuardFactory caches.
 * rawUpdate and rawUpdateCondition write it back and then bring the child tables in line with the
 * in-memory lists. Commands go through sendCommand, which registers a reply handler with
 * EventFactory before queuing the command locally or broadcasting it for a foreign device. Guard
 * and online changes are appended to devices_billing by bill, and getBilling replays those rows to
 * total time per period.
 */
package smpo.server.primitives;

import config_parser.json.JSONConverter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import kros.common.tariff.interfaces.IBilling;
import kros.common.tariff.primitives.Billing;
import kros.common.tariff.primitives.BillingType;
import kros.common.toolbox.ByteBuffer;

import org.postgresql.util.PGobject;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.BillingEvent;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.enums.DeviceState;
import smpo.common.enums.Event;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.LinkStatus;
import smpo.common.enums.SensorState;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.CommandDoesNotAcceptedException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.EmptyException;
import smpo.common.exceptions.ExtenderNotFoundException;
import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IConditionSource;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IReactor;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.DevicePrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.data.ObjectCondition;
import smpo.server.factory.Broadcast;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.network.websocket.WebSocketFactory;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.PGType;
import smpo.server.toolbox.firmware.FirmwareChecker;

public class Device extends DevicePrototype implements IDevice, IConfigurable, IDBObject {

    /**
     * Monitor shared by every blocking sendCommand call on this device. The reply handler sets its
     * flag and calls notifyAll while holding it, and each waiting thread rechecks only its own
     * flag after a wake-up, so several pending calls can share one lock without taking each
     * other's replies.
     */
    private final Object locker = new Object();

    public Device() {
    }

    /**
     * Reads the fields from a binary form starting at offset; all parsing is done by
     * DevicePrototype.
     */
    public Device(byte[] buffer, int offset) throws ReceiverNotFoundException, SQLException {
        super(buffer, offset);
    }

    /**
     * Loads every column of one devices row, then takes the child collections for the same
     * deviceID from GuardFactory, so those caches must already hold this device's children. The
     * status columns must contain valid enum names, since valueOf throws on null or unknown text.
     * It may write to the database: channels given a port are saved, and checkNumber may store a
     * generated number. Returns this so list can chain it after new Device().
     */
    public Device construct(ResultSet rs) throws SQLException {

        // Timestamps are read through a UTC calendar so getTimestamp interprets the stored values
        // as UTC rather than in the JVM default zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));

        deviceID = rs.getLong("id");
        number = rs.getString("pnumber");
        typeID = rs.getString("device_type");
        imei = rs.getString("imei");
        password = rs.getString("password");
        barCode = rs.getString("barcode");

        // A NULL device_type becomes an empty string, so later string calls on typeID need no null
        // check.
        if (typeID == null) {
            typeID = "";
        }

        // getObject is called only so wasNull can be tested; a NULL id_parent becomes -1, the same
        // value rawUpdate turns back into NULL.
        rs.getObject("id_parent");
        if (rs.wasNull()) {
            parentID = -1;
        } else {
            parentID = rs.getLong("id_parent");
        }
        parentSlot = rs.getInt("parent_slot");

        status = rs.getLong("status");
        description = rs.getString("description");
        remark = rs.getString("remark");
        jupiter7ImportNeedThisTrash = rs.getString("driver");
        alarmStatus = AlarmStatus.valueOf(rs.getString("alarm_status"));
        faultStatus = FaultStatus.valueOf(rs.getString("fault_status"));
        guardStatus = GuardStatus.valueOf(rs.getString("guard_status"));

        mainLinkStatus = LinkStatus.valueOf(rs.getString("main_link_status"));
        setLinkStatus(LinkStatus.valueOf(rs.getString("link_status")));

        created = rs.getTimestamp("created", cal);
        alarmStatusTime = rs.getTimestamp("alarm_status_time", cal);
        faultStatusTime = rs.getTimestamp("fault_status_time", cal);
        guardStatusTime = rs.getTimestamp("guard_status_time", cal);
        lastPacketTime = rs.getTimestamp("last_packet", cal);
        lastAlarmTime = rs.getTimestamp("last_alarm", cal);
        rs.getString("timezone");
        watcherID = rs.getLong("id_watcher");
        version = rs.getString("version");
        burnVCKey = rs.getString("burn_vc_key");
        checkOnlineTimeout = rs.getLong("check_timeout");
        // A NULL check_time is replaced by the epoch, so checkOnlineTime is never null after
        // loading.
        checkOnlineTime = rs.getTimestamp("check_time", cal) == null ? new Timestamp(0) : rs.getTimestamp("check_time", cal);
        chanFaultTime = rs.getTimestamp("chan_fault_time", cal);
        blockedStart = rs.getTimestamp("blocked_start", cal);
        blockedTime = rs.getLong("blocked_time");
        suspendTime = rs.getLong("suspend_time");

        // config is parsed from the JSON column only when the productionserver setting is false;
        // otherwise the map already held stays as it is.
        if (!Settings.getInstance().<Boolean>get("productionserver", false)) {
            config = JSONConverter.convertJSONToMap(((PGobject)rs.getObject("config")).getValue());
        }

        // Each child list is cleared before refilling, so running construct again on the same
        // instance replaces the children instead of appending duplicates.
        sensors.clear();
        sensors.addAll(GuardFactory.getInstance().getSensorsByDevice(deviceID));

        sections.clear();
        sections.addAll(GuardFactory.getInstance().getSectionsByDevice(deviceID));

        extenders.clear();
        extenders.addAll(GuardFactory.getInstance().getExtendersByDevice(deviceID));

        phones.clear();
        phones.addAll(GuardFactory.getInstance().getPhonesByDevice(deviceID));

        // A NULL updated column is replaced by the current time.
        updated = rs.getTimestamp("updated", cal);
        if (updated == null) {
            updated = AtomTime.currentTime();
        }
        // Text that is NULL or not a UUID makes nest fall back to this server's nest. host falls
        // back to the same value, while uuid becomes null and is generated later by rawUpdate.
        try {
            nest = UUID.fromString(rs.getString("nest"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            nest = Settings.getInstance().getNest();
        }
        try {
            host = UUID.fromString(rs.getString("host"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            host = Settings.getInstance().getNest();
        }
        try {
            uuid = UUID.fromString(rs.getString("uuid"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            uuid = null;
        }

        // connections is keyed by "ip:port" text, with the last-seen time as the value. All three
        // column slots are put even when empty: a NULL ip gives the text null and a NULL port
        // gives 0. Two empty slots therefore collapse into one key.
        connections.clear();
        connections.put(rs.getString("source_ip_1") + ":" + rs.getInt("source_port_1"), rs.getTimestamp("source_last_1"));
        connections.put(rs.getString("source_ip_2") + ":" + rs.getInt("source_port_2"), rs.getTimestamp("source_last_2"));
        connections.put(rs.getString("source_ip_3") + ":" + rs.getInt("source_port_3"), rs.getTimestamp("source_last_3"));

        // The channel list is taken from the GuardFactory channel map only when that map has an
        // entry for this device; otherwise the list already held is kept.
        if (GuardFactory.getInstance().getChannels().get(deviceID) != null) {
            channels = GuardFactory.getInstance().getChannels().get(deviceID);
        }

        // Each channel without a port parameter gets the first active port that its receiver
        // reports for this watcher and is saved at once. A channel whose receiver cannot be found
        // is logged and stays without a port.
        for (IChannel c : channels) {
            if (c.getParameter("port") == null) {
                try {
                    IReceiver r = c.getReceiver();
                    int[] aports = r.getActivePorts(watcherID);
                    if (aports.length > 0 && (c.getParameter("port") == null || !Arrays.asList(aports).contains(c.getParameter("port")))) {
                        int port = aports[0];
                        c.setParameter("port", port);
                        ((Channel)c).update();
                    }
                } catch (ReceiverNotFoundException ex) {
                    Log.log("server", "device").warn(ex, ex);
                }
            }
        }

        // The device counts as configured only if its last packet is recent and config holds the
        // key ec. The limit is in minutes: with a setting of 30 the allowed gap is 30 * 60000 =
        // 1,800,000 ms, so a packet 20 minutes old passes and one 40 minutes old does not.
        if (AtomTime.currentTime().getTime() - lastPacketTime.getTime() <= Settings.getInstance().<Integer>get("server.config.invalidate.timeout", SettingsDefaults.CONFIG_INVALIDATE_TIMEOUT) * 60000L
                &&
                config.containsKey("ec")) {
            setConfiguringComplete(true);
            setConfiguringEnable(true);
        }
        // Runs last because checkNumber needs both deviceID and watcherID to be set when it picks
        // a unique number.
        checkNumber();
        return this;
    }

    /**
     * Inserts a dot after the first digit when the lowercased text has at least two characters, no
     * dot, and starts with two digits; both halves of a comma pair are handled the same way. For
     * example "21" gives "2.1" and "21,35" gives "2.1,3.5", while "2.1" and "v21" come back only
     * lowercased.
     */
    public static String formatVersion(String src) {
        src = src.toLowerCase();
        if (src.length() >= 2 && src.indexOf('.') == -1 && Character.isDigit(src.charAt(0)) && Character.isDigit(src.charAt(1))) {
            if (src.contains(",")) {
                return src.split(",")[0].substring(0, 1) + "." + src.split(",")[0].substring(1) + "," +
                        src.split(",")[1].substring(0, 1) + "." + src.split(",")[1].substring(1);
            } else {
                return src.substring(0, 1) + "." + src.substring(1);
            }
        }
        return src;
    }

    /**
     * Builds a comma-separated list of TYPE:ident entries, one per channel in list order. A PK4
     * ident is parsed as a decimal long and shown as the hex of its packId6 form; if that fails,
     * the error is logged and the entry ends right after the colon. Other channels show their
     * comparable ident, or N/A when it is null.
     */
    public String getIdent() {
        String ident = "";
        for (IChannel c : channels) {
            if (!ident.isEmpty()) {
                ident += ", ";
            }
            ident += c.getChannelType().name() + ":";
            if (c.getChannelType() == ChannelType.PK4) {
                try {
                    long id6 = Long.parseLong((String) c.getComparableIdent());
                    ident += Toolbox.toHex(Toolbox.packId6(id6));
                } catch (Exception ex) {
                    Log.log("server", "DEVICE:" + deviceID).warn(ex, ex);
                }
            } else {
                ident += (c.getComparableIdent() == null ? "N/A" : c.getComparableIdent());
            }
        }
        return ident;
    }

    /**
     * Builds the summary object used for lists. Driver names and idents are joined as in getIdent.
     * The alarm, fault and arm conditions are chosen from GuardFactory by the device's current
     * statuses.
     */
    public DeviceShort getShort() throws ReceiverNotFoundException {
        DeviceShort s = new DeviceShort();
        // An empty description is replaced by one fixed text for a device not yet stored (deviceID
        // -1), or by a fixed prefix plus the number otherwise. In the remark, the literal
        // two-character sequences backslash-r and backslash-n, not real line breaks, are replaced
        // by spaces.
        s.setDescription((description.isEmpty() ? (deviceID == -1 ? "\u041d\u043e\u0432\u044b\u0439 \u043f\u0440\u0438\u0431\u043e\u0440" : "\u041f\u0440\u0438\u0431\u043e\u0440 \u2116 " + getNumber()) : description)
                + (remark.isEmpty() ? "" : ", " + remark.replace("\\r\\n", " ").replace("\\r", " ").replace("\\n", " ")));
        s.setDeviceID(deviceID);
        s.setDriverName("");
        s.setIdent("");
        // cidPresent is reassigned for every non-PK4 channel, so after the loop it tells only
        // whether the last such channel visited is of type CID.
        boolean cidPresent = false;
        for (IChannel c : channels) {
            if (!s.getDriverName().isEmpty()) {
                s.setDriverName(s.getDriverName() + ", ");
            }
            s.setDriverName(s.getDriverName() + c.getChannelType().name() + ":" + c.getDriverName());

            if (!s.getIdent().isEmpty()) {
                s.setIdent(s.getIdent() + ", ");
            }

            if (c.getChannelType() == ChannelType.PK4) {
                try {
                    long ident = Long.parseLong(c.getComparableIdent() + "");
                    s.setIdent(s.getIdent() + Toolbox.toHex(Toolbox.packId6(ident)));
                } catch (Exception ex) {
                    Log.log("server", "DEVICE:" + deviceID).warn(ex, ex);
                }
            } else {
                cidPresent = c.getChannelType() == ChannelType.CID;
                s.setIdent(s.getIdent() + (c.getComparableIdent() == null ? "N/A" : c.getComparableIdent()));
            }
        }

        // An unknown link status together with a CID channel shows a fixed receiver label.
        // Otherwise a GPRS, CSD or SMS link also names the active SIM's number, and any other
        // status shows its description alone.
        if (linkStatus == LinkStatus.Unknown && cidPresent) {
            s.setLinkStatus("Sur-Gard");
        } else {
            DevicePhone p = getActiveSim();
            if (p != null && (linkStatus == LinkStatus.GPRS || linkStatus == LinkStatus.CSD || linkStatus == LinkStatus.SMS)) {
                s.setLinkStatus(linkStatus.getDescription() + " SIM" + p.getSimNumber());
            } else {
                s.setLinkStatus(linkStatus.getDescription());
            }
        }
        s.setMainLinkStatus(mainLinkStatus.getDescription());
        isEngineerMode();
        s.setCreated(created);
        s.setLastAlarmTime(lastAlarmTime);
        s.setLastPacketTime(lastPacketTime);
        s.setNumber(getNumber());
        s.setImei(imei);
        s.setObjectID(-1);
        s.setVersion(formatVersion(version));
        // The available version is filled only when FirmwareChecker reports an update for this
        // device; otherwise it is an empty string.
        s.setAvailable(FirmwareChecker.isUpdateAvailable(this) ? formatVersion(getAvailableVersion()) : "");
        s.setType(getTypeDescription());
        s.setCondition(GuardFactory.getInstance().getObjectCondition(getConditionID()));
        s.setSections(sections);
        s.setPhones(phones);
        s.setStatus(status);
        // This call overwrites the value set from getTypeDescription above, so the summary ends up
        // holding the raw typeID.
        s.setType(typeID);

        s.setObjects("");
        // devs keeps an object number from being listed twice when several sections share one
        // object. Sections with object id -1, or with an object GuardFactory cannot find, are
        // skipped.
        Set<Long> devs = new HashSet<Long>();
        for (ISection c : sections) {
            if (c.getObjectID() != -1 && !devs.contains(c.getObjectID())) {
                try {
                    String n = GuardFactory.getInstance().getObject(c.getObjectID()).getNumber();
                    if (!s.getObjects().isEmpty()) {
                        s.setObjects(s.getObjects() + ", ");
                    }
                    s.setObjects(s.getObjects() + n);
                    devs.add(c.getObjectID());
                } catch (ObjectNotFoundException ex) {}
            }
        }

        // Each of the three conditions is looked up by a fixed id, with -1 used when the status
        // matches none of the tested values.
        if (alarmStatus == AlarmStatus.Alarm) {
            s.setAlarmCondition(GuardFactory.getInstance().getObjectCondition(2));
        } else {
            s.setAlarmCondition(GuardFactory.getInstance().getObjectCondition(-1));
        }

        if (faultStatus == FaultStatus.Fault) {
            // The cached fault condition is cloned before its image and description are changed,
            // so the shared object held by GuardFactory stays unaltered for other devices.
            s.setFaultCondition((ObjectCondition)GuardFactory.getInstance().getObjectCondition(6).clone());
            // A channel or nest fault takes precedence over a switch to the reserved channel,
            // which takes precedence over a plain device fault; each case gets its own image and
            // fixed description.
            if (isChanFault() || isNestFault()) {
                s.getFaultCondition().setImage("one-brown-stroke.png");
                s.getFaultCondition().setDescription("\u041d\u0435\u0438\u0441\u043f\u0440\u0430\u0432\u043d\u043e\u0441\u0442\u044c \u043a\u0430\u043d\u0430\u043b\u0430 \u0441\u0432\u044f\u0437\u0438");
            } else {
                if (isReservedChannel()) {
                    s.getFaultCondition().setImage("one-brown-lined.png");
                    s.getFaultCondition().setDescription("\u041f\u0435\u0440\u0435\u0445\u043e\u0434 \u043d\u0430 \u0440\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0439 \u043a\u0430\u043d\u0430\u043b");
                } else {
                    s.getFaultCondition().setImage("one-brown.png");
                    s.getFaultCondition().setDescription("\u041d\u0435\u0438\u0441\u043f\u0440\u0430\u0432\u043d\u043e\u0441\u0442\u044c \u0432 \u043f\u0440\u0438\u0431\u043e\u0440\u0435");
                }
            }
        } else {
            s.setFaultCondition(GuardFactory.getInstance().getObjectCondition(-1));
        }

        if (guardStatus == GuardStatus.Guard) {
            s.setArmCondition(GuardFactory.getInstance().getObjectCondition(4));
        } else if (guardStatus == GuardStatus.Partial) {
            s.setArmCondition(GuardFactory.getInstance().getObjectCondition(11));
        } else if (guardStatus == GuardStatus.NotGuard) {
            s.setArmCondition(GuardFactory.getInstance().getObjectCondition(5));
        } else {
            s.setArmCondition(GuardFactory.getInstance().getObjectCondition(-1));
        }

        return s;
    }

    /**
     * Configuration through descriptors is not available on this class: this method and getConfig
     * always throw UnsupportedOperationException.
     */
    public void setConfig(ConfigDescriptor config) throws SQLException, KeyNotFoundException, ReceiverNotFoundException, ParameterNotFoundException, EmptyException {
        throw new UnsupportedOperationException();
    }

    public ConfigDescriptor getConfig() {
        throw new UnsupportedOperationException();
    }

    /**
     * Queues the command without waiting for a reply. sendCommand with a finalizer either returns
     * true or throws, so this returns true whenever it returns at all.
     */
    public boolean sendCommandNowait(CommandDescriptor cmd) throws CommandDoesNotAcceptedException {
        return sendCommand(cmd, null);
    }

    /**
     * Sends the command and blocks until the reply handler runs or five minutes pass, returning
     * the envelope received, or null on timeout or refusal. The one-element arrays let the
     * anonymous handler write the result and the flag, because it can capture only effectively
     * final locals.
     */
    public IEnvelope sendCommand(CommandDescriptor cmd) throws CommandDoesNotAcceptedException {
        final IEnvelope[] result = new Envelope[] { null };
        final boolean[] done = new boolean[] { false };
        if (sendCommand(cmd, new IReactor<IEnvelope>() {
                    @Override
                    public boolean handle(IEnvelope e) {
                        synchronized (locker) {
                            result[0] = e;
                            done[0] = true;
                            locker.notifyAll();
                        }
                        return true;
                    }
                })) {
            // The flag is tested in a loop and the remaining time is recomputed on each pass, so
            // spurious wake-ups and notifyAll calls meant for other waiters do not end the wait
            // early. Example: if woken after 100 s, the next wait lasts the 200 s left of the 300
            // s deadline.
            synchronized (locker) {
                try {
                    long deadline = System.currentTimeMillis() + 5 * 60 * 1000;
                    long left;
                    while (!done[0] && (left = deadline - System.currentTimeMillis()) > 0) {
                        locker.wait(left);
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            return result[0];
        }
        return null;
    }

    /**
     * Returns the largest command timeout among receivers that support commands, never less than
     * 30,000 ms. Example: receivers with 10,000 and 45,000 ms give 45,000, and no supporting
     * receiver gives 30,000. A channel whose receiver is missing is logged and skipped.
     */
    public long getCommandTimeout() {
        long commandTimeout = 0;
        for (IChannel ch : channels) {
            try {
                if (ch.getReceiver().isCommandSupport()) {
                    commandTimeout = commandTimeout < ch.getReceiver().getCommandTimeout() ? ch.getReceiver().getCommandTimeout() : commandTimeout;
                }
            } catch (ReceiverNotFoundException ex) {
                Log.log("server", "COMMAND-" + number).warn(ex, ex);
            }
        }
        commandTimeout = commandTimeout < 30 * 1000 ? 30 * 1000 : commandTimeout;
        return commandTimeout;
    }

    /**
     * Checks the command, registers a reply handler and queues the command; returns true unless an
     * exception is thrown. When a user asks for condition or balance while the channel is faulty,
     * a generated POLL event with a fixed message is posted instead, and the command itself is not
     * sent.
     */
    public boolean sendCommand(final CommandDescriptor cmd, IReactor<IEnvelope> finalizer) throws CommandDoesNotAcceptedException {
        try {
            // An Arm command whose first comma-separated parameter names a section in alarm is
            // refused unless the watcher's allowArmAlarmedSections parameter is true. For the
            // parameter "2,5", section index 2 is checked. A missing watcher, parameter or
            // section, or a non-numeric index, is swallowed and the command goes ahead.
            IWatcher w = GuardFactory.getInstance().getWatcher(watcherID);
            if (cmd.getCommand() == Command.Arm
                    && cmd.getParameter() != null && !(cmd.getParameter() + "").split(",")[0].trim().isEmpty()
                    && getSectionByIndex(Integer.parseInt((cmd.getParameter() + "").split(",")[0].trim())).isStatusAlarm()
                    && !(Boolean)w.getParam("allowArmAlarmedSections")) {
                throw new CommandDoesNotAcceptedException("\u0412\u0437\u044f\u0442\u0438\u0435 \u0442\u0440\u0435\u0432\u043e\u0436\u043d\u043e\u0433\u043e \u0440\u0430\u0437\u0434\u0435\u043b\u0430");
            }
        } catch (WatcherNotFoundException ex) {
        } catch (ParameterNotFoundException ex) {
        } catch (SectionNotFoundException ex) {
        } catch (NumberFormatException ex) {
        }

        if ((cmd.getCommand() == Command.GetCondition || cmd.getCommand() == Command.GetBalance)
                && cmd.getUser() != null
                && isChanFault()) {
            try {
                IUser u = (IUser)cmd.getUser();
                IEnvelope envelope = new Envelope(1, Event.POLL.getCode());
                String info = "\u041d\u0435\u0438\u0441\u043f\u0440\u0430\u0432\u043d\u043e\u0441\u0442\u044c \u043a\u0430\u043d\u0430\u043b\u0430 \u0441\u0432\u044f\u0437\u0438";
                envelope.setDeviceID(deviceID);
                // The event is tied to the first object id from getObjects, or to -1 when the
                // device belongs to no object.
                envelope.setObjectID(getObjects().isEmpty() ? -1 : getObjects().iterator().next());
                envelope.setGenerated(true);
                envelope.setInfo(u.getName() + ", \u041f\u0440\u0438\u0431\u043e\u0440: " + info);
                EventFactory.getInstance().handle(envelope);
            } catch (TableNotFoundException | ConvertNotFoundException | SQLException ex) {
                Log.log("server", "COMMAND-" + number).debug(ex, ex);
            }

        } else {
            // The handler is registered with EventFactory before the command is queued or
            // broadcast, so a reply arriving at once already finds it. The handler stays for up to
            // getCommandTimeout and carries the caller's finalizer.
            EventFactory.getInstance().addHandler(this, getCommandTimeout(), cmd.getUser(), new IReactor<IEnvelope>() {

                        @Override
                        public boolean handle(IEnvelope o) {
                            // Returns true only for a non-null envelope that checkCommandResult
                            // accepts. For an accepted GetCondition from a user, it also posts a
                            // POLL event whose text is built from the device's alarm, fault and
                            // guard statuses.
                            if (o != null) {
                                if (checkCommandResult(cmd, o)) {
                                    if (cmd.getCommand() == Command.GetCondition && cmd.getUser() != null) {
                                        try {
                                            IUser u = (IUser)cmd.getUser();
                                            IEnvelope envelope = new Envelope(1, Event.POLL.getCode());
                                            // The statuses are read from the device GuardFactory
                                            // holds for the envelope's id at the moment the reply
                                            // is handled.
                                            IDevice dev = GuardFactory.getInstance().getDevice(o.getDeviceID());
                                            String info =
                                                           (dev.getAlarmStatus() == AlarmStatus.Alarm ? "\u0412 \u0442\u0440\u0435\u0432\u043e\u0433\u0435, " : "") +
                                                           (dev.getFaultStatus() == FaultStatus.Fault ? "\u041d\u0435\u0438\u0441\u043f\u0440\u0430\u0432\u0435\u043d, " : "") +
                                                           (dev.getGuardStatus() == GuardStatus.Guard ? "\u0412\u0437\u044f\u0442" :
                                                               dev.getGuardStatus() == GuardStatus.Partial ? "\u0427\u0430\u0441\u0442\u0438\u0447\u043d\u043e \u0432\u0437\u044f\u0442" :
                                                               "\u0421\u043d\u044f\u0442");
                                            envelope.setDeviceID(o.getDeviceID());
                                            envelope.setObjectID(o.getObjectID());
                                            envelope.setGenerated(true);
                                            envelope.setInfo(u.getName() + ", \u041f\u0440\u0438\u0431\u043e\u0440: " + info);
                                            EventFactory.getInstance().handle(envelope);
                                        } catch (TableNotFoundException | ConvertNotFoundException | DeviceNotFoundException | SQLException ex) {
                                            Log.log("server", "COMMAND-" + number).debug(ex, ex);
                                        }
                                    }
                                    return true;
                                }
                            }
                            return false;
                        }
                    }, finalizer);
            
            // Only logs, once per command-capable channel, that the command was queued; the actual
            // queuing happens below.
            for (IChannel ch : channels) {
                try {
                    if (ch.getReceiver().isCommandSupport()) {
                        Log.log("rc-" + ch.getDriverName(), "COMMAND-" + number).debug(ch.getChannelType() +
                                ": \u041a\u043e\u043c\u0430\u043d\u0434\u0430 \u043f\u043e\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u0430 \u0432 \u043e\u0447\u0435\u0440\u0435\u0434\u044c \u043d\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435: " + cmd.toString());
                    }
                } catch (ReceiverNotFoundException ex) {
                    Log.log("server", "COMMAND-" + number).warn(ex, ex);
                }
            }
            // The target is set before either path, so the command carries this device whether it
            // is broadcast or queued locally.
            cmd.setTarget(this);
            // A foreign device's command is handed to BroadcastFactory, where an SQLException is
            // only logged. A local device's command goes to its own queue via addCommand.
            if (isForeign()) {
                try {
                    BroadcastFactory.getInstance().broadcast(cmd);
                } catch (SQLException ex) {
                    Log.log("server", "COMMAND-" + number).warn(ex, ex);
                }
            } else {
                addCommand(cmd);
            }
        }
        return true;
    }

    /**
     * Loads every device row whose status lacks bit 0x8000, in id order. Each row is built through
     * construct, so the children come from GuardFactory.
     */
    public static List<IDevice> list() throws SQLException {
        List<IDevice> ret = new ArrayList<IDevice>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM devices WHERE (status & x'8000'::integer) = 0 ORDER BY id");
            while (rs.next()) {
                ret.add(new Device().construct(rs));
            }
        }
        return ret;
    }

    /**
     * Finds the device that owns the channel whose id6 parameter equals the given text; returns -1
     * when no channel matches.
     */
    public static long serchDeviceById6(String id6) throws SQLException {
        try(PreparedStatement p = DB.connect("data").prepareStatement("SELECT device_id FROM channels WHERE id = (SELECT channel_id FROM device_channels WHERE name = 'id6' AND value = ?)")) {
            p.setString(1, id6);
            ResultSet rs = p.executeQuery();
            if (rs.next()) {
                return rs.getLong("device_id");
            }
        }
        return -1;
    }

    /**
     * Packs device rows into byte chunks. The caller must already have moved rs to its first row,
     * because result handles the current row before calling next. genericCount totals the records
     * across all chunks for the final log line.
     */
    private static class PackUtil {

        byte[] packet = null;
        ResultSet rs = null;
        int genericCount = 0;

        public PackUtil(ResultSet rs) {
            this.rs = rs;
        }

        /**
         * Each record holds five strings: device_type, serial_number, imei, and the PK4 channel's
         * id6 and sn6. A row is skipped when its device or PK4 channel is unknown or its
         * serial_number is empty; continue jumps to the rs.next() test, so a skipped record never
         * reaches packet.
         */
        public ArrayList<byte[]> result() throws SQLException {
            ArrayList<byte[]> list = new ArrayList<byte[]>();
            int count = 0;
            do {
                if (packet == null) {
                    packet = new byte[0];
                }
                ByteBuffer b = new ByteBuffer();
                b.putString(rs.getString("device_type"));
                b.putString(rs.getString("serial_number"));
                b.putString(rs.getString("imei"));
                try {
                    IDevice dev = GuardFactory.getInstance().getDevice(rs.getLong("id"));
                    IChannel c = dev.getChannel(ChannelType.PK4);
                    // A missing id6 parameter is written as an empty string, and the record is
                    // still kept.
                    b.putString(c.getParameter("id6") == null ? "" : c.getParameter("id6").toString());
                } catch (DeviceNotFoundException | ChannelNotFoundException ex) {
                    b.putString("");
                }
                try {
                    IDevice dev = GuardFactory.getInstance().getDevice(rs.getLong("id"));
                    IChannel c = dev.getChannel(ChannelType.PK4);
                    b.putString(c.getParameter("sn6") == null ? "" : c.getParameter("sn6").toString());
                    // sn6 has already been added to b at this point, but b is dropped when
                    // continue skips the row.
                    if (rs.getString("serial_number").isEmpty()) {
                        Log.log("production_server", "relocated device").info("device with sn6 - " + c.getParameter("sn6").toString() + " not relocated because 'serial_number' empty");
                        continue;
                    }
                } catch (DeviceNotFoundException | ChannelNotFoundException ex) {
                    b.putString("");
                    Log.log("production_server", "relocated device").info("device with id - " + rs.getLong("id") + " not relocated because 'sn6' empty");
                    continue;
                }
                ++count;
                packet = Toolbox.append(packet, b.getBuffer());
                // Once packet passes 64,000 bytes, it is prefixed with its record count and stored
                // as one chunk, so a chunk can exceed 64,000 bytes by at most one record plus the
                // prefix. Example: reaching 64,010 bytes after 300 records stores the count 300
                // followed by those bytes, and counting restarts at 0.
                if (packet.length > 64000) {
                    packet = Toolbox.append(Toolbox.packWord(count), packet);
                    genericCount += count;
                    count = 0;
                    list.add(packet);
                    packet = null;
                }
            } while (rs.next());
            // the last chunk may already have been flushed
            if (packet != null && packet.length > 0) {
                // The leftover records form the last chunk with their own count prefix and are
                // added to genericCount.
                genericCount += count;
                list.add(Toolbox.append(Toolbox.packWord(count), packet));
            }
            // The result set is closed here; the statement is closed by the try block in
            // packProducesDevices.
            rs.close();
            Log.log("production_server", "relocated device").info("Generic quantity sended devices to licensing server - " + genericCount);
            return list;
        }

    }

    /**
     * Returns null when no device row is live, unrelocated and has nonzero flags; otherwise
     * returns the packed chunks. The first rs.next() both tests for rows and positions rs on the
     * first one for PackUtil.
     */
    public static ArrayList<byte[]> packProducesDevices() throws SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM devices WHERE (status & x'8000'::integer) = 0 AND relocated = 0 AND flags <> 0");
            if (!rs.next()) {
                return null;
            }
            return new PackUtil(rs).result();
        }
    }

    /**
     * Brings the sensors table in line with the in-memory list. Rows whose id is absent from
     * sensors are deleted, then each listed sensor is stamped with this deviceID and saved.
     */
    private void updateSensors() throws SQLException {
        for (ISensor s : Sensor.list(deviceID)) {
            boolean found = false;
            for (ISensor z : sensors) {
                if (s.getId() == z.getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ((Sensor)s).delete();
            }
        }

        for (ISensor s : sensors) {
            s.setDeviceID(deviceID);
            s.setSectionIndex(s.getSectionIndex());
            ((Sensor)s).update();
        }
    }

    /**
     * For a device reported deleted, each listed section is only dropped from GuardFactory.
     * Otherwise, sections GuardFactory holds for this device but missing from the list are
     * removed; each listed section is saved and re-registered; and every object owning one of them
     * rebuilds its section list.
     */
    private void updateSections() throws SQLException {
        if (isDeleted()) {
            for (ISection x : sections) {
                GuardFactory.getInstance().removeSection(x);
            }
        } else {
            GuardFactory.getInstance().getSectionsByDevice(deviceID);
            for (ISection s : GuardFactory.getInstance().getSectionsByDevice(deviceID)) {
                boolean found = false;
                for (ISection z : sections) {
                    if (s.getId() == z.getId()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    GuardFactory.getInstance().removeSection(s);
                }
            }

            Set<Long> set = new HashSet<Long>();
            for (ISection s : sections) {
                s.setDeviceID(deviceID);
                ((Section)s).update();
                GuardFactory.getInstance().addSection((Section)s);
                set.add(s.getObjectID());
            }
            // An object id of -1, or one GuardFactory does not know, fails the lookup and is
            // skipped.
            for (long id : set) {
                try {
                    GuardObject o = (GuardObject)GuardFactory.getInstance().getObject(id);
                    o.refreshSectionsList();
                } catch (ObjectNotFoundException ex) {
                    
                }
            }
        }
    }

    /**
     * Same pattern as updateSensors: rows whose id is no longer listed are deleted, then each
     * listed extender is saved under this deviceID.
     */
    private void updateExtenders() throws SQLException {
        for (IExtender s : Extender.list(deviceID)) {
            boolean found = false;
            for (IExtender z : extenders) {
                if (s.getId() == z.getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ((Extender)s).delete();
            }
        }

        for (IExtender s : extenders) {
            s.setDeviceID(deviceID);
            ((Extender)s).update();
        }
    }

    /**
     * Same pattern for channels: stored channels absent from the list are deleted, then each
     * listed channel is saved under this deviceID.
     */
    private void updateChannels() throws SQLException {
        for (IChannel c : Channel.list(deviceID)) {
            boolean found = false;
            for (IChannel z : channels) {
                if (c.getId() == z.getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ((Channel)c).delete();
            }
        }
        for (IChannel c : channels) {
            c.setDeviceID(deviceID);
            ((Channel)c).update();
        }
    }

    /**
     * Phones are matched by normalized number rather than by id. A stored row is kept when any
     * listed phone has the same number after normalizePhoneNumber, even if the two are written
     * differently.
     */
    private void updatePhones() throws SQLException {
        for (IPhone p : DevicePhone.list(deviceID)) {
            String normalizedDbPhone = Toolbox.normalizePhoneNumber(p.getPhone());
            boolean found = false;
            for (IPhone c : phones) {
                String normalizedCachedPhone = Toolbox.normalizePhoneNumber(c.getPhone());
                if (normalizedDbPhone.equals(normalizedCachedPhone)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ((DevicePhone)p).delete();
            }
        }

        for (IPhone c : phones) {
            ((DevicePhone)c).setDeviceID(deviceID);
            ((DevicePhone)c).update();
        }
    }

    /**
     * Claims the device for this server by setting host to its nest, then writes the status
     * columns.
     */
    @Override
    public IConditionSource updateCondition() throws SQLException {
        host = Settings.getInstance().getNest();
        return rawUpdateCondition();
    }

    /**
     * Writes only the status, the status times, the link states, host and the three connection
     * slots, leaving the rest of the row as it is. It then saves each section's and each sensor's
     * condition. host is written as currently held.
     */
    @Override
    public IConditionSource rawUpdateCondition() throws SQLException {
        if (status < 0) {
            System.err.println("!");
        }

        // The first three connection entries fill the three column groups in order. The key text
        // before the first colon goes to the ip column, and the second part, parsed as an int,
        // goes to the port column. A missing entry writes an empty ip, port 0 and the epoch.
        List<Map.Entry<String, Timestamp>> cons = getConnections();
        try (PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE devices SET " +
                "status = ?, " +
                "alarm_status = ?, " +
                "fault_status = ?, " +
                "guard_status = ?, " +
                "alarm_status_time = ?, " +
                "fault_status_time = ?, " +
                "guard_status_time = ?, " +
                "check_time = ?, " +
                "chan_fault_time = ?, " +
                "link_status = ?, " +
                "updated = ?, " +
                "host = ?, " +
                "source_ip_1 = ?, " +
                "source_port_1 = ?, " +
                "source_last_1 = ?, " +
                "source_ip_2 = ?, " +
                "source_port_2 = ?, " +
                "source_last_2 = ?, " +
                "source_ip_3 = ?, " +
                "source_port_3 = ?, " +
                "source_last_3 = ?, " +
                "main_link_status = ? " +
                "WHERE id = ?")) {
            ps.setLong(1, status);
            ps.setObject(2, new PGType("AlarmStatus").value(alarmStatus.name()));
            ps.setObject(3, new PGType("FaultStatus").value(faultStatus.name()));
            ps.setObject(4, new PGType("GuardStatus").value(guardStatus.name()));
            ps.setTimestamp(5, alarmStatusTime);
            ps.setTimestamp(6, faultStatusTime);
            ps.setTimestamp(7, guardStatusTime);
            ps.setTimestamp(8, checkOnlineTime);
            ps.setTimestamp(9, chanFaultTime);
            ps.setObject(10, new PGType("LinkStatus").value(linkStatus.name()));
            ps.setTimestamp(11, updated);
            ps.setString(12, host.toString());
            ps.setString(13, cons.size() > 0 ? cons.get(0).getKey().split(":")[0] : "");
            ps.setInt(14, cons.size() > 0 ? Integer.parseInt(cons.get(0).getKey().split(":")[1]) : 0);
            ps.setTimestamp(15, cons.size() > 0 ? cons.get(0).getValue() : new Timestamp(0));
            ps.setString(16, cons.size() > 1 ? cons.get(1).getKey().split(":")[0] : "");
            ps.setInt(17, cons.size() > 1 ? Integer.parseInt(cons.get(1).getKey().split(":")[1]) : 0);
            ps.setTimestamp(18, cons.size() > 1 ? cons.get(1).getValue() : new Timestamp(0));
            ps.setString(19, cons.size() > 2 ? cons.get(2).getKey().split(":")[0] : "");
            ps.setInt(20, cons.size() > 2 ? Integer.parseInt(cons.get(2).getKey().split(":")[1]) : 0);
            ps.setTimestamp(21, cons.size() > 2 ? cons.get(2).getValue() : new Timestamp(0));
            ps.setObject(22, new PGType("LinkStatus").value(mainLinkStatus.name()));
            ps.setLong(23, deviceID);
            ps.executeUpdate();
        }

        for (ISection s : sections) {
            ((Section)s).updateCondition();
        }
        for (ISensor s : sensors) {
            ((Sensor)s).updateCondition();

        }
        return this;
    }

    /**
     * Stamps nest with this server's nest and updated with the current time, then does the full
     * write; rawUpdate alone keeps both as they are.
     */
    @Override
    public Object update() throws SQLException {
        nest = Settings.getInstance().getNest();
        updated = AtomTime.currentTime();
        return rawUpdate();
    }

    /**
     * Writes the whole row: UPDATE when deviceID is 0 or more, otherwise INSERT ... RETURNING id,
     * which sets deviceID. Both statements take parameters 1 to 49 in the same order, with
     * deviceID as parameter 50 only for UPDATE, so a column added to one must go at the same place
     * in the other. Afterwards the device is registered in GuardFactory if absent, and the child
     * tables are synced.
     */
    @Override
    public IDevice rawUpdate() throws SQLException {
        if (status < 0) {
            System.err.println("!");
        }

        // The identity fields are filled first because they are written with toString. uuid is
        // generated; nest takes this server's nest and refreshes updated; host copies nest.
        if (uuid == null) {
            uuid = GuardFactory.getInstance().createUuid();
        }
        if (nest == null) {
            nest = Settings.getInstance().getNest();
            updated = AtomTime.currentTime();
        }
        if (host == null) {
            host = nest;
        }

        List<Map.Entry<String, Timestamp>> cons = getConnections();
        try (PreparedStatement ps = DB.connect("data").prepareStatement(deviceID >= 0 ? "UPDATE devices SET " +
                "pnumber = ?, " +
                "device_type = ?, " +
                "id_object = ?, " +
                "id_parent = ?, " +
                "parent_slot = ?, " +
                "status = ?, " +
                "description = ?, " +
                "remark = ?, " +
                "driver = ?, " +
                "alarm_status = ?, " +
                "fault_status = ?, " +
                "guard_status = ?, " +
                "device_state = ?, " +
                "begin_time = ?, " +
                "alarm_status_time = ?, " +
                "fault_status_time = ?, " +
                "guard_status_time = ?, " +
                "end_time = ?, " +
                "last_packet = ?, " +
                "last_alarm = ?, " +
                "timezone = ?, " +
                "id_watcher = ?, " +
                "version = ?, " +
                "check_timeout = ?, " +
                "check_time = ?, " +
                "config = ?, " +
                "chan_fault_time = ?, " +
                "link_status = ?, " +
                "blocked_start = ?, " +
                "blocked_time = ?, " +
                "updated = ?, " +
                "nest = ?, " +
                "imei = ?, " +
                "password = ?, " +
                "host = ?, " +
                "uuid = ?, " +
                "barcode = ?," +
                "source_ip_1 = ?, " +
                "source_port_1 = ?, " +
                "source_last_1 = ?, " +
                "source_ip_2 = ?, " +
                "source_port_2 = ?, " +
                "source_last_2 = ?, " +
                "source_ip_3 = ?, " +
                "source_port_3 = ?, " +
                "source_last_3 = ?, " +
                "main_link_status = ?, " +
                "burn_vc_key = ?, " +
                "suspend_time = ? " +
                "WHERE id = ?" :
                "INSERT INTO devices (pnumber, device_type, id_object, id_parent, parent_slot, status, description, remark, driver, alarm_status, fault_status, guard_status, device_state, begin_time, alarm_status_time, fault_status_time, guard_status_time, end_time, last_packet, last_alarm, timezone, id_watcher, version, check_timeout, check_time, config, chan_fault_time, link_status, blocked_start, blocked_time, updated, nest, imei, password, host, uuid, barcode," +
                "source_ip_1, source_port_1, source_last_1, source_ip_2, source_port_2, source_last_2, source_ip_3, source_port_3, source_last_3, main_link_status, burn_vc_key, suspend_time) VALUES (?,?,?,?,?,?,?,?,?," +
                "?,?,?,?,?,?,?,?,?,?,?,?,?," +
                "?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
                "?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING id")) {
            ps.setString(1, number);
            ps.setString(2, typeID);
            // id_object is always written as NULL, device_state as RUN, and begin_time and
            // end_time as the epoch. A parentID of -1 is stored as NULL, matching how construct
            // reads it.
            ps.setObject(3, null);
            if (parentID == -1) {
                ps.setObject(4, null);
            } else {
                ps.setLong(4, parentID);
            }
            ps.setInt(5, parentSlot);
            ps.setLong(6, status);
            ps.setString(7, description);
            ps.setString(8, remark);
            ps.setString(9, jupiter7ImportNeedThisTrash);
            ps.setObject(10, new PGType("AlarmStatus").value(alarmStatus.name()));
            ps.setObject(11, new PGType("FaultStatus").value(faultStatus.name()));
            ps.setObject(12, new PGType("GuardStatus").value(guardStatus.name()));
            ps.setObject(13, new PGType("DeviceState").value(DeviceState.RUN.name()));
            ps.setTimestamp(14, new Timestamp(0));
            ps.setTimestamp(15, alarmStatusTime);
            ps.setTimestamp(16, faultStatusTime);
            ps.setTimestamp(17, guardStatusTime);
            ps.setTimestamp(18, new Timestamp(0));
            ps.setTimestamp(19, lastPacketTime);
            ps.setTimestamp(20, lastAlarmTime);
            ps.setString(21, getTimeZone());
            ps.setLong(22, watcherID);
            ps.setString(23, version);
            ps.setLong(24, checkOnlineTimeout);
            ps.setTimestamp(25, checkOnlineTime);
            // config is stored as JSON built from the values of the map.
            ps.setObject(26, new PGType("json").value(JSONConverter.createFullJSON(config.values()).toString()));
            ps.setTimestamp(27, chanFaultTime);
            ps.setObject(28, new PGType("LinkStatus").value(linkStatus.name()));
            ps.setTimestamp(29, blockedStart);
            ps.setLong(30, blockedTime);
            ps.setTimestamp(31, updated);
            ps.setString(32, nest.toString());
            ps.setString(33, imei);
            ps.setString(34, password);
            ps.setString(35, host.toString());
            ps.setString(36, uuid.toString());
            ps.setString(37, barCode);
            ps.setString(38, cons.size() > 0 ? cons.get(0).getKey().split(":")[0] : "");
            ps.setInt(39, cons.size() > 0 ? Integer.parseInt(cons.get(0).getKey().split(":")[1]) : 0);
            ps.setTimestamp(40, cons.size() > 0 ? cons.get(0).getValue() : new Timestamp(0));
            ps.setString(41, cons.size() > 1 ? cons.get(1).getKey().split(":")[0] : "");
            ps.setInt(42, cons.size() > 1 ? Integer.parseInt(cons.get(1).getKey().split(":")[1]) : 0);
            ps.setTimestamp(43, cons.size() > 1 ? cons.get(1).getValue() : new Timestamp(0));
            ps.setString(44, cons.size() > 2 ? cons.get(2).getKey().split(":")[0] : "");
            ps.setInt(45, cons.size() > 2 ? Integer.parseInt(cons.get(2).getKey().split(":")[1]) : 0);
            ps.setTimestamp(46, cons.size() > 2 ? cons.get(2).getValue() : new Timestamp(0));
            ps.setObject(47, new PGType("LinkStatus").value(mainLinkStatus.name()));
            ps.setString(48, burnVCKey);
            ps.setLong(49, suspendTime);
            
            if (deviceID >= 0) {
                ps.setLong(50, deviceID);
                ps.executeUpdate();
            } else {
                // With RETURNING the INSERT produces a result set, so executeQuery is used here;
                // if no row comes back, deviceID stays negative.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    deviceID = rs.getLong(1);
                }
            }
        }

        // A newly inserted device is not yet in GuardFactory, so it is added through fixDevice; an
        // existing entry is left alone.
        try {
            GuardFactory.getInstance().getDevice(deviceID);
        } catch (DeviceNotFoundException ex) {
            GuardFactory.getInstance().fixDevice(this);
        }

        // Children are synced after the device row so they are saved under its deviceID, including
        // an id just returned by the INSERT.
        updateSections();
        updateSensors();
        updateExtenders();
        for (ISection s : sections) {
            s.getSensors();
        }

        updateChannels();
        updatePhones();

        return this;
    }

    /**
     * Deletes only the devices row with this id and returns that id; child rows are not touched
     * here.
     */
    @Override
    public Object delete() throws SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate("DELETE FROM devices WHERE id = " + deviceID);
        }
        return deviceID;
    }

    /**
     * Stamps the phone with this deviceID before adding it, so a phone taken from another device
     * is saved under this one. The argument must be a DevicePhone.
     */
    @Override
    public IPhone addPhone(IPhone phone) {
        ((DevicePhone)phone).setDeviceID(deviceID);
        super.addPhone(phone);
        return phone;
    }

    /**
     * Two devices are equal whenever their deviceIDs match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Device && ((Device)o).deviceID == deviceID;
    }

    /**
     * Returns the balance of the first active phone. If no phone is active, returns the sum of all
     * balances. Example: inactive phones with 10 and 15 give 25, while inactive 10 followed by
     * active 15 gives 15.
     */
    public double getActiveSimBalance() {
        double sum = 0;
        for (IPhone p : phones) {
            if (p.isActive()) {
                return p.getBalance();
            }
            sum += p.getBalance();
        }
        return sum;
    }

    /**
     * Returns the first active phone, or null when none is active.
     */
    public DevicePhone getActiveSim() {
        for (IPhone p : phones) {
            if (p.isActive()) {
                return (DevicePhone)p;
            }
        }
        return null;
    }

    /**
     * Marks as active the phone whose number equals the text exactly, and every other phone as
     * inactive; if none matches, all end up inactive. Unlike updatePhones, numbers are not
     * normalized here.
     */
    public void setActiveSim(String phone) {
        for (IPhone p : phones) {
            if (p.getPhone().equals(phone)) {
                p.setActive(true);
            } else {
                p.setActive(false);
            }
        }
    }

    /**
     * Claims the device for this server by setting host, then records the packet time.
     */
    @Override
    public void updateLastPacketTime(ChannelType type, Timestamp t) throws SQLException {
        host = Settings.getInstance().getNest();
        rawUpdateLastPacketTime(type, t);
    }

    /**
     * Sets the time in memory and writes last_packet and host. It then passes the time to every
     * channel of the given type; a channel failure is logged and does not stop the remaining
     * channels.
     */
    public void rawUpdateLastPacketTime(ChannelType type, Timestamp t) throws SQLException {
        setLastPacketTime(t);
        try (PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE devices SET " +
                "last_packet = ?, " +
                "host = ? " +
                "WHERE id = ?")) {
            ps.setTimestamp(1, lastPacketTime);
            ps.setString(2, host.toString());
            ps.setLong(3, deviceID);
            ps.executeUpdate();
        }
        for (IChannel c : channels) {
            if (c.getChannelType() == type) {
                try {
                    c.updateLastPacketTime(t);
                } catch (Exception ex) {
                    Log.log("server", number).warn(ex, ex);
                }
            }
        }
    }

    /**
     * Same as the ChannelType form, but picks the single channel with the given driver name.
     */
    public void updateLastPacketTime(String driverName, Timestamp t) throws SQLException {
        host = Settings.getInstance().getNest();
        rawUpdateLastPacketTime(driverName, t);
    }

    /**
     * A missing channel is only logged; by then the device row has already been written.
     */
    public void rawUpdateLastPacketTime(String driverName, Timestamp t) throws SQLException {
        setLastPacketTime(t);
        try (PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE devices SET " +
                " last_packet = ?, " +
                "host = ? " +
                "WHERE id = ?")) {
            ps.setTimestamp(1, lastPacketTime);
            ps.setString(2, host.toString());
            ps.setLong(3, deviceID);
            ps.executeUpdate();
        }
        try {
            getChannel(driverName).updateLastPacketTime(t);
        } catch (Exception ex) {
            Log.log("server", "device").warn(ex, ex);
        }
    }

    /**
     * The time is always set in memory, but it is written to the database only when the device has
     * an id, that is, after its first save.
     */
    public void updateLastAlarmTime(Timestamp t) throws SQLException {
        setLastAlarmTime(t);
        if (deviceID >= 0) {
            try (PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE devices SET " +
                    " last_alarm = ? " +
                    "WHERE id = ?")) {
                ps.setTimestamp(1, lastAlarmTime);
                ps.setLong(2, deviceID);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Merges a replacement device into this one. Only description, remark and watcher are copied,
     * and config is emptied. Extenders, sections, sensors and channels of dev are merged into the
     * existing ones matched by type and index, index, or channel type. Children of dev with no
     * match here are ignored, except non-PK4 channels, which are added; PK4 channels are never
     * touched.
     */
    public void actualizeReplacement(Device dev) {
        description = dev.description;
        remark = dev.remark;

        watcherID = dev.watcherID;

        // config and each child list are changed only while holding that collection's own monitor.
        synchronized (config) {
            config.clear();
        }


        synchronized (extenders) {
            for (IExtender s : dev.extenders) {
                try {
                    IExtender x = getExtenderByIndex(s.getType(), s.getIndex());
                    // The identity check avoids merging an object into itself when both devices
                    // hold the same instance.
                    if (x != s) {
                        ((Extender)x).actualizeReplacement((Extender)s);
                    }
                } catch (ExtenderNotFoundException ex) {
                }
            }
        }


        synchronized (sections) {
            for (ISection s : dev.sections) {
                try {
                    ISection x = getSectionByIndex(s.getIndex());
                    if (x != s) {
                        ((Section)x).actualizeReplacement((Section)s);
                    }
                } catch (SectionNotFoundException ex) {
                }
            }
        }


        synchronized (sensors) {
            for (ISensor s : dev.sensors) {
                try {
                    ISensor x = getSensorByIndex(s.getIndex());
                    if (x != s) {
                        ((Sensor)x).actualizeReplacement((Sensor)s);
                    }
                } catch (SensorNotFoundException ex) {
                }
            }
        }


        synchronized (channels) {
            for (IChannel s : dev.channels) {
                if (s.getChannelType() != ChannelType.PK4) {
                    try {
                        IChannel x = getChannel(s.getChannelType());
                        if (x != s) {
                            ((Channel)x).actualizeReplacement((Channel)s);
                        }
                    } catch (ChannelNotFoundException ex) {
                        channels.add(s);
                    }
                }
            }
        }
    }

    /**
     * Copies all state of dev into this instance, so holders of this reference see the new data.
     * Config, extenders and phones are replaced wholesale. Sections and sensors are merged by
     * index, added when new, and removed when dev lacks them. Channels are merged by type or
     * added, never removed. Nothing is written to the database.
     */
    public void actualize(Device dev) {
        number = dev.number;
        typeID = dev.typeID;
        parentID = dev.parentID;
        parentSlot = dev.parentSlot;
        status = dev.status;
        description = dev.description;
        remark = dev.remark;
        alarmStatus = dev.alarmStatus;
        faultStatus = dev.faultStatus;
        guardStatus = dev.guardStatus;
        linkStatus = dev.linkStatus;
        mainLinkStatus = dev.mainLinkStatus;
        alarmStatusTime = dev.alarmStatusTime;
        faultStatusTime = dev.faultStatusTime;
        guardStatusTime = dev.guardStatusTime;
        lastPacketTime = dev.lastPacketTime;
        lastAlarmTime = dev.lastAlarmTime;
        watcherID = dev.watcherID;
        version = dev.version;
        checkOnlineTimeout = dev.checkOnlineTimeout;
        checkOnlineTime = dev.checkOnlineTime;
        chanFaultTime = dev.chanFaultTime;
        imei = dev.imei;
        password = dev.password;


        synchronized (config) {
            config.clear();
            config.putAll(dev.config);
        }

        synchronized (extenders) {
            extenders.clear();
            extenders.addAll(dev.extenders);
        }

        
        // Phones go through addPhone so each one is stamped with this deviceID.
        synchronized (phones) {
            phones.clear();
            for (IPhone p : dev.phones) {
                addPhone(p);
            }
        }


        synchronized (sections) {
            for (ISection s : dev.sections) {
                try {
                    ISection x = getSectionByIndex(s.getIndex());
                    if (x != s) {
                        ((Section)x).actualize((Section)s);
                    }
                } catch (SectionNotFoundException ex) {
                    sections.add(s);
                }
            }

            // Sections to drop are collected first and removed after the loop, so sections is not
            // changed while it is being iterated.
            Set<Object> toDelete = new HashSet<Object>();
            for (ISection s : sections) {
                try {
                    dev.getSectionByIndex(s.getIndex());
                } catch (SectionNotFoundException ex) {
                    toDelete.add(s);
                }
            }

            for (Object o : toDelete) {
                sections.remove(o);
            }


        }




        synchronized (sensors) {
            for (ISensor s : dev.sensors) {
                try {
                    ISensor x = getSensorByIndex(s.getIndex());
                    if (x != s) {
                        ((Sensor)x).actualize((Sensor)s);
                    }
                } catch (SensorNotFoundException ex) {
                    sensors.add(s);
                }
            }

            // Same two-pass removal as for sections: sensors whose index dev does not have are
            // gathered, then removed.
            Set<Object> toDelete = new HashSet<Object>();
            for (ISensor s : sensors) {
                try {
                    dev.getSensorByIndex(s.getIndex());
                } catch (SensorNotFoundException ex) {
                    toDelete.add(s);
                }
            }

            for (Object o : toDelete) {
                sensors.remove(o);
            }

        }


        synchronized (channels) {
            for (IChannel s : dev.channels) {
                try {
                    IChannel x = getChannel(s.getChannelType());
                    if (x != s) {
                        ((Channel)x).actualize((Channel)s);
                    }
                } catch (ChannelNotFoundException ex) {
                    channels.add(s);
                }
            }
        }
        // Fills a missing port from the receiver's first active port for the watcher, as construct
        // does, but without saving the channel.
        for (IChannel c : channels) {
            if (c.getParameter("port") == null) {
                try {
                    IReceiver r = c.getReceiver();
                    int[] aports = r.getActivePorts(watcherID);
                    if (aports.length > 0) {
                        int port = aports[0];
                        c.setParameter("port", port);
                    }
                } catch (ReceiverNotFoundException ex) {
                    Log.log("server", "device").warn(ex, ex);
                }
            }
        }
    }
    
    /**
     * When number is blank, tries the deviceID, then deviceID-1, deviceID-2 and so on, until no
     * other live device of the same watcher uses it. The result is stored both in memory and in
     * the row. Example: device 57, with "57" taken and "57-1" free, ends up numbered 57-1. A
     * non-blank number is left unchanged.
     */
    public void checkNumber() throws SQLException {
        if (number.trim().isEmpty()) {
            String n = deviceID + "";
            int cnt = 0;
            boolean ok = false;
            do {
                try(PreparedStatement ps = DB.connect("data").prepareStatement("SELECT COUNT(*) FROM devices WHERE pnumber = ? AND id <> ? AND id_watcher = ? AND (status & x'8000'::integer) = 0")) {
                    ps.setString(1, n);
                    ps.setLong(2, deviceID);
                    ps.setLong(3, watcherID);
                    ResultSet rs = ps.executeQuery();
                    rs.next();
                    ok = rs.getInt(1) == 0;
                }
                if (!ok) {
                    n = deviceID + "-" + (++cnt);
                }
            } while (!ok);
            
            
            number = n;
            try(PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE devices SET pnumber = ? WHERE id = ?")) {
                ps.setString(1, n);
                ps.setLong(2, deviceID);
                ps.executeUpdate();
            }
        }
    }
    
    /**
     * Appends one devices_billing row for the event when the watchdog.biling.collect.level setting
     * is above 0 (default 1). id6 and sn6 come from the PK4 channel and are 0 when the channel or
     * parameter is missing. The event is stored by ordinal, which getBilling maps back through
     * values(), so reordering BillingEvent would change the meaning of stored rows.
     */
    public void bill(BillingEvent event) throws SQLException {
        if (Settings.getInstance().<Integer>get("watchdog.biling.collect.level", 1) > 0) {
            long id6 = 0;
            long sn6 = 0;
            try {
                IChannel pk4 = getChannel(ChannelType.PK4);
                id6 = pk4.getParameter("id6") == null ? 0 : (long)pk4.getParameter("id6");
                sn6 = pk4.getParameter("sn6") == null ? 0 : (long)pk4.getParameter("sn6");
            } catch (ChannelNotFoundException ex) {
            }
            
            // Bit 1 marks a row written outside engineer mode. In engineer mode, bit 2 is set
            // instead when an active, non-dynamic engineer broadcast exists for the same watcher.
            // So flags is 0, 1 or 2; getBilling counts guard time for bit 1 and armed time for bit
            // 2.
            int flags = isEngineerMode() ? 0 : 1;
            
            if (isEngineerMode()) {
                for (Broadcast b : BroadcastFactory.getInstance().getBroadcasts()) {
                    if (b.isActive() && !b.isDinamic() && b.isEngineer() && b.getWatcherId() == watcherID) {
                        flags |= 2;
                        break;
                    }
                }
            }
            
            try (PreparedStatement ps = DB.connect("data").prepareStatement("INSERT INTO devices_billing " +
                    "(id_device, id6, sn6, number, type, imei, event, flags) VALUES (?,?,?,?,?,?,?,?)")) {
                ps.setLong(1, deviceID);
                ps.setLong(2, id6);
                ps.setLong(3, sn6);
                ps.setString(4, number);
                ps.setString(5, typeID);
                ps.setString(6, imei);
                ps.setInt(7, event.ordinal());
                ps.setInt(8, flags);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Recalculates the condition through DevicePrototype. A change into Partial or Guard is billed
     * ARMED and a change into NotGuard DISARMED; other new states are not billed. When the
     * recalculation returns true, the device id is passed to WebSocketFactory. Failures in either
     * step are logged, not thrown.
     */
    @Override
    public boolean calcCondition() {
        GuardStatus before = guardStatus;
        boolean ret = super.calcCondition();
        if (before != guardStatus) {
            try {
                switch (guardStatus) {
                    case Partial:
                    case Guard:
                        bill(BillingEvent.ARMED);
                        break;
                    case NotGuard:
                        bill(BillingEvent.DISARMED);
                        break;
                }
            } catch (SQLException ex) {
                Log.log("server", "device").warn(ex, ex);
            }
        }

        if (ret) {
            try {
                WebSocketFactory.getInstance().addDevice(deviceID);
            } catch (Exception ex) {
                Log.log("Selfguard", "device").warn(ex, ex);
            }
        }
        return ret;
    }

    /**
     * Every call bills ONLINE or OFFLINE before delegating; a billing error is logged, and the
     * call to setOnline still goes ahead.
     */
    @Override
    public IDevice setOnline(boolean on) {
        try {
            bill(on ? BillingEvent.ONLINE : BillingEvent.OFFLINE);
        } catch (SQLException ex) {
            Log.log("server", "device").warn(ex, ex);
        }
        return super.setOnline(on);
    }
    /**
     * Totals, in milliseconds, online time and armed time split by flags, by replaying
     * devices_billing rows. start and stop are first clamped to now. The state at start comes from
     * the last relevant row before start, with DELETED read as OFFLINE or DISARMED; the flags come
     * from the last row of any kind before start.
     */
    public IBilling getBilling(Timestamp start, Timestamp stop) throws SQLException {
        Timestamp now = AtomTime.currentTime();
        
        if (start.after(now)) {
            start = now;
        }
        if (stop.after(now)) {
            stop = now;
        }
        
        // Defaults used when no earlier row exists: offline, disarmed and flags 0, so no armed or
        // guard time accrues until a row with flags set has been read.
        BillingEvent currentOnline = BillingEvent.OFFLINE;
        BillingEvent currentGuard = BillingEvent.DISARMED;
        int currentActive = 0;
        Timestamp timeOnline = start;
        Timestamp timeGuard = start;
        long online = 0;
        long armed = 0;
        long guard = 0;
        
        try (PreparedStatement ps = DB.connect("data").prepareStatement(
                "SELECT event FROM devices_billing WHERE id_device = ? AND time = (" +
                    "SELECT MAX(time) " +
                    "    FROM devices_billing " +
                    "    WHERE id_device = ? " +
                    "    AND time < ? " +
                    "    AND event IN (?,?,?))")) {
            ps.setLong(1, deviceID);
            ps.setLong(2, deviceID);
            ps.setTimestamp(3, start);
            ps.setInt(4, BillingEvent.ONLINE.ordinal());
            ps.setInt(5, BillingEvent.OFFLINE.ordinal());
            ps.setInt(6, BillingEvent.DELETED.ordinal());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                currentOnline = BillingEvent.values()[rs.getInt(1)];
                currentOnline = currentOnline == BillingEvent.DELETED ? BillingEvent.OFFLINE : currentOnline;
            }
        }

        try (PreparedStatement ps = DB.connect("data").prepareStatement(
                "SELECT event FROM devices_billing WHERE id_device = ? AND time = (" +
                    "SELECT MAX(time) " +
                    "    FROM devices_billing " +
                    "    WHERE id_device = ? " +
                    "    AND time < ? " +
                    "    AND event IN (?,?,?))")) {
            ps.setLong(1, deviceID);
            ps.setLong(2, deviceID);
            ps.setTimestamp(3, start);
            ps.setInt(4, BillingEvent.ARMED.ordinal());
            ps.setInt(5, BillingEvent.DISARMED.ordinal());
            ps.setInt(6, BillingEvent.DELETED.ordinal());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                currentGuard = BillingEvent.values()[rs.getInt(1)];
                currentGuard = currentGuard == BillingEvent.DELETED ? BillingEvent.DISARMED : currentGuard;
            }
        }

        try (PreparedStatement ps = DB.connect("data").prepareStatement(
                "SELECT flags FROM devices_billing WHERE id_device = ? AND time = (" +
                    "SELECT MAX(time) " +
                    "    FROM devices_billing " +
                    "    WHERE id_device = ? " +
                    "    AND time < ?) ")) {
            ps.setLong(1, deviceID);
            ps.setLong(2, deviceID);
            ps.setTimestamp(3, start);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                currentActive = rs.getInt("flags");
            }
        }

        // Each row closes the interval since the last change of its kind. Online time is added if
        // the state was ONLINE; time is added to armed if the state was ARMED with flags bit 2,
        // and to guard if ARMED with bit 1. DELETED closes both intervals and resets to OFFLINE
        // and DISARMED. Each row's flags apply to the interval that follows it.
        try (PreparedStatement ps = DB.connect("data").prepareStatement(
                "SELECT * FROM devices_billing WHERE id_device = ? AND time >= ? AND time < ? ORDER BY time")) {
            ps.setLong(1, deviceID);
            ps.setTimestamp(2, start);
            ps.setTimestamp(3, stop);
            ResultSet rs = ps.executeQuery();
            BillingEvent currentEvent = BillingEvent.SILENCE;
            // t starts at now, so when no row lies in the range, the closing step below is skipped
            // and all totals stay 0.
            Timestamp t = now;
            while (rs.next()) {
                currentEvent = BillingEvent.values()[rs.getInt("event")];
                t = rs.getTimestamp("time");
                long onlinePeriod = t.getTime() - timeOnline.getTime();
                long guardPeriod = t.getTime() - timeGuard.getTime();
                
                switch (currentEvent) {
                    case ONLINE:
                    case OFFLINE:
                        switch (currentOnline) {
                            case ONLINE:
                                online += onlinePeriod;
                                break;
                        }
                        currentOnline = currentEvent;
                        timeOnline = t;
                        break;
                    case ARMED:
                    case DISARMED:
                        switch (currentGuard) {
                            case ARMED:
                                if ((currentActive & 2) != 0) {
                                    armed += guardPeriod;
                                }
                                if ((currentActive & 1) != 0) {
                                    guard += guardPeriod;
                                }
                                break;
                        }
                        currentGuard = currentEvent;
                        timeGuard = t;
                        break;
                    case DELETED:
                        switch (currentOnline) {
                            case ONLINE:
                                online += onlinePeriod;
                                break;
                        }
                        switch (currentGuard) {
                            case ARMED:
                                if ((currentActive & 2) != 0) {
                                    armed += guardPeriod;
                                }
                                if ((currentActive & 1) != 0) {
                                    guard += guardPeriod;
                                }
                                break;
                        }
                        currentOnline = BillingEvent.OFFLINE;
                        timeOnline = t;
                        currentGuard = BillingEvent.DISARMED;
                        timeGuard = t;
                        break;
                }
                currentActive = rs.getInt("flags");
            }
            // After the last row, the open intervals run to now, not to stop. Example: start at
            // 10:00 while ONLINE, an OFFLINE row at 10:30, and now at 11:00 give online = 30
            // minutes = 1,800,000 ms; the OFFLINE tail adds nothing.
            if (now.after(t)) {
                long onlinePeriod = now.getTime() - timeOnline.getTime();
                long guardPeriod = now.getTime() - timeGuard.getTime();
                switch (currentOnline) {
                    case ONLINE:
                        online += onlinePeriod;
                        break;
                }
                switch (currentGuard) {
                    case ARMED:
                        if ((currentActive & 2) != 0) {
                            armed += guardPeriod;
                        }
                        if ((currentActive & 1) != 0) {
                            guard += guardPeriod;
                        }
                        break;
                }
            }
        }
        
        // A PK4 channel whose PK5 parameter is true gives SATURN, and false gives JUPITER. A
        // missing channel or parameter lands in the catch and gives ALL.
        BillingType t;
        try {
            t = (boolean)getChannel(ChannelType.PK4).getParameter("PK5") ? BillingType.SATURN : BillingType.JUPITER;
        } catch (Exception ex) {
            t = BillingType.ALL;
        }
        
        // Each count is 1 when its total is positive, so a device adds at most one to each count
        // per call.
        IBilling b = new Billing()
                .setTime(start)
                .setType(t)
                .setWatcherId(watcherID)
                .setTimeOnline(online)
                .setTimeArmed(armed)
                .setTimeGuard(guard)
                .setCountOnline(online > 0 ? 1 : 0)
                .setCountArmed(armed > 0 ? 1 : 0)
                .setCountGuard(guard > 0 ? 1 : 0);
        return b;
    }
            
    /**
     * Raises the power fault flag and puts every sensor into FAULT.
     */
    public void setFaultPower() {
        setFaultPower(true);
        for (ISensor sensor : getSensors()) {
            sensor.setState(SensorState.FAULT);
        }
    }
    
    /**
     * Clears the flag, then returns each faulted sensor to NORMA if its section is armed, or to
     * UNLOCK otherwise. A sensor whose section is not found keeps its fault state.
     */
    public void restoreFaultPower() {
        setFaultPower(false);
        for (ISensor s : getSensors()) {
            if (s.isStatusFault()) {
                try {
                    if (getSectionByIndex(s.getSectionIndex()).isStatusArmed()) {
                        s.setState(SensorState.NORMA);
                    } else {
                        s.setState(SensorState.UNLOCK);
                    }
                } catch (SectionNotFoundException ex) {
                }
            }
        }
    }
}
