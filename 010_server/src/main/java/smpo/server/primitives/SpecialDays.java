/*
 * Keeps calendar days in the special_days table of the "data" database, one row per date, numeric
 * type, watcher id and object id, with object id -1 marking a day that applies to the whole
 * watcher. Instance methods save or remove one row keyed by its id. Static methods read days as
 * lists of string maps with "date" and "type" keys, and write such lists back, where type "0"
 * means the day is removed. When read together, object rows override watcher-wide rows of the same
 * date. When written for an object, only days that differ from the watcher-wide ones stay as
 * object rows.
 */
package smpo.server.primitives;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.postgresql.util.PSQLException;

import smpo.common.enums.SpecialDaysType;
import smpo.common.interfaces.IDBObject;
import smpo.server.toolbox.DB;

public class SpecialDays implements IDBObject {

    /**
     * An id of -1 means the row is not stored yet; object_id starts at -1, the watcher-wide
     * marker.
     */
    private long id = -1, type, watcher_id, object_id = -1;
    private Date date;

    /**
     * Reads date, type and the two ids from the cursor's current row, leaving id as it is, and
     * returns this so the call can be chained.
     */
    private SpecialDays construct(ResultSet rs) throws SQLException {
        date = rs.getDate("date");
        type = rs.getLong("type");
        watcher_id = rs.getLong("watcher_id");
        object_id = rs.getLong("object_id");
        return this;
    }

    public long getId() {
        return id;
    }

    /**
     * The stored java.sql.Date is handed out as its superclass java.util.Date.
     */
    public java.util.Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public long getWatcher_id() {
        return watcher_id;
    }

    public void setWatcher_id(long watcher_id) {
        this.watcher_id = watcher_id;
    }

    public long getObject_id() {
        return object_id;
    }

    public void setObject_id(long object_id) {
        this.object_id = object_id;
    }

    /**
     * Chooses INSERT while id is negative and UPDATE otherwise. The insert's RETURNING clause
     * feeds the new key back into id, so a second call on the same object updates that row instead
     * of adding another. The id is returned boxed as a Long.
     */
    @Override
    public Object update() throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(
                (id >= 0L) ?
                        "UPDATE special_days SET date = ?, type = ?, watcher_id = ?, object_id = ? WHERE id = ?" :
                        "INSERT INTO special_days (date, type, watcher_id, object_id) VALUES (?,?,?,?) RETURNING id")
        ) {
            ps.setDate(1, date);
            ps.setLong(2, type);
            ps.setLong(3, watcher_id);
            ps.setLong(4, object_id);
            if (id >= 0L) {
                ps.setLong(5, id);
                ps.executeUpdate();
            } else {
                ResultSet rs = ps.executeQuery();
                // If the insert returns no row, id stays -1 and the next call inserts again.
                if (rs.next()) id = rs.getLong(1);
            }
        }
        return id;
    }

    /**
     * Returns only watcher-wide days (object_id -1). The date is rendered by
     * java.sql.Date.toString as yyyy-mm-dd and the type as a decimal string. The list is empty
     * when the watcher has no such rows.
     */
    public static List<Map<String,String>> list (long watcherId) throws SQLException {
        List<Map<String, String>> result = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery(
                    "SELECT * FROM special_days WHERE watcher_id = " + watcherId + " AND object_id = -1"
            );
            while (rs.next()) {
                Map<String, String> map = new HashMap<>();
                map.put("date", rs.getDate("date").toString());
                map.put("type", String.valueOf(rs.getLong("type")));
                result.add(map);
            }
        }
        return result;
    }

    public static List<Map<String,String>> findSpecialDays (long watcherId, long objectId, boolean onlyObject) throws SQLException {
        List<Map<String, String>> result = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            // With onlyObject set, the watcher-wide rows are skipped and only the object's own
            // days are returned.
            if (!onlyObject) {
                ResultSet rs = st.executeQuery(
                        "SELECT * FROM special_days WHERE watcher_id = " + watcherId + " AND object_id = -1"
                );
                while (rs.next()) {
                    Map<String, String> map = new HashMap<>();
                    map.put("date", rs.getDate("date").toString());
                    map.put("type", String.valueOf(rs.getLong("type")));
                    result.add(map);
                }
            }
            // Re-executing on the same Statement closes the earlier ResultSet, which is already
            // fully read at this point.
            ResultSet ro = st.executeQuery(
                    "SELECT * FROM special_days WHERE watcher_id = " + watcherId + " AND object_id = " + objectId
            );
            while (ro.next()) {
                Map<String, String> map = new HashMap<>();
                List<Map<String, String>> found = new ArrayList<>();
                // containsValue checks every value of the map, so the row's date string is matched
                // against the "date" entry. For example, a watcher-wide (D, 2) followed by an
                // object row (D, 3) leaves only (D, 3).
                for (Map<String,String> m : result) {
                    if (m.containsValue(ro.getDate("date").toString())) {
                        found.add(m);
                    }
                }
                if (!found.isEmpty()) {
                    // removeAll compares maps by equality, so it drops every listed entry equal to
                    // a found one.
                    result.removeAll(found);
                }
                map.put("date", ro.getDate("date").toString());
                map.put("type", String.valueOf(ro.getLong("type")));
                result.add(map);
            }
        }
        return result;
    }

    /**
     * The date is passed as text and cast by the server, so it must be a string PostgreSQL accepts
     * as a date. All rows of that watcher, object and date are removed.
     */
    private static void deleteObjectDay (long watcherId, long objectId, String date) throws SQLException {
        try (PreparedStatement del = DB.connect("data").prepareStatement(
                "DELETE FROM special_days WHERE date = CAST(? AS date) AND watcher_id = ? AND object_id = ?")
        ) {
            del.setString(1, date);
            del.setLong(2, watcherId);
            del.setLong(3, objectId);
            del.executeUpdate();
        }
    }

    /**
     * The given list is changed in place. First, entries equal to a watcher-wide day in both date
     * and type are dropped, and the object's own row for that date is deleted, so the object falls
     * back to the watcher-wide day. Next, stored object days missing from the list are appended
     * with the type of SpecialDaysType.None. Finally, type "0" deletes a day and every other type
     * is inserted or updated.
     */
    public static void setSpecialDayForObject (long watcherId, long objectId, Object holyCalencar) throws SQLException {
        List<Map<String,String>> list = (List<Map<String, String>>) holyCalencar;
        ResultSet rdop;
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery(
                    "SELECT * FROM special_days WHERE watcher_id = " + watcherId + " AND object_id = -1"
            );
            while (rs.next()) {
                List<Map<String,String>> found = new ArrayList<>();
                for (Map<String,String> m : list) {
                    // The type column is read as text so it can be compared with the map's string
                    // values. A watcher-wide (D, 2) matches an input (D, "2"), but an input (D,
                    // "3") stays in the list.
                    if (m.containsValue(rs.getDate("date").toString()) && m.containsValue(rs.getString("type"))) {
                        try (PreparedStatement stdop = DB.connect("data").prepareStatement(
                                "SELECT * FROM special_days WHERE watcher_id = ? AND object_id = ? AND date = CAST(? AS date)")
                        ) {
                            stdop.setLong(1, watcherId);
                            stdop.setLong(2, objectId);
                            stdop.setString(3, m.get("date"));
                            rdop = stdop.executeQuery();
                            // errors while removing the object's own entry for this day are ignored
                            try {
                                // Each pass deletes every object row of that date, so later passes
                                // find nothing left to remove.
                                while (rdop.next()) {
                                    deleteObjectDay(watcherId, objectId, m.get("date"));
                                }
                            } catch (PSQLException ignore) {}
                        }
                        // The entry is dropped whether or not the object had its own row for that
                        // date.
                        found.add(m);
                    }
                }
                if (!found.isEmpty()) {
                    // Removal waits until the inner loop over list has ended, since changing the
                    // list while iterating it would throw ConcurrentModificationException.
                    list.removeAll(found);
                }
            }
        }
        try (Statement st1 = DB.connect("data").createStatement()) {
            ResultSet rs = st1.executeQuery(
                    "SELECT * FROM special_days WHERE watcher_id = " + watcherId + " AND object_id = " + objectId
            );
            while (rs.next()) {
                boolean found = false;
                for (Map<String,String> m : list) {
                    // Date.valueOf needs the yyyy-[m]m-[d]d form and throws
                    // IllegalArgumentException otherwise.
                    java.sql.Date date = java.sql.Date.valueOf(m.get("date"));
                    if (date.equals(rs.getDate("date"))) {
                        found = true;
                        break;
                    }
                }
                // Dates stored for the object but not named in the list are added so the final
                // loop handles them too.
                if (!found) {
                    Map m = new HashMap<>();
                    m.put("date", rs.getDate("date").toString());
                    m.put("type", String.valueOf(SpecialDaysType.None.getNumber()));
                    list.add(m);
                }
            }
        }
        for (Map<String,String> mapDays : list) {
            // The type must be exactly the string "0" to delete; a missing "type" key throws
            // NullPointerException.
            if (mapDays.get("type").equals("0")) {
                deleteObjectDay(watcherId, objectId, mapDays.get("date"));
            } else {
                try (PreparedStatement st2 = DB.connect("data").prepareStatement(
                        "SELECT * FROM special_days WHERE watcher_id = ? AND object_id = ? AND date = CAST(? AS date)")
                ) {
                    st2.setLong(1, watcherId);
                    st2.setLong(2, objectId);
                    st2.setString(3, mapDays.get("date"));
                    ResultSet rs = st2.executeQuery();
                    // An existing object row for the date is updated, otherwise a new one is
                    // inserted.
                    if (rs.next()) {
                        try (PreparedStatement st3 = DB.connect("data").prepareStatement(
                                "UPDATE special_days SET date = ?, type = ?, watcher_id = ? WHERE date = ? AND watcher_id = ? AND object_id = ?")
                        ) {
                            Date date = Date.valueOf(mapDays.get("date"));
                            st3.setDate(1, date);
                            // Long.parseLong throws NumberFormatException when the type is not a
                            // decimal number.
                            st3.setLong(2, Long.parseLong(mapDays.get("type")));
                            st3.setLong(3, watcherId);
                            st3.setDate(4, date);
                            st3.setLong(5, watcherId);
                            st3.setLong(6, objectId);
                            st3.executeUpdate();
                        }
                    } else {
                        try (PreparedStatement st3 = DB.connect("data").prepareStatement(
                                "INSERT INTO special_days (date, type, watcher_id, object_id) VALUES (?,?,?,?)")
                        ) {
                            Date date = Date.valueOf(mapDays.get("date"));
                            st3.setDate(1, date);
                            st3.setLong(2, Long.parseLong(mapDays.get("type")));
                            st3.setLong(3, watcherId);
                            st3.setLong(4, objectId);
                            st3.execute();
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes watcher-wide days from a list of "date"/"type" maps. Each entry either deletes its
     * date or inserts or updates the row with object_id -1.
     */
    public static void setSpecialDay (long watcherId, Object holyCalencar) throws SQLException {
        List<Map<String,String>> list = (List<Map<String, String>>) holyCalencar;
        for (Map<String,String> mapDays : list) {
            if (mapDays.get("type").equals("0")) {
                // This delete has no object_id condition, so it removes the date for the
                // watcher-wide row and for every object of that watcher.
                try (PreparedStatement st = DB.connect("data").prepareStatement(
                        "DELETE FROM special_days WHERE date = CAST(? AS date) AND watcher_id = ?")
                ) {
                    st.setString(1, mapDays.get("date"));
                    st.setLong(2, watcherId);
                    st.executeUpdate();
                }
            } else {
                try (PreparedStatement st = DB.connect("data").prepareStatement(
                        "SELECT * FROM special_days WHERE watcher_id = ? AND object_id = -1 AND date = CAST(? AS date)")
                ) {
                    st.setLong(1, watcherId);
                    st.setString(2, mapDays.get("date"));
                    ResultSet rs = st.executeQuery();
                    // An existing watcher-wide row is updated, otherwise one is inserted with
                    // object_id -1.
                    if (rs.next()) {
                        try (PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE special_days SET date = ?, type = ?, watcher_id = ? WHERE date = ? AND watcher_id = ? AND object_id = -1")) {
                            Date date = java.sql.Date.valueOf(mapDays.get("date"));
                            ps.setDate(1, date);
                            ps.setLong(2, Long.parseLong(mapDays.get("type")));
                            ps.setLong(3, watcherId);
                            ps.setDate(4, date);
                            ps.setLong(5, watcherId);
                            ps.executeUpdate();
                        }
                    } else {
                        try (PreparedStatement ps = DB.connect("data").prepareStatement("INSERT INTO special_days (date, type, watcher_id, object_id) VALUES (?,?,?,?)")) {
                            Date date = Date.valueOf(mapDays.get("date"));
                            ps.setDate(1, date);
                            ps.setLong(2, Long.parseLong(mapDays.get("type")));
                            ps.setLong(3, watcherId);
                            ps.setLong(4, -1L);
                            ps.execute();
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the row with this object's id and returns that id; the field itself is not reset.
     */
    @Override
    public Object delete() throws SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate("DELETE FROM special_days WHERE id = " + id);
        }
        return id;
    }

    /**
     * Deletes the rows of the given object for every watcher, leaving watcher-wide rows alone
     * unless -1 is passed.
     */
    private static final String DELETE_BY_OBJECT_ID = "DELETE FROM special_days  WHERE object_id = ?";
    public static void deleteByGuardObjectId(long guardObjectId) throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(DELETE_BY_OBJECT_ID)) {
            ps.setLong(1, guardObjectId);
            ps.execute();
        }
    }

}
