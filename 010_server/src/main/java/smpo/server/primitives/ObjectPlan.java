/*
 * Stores plan records in the object_plans table and reads them back. Each method opens its own
 * statement on the "data" connection from DB and closes it when done. Every loaded row goes
 * through construct, which fills the fields held by the prototype superclass. Saving goes through
 * update, which stamps the current nest and time, or through rawUpdate, which keeps them; both
 * pick INSERT or UPDATE by the sign of id.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import smpo.common.exceptions.PlanNotFoundException;
import smpo.common.interfaces.IObjectPlan;
import smpo.common.prototypes.ObjectPlanPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;

public class ObjectPlan extends ObjectPlanPrototype {
    private static final String SELECT_BY_UUID = "SELECT * FROM object_plans WHERE uuid = ?";
    private static final String SELECT_ALL = "SELECT * FROM object_plans";
    /**
     * ORDER BY ID LIMIT 1 makes an object with several plans resolve to the one with the lowest
     * id.
     */
    private static final String SELECT_BY_OBJECT_ID = "SELECT * FROM object_plans WHERE id_object = ? ORDER BY ID LIMIT 1";
    private static final String DELETE = "DELETE FROM object_plans WHERE id = ?";
    private static final String DELETE_BY_OBJECT_ID = "DELETE FROM object_plans WHERE id_object = ?";
    private static final String UPDATE = "UPDATE object_plans SET name = ?, data = ?, id_object = ?, id_watcher = ?, description = ?, status = ?, uuid = ?, nest = ?, updated = ? WHERE id = ?";
    private static final String UPDATE_NEST = "UPDATE object_plans SET nest = ?, updated = ? WHERE id_watcher = ? ";
    /**
     * RETURNING id makes the insert yield the new key as a result row, which is why rawUpdate runs
     * it with executeQuery instead of executeUpdate.
     */
    private static final String INSERT = "INSERT INTO object_plans(name, data, id_object, id_watcher, description, status, uuid, nest, updated) VALUES (?,?,?,?,?,?,?,?,?)RETURNING id";

    public ObjectPlan() {
    }

    public ObjectPlan(byte[] packet, int offset) {
        super(packet, offset);
    }

    /**
     * Loads the plan with this uuid text and throws PlanNotFoundException when no row matches,
     * instead of leaving a half-filled object.
     */
    public ObjectPlan(String uuid) throws SQLException, PlanNotFoundException {
        try (final PreparedStatement ps = DB.connect("data").prepareStatement(ObjectPlan.SELECT_BY_UUID)) {
            ps.setString(1, uuid);
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                construct(rs);
            } else {
                throw new PlanNotFoundException(uuid);
            }
        }
    }

    /**
     * Returns null, not an exception, when the object has no plan.
     */
    public static IObjectPlan findByObjectID(long objectID) throws SQLException {
        try (final PreparedStatement ps = DB.connect("data").prepareStatement(ObjectPlan.SELECT_BY_OBJECT_ID)) {
            ps.setLong(1, objectID);
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return new ObjectPlan().construct(rs);
            }
            return null;
        }
    }

    public static List<IObjectPlan> list() throws SQLException {
        List<IObjectPlan> ret = new ArrayList<>();
        try (final PreparedStatement ps = DB.connect("data").prepareStatement(ObjectPlan.SELECT_ALL)) {
            final ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ret.add((new ObjectPlan()).construct(rs));
            }
        }
        return ret;
    }

    /**
     * Marks the plan as written by this server now, overwriting any nest and timestamp it carried,
     * then saves it.
     */
    public IObjectPlan update() throws SQLException {
        nest = Settings.getInstance().getNest();
        updated = AtomTime.currentTime();
        return rawUpdate();
    }

    @Override
    public IObjectPlan rawUpdate() throws SQLException {
        // A plan without a uuid gets a fresh one, and one without a nest gets the current nest and
        // time; a nest already set is kept together with its timestamp.
        if (uuid == null)
            uuid = GuardFactory.getInstance().createUuid();
        if (nest == null) {
            nest = Settings.getInstance().getNest();
            updated = AtomTime.currentTime();
        }
        // A negative id selects INSERT; any id of 0 or more selects UPDATE, whose tenth parameter
        // is that id.
        try (final PreparedStatement ps = DB.connect("data").prepareStatement(id >= 0 ? UPDATE : INSERT)) {
            ps.setString(1, name);
            ps.setBytes(2, data);
            ps.setLong(3, objectID);
            ps.setLong(4, watcherID);
            ps.setString(5, description);
            ps.setInt(6, status);
            ps.setString(7, uuid.toString());
            ps.setString(8, nest.toString());
            ps.setTimestamp(9, updated);
            if (id >= 0) {
                ps.setLong(10, id);
                ps.executeUpdate();
            } else {
                // The key returned by RETURNING is copied into id, so a second save of the same
                // object becomes an UPDATE.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    id = rs.getLong(1);
                }
            }
        }
        return this;
    }

    public Long delete() throws SQLException {
        setDeleted(true);
        try (final PreparedStatement ps = DB.connect("data").prepareStatement(ObjectPlan.DELETE)) {
            ps.setLong(1, id);
            ps.execute();
        }
        return id;
    }

    /**
     * Removes every plan of the given object in one statement, without loading any of them.
     */
    public static void delete(Long objectID) throws SQLException {
        try (final PreparedStatement ps = DB.connect("data").prepareStatement(ObjectPlan.DELETE_BY_OBJECT_ID)) {
            ps.setLong(1, objectID);
            ps.execute();
        }
    }

    /**
     * Sets the current nest and time on every plan row of the watcher in the table; plans already
     * loaded in memory keep their old values.
     */
    public static void makeForceNest(Long watcherID) throws SQLException {
        try (final PreparedStatement ps = DB.connect("data").prepareStatement(ObjectPlan.UPDATE_NEST)) {
            ps.setString(1, Settings.getInstance().getNest().toString());
            ps.setTimestamp(2, AtomTime.currentTime());
            ps.setLong(3, watcherID);
            ps.executeUpdate();
        }
    }

    private ObjectPlan construct(ResultSet rs) throws SQLException {
        id = rs.getLong("id");
        name = rs.getString("name");
        data = rs.getBytes("data");
        objectID = rs.getLong("id_object");
        watcherID = rs.getLong("id_watcher");
        description = rs.getString("description");
        status = rs.getInt("status");
        // A missing or malformed uuid becomes null, so the next rawUpdate assigns a new one; a bad
        // nest falls back to this server's current nest instead.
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
        return this;
    }
}
