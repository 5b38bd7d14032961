/*
 * Holds one PGobject with a fixed PostgreSQL type name, so string values can be handed to JDBC as
 * that type.
 */
package smpo.server.toolbox;

import java.sql.SQLException;

import org.postgresql.util.PGobject;

public class PGType {

    PGobject pgObject = new PGobject();

    public PGType(String type) {
        // Set the PostgreSQL type name
        pgObject.setType(type);
    }

    /**
     * Returns the same PGobject on every call, so an object returned earlier shows the latest
     * value set.
     */
    public PGobject value(String val) throws SQLException {
        // Set value
        pgObject.setValue(val);
        return pgObject;
    }
    
}
