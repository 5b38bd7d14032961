/*
 * Maps rows of the fiscal table in the "data" database to FiscalPrototype objects. The
 * constructors for a user, responsible, guard group or envelope fill the record type, source id,
 * login and watcher from that origin. construct fills every field from a row and is shared by the
 * uuid constructor, list and both getLastReceivedRecord lookups. rawUpdate inserts when id is
 * negative and updates otherwise, while update first stamps the local nest and the current time.
 * Type and status are stored as database enum values named after their Java constants.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import smpo.common.enums.BroadcastType;
import smpo.common.enums.FiscalType;
import smpo.common.enums.LogStatus;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.FiscalNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFiscal;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IUser;
import smpo.common.prototypes.FiscalPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.PGType;

public class Fiscal extends FiscalPrototype implements IDBObject, IFiscal {

    /**
     * Leaves fields at the prototype defaults; the finders call construct on the result right
     * away.
     */
    public Fiscal() throws SQLException {
        super();
    }

    /**
     * Sets only the status; type, source and watcher keep the prototype defaults.
     */
    public Fiscal(LogStatus status) {
        super();
        this.status = status;
    }

    /**
     * Overridden only to narrow the return type, so setter calls can be chained on a Fiscal.
     */
    @Override
    public Fiscal setDescription(String description) {
        super.setDescription(description);
        return this;
    }

    public Fiscal(LogStatus status, IUser user) {
        super();
        this.status = status;
        this.type = FiscalType.User;
        this.sourceID = user.getId();
        this.login = user.getLogin();
        this.watcherID = user.getWatcherId();
    }

    /**
     * The watcher is the executor of the responsible's contract. When no contract is found, the
     * watcher keeps its default.
     */
    public Fiscal(LogStatus status, IResponsible responsible) {
        super();
        this.status = status;
        this.type = FiscalType.Responsible;
        this.sourceID = responsible.getId();
        this.login = responsible.getLogin();
        try {
            this.watcherID = GuardFactory.getInstance().getContract(responsible).getExecutorID();
        } catch (ContractNotFoundException ex) {
            // Without a contract the watcher stays unset
        }
    }

    /**
     * The group's password is stored in the login column.
     */
    public Fiscal(LogStatus status, IGuardGroup group) {
        super();
        this.status = status;
        this.type = FiscalType.Group;
        this.sourceID = group.getId();
        this.login = group.getPassword();
        this.watcherID = group.getWatcherId();
    }

    /**
     * Event records take only the watcher from the envelope and leave source id and login unset. A
     * missing watcher is logged at SEVERE, and construction still succeeds.
     */
    public Fiscal(LogStatus status, IEnvelope envelope) {
        super();
        this.status = status;
        this.type = FiscalType.Event;

        try {
            this.watcherID = envelope.getWatcher().getId();
        } catch (WatcherNotFoundException ex) {
            Logger.getLogger(Fiscal.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads by the uuid's string form, or throws FiscalNotFoundException carrying that text.
     */
    public Fiscal(UUID uuid) throws SQLException, FiscalNotFoundException {
        try ( PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM fiscal WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                construct(rs);
            } else {
                throw new FiscalNotFoundException(uuid.toString());
            }
        }
    }

    /**
     * Reads the current row without advancing it, with timestamps read as UTC. type and status
     * must hold FiscalType and LogStatus constant names, or valueOf throws. ref_type is an index
     * into BroadcastType.values(), so it must range from 0 to one less than the constant count. A
     * null updated falls back to now, and a bad nest falls back to this server's nest. A bad uuid
     * stays null.
     */
    public Fiscal construct(ResultSet rs) throws SQLException {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.id = rs.getLong("id");
        this.time = rs.getTimestamp("time", cal);
        this.type = FiscalType.valueOf(rs.getString("type"));
        this.status = LogStatus.valueOf(rs.getString("status"));
        this.watcherID = rs.getLong("id_watcher");
        this.sourceID = rs.getLong("id_source");
        this.refID = rs.getLong("id_ref");
        this.refType = BroadcastType.values()[rs.getInt("ref_type")];
        this.login = rs.getString("login");
        this.description = rs.getString("description");
        this.remark = rs.getString("remark");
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

        return this;
    }

    /**
     * Passing -1 as watcherID makes the first condition true, so records of every watcher are
     * returned. The range includes start and excludes stop, so consecutive ranges never return a
     * record twice; records come newest first.
     */
    public static List<IFiscal> list(long watcherID, Timestamp start, Timestamp stop) throws SQLException {
        List<IFiscal> list = new ArrayList<>();
        try ( PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM fiscal WHERE (?=-1 OR id_watcher = ?) AND time >= ? AND time < ? ORDER BY time DESC")) {
            ps.setLong(1, watcherID);
            ps.setLong(2, watcherID);
            ps.setTimestamp(3, start);
            ps.setTimestamp(4, stop);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new Fiscal().construct(rs));
            }
        }
        return list;
    }

    /**
     * Returns the record from this nest with the latest updated time, or throws
     * FiscalNotFoundException when the nest has none.
     */
    public static IFiscal getLastReceivedRecord(UUID nest) throws SQLException, FiscalNotFoundException {
        IFiscal f = null;
        try ( PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM fiscal WHERE nest = ? ORDER BY updated DESC LIMIT 1")) {
            ps.setString(1, nest.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                f = new Fiscal().construct(rs);
            } else {
                throw new FiscalNotFoundException();
            }
        }
        return f;
    }

    /**
     * Same lookup, keyed by watcher instead of nest.
     */
    public static IFiscal getLastReceivedRecord(long watcherID) throws SQLException, FiscalNotFoundException {
        IFiscal f = null;
        try ( PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM fiscal WHERE id_watcher = ? ORDER BY updated DESC LIMIT 1")) {
            ps.setLong(1, watcherID);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                f = new Fiscal().construct(rs);
            } else {
                throw new FiscalNotFoundException();
            }
        }
        return f;
    }

    @Override
    public Object update() throws SQLException {
        nest = Settings.getInstance().getNest();
        updated = AtomTime.currentTime();
        return rawUpdate();
    }

    @Override
    public IFiscal rawUpdate() throws SQLException {
        // A uuid is created only when none exists. A missing nest also resets updated, so both are
        // stamped together.
        if (uuid == null) {
            uuid = GuardFactory.getInstance().createUuid();
        }
        if (nest == null) {
            this.nest = Settings.getInstance().getNest();
            this.updated = AtomTime.currentTime();
        }

        final String UPDATE_QUERY = "UPDATE fiscal SET time = ?, type = ?, id_watcher = ?, id_source = ?, id_ref = ?, ref_type = ?, login = ?, description = ?, remark = ?, status = ?, updated = ?, nest = ?, uuid = ? WHERE id = ?";
        final String INSERT_QUERY = "INSERT INTO fiscal (time, type, id_watcher, id_source, id_ref, ref_type, login, description, remark, status, updated, nest, uuid)"
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING id";

        // A negative id selects INSERT. The first thirteen parameters share one order, and only
        // UPDATE takes the id as the fourteenth.
        try ( PreparedStatement ps = DB.connect("data").prepareStatement((id >= 0) ? UPDATE_QUERY : INSERT_QUERY)) {
            ps.setTimestamp(1, time);
            // The constant name is sent as a value of the FiscalType database type, which is what
            // construct reads back with valueOf.
            ps.setObject(2, new PGType("FiscalType").value(type.name()));
            ps.setLong(3, watcherID);
            ps.setLong(4, sourceID);
            ps.setLong(5, refID);
            // Stored as an ordinal, so reordering BroadcastType constants would change how rows
            // already stored are read.
            ps.setInt(6, refType.ordinal());
            ps.setString(7, login);
            ps.setString(8, description);
            ps.setString(9, remark);
            ps.setObject(10, new PGType("LogStatus").value(status.name()));
            ps.setTimestamp(11, updated);
            ps.setString(12, nest.toString());
            ps.setString(13, uuid.toString());

            if (id >= 0) {
                ps.setLong(14, id);
                ps.executeUpdate();
            } else {
                // RETURNING id yields the generated id, which is kept so later saves update the
                // row.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    id = rs.getLong(1);
                }
            }
        }
        return this;
    }

    @Override
    public Object delete() throws SQLException {
        // Deletes the row and returns its id; unlike a fault, nothing is flagged or broadcast.
        try ( Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate("DELETE FROM fiscal WHERE id = " + id);
        }
        return id;
    }
}
