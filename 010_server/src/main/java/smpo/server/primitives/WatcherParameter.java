/*
 * Maps rows of the watcher_params table in the "data" database onto a parameter object and adds
 * loading, listing, saving and deleting to the inherited parameter fields. Rows are turned into
 * objects by the private construct helper, which both the id-loading constructor and the static
 * list by parent use. update picks INSERT or UPDATE from the sign of id, and delete removes by id.
 * Config reading and writing are handed to ConfigDescriptor with this object as the target.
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
import smpo.common.interfaces.IWatcherParameter;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.ParameterPrototype;
import smpo.server.toolbox.DB;

public class WatcherParameter extends ParameterPrototype implements IWatcherParameter, IDBObject, IConfigurable
{

    public WatcherParameter()
    {
    }

    public WatcherParameter(byte[] packet, int offset)
    {
        super(packet, offset);
    }

    public WatcherParameter(String key, Object val)
    {
        super(key, val);
    }

    /**
     * Copies the six columns of the current row into the inherited fields and returns this, so it
     * can be chained after new WatcherParameter(); the caller must already have moved the cursor
     * onto a row with next().
     */
    private WatcherParameter construct(ResultSet rs) throws SQLException
    {
        this.setId(rs.getLong("id"));
        this.setParentID(rs.getLong("id_parent"));
        this.setName(rs.getString("name"));
        this.setDescription(rs.getString("description"));
        this.setType(rs.getString("type"));
        this.setValue(rs.getString("value"));
        return this;
    }

    /**
     * Loads one row by primary key; when no row matches, ParameterNotFoundException is thrown
     * rather than leaving an object with default fields, and the statement is closed by
     * try-with-resources either way.
     */
    public WatcherParameter(long id) throws ParameterNotFoundException, SQLException
    {
        try (Statement st = DB.connect("data").createStatement())
        {
            ResultSet rs = st.executeQuery("SELECT * FROM watcher_params WHERE id = " + id);
            if (rs.next())
            {
                construct(rs);
            } else
            {
                throw new ParameterNotFoundException();
            }
        }
    }

    /**
     * Collects every parameter whose id_parent equals watcherID, ordered by id; a watcher with no
     * parameters yields an empty list, not null.
     */
    public static List<IParameter> list(long watcherID) throws SQLException
    {
        List<IParameter> ret = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement())
        {
            ResultSet rs = st.executeQuery("SELECT * FROM watcher_params WHERE id_parent = " + watcherID + " ORDER BY id");
            while (rs.next())
            {
                ret.add(new WatcherParameter().construct(rs));
            }
        }
        return ret;
    }

    @Override
    public Object update() throws SQLException
    {
        // A non-negative id selects an UPDATE of that row, and a negative id selects an INSERT
        // whose generated key comes back through RETURNING id. The first five placeholders sit in
        // the same order in both statements, so they are bound once before the branch.
        try (PreparedStatement ps = DB.connect("data").prepareStatement((this.id >= 0)
                ? "UPDATE watcher_params SET id_parent = ?, name = ?, type = ?, value = ?, description = ? WHERE id = ?"
                : "INSERT INTO watcher_params (id_parent, name, type, value, description) VALUES (?,?,?,?,?) RETURNING id"))
        {
            ps.setLong(1, this.parentID);
            ps.setString(2, this.name);
            ps.setString(3, this.type);
            ps.setString(4, this.value);
            ps.setString(5, this.description);
            if (this.id >= 0)
            {
                ps.setLong(6, this.id);
                ps.executeUpdate();
            } else
            {
                // INSERT ... RETURNING produces a result set, so it runs through executeQuery;
                // executeUpdate would give no access to the new key.
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                {
                    this.id = rs.getLong(1);
                }
            }
        }
        // For example, an object with id -1 that is inserted comes back with the new key, say 42;
        // if the insert returns no row, id stays -1.
        return this.id;
    }

    @Override
    public Object delete() throws SQLException
    {
        try (Statement st = DB.connect("data").createStatement())
        {
            st.executeUpdate("DELETE FROM watcher_params WHERE id = " + this.id);
        }
        return this.id;
    }

    @Override
    public String toString()
    {
        // Produces "name: value", for example "timeout: 30".
        return this.name + ": " + this.value;
    }

    @Override
    public ConfigDescriptor getConfig()
    {
        return new ConfigDescriptor(this);
    }

    @Override
    public void setConfig(ConfigDescriptor config) throws Exception
    {
        ConfigDescriptor.setConfig(config, this.getClass(), this);
    }

}
