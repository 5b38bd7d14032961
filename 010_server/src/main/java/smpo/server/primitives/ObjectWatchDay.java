/*
 * Reads and writes the per-day schedule rows of a watch in watch_days. Each schedule is stored as
 * a json value, and the default schedule is used when a stored one can't be read.
 */
package smpo.server.primitives;

import com.google.gson.JsonParser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import smpo.common.interfaces.IWatchDay;
import smpo.common.primitives.Tz;
import smpo.common.primitives.WatchDayPrototype;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.PGType;

public class ObjectWatchDay extends WatchDayPrototype {
    private static final String LOG_NAME = "server";
    private static final String SELECT_BY_ID_WATCH = "SELECT * FROM watch_days WHERE id_watch = ?";
    private static final String DELETE = "DELETE FROM watch_days WHERE id_watch = ?";
    private static final String INSERT = "INSERT INTO watch_days(day, schedule, id_watch) VALUES (?,?,?)RETURNING id";
    private static final String UPDATE = "UPDATE watch_days SET day = ?, schedule = ?, id_watch = ? WHERE id = ?";

    public ObjectWatchDay() {
        // A new day starts from the default schedule, so it has a schedule to save even if it is
        // never given hours.
        schedule = getScheduleDefault();
    }

    public ObjectWatchDay(byte[] packet, int offset, TimeZone tz) {
        super(packet, offset, tz);
    }

    /**
     * Returns every day row of the given watch, or an empty list when it has none.
     */
    public static List<IWatchDay> getWatchDayList(long watchID) throws SQLException {
        List<IWatchDay> list = new ArrayList<>();
        try (final PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM watch_days WHERE id_watch = ?")) {
            ps.setLong(1, watchID);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                list.add((new ObjectWatchDay()).construct(rs));
        }
        return list;
    }

    public IWatchDay update() throws SQLException {
        // A negative id inserts and takes the new id from RETURNING; otherwise the row with that
        // id is updated.
        try (final PreparedStatement ps = DB.connect("data").prepareStatement(id >= 0 ? UPDATE : INSERT)) {
            ps.setInt(1, weekDay);
            // Toolbox.createJsonPacket packs the schedule together with the default time zone id,
            // and PGType binds the result as a json value.
            ps.setObject(2, new PGType("json").value(Toolbox.createJsonPacket(Tz.getDefaultID(), schedule)));
            ps.setLong(3, watchID);
            if (id >= 0) {
                ps.setLong(4, id);
                ps.executeUpdate();
            } else {
                final ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    id = rs.getLong(1);
                }
            }
        }
        return this;
    }

    /**
     * Removes all day rows of this day's watch, not only this one row.
     */
    public void delete() throws SQLException {
        try (final PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM watch_days WHERE id_watch = ?")) {
            ps.setLong(1, watchID);
            ps.execute();
        }
    }

    private ObjectWatchDay construct(ResultSet rs) throws SQLException {
        id = rs.getLong("id");
        weekDay = rs.getInt("day");
        // A null column, text that isn't JSON, or JSON that isn't an object all land in the catch,
        // which logs the error and uses the default schedule so loading can go on.
        try {
            schedule = JsonParser.parseString(rs.getObject("schedule").toString()).getAsJsonObject();
        } catch (Exception ex) {
            Log.log("server", "construct not found schedule in DB watchId: " + watchID).error(ex, ex);
            schedule = getScheduleDefault();
        }
        watchID = rs.getLong("id_watch");
        return this;
    }

}
