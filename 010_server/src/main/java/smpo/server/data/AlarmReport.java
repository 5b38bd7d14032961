/*
 * Maps rows of the alarm_reports table to report objects and writes them back. findAll reads every
 * row, ordered by description, and fills a fresh instance for each through construct. update
 * stamps the local nest and the current time and then calls rawUpdate, which inserts or updates
 * depending on the sign of id. delete removes the row by id. getConfig and setConfig move field
 * values in and out of a ConfigDescriptor.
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

import smpo.common.interfaces.IAlarmReport;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.AlarmReportPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;

public class AlarmReport extends AlarmReportPrototype implements IDBObject, IConfigurable {

  private static final String SELECT_ALL = "SELECT * FROM alarm_reports ORDER BY description";
  private static final String DELETE = "DELETE FROM alarm_reports WHERE id = ?";
  private static final String UPDATE = "UPDATE alarm_reports SET type = ?, description = ?, id_watcher = ?, status = ?, uuid = ?, nest = ?, updated = ? WHERE id = ?";
  private static final String INSERT = "INSERT INTO alarm_reports (type, description, id_watcher, status, uuid, nest, updated) VALUES (?,?,?,?,?,?,?) RETURNING id";

  public AlarmReport() {
    super();
  }

  public AlarmReport(byte[] packet, int offset) {
    super(packet, offset);
  }

  public AlarmReport(IAlarmReport alarmReport) {
    super(alarmReport);
  }

  /**
   * Fills this object from the current row and returns it, so findAll can chain it on a new
   * instance. A missing or unparsable uuid becomes null, and rawUpdate generates one before
   * saving. A missing or unparsable nest falls back to the configured nest.
   */
  private AlarmReport construct(ResultSet rs) throws SQLException {
    id = rs.getLong("id");
    type = rs.getInt("type");
    description = rs.getString("description");
    watcherId = rs.getLong("id_watcher");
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
    return this;
  }

  /**
   * Returns an empty list when the table has no rows.
   */
  public static List<AlarmReport> findAll() throws SQLException {
    List<AlarmReport> ret = new ArrayList<>();
    try (Statement st = DB.connect("data").createStatement()) {
      ResultSet rs = st.executeQuery(SELECT_ALL);
      while (rs.next()) {
        ret.add(new AlarmReport().construct(rs));
      }
    }
    return ret;
  }

  /**
   * Unlike rawUpdate, this always overwrites nest with the local setting and updated with the
   * current time before writing.
   */
  @Override
  public Object update() throws  SQLException {
    nest = Settings.getInstance().getNest();
    updated = AtomTime.currentTime();
    return rawUpdate();
  }

  /**
   * rawUpdate keeps the existing nest and timestamp. It only fills uuid, nest and updated when
   * they are null, because uuid.toString() and nest.toString() below would throw on null.
   */
  @Override
  public IAlarmReport rawUpdate() throws SQLException {
    if (uuid == null) {
      uuid = GuardFactory.getInstance().createUuid();
    }
    if (nest == null) {
      nest = Settings.getInstance().getNest();
      updated = AtomTime.currentTime();
    }
    // An id of 0 or more updates that row. A negative id inserts a new row.
    try (PreparedStatement ps = DB.connect("data").prepareStatement(
            (id >= 0)
                    ? UPDATE
                    : INSERT)) {
      ps.setInt(1, type);
      ps.setString(2, description);
      ps.setLong(3, watcherId);
      ps.setInt(4, status);
      ps.setString(5, uuid.toString());
      ps.setString(6, nest.toString());
      // Parameters 1 to 7 follow the column order shared by UPDATE and INSERT. Only UPDATE has
      // parameter 8, the WHERE id.
      ps.setTimestamp(7, updated);
      if (id >= 0) {
        ps.setLong(8, id);
        ps.executeUpdate();
      } else {
        // INSERT ... RETURNING id yields a result row, so executeQuery is used here and the
        // generated key replaces id. If no row comes back, id stays negative.
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          id = rs.getLong(1);
        }
      }
    }
    return this;
  }

  /**
   * The deleted flag is set before the statement runs, so it stays set even if the DELETE throws.
   * Returns the id that was removed.
   */
  @Override
  public Object delete() throws SQLException {
    setDeleted(true);
    try (PreparedStatement ps = DB.connect("data").prepareStatement(DELETE)) {
      ps.setLong(1, id);
      ps.execute();
    }
    return id;
  }

  /**
   * The descriptor key is "report_" plus the id, so id 7 gives "report_7". Any reflection or IO
   * failure returns null, which callers must handle.
   */
  @Override
  public ConfigDescriptor getConfig() {
    try {
      return ConfigDescriptor.getConfig(this.toString(), "report_" + id, this.getClass(), this, true);
    } catch (IllegalArgumentException | IllegalAccessException | IOException ex) {
      return null;
    }
  }

  @Override
  public void setConfig(ConfigDescriptor config) {
    ConfigDescriptor.setConfig(config, this.getClass(), this);
  }

}
