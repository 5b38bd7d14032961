/*
 * Loads, saves, lists and deletes fault rows of the faults table in the "data" database, on top of
 * the fields held by FaultPrototype. Each row becomes an object through construct, which the id
 * and uuid constructors and every finder share. rawUpdate writes the object back, running UPDATE
 * when faultID is non-negative and an INSERT that returns the new id otherwise. update first
 * stamps this server's nest and the current time, then calls rawUpdate. History entries are
 * fetched lazily by getHistory and written back by updateHistory, which copies this fault's id
 * onto them.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.postgresql.util.PGobject;

import smpo.common.enums.HistoryType;
import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.FaultNotFoundException;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IFilter;
import smpo.common.interfaces.IHistory;
import smpo.common.prototypes.FaultPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.PGType;

public class Fault extends FaultPrototype implements IFault, IDBObject {

    /**
     * Active here means bit 0 of status is clear, so status 4 passes and status 5 does not; rows
     * come oldest first.
     */
    private static final String SELECT_ACTIVE_BY_OBJECT = "SELECT * FROM faults WHERE id_object = ? AND (status & 1) = 0 ORDER BY time";
    private static final String SELECT_ACTIVE_BY_WATCHER = "SELECT * FROM faults WHERE id_watcher = ? AND (status & 1) = 0 ORDER BY time";

    /**
     * The first nine parameters are in the same order in UPDATE and INSERT, so rawUpdate fills
     * both with the same setters and only UPDATE takes the id as a tenth parameter.
     */
    private static final String UPDATE = "UPDATE faults SET id_object = ?, time = ?, status = ?, description = ?, reason = ?, updated = ?, nest = ?, uuid = ?, id_watcher = ? WHERE id = ?";
    private static final String INSERT = "INSERT INTO faults (id_object, time, status, description, reason, updated, nest, uuid, id_watcher) VALUES (?,?,?,?,?,?,?,?,?) RETURNING id";

    /**
     * Leaves fields at the prototype defaults; the finders call construct on the result right
     * away.
     */
    public Fault() {

    }

    /**
     * Fills every field from the current row without advancing it. Timestamps are read through a
     * UTC calendar, and the reason column is read as a PGobject and parsed from JSON into an
     * Envelope. A null updated falls back to now, a missing or malformed nest falls back to this
     * server's nest, and a missing or malformed uuid stays null so rawUpdate will create one.
     */
    public Fault construct(ResultSet rs) throws SQLException {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.faultID = rs.getLong("id");
        this.time = rs.getTimestamp("time", cal);
        this.status = rs.getInt("status");
        this.description = rs.getString("description");
        this.objectID = rs.getLong("id_object");
        this.reasonEnvelope = (IEnvelope) Toolbox.parseJsonPacket(getTimeZone(), ((PGobject) rs.getObject("reason")).getValue(), Envelope.class);
        this.updated = rs.getTimestamp("updated", cal);
        if (updated == null) {
            this.updated = AtomTime.currentTime();
        }
        try {
            this.nest = UUID.fromString(rs.getString("nest"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            this.nest = Settings.getInstance().getNest();
        }
        try {
            this.uuid = UUID.fromString(rs.getString("uuid"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            this.uuid = null;
        }
        this.watcherId = rs.getLong("id_watcher");

        return this;
    }

    /**
     * Builds the fault from a byte packet starting at offset, using the prototype's decoding.
     */
    public Fault(byte[] packet, int offset) throws SQLException {
        super(packet, offset);
    }

    /**
     * Loads the row with this id or throws FaultNotFoundException when none matches.
     */
    public Fault(long id) throws SQLException, FaultNotFoundException {
        try ( Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM faults WHERE id = " + id);
            if (rs.next()) {
                construct(rs);
            } else {
                throw new FaultNotFoundException();
            }
        }
    }

    /**
     * Same lookup by the uuid's string form; the exception carries that text.
     */
    public Fault(UUID uuid) throws SQLException, FaultNotFoundException {
        try ( PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM faults WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                construct(rs);
            } else {
                throw new FaultNotFoundException(uuid.toString());
            }
        }
    }

    @Override
    public List<IHistory> getHistory() {
        // Reloads whenever the cached list is null or empty, so a fault with no history queries
        // again on each call. A database error is only logged, and the prototype's current list is
        // returned.
        if (history == null || history.isEmpty()) {
            try {
                history = History.list(this);
            } catch (SQLException ex) {
                Log.log("server", "Fault").warn(ex, ex);
            }
        }
        return super.getHistory();
    }

    /**
     * Saves each entry that is not yet stored (id -1) or points at another fault, after copying
     * this fault's id and watcher onto it. Entries must be History instances because of the cast.
     * For a new fault, run this after rawUpdate; otherwise the entries receive the negative id of
     * an unsaved fault.
     */
    public void updateHistory() throws SQLException {
        for (IHistory c : history) {
            if (c.getFaultID() != faultID || c.getId() == -1) {
                c.setFaultID(faultID);
                c.setWatcherId(watcherId);
                ((History) c).update();
            }
        }
    }

    @Override
    public Object update() throws SQLException {
        // rawUpdate alone keeps the nest and updated values already on the object, so values taken
        // from another source are stored as they are.
        nest = Settings.getInstance().getNest();
        updated = AtomTime.currentTime();
        return rawUpdate();
    }

    @Override
    public IFault rawUpdate() throws SQLException {
        // A uuid is created only when none was loaded or set. A missing nest also resets updated
        // to now, so both are stamped together.
        if (uuid == null) {
            uuid = GuardFactory.getInstance().createUuid();
        }
        if (nest == null) {
            this.nest = Settings.getInstance().getNest();
            this.updated = AtomTime.currentTime();
        }
        // A negative faultID means the fault has never been stored. It sets the just-created flag
        // and chooses between INSERT and UPDATE.
        setJustCreated(faultID < 0);
        try ( PreparedStatement ps = DB.connect("data").prepareStatement((faultID >= 0) ? UPDATE : INSERT)) {
            ps.setLong(1, objectID);
            ps.setTimestamp(2, time);
            ps.setInt(3, status);
            ps.setString(4, description);
            // The reason envelope is serialized to JSON using the fault's time zone and sent as a
            // json-typed parameter.
            ps.setObject(5, new PGType("json").value(Toolbox.createJsonPacket(getTimeZone(), reasonEnvelope)));
            ps.setTimestamp(6, updated);
            ps.setString(7, nest.toString());
            ps.setString(8, uuid.toString());
            ps.setLong(9, watcherId);
            if (faultID >= 0) {
                ps.setLong(10, faultID);
                ps.executeUpdate();
            } else {
                // INSERT ... RETURNING id yields one row holding the generated id. Storing it in
                // faultID makes later calls update instead of insert.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    faultID = rs.getLong(1);
                }
            }
        }
        return this;
    }

    /**
     * Caps the filtered active faults at max by dropping from the front. Because rows are ordered
     * by time, the oldest are dropped first: 12 matches with max 10 keep the 10 newest. A max of 0
     * or less returns all matches.
     */
    public static List<IFault> list(IFilter f, int max) throws SQLException {
        List<IFault> ret = findActiveAndNotDeleted(f);
        if (max > 0) {
            while (ret.size() > max) {
                ret.remove(0);
            }
        }
        return ret;
    }

    /**
     * Rows qualify when bits 0 and 15 (x'8000') of status are both clear. Each fault is passed
     * through the filter, which returns the fault to keep or throws BlockedByFilterException to
     * drop it.
     */
    private static List<IFault> findActiveAndNotDeleted(IFilter f) throws SQLException {
        List<IFault> ret = new ArrayList<>();
        try ( Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM faults WHERE (status & 1) = 0 AND (status & x'8000'::integer) = 0 ORDER BY time ");
            while (rs.next()) {
                try {
                    ret.add((Fault) f.applyFilters(new Fault().construct(rs)));
                } catch (BlockedByFilterException ex) {
                    // Faults blocked by the filter are skipped
                }
            }
        }
        return ret;
    }

    /**
     * Lists all faults of one object whatever bit 0 holds, skips only rows with bit 15 set, and
     * applies no filter.
     */
    public static List<IFault> list(long objectID) throws SQLException {
        List<IFault> ret = new ArrayList<>();
        try ( PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM faults WHERE id_object = ? AND (status & x'8000'::integer) = 0 ORDER BY time")) {
            ps.setLong(1, objectID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ret.add(new Fault().construct(rs));
            }
        }
        return ret;
    }

    @Override
    public Object delete() throws SQLException {
        try ( Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate("DELETE FROM faults WHERE id = " + faultID);
            setDeleted(true);
            BroadcastFactory.getInstance().broadcast(this);
        }
        return faultID;
    }

    /**
     * True when any history entry has the given type. The call may load history from the database
     * through getHistory.
     */
    public boolean is(HistoryType what) {
        for (IHistory h : getHistory()) {
            if (h.getType() == what) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike list(long), this keeps rows with bit 15 set and drops rows with bit 0 set.
     */
    public static List<IFault> findActiveByObjectID(long objectID) throws SQLException {
        List<IFault> ret = new ArrayList<>();
        try ( PreparedStatement ps = DB.connect("data").prepareStatement(Fault.SELECT_ACTIVE_BY_OBJECT)) {
            ps.setLong(1, objectID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ret.add(new Fault().construct(rs));
            }
        }
        return ret;
    }

    /**
     * Same selection keyed by watcher id, with no filter applied.
     */
    public static List<IFault> findActiveByWatcherID(long watcherID) throws SQLException {
        List<IFault> ret = new ArrayList<>();
        try ( PreparedStatement ps = DB.connect("data").prepareStatement(Fault.SELECT_ACTIVE_BY_WATCHER)) {
            ps.setLong(1, watcherID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ret.add(new Fault().construct(rs));
            }
        }
        return ret;
    }
}
