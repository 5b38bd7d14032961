/*
 * Maps rows of types_device to device types. Rows reach construct either through the id
 * constructor (one row) or through list (all rows). update inserts or updates the row depending on
 * the sign of id and returns the id. delete removes the row by id.
 */
package smpo.server.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.exceptions.DescriptorNotFoundException;
import smpo.common.interfaces.IDBObject;
import smpo.common.prototypes.DeviceTypePrototype;
import smpo.server.toolbox.DB;

public class DeviceType extends DeviceTypePrototype implements IDBObject {

  public DeviceType() {
  }

  public DeviceType(byte[] packet, int offset) {
    super(packet, offset);
  }

  /**
   * Sets only the Russian name; every other field keeps its default.
   */
  public DeviceType(String description) {
    this.nameRus = description;
  }

  /**
   * Column and field names differ here: group_count fills sectionCount and rus_nicname fills
   * nickNameRus.
   */
  private DeviceType construct(ResultSet rs) throws SQLException {
    id = rs.getLong("id");
    nameEng = rs.getString("eng_name");
    nameRus = rs.getString("rus_name");
    nickNameRus = rs.getString("rus_nicname");
    slotCount = rs.getInt("slot_count");
    sectionCount = rs.getInt("group_count");
    sensorCount = rs.getInt("sensor_count");
    simCount = rs.getInt("sim_count");
    return this;
  }

  /**
   * Throws DescriptorNotFoundException when no row has this id, so no half-filled object is
   * returned.
   */
  public DeviceType(long id) throws DescriptorNotFoundException, SQLException {
    try (Statement st = DB.connect("data").createStatement()) {
      ResultSet rs = st.executeQuery("SELECT * FROM types_device WHERE id = " + id);
      if (!rs.next()) {
        throw new DescriptorNotFoundException();
      }
      construct(rs);
    }
  }

  public static List<DeviceType> list() throws SQLException {
    List<DeviceType> ret = new ArrayList<>();
    try (Statement st = DB.connect("data").createStatement()) {
      // Sorted by English name, with the Russian name breaking ties.
      ResultSet rs = st.executeQuery("SELECT * FROM types_device ORDER BY eng_name, rus_name");
      while (rs.next()) {
        ret.add(new DeviceType().construct(rs));
      }
    }
    return ret;
  }

  /**
   * The match is exact and case-sensitive. For example, with nameEng "X", passing "X" returns
   * nameRus and any other string returns "". A null type throws NullPointerException.
   */
  public String getRusName(String type) throws SQLException {
    if (type.equals(nameEng)) {
      return nameRus;
    } else {
      return "";
    }
  }

  /**
   * A non-negative id updates that row; a negative id inserts one and takes the generated id from
   * RETURNING. The return value is the id in both cases.
   */
  @Override
  public Object update() throws SQLException {
    try (PreparedStatement ps = DB.connect("data").prepareStatement(
            (id >= 0)
                    ? "UPDATE types_device SET eng_name = ?, rus_name = ?, rus_nicname = ?, slot_count = ?, group_count = ?, sensor_count = ?, sim_count = ? WHERE id = ?"
                    : "INSERT INTO types_device (eng_name, rus_name, rus_nicname, slot_count, group_count, sensor_count, sim_count) VALUES (?,?,?,?,?,?,?) RETURNING id")) {
      ps.setString(1, nameEng);
      ps.setString(2, nameRus);
      ps.setString(3, nickNameRus);
      ps.setInt(4, slotCount);
      ps.setInt(5, sectionCount);
      ps.setInt(6, sensorCount);
      ps.setInt(7, simCount);
      if (id >= 0) {
        ps.setLong(8, id);
        ps.executeUpdate();
      } else {
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          id = rs.getLong(1);
        }
      }
    }
    return id;
  }

  /**
   * Only the row is removed; the fields of this object stay as they were.
   */
  @Override
  public Object delete() throws SQLException {
    try (Statement st = DB.connect("data").createStatement()) {
      st.executeUpdate("DELETE FROM types_device WHERE id = " + id);
    }
    return id;
  }

  /**
   * A null name prints as "null", as in "null: ...".
   */
  @Override
  public String toString() {
    return nameEng + ": " + nameRus;
  }

}
