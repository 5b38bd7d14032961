/*
 * Stores a watcher's phone number in the watcher_phones table, using the phone string rather than
 * the row id as the identity when saving and deleting. list reads one watcher's phones through
 * construct, update looks the number up before choosing between UPDATE and INSERT, and delete
 * removes every row holding that number. Objects built from a row, or from an id and a number,
 * start with active set to false. getConfig exposes the fields through ConfigDescriptor without
 * simNumber.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IWatcherPhone;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.PhonePrototype;
import smpo.server.toolbox.DB;

public class WatcherPhone extends PhonePrototype implements IConfigurable, IDBObject, IWatcherPhone
{

    /**
     * Id of the owning watcher; it stays -1 until set by a constructor, the setter or a loaded
     * row.
     */
    protected long watcherID = -1;

    public WatcherPhone()
    {
    }

    public WatcherPhone(long id, String num)
    {
        super(num);
        watcherID = id;
        active = false;
    }

    public WatcherPhone(byte[] packet, int offset)
    {
        super(packet, offset);
    }

    public long getWatcherId()
    {
        return watcherID;
    }

    public void setWatcherId(long watcherID)
    {
        this.watcherID = watcherID;
    }

    @Override
    public ConfigDescriptor getConfig()
    {
        try
        {
            // Builds a descriptor titled by toString() under the "phone_record" kind, then drops
            // simNumber so that field is neither shown nor set through config. Any reflection or
            // I/O failure returns null, so callers must check for it.
            ConfigDescriptor c = ConfigDescriptor.getConfig(toString(), "phone_record", this.getClass(), this, true);
            c.remove("simNumber");
            return c;
        } catch (IllegalArgumentException | IOException | IllegalAccessException ex)
        {
            return null;
        }

    }

    @Override
    public void setConfig(ConfigDescriptor config) throws Exception
    {
        ConfigDescriptor.setConfig(config, this.getClass(), this);
    }

    /**
     * Reads only id, phone and watcher_id; active is not taken from the row and is reset to false
     * on every load.
     */
    private WatcherPhone construct(ResultSet rs) throws SQLException
    {
        this.phoneID = rs.getLong("id");
        this.phone = rs.getString("phone");
        this.watcherID = rs.getLong("watcher_id");
        active = false;
        return this;
    }

    /**
     * The argument is matched against watcher_id, and only rows with a negative sim_number are
     * returned, sorted by the phone text; an empty list comes back when nothing matches.
     */
    public static List<IPhone> list(long companyID) throws SQLException
    {
        List<IPhone> ret = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement())
        {
            ResultSet rs = st.executeQuery("SELECT * FROM watcher_phones WHERE watcher_id = " + companyID + " AND sim_number < 0 ORDER BY phone");
            while (rs.next())
            {
                ret.add(new WatcherPhone().construct(rs));
            }
        }
        return ret;
    }

    @Override
    public Object update() throws SQLException
    {
        // phoneID is cleared so that only the lookup by number decides the branch. A number
        // already stored under any watcher is updated, which moves it to this watcher. For
        // example, "123" stored as row 7 for watcher 2 and saved here with watcherID 5 makes row 7
        // belong to watcher 5.
        this.phoneID = -1;
        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT id FROM watcher_phones WHERE phone = ?"))
        {
            ps.setString(1, this.phone);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                this.phoneID = rs.getLong("id");
            }
            try (PreparedStatement pss = DB.connect("data").prepareStatement(
                    (this.phoneID >= 0) ? "UPDATE watcher_phones SET watcher_id = ?, phone = ? WHERE id = ?"
                            : "INSERT INTO watcher_phones (watcher_id, phone) VALUES (?,?) RETURNING id"))
            {
                pss.setLong(1, this.watcherID);
                pss.setString(2, this.phone);
                if (this.phoneID >= 0)
                {
                    pss.setLong(3, this.phoneID);
                    pss.executeUpdate();
                } else
                {
                    // The INSERT's RETURNING id is read with executeQuery, reusing the rs variable
                    // from the lookup.
                    rs = pss.executeQuery();
                    if (rs.next())
                    {
                        this.phoneID = rs.getLong(1);
                    }
                }
            }
        }
        // Returns the number rather than the row id, because the number is the key that delete
        // also uses.
        return this.phone;
    }

    @Override
    public Object delete() throws SQLException
    {
        // Removes the number's rows whichever watcher they belong to.
        try (PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM watcher_phones WHERE phone = ?"))
        {
            ps.setString(1, this.phone);
            ps.executeUpdate();
        }
        return this.phone;
    }

}
