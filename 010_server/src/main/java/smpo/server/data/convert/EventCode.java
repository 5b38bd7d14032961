/*
 * Reads all event codes, each joined with an optional etsfd_codes row, into EventCode objects that
 * EventConverter.init indexes by id.
 */
package smpo.server.data.convert;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import smpo.common.interfaces.IPackable;
import smpo.common.prototypes.EventCodePrototype;
import smpo.server.toolbox.DB;

public class EventCode extends EventCodePrototype implements IPackable {

    private EventCode construct(ResultSet rs) throws SQLException {
        this.id = rs.getLong("id");
        this.description = rs.getString("description");
        // The message column is parsed as the category id; a null or non-numeric value throws
        // NumberFormatException, which list does not catch, so one such row aborts the whole load.
        this.categoryID = Long.parseLong(rs.getString("message"));
        this.extDescription = rs.getString("ext_description");
        return this;
    }

    public static List<EventCode> list() throws SQLException {

        List<EventCode> list = new ArrayList<>();
        // The LEFT JOIN keeps codes that have no etsfd_codes row, and COALESCE then falls back to
        // the code's own description. Rows come sorted by message (the category) and then by
        // description.
        try (PreparedStatement ps = DB.connect("data").
                prepareStatement("SELECT event_codes.*, COALESCE(etsfd_codes.message_engineer,description) AS ext_description FROM "
                        + "event_codes LEFT JOIN etsfd_codes ON etsfd_codes.id = event_codes.id ORDER BY message, description")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new EventCode().construct(rs));
            }
        }
        return list;
    }
}
