/*
 * Reads category rows, each with an id and a category_name, from the categories table into
 * CategoryPrototype objects. Rows load either singly by id or all together ordered by id, and both
 * paths go through construct. update and delete always throw UnsupportedOperationException, so
 * categories cannot be changed through this class.
 */
package smpo.server.primitives;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.exceptions.CategoryNotFoundException;
import smpo.common.interfaces.ICategory;
import smpo.common.prototypes.CategoryPrototype;
import smpo.server.toolbox.DB;

public class Category extends CategoryPrototype {

    public Category() {
        super();
    }

    public Category(byte[] packet, int startIndex) {
        super(packet, startIndex);
    }

    public Category(String name) {
        super(name);
    }

    /**
     * Reads the current row only, so the caller must have called rs.next(). It returns this for
     * chaining.
     */
    public Category construct(ResultSet rs) throws SQLException {
        this.categoryID = rs.getLong("id");
        this.name = rs.getString("category_name");
        return this;
    }

    /**
     * Throws CategoryNotFoundException when no row has this id.
     */
    public Category(long id) throws SQLException, CategoryNotFoundException {
        try (Statement st = DB.connect("data").createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT * FROM categories WHERE id = " + id)) {
                if (rs.next()) construct(rs);
                else throw new CategoryNotFoundException();
            }
        }
    }

    /**
     * The result is typed as ICategory so it can serve interface-level callers. An empty table
     * gives an empty list.
     */
    public static List<ICategory> list() throws SQLException {
        List<ICategory> list = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT * FROM categories ORDER BY id")) {
                while (rs.next()) list.add(new Category().construct(rs));
            }
        }
        return list;
    }

    public Object update() {
        throw new UnsupportedOperationException("Category update");
    }

    public Object delete() {
        throw new UnsupportedOperationException("Category delete");
    }
}
