/*
 * Persistence pair whose update and delete each return an Object and may throw SQLException.
 */
package smpo.common.interfaces;

import java.sql.SQLException;

public interface IDBObject {

  public Object update() throws SQLException;

  public Object delete() throws SQLException;

}
