/*
 * Reads phone types from types_phone, one row by id through the id constructor or all rows ordered
 * by id through list. Only the id and the type_name column, which fills the description, are
 * mapped.
 */
package smpo.server.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.exceptions.DescriptorNotFoundException;
import smpo.common.primitives.Descriptor;
import smpo.server.toolbox.DB;

public class PhoneType extends Descriptor {

  public PhoneType() {
  }

  /**
   * Sets only the description and the image "?", without touching the database.
   */
  public PhoneType(String description) {
    this.description = description;
    this.image = "?";
  }

  private PhoneType construct(ResultSet rs) throws SQLException {
    this.id = rs.getLong("id");
    this.description = rs.getString("type_name");
    return this;
  }

  /**
   * Throws DescriptorNotFoundException when no row has this id, so no half-filled object is
   * returned.
   */
  public PhoneType(long id) throws DescriptorNotFoundException, SQLException {
    try (Statement st = DB.connect("data").createStatement()) {
      ResultSet rs = st.executeQuery("SELECT * FROM types_phone WHERE id = " + id);
      if (!rs.next()) {
        throw new DescriptorNotFoundException();
      }
      construct(rs);
    }
  }

  public static List<PhoneType> list() throws SQLException {
    List<PhoneType> ret = new ArrayList<>();
    try (Statement st = DB.connect("data").createStatement()) {
      ResultSet rs = st.executeQuery("SELECT * FROM types_phone ORDER BY id");
      while (rs.next()) {
        ret.add(new PhoneType().construct(rs));
      }
    }
    return ret;
  }
}
