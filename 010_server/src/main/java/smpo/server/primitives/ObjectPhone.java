/*
 * Represents one phone number attached to an object and keeps it in the object_phones table. A row
 * is identified by the pair of phone text and objectID, not by phoneID: update looks the pair up
 * and then either updates that row or inserts a new one, and delete removes rows by the same pair.
 * list reads the phones of one object through construct. getConfig and setConfig expose the fields
 * to ConfigDescriptor by reflection.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IObjectPhone;
import smpo.common.interfaces.IPhone;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.PhonePrototype;
import smpo.server.toolbox.DB;

public class ObjectPhone extends PhonePrototype implements Serializable, IObjectPhone, IConfigurable, IDBObject {

    /**
     * A value of -1 means the phone is not yet attached to any object.
     */
    protected long objectID = -1;

    public ObjectPhone() {
        super();
    }

    public ObjectPhone(String num) {
        super(num);
    }

    public ObjectPhone(long id, String num) {
        super(num);
        this.objectID = id;
    }

    public ObjectPhone(byte[] packet, int offset) {
        super(packet, offset);
    }

    public long getObjectID() {
        return objectID;
    }

    public void setObjectID(long objectID) {
        this.objectID = objectID;
    }

    /**
     * Two phones are equal only when both the number text and the owning object match.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ObjectPhone) {
            return (phone.equals(((ObjectPhone) o).phone) && objectID == ((ObjectPhone) o).objectID);
        } else {
            return false;
        }
    }

    /**
     * The hash uses only objectID, so equal phones always hash alike, and all phones of one object
     * share a hash value.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 47 * hash + (int) (this.objectID ^ (this.objectID >>> 32));
        return hash;
    }

    /**
     * Builds a descriptor of the fields under the phone_record name, minus the active and
     * simNumber entries; any reflection or IO failure yields null.
     */
    public ConfigDescriptor getConfig() {
        try {
            ConfigDescriptor c = ConfigDescriptor.getConfig(toString(), "phone_record", this.getClass(), this, true);
            c.remove("active");
            c.remove("simNumber");
            return c;
        } catch (IllegalArgumentException | IOException | IllegalAccessException ex) {
            return null;
        }
    }

    public void setConfig(ConfigDescriptor config) throws Exception {
        ConfigDescriptor.setConfig(config, this.getClass(), this);
    }

    /**
     * Maps one object_phones row onto the fields and returns this, so a new instance can be filled
     * and added in one expression.
     */
    private ObjectPhone construct(ResultSet rs) throws SQLException {
        phoneID = rs.getLong("id");
        phone = rs.getString("phone");
        objectID = rs.getLong("object_id");
        typeID = rs.getLong("type_id");
        comment = rs.getString("comment");
        return this;
    }

    /**
     * Returns the object's phones sorted by phone text, or an empty list when it has none.
     */
    public static List<IPhone> list(long objectID) throws SQLException {
        List<IPhone> ret = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM object_phones WHERE object_id = " + objectID + " ORDER BY phone");
            while (rs.next()) {
                ret.add(new ObjectPhone().construct(rs));
            }
        }
        return ret;
    }

    @Override
    public Object update() throws SQLException {
        // The id is cleared first so that the lookup alone decides between update and insert; a
        // previously held phoneID is ignored.
        phoneID = -1;
        // Reuse the existing record for this phone and object, if any
        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT id FROM object_phones WHERE phone = ? AND object_id = ?")) {
            ps.setString(1, phone);
            ps.setLong(2, objectID);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                phoneID = rs.getLong("id");
            }
            try (PreparedStatement pss = DB.connect("data").prepareStatement((phoneID >= 0)
                    ? "UPDATE object_phones SET type_id = ?, comment = ?, phone = ?, object_id = ? WHERE id = ? "
                    : "INSERT INTO object_phones (type_id, comment, phone, object_id) VALUES (?,?,?,?) RETURNING id")) {
                // A typeID of zero or less is written as SQL NULL, so the row gets no type.
                if (typeID > 0) {
                    pss.setLong(1, typeID);
                } else {
                    pss.setObject(1, null);
                }
                pss.setString(2, comment);
                pss.setString(3, phone);
                pss.setLong(4, objectID);
                if (phoneID >= 0) {
                    pss.setLong(5, phoneID);
                    pss.executeUpdate();
                } else {
                    // The insert returns the generated key, which becomes phoneID; for example, a
                    // first save of a number for object 5 inserts a row and stores its new id, and
                    // a second save finds that row and updates it.
                    rs = pss.executeQuery();
                    if (rs.next()) {
                        phoneID = rs.getLong(1);
                    }
                }
            }
        }
        // Returns the number text rather than the row id.
        return phone;
    }

    @Override
    public Object delete() throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM object_phones WHERE phone = ? AND object_id = ?")) {
            ps.setString(1, phone);
            ps.setLong(2, objectID);
            ps.executeUpdate();
        }
        return phone;
    }
}
