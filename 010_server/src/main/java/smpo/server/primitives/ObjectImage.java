/*
 * Stores image records in the images table of the data database and rebuilds them from it. Each
 * lookup runs one prepared query and fills a fresh instance through construct, which maps one row
 * onto the inherited fields. rawUpdate writes the record, inserting it when id is negative and
 * taking the id the database generates, or otherwise updating the row with that id. update first
 * restamps nest and updated, so rawUpdate alone keeps the stored stamps. Static members read or
 * change many rows at once, selected by object or watcher.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import smpo.common.exceptions.ImageNotFoundException;
import smpo.common.interfaces.IObjectImage;
import smpo.common.prototypes.ObjectImagePrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;

public class ObjectImage extends ObjectImagePrototype {

    private static final String SELECT_BY_ID = "SELECT * FROM images WHERE id = ?";
    private static final String SELECT_BY_UUID = "SELECT * FROM images WHERE uuid = ?";
    private static final String SELECT_ALL = "SELECT * FROM images";
    private static final String SELECT_LIST_OF_OBJECT = "SELECT * FROM images WHERE id_object = ?";
    private static final String SELECT_IDS_LIST_OF_OBJECT = "SELECT id FROM images WHERE id_object = ?";
    private static final String DELETE = "DELETE FROM images WHERE id = ?";
    private static final String DELETE_BY_OBJECT_ID = "DELETE FROM images WHERE id_object = ?";
    private static final String UPDATE = "UPDATE images SET name = ?, data = ?, id_object = ?, id_watcher = ?, description = ?, status = ?, uuid = ?, nest = ?, updated = ? WHERE id = ?";
    private static final String UPDATE_NEST = "UPDATE images SET nest = ?, updated = ? WHERE id_watcher = ? ";
    private static final String INSERT = "INSERT INTO images(name, data, id_object, id_watcher, description, status, uuid, nest, updated) VALUES (?,?,?,?,?,?,?,?,?)"
            + "RETURNING id";

    public ObjectImage() {
        super();
    }

    public ObjectImage(byte[] packet, int offset) {
        super(packet, offset);
    }

    /**
     * Loads the row whose uuid column matches; when no row matches it throws
     * ImageNotFoundException instead of leaving an empty instance.
     */
    public ObjectImage(String uuid) throws SQLException, ImageNotFoundException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_UUID)) {
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                construct(rs);
            } else {
                throw new ImageNotFoundException(uuid);
            }
        }
    }

    /**
     * Returns null when no row has this id, so callers must check before use.
     */
    public static IObjectImage findByID(long id) throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_ID)) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                ObjectImage img = new ObjectImage();
                return img.construct(rs);
            }
        }
        return null;
    }

    /**
     * Reads every row of the table, so the list is empty, not null, when the table has no rows.
     */
    public static List<IObjectImage> list() throws SQLException {
        List<IObjectImage> images = new ArrayList<>();
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_ALL)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                images.add(new ObjectImage().construct(rs));
            }
        }
        return images;
    }

    public static List<IObjectImage> listByObjectID(long objectId) throws SQLException {
        List<IObjectImage> images = new ArrayList<>();
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_LIST_OF_OBJECT)) {
            ps.setLong(1, objectId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                images.add(new ObjectImage().construct(rs));
            }
        }
        return images;
    }

    /**
     * Resolves the index against the ids in the order the database returns them; an index outside
     * 0 to size minus one throws IndexOutOfBoundsException from List.get.
     */
    public static IObjectImage getByObjectIdAndIndex(Long objectId, int index) throws SQLException {
        return findByID(getIdsList(objectId).get(index));
    }

    public static List<Long> getIdsList(long objectId) throws SQLException {
        List<Long> list = new ArrayList();
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_IDS_LIST_OF_OBJECT)) {
            ps.setLong(1, objectId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(rs.getLong("id"));
            }
        }
        return list;
    }

    /**
     * Stamps this server's nest and the current time before writing, so the saved record shows
     * where and when it last changed.
     */
    public IObjectImage update() throws SQLException {
        nest = Settings.getInstance().getNest();
        updated = AtomTime.currentTime();
        return rawUpdate();
    }

    @Override
    public IObjectImage rawUpdate() throws SQLException {
        // A record read with a missing or malformed uuid gets a new one here, so the uuid column
        // is always written with a value.
        if (uuid == null) {
            uuid = GuardFactory.getInstance().createUuid();
        }
        // The time is reset only together with a missing nest, so a record that already has a nest
        // keeps its updated value.
        if (nest == null) {
            nest = Settings.getInstance().getNest();
            updated = AtomTime.currentTime();
        }
        // A negative id marks a record that has no row yet; parameters 1 to 9 are bound in the
        // same order for both statements.
        try (PreparedStatement ps = DB.connect("data").prepareStatement((this.id >= 0) ? UPDATE : INSERT)) {
            ps.setString(1, name);
            ps.setBytes(2, data);
            ps.setLong(3, objectID);
            ps.setLong(4, watcherID);
            ps.setString(5, description);
            ps.setInt(6, status);
            ps.setString(7, uuid.toString());
            ps.setString(8, nest.toString());
            ps.setTimestamp(9, updated);
            if (this.id >= 0) {
                ps.setLong(10, this.id);
                ps.executeUpdate();
            } else {
                // The insert ends in RETURNING id, so it runs as a query and the new key is read
                // from the single result column.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    this.id = rs.getLong(1);
                }
            }
        }
        return this;
    }

    /**
     * Flags the instance as deleted before the row is removed and returns the id that was removed.
     */
    public Long delete() throws SQLException {
        setDeleted(true);
        try (PreparedStatement ps = DB.connect("data").prepareStatement(DELETE)) {
            ps.setLong(1, this.id);
            ps.execute();
        }
        return id;
    }

    /**
     * Restamps every image of one watcher with this server's nest and the current time, whatever
     * values the rows held before.
     */
    public static void makeForceNest(Long watcherID) throws SQLException {
        try (PreparedStatement ps = DB.connect("data")
                .prepareStatement(UPDATE_NEST)) {
            ps.setString(1, Settings.getInstance().getNest().toString());
            ps.setTimestamp(2, AtomTime.currentTime());
            ps.setLong(3, watcherID);
            ps.executeUpdate();
        }
    }

    /**
     * Removes all images of an object in one statement; zero matching rows is not an error.
     */
    public static void delete(Long objectID) throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(DELETE_BY_OBJECT_ID)) {
            ps.setLong(1, objectID);
            ps.execute();
        }
    }

    /**
     * Fills this instance from the row the cursor points at and returns it, which lets callers
     * chain it after new ObjectImage().
     */
    private IObjectImage construct(ResultSet rs) throws SQLException {
        id = rs.getLong("id");
        name = rs.getString("name");
        data = rs.getBytes("data");
        objectID = rs.getLong("id_object");
        watcherID = rs.getLong("id_watcher");
        description = rs.getString("description");
        status = rs.getInt("status");
        try {
            // UUID.fromString throws IllegalArgumentException for malformed text and
            // NullPointerException for a SQL NULL, so both cases leave uuid null.
            uuid = UUID.fromString(rs.getString("uuid"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            uuid = null;
        }
        try {
            nest = UUID.fromString(rs.getString("nest"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            // A stored nest that is missing or unreadable falls back to this server's nest, while
            // updated still comes from the row.
            nest = Settings.getInstance().getNest();
        }
        updated = rs.getTimestamp("updated");
        return this;
    }

}
