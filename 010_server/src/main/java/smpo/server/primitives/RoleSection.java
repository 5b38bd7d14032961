/*
 * Maps one row of the "roles_section" table (id and name) to an object. The id constructor loads
 * the row, update renames an existing section or inserts a new one and stores the generated key,
 * and delete removes the row by id.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import smpo.common.exceptions.PermissionNotFoundException;
import smpo.common.interfaces.IDBObject;
import smpo.server.toolbox.DB;

public class RoleSection implements IDBObject {
    /**
     * -1 marks a section not yet stored, so update inserts it.
     */
    long id = -1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    String name = "";

    public RoleSection construct(ResultSet rs) throws SQLException {
        id = rs.getLong("id");
        name = rs.getString("name");
        return this;
    }

    /**
     * A missing row is reported as PermissionNotFoundException.
     */
    public RoleSection(long id) throws SQLException, PermissionNotFoundException {
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM roles_section WHERE id = " + id);
            if (!rs.next()) {
                throw new PermissionNotFoundException();
            }
            construct(rs);
        }
    }

    @Override
    public Object update() throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(id >= 0
                ? "UPDATE roles_section SET name = ? WHERE id = ?"
                : "INSERT INTO roles_section (name) VALUES (?) RETURNING id")) {
            ps.setString(1, name);
            if (id >= 0) {
                ps.setLong(2, id);
                ps.executeUpdate();
            } else {
                // The INSERT ... RETURNING id produces a result set, so executeQuery is used and
                // the new key replaces -1.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    id = rs.getLong(1);
                }
            }
        }
        // Returns the id, which after an insert is the newly generated key.
        return id;
    }

    @Override
    public Object delete() throws SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate("DELETE FROM roles_section WHERE id = " + id);
        }
        return id;
    }
}
