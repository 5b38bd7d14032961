/*
 * Reads the responsibles_contracts link table, where each row ties a responsible to a contract
 * with a position id. Lombok @Data generates the accessors, equals, hashCode and toString. findAll
 * groups every row by responsible id, and findByResponsibleId returns one responsible's rows. Both
 * fill their instances through the private construct helper.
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
public class ResponsibleContract
{

    private long responsibleId;
    private long contractId;
    private int positionId;

    /**
     * Fills the three fields from the current row and returns this for chaining; the cursor must
     * already be on a row.
     */
    private ResponsibleContract construct(ResultSet rs) throws SQLException
    {
        this.responsibleId = rs.getLong("id_responsible");
        this.contractId = rs.getLong("id_contract");
        this.positionId = rs.getInt("id_position_contract");
        return this;
    }

    /**
     * putIfAbsent followed by get creates each responsible's list on its first row and appends
     * later rows to it. Responsibles without rows are simply absent from the map. The map is a
     * ConcurrentHashMap, but the lists inside are plain ArrayLists.
     */
    public static Map<Long, List<ResponsibleContract>> findAll() throws SQLException
    {
        Map<Long, List<ResponsibleContract>> map = new ConcurrentHashMap();
        try (Statement st = DB.connect("data").createStatement())
        {
            ResultSet rs = st.executeQuery("SELECT * FROM responsibles_contracts");
            while (rs.next())
            {
                final ResponsibleContract ro = new ResponsibleContract().construct(rs);
                final long responsibleId = ro.getResponsibleId();
                map.putIfAbsent(responsibleId, new ArrayList<>());
                map.get(responsibleId).add(ro);
            }
        }
        return map;
    }

    /**
     * Uses a bound parameter; a responsible with no contracts yields an empty list.
     */
    public static List<ResponsibleContract> findByResponsibleId(final long responsibleId) throws SQLException
    {
        final List<ResponsibleContract> result = new ArrayList();
        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM responsibles_contracts "
                + " WHERE id_responsible = ?");)
        {
            ps.setLong(1, responsibleId);
            final ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                result.add(new ResponsibleContract().construct(rs));
            }
        }
        return result;
    }

}
