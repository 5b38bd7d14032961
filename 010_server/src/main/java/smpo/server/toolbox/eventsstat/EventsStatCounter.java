/*
 * Keeps in-memory hourly event counts per watcher and writes changed ones to the database. load
 * seeds the shared map with rows from the last two days. addInfo sends each alarm, arm/disarm or
 * fault envelope to the bucket for its watcher and receive hour, creating the bucket on demand.
 * doActions first evicts buckets older than three days, then calls update on every bucket flagged
 * as changed.
 */
package smpo.server.toolbox.eventsstat;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.interfaces.IEnvelope;
import smpo.common.toolbox.Log;
import smpo.server.primitives.EventsStat;

public class EventsStatCounter {
    private static final String LOG_NAME = "server";
    private static final Long LOAD_PERIOD = 1000L * 60 * 60 * 24 * 2; // 2 days in ms
    private static final Long DROP_PERIOD = 1000L * 60 * 60 * 24 * 3; // 3 days in ms
    /**
     * Keyed by watcher ID, then by hour-truncated Timestamp; the inner maps created in this class
     * are ConcurrentHashMaps too.
     */
    public static Map<Long, Map<Timestamp, EventsStat>> watcherEventsStat = new ConcurrentHashMap<Long, Map<Timestamp, EventsStat>>();

    public static void load() throws SQLException {
        Timestamp loadTime = new Timestamp(System.currentTimeMillis() - LOAD_PERIOD);
        List<EventsStat> stats = EventsStat.findAllByTime(loadTime);
        for (EventsStat stat : stats) {
            long watcherID = stat.getWatcherID();
            // putIfAbsent then get reuses an existing inner map, so rows for one watcher share a
            // map; a duplicate time replaces the earlier row.
            watcherEventsStat.putIfAbsent(watcherID, new ConcurrentHashMap<Timestamp, EventsStat>());
            Map<Timestamp, EventsStat> watcherStat = watcherEventsStat.get(watcherID);
            watcherStat.put(stat.getTime(), stat);
        }
    }

    /**
     * Eviction runs before the flush, so expired buckets are removed without a final update call.
     */
    public static void doActions() {
        clearStat();
        updateData();
    }


    public static void addInfo(IEnvelope envelope) {
        try {
            int type = envelope.getType();
            EventsStat currentStat = findEventsStat(type, envelope);
            if (currentStat != null) {
                switch (type) {
                    case 2:
                        currentStat.incrAlarms();
                        break;

                    // Example: code 20315 gives 2 and counts an arm, 10315 gives 1 and counts a
                    // disarm, and 30315 gives 3 and counts nothing, though its hour bucket was
                    // still created.
                    case 4:
                        // code / 10000 selects the transition kind: 2 counts as arm, 1 as disarm
                        if ((envelope.getCode() / 10000) == 2) {
                            currentStat.incrArms();
                        } else if ((envelope.getCode() / 10000) == 1) {
                            currentStat.incrDisarms();
                        }
                        break;

                    case 6:
                        currentStat.incrFaults();
                        break;
                }
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed, so one bad envelope does not reach the caller.
            Log.log(LOG_NAME, "addInfo").error(ex, ex);
        }
    }


    private static void clearStat() {
        Timestamp dropTime = new Timestamp(System.currentTimeMillis() - DROP_PERIOD);
        for (Map<Timestamp, EventsStat> watcherStat : watcherEventsStat.values()) {
            try {
                List<Timestamp> keysForDrop = new ArrayList<Timestamp>();
                for (Timestamp time : watcherStat.keySet()) {
                    if (time.before(dropTime)) keysForDrop.add(time);
                }
                for (Timestamp time : keysForDrop) {
                    watcherStat.remove(time);
                }
            } catch (Exception ex) {
                Log.log(LOG_NAME, "clearStat").error(ex, ex);
            }
        }
    }

    private static void updateData() {
        for (Map<Timestamp, EventsStat> watcherStat : watcherEventsStat.values()) {
            for (EventsStat stat : watcherStat.values()) {
                try {
                    // Only buckets reporting isUpdated are written; a failing update is logged and
                    // the loop moves on.
                    if (stat.isUpdated()) stat.update();
                } catch (Exception ex) {
                    Log.log(LOG_NAME, "updateData").error(ex, ex);
                }
            }
        }
    }

    private static EventsStat findEventsStat(int type, IEnvelope envelope) {
        switch (type) {
            case 2:
            case 4:
            case 6:
                long watcherID = envelope.getWatcherId();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(envelope.getReceiveTime());
                // Truncates the receive time to its hour in the default time zone, e.g.
                // 14:37:12.500 becomes 14:00:00.000, so that hour's events share one bucket.
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Timestamp thisHour = new Timestamp(calendar.getTimeInMillis());
                watcherEventsStat.putIfAbsent(watcherID, new ConcurrentHashMap<Timestamp, EventsStat>());
                Map<Timestamp, EventsStat> watcherStat = watcherEventsStat.get(watcherID);
                // get after putIfAbsent returns whichever bucket was stored first, so concurrent
                // callers for one hour increment the same EventsStat.
                watcherStat.putIfAbsent(thisHour, new EventsStat(watcherID, thisHour));
                return watcherStat.get(thisHour);
        }
        return null;
    }
}
