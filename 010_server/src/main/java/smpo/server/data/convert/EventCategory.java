/*
 * Loads every row of event_categories, ordered by id, into EventCategory objects;
 * EventConverter.init then indexes them by id.
 */
package smpo.server.data.convert;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import smpo.common.prototypes.EventCategoryPrototype;
import smpo.server.toolbox.DB;

public class EventCategory extends EventCategoryPrototype {

    /**
     * Fills this instance from the current ResultSet row and returns it, so list can create and
     * populate an object in one expression; the caller must already have advanced the cursor.
     */
    private EventCategory construct(ResultSet rs) throws SQLException {
        this.id = rs.getLong("id");
        this.description = rs.getString("description");
        this.color = rs.getString("color");
        this.bgColor = rs.getString("bgcolor");
        this.image = rs.getString("image");
        return this;
    }

    public static List<EventCategory> list() throws SQLException {

        var list = new ArrayList<EventCategory>();
        try (var ps = DB.connect("data").
                prepareStatement("SELECT * FROM event_categories ORDER BY id")) {
            var rs = ps.executeQuery();
            // An empty table yields an empty list, never null.
            while (rs.next()) {
                list.add(new EventCategory().construct(rs));
            }
        }
        return list;
    }

}
