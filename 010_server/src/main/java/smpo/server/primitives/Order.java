/*
 * Represents one order row in the orders table and moves it between the database, this object and
 * a ConfigDescriptor. Rows are loaded by id or all at once, and construct copies one result row
 * into the fields, reading timestamps as UTC. update writes all eleven data columns back: it runs
 * UPDATE when id is non-negative, and otherwise runs INSERT ... RETURNING id and keeps the new
 * key, so later update or delete calls hit that row. status is a bit set changed through setClosed
 * and setApproved, and getConfig and setConfig expose those two bits as extra boolean keys.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.exceptions.OrderNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.toolbox.AtomTime;
import smpo.server.toolbox.DB;

/**
 * Заявка.
 */
public class Order implements IConfigurable, IDBObject {
    
    /**
     * Bit values inside status: for example status 3 means closed and approved, and status 2 means
     * approved but open.
     */
    private static final int STATUS_CLOSED = 1;
    private static final int STATUS_APPROVED = 2;
    
    /**
     * -1 marks an order not yet stored: update then inserts instead of updating, and toString
     * yields the new-order caption.
     */
    private long id = -1;
    /**
     * The three timestamps start at the current time for a fresh order, and construct replaces
     * them with the stored values.
     */
    private Timestamp time = AtomTime.currentTime();
    private Timestamp timeApproved = AtomTime.currentTime();
    private Timestamp timeClosed = AtomTime.currentTime();
    private int status = 0;
    private String name = "";
    private String phone = "";
    private String email = "";
    private String region = "";
    private String city = "";
    private String remark = "";
    private long watcherID = -1;
    
    public Order() {        
    }
    
    /**
     * Loads the row with this id, or throws OrderNotFoundException carrying the id as text when
     * the query returns no row.
     */
    public Order(long id) throws SQLException, OrderNotFoundException {
        try (Statement st = DB.connect("data-order").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM orders WHERE id = " + id);
            if (rs.next()) {
                construct(rs);                
            } else {
                throw new OrderNotFoundException("" + id);
            }
        }
    }    

    /**
     * Returns this so list can chain it onto a new instance; the UTC calendar makes the driver
     * read the stored timestamps as UTC rather than the JVM's zone.
     */
    private Order construct(ResultSet rs) throws SQLException {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        this.id = rs.getLong("id");
        this.time = rs.getTimestamp("time", cal);
        this.timeApproved = rs.getTimestamp("time_approved", cal);
        this.timeClosed = rs.getTimestamp("time_closed", cal);
        this.status = rs.getInt("status");
        this.name = rs.getString("name");
        this.phone = rs.getString("phone");
        this.email = rs.getString("email");
        this.region = rs.getString("region");
        this.city = rs.getString("city");
        this.remark = rs.getString("remark");
        this.watcherID = rs.getLong("id_watcher");
        return this;
    }
    
    /**
     * Составляет список имеющихся в БД заявок.
     * @return {@code List<Order>}
     * @throws java.sql.SQLException
     */
    public static List<Order> list() throws SQLException {
        List<Order> ret = new ArrayList<>();
        try (Statement st = DB.connect("data-order").createStatement()) {
            // Newest orders come first, because the rows are sorted by the time column in
            // descending order.
            ResultSet rs = st.executeQuery("SELECT * FROM orders ORDER BY time DESC");
            while (rs.next()) 
                ret.add(new Order().construct(rs));
        }
        return ret;
    }

    /**
     * Вносит изменения заявки в БД.
     * @return long либо идентификатор 
     * @throws SQLException
     */
    @Override
    public Object update() throws SQLException {        
        // Parameters 1 to 11 are bound in the same column order for both statements; only the
        // UPDATE has a 12th parameter, the id in its WHERE clause.
        try (PreparedStatement ps = DB.connect("data-order").prepareStatement((id >= 0) ? 
                "UPDATE orders SET time = ?, time_approved = ?, time_closed = ?, status = ?, name = ?, phone = ?, email = ?, region = ?, city = ?, remark = ?, id_watcher = ? WHERE id = ?" : 
                "INSERT INTO orders (time, time_approved, time_closed, status, name, phone, email, region, city, remark, id_watcher)VALUES (?,?,?,?,?,?,?,?,?,?,?) RETURNING id")) {            
            ps.setTimestamp(1, this.time);
            ps.setTimestamp(2, this.timeApproved);
            ps.setTimestamp(3, this.timeClosed);
            ps.setInt(4, this.status);
            ps.setString(5, this.name);
            ps.setString(6, this.phone);
            ps.setString(7, this.email);
            ps.setString(8, this.region);
            ps.setString(9, this.city);
            ps.setString(10, this.remark);
            ps.setLong(11, this.watcherID);
            // The same id test as the statement choice, so the 12th parameter is bound only when
            // the UPDATE text was prepared.
            if (id >= 0) {
                ps.setLong(12, this.id);
                ps.executeUpdate();
            } else {
                // RETURNING makes the INSERT produce a result set, so it runs through
                // executeQuery; if no row comes back, id stays -1.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    this.id = rs.getLong(1);
                }                        
            }
        }
        // Returns the id, which is the generated key after an insert.
        return this.id;
    }
    
    @Override
    public Object delete() throws SQLException {
        try (Statement st = DB.connect("data-order").createStatement()) {
            // Targets the row by the current id; the object keeps its id and fields afterwards.
            st.executeUpdate("DELETE FROM orders WHERE id = " + this.id);
        }
        return this.id;
    }

    @Override
    public ConfigDescriptor getConfig() {
        try {
            // The record title comes from toString, for example "Заявка № 5". Any of the listed
            // exceptions, or a missing status key, makes the method return null instead of a
            // descriptor.
            ConfigDescriptor c = ConfigDescriptor.getConfig(this.toString(), "order_record", this.getClass(), this, true);
            // The closed and approved flags are derived from status bits rather than stored as
            // their own fields, so they are filled in after the generic reflection pass.
            c.get("STATUS_CLOSED_KEY").setValue(isClosed());
            c.get("STATUS_APPROVED_KEY").setValue(isApproved());
            return c;
        } catch (IllegalArgumentException | IOException | IllegalAccessException ex) {
            return null;
        } catch (KeyNotFoundException ex) {
            return null;
        }
    }

    @Override
    public void setConfig(ConfigDescriptor config) throws Exception {
        // Generic fields are copied first. The flags are then applied through the setters, so a
        // flag that turns on stamps its time and merges its bit into whatever status the first
        // pass set. A missing key or a null value fails here.
        ConfigDescriptor.setConfig(config, this.getClass(), this);
        this.setClosed((Boolean)config.get("STATUS_CLOSED_KEY").getValue());
        this.setApproved((Boolean)config.get("STATUS_APPROVED_KEY").getValue());
    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Timestamp getTime() {
        return time;
    }

    public void setTime(Timestamp time) {
        this.time = time;
    }

    public Timestamp getTimeApproved() {
        return timeApproved;
    }

    public void setTimeApproved(Timestamp timeApproved) {
        this.timeApproved = timeApproved;
    }

    public Timestamp getTimeClosed() {
        return timeClosed;
    }

    public void setTimeClosed(Timestamp timeClosed) {
        this.timeClosed = timeClosed;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
    
    public boolean isClosed() {
        // Tests bit 1 only: status 2 gives 2 & 1 = 0, so the order is not closed.
        return ((status & STATUS_CLOSED) != 0);
    }
    
    public void setClosed(boolean on) {
        // The time is stamped only on a false-to-true change. Setting an order closed again keeps
        // its first close time, and reopening it leaves timeClosed untouched.
        if (on && !isClosed()) {
            status |= STATUS_CLOSED;
            timeClosed = AtomTime.currentTime();
        } else if (!on && isClosed()) {
            // ~1 clears only the closed bit, so status 3 becomes 2 and the approval stays.
            status &= ~(STATUS_CLOSED);
        }
    }
    
    public boolean isApproved() {
        return ((status & STATUS_APPROVED) != 0);
    }
    
    public void setApproved(boolean on) {
        // Works like setClosed: only a false-to-true change stamps timeApproved.
        if (on && !isApproved()) {
            status |= STATUS_APPROVED;
            timeApproved = AtomTime.currentTime();
        } else if (!on && isApproved()) {
            // Clears only the approved bit, so status 3 becomes 1.
            status &= ~(STATUS_APPROVED);
        }
    }
    
    public long getWatcherId() {
        return watcherID;
    }
    
    public void setWatcherId(long watcherID) {
        this.watcherID = watcherID;
    }
    
    @Override
    public String toString() {
        // Unsaved orders, whose id is negative, show a generic caption; stored ones show their
        // number.
        return (id < 0) ? "Новая заявка" : "Заявка № " + id;
    }
}
