/*
 * Reads group conditions from conditions_gz, each with an id, image, description, color, priority
 * and comment. list returns every row ordered by id, each mapped through construct.
 */
package smpo.server.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.primitives.Descriptor;
import smpo.server.toolbox.DB;

public class GroupCondition extends Descriptor {
  
  public GroupCondition() {
  }
  
  /**
   * Sets only the description and the default image "group-white.png"; id, color, priority and
   * comment keep their defaults.
   */
  public GroupCondition(String description) {
    this.description = description;
    this.image = "group-white.png";
  }
  
  private GroupCondition construct(ResultSet rs) throws SQLException {
    id = rs.getLong("id");
    image = rs.getString("image");
    description = rs.getString("description");
    color = rs.getString("color");
    priority = rs.getInt("priority");
    comment = rs.getString("comment");
    return this;
  }

  public static List<GroupCondition> list() throws SQLException {
    List<GroupCondition> ret = new ArrayList<>();
    try (Statement st = DB.connect("data").createStatement()) {
      ResultSet rs = st.executeQuery("SELECT * FROM conditions_gz ORDER BY id");
      while (rs.next()) {
        ret.add(new GroupCondition().construct(rs));
      }
    }
    return ret;
  }
}
