/*
 * Builds a snapshot of server health and monitoring figures into one string-keyed map, either for
 * a single watcher or for everything when the ID is -1. The constructor starts from the device and
 * object tallies of getStatusCounters, then adds runtime, license, memory, CPU, network and queue
 * values read from the factory singletons. After that it builds nested lists: receiver port
 * groups, per-port thread load, operator console rows (arms), broadcasts, and a 24-hour event
 * graph read from the events_stat table. Console rows come from the user list first and are then
 * updated by matching broadcasts, so the user loop must stay ahead of the broadcast loop. All work
 * happens once in the constructor, and getCounters only hands the finished map out.
 */
package smpo.server;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.ContractStatus;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.Protocol;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.Broadcast;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.NetFactory;
import smpo.server.factory.Receivers;
import smpo.server.factory.Root;
import smpo.server.factory.Settings;
import smpo.server.factory.Transmitters;
import smpo.server.primitives.Graph;
import smpo.server.primitives.User;
import smpo.server.toolbox.DB;

public class ServerStatus {

    /**
     * Receives every value the constructor gathers. Nested entries are HashMaps and ArrayLists, so
     * consumers read all of them by string key.
     */
    private Map<String, Object> counters;

    /**
     * A watcherID of -1 turns filtering off, so devices, users, groups, responsibles and
     * broadcasts of every owner are counted; any other value limits those sections to that
     * watcher. SQLException can only come from the events_stat query at the end.
     */
    public ServerStatus(long watcherID) throws SQLException {
        // The map from getStatusCounters is the base, so its device and object keys exist before
        // any put below; a later put with the same key would replace them.
        counters = getStatusCounters(watcherID);
        counters.put("pk5only", Root.getInstance().isPk5Only());
        counters.put("pk4only", Root.getInstance().isPk4Only());
        counters.put("rootAddress", Root.getInstance().getAddress());
        counters.put("address", Settings.getInstance().get("server.address", ""));
        counters.put("uuid", Settings.getInstance().getNest().toString());
        counters.put("startTime", GuardFactory.getInstance().getServerStartTime());
        // Uptime is in milliseconds, the current time minus the recorded start; a start at
        // 10:00:00.000 and a call at 10:05:00.000 give 300000.
        counters.put("uptime", AtomTime.currentTime().getTime() - GuardFactory.getInstance().getServerStartTime().getTime());
        counters.put("memoryFree", Runtime.getRuntime().freeMemory());
        counters.put("memoryTotal", Runtime.getRuntime().totalMemory());
        counters.put("memoryMax", Runtime.getRuntime().maxMemory());
        counters.put("version", Root.getInstance().getCurrentServerRelease());
        counters.put("licenseOwner", Root.getInstance().getLicenseName());
        counters.put("licenseExpired", Root.getInstance().getLicenseExpired());
        counters.put("licenseIsolated", Root.getInstance().getLicenseIsolated());
        counters.put("pin", Root.getInstance().getLicensePin());
        // watcher stays null for the -1 case and when the lookup fails; the graph section later
        // uses this to pick between the watcher's time zone and the server default.
        IWatcher watcher = null;
        try {
            if (watcherID == -1L) {
                counters.put("watcherName", "Администратор сервера");
            } else {
                // An unknown watcher ID leaves watcherName out of the map instead of aborting the
                // snapshot, because the exception is swallowed below.
                watcher = GuardFactory.getInstance().getWatcher(watcherID);
                counters.put("watcherName", watcher.toString());
            }
        } catch (WatcherNotFoundException ex) {}
        // getProcessCpuLoad and getSystemCpuLoad return fractions of 1.0, so multiplying by 100
        // and rounding turns 0.237 into 24; both figures are joined into one display string.
        OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        String processCPULoad = "КРОС: " + Math.round(osBean.getProcessCpuLoad() * 100) + "% / ";
        String totalCPULoad = "ОС: " + Math.round(osBean.getSystemCpuLoad() * 100) + "%";
        counters.put("jvmCpuUsage", processCPULoad + totalCPULoad);
        counters.put("dbConnections", DB.countConnections());
        counters.put("tcpConnections", NetFactory.getInstance().getTcpThreads().size());
        counters.put("udpConnections", NetFactory.getInstance().getUdpThreads().size());
        counters.put("receiversCount", Receivers.getInstance().getReceiversList().size());
        counters.put("transmittersCount", Transmitters.getInstance().getTransmittersList(watcherID).size());
        counters.put("activeThreads", EventFactory.getActiveThreads().size());
        // Only active broadcasts are counted here, while the broadcasts list built later includes
        // inactive ones as well.
        int bc = 0;
        for (Broadcast b : BroadcastFactory.getInstance().getBroadcasts()) {
            if (b.isActive()) {
                bc++;
            }
        }
        counters.put("broadcastsCount", bc);
        counters.put("httpCount", 1);
        counters.put("trafficIn", EventFactory.getInstance().getTraffic(60000, watcherID));
        counters.put("queueIn", EventFactory.getInstance().getQueueSize(watcherID));
        // The casts narrow both timing values to int before they are stored.
        counters.put("receiveTiming", (int) EventFactory.getInstance().getReceiveTiming());
        counters.put("processTiming", (int) EventFactory.getInstance().getProcessTiming());
        counters.put("queueOut", BroadcastFactory.getInstance().getQueueSize(watcherID));
        counters.put("trafficOut", BroadcastFactory.getInstance().getTraffic(watcherID));
        counters.put("debugMode", Root.getInstance().isDebugMoode());
        // These collections are filled below and put into counters only at the very end, so a
        // thrown SQLException leaves the constructor without any result.
        Map<String, Object> ports = new HashMap();
        List<Map<String, Object>> portsIn = new ArrayList();
        List<Map<String, Object>> portsLoad = new ArrayList();
        List<Map<String, Object>> arms = new ArrayList();
        List<Map<String, Object>> broadcasts = new ArrayList();
        // cDevices maps a name to a count. Its keys are channel driver names plus the fixed ArmSK,
        // ArmGZ and CustomerAccount entries, and it is later looked up by receiver name to fill
        // each portsIn row's count.
        Map<String, Integer> cDevices = new HashMap();
        for (IDevice dev : GuardFactory.getInstance().getDeviceList()) {
            // Channels, not devices, are counted: a non-deleted device with three channels on the
            // same driver adds 3 to that driver's entry.
            if ((!dev.isDeleted()) && ((watcherID == -1L) || (dev.getWatcherId() == watcherID))) {
                for (IChannel c : dev.getChannels()) {
                    cDevices.put(c.getDriverName(), cDevices.containsKey(c.getDriverName()) ? cDevices.get(c.getDriverName()).intValue() + 1 : 1);
                }
            }
        }
        // Users are skipped when they belong to another watcher or when console.mode parses to -1.
        // A missing parameter or an unknown watcher drops the user through the empty catch blocks.
        for (IUser user : GuardFactory.getInstance().getUserList()) {
            try {
                User u = (User) user;
                if (((watcherID != -1L) && (watcherID != u.getWatcherId()))
                        || (Integer.parseInt(u.getParam("console.mode") + "") == -1)) {
                    continue;
                }
                IWatcher w = GuardFactory.getInstance().getWatcher(u.getWatcherId());
                Map<String, Object> arm = new HashMap();
                arm.put("armID", Long.valueOf(u.getId()));
                arm.put("login", u.getLogin());
                arm.put("name", u.getName());
                arm.put("watcher", w.toString());
                arm.put("lastActivity", u.getLastArmActivity());
                arm.put("version", u.getArmVersion());
                arm.put("mode", u.getParam("console.mode"));
                arm.put("online", Boolean.valueOf(u.isOnline()));
                // The connection fields start as placeholders: epoch start time, empty address,
                // zero traffic and zero queue. The broadcast loop overwrites them for users that
                // have an ArmSK broadcast.
                arm.put("startTime", new Timestamp(0L));
                arm.put("address", "");
                arm.put("traffic", Integer.valueOf(0));
                arm.put("queue", Integer.valueOf(0));
                arms.add(arm);
            } catch (ParameterNotFoundException ex) {
            } catch (WatcherNotFoundException ex) {
            }
        }
        // ArmSK is the number of console rows kept, so it already reflects the console.mode filter
        // above.
        cDevices.put("ArmSK", Integer.valueOf(arms.size()));
        int cnt = 0;
        // ArmGZ counts groups within the watcher scope; unlike devices and responsibles, groups
        // get no deleted check.
        for (IGuardGroup g : GuardFactory.getInstance().getGroupList()) {
            if ((watcherID != -1L) && (g.getWatcherId() != watcherID)) {
                continue;
            }
            cnt++;
        }
        cDevices.put("ArmGZ", Integer.valueOf(cnt));
        cnt = 0;
        for (IResponsible r : GuardFactory.getInstance().getResponsibleList()) {
            // CustomerAccount counts non-deleted responsibles in scope that have customer-account
            // access.
            if ((r.isDeleted()) || ((watcherID != -1L) && (r.getWatcherId() != watcherID)) || (!r.isAccessCustomeraccount())) {
                continue;
            }
            cDevices.put("CustomerAccount", cDevices.containsKey("CustomerAccount") ? cDevices.get("CustomerAccount").intValue() + 1 : 1);
        }
        // ps gathers, per protocol label, the union of active ports of every receiver with that
        // label. Two HTTP receivers on 8080 and 8081 and one HTTP/SSL receiver on 443 give HTTP
        // with {8080, 8081} and HTTP/SSL with {443}.
        Map<String, Set<Integer>> ps = new HashMap();
        for (IReceiver r : Receivers.getInstance().getReceiversList()) {
            // The receiver named UdpRoot is kept out of both the port summary and the portsIn
            // rows.
            if ("UdpRoot".equals(r.getName())) {
                continue;
            }
            String prot = "" + r.getProtocol() + (r.isSsl() ? "/SSL" : "");
            if (!ps.containsKey(prot)) {
                ps.put(prot, new HashSet());
            }
            for (int p : r.getActivePorts(watcherID)) {
                ((Set) ps.get(prot)).add(Integer.valueOf(p));
            }
            String type;
            // The checks run in order: auto receivers first, then HTTP, then protected, and
            // everything else last. Because of that order, an auto receiver speaking HTTP lands in
            // the first group.
            if (r.isAuto()) {
                type = "Приборы";
            } else {
                if (r.getProtocol() == Protocol.HTTP) {
                    type = "Мобильные приложения";
                } else {
                    if (r.isProtected()) {
                        type = "Приложения АРМ";
                    } else {
                        type = "Прочее";
                    }
                }
            }
            List m = null;
            // A linear search reuses a group that already has the same type label, so each
            // category appears once in portsIn, in order of first appearance.
            for (Map<String, Object> mm : portsIn) {
                if (mm.get("type").equals(type)) {
                    m = (List) mm.get("list");
                    break;
                }
            }
            if (m == null) {
                m = new ArrayList();
                Map mm = new HashMap();
                mm.put("type", type);
                mm.put("list", m);
                portsIn.add(mm);
            }
            Map mm = new HashMap();
            mm.put("active", Boolean.valueOf(r.isActive()));
            mm.put("receiverName", r.getName());
            mm.put("protocol", r.getProtocol());
            mm.put("channel", r.getChannelType());
            mm.put("name", r.getDescription());
            // count is empty text rather than zero when no cDevices key matches the receiver name.
            mm.put("count", cDevices.get(r.getName()) == null ? "" : cDevices.get(r.getName()));
            // The active-port array is boxed and passed to collapseInterval, and the result is
            // shown after the protocol label, so the row text looks like the label, a space, then
            // the collapsed port list.
            mm.put("ports", prot + " " + Toolbox.collapseInterval(Arrays.asList(ArrayUtils.toObject(r.getActivePorts(watcherID)))));
            mm.put("version", r.getVersion());
            mm.put("threads", NetFactory.getInstance().getThreadCounter(watcherID, r.getName()));
            // load is this receiver's share of all network threads as a percentage, clamped to
            // 0..100. For 3 of 12 threads it is 25.0, and with zero threads overall it stays 0, so
            // there is no division by zero.
            double load = 0.0D;
            if (NetFactory.getInstance().getThreadsCount() != 0) {
                load = (double) NetFactory.getInstance().getThreadCounter(watcherID, r.getName())
                        / NetFactory.getInstance().getThreadsCount() * 100.0D;
                if (load > 100.0D) {
                    load = 100.0D;
                } else if (load < 0.0D) {
                    load = 0.0D;
                }
            }
            mm.put("load", Double.valueOf(load));
            m.add(mm);
        }
        // Each port set is copied into a list and passed to collapseInterval, replacing the raw
        // set with its collapsed form under the same protocol label.
        for (Map.Entry<String, Set<Integer>> e : ps.entrySet()) {
            ports.put(e.getKey(), Toolbox.collapseInterval(new ArrayList(e.getValue())));
        }
        // Element 1 of getThreadCounters is a map keyed by a string from which extractProtocol and
        // extractPort recover the protocol and port, with a thread count as the value.
        for (Iterator iterator = NetFactory.getInstance().getThreadCounters(watcherID)[1].entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Object, Integer> e = (Map.Entry<Object, Integer>) iterator.next();
            try {
                // In the unfiltered view, ports with zero threads are left out; a watcher-filtered
                // view keeps them.
                if ((watcherID != -1L) || (e.getValue().intValue() > 0)) {
                    String rec = "";
                    // Only auto receivers on the port are listed, joined as name and version pairs
                    // separated by commas; a port without any is skipped entirely.
                    for (IReceiver r : Receivers.getInstance().getReceiversByPort(
                            Toolbox.extractProtocol((String) e.getKey()), Toolbox.extractPort((String) e.getKey()))) {
                        if (r.isAuto()) {
                            if (!rec.isEmpty()) {
                                rec = rec + ", ";
                            }
                            rec = rec + r.getName() + " " + r.getVersion();
                        }
                    }
                    if (!rec.isEmpty()) {
                        IWatcher w = GuardFactory.getInstance().getWatcherByPort(
                                Toolbox.extractProtocol((String) e.getKey()), Toolbox.extractPort((String) e.getKey()));
                        Map<String, Object> m = new HashMap();
                        portsLoad.add(m);
                        m.put("port", e.getKey());
                        m.put("receiver", rec);
                        m.put("threads", e.getValue());
                        // This percentage is computed like the portsIn load but is not clamped,
                        // and it is 0 when there are no threads.
                        m.put("load", Double.valueOf(NetFactory.getInstance().getThreadsCount() == 0 ? 0.0D
                                : (double) e.getValue().intValue() / NetFactory.getInstance().getThreadsCount() * 100.0D));
                        m.put("watcher", w.toString());
                    }
                }
            } catch (WatcherNotFoundException ex) {
            }
        }
        // Rows are ordered by watcher name, then by port key. Ports compare as text, so a key
        // ending in 10000 sorts before one ending in 9000 when the prefixes match.
        Collections.sort(portsLoad, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                if (o1.get("watcher").equals(o2.get("watcher"))) {
                    return ((String) o1.get("port")).compareTo((String) o2.get("port"));
                }
                return ((String) o1.get("watcher")).compareTo((String) o2.get("watcher"));
            }
        });
        // Every broadcast in scope is listed here, active or not; one whose watcher cannot be
        // found is dropped by the outer catch.
        for (Broadcast b : BroadcastFactory.getInstance().getBroadcasts()) {
            if ((watcherID != -1L) && (watcherID != b.getWatcherId())) {
                continue;
            }
            try {
                IWatcher w = GuardFactory.getInstance().getWatcher(b.getWatcherId());
                IUser user;
                try {
                    // A broadcast with no userID context value, or with an unknown user, goes on
                    // with user set to null.
                    user = GuardFactory.getInstance().getUser(((Long) b.getContextValue("userID")).longValue());
                } catch (ParameterNotFoundException | UserNotFoundException ex) {
                    user = null;
                }
                // ArmSK broadcasts copy connection details onto the matching console row. When
                // several broadcasts belong to one user, the one with the latest lastPacketSent
                // wins, because a later broadcast replaces the values only when its time is
                // strictly newer.
                if ((b.getTransmitter() != null) && ("ArmSK".equals(b.getTransmitter().getName()))) {
                    for (Map<String, Object> arm : arms) {
                        try {
                            if ((((Long) arm.get("armID")).longValue() == ((Long) b.getContextValue("userID")).longValue())
                                    && ((arm.get("lastPacketSent") == null)
                                    || (b.getLastPacketSent().after((Timestamp) arm.get("lastPacketSent"))))) {
                                arm.put("lastPacketSent", b.getLastPacketSent());
                                arm.put("address", b.getContextValue("srcAddress"));
                                arm.put("startTime", b.getContextValue("timeStart"));
                                arm.put("traffic", Integer.valueOf(b.getTraffic()));
                                arm.put("queue", Integer.valueOf(b.getQueueSize()));
                            }
                        } catch (ParameterNotFoundException e) {
                        }
                    }
                }
                // Broadcasts with a protected transmitter go under one fixed label; all others,
                // including broadcasts without a transmitter, go under the other label.
                String type = "";
                if ((b.getTransmitter() != null) && (b.getTransmitter().isProtected())) {
                    type = "Служебные трансляторы";
                } else {
                    type = "Настраиваемые трансляторы";
                }
                // The same find-or-create grouping as portsIn keeps one entry per label, in order
                // of first appearance.
                List<Map<String, Object>> m = null;
                for (Map mm : broadcasts) {
                    if (type.equals(mm.get("type"))) {
                        m = (List) mm.get("list");
                        break;
                    }
                }
                if (m == null) {
                    m = new ArrayList();
                    Map<String, Object> mm = new HashMap();
                    mm.put("type", type);
                    mm.put("list", m);
                    broadcasts.add(mm);
                }
                Map<String, Object> broad = new HashMap<>();
                broad.put("active", Boolean.valueOf(b.isActive()));
                broad.put("name", b.getName());
                broad.put("startTime", b.getDate());
                broad.put("lastSent", b.getLastPacketSent());
                broad.put("traffic", Integer.valueOf(b.getTraffic()));
                broad.put("queue", Integer.valueOf(b.getQueueSize()));
                broad.put("transmitterName", b.getTransmitter() == null ? "" : b.getTransmitter().getName());
                broad.put("transmitterDesc", b.getTransmitter() == null ? "" : b.getTransmitter().getDescription());
                broad.put("transmitterVersion", b.getTransmitter() == null ? "" : b.getTransmitter().getVersion());
                broad.put("watcher", w.toString());
                // The address comes from the address context value first, then from srcAddress,
                // and stays empty when neither exists.
                Object val = "";
                try {
                    val = b.getContextValue("address");
                } catch (ParameterNotFoundException e) {
                    try {
                        val = b.getContextValue("srcAddress");
                    } catch (ParameterNotFoundException ex) {
                    }
                }
                // With a known user, an empty address becomes just the login and a non-empty one
                // becomes login@address. Without a user, the address stays as it was, including
                // empty.
                if ((val.toString().isEmpty()) && (user != null)) {
                    val = user.getLogin();
                } else if (((!val.toString().isEmpty()) || (user == null))
                        && ((!val.toString().isEmpty()) && (user != null))) {
                    val = user.getLogin() + "@" + val;
                }
                broad.put("address", val);
                // The port context value is optional; when it is missing the field holds empty
                // text.
                val = "";
                try {
                    val = b.getContextValue("port");
                } catch (ParameterNotFoundException e) {
                }
                broad.put("port", val);
                m.add(broad);
            } catch (WatcherNotFoundException ex) {
            }
        }
        List<Graph> graph = new ArrayList();
        // A UTC calendar makes getTimestamp read the time column as UTC, which matches the query's
        // use of now() at time zone 'utc'.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // tz starts as UTC and is then replaced by the watcher's zone or the server default; any
        // exception while reading it keeps the last value assigned.
        String tz = "UTC";
        try {
            if (watcher != null) {
                tz = watcher.getTimeZone();
            } else {
                tz = Settings.getInstance().get("server.default.timezone", "");
            }
        } catch (Exception e) {
        }
        Connection db = DB.connect("broadcast");
        try (Statement st = db.createStatement()) {
            // Rows from the last 24 hours are grouped by time. When watcherID is -1 the condition
            // is always true, so the sums cover every watcher; otherwise only that watcher's rows
            // remain.
            ResultSet rs = st.executeQuery(
                    "SELECT MAX(id) AS id, MAX(time) AS time, SUM(alarms) AS alarms,  SUM(arms) AS arms,  SUM(disarms) AS disarms,  SUM(crashes) AS crashes FROM events_stat WHERE time >= (now() at time zone 'utc') - interval '24 hours' AND time <= (now() at time zone 'utc') AND ("
                    + watcherID + " = -1 OR id_watcher = " + watcherID + ") GROUP BY time ORDER BY time;");
            while (rs.next()) {
                Graph g = new Graph();
                g.setArms(rs.getLong("arms"));
                g.setDisarms(rs.getLong("disarms"));
                g.setCrashes(rs.getLong("crashes"));
                Timestamp ts = rs.getTimestamp("time", cal);
                // Each label is the day of month and the time in the chosen zone, formatted as dd
                // HH:mm after AtomTime.toLocal shifts the UTC timestamp.
                g.setTime(new SimpleDateFormat("dd HH:mm").format(AtomTime.toLocal(TimeZone.getTimeZone(tz), ts)));
                g.setAlarms(rs.getLong("alarms"));
                // calcTotal runs only after all four counts have been set.
                g.calcTotal();
                graph.add(g);
            }
        }
        // The nested results are stored last, next to the scalar counters added at the start.
        this.counters.put("ports", ports);
        this.counters.put("portsIn", portsIn);
        this.counters.put("portsLoad", portsLoad);
        this.counters.put("arms", arms);
        this.counters.put("broadcasts", broadcasts);
        this.counters.put("graph", graph);
    }

    /**
     * Returns the same map instance the constructor filled, not a copy, so changes made by a
     * caller are visible to every holder of this object.
     */
    public Map<String, Object> getCounters() {
        return this.counters;
    }

    /**
     * Every key is preset to 0, so each counter exists even when nothing matches. Guard status
     * adds to at most one of arm, disarm and partial per item, while the alarm, fault, online,
     * engineer and mobile counts overlap with those.
     */
    public Map<String, Object> getStatusCounters(long watcherID) {
        Map<String, Object> map = new HashMap();
        map.put("devicesAll", Integer.valueOf(0));
        map.put("devicesActive", Integer.valueOf(0));
        map.put("devicesArm", Integer.valueOf(0));
        map.put("devicesPartial", Integer.valueOf(0));
        map.put("devicesDisarm", Integer.valueOf(0));
        map.put("devicesAlarm", Integer.valueOf(0));
        map.put("devicesFault", Integer.valueOf(0));
        map.put("devicesEngineer", Integer.valueOf(0));
        for (IDevice d : GuardFactory.getInstance().getDeviceList()) {
            if ((!d.isDeleted())
                    && ((watcherID == -1L) || (watcherID == d.getWatcherId()))) {
                // Counters are boxed Integers; each increment reads the current value, adds one
                // and puts the new value back.
                map.put("devicesAll", Integer.valueOf(((Integer) map.get("devicesAll")).intValue() + 1));
                if (d.getAlarmStatus() == AlarmStatus.Alarm) {
                    map.put("devicesAlarm", Integer.valueOf(((Integer) map.get("devicesAlarm")).intValue() + 1));
                }
                if (d.getGuardStatus() == GuardStatus.Guard) {
                    map.put("devicesArm", Integer.valueOf(((Integer) map.get("devicesArm")).intValue() + 1));
                }
                if (d.getGuardStatus() == GuardStatus.NotGuard) {
                    map.put("devicesDisarm", Integer.valueOf(((Integer) map.get("devicesDisarm")).intValue() + 1));
                }
                if (d.getGuardStatus() == GuardStatus.Partial) {
                    map.put("devicesPartial", Integer.valueOf(((Integer) map.get("devicesPartial")).intValue() + 1));
                }
                if (d.getFaultStatus() == FaultStatus.Fault) {
                    map.put("devicesFault", Integer.valueOf(((Integer) map.get("devicesFault")).intValue() + 1));
                }
                if (d.isOnline()) {
                    map.put("devicesActive", Integer.valueOf(((Integer) map.get("devicesActive")).intValue() + 1));
                }
                if (d.isEngineerMode()) {
                    map.put("devicesEngineer", Integer.valueOf(((Integer) map.get("devicesEngineer")).intValue() + 1));
                }
            }
        }
        map.put("objectsAll", Integer.valueOf(0));
        map.put("objectsActive", Integer.valueOf(0));
        map.put("objectsMobile", Integer.valueOf(0));
        map.put("objectsArm", Integer.valueOf(0));
        map.put("objectsPartial", Integer.valueOf(0));
        map.put("objectsDisarm", Integer.valueOf(0));
        map.put("objectsAlarm", Integer.valueOf(0));
        map.put("objectsFault", Integer.valueOf(0));
        for (IGuardObject o : GuardFactory.getInstance().getObjectList()) {
            if ((!o.isDeleted())
                    && ((watcherID == -1L) || (watcherID == o.getWatcherId()))) {
                map.put("objectsAll", Integer.valueOf(((Integer) map.get("objectsAll")).intValue() + 1));
                try {
                    // objectsActive counts objects whose contract is Active. An object whose
                    // contract cannot be found is still counted in objectsAll and in the other
                    // tallies, because the exception only skips this check.
                    if (GuardFactory.getInstance().getContract(o.getContractId())
                            .getStatus() == ContractStatus.Active) {
                        map.put("objectsActive", Integer.valueOf(((Integer) map.get("objectsActive")).intValue() + 1));
                    }
                } catch (ContractNotFoundException ex) {
                }
                if (o.isMobile()) {
                    map.put("objectsMobile", Integer.valueOf(((Integer) map.get("objectsMobile")).intValue() + 1));
                }
                if (o.getAlarmStatus() == AlarmStatus.Alarm) {
                    map.put("objectsAlarm", Integer.valueOf(((Integer) map.get("objectsAlarm")).intValue() + 1));
                }
                if (o.getGuardStatus() == GuardStatus.Guard) {
                    map.put("objectsArm", Integer.valueOf(((Integer) map.get("objectsArm")).intValue() + 1));
                }
                if (o.getGuardStatus() == GuardStatus.NotGuard) {
                    map.put("objectsDisarm", Integer.valueOf(((Integer) map.get("objectsDisarm")).intValue() + 1));
                }
                if (o.getGuardStatus() == GuardStatus.Partial) {
                    map.put("objectsPartial", Integer.valueOf(((Integer) map.get("objectsPartial")).intValue() + 1));
                }
                if (o.getFaultStatus() == FaultStatus.Fault) {
                    map.put("objectsFault", Integer.valueOf(((Integer) map.get("objectsFault")).intValue() + 1));
                }
            }
        }
        return map;
    }
}
