/*
 * Reads object conditions from conditions_object, one row by id through the id constructor or all
 * rows by id through list, both mapped by construct. clone builds an independent copy through
 * setters.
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

public class ObjectCondition extends Descriptor {

  public ObjectCondition() {
  }

  /**
   * Sets only the description and the default image "one-white.png".
   */
  public ObjectCondition(String description) {
    this.description = description;
    this.image = "one-white.png";
  }

  private ObjectCondition construct(ResultSet rs) throws SQLException {
    id = rs.getLong("id");
    image = rs.getString("image");
    description = rs.getString("description");
    color = rs.getString("color");
    priority = rs.getInt("priority");
    comment = rs.getString("comment");
    return this;
  }

  /**
   * Throws DescriptorNotFoundException when no row has this id, so no half-filled object is
   * returned.
   */
  public ObjectCondition(long id) throws DescriptorNotFoundException, SQLException {
    try (Statement st = DB.connect("data").createStatement()) {
      ResultSet rs = st.executeQuery("SELECT * FROM conditions_object WHERE id = " + id);
      if (!rs.next()) {
        throw new DescriptorNotFoundException();
      }
      construct(rs);
    }
  }

  public static List<ObjectCondition> list() throws SQLException {
    List<ObjectCondition> ret = new ArrayList<>();
    try (Statement st = DB.connect("data").createStatement()) {
      ResultSet rs = st.executeQuery("SELECT * FROM conditions_object ORDER BY id");
      while (rs.next()) {
        ret.add(new ObjectCondition().construct(rs));
      }
    }
    return ret;
  }
  
  @Override
  public Object clone() {
    ObjectCondition c = new ObjectCondition();
    c.setColor(color);
    c.setComment(comment);
    c.setDescription(description);
    c.setId(id);
    c.setImage(image);
    c.setPriority(priority);
    return c;
  }
}
