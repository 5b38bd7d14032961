/*
 * Holds equipment types read from types_equipment, each with an id and a description taken from
 * the equipment column. The static list method returns all rows ordered by id, each filled through
 * construct.
 */
package smpo.server.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.primitives.Descriptor;
import smpo.server.toolbox.DB;

public class EquipmentType extends Descriptor {

  public EquipmentType() {
  }

  /**
   * Builds an instance directly, without touching the database.
   */
  public EquipmentType(long id, String description) {
    this.id = id;
    this.description = description;
  }

  private EquipmentType construct(ResultSet rs) throws SQLException {
    this.id = rs.getLong("id");
    this.description = rs.getString("equipment");
    return this;
  }

  public static List<EquipmentType> list() throws SQLException {
    List<EquipmentType> ret = new ArrayList<>();
    try (Statement st = DB.connect("data").createStatement()) {
      ResultSet rs = st.executeQuery("SELECT * FROM types_equipment ORDER BY id");
      while (rs.next()) {
        ret.add(new EquipmentType().construct(rs));
      }
    }
    return ret;
  }

}
