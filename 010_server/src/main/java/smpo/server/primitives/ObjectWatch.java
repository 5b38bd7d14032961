/*
 * Persists a watch for a guarded object in the watches table, together with its day rows, which
 * are ObjectWatchDay entries in the inherited table list. Saving writes the watch row first so its
 * id is known, then hands that id to every day and saves each one. Deletion removes the watch row
 * and then the day rows. Loading builds each watch from a row and replaces its default days with
 * the rows stored for its id.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IWatch;
import smpo.common.interfaces.IWatchDay;
import smpo.common.primitives.WatchHelper;
import smpo.common.primitives.WatchPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;

public class ObjectWatch extends WatchPrototype {
    /**
     * Keeps only rows whose status has bit 0x8000 clear; the x'8000'::integer cast turns the bit
     * string into 32768 for the bitwise AND.
     */
    private static final String SELECT_ALL = "SELECT * FROM watches WHERE (status & x'8000'::integer) = 0 ";
    private static final String SELECT_ID_BY_OBJECT_ID = "SELECT id FROM watches WHERE id_object = ?";
    private static final String DELETE = "DELETE FROM watches WHERE id = ?";
    private static final String UPDATE = "UPDATE watches SET deadline = ?, id_object = ?, id_watcher = ?, status = ?, uuid = ?, nest = ?, updated = ? WHERE id = ?";
    private static final String INSERT = "INSERT INTO watches(deadline, id_object, id_watcher, status, uuid, nest, updated) VALUES (?,?,?,?,?,?,?)RETURNING id";


    public ObjectWatch(IGuardObject guardObject) {
        this();
        objectID = guardObject.getId();
        watcherID = guardObject.getWatcherId();
    }

    public ObjectWatch() {
        // Builds one default day per entry of DAYS_NUMBERS, in that order, so setSchedule can
        // address days by list index.
        WatchHelper.DAYS_NUMBERS.forEach(day -> table.add((new ObjectWatchDay()).setWeekDay(day)));
    }

    public ObjectWatch(byte[] packet, int offset, TimeZone tz) {
        super(packet, offset, tz);
    }

    public static List<ObjectWatch> findAll() throws SQLException {
        List<ObjectWatch> ret = new ArrayList<>();
        try (final Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery(SELECT_ALL);
            while (rs.next()) {
                ret.add((new ObjectWatch()).construct(rs));
            }
        }
        return ret;
    }

    /**
     * When no watch is stored for the object, watchID keeps its current value.
     */
    public void fixId(long objectID) throws SQLException {
        try (final PreparedStatement ps = DB.connect("data").prepareStatement(ObjectWatch.SELECT_ID_BY_OBJECT_ID)) {
            ps.setLong(1, objectID);
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                watchID = rs.getLong(1);
            }
        }
    }

    public IWatch update() throws SQLException {
        nest = Settings.getInstance().getNest();
        updated = AtomTime.currentTime();
        return rawUpdate();
    }

    @Override
    public IWatch rawUpdate() throws SQLException {
        if (uuid == null)
            uuid = GuardFactory.getInstance().createUuid();
        if (nest == null) {
            nest = Settings.getInstance().getNest();
            updated = AtomTime.currentTime();
        }
        // Looking up the id first means that saving a new watch for an object that already has a
        // stored watch updates that row instead of inserting another.
        fixId(objectID);
        try (final PreparedStatement ps = DB.connect("data").prepareStatement(watchID >= 0 ? UPDATE : INSERT)) {
            ps.setTimestamp(1, deadline);
            ps.setLong(2, objectID);
            ps.setLong(3, watcherID);
            ps.setInt(4, status);
            ps.setString(5, uuid.toString());
            ps.setString(6, nest.toString());
            ps.setTimestamp(7, updated);
            if (watchID >= 0) {
                ps.setLong(8, watchID);
                ps.executeUpdate();
            } else {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    watchID = rs.getLong(1);
                }
            }
        }
        // Days are saved only after the watch row, because on insert the id they write to id_watch
        // is known only once RETURNING has run.
        updateWatchDays();
        return this;
    }

    public Long delete() throws SQLException {
        setDeleted(true);
        try (final PreparedStatement ps = DB.connect("data").prepareStatement(ObjectWatch.DELETE)) {
            ps.setLong(1, watchID);
            ps.execute();
        }
        removeWatchDays();
        return watchID;
    }

    /**
     * Keys "0" to "6" set the day at the same list index, while "7" goes to index 8, "8" to index
     * 7 and "9" to index 9; for example {"7": h} sets table.get(8). Absent keys leave their day
     * untouched. A key from 7 to 9 needs at least ten days in the table, or get throws
     * IndexOutOfBoundsException.
     */
    public IWatch setSchedule(Map<String, String> schedule) {
        for (int i = 0; i < 7; ++i) {
            if (schedule.containsKey(String.valueOf(i)))
                ((ObjectWatchDay)table.get(i)).setHours(schedule.get(String.valueOf(i)));
        }
        if (schedule.containsKey("7"))
            ((ObjectWatchDay)table.get(8)).setHours(schedule.get("7"));
        if (schedule.containsKey("8"))
            ((ObjectWatchDay)table.get(7)).setHours(schedule.get("8"));
        if (schedule.containsKey("9"))
            ((ObjectWatchDay)table.get(9)).setHours(schedule.get("9"));
        return this;
    }

    private List<IWatchDay> updateWatchDays() throws SQLException {
        // Each day gets this watch's id before it is saved, so the days built by the constructor
        // are linked on the first save.
        for (IWatchDay day : table) {
            day.setWatchId(watchID);
            ((ObjectWatchDay)day).update();
        }
        return table;
    }

    /**
     * Each day's delete removes all rows with that day's watch id, so when the days share one id
     * the first call clears them all.
     */
    private void removeWatchDays() throws SQLException {
        for (IWatchDay day : table) {
            ((ObjectWatchDay)day).delete();
        }
    }

    private ObjectWatch construct(ResultSet rs) throws SQLException {
        watchID = rs.getLong("id");
        deadline = rs.getTimestamp("deadline");
        objectID = rs.getLong("id_object");
        watcherID = rs.getLong("id_watcher");
        status = rs.getInt("status");
        try {
            uuid = UUID.fromString(rs.getString("uuid"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            uuid = null;
        }
        try {
            nest = UUID.fromString(rs.getString("nest"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            nest = Settings.getInstance().getNest();
        }
        updated = rs.getTimestamp("updated");
        // Replaces the default days with the rows stored for this watch, one extra query per
        // loaded watch; a watch with no day rows ends up with an empty table.
        table = ObjectWatchDay.getWatchDayList(watchID);
        return this;
    }
}
