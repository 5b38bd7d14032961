/*
 * Server-side channel that ties a device to a driver, which is looked up by driverName through
 * Receivers, and stores itself in the channels table with its named parameters in device_channels
 * via ChannelParameter. Rows are read through construct from the id constructor and both list
 * methods. update inserts when channelID is negative and otherwise rewrites the row, then
 * reconciles the parameters. getConfig shows timeouts in seconds for the web form and setConfig
 * turns them back into milliseconds. Most driver-dependent queries go to the receiver and fall
 * back to null or false when the driver name is unknown.
 */
package smpo.server.primitives;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import smpo.common.enums.ChannelType;
import smpo.common.enums.ConfigType;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.Protocol;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IParameter;
import smpo.common.interfaces.IReceiver;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.primitives.Tz;
import smpo.common.prototypes.ChannelPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.Receivers;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.PGType;

/**
 * Канал, связывает удаленный прибор с локальным
 *
 */
public class Channel extends ChannelPrototype implements IChannel, IConfigurable, IDBObject, Cloneable {

    /**
     * Конструктор. Создает пустой канал
     */
    public Channel() {

    }

    /**
     * Конструктор. Создает пустой канал с заданным драйвером
     *
     * @param driverName имя драйвера канала
     * @throws ReceiverNotFoundException
     */
    public Channel(String driverName) throws ReceiverNotFoundException {
        // Resolves the driver before the prototype is built, so an unknown driverName fails here
        // with ReceiverNotFoundException instead of producing a channel without a receiver.
        super(Receivers.getInstance().getReceiver(driverName));
    }

    /**
     * Конструктор. Создает канал и сразу заполняет его из бинарных данных канала
     *
     * @param packet
     * @param offset
     */
    public Channel(byte[] packet, int offset) {
        super(packet, offset);
    }

    /**
     * Описание свойств канала для конфигурации его через веб-интерфейс.
     * Для конфигурации используется шаблон лежащий в шаблонах объекта в
     * файле templates/Channel.[тип канала].json
     *
     * @return
     */
    @Override
    public smpo.common.primitives.ConfigDescriptor getConfig() {
        try {
            // Header title is an HTML icon: green when faultStatus is NotFault, otherwise brown
            // with lastPacketTime converted to the channel's own time zone; the descriptor key is
            // built from the id, e.g. channel 15 gives "channel_15".
            smpo.common.primitives.ConfigDescriptor c = smpo.common.primitives.ConfigDescriptor.getConfig("<img "
                    + (faultStatus == FaultStatus.NotFault
                                    ?
                                    "src=\"images/one-green.png\" title=\"Канал исправен\""
                                    :
                                    "src=\"images/one-brown.png\" title=\"Канал неисправен ("
                                    + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                                    .format(AtomTime.toLocal(TimeZone.getTimeZone(getTimeZone()), lastPacketTime))
                                    + ") \"")
                    + ">&nbsp;Канал " + channelType.name(), "channel_" + channelID, getClass(), this, true);
            try {
                // Template path is the working dir, then templates, then
                // Channel.<channelType>.json; a missing file is caught below and only logged, and
                // the header descriptor is still returned.
                String cfn = Toolbox.getWorkingDir() + File.separatorChar + "templates" + File.separatorChar + "Channel." + channelType + ".json";
                FileReader fr = new FileReader(cfn);
                smpo.common.primitives.ConfigDescriptor t;
                // The reader is closed in finally so a parse failure does not leave the file open.
                try {
                    t = Toolbox
                            .parseJsonPacket(Tz.getDefaultID(), fr, smpo.common.primitives.ConfigDescriptor.class);
                } finally {
                    fr.close();
                }
                List<smpo.common.primitives.ConfigDescriptor> x = new ArrayList<>();
                // JSON parsing can leave template entries as raw Maps; each one is rebuilt as a
                // ConfigDescriptor so later get(name) lookups work on typed entries. The value
                // must be a List or the cast fails.
                for (Object o : (List<Object>) t.getValue()) {
                    if (o instanceof Map) {
                        x.add(new smpo.common.primitives.ConfigDescriptor((Map) o));
                    } else {
                        x.add((smpo.common.primitives.ConfigDescriptor) o);
                    }
                }
                t.setValue(x);
                // The same list x now backs the channel's parameters entry, so values filled in
                // through t below also appear in c.
                c.get("parameters").setValue(t.getValue());
                c.get("parameters").setOption("class", ConfigType.STRING, ChannelParameter.class.getName());
                // Copies each current parameter value into the template entry of the same name;
                // parameters the template does not describe raise KeyNotFoundException and are
                // skipped.
                for (IParameter p : parameters) {
                    try {
                        t.get(p.getName()).setValue(p.get());
                    } catch (KeyNotFoundException e) { }
                }
                // Fields hold milliseconds, but the form shows seconds with integer division, e.g.
                // 90500 becomes 90; after setConfig multiplies back the channel holds 90000, so
                // sub-second parts are lost on a round trip.
                c.get("faultTimeout").setValue(faultTimeout / 1000);
                c.get("faultLinkTimeout").setValue(faultLinkTimeout / 1000);
                c.get("faultMessagePeriod").setValue(faultMessagePeriod / 1000);
                c.get("commandTimeout").setValue(commandTimeout / 1000);
                // When the driver reports command support, the commandTimeout field is marked
                // hidden; an unknown driver is logged with its name, and the timeouts set above
                // stay in c.
                if (Receivers.getInstance().getReceiver(driverName).isCommandSupport()) {
                    c.get("commandTimeout").setOption("hidden", ConfigType.BOOLEAN, true);
                }
            } catch (FileNotFoundException | KeyNotFoundException ex) {
                Log.log("server", "channel").warn(ex, ex);
            } catch (ReceiverNotFoundException ex) {
                Log.log("server", "channel").warn(ex + ": " + driverName);
            }
            // The descriptor is returned even when the template step failed; null is returned only
            // when building the header itself or closing the reader throws one of the listed
            // exceptions.
            return c;
        } catch (IllegalArgumentException | IllegalAccessException | IOException ex) {
            Log.log("server", "channel").warn(ex, ex);
        }
        return null;
    }

    /**
     * Задает свойства канала аналогичные переданным в config или вызывает
     * исключение при ошибке. Таймауты задаются в секундах и хранятся в
     * миллисекундах
     *
     * @param config
     * @throws Exception
     */
    @Override
    public void setConfig(smpo.common.primitives.ConfigDescriptor config) throws Exception {
        // Fills fields reflectively from the form, where timeouts are in seconds; the
        // multiplications below convert them to stored milliseconds, e.g. 30 becomes 30000.
        ConfigDescriptor.setConfig(config, getClass(), this);
        faultTimeout *= 1000;
        faultLinkTimeout *= 1000;
        faultMessagePeriod *= 1000;
        commandTimeout *= 1000;
        // The descriptor can leave parameters null, so an empty list is created to keep later
        // iteration in toString, setParameter and updateParameters from failing.
        if (parameters == null) {
            parameters = new CopyOnWriteArrayList<>();
        }
    }

    /**
     * Fills this object from the current row. Timestamps are read with a UTC calendar, so stored
     * values are taken as UTC. valueOf throws IllegalArgumentException for enum text that matches
     * no constant. Parameters come from a separate query. A null last_packet becomes epoch 0 so
     * getConfig can always format it.
     */
    private Channel construct(ResultSet rs) throws SQLException {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        channelID = rs.getLong("id");
        channelType = ChannelType.valueOf(rs.getString("channel_type"));
        deviceID = rs.getLong("device_id");
        faultStatus = FaultStatus.valueOf(rs.getString("fault_status"));
        faultStatusTime = rs.getTimestamp("fault_status_time", cal);
        lastPacketTime = rs.getTimestamp("last_packet", cal);
        driverName = rs.getString("driver_name");
        faultTimeout = rs.getLong("fault_timeout");
        commandTimeout = rs.getLong("command_timeout");
        faultLinkTimeout = rs.getLong("fault_link_timeout");
        faultMessagePeriod = rs.getLong("fault_message_period");
        parameters = ChannelParameter.list(channelID);
        if (lastPacketTime == null) {
            lastPacketTime = new Timestamp(0);
        }
        return this;
    }

    /**
     * Конструктор. По переданному значении id канала, создает объект канала.
     *
     * @param id - id канала
     * @throws ChannelNotFoundException - если канал не был найден
     * @throws SQLException если запрос упал
     */
    public Channel(long id) throws ChannelNotFoundException, SQLException {
        // The id is a long concatenated into the query, so only digits reach the SQL. Closing the
        // statement also closes its result set; no matching row raises ChannelNotFoundException.
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM channels WHERE id = " + id);
            if (!rs.next()) {
                throw new ChannelNotFoundException();
            }
            construct(rs);
        }
    }

    /**
     * Возвращает список объектов каналов относящихся к заданному устройству.
     *
     * @param deviceID id устройства, с которым связаны каналы
     * @return список объектов каналов, ассоциированных с устройством
     * @throws SQLException - если запрос на выполнение списка не удался
     */
    public static Set<IChannel> list(long deviceID) throws SQLException {
        // Results go into a HashSet, so callers do not see the ORDER BY id order when iterating.
        Set<IChannel> ret = new HashSet<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM channels WHERE device_id = " + deviceID + " ORDER BY id");
            while (rs.next()) {
                ret.add(new Channel().construct(rs));
            }
        }
        return ret;
    }

    /**
     * Возвращает все каналы, сгруппированные по id связанных с ними устройств
     *
     * @return список всех каналов
     * @throws SQLException если запрос списка падает
     */
    public static Map<Long, Set<IChannel>> list() throws SQLException {
        // Groups every channel row by device_id, creating a set the first time a device appears;
        // rows (device 7, id 1), (7, 2), (9, 3) give 7 mapped to channels 1 and 2, and 9 mapped to
        // channel 3.
        Map<Long, Set<IChannel>> map = new ConcurrentHashMap<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM channels");
            while (rs.next()) {
                long idResp = rs.getLong("device_id");
                if (map.containsKey(idResp)) {
                    Set<IChannel> l = map.get(idResp);
                    l.add(new Channel().construct(rs));
                    map.put(idResp, l);
                } else {
                    Set<IChannel> listsections = new HashSet<>();
                    listsections.add(new Channel().construct(rs));
                    map.put(idResp, listsections);
                }
            }
        }
        return map;
    }

    /**
     * Reconciles stored rows with the in-memory list by name. A stored row whose name matches an
     * in-memory parameter lends that parameter its database id, so update() issues an UPDATE
     * rather than an INSERT. A stored row with no match is deleted. Then every in-memory parameter
     * is re-parented to channelID and saved, and those without an id are inserted.
     */
    private void updateParameters() throws SQLException {
        List<IParameter> list = ChannelParameter.list(channelID);
        for (IParameter x : list) {
            boolean found = false;
            for (Object o : parameters) {
                // Elements may be raw Maps left by JSON; the first entry of such a map is used as
                // the name and value pair.
                IParameter p = (o instanceof Map)
                        ?
                        new ChannelParameter((Map.Entry) ((Map) o).entrySet().iterator().next())
                        :
                        (ChannelParameter) o;
                if (p.getName().equals(x.getName())) {
                    p.setId(x.getId());
                    found = true;
                    break;
                }
            }
            if (!found) {
                ((ChannelParameter) x).delete();
            }
        }
        // Saves through a copy, so the loop does not iterate the live parameters list.
        List<IParameter> tmp = new ArrayList<>();
        tmp.addAll(parameters);
        for (IParameter p : tmp) {
            p.setParentID(channelID);
            ((ChannelParameter) p).update();
        }
    }

    /**
     * Обновляет канал в базе устройств
     *
     * @return id обновленного канала
     * @throws SQLException
     */
    @Override
    public Object update() throws SQLException {
        // A non-negative channelID means an existing row and an UPDATE; a negative one means an
        // INSERT whose RETURNING id gives back the new key. Values 1 to 15 fill both statements in
        // the same column order, and value 16 is used only by the UPDATE's WHERE.
        try (PreparedStatement ps = DB.connect("data").prepareStatement(
                channelID >= 0
                ?
                "UPDATE channels SET channel_type = ?, device_id = ?, fault_status = ?, fault_status_time = ?, "
                        + "can_fault = ?, begin_time = ?, end_time = ?, priority = ?, repeat_number = ?, "
                        + "driver_name = ?, fault_timeout = ?,command_timeout = ?, fault_link_timeout = ?, "
                        + "fault_message_period = ?, last_packet = ? WHERE id = ?"
                :
                "INSERT INTO channels (channel_type, device_id, fault_status, fault_status_time, can_fault, "
                        + "begin_time, end_time, priority, repeat_number, driver_name, fault_timeout, "
                        + "command_timeout, fault_link_timeout, fault_message_period, last_packet) "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING id"
        )) {
            // Enum columns are bound through PGType with the database type name, so the driver
            // sends them as those named types rather than as plain text.
            ps.setObject(1, new PGType("ChannelType").value(channelType.name()));
            ps.setLong(2, deviceID);
            ps.setObject(3, new PGType("FaultStatus").value(faultStatus.name()));
            ps.setTimestamp(4, faultStatusTime);
            // can_fault, begin_time, end_time, priority and repeat_number are always written as
            // false, epoch 0 and 0, whatever the channel holds.
            ps.setBoolean(5, false);
            ps.setTimestamp(6, new Timestamp(0));
            ps.setTimestamp(7, new Timestamp(0));
            ps.setInt(8, 0);
            ps.setInt(9, 0);
            ps.setString(10, driverName);
            ps.setLong(11, faultTimeout);
            ps.setLong(12, commandTimeout);
            ps.setLong(13, faultLinkTimeout);
            ps.setLong(14, faultMessagePeriod);
            ps.setTimestamp(15, lastPacketTime);
            if (channelID >= 0) {
                ps.setLong(16, channelID);
                ps.executeUpdate();
            } else {
                // INSERT with RETURNING produces a result set, hence executeQuery; the new id is
                // stored before updateParameters so parameters get the correct parent id.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    channelID = rs.getLong(1);
                }
            }
        }
        // Runs after the channel row is written, so the parameter rows use the final channelID.
        updateParameters();
        return channelID;
    }

    /**
     * Удаляет канал из базы данных об устройствах.
     *
     * @return id удаленного канала
     * @throws SQLException
     */
    @Override
    public Object delete() throws SQLException {
        // Only the channels row is deleted; no statement is issued here against device_channels.
        try (Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate("DELETE FROM channels WHERE id = " + channelID);
        }
        return channelID;
    }

    /**
     * Строковое представление канала: тип, устройство, драйвер и параметры
     *
     * @return
     */
    @Override
    public String toString() {
        // For device 12, driver d and parameters a=1 and b=2, the text ends with ": 12 d (a: 1, b:
        // 2)"; the endsWith check puts a separator before every parameter except the first.
        String str = channelType + ": " + deviceID + " " + driverName + " (";
        for (IParameter p : parameters) {
            if (!str.endsWith("(")) {
                str += ", ";
            }
            str += p.toString();
        }
        str += ")";
        return str;
    }

    /**
     * Идентификатор ключа или адреса в пределах канала, зависящий от драйвера
     *
     * @return
     */
    @Override
    public Object getKeyIdent() {
        // Delegates to the driver; an unknown driver name yields null instead of an exception.
        try {
            IReceiver rc = Receivers.getInstance().getReceiver(driverName);
            return rc.getKeyIdent(this);
        } catch (ReceiverNotFoundException ex) {
        }
        return null;
    }

    /**
     * Возвращает ключ для быстрого сравнения каналов, определяемый драйвером
     *
     * @return
     */
    @Override
    public Object getComparableIdent() {
        // Same lookup as getKeyIdent; null when the driver is unknown.
        try {
            IReceiver rc = Receivers.getInstance().getReceiver(driverName);
            return rc.getComparableIdent(this);
        } catch (ReceiverNotFoundException ex) {
        }
        return null;
    }

    /**
     * Опеределяет используемый уровень протокола
     *
     * @return
     */
    @Override
    public Protocol getProtocol() {
        // Protocol level comes from the driver, or null if it cannot be found.
        try {
            IReceiver rc = Receivers.getInstance().getReceiver(driverName);
            return rc.getProtocol();
        } catch (ReceiverNotFoundException ex) {
        }
        return null;
    }

    /**
     * Задает дополнительный параметр канала (аналог свойств). Значение null
     * удаляет параметр
     *
     * @param key
     * @param value
     * @return
     */
    @Override
    public IChannel setParameter(String key, Object value) {
        // Matches by exact name. The method returns right after removing or setting, so the loop
        // never steps on after the list changes. A new parameter takes the current channelID,
        // which may still be negative before the first update().
        for (IParameter p : parameters) {
            if (key.equals(p.getName())) {
                if (value == null) {
                    parameters.remove(p);
                } else {
                    p.set(value);
                }
                return this;
            }
        }
        IParameter p = new ChannelParameter(key, value);
        p.setParentID(channelID);
        parameters.add(p);
        return this;
    }

    /**
     * Находит параметр по имени, и актуализирует его значение, а если не нашел
     * добавляет параметр в список параметров канала
     *
     * @param par
     */
    public IChannel actualizeParameter(IParameter par) {
        // Existing parameters are updated in place, keeping their database id; otherwise a copy of
        // par is added, so later changes to par do not reach this channel.
        for (IParameter p : parameters) {
            if (par.getName().equals(p.getName())) {
                p.setDescription(par.getDescription());
                p.setName(par.getName());
                p.setType(par.getType());
                p.setValue(par.getValue());
                return this;
            }
        }
        IParameter p = new ChannelParameter(par);
        p.setParentID(channelID);
        parameters.add(p);
        return this;
    }

    /**
     * Возвращает аппаратный идентификатор канала, определяемый драйвером
     *
     * @return id канала
     */
    public Object getHardwareIdent() {
        // Hardware identifier is computed by the driver; null when the driver is unknown.
        try {
            IReceiver rc = Receivers.getInstance().getReceiver(driverName);
            return rc.getHardwareIdent(this);
        } catch (ReceiverNotFoundException ex) {
        }
        return null;
    }

    /**
     * Asks the driver to drop the device; an unknown driver is silently ignored and the channel is
     * still returned.
     */
    @Override
    public IChannel unregister(IDevice dev) {
        try {
            IReceiver rc = Receivers.getInstance().getReceiver(driverName);
            rc.unregister(dev);
        } catch (ReceiverNotFoundException e) { }
        return this;
    }

    /**
     * Проверяет, зарегистрировано ли устройство в драйвере канала
     *
     * @param dev
     * @return
     */
    public boolean isRegistered(IDevice dev) {
        // False both when the device is not registered and when the driver cannot be found.
        try {
            IReceiver rc = Receivers.getInstance().getReceiver(driverName);
            return rc.isRegistered(dev);
        } catch (ReceiverNotFoundException ex) {
        }
        return false;
    }

    /**
     * Возвращает экземпляр обработчика каналов для канала
     *
     * @return
     * @throws smpo.common.exceptions.ReceiverNotFoundException
     */
    @Override
    public IReceiver getReceiver() throws ReceiverNotFoundException {
        // Unlike the other driver lookups, this one propagates ReceiverNotFoundException to the
        // caller.
        return Receivers.getInstance().getReceiver(driverName);
    }
    
    @Override
    public IChannel updateLastPacketTime (Timestamp t) throws Exception {
        // Updates the field through the setter, then persists only the last_packet column, binding
        // the field value after the setter has run.
        setLastPacketTime(t);
        try (PreparedStatement ps = DB.connect("data")
                .prepareStatement("UPDATE channels SET  last_packet = ? WHERE id = ?")){
            ps.setTimestamp(1,lastPacketTime);
            ps.setLong(2,getId());
            ps.executeUpdate();
        } 
        return this;
    }

    /**
     * Takes configuration only (type, driver, timeouts, parameters) and keeps this channel's own
     * id, device, fault state and timestamps. Parameters are merged by name, so ones present only
     * here remain.
     */
    public void actualizeReplacement(Channel c) {
        channelType = c.channelType;
        driverName = c.driverName;
        faultTimeout = c.faultTimeout;
        commandTimeout = c.commandTimeout;
        faultLinkTimeout = c.faultLinkTimeout;
        faultMessagePeriod = c.faultMessagePeriod;
        for (IParameter p : c.parameters) {
            actualizeParameter(p);
        }
    }

    /**
     * Like actualizeReplacement but also takes device, fault state and timestamps; channelID is
     * still kept, and parameters are merged, not replaced.
     */
    public void actualize(Channel c) {
        channelType = c.channelType;
        deviceID = c.deviceID;
        faultStatus = c.faultStatus;
        faultStatusTime = c.faultStatusTime;
        lastPacketTime = c.lastPacketTime;
        driverName = c.driverName;
        faultTimeout = c.faultTimeout;
        commandTimeout = c.commandTimeout;
        faultLinkTimeout = c.faultLinkTimeout;
        faultMessagePeriod = c.faultMessagePeriod;
        for (IParameter p : c.parameters) {
            actualizeParameter(p);
        }
    }

    @Override
    public Channel clone () {
        // Scalar fields are copied, but the parameter entries are the same objects as the
        // original's, so changing a parameter's value in the clone also changes it in the
        // original.
        Channel channel = new Channel();
        channel.channelID = channelID;
        channel.channelType = channelType;
        channel.deviceID = deviceID;
        channel.faultStatus = faultStatus;
        channel.faultStatusTime = faultStatusTime;
        channel.lastPacketTime = lastPacketTime;
        channel.driverName = driverName;
        channel.faultTimeout = faultTimeout;
        channel.commandTimeout = commandTimeout;
        channel.faultLinkTimeout = faultLinkTimeout;
        channel.faultMessagePeriod = faultMessagePeriod;
        channel.parameters.addAll(parameters);
        return channel;
    }
}
