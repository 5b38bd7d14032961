/*
 * Generic contract for records carrying an update Timestamp, a nest UUID and their own UUID.
 * Setters are typed to return T, and rawUpdate returns T or throws SQLException.
 */
package smpo.common.interfaces;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

public interface INested<T>
{
    Timestamp getUpdated();

    UUID getNest();

    UUID getUuid();

    T setUpdated(Timestamp _updated);

    T setNest(UUID _nest);

    T setUuid(UUID _uuid);

    T rawUpdate() throws SQLException;
}
