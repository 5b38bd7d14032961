/*
 * Routes outgoing data for one transmitter driver: callers pass objects to send or hold, which
 * apply engineer-mode checks and event filters, and forceHold then stores the packed object.
 * Static broadcasts store it in the broadcast_holds table; dynamic and mirror broadcasts keep it
 * in the in-memory dataForce queue or in ObjectFactory registrations keyed by a per-broadcast
 * UUID. start() fills the shared context map, initialises the transmitter, and launches the
 * sending thread (run) plus a wake-up thread; a pinger thread is added when the transmitter pings
 * asynchronously. run() gathers pending items into bundles, transmits them, marks or removes what
 * was delivered, and counts tries down on failure. Between rounds it waits on signalStartSending,
 * which forceHold and stop notify. Settings, filters and context are loaded and saved through the
 * broadcasts table, EventFilter and BroadcastContext.
 */
package smpo.server.factory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.BroadcastType;
import smpo.common.enums.ConfigType;
import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.BroadcastNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.TransmitterNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IActivity;
import smpo.common.interfaces.ICondition;
import smpo.common.interfaces.IConditionSource;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IFilter;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IParameter;
import smpo.common.interfaces.IRole;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ITransmitter;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.mirror.ObjectFactory;
import smpo.server.primitives.BroadcastContext;
import smpo.server.primitives.BroadcastShort;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.EventFilter;
import smpo.server.primitives.Section;
import smpo.server.toolbox.DB;

/**
 * One instance is at once the sending loop (Runnable), the IDBObject kept in the broadcasts table,
 * and the IFilter that start() places into its own context under "filter".
 */
public class Broadcast implements Serializable, Runnable, IConfigurable, IDBObject, IFilter {

    // default period to check data for transfer
    public static final long BROADCAST_PERIOD = 1000L;
    /**
     * makePing recalculates queueSize from its real source once this many milliseconds (30 s) have
     * passed since the last recalculation.
     */
    public static final long QUEUE_RECALC_PERIOD = 30000L;
    /**
     * The flag constants are bit values combined in the int field flags, which is stored as-is in
     * the broadcasts row, so changing a value changes the meaning of rows already saved; the 8 bit
     * is not used here.
     */
    private static final transient int FLAG_ACTIVE = 1;
    private static final transient int FLAG_TERMINATED = 2;
    private static final transient int FLAG_IGNORE_ERRORS = 4;
    private static final transient int FLAG_DINAMIC = 16;
    private static final transient int FLAG_ENGINEER = 32;
    /**
     * Public, static and shared by every broadcast. run and makePing refill tries to this value
     * after a success and subtract one per failure. The context key "tries" is set to MAX_TRIES -
     * tries, the count of consecutive failures; for example, after 3 failures tries is 57 and the
     * driver sees 3.
     */
    public static transient int MAX_TRIES = 60;
    /**
     * Stays -1 until construct reads it from a row or update() inserts a row and reads the
     * RETURNING id; the hold queries and context rows use it as their key.
     */
    private long broadcastID = -1;
    private String name = "";
    private Timestamp date = AtomTime.currentTime();
    /**
     * A new broadcast starts with only the active bit set.
     */
    private int flags = FLAG_ACTIVE;
    /**
     * Set by setConfig, setTransmitter, construct or the mirror constructor; start, run and
     * toString call methods on it without a null check.
     */
    private ITransmitter transmitter = null;
    private long watcherID = -1;
    /**
     * Shared with the transmitter, which receives it in init, transmit, wakeUp and ping, and with
     * all three threads. Keys read here include mirror, console.mode, terminate, terminated,
     * changed, blockMode, blockSize, dinamicCollectPeriod, targetUuid, presetID and timeZone.
     */
    private Map<String, Object> context = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so applyFilters can iterate while addFilter or removeFilter change the list;
     * setConfig and setFilters replace it with the list they are given or build.
     */
    private List<EventFilter> filters = new CopyOnWriteArrayList<>();
    /**
     * Starts at the epoch, so the first makePing call always triggers a queue recalculation.
     */
    private Timestamp queueSizeLastRecalc = new Timestamp(0);
    /**
     * Running estimate: forceHold adds to it and run subtracts after marking rows sent;
     * recalcQueueSize resets it from the table or from dataForce.
     */
    private int queueSize = 0;
    /**
     * Packet count of the last completed minute, set by incTraffic; it does not change while
     * nothing is sent.
     */
    private int traffic = 0;
    /**
     * Moved forward on each successful transmit or ping.
     */
    private Timestamp lastPacketSent = AtomTime.currentTime();
    /**
     * Number of 60-second pauses caused by running out of tries; reset to 0 by any success, or by
     * a failure ignored under the ignore-errors flag.
     */
    private int failCounter = 0;
    /**
     * start() reloads both values from the context. blockSize is compared with summed packed sizes
     * in bytes, and a bundle closes once that sum reaches it.
     */
    private boolean blockMode = false;
    private int blockSize = 128000;
    public long getBroadcastID() {
        return broadcastID;
    }

    public String getName() {
        return name;
    }

    public Timestamp getDate() {
        return date;
    }

    public ITransmitter getTransmitter() {
        return transmitter;
    }

    /**
     * The literal 0x0001 is the same bit as FLAG_ACTIVE.
     */
    public boolean isActive() {
        return (flags & 0x0001) != 0;
    }

    /**
     * Only flips the bit; the loops test isActive and leave when it is cleared, but nothing is
     * started here.
     */
    public void setActive(boolean on) {
        if (on && (flags & 0x0001) == 0) {
            flags |= FLAG_ACTIVE;
        } else if (!on && (flags & 0x0001) != 0) {
            flags &= ~0x0001;
        }
    }

    /**
     * Set when the sending loop ends, when the driver requests termination, or when init fails
     * with "terminated" in the context; start() clears it.
     */
    public boolean isTerminated() {
        return (flags & FLAG_TERMINATED) != 0;
    }

    public void setTerminated(boolean on) {
        if (on && (flags & FLAG_TERMINATED) == 0) {
            flags |= FLAG_TERMINATED;
        } else if (!on && (flags & FLAG_TERMINATED) != 0) {
            flags &= ~FLAG_TERMINATED;
        }
    }

    /**
     * Dynamic broadcasts never use broadcast_holds: they send from dataForce and ObjectFactory
     * registrations, delete() leaves the database alone for them, and stop removes them from the
     * factory list.
     */
    public boolean isDinamic() {
        return (flags & FLAG_DINAMIC) != 0;
    }

    public void setDinamic(boolean on) {
        if (on && (flags & FLAG_DINAMIC) == 0) {
            flags |= FLAG_DINAMIC;
        } else if (!on && (flags & FLAG_DINAMIC) != 0) {
            flags &= ~FLAG_DINAMIC;
        }
    }

    /**
     * The engineer bit is passed to every EventFilter as the isEngineer argument, except for
     * mirror broadcasts and engineer-ignore devices.
     */
    public boolean isEngineer() {
        return (flags & FLAG_ENGINEER) != 0;
    }

    public void setEngineer(boolean on) {
        if (on && (flags & FLAG_ENGINEER) == 0) {
            flags |= FLAG_ENGINEER;
        } else if (!on && (flags & FLAG_ENGINEER) != 0) {
            flags &= ~FLAG_ENGINEER;
        }
    }

    /*
     * Индикатор принадлежности записи Зеркалированию.
     */
    public Boolean isMirror() {
        // True only for a transmitter named "TcpEPPS" whose context has "mirror" set to true; a
        // missing key reaches the catch and yields false.
        try {
            return transmitter != null && "TcpEPPS".equals(transmitter.getName())
                    && (Boolean) getContextValue("mirror");
        } catch (ParameterNotFoundException ex) {
            return false;
        }
    }
    /**
     * Transient thread handles are created by start and startPinger; stop sets them to null, and
     * run treats a null thread as the signal to leave.
     */
    private transient Thread thread;
    private transient Thread wakeUpThread;
    private transient Thread pingerThread;
    private transient String logName;
    /**
     * Monitor the run loop waits on between rounds; forceHold and stop call notify on it, so new
     * data or a stop ends the wait early.
     */
    private final transient Object signalStartSending = new Object();
    private final transient Object contextLocker = new Object();
    /**
     * In-memory queue for dynamic and mirror broadcasts; an item leaves it only after a successful
     * transmit of the bundle that held it.
     */
    private final transient Queue<Object> dataForce = new ConcurrentLinkedQueue<>();

    /**
     * Order matters: the context must be complete before transmitter.init reads it, and the thread
     * is built before init but started only after init succeeds and the broadcast is active.
     */
    public void start() {
        Log.log(logName, name).debug("Staring...");
        thread = new Thread(this);
        thread.setName("Broadcast-" + name + "-" + transmitter.getName());

        // Keys from the "transmitter.<name>." settings section overwrite same-named keys already
        // in the context, and the fixed keys put below overwrite both.
        context.putAll(Settings.getInstance()
                .getSection("transmitter." + transmitter.getName() + "."));
        // At start this key holds MAX_TRIES; run and makePing later replace it with the failure
        // count.
        context.put("tries", Broadcast.MAX_TRIES);
        // Storing the broadcast itself lets holders of the context reach applyFilters;
        // updateContext skips this key when saving.
        context.put("filter", this);
        context.put("watcherID", watcherID);
        context.put("broadcastName", name);
        context.put("broadcastActive", isActive());
        // Removing a leftover terminate request keeps the wake-up and sending loops from stopping
        // right after a restart.
        context.remove("terminate");

        // A dynamic broadcast gets a fresh UUID registered for a fixed set of object types. run
        // collects posts and conditions only for the types returned by getTypes(uuid), and stop
        // drops every registration under this UUID.
        if (isDinamic()) {
            UUID uuid = GuardFactory.getInstance().createUuid();
            context.put("targetUuid", uuid.toString());

            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.TABLE);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.ROLE);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.OBJECTTYPE);

            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.CUSTOMER);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.CONTRACT);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.OBJECT);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.WATCH);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.DEVICE);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.RESPONSIBLE);

            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.GROUP);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.USER);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.TOKEN);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.SECTION);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.EXTENDER);

            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.ALARM);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.FAULT);

            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.IMAGE);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.PLAN);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.REPORT);
            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.SOUND);

            ObjectFactory.getInstance().registerType(uuid, EPPSObjectType.ALARM_REPORT);
        }
        // A transmitter named "TcpEPPS" gets an "eppsVersion" entry in its context before init.
        if ("TcpEPPS".equals(transmitter.getName())) {
            context.put("eppsVersion", "1.3.929");
        }

        // Cleared before init so that a failed init can set it again from the "terminated" context
        // key.
        setTerminated(false);
        if (transmitter.init(context)) {
            try {
                // Dynamic and mirror broadcasts have no row to attach context to, so only static
                // broadcasts save their context here.
                if (!isDinamic() && !isMirror()) {
                    updateContext();
                }
            } catch (SQLException ex) {
                Log.log(logName, name).warn(ex, ex);
            }
            // The value goes through string conversion, so either a Boolean or the text "true"
            // enables block mode; a missing key means false.
            blockMode = context.containsKey("blockMode") && Boolean.parseBoolean(context.get("blockMode") + "");
            // A missing key gives 128000 bytes; a value that is not a number throws
            // NumberFormatException out of start before any thread runs.
            blockSize = context.containsKey("blockSize") ? Integer.parseInt(context.get("blockSize") + "") : 128000;
            // An inactive broadcast keeps the unstarted thread object and gets no wake-up thread.
            if (isActive()) {
                thread.start();
                startWakeUpThread();
                Log.log(logName, name).debug("Started");
            } else {
                Log.log(logName, name).warn("Doesn't started, Inactive");
            }
        } else {
            // Discarding the thread lets stop and run see that nothing is running after a failed
            // init.
            thread = null;
            if (context.containsKey("terminated") && (Boolean) context.get("terminated")) {
                setTerminated(true);
            }
            Log.log(logName, name).warn("Start failed");
        }
    }

    /**
     * Once per BROADCAST_PERIOD, calls transmitter.wakeUp, saves the context when "changed" is
     * true, and honours a terminate request. wakeUp returning false ends the loop, marks the
     * broadcast terminated and stops it.
     */
    private void startWakeUpThread() {
        wakeUpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(BROADCAST_PERIOD);
                        if (!transmitter.wakeUp(context)) {
                            break;
                        }
                        try {
                            if (!isDinamic() && !isMirror()
                                    && context.containsKey("changed") && (Boolean) context.get("changed")) {
                                updateContext();
                            }
                        } catch (SQLException ex) {
                            Log.log(logName, name).warn(ex, ex);
                        }
                        try {
                            if ((Boolean) getContextValue("terminate")) {
                                Log.log(logName, name).debug("Terminated by request from driver");
                                Broadcast.this.setTerminated(true);
                                stop();
                                return;
                            }
                        } catch (ParameterNotFoundException ex) {
                            // Параметр может не присутствовать
                        }
                        // Returns without marking terminated when the broadcast was deactivated or
                        // when stop cleared or interrupted this thread.
                        if (!isActive() || wakeUpThread == null
                                || wakeUpThread.isInterrupted()) {
                            return;
                        }
                    }
                    Broadcast.this.setTerminated(true);
                    stop();
                } catch (InterruptedException ex) {
                    Log.log(logName, name).warn(ex, ex);
                }
            }
        });
        wakeUpThread.start();
    }

    /**
     * Also called from inside the three threads, so the calling thread may interrupt itself. A
     * dynamic broadcast is removed from the factory list, all ObjectFactory registrations under
     * its target UUID are dropped, and the notify wakes a waiting run loop.
     */
    public void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (wakeUpThread != null) {
            wakeUpThread.interrupt();
            wakeUpThread = null;
        }
        if (pingerThread != null) {
            pingerThread.interrupt();
            pingerThread = null;
        }

        if (isDinamic() && BroadcastFactory.getInstance().getBroadcasts().contains(this)) {
            BroadcastFactory.getInstance().getBroadcasts().remove(this);
        }
        if (context.containsKey("targetUuid")) {
            UUID uuid = UUID.fromString(context.get("targetUuid").toString());
            ObjectFactory.getInstance().dropActivity(uuid);
            ObjectFactory.getInstance().dropConditions(uuid);
            ObjectFactory.getInstance().dropPosts(uuid);
            ObjectFactory.getInstance().dropTypes(uuid);
        }
        synchronized (signalStartSending) {
            signalStartSending.notify();
        }
    }

    /**
     * Returns true whenever hold does not throw, even when the data was dropped by a mode check or
     * a filter.
     */
    public boolean send(Object data) throws SQLException {
        hold(data);
        return true;
    }

    public long getWatcherId() {
        return watcherID;
    }

    public void setWatcherId(long watcherID) {
        this.watcherID = watcherID;
    }

    /**
     * Null data and inactive broadcasts are ignored. Mode checks come first, then the filters,
     * then forceHold; without a console.mode key the mode checks are skipped through
     * ParameterNotFoundException.
     */
    public void hold(Object data) throws SQLException {
        if (data == null || !isActive()) {
            return;
        }
        try {
            // Console mode 2 lets only engineering traffic through. Alarms and faults are dropped.
            // Devices pass only in engineer mode or when marked engineer-ignore. Envelopes and
            // sections pass only when they have no object (objectID -1).
            if ((Integer) getContextValue("console.mode") == 2) {
                switch (BroadcastType.getBroadcastType(data)) {
                    case Alarm:
                    case Fault: {
                        return;
                    }
                    case Device: {
                        if (!((Device) data).isEngineerMode()
                                && !((Device) data).isEngineerIgnore()) {
                            return;
                        }
                        break;
                    }
                    case Envelope: {
                        if (((Envelope) data).getObjectID() != -1) {
                            return;
                        }
                        break;
                    }
                    case Section: {
                        if (((Section) data).getObjectID() != -1) {
                            return;
                        }
                        break;
                    }
                }
            } else {
                // In any other mode it is the reverse: a device in engineer mode without
                // engineer-ignore is dropped, and an envelope or section with objectID -1 is
                // checked or dropped.
                switch (BroadcastType.getBroadcastType(data)) {
                    case Device: {
                        if (((Device) data).isEngineerMode()
                                && !((Device) data).isEngineerIgnore()) {
                            return;
                        }
                        break;
                    }
                    case Envelope: {
                        // An envelope with no object is dropped when its device is unknown, the
                        // device is in engineer mode, or the device's section at that index has no
                        // object. A section that cannot be found lets the envelope pass.
                        if (((Envelope) data).getObjectID() == -1) {
                            try {
                                IDevice dev = GuardFactory.getInstance().getDevice(((Envelope) data).getDeviceID());
                                if (dev.isEngineerMode()) {
                                    return;
                                }
                                try {
                                    ISection s = dev.getSectionByIndex(((Envelope) data).getSection());
                                    if (s.getObjectID() == -1) {
                                        return;
                                    }
                                } catch (SectionNotFoundException ex) {
                                }
                            } catch (DeviceNotFoundException ex) {
                                return;
                            }
                        }
                        break;
                    }
                    case Section: {
                        if (((Section) data).getObjectID() == -1) {
                            return;
                        }
                        break;
                    }
                }
            }

        } catch (ParameterNotFoundException ex) {
            // Параметр может не присутствовать
        }

        // A filter may return a different object, and that object is what gets held;
        // BlockedByFilterException drops the data without logging.
        try {
            data = applyFilters(data);
            forceHold(data);
        } catch (BlockedByFilterException ex) {
        }
    }

    /**
     * Skips the mode checks and filters in hold. The object is always packed in UTC. Static
     * broadcasts store those bytes; dynamic and mirror broadcasts unpack them again and queue or
     * register the unpacked result.
     */
    public void forceHold(Object data) throws SQLException {
        byte[] packet = Toolbox.packObject(TimeZone.getTimeZone("UTC"), data);

        if (isDinamic() || isMirror()) {
            data = Toolbox.unpackObject(TimeZone.getTimeZone("UTC"), packet);

            // With a target UUID, an activity is posted as the UUID's activity. Table, image,
            // plan, command, envelope, fiscal, history and sound objects go to dataForce.
            // Condition objects become conditions. The other listed types are posted as objects,
            // which run later looks up again by key. Any other data matches no branch and is not
            // kept.
            if (context.containsKey("targetUuid")) {
                UUID targetUuid = UUID.fromString(context.get("targetUuid").toString());

                if (data instanceof IActivity) {
                    Log.log(logName, name).debug("Фиксация пакета типа Activity: " + data);
                    // Сохраняем
                    ObjectFactory.getInstance().postActivity(targetUuid, (IActivity) data);
                } else if (data instanceof IEPPSObject) {
                    switch (((IEPPSObject) data).type()) {
                        case TABLE:
                        case IMAGE:
                        case PLAN:
                        case COMMAND:
                        case ENVELOPE:
                        case FISCAL:
                        case HISTORY:
                        case SOUND: {
                            dataForce.add(data);
                            queueSize = dataForce.size();
                            break;
                        }
                        case ROLE:
                        case OBJECTTYPE:
                        case CUSTOMER:
                        case EXECUTOR:
                        case CONTRACT:
                        case OBJECT:
                        case DEVICE:
                        case RESPONSIBLE:
                        case GROUP:
                        case USER:
                        case SECTION:
                        case ALARM:
                        case FAULT:
                        case REPORT:
                        case WATCH:
                        case TOKEN:
                        case ALARM_REPORT:
                        case EXTENDER: {
                            ObjectFactory.getInstance().postObject(targetUuid, (IEPPSObject) data);
                            break;
                        }
                        case CONDITION: {
                            ObjectFactory.getInstance().postCondition(targetUuid, (IEPPSObject) data);
                            break;
                        }
                    }
                }
            } else {
                // Without a target UUID, as for a mirror broadcast not flagged dynamic, every
                // object goes to dataForce.
                dataForce.add(data);
                queueSize = dataForce.size();
            }
            synchronized (signalStartSending) {
                signalStartSending.notify();
            }
            return;
        }

        // The row is picked up later by run, which selects rows with sent = 0 ordered by id.
        try (PreparedStatement ps = DB.connect("data").prepareStatement("INSERT INTO broadcast_holds (id_broadcast,data) VALUES (?,?)")) {
            ps.setLong(1, broadcastID);
            ps.setBytes(2, packet);
            ps.executeUpdate();
            // Incremented only after the insert succeeds; an SQLException reaches the caller
            // before the notify below.
            queueSize++;
        }

        synchronized (signalStartSending) {
            signalStartSending.notify();
        }
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * Dynamic and mirror broadcasts count dataForce; static ones count unsent rows. If the count
     * query returns no row, the previous value is kept.
     */
    public int recalcQueueSize() throws SQLException {
        if (isDinamic() || isMirror()) {
            queueSize = dataForce.size();
            return queueSize;
        }
        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT COUNT(*) FROM broadcast_holds WHERE id_broadcast = ? AND sent = 0 ")) {
            ps.setLong(1, broadcastID);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                queueSize = rs.getInt(1);
            }
            return queueSize;
        }
    }

    @Override
    public void run() {
        // Each start of the thread begins with a full set of tries.
        tries = MAX_TRIES;
        long waitPeriod = BROADCAST_PERIOD;
        // An asynchronous transmitter gets its own pinger thread; otherwise run pings inline after
        // any pass that transmitted nothing.
        if (transmitter.isAsyncPing() && pingerThread == null) {
            startPinger();
        }
        while (true) {
            try {
                if (isActive()) {
                    boolean occurrs = false;
                    // Dynamic and mirror path: each round sleeps dinamicCollectPeriod (500 ms by
                    // default), takes a snapshot of activities, posts, dataForce and conditions,
                    // then sends bundles until the snapshot is empty or a transmit fails.
                    if (isDinamic() || isMirror()) {
                        UUID targetUuid = null;
                        while (true) {
                            int dinamicCollectPeriod = 500;
                            // The value goes through string conversion; text that is not a number
                            // throws NumberFormatException, which the outer catch logs before the
                            // loop checks its exit conditions.
                            if (context.containsKey("dinamicCollectPeriod")) {
                                dinamicCollectPeriod = Integer.parseInt(
                                        context.get("dinamicCollectPeriod") + "");
                            }
                            Thread.sleep(dinamicCollectPeriod);
                            boolean sent = false;
                            boolean result = false;
                            Queue<Object> activities = new ConcurrentLinkedQueue<>();
                            Queue<Object> posts = new ConcurrentLinkedQueue<>();
                            Queue<Object> envelopes = new ConcurrentLinkedQueue<>();
                            Queue<Object> conditions = new ConcurrentLinkedQueue<>();

                            // Коллекционируем

                            if (context.containsKey("targetUuid")) {
                                targetUuid = UUID.fromString(context.get("targetUuid").toString());
                                // At most one activity is collected per round, the one registered
                                // under the target UUID.
                                if (ObjectFactory.getInstance().getActivity(targetUuid) != null) {
                                    IActivity activity = ObjectFactory.getInstance().getActivity(targetUuid);
                                    activities.add(activity);
                                }
                                for (EPPSObjectType type : ObjectFactory.getInstance().getTypes(targetUuid)) {
                                    // The posts map is copied before iteration. Each key is looked
                                    // up again through search for this watcher; a key with no
                                    // object is skipped this round but stays registered.
                                    for (Map.Entry<String, Date> e : new HashMap<>(
                                            ObjectFactory.getInstance().getPosts(targetUuid, type)).entrySet()) {
                                        IEPPSObject o = ObjectFactory.getInstance().search(type, e.getKey(), watcherID);
                                        if (o != null) {
                                            posts.add(o);
                                        }
                                    }
                                }
                            }
                            // Items are copied into envelopes, while the originals stay in
                            // dataForce until a successful transmit removes them.
                            if (!dataForce.isEmpty()) {
                                for (Object d : dataForce) {
                                    envelopes.add(d);
                                }
                            }
                            if (targetUuid != null) {
                                for (EPPSObjectType type : ObjectFactory.getInstance().getTypes(targetUuid)) {
                                    for (Map.Entry<String, Date> e : new HashMap<>(
                                            ObjectFactory.getInstance().getConditions(targetUuid, type)).entrySet()) {
                                        IEPPSObject o = ObjectFactory.getInstance().search(type, e.getKey(), watcherID);
                                        if (o != null) {
                                            conditions.add(o);
                                        }
                                    }
                                }
                            }

                            // Пока собранные очереди не пусты, передаем

                            while (!activities.isEmpty() || !posts.isEmpty() || !envelopes.isEmpty() || !conditions.isEmpty()) {
                                sent = true;

                                Queue<Object> sentActivities = new ConcurrentLinkedQueue<>();
                                Queue<Object> sentPosts = new ConcurrentLinkedQueue<>();
                                Queue<Object> sentEnvelopes = new ConcurrentLinkedQueue<>();
                                Queue<Object> sentConditions = new ConcurrentLinkedQueue<>();
                                // Without block mode each bundle holds a single item.
                                long bundleLimit = blockSize;
                                if (!blockMode) {
                                    bundleLimit = 1;
                                }
                                Queue<Object> dataBundle = new ConcurrentLinkedQueue<>();
                                long packetSize = 0;
                                for (Object one : activities) {
                                    // The limit is tested before an item is added, so the item
                                    // that crosses it is still included; queues are drained in the
                                    // order activities, posts, envelopes, conditions.
                                    if (packetSize >= bundleLimit) {
                                        break;
                                    }
                                    int sz = ((IPackable) one).getPackedSize();
                                    // A packed size of 0 is taken to mean not yet known, so a
                                    // packet is built just to measure it.
                                    if (sz == 0) {
                                        sz = ((IPackable) one).createPacket().length;
                                    }
                                    dataBundle.add(one);
                                    sentActivities.add(one);
                                    packetSize += sz;
                                }
                                for (Object one : posts) {
                                    if (packetSize >= bundleLimit) {
                                        break;
                                    }
                                    int sz = ((IPackable) one).getPackedSize();
                                    if (sz == 0) {
                                        sz = ((IPackable) one).createPacket().length;
                                    }
                                    dataBundle.add(one);
                                    sentPosts.add(one);
                                    packetSize += sz;
                                }
                                for (Object one : envelopes) {
                                    if (packetSize >= bundleLimit) {
                                        break;
                                    }
                                    int sz = ((IPackable) one).getPackedSize();
                                    if (sz == 0) {
                                        sz = ((IPackable) one).createPacket().length;
                                    }
                                    dataBundle.add(one);
                                    sentEnvelopes.add(one);
                                    packetSize += sz;
                                }
                                for (Object one : conditions) {
                                    if (packetSize >= bundleLimit) {
                                        break;
                                    }
                                    // The transmitted item is the ICondition taken from the
                                    // source, but sentConditions keeps the source object, because
                                    // that is what removeConditions and the local queue hold.
                                    ICondition c = ((IConditionSource) one).getCondition();
                                    int sz = ((IPackable) c).createPacket().length;
                                    dataBundle.add(c);
                                    sentConditions.add(one);
                                    packetSize += sz;
                                }

                                if (dataBundle.isEmpty()) {
                                    continue;
                                }
                                Log.log(logName, name).debug("DINAMIC Packets in bundle: " + dataBundle.size() + ", " + packetSize + " bytes");
                                // Tells the driver how many consecutive failures preceded this
                                // attempt.
                                context.put("tries", Broadcast.MAX_TRIES - tries);
                                try {
                                    // A one-item bundle is passed as the bare object, larger ones
                                    // as the queue; any exception from the driver counts as a
                                    // failed transmit.
                                    result = transmitter.transmit(dataBundle.size() == 1 ? dataBundle.peek() : dataBundle, context);
                                } catch (Exception ex) {
                                    result = false;
                                    Log.log(logName, name).debug(ex, ex);
                                }
                                occurrs = true;

                                Log.log(logName, name).debug("DINAMIC Transmit Result " + result);

                                // On success, the delivered items leave the local queues and
                                // dataForce, the UUID's activity is dropped, and the sent posts
                                // and conditions are unregistered.
                                if (result) {
                                    lastPacketSent = AtomTime.currentTime();
                                    activities.removeAll(sentActivities);
                                    posts.removeAll(sentPosts);
                                    envelopes.removeAll(sentEnvelopes);
                                    dataForce.removeAll(sentEnvelopes);
                                    conditions.removeAll(sentConditions);
                                    if (targetUuid != null) {
                                        ObjectFactory.getInstance().dropActivity(targetUuid);
                                        ObjectFactory.getInstance().removePosts(targetUuid, sentPosts);
                                        ObjectFactory.getInstance().removeConditions(targetUuid, sentConditions);
                                    }
                                }
                                // в случае ошибки в драйвере... в контексте содержится паарметр, 
                                // сигнализирующий, что нужно завершить работу данного экземпляра транспорта
                                // Учитывает признак игнорирования ошибок
                                try {
                                    // The terminate request is checked after every transmit,
                                    // whether or not it succeeded.
                                    if ((Boolean) getContextValue("terminate")) {
                                        Log.log(logName, name).debug("Terminated by request from driver");
                                        Broadcast.this.setTerminated(true);
                                        stop();
                                        break;
                                    }
                                } catch (ParameterNotFoundException ex) {
                                    // Параметр может не присутствовать
                                }

                                // Under the ignore-errors flag, a failed transmit resets tries,
                                // failCounter and the short wait as a success does, but only a
                                // success adds to traffic.
                                if (result || isIgnoreErrors()) {
                                    tries = Broadcast.MAX_TRIES;
                                    // After a success the next wait is 100 ms instead of 1 s.
                                    waitPeriod = BROADCAST_PERIOD / 10;
                                    queueSize = dataForce.size();
                                    Log.log(logName, name).debug("DINAMIC POLL, Queue size " + queueSize);
                                    failCounter = 0;
                                    if (result) {
                                        incTraffic(dataBundle.size());
                                        Log.log(logName, name).debug("Successfully SENT");
                                    } else {
                                        Log.log(logName, name).warn("Unable to SENT. Packet ignored");
                                    }
                                } else {
                                    // A failure leaves the bundle loop at once, and the round loop
                                    // below then ends because result is false.
                                    waitPeriod = BROADCAST_PERIOD;
                                    tries--;
                                    Log.log(logName, name).warn("Unable to SENT. Tries " + tries);
                                    break;
                                }
                            }

                            // Rounds repeat only while the last round sent something and
                            // succeeded; an empty round falls through to the ping and the wait.
                            if (!isActive() || !sent || !result) {
                                break;
                            }
                        }

                    } else {
                        // Если активно учитываем состояние
                        while (isActive()) {
                            Thread.sleep(10);
                            boolean sent = false;
                            boolean result = false;
                            Queue<Object> dataBundle = new ConcurrentLinkedQueue<>();
                            try (PreparedStatement ps = DB.connect("data").prepareStatement(
                                    "SELECT id, data " +
                                    "FROM broadcast_holds " +
                                    "WHERE id_broadcast = ? " +
                                    "AND sent = 0 " +
                                    "ORDER BY id ")) {
                                ps.setLong(1, broadcastID);
                                long packetSize = 0;
                                ResultSet rs = ps.executeQuery();
                                Set<Long> ids = new HashSet<>();
                                while (rs.next()) {
                                    long id = rs.getLong("id");
                                    byte[] packet = rs.getBytes("data");

                                    // The id is recorded before the null check, so rows with no
                                    // data are marked sent together with the rest of the bundle.
                                    ids.add(id);
                                    if (packet == null) {
                                        continue;
                                    }

                                    Object data = Toolbox.unpackObject(packet);

                                    int sz = ((IPackable) data).getPackedSize();
                                    dataBundle.add(data);

                                    Log.log(logName, name).debug("STATIC PEEK Packet " + sz
                                            + " bytes to transmit: ["
                                            + BroadcastType.getBroadcastType(data)
                                            + "] " + data.toString());
                                    packetSize += sz;

                                    // The limit here is always blockSize; blockMode only decides
                                    // whether the bundle goes out in one call or item by item.
                                    if (packetSize >= blockSize) {
                                        break;
                                    }
                                }
                                if (!dataBundle.isEmpty()) {
                                    sent = true;
                                    Log.log(logName, name).debug("STATIC Packets in bundle: " + dataBundle.size() + ", " + packetSize + " bytes");
                                    context.put("tries", Broadcast.MAX_TRIES - tries);
                                    try {
                                        // When sent item by item, the first failure stops the
                                        // loop, and none of the rows is marked sent, so the next
                                        // round reads the same rows again from the lowest id.
                                        if (blockMode) {
                                            result = transmitter.transmit(dataBundle.size() == 1 ? dataBundle.peek() : dataBundle, context);
                                        } else {
                                            result = true;
                                            for (Object x : dataBundle) {
                                                if (!transmitter.transmit(x, context)) {
                                                    result = false;
                                                    Log.log(logName, name).warn("Transmit BREAK. Failed to send " + x);
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        result = false;
                                        Log.log(logName, name).warn(ex, ex);
                                    }

                                    // A driver that set "changed" gets the context saved here; an
                                    // SQLException from this save is handled by the catch below
                                    // like a query failure.
                                    if (context.containsKey("changed") && (Boolean) context.get("changed")) {
                                        updateContext();
                                    }
                                    if (result) {
                                        lastPacketSent = AtomTime.currentTime();
                                    }
                                    occurrs = true;
                                    Log.log(logName, name).debug("STATIC PEEK Result " + result);
                                    // в случае ошибки в драйвере... в контексте содержится паарметр, 
                                    // сигнализирующий, что нужно завершить работу данного экземпляра транспорта
                                    // Учитывает признак игнорирования ошибок
                                    try {
                                        if ((Boolean) getContextValue("terminate")) {
                                            Log.log(logName, name).debug("Terminated by request from driver");
                                            Broadcast.this.setTerminated(true);
                                            stop();
                                            break;
                                        }
                                    } catch (ParameterNotFoundException ex) {
                                        // Параметр может не присутствовать
                                    }

                                    // All collected ids are marked sent in one UPDATE, and
                                    // queueSize drops by their count. For example, ids {5,7,9}
                                    // give "id IN (5,7,9)" in HashSet order and queueSize goes
                                    // down by 3.
                                    if (result || isIgnoreErrors()) {
                                        String idList = "";
                                        for (long id : ids) {
                                            if (!idList.isEmpty()) {
                                                idList += ",";
                                            }
                                            idList += id + "";
                                        }
                                        try (Statement st = DB.connect("data").createStatement()) {
                                            if (!idList.isEmpty()) {
                                                String query = "UPDATE broadcast_holds SET sent = 1 WHERE id IN (" + idList + ")";
                                                st.executeUpdate(query);
                                                queueSize -= ids.size();
                                            }

                                            tries = Broadcast.MAX_TRIES;
                                            waitPeriod = BROADCAST_PERIOD / 10;

                                            Log.log(logName, name).debug("STATIC POLL, Queue size " + queueSize);
                                            failCounter = 0;
                                            if (result) {
                                                incTraffic(ids.size());
                                                Log.log(logName, name).debug("Successfully SENT");
                                            } else {
                                                Log.log(logName, name).warn("Unable to SENT. Packet ignored");
                                            }
                                        }
                                    } else {
                                        waitPeriod = BROADCAST_PERIOD;
                                        tries--;
                                        Log.log(logName, name).warn("Unable to SENT. Tries " + tries);
                                        break;
                                    }
                                } else {
                                    // No unsent rows: the round loop ends and the thread moves on
                                    // to ping and wait.
                                    break;
                                }
                            } catch (SQLException ex) {
                                // After an SQL error, sent and result stay false, so the check
                                // below ends the round loop.
                                Log.log(logName, name).warn(ex, ex);
                            }
                            if (!isActive() || !sent || !result) {
                                break;
                            }
                        }
                    }
                    // makePing returns false only when interrupted, and that ends the sending
                    // thread.
                    if (!transmitter.isAsyncPing() && !occurrs) {
                        if (!makePing()) {
                            break;
                        }
                    }
                }

                // When tries is used up, a dynamic or mirror broadcast ends; otherwise the counter
                // is refilled, failCounter grows by one and the thread waits up to 60 s. With the
                // defaults that is about 60 failures one second apart, plus transmit time, before
                // each pause.
                if (tries <= 0) {
                    if (isDinamic() || isMirror()) {
                        break;
                    }
                    waitPeriod = BROADCAST_PERIOD;
                    tries = Broadcast.MAX_TRIES;
                    failCounter++;
                    Log.log(logName, name).warn("MAX Tries exceeded. Paused for 60 seconds");
                    synchronized (signalStartSending) {
                        signalStartSending.wait(60000);
                    }
                } else {
                    synchronized (signalStartSending) {
                        // Waits 100 ms after a success and 1 s otherwise; a notify from forceHold
                        // or stop ends the wait early.
                        signalStartSending.wait(waitPeriod);
                    }
                }
            } catch (InterruptedException ex) {
                // A dynamic broadcast ends on interrupt; a static one logs and keeps looping
                // unless the check below finds it inactive or its thread cleared by stop.
                if (isDinamic()) {
                    Log.log(logName, name).warn("Broadcast interrupted");
                    break;
                }
                Log.log(logName, name).warn("Broadcast interrupted. Restart");
            } catch (Exception ex) {
                Log.log(logName, name).warn(ex, ex);
            }
            // Ends the loop when the broadcast is inactive, a dynamic or mirror broadcast has run
            // out of tries, or stop has cleared or interrupted the thread.
            if (!isActive() || (tries <= 0 && (isDinamic() || isMirror())) || thread == null || thread.isInterrupted()) {
                break;
            }
        }
        // Every exit from the loop marks the broadcast terminated and calls stop, which also ends
        // the wake-up and pinger threads.
        setTerminated(true);
        stop();
    }

    /**
     * Remaining failures before a pause (static) or before ending (dynamic or mirror); read and
     * written by run, makePing and the pinger thread.
     */
    private transient int tries = 0;

    /**
     * Returns false only when interrupted. Otherwise it pings, updates tries and failCounter,
     * honours a terminate request, sleeps 1 s, and recalculates the queue size once
     * QUEUE_RECALC_PERIOD has passed. An inactive broadcast returns true at once without pinging.
     */
    private boolean makePing() {
        try {
            if (isActive()) {
                context.put("tries", Broadcast.MAX_TRIES - tries);
                boolean result;
                try {
                    result = transmitter.ping(context);
                } catch (Exception ex) {
                    result = false;
                    Log.log(logName, name).debug(ex, ex);
                }
                if (result) {
                    lastPacketSent = AtomTime.currentTime();
                }
                try {
                    if ((Boolean) getContextValue("terminate")) {
                        Log.log(logName, name).debug("Terminated by request from driver");
                        Broadcast.this.setTerminated(true);
                        // Unlike the send loops, a terminate request here does not make the method
                        // return false; the caller's own checks see the stopped state.
                        stop();
                    }
                } catch (ParameterNotFoundException ex) {
                    // Параметр может не присутствовать
                }

                if (result) {
                    tries = Broadcast.MAX_TRIES;
                    failCounter = 0;
                } else {
                    tries--;
                    Log.log(logName, name).warn("PING Failed. Tries " + tries);
                }

                Thread.sleep(1000);
                if (AtomTime.currentTime().getTime() > queueSizeLastRecalc.getTime() + QUEUE_RECALC_PERIOD) {
                    recalcQueueSize();
                    queueSizeLastRecalc = AtomTime.currentTime();
                }
            }
        } catch (InterruptedException ex) {
            Log.log(logName, name).warn("Broadcast interrupted (ping)");
            return false;
        } catch (Exception ex) {
            Log.log(logName, name).warn(ex, ex);
        }
        return true;
    }

    private void startPinger() {
        // The loop body is empty because makePing does the work, including a 1 s sleep, so this
        // pings about once per second until it is interrupted, the broadcast is inactive, a
        // dynamic or mirror broadcast runs out of tries, or either thread is interrupted.
        pingerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (makePing() && isActive()
                        && (tries > 0 || (!isDinamic() && !isMirror()))
                        && !pingerThread.isInterrupted()
                        && !thread.isInterrupted()) {
                }
            }
        });
        pingerThread.start();
    }

    // traffic
    private transient int trafficMinute = 0;
    /**
     * trafficMinute is the UTC minute field last seen, and trafficValue is the running packet sum
     * for that minute.
     */
    private transient int trafficValue = 0;

    /**
     * traffic shows the packet count of an earlier minute: when the UTC minute field differs from
     * the last one seen, the running sum moves to traffic and starts again from this call's packets.
     */
    private synchronized void incTraffic(int packets) {
        // Example: calls in minute 5 with 3 and then 4 packets make trafficValue 7; a call in
        // minute 6 with 2 packets sets traffic to 7 and trafficValue to 2.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int m = c.get(Calendar.MINUTE);
        if (trafficMinute == m) {
            trafficValue += packets;
        } else {
            traffic = trafficValue;
            trafficValue = packets;
            trafficMinute = m;
        }
    }

    public int getTraffic() {
        return traffic;
    }

    /**
     * When set, failed transmits are treated like successes for tries and failCounter, and static
     * rows are marked sent even though delivery failed.
     */
    public boolean isIgnoreErrors() {
        return (flags & FLAG_IGNORE_ERRORS) != 0;
    }

    public void setIgnoreErrors(boolean on) {
        if (on && (flags & FLAG_IGNORE_ERRORS) == 0) {
            flags |= FLAG_IGNORE_ERRORS;
        } else if (!on && (flags & FLAG_IGNORE_ERRORS) != 0) {
            flags &= ~FLAG_IGNORE_ERRORS;
        }
    }

    /**
     * Loads the JSON template templates/Broadcast.<name>.json under the working directory; a null
     * name or the text "null" becomes UNKNOWN, and a missing file throws FileNotFoundException.
     * For example, a transmitter named X reads templates/Broadcast.X.json.
     */
    public ConfigDescriptor getConfigContext(String name) throws FileNotFoundException {

        if (name == null || "null".equals(name)) {
            name = "UNKNOWN";
        }

        String cfn = Toolbox.getWorkingDir()
                + File.separatorChar + "templates"
                + File.separatorChar + "Broadcast." + name + ".json";

        ConfigDescriptor t = Toolbox.parseJsonPacket(
                Tz.getDefaultID(),
                new FileReader(cfn), ConfigDescriptor.class);

        List<ConfigDescriptor> x = new ArrayList<>();
        // Parsed list entries may arrive as Maps and are turned into ConfigDescriptor objects so
        // that get by key works on the list.
        for (Object o : (List<?>) t.getValue()) {
            if (o instanceof Map) {
                x.add(new ConfigDescriptor((Map) o));
            } else {
                x.add((ConfigDescriptor) o);
            }
        }
        t.setValue(x);

        // Current context values overwrite the template defaults; context keys the template does
        // not contain are skipped through KeyNotFoundException.
        List<BroadcastContext> list = BroadcastContext.unpack(context);
        for (IParameter p : list) {
            try {
                t.get(p.getName()).setValue(p.get());
            } catch (KeyNotFoundException ex) {
            }
        }
        return t;
    }

    public ConfigDescriptor getConfig() {
        try {
            // Recalculating first means the descriptor reflects the real queue size, which for
            // static broadcasts costs a COUNT query.
            recalcQueueSize();

            ConfigDescriptor c = ConfigDescriptor.getConfig("Трансляция", "broadcast_" + name, getClass(), this, true);
            try {

                // A missing template or key is logged, and every entry after the failing line
                // keeps its reflected value.
                ConfigDescriptor t = getConfigContext(transmitter == null ? "UNKNOWN" : transmitter.getName());

                c.get("context").setValue(t.getValue());
                c.get("context").setOption("class", ConfigType.STRING, BroadcastContext.class.getName());

                c.get("active").setValue(this.isActive());
                c.get("ignore_errors").setValue(this.isIgnoreErrors());
                c.get("dinamic").setValue(this.isDinamic());
                c.get("transmitter").setValue(transmitter == null ? "UNKNOWN" : transmitter.getName());
                c.get("engineer").setValue(this.isEngineer());
            } catch (FileNotFoundException | KeyNotFoundException ex) {
                Log.log("server", "channel").warn(ex, ex);
            }
            return c;
        } catch (IllegalAccessException | IOException | IllegalArgumentException | SQLException ex) {
            ex.printStackTrace(System.err);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public void setConfig(ConfigDescriptor config) throws Exception {
        ConfigDescriptor.setConfig(config, getClass(), this);

        setActive((Boolean) config.get("active").getValue());
        setIgnoreErrors((Boolean) config.get("ignore_errors").getValue());
        setDinamic((Boolean) config.get("dinamic").getValue());
        setEngineer((Boolean) config.get("engineer").getValue());

        transmitter = Transmitters.getInstance().getTransmitter((String) config.get("transmitter").getValue());
        logName = "tr-" + transmitter.getName();

        for (ConfigDescriptor c : (List<ConfigDescriptor>) config.get("context").getValue()) {
            context.put(c.getKey(), c.getValue());
        }

        // Filter entries that are Maps are turned into EventFilter objects and the rest are cast;
        // the result replaces filters with a plain ArrayList.
        List<EventFilter> fs = new ArrayList<>();
        if (filters != null) {
            for (Object o : filters) {
                if (o instanceof Map) {
                    fs.add(new EventFilter((Map) o));
                } else {
                    fs.add((EventFilter) o);
                }
            }
        }
        filters = fs;
    }

    /**
     * Used by list() before construct; logName is a placeholder until a transmitter is known.
     */
    public Broadcast() {
        logName = "tr-unknown";
    }

    /*
     * В целях зеркалирования создаем трансляцию без хранения в базе данных.
     */
    public Broadcast(long watcherID, String name, String trName) throws TransmitterNotFoundException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        // The broadcast is flagged dynamic, so start registers a target UUID for it; broadcastID
        // stays -1 and the transmitter is looked up for this watcher.
        super();
        this.watcherID = watcherID;
        transmitter = Transmitters.getInstance().getTransmitter(watcherID, trName);
        this.name = name;
        flags |= FLAG_DINAMIC;
        logName = "tr-" + trName;
        Log.log(logName, name).debug("Created urgent broadcast");
    }

    /**
     * Fills this instance from one broadcasts row. The context comes from BroadcastContext rows,
     * not from the row's context column, and each stored filter goes through addFilter so it gets
     * the watcher id. An unknown transmitter name throws TransmitterNotFoundException.
     */
    private Broadcast construct(ResultSet rs) throws SQLException, TransmitterNotFoundException {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        broadcastID = rs.getLong("id");
        name = rs.getString("name");
        date = rs.getTimestamp("date", cal);
        flags = rs.getInt("flags");
        transmitter = Transmitters.getInstance().getTransmitter(rs.getString("transmitter"));
        watcherID = rs.getLong("id_watcher");
        List<BroadcastContext> list = BroadcastContext.list(broadcastID);
        context = BroadcastContext.pack(list);
        logName = "tr-" + transmitter.getName();

        for (EventFilter x : EventFilter.list(this)) {
            addFilter(x);
        }

        return this;
    }

    /**
     * A broadcast already held by BroadcastFactory is returned as that same instance, so running
     * threads and counters are kept. Other rows are built fresh, and a row whose transmitter is
     * unknown is logged and skipped.
     */
    public static List<Broadcast> list() throws SQLException {
        List<Broadcast> ret = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM broadcasts ORDER BY id");
            while (rs.next()) {
                try {
                    Broadcast b = BroadcastFactory.getInstance().getBroadcast(rs.getLong("id"));
                    ret.add(b);
                } catch (BroadcastNotFoundException ex) {
                    try {
                        Broadcast b = new Broadcast().construct(rs);
                        ret.add(b);
                    } catch (TransmitterNotFoundException ex1) {
                        Log.log("server", "broadcast").warn(ex1, ex1);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public Object update() throws SQLException {
        Connection db = DB.connect("broadcast");
        try (PreparedStatement ps = db.prepareStatement("SELECT id FROM broadcasts WHERE id = ?")) {
            ps.setLong(1, broadcastID);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                try (PreparedStatement ps2 = db.prepareStatement("UPDATE broadcasts SET name = ?, date = ?, transmitter = ?, flags = ?, context = ?, id_watcher = ? WHERE id = ?")) {
                    ps2.setString(1, name);
                    ps2.setTimestamp(2, date);
                    ps2.setString(3, transmitter == null ? "" : transmitter.getName());
                    ps2.setInt(4, flags);
                    ps2.setBytes(5, new byte[0]);
                    ps2.setLong(6, getWatcherId());
                    ps2.setLong(7, broadcastID);
                    ps2.executeUpdate();
                }
            } else {
                try (PreparedStatement ps2 = db.prepareStatement("INSERT INTO broadcasts (name, date, transmitter, flags, context, id_watcher) VALUES (?,?,?,?,?,?) RETURNING id")) {
                    ps2.setString(1, name);
                    ps2.setTimestamp(2, date);
                    ps2.setString(3, transmitter == null ? "" : transmitter.getName());
                    ps2.setInt(4, flags);
                    ps2.setBytes(5, new byte[0]);
                    ps2.setLong(6, getWatcherId());
                    rs = ps2.executeQuery();
                    if (rs.next()) {

                        // A new row's id from RETURNING is stored before updateFilters and
                        // updateContext, which use it as the parent key.
                        broadcastID = rs.getLong(1);
                    }
                }
            }
        }

        updateFilters();
        updateContext();
        return broadcastID;
    }

    /**
     * Each context entry becomes a BroadcastContext row under this broadcast; "filter" is skipped
     * because its value is the broadcast itself.
     */
    public void updateContext() throws SQLException {
        List<BroadcastContext> list = BroadcastContext.unpack(context);
        for (BroadcastContext c : list) {
            if (!c.getName().equals("filter")) {
                c.setParentID(broadcastID);
                c.update();
            }
        }
    }

    /**
     * First deletes stored filters whose id no longer appears in the filters list, then saves
     * every current filter and links the new ones. Example: stored ids {3,4} and current {4, new}
     * delete 3, update 4, and give the new filter an id plus a filters_broadcasts row.
     */
    public void updateFilters() throws SQLException {
        for (EventFilter x : EventFilter.list(this)) {
            boolean found = false;
            for (EventFilter c : filters) {
                if (x.getFilterID() == c.getFilterID()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                x.delete();
            }
        }
        for (EventFilter c : filters) {
            // Tested before update, because update gives a new filter its id.
            boolean append = c.getFilterID() == -1;
            c.update();
            if (append) {
                try (Statement st = DB.connect("data").createStatement()) {
                    st.executeUpdate("INSERT INTO filters_broadcasts (id_broadcast, id_filter) VALUES (" + broadcastID + "," + c.getFilterID() + ")");
                }
            }
        }
    }

    @Override
    public Object delete() throws SQLException {
        if (BroadcastFactory.getInstance().getBroadcasts().contains(this)) {
            BroadcastFactory.getInstance().getBroadcasts().remove(this);
        }
        if (!isDinamic()) {
            try (Statement st = DB.connect("data").createStatement()) {
                st.executeUpdate("DELETE FROM broadcasts WHERE id = " + broadcastID);
            }
        }
        return broadcastID;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Replaces every bit at once, including active and terminated, without starting or stopping
     * threads.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public List<EventFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<EventFilter> filter) {
        this.filters = filter;
    }

    public void setBroadcastID(long broadcastID) {
        this.broadcastID = broadcastID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    public void setTransmitter(ITransmitter transmitter) {
        // logName is rebuilt from the new transmitter, so a null argument throws
        // NullPointerException.
        this.transmitter = transmitter;
        logName = "tr-" + transmitter.getName();
    }

    @Override
    public String toString() {
        return name + ", " + transmitter.getName();
    }

    /**
     * A filter with no watcher (-1) takes this broadcast's watcher.
     */
    public void addFilter(EventFilter filter) {
        if (filter.getWatcherId() == -1) {
            filter.setWatcherId(watcherID);
        }
        filters.add(filter);
    }

    public void removeFilter(EventFilter filter) {
        filters.remove(filter);
    }

    /**
     * A null value removes the key, because ConcurrentHashMap does not accept null values.
     */
    public void setContextValue(String key, Object val) {
        if (val == null) {
            context.remove(key);
        } else {
            context.put(key, val);
        }
    }

    /**
     * Absence is reported by ParameterNotFoundException; callers across the class catch it to mean
     * the key is not set.
     */
    public Object getContextValue(String key) throws ParameterNotFoundException {
        if (context.containsKey(key)) {
            return context.get(key);
        } else {
            throw new ParameterNotFoundException(key);
        }
    }

    /**
     * Falls back to the default time zone id when the context has no timeZone key.
     */
    public String getTimeZone() {
        try {
            return (String) getContextValue("timeZone");
        } catch (ParameterNotFoundException ex) {
            return Tz.getDefaultID();
        }
    }

    @Override // IFilter
    public Object applyFilters(Object o) throws BlockedByFilterException {
        // Mirror broadcasts and engineer-ignore devices pass null instead of the engineer flag.
        Boolean isEngineer = isMirror() ? null : isEngineer();

        if (o instanceof IDevice
                && ((IDevice) o).isEngineerIgnore()) {
            isEngineer = null;
        }

        for (EventFilter f : filters) {
            // When the context has a presetID, each filter's target table is set to it on every
            // call.
            if (context.containsKey("presetID")) {
                f.setTargetTable(Long.parseLong(context.get("presetID") + ""));
            }
            // For mirror broadcasts, role objects are returned at once and skip the remaining
            // filters. Any other object must belong to this watcher unless the watcher id is -1;
            // otherwise it is blocked.
            if (isMirror()) {
                if (shouldSkipNoWatcherPackets(o)) {
                    return o;
                } else {
                    if (watcherID != -1
                            && ((IIdentifiable) o).getWatcherId() != watcherID) {
                        throw new BlockedByFilterException("Пакет " + o.toString() + " не принадлежит охранной организации " + watcherID);
                    }
                }
            }
            // Each filter's watcher is overwritten with this broadcast's before it runs, and each
            // filter's output becomes the next filter's input.
            f.setWatcherId(watcherID);
            o = f.apply(o, isEngineer, null);
        }
        return o;
    }

    public Timestamp getLastPacketSent() {
        return lastPacketSent;
    }

    /**
     * Snapshot for listings: the queue size is the current estimate, not recalculated, and the
     * watcher name stays unset when the watcher cannot be found.
     */
    public BroadcastShort getShort() throws SQLException {
        BroadcastShort s = new BroadcastShort();
        s.setBroadcastID(broadcastID);
        s.setDate(date);
        s.setFlags(flags);
        s.setLastPacketSent(lastPacketSent);
        s.setName(name);
        s.setQueueSize(getQueueSize());
        s.setTraffic(traffic);
        s.setTransmitter(transmitter);
        s.setWatcherID(watcherID);
        s.setFilters(filters);
        try {
            IWatcher w = GuardFactory.getInstance().getWatcher(watcherID);
            s.setWatcherName(w.toString());
        } catch (WatcherNotFoundException ex) {
        }
        return s;
    }

    public int getFailCounter() {
        return failCounter;
    }

    public void setFailCounter(int failCounter) {
        this.failCounter = failCounter;
    }

    /**
     * Asks the transmitter with the current context; any exception is logged with the broadcast
     * name and object and counts as not accepted.
     */
    public boolean isAccepted(IPackable object) {
        try {
            return transmitter.isAccepted(object, context);
        } catch (Exception ex) {
            Log.log("server", "broadcast").warn(name + " -> " + object);
            Log.log("server", "broadcast").warn(ex, ex);
        }
        return false;
    }

    /**
     * True only for IRole objects, which applyFilters lets through mirror broadcasts without the
     * watcher ownership check.
     */
    private boolean shouldSkipNoWatcherPackets(Object envelope) {
        if (envelope instanceof IRole) {
            return true;
        }
        return false;
    }

}
