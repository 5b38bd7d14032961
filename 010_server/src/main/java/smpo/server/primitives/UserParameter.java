/*
 * Stores user parameters in the user_params table, each row tied to its owner through id_parent.
 * Rows become objects only through the private construct, which both the id-loading constructor
 * and list call. update and delete work from the id held in the object, inserting while it is
 * negative and keeping the generated key afterwards. getConfig and setConfig hand the object to
 * ConfigDescriptor for configuration exchange.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IParameter;
import smpo.common.interfaces.IUserParameter;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.ParameterPrototype;
import smpo.server.toolbox.DB;

public class UserParameter
        extends ParameterPrototype
        implements IUserParameter, IDBObject, IConfigurable {

    public UserParameter() {
        super();
    }

    public UserParameter(byte[] packet, int offset) {
        super(packet, offset);
    }

    public UserParameter(String key, Object val) {
        super(key, val);
    }

    /**
     * Sets each field from the current row through the inherited setters and returns this so list
     * can add the result directly; the cursor must already be on a row.
     */
    private UserParameter construct(ResultSet rs) throws SQLException {
        setId(rs.getLong("id"));
        setParentID(rs.getLong("id_parent"));
        setName(rs.getString("name"));
        setDescription(rs.getString("description"));
        setType(rs.getString("type"));
        setValue(rs.getString("value"));
        return this;
    }

    /**
     * Loads one parameter by primary key and throws ParameterNotFoundException when no row
     * matches, instead of leaving an empty object.
     */
    public UserParameter(long id) throws ParameterNotFoundException, SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM user_params WHERE id = " + id);
            if (rs.next()) {
                construct(rs);
            } else
                throw new ParameterNotFoundException();
        }
    }

    /**
     * Returns all parameters whose id_parent is userID, in ascending id order, typed as
     * IParameter; an owner with no parameters gives an empty list.
     */
    public static List<IParameter> list(long userID) throws SQLException {
        List<IParameter> ret = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM user_params WHERE id_parent = " + userID + " ORDER BY id");
            while (rs.next()) {
                ret.add(
                        new UserParameter().construct(rs)
                );
            }
        }
        return (ret);
    }

    @Override
    public Object update()
            throws SQLException {
        // Both texts bind the same five values at indexes 1 to 5 in the same column order, so one
        // set of bindings serves either; only UPDATE adds the id at index 6. After an insert, the
        // RETURNING row supplies the new id, which is also the value returned.
        try (PreparedStatement ps = DB.connect("data")
                .prepareStatement((id >= 0)
                        ? "UPDATE user_params SET " +
                        "id_parent = ?, " +
                        "name = ?, " +
                        "type = ?, " +
                        "value = ?, " +
                        "description = ? " +
                        "WHERE id = ?"

                        : "INSERT INTO user_params (" +
                        "id_parent, " +
                        "name, " +
                        "type, " +
                        "value, " +
                        "description" +
                        ") VALUES (?,?,?,?,?) " +
                        "RETURNING id"
                )
        ) {
            {
                ps.setLong(1, parentID);
                ps.setString(2, name);
                ps.setString(3, type);
                ps.setString(4, value);
                ps.setString(5, description);
                if (id >= 0) {
                    ps.setLong(6, id);
                    ps.executeUpdate();
                } else {
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        id = rs.getLong(1);
                    }
                }
            }
        }
        return id;
    }

    @Override
    public Object delete()
            throws SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate(
                    "DELETE FROM user_params WHERE id = " + id);
        }
        return id;
    }

    @Override
    public String toString(){
        // Renders as name, a colon and the value: name timeout with value 30 gives timeout: 30.
        return name+": "+value;
    }

    @Override
    public ConfigDescriptor getConfig() {
        return new ConfigDescriptor(this);
    }

    @Override
    public void setConfig(ConfigDescriptor config) throws Exception{
        // Passes the incoming descriptor, this object's runtime class and the object itself to
        // ConfigDescriptor.setConfig; any exception it throws propagates, as the throws clause
        // allows.
        ConfigDescriptor.setConfig(config, getClass(), this);
    }

}
