/*
 * Stores phone numbers of responsible persons in the responsible_phones table, where a row is
 * identified by the pair of number and responsibleID. list reads the phones of one responsible or
 * all phones grouped by responsible. update looks up an existing row by that pair and then updates
 * or inserts it. delete removes by the same pair, and getConfig and setConfig expose the fields
 * through ConfigDescriptor.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IResponsiblePhone;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.PhonePrototype;
import smpo.server.toolbox.DB;

/**
 * Телефон ответственного лица
 */
public class ResponsiblePhone extends PhonePrototype implements IResponsiblePhone, IConfigurable, IDBObject {

    /**
     * -1 means the phone is not yet bound to any responsible.
     */
    protected long responsibleID = -1;
    
    public ResponsiblePhone() {
    }
    
    public ResponsiblePhone(byte[] packet, int offset) {
        super(packet, offset);
    }

    public ResponsiblePhone(long id, String num) {
        super(num);
        responsibleID = id;
    }
    
    /**
     * Reads the row at the cursor's current position; the caller must advance the result set
     * first.
     */
    private ResponsiblePhone construct(ResultSet rs) throws SQLException {
        phoneID = rs.getLong("id");
        phone = rs.getString("phone");
        responsibleID = rs.getLong("responsible_id");
        typeID = rs.getLong("type_id");
        comment = rs.getString("comment");
        active = rs.getBoolean("active");
        return this;
    }
    
    public static List<IPhone> list(long responsibleID) throws SQLException {
        List<IPhone> ret = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            // Only phones of the given responsible are read, and they are sorted by number.
            ResultSet rs = st.executeQuery("SELECT * FROM responsible_phones WHERE responsible_id = " + responsibleID + " ORDER BY phone");
            while (rs.next()) {
                ret.add(new ResponsiblePhone().construct(rs));
            }
        }
        return ret;
    }
    
    /**
     * Groups every phone by its responsible_id; for example, rows for responsibles 7 and 9 give
     * two keys, each with its own list.
     */
    public static Map<Long, List<IPhone>> list() throws SQLException {
        Map<Long, List<IPhone>> map = new ConcurrentHashMap<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM responsible_phones");
            while (rs.next()) {
                long idResp = rs.getLong("responsible_id");
                // putIfAbsent creates the list only for the first phone of a responsible, so later
                // phones are appended to the same list.
                map.putIfAbsent(idResp, new ArrayList<IPhone>());
                map.get(idResp).add(new ResponsiblePhone().construct(rs));
            }
        }
        return map;
    }
    
    @Override
    public Object update() throws SQLException {
        // The stored id is ignored: the row is found again by number and responsible, so a phone
        // built without an id still updates an existing row.
        phoneID = -1;
        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT id FROM responsible_phones WHERE phone = ? AND responsible_id = ?")) {
            ps.setString(1, phone);
            ps.setLong(2, responsibleID);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // For example, if number 123 already exists for responsible 5 in row 12, that row
                // is updated; otherwise a new row is inserted.
                phoneID = rs.getLong("id");
            }
            try (PreparedStatement ps2 = DB.connect("data").prepareStatement((phoneID >= 0)
                    ? "UPDATE responsible_phones SET type_id = ?, comment = ?, active = ?, responsible_id = ?, phone = ? WHERE id = ?"
                    : "INSERT INTO responsible_phones (type_id, comment, active, responsible_id, phone) VALUES (?,?,?,?,?) RETURNING id")) {
                ps2.setLong(1, typeID);
                ps2.setString(2, comment);
                ps2.setBoolean(3, active);
                ps2.setLong(4, responsibleID);
                ps2.setString(5, phone);
                if (phoneID >= 0) {
                    ps2.setLong(6, phoneID);
                    ps2.executeUpdate();
                } else {
                    rs = ps2.executeQuery();
                    if (rs.next()) {
                        // The key returned by RETURNING id becomes this phone's id.
                        phoneID = rs.getLong(1);
                    }
                }
            }
        }
        // Returns the phone number, not the row id.
        return phone;
    }
    
    @Override
    public Object delete() throws SQLException {
        // Rows are matched by the pair of number and responsible, so other responsibles keep
        // the same number.
        try (PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM responsible_phones WHERE phone = ? AND responsible_id = ?")) {
            ps.setString(1, phone);
            ps.setLong(2, responsibleID);
            ps.executeUpdate();
        }
        return phone;
    }

    public long getResponsibleID() {
        return responsibleID;
    }

    public void setResponsibleID(long responsibleID) {
        this.responsibleID = responsibleID;
    }

    public ConfigDescriptor getConfig() {
        try {
            // Reflection or I/O errors are swallowed here, so callers get null instead of a
            // descriptor.
            return ConfigDescriptor.getConfig(toString(), "phone_record", this.getClass(), this, true);
        } catch (IllegalArgumentException | IOException | IllegalAccessException ex) {
            return null;
        }
    }

    public void setConfig(ConfigDescriptor config) throws Exception {
        ConfigDescriptor.setConfig(config, this.getClass(), this);
    }
}
