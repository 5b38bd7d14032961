/*
 * Maps rows of types_object to object types. list() reads every row in id order through
 * construct(). update() and rawUpdate() write one type back, using UPDATE or INSERT depending on
 * the id sign, and an insert takes the generated id from RETURNING. update() stamps the server
 * nest and the current time before delegating to rawUpdate(). rawUpdate() alone fills uuid and
 * nest only when they are missing, so a raw save keeps the stamps read from the row. delete()
 * flags the instance and removes its row, and getConfig and setConfig expose the fields through
 * ConfigDescriptor by reflection over this class.
 */
package smpo.server.data;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IObjectType;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.ObjectTypePrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;

/**
 * Row of types_object. A non-negative id means the row is stored; a negative id means the next
 * save inserts it. Types 1..13 are the built-in ones (id_watcher -1).
 */
public class ObjectType extends ObjectTypePrototype implements IDBObject, IConfigurable {

  private static final String SELECT_ALL = "SELECT * FROM types_object ORDER BY id";
  private static final String DELETE = "DELETE FROM types_object WHERE id = ?";
  private static final String UPDATE = "UPDATE types_object SET image = ?, description = ?, color = ?, priority = ?, comment = ?, status = ?, id_watcher = ?, uuid = ?, nest = ?, updated = ? WHERE id = ?";
  private static final String INSERT = "INSERT INTO types_object (image, description, color, priority, comment, status, id_watcher, uuid, nest, updated) VALUES (?,?,?,?,?,?,?,?,?,?) RETURNING id";

  public ObjectType() {
    super();
  }

  public ObjectType(byte[] packet, int offset) {
    super(packet, offset);
  }

  public ObjectType(String description) {
    this.description = description;
  }

  /** A copy to be stored as a new row: id, uuid and nest are not taken over. */
  public ObjectType(IObjectType type) {
    // Status and updated are not copied either; they keep whatever the prototype constructor
    // leaves.
    this.image = type.getImage();
    this.description = type.getDescription();
    this.color = type.getColor();
    this.priority = type.getPriority();
    this.comment = type.getComment();
    this.watcherId = type.getWatcherId();
  }

  /**
   * Fills this instance from the current row and returns it, so list() can create and fill in one
   * expression.
   */
  private ObjectType construct(ResultSet rs) throws SQLException {
    id = rs.getLong("id");
    image = rs.getString("image");
    description = rs.getString("description");
    color = rs.getString("color");
    priority = rs.getInt("priority");
    comment = rs.getString("comment");
    status = rs.getInt("status");
    watcherId = rs.getLong("id_watcher");
    // A null column makes UUID.fromString throw NullPointerException, which is caught together
    // with a parse error; uuid stays null and the next rawUpdate assigns a fresh one.
    try {
      uuid = UUID.fromString(rs.getString("uuid"));
    } catch (IllegalArgumentException | NullPointerException ex) {
      uuid = null;
    }
    try {
      // An unreadable or missing nest falls back to this server's nest instead of null.
      nest = UUID.fromString(rs.getString("nest"));
    } catch (IllegalArgumentException | NullPointerException ex) {
      nest = Settings.getInstance().getNest();
    }
    updated = rs.getTimestamp("updated");
    return this;
  }

  public static List<ObjectType> list() throws SQLException {
    List<ObjectType> ret = new ArrayList<>();
    // Closing the statement also closes its result set under JDBC.
    try (Statement st = DB.connect("data").createStatement()) {
      ResultSet rs = st.executeQuery(SELECT_ALL);
      while (rs.next()) {
        ret.add(new ObjectType().construct(rs));
      }
    }
    return ret;
  }

  @Override
  public Object update() throws SQLException {
    // Every regular save marks the row as last changed by this server now, even when no field
    // changed.
    nest = Settings.getInstance().getNest();
    updated = AtomTime.currentTime();
    return rawUpdate();
  }

  @Override
  public IObjectType rawUpdate() throws SQLException {
    if (uuid == null) {
      uuid = GuardFactory.getInstance().createUuid();
    }
    // The timestamp is replaced only together with a missing nest; otherwise rawUpdate keeps the
    // updated value read from the row.
    if (nest == null) {
      nest = Settings.getInstance().getNest();
      updated = AtomTime.currentTime();
    }
    // For example, id 5 binds parameter 11 and runs UPDATE ... WHERE id = 5, while id -1 runs
    // INSERT through executeQuery because RETURNING yields a result set. Parameters 1 to 10 are in
    // the same column order in both statements.
    try (PreparedStatement ps = DB.connect("data").prepareStatement(id >= 0 ? UPDATE : INSERT)) {
      ps.setString(1, image);
      ps.setString(2, description);
      ps.setString(3, color);
      ps.setInt(4, priority);
      ps.setString(5, comment);
      ps.setInt(6, status);
      ps.setLong(7, watcherId);
      ps.setString(8, uuid.toString());
      ps.setString(9, nest.toString());
      ps.setTimestamp(10, updated);
      if (id >= 0) {
        ps.setLong(11, id);
        ps.executeUpdate();
      } else {
        ResultSet rs = ps.executeQuery();
        // If no row comes back the id stays negative, and the next save inserts again.
        if (rs.next()) {
          id = rs.getLong(1);
        }
      }
    }
    return this;
  }

  @Override
  public Object delete() throws SQLException {
    // The deleted flag is set before the statement runs, so it stays set even when the DELETE
    // throws.
    setDeleted(true);
    try (PreparedStatement ps = DB.connect("data").prepareStatement(DELETE)) {
      ps.setLong(1, id);
      ps.execute();
    }
    return id;
  }

  @Override
  public ConfigDescriptor getConfig() {
    try {
      // The config key carries the id, e.g. id 7 gives "object_type_7"; any reflection or IO
      // failure returns null instead of a descriptor.
      return ConfigDescriptor.getConfig(this.toString(), "object_type_" + id, this.getClass(), this, true);
    } catch (IllegalArgumentException | IllegalAccessException | IOException ex) {
      return null;
    }
  }

  @Override
  public void setConfig(ConfigDescriptor config) {
    ConfigDescriptor.setConfig(config, this.getClass(), this);
  }
}
