/*
 * Reads the responsibles_objects link table, where each row ties a responsible to an object with a
 * position id. Lombok @Data generates the accessors, equals, hashCode and toString. findAll groups
 * all rows by responsible id, and findByResponsibleId returns one responsible's rows. Both build
 * instances through the private construct helper.
 */
package smpo.server.primitives.responsible;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import smpo.server.toolbox.DB;

@Data
public class ResponsibleObject
{

    /**
     * The defaults of -1 and 0 remain only on instances that construct has not filled from a row.
     */
    private long responsibleId = -1;
    private long objectId = -1;
    private int positionId = 0;

    /**
     * Copies the three columns of the current row and returns this; the caller must have called
     * next() first.
     */
    private ResponsibleObject construct(ResultSet rs) throws SQLException
    {
        this.responsibleId = rs.getLong("id_responsible");
        this.objectId = rs.getLong("id_object");
        this.positionId = rs.getInt("id_position_object");
        return this;
    }

    /**
     * Each responsible's list is created on its first row by putIfAbsent and extended by get;
     * responsibles without rows have no key. The lists held in the ConcurrentHashMap are plain
     * ArrayLists.
     */
    public static Map<Long, List<ResponsibleObject>> findAll() throws SQLException
    {
        Map<Long, List<ResponsibleObject>> map = new ConcurrentHashMap();
        try (Statement st = DB.connect("data").createStatement())
        {
            ResultSet rs = st.executeQuery("SELECT * FROM responsibles_objects");
            while (rs.next())
            {
                final ResponsibleObject ro = new ResponsibleObject().construct(rs);
                final long responsibleId = ro.getResponsibleId();
                map.putIfAbsent(responsibleId, new ArrayList<>());
                map.get(responsibleId).add(ro);
            }
        }
        return map;
    }

    /**
     * Binds the id as a parameter and returns an empty list when the responsible has no object
     * rows.
     */
    public static List<ResponsibleObject> findByResponsibleId(final long responsibleId) throws SQLException
    {
        final List<ResponsibleObject> result = new ArrayList();
        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM responsibles_objects "
                + " WHERE id_responsible = ?");)
        {
            ps.setLong(1, responsibleId);
            final ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                result.add(new ResponsibleObject().construct(rs));
            }
        }
        return result;
    }

}
