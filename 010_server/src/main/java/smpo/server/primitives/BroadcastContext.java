/*
 * Stores named parameters of a broadcast in the broadcast_context table, each row linked to its
 * broadcast through id_parent. Rows load through the private construct, either one at a time by id
 * or as a list per broadcast. update writes by the (parent, name) pair rather than by id and
 * collapses duplicate rows into one. pack and unpack convert between a list of these parameters
 * and a name-to-value map. Equality and ordering go by name alone.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IParameter;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.ParameterPrototype;
import smpo.server.toolbox.DB;

public class BroadcastContext extends ParameterPrototype implements IDBObject, IParameter, Comparable, IConfigurable {

    public BroadcastContext() {}

    public BroadcastContext(byte[] packet, int startIndex) {
        super(packet, startIndex);
    }

    public BroadcastContext(String name, Object value) {
        super(name, value);
    }

    /**
     * Reads the current row only. The caller must have already called rs.next().
     */
    private BroadcastContext construct(ResultSet rs) throws SQLException {
        this.setId(           rs.getLong(  "id"));
        this.setParentID(     rs.getLong(  "id_parent"));
        this.setName(         rs.getString("name"));
        this.setDescription(  rs.getString("description"));
        this.setType(         rs.getString("type"));
        this.setValue(        rs.getString("value"));
        return this;
    }

    /**
     * Throws ParameterNotFoundException when no row has this id.
     */
    public BroadcastContext(long id) throws ParameterNotFoundException, SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT * FROM broadcast_context WHERE id = " + id)) {
                if (rs.next()) construct(rs); else throw new ParameterNotFoundException();
            }
        }
    }

    /**
     * Returns rows ordered by id. A parent with no rows gives an empty list.
     */
    public static List<BroadcastContext> list(long broadcastID) throws SQLException {
        List<BroadcastContext> ret = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT * FROM broadcast_context WHERE id_parent=" + broadcastID + " ORDER BY id")) {
                while (rs.next()) ret.add(new BroadcastContext().construct(rs));
            }
        }
        return ret;
    }

    @Override
    public Object update() throws SQLException {
        // The lookup is by parent and name, not by the id this object already holds, so that
        // incoming id is always replaced by the outcome below.
        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT COUNT(*), MAX(id) FROM broadcast_context WHERE id_parent = ? AND name = ?")) {
            ps.setLong(  1, this.parentID);
            ps.setString(2, this.name);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // Duplicates are resolved by deleting every matching row and forcing an insert.
                // For example, two rows named "x" under parent 5 are both removed, and one new row
                // takes their place.
                if (rs.getInt(1) > 1) {
                    try (PreparedStatement pps = DB.connect("data").prepareStatement("DELETE FROM broadcast_context WHERE id_parent = ? AND name = ?")) {
                        pps.setLong(  1, this.parentID);
                        pps.setString(2, this.name);
                        pps.executeUpdate();
                    }
                    this.id = -1;
                } else if (rs.getInt(1) == 1) {
                    // With exactly one match, MAX(id) is that row's id, so the existing row gets
                    // updated.
                    this.id = rs.getLong(2);
                } else {
                    this.id = -1;
                }
            }
        }
        // A non-negative id means UPDATE by id. Otherwise the INSERT's RETURNING clause is read
        // through executeQuery to pick up the generated id. If nothing comes back, id stays -1 and
        // that value is returned.
        try (PreparedStatement ps = DB.connect("data").prepareStatement(this.id >= 0 ?
                "UPDATE broadcast_context SET id_parent = ?, name = ?, type = ?, value = ?, description = ? WHERE id = ?" :
                "INSERT INTO broadcast_context (id_parent, name, type, value, description) VALUES (?,?,?,?,?) RETURNING id")) {
            ps.setLong(  1, this.parentID);
            ps.setString(2, this.name);
            ps.setString(3, this.type);
            ps.setString(4, this.value);
            ps.setString(5, this.description);
            if (this.id >= 0) {
                ps.setLong(6, this.id);
                ps.executeUpdate();
            } else {
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) this.id = rs.getLong(1);
                }
            }
        }
        return this.id;
    }

    @Override
    public Object delete() throws SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            // Deletes by the id this object holds, not by name.
            st.executeUpdate("DELETE FROM broadcast_context WHERE id = " + this.id);
        }
        return this.id;
    }

    @Override
    public String toString() {
        return this.name + ": " + this.value;
    }

    public static Map<String, Object> pack(List<BroadcastContext> list) {
        // The LinkedHashMap keeps list order. A later entry with a repeated name overwrites the
        // value but keeps the first entry's position.
        Map<String, Object> map = new LinkedHashMap<>();
        for (BroadcastContext p : list) map.put(p.getName(), p.get());
        return map;
    }

    /**
     * Each map entry becomes a context carrying only a name and a value set through set(), in the
     * map's iteration order.
     */
    public static List<BroadcastContext> unpack(Map<String, Object> map) {
        List<BroadcastContext> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            boolean found = false;
            for (BroadcastContext x : list) {
                if (x.getName().equals(e.getKey())) {
                    x.set(e.getValue());
                    found = true;
                    break;
                }
            }
            if (!found) {
                BroadcastContext p = new BroadcastContext();
                p.name = e.getKey();
                p.set(e.getValue());
                list.add(p);
            }
        }
        return list;
    }

    @Override
    public int compareTo(Object o) {
        // A null or a non-BroadcastContext argument returns a positive 100, which sorts this
        // object after it. Otherwise the result is the String comparison of the names.
        if (o == null || !(o instanceof BroadcastContext)) return 100;
        else return this.name.compareTo(((BroadcastContext)o).getName());
    }

    @Override
    public boolean equals(Object o) {
        // A context equals another context with the same name. Because name.equals(o) handles any
        // other object, it also equals a String with that name, so a context named "rate" equals
        // "rate".
        if (o instanceof BroadcastContext) return this.name.equals(((BroadcastContext)o).getName());
        return this.name.equals(o);
    }

    public ConfigDescriptor getConfig() {
        // Config reading and writing are delegated to ConfigDescriptor, which works on this object
        // and its runtime class.
        return new ConfigDescriptor(this);
    }

    public void setConfig(ConfigDescriptor config) throws Exception {
        ConfigDescriptor.setConfig(config, getClass(), this);
    }
}
