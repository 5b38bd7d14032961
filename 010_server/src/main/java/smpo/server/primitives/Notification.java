package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import smpo.common.enums.NotificationType;
import smpo.common.exceptions.NotificationNotFoundException;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.INotification;
import smpo.common.interfaces.IUser;
import smpo.common.prototypes.NotificationPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;

/**
 * Notification persisted in the "notifications" table. The nest UUID and the updated timestamp
 * record which server last owned or changed the record.
 */
public class Notification extends NotificationPrototype implements INotification, IDBObject, Comparable<INotification>, Cloneable {

    public Notification() throws SQLException {
        super();
        // The superclass may leave nest unset. It is stamped here because update() calls
        // nest.toString() and needs a value.
        if (nest == null) {
            forceOwner();
        }
    }

    public Notification(byte[] packet, int offset) throws SQLException {
        super(packet, offset);
        if (nest == null) {
            forceOwner();
        }
    }

    public Notification construct(ResultSet rs) throws SQLException {
        // Timestamps are read as UTC, the same zone the list queries compare expired against.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        notificationID = rs.getLong("id");
        // The type is stored as its enum ordinal. Reordering NotificationType changes the meaning
        // of stored rows.
        type = NotificationType.values()[rs.getInt("type")];
        time = rs.getTimestamp("time", cal);
        expired = rs.getTimestamp("expired", cal);
        title = rs.getString("title");
        message = rs.getString("message");
        status = rs.getInt("status");
        userID = rs.getLong("id_user");
        watcherID = rs.getLong("id_watcher");
        creatorID = rs.getLong("id_creator");
        read.clear();
        // The read column holds user ids in "[" "]" interval form. list(IUser) matches "[id]"
        // against it.
        read.addAll(Toolbox.expandIntervalLong("[", "]", rs.getString("read")));
        updated = rs.getTimestamp("updated", cal);
        if (updated == null) {
            updated = AtomTime.currentTime();
        }
        // A malformed nest in the row falls back to this server's nest.
        try {
            nest = UUID.fromString(rs.getString("nest"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            nest = Settings.getInstance().getNest();
        }
        return this;
    }

    public Notification(long id) throws SQLException, NotificationNotFoundException {
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM notifications WHERE id = " + id);
            if (rs.next()) {
                construct(rs);
            } else {
                throw new NotificationNotFoundException(id + "");
            }
        }
    }

    @Override
    public Object update() throws SQLException {
        // An id >= 0 means the row exists and is updated. Otherwise a new row is inserted and its
        // id is taken from RETURNING.
        try (PreparedStatement ps = DB.connect("data").prepareStatement((this.notificationID >= 0)
                ? "UPDATE notifications SET type = ?, time = ?, expired = ?, title = ?, message = ?, status = ?, id_user = ?, id_watcher = ?, id_creator = ?, read = ?, updated = ?, nest = ? WHERE id = ?"
                : "INSERT INTO notifications (type, time, expired, title, message, status, id_user, id_watcher, id_creator, read, updated, nest) VALUES (?,?,?,?,?,?,?,?,?,?,?,?) RETURNING id")) {
            // The ordinal must match how construct() decodes the type.
            ps.setInt(1, type.ordinal());
            ps.setTimestamp(2, time);
            ps.setTimestamp(3, expired);
            ps.setString(4, title);
            ps.setString(5, message);
            ps.setInt(6, status);
            ps.setLong(7, userID);
            ps.setLong(8, watcherID);
            ps.setLong(9, creatorID);
            ps.setString(10, Toolbox.collapseIntervalLong("[", "]", new ArrayList<>(read)));
            ps.setTimestamp(11, updated);
            ps.setString(12, nest.toString());
            if (this.notificationID >= 0) {
                ps.setLong(13, this.notificationID);
                ps.executeUpdate();
            } else {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    this.notificationID = rs.getLong(1);
                }
            }
        }
        return this.notificationID;
    }

    @Override
    public Object delete() throws SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate("DELETE FROM notifications WHERE id = " + notificationID);
        }
        return this.notificationID;
    }

    /**
     * Claims the record for this server and marks it as changed now.
     */
    public void forceOwner() throws SQLException {
        updated = AtomTime.currentTime();
        nest = Settings.getInstance().getNest();
    }

    @Override
    public int compareTo(INotification o) {
        // Sorts higher type ordinals first, then newer times first. This matches the lists' ORDER
        // BY type DESC, time DESC.
        if (o.getType() != type) {
            return o.getType().ordinal() - type.ordinal();
        } else {
            return o.getTime().compareTo(time);
        }
    }

    public static List<INotification> list() throws SQLException {
        List<INotification> list = new ArrayList<>();
        // Rows with status bit 1 set are skipped. Rows with bit 2 set are kept only while expired
        // is still in the future, in UTC.
        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM notifications WHERE status & 1 = 0 AND (status & 2 = 0 OR expired > (now() at time zone 'utc')) ORDER BY type DESC, time DESC")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new Notification().construct(rs));
            }
        }
        return list;
    }

    /**
     * A value of -1 in id_watcher or id_user matches every watcher or user.
     */
    public static List<INotification> list(IUser user) throws SQLException {
        List<INotification> list = new ArrayList<>();
        // Skips notifications the user has already read
        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM notifications WHERE status & 1 = 0 AND (status & 2 = 0 OR expired > (now() at time zone 'utc')) AND (id_watcher = -1 OR id_watcher = ?) AND (id_user = -1 OR id_user = ?) AND read NOT LIKE '%[" + user.getId() + "]%' ORDER BY type DESC, time DESC")) {
            ps.setLong(1, user.getWatcherId());
            ps.setLong(2, user.getId());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new Notification().construct(rs));
            }
        }
        return list;
    }

    @Override
    public INotification clone() {
        try {
            INotification n = new Notification().
                    setCreatorID(creatorID).
                    setExpirable(isExpirable()).
                    setExpired(expired).
                    setMessage(message).
                    setNest(nest).
                    setRead(isRead()).
                    setTime(time).
                    setTitle(title).
                    setType(type).
                    setUpdated(updated).
                    setUserID(userID).
                    setWatcherId(watcherID);
            return n;
        } catch (SQLException ex) {
            return null;
        }
    }

}
