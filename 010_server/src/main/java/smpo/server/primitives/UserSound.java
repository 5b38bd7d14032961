/*
 * Persists sound records in the sounds table, each with owner, watcher, name, data and flags plus
 * uuid, nest and updated stamps. Lookups by id, uuid, watcher or all rows pass each row to the
 * private construct, which replaces a missing or malformed uuid or nest. update stamps the local
 * nest and the current time before calling rawUpdate, while rawUpdate keeps stamps already present
 * and fills them only when nest is absent; both insert when id is negative and update otherwise.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import smpo.common.exceptions.SoundNotFoundException;
import smpo.common.interfaces.ISound;
import smpo.common.prototypes.SoundPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;

public class UserSound
        extends SoundPrototype {

    private static final String SELECT_BY_ID = "SELECT * FROM sounds WHERE id = ?";
    private static final String SELECT_BY_UUID = "SELECT * FROM sounds WHERE uuid = ?";
    private static final String SELECT_ALL = "SELECT * FROM sounds";
    private static final String DELETE = "DELETE FROM sounds WHERE id = ?";
    private static final String SELECT_BY_WATCHER_ID = "SELECT * FROM sounds WHERE id_watcher = ? ";
    /**
     * UPDATE_SOUNDS and INSERT_SOUNDS list the same nine columns in the same order, so rawUpdate
     * binds indexes 1 to 9 once for either; only the update text has the tenth placeholder, for
     * id.
     */
    private static final String UPDATE_SOUNDS = "UPDATE sounds SET " +
            "id_owner = ?, " +//1
            "id_watcher = ?, " +//2
            "name = ?, " +//3
            "data = ?, " +//4
            "owner_type = ?, " +//5
            "flags = ?, " +//6
            "uuid = ?, " +//7
            "nest = ?, " +//8
            "updated = ? " +//9
            "WHERE id = ?";//10
    private static final String INSERT_SOUNDS = "INSERT INTO sounds (" +
            "id_owner, " +//1
            "id_watcher, " +//2
            "name, " +//3
            "data, " +//4
            "owner_type, " +//5
            "flags, " +//6
            "uuid, " +//7
            "nest, " + //8
            "updated" + //9
            ") VALUES (?,?,?,?,?,?,?,?,?) " +
            "RETURNING id";

    public UserSound() {
        super();
    }

    public UserSound(byte[] packet, int offset) {
        super(packet, offset);
    }

    /**
     * Loads the sound whose uuid column equals the given text; no match throws
     * SoundNotFoundException carrying that text.
     */
    public UserSound(String uuid) throws SQLException, SoundNotFoundException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_UUID)) {
            ps.setString(1, uuid);
            {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    construct(rs);
                }else throw new SoundNotFoundException(uuid);
            }
        }
    }

    /**
     * Returns a new object for the first matching row; when nothing matches, the try block ends
     * and the exception below is thrown. A null id fails while unboxing in setLong, before any
     * query runs.
     */
    public static ISound findByID(Long id) throws SQLException, SoundNotFoundException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_ID)) {
            ps.setLong(1, id);

            {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    return (
                            new UserSound().construct(rs)
                    );
                }
            }
        }
        throw new SoundNotFoundException();
    }

    /**
     * Collects all sounds with the given watcher id; the query has no ORDER BY, so list order is
     * whatever the database returns.
     */
    public static List<ISound> findByWatcherID(long watcherID) throws SQLException {
        List<ISound> list = new ArrayList<>();
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_WATCHER_ID)) {
            ps.setLong(1, watcherID);

            {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    list.add(
                            new UserSound().construct(rs)
                    );
                }
            }
        }
        return (list);
    }

    public static List<ISound> list() throws SQLException {
        List<ISound> list = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            {
                ResultSet rs = st.executeQuery(SELECT_ALL);
                while (rs.next()) {
                    list.add(
                            new UserSound().construct(rs)
                    );
                }
            }
        }
        return (list);
    }

    /**
     * Overwrites nest with this server's value from Settings and updated with the current time
     * before saving, whereas rawUpdate alone keeps stamps already set.
     */
    public ISound update()
            throws SQLException {
        nest = Settings.getInstance().getNest();
        updated = AtomTime.currentTime();
        return rawUpdate();
    }

    @Override
    public ISound rawUpdate() throws SQLException {
        // A sound without a uuid, such as one read from an unparseable uuid column, gets one from
        // GuardFactory before the uuid binding below.
        if (uuid == null)
            uuid = GuardFactory.getInstance().createUuid();

        // Only a missing nest triggers stamping; a nest already set keeps both nest and updated
        // unchanged.
        if (nest == null) {
            nest = Settings.getInstance().getNest();
            updated = AtomTime.currentTime();
        }

        try (PreparedStatement ps = DB.connect("data")
                .prepareStatement(((id >= 0)
                        ? UPDATE_SOUNDS
                        : INSERT_SOUNDS
                ))
        ) {
            {
                ps.setLong(1, ownerID);
                ps.setLong(2, watcherID);
                ps.setString(3, name);
                ps.setString(4, data);
                ps.setString(5, ownerType);
                ps.setInt(6, flags);
                ps.setString(7, uuid.toString());
                ps.setString(8, nest.toString());
                ps.setTimestamp(9, updated);

                if (id >= 0) {
                    ps.setLong(10, id);
                    ps.executeUpdate();
                } else {
                    // The insert returns the generated key as a row, read into id so later calls
                    // update instead of inserting again.
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        id = rs.getLong(1);
                    }
                }
            }
        }
        return (this);
    }

    public Long delete()
            throws SQLException {
        // The deleted flag is set before the statement runs, so it stays set even if the delete
        // throws.
        setDeleted(true);
        try (PreparedStatement ps = DB.connect("data")
                .prepareStatement(DELETE)
        ) {
            {
                ps.setLong(1, id);
                ps.execute();
            }
        }
        return id;
    }

    private ISound construct(ResultSet rs) throws SQLException {
        id = rs.getLong("id");
        name = rs.getString("name");
        data = rs.getString("data");
        ownerID = rs.getLong("id_owner");
        watcherID = rs.getLong("id_watcher");
        ownerType = rs.getString("owner_type");
        flags = rs.getInt("flags");
        // UUID.fromString throws NullPointerException for a SQL NULL and IllegalArgumentException
        // for malformed text; either leaves uuid null, and rawUpdate creates a fresh one on the
        // next save.
        try {
            uuid = UUID.fromString(rs.getString("uuid"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            uuid = null;
        }
        try {
            // An unreadable nest falls back to this server's nest instead of null, so the next
            // save writes the local nest.
            nest = UUID.fromString(rs.getString("nest"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            nest = Settings.getInstance().getNest();
        }
        updated = rs.getTimestamp("updated");
        return this;
    }

}
