/*
 * Persists user tokens in the user_tokens table, each row with a user id, watcher id, value, time
 * and status plus uuid, nest and updated stamps. Lookups pass rows through the private construct.
 * update restamps nest and time before rawUpdate, which first fills a missing uuid or nest, then
 * inserts when id is negative and updates otherwise. findByUserID yields only the lowest-id token
 * of a user.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import smpo.common.exceptions.TokenNotFoundException;
import smpo.common.interfaces.IToken;
import smpo.common.prototypes.TokenPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;

public class UserToken
        extends TokenPrototype {

    private static final String SELECT_BY_ID = "SELECT * FROM user_tokens WHERE id = ?";
    private static final String SELECT_BY_UUID = "SELECT * FROM user_tokens WHERE uuid = ?";
    private static final String SELECT_ALL = "SELECT * FROM user_tokens";
    /**
     * Picks at most one token per user, the one with the smallest id, even when the user has
     * several rows.
     */
    private static final String SELECT_BY_OBJECT_ID = "SELECT * FROM user_tokens WHERE id_user = ? ORDER BY ID LIMIT 1";
    private static final String DELETE = "DELETE FROM user_tokens WHERE id = ?";
    private static final String UPDATE = "UPDATE user_tokens SET " +
            "id_user = ?, " +//1
            "id_watcher = ?, " +//2
            "value = ?, " +//3
            "time = ?, " +//4
            "status = ?, " +//5
            "uuid = ?, " +//6
            "nest = ?, " +//7
            "updated = ? " +//8
            "WHERE id = ?";//9

    /**
     * Column order matches UPDATE for indexes 1 to 8, letting rawUpdate use one set of bindings;
     * UPDATE alone has the ninth placeholder, for id.
     */
    private static final String INSERT = "INSERT INTO user_tokens(" +
            "id_user, " +//1
            "id_watcher, " +//2
            "value, " +//3
            "time, " +//4
            "status, " +//5
            "uuid, " +//6
            "nest, " +//7
            "updated" +//8
            ") VALUES (?,?,?,?,?,?,?,?)" +
            "RETURNING id";

    public UserToken() {
        super();
    }

    public UserToken(byte[] packet, int offset) {
        super(packet, offset);
    }

    /**
     * Finds the token by exact uuid text and throws TokenNotFoundException with that text when
     * none exists.
     */
    public UserToken(String uuid) throws SQLException, TokenNotFoundException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_UUID)) {
            ps.setString(1, uuid);
            {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    construct(rs);
                } else throw new TokenNotFoundException(uuid);
            }
        }
    }

    /**
     * Returns null instead of throwing when the user has no token, so callers must check the
     * result.
     */
    public static IToken findByUserID(long objectId) throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_OBJECT_ID);) {
            ps.setLong(1, objectId);
            {
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                    return (new UserToken().construct(rs));
            }
        }
        return (null);
    }

    /**
     * Returns every token in database order, since SELECT_ALL has no ORDER BY; an empty table
     * gives an empty list.
     */
    public static List<IToken> findAll() throws SQLException {
        List<IToken> plans = new ArrayList<>();
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_ALL)) {
            {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    plans.add(
                            new UserToken().construct(rs)
                    );
                }
            }
        }
        return (plans);
    }

    /**
     * Forces nest to this server's value and updated to now on every call, unlike rawUpdate, which
     * keeps existing stamps.
     */
    public IToken update()
            throws SQLException {
        nest = Settings.getInstance().getNest();
        updated = AtomTime.currentTime();
        return rawUpdate();
    }

    @Override
    public IToken rawUpdate() throws SQLException {
        // Tokens loaded with an unreadable uuid arrive here with uuid null and get a newly created
        // one, which an update then writes over the stored value.
        if (uuid == null) {
            uuid = GuardFactory.getInstance().createUuid();
        }
        if (nest == null) {
            nest = Settings.getInstance().getNest();
            updated = AtomTime.currentTime();
        }

        try (PreparedStatement ps = DB.connect("data")
                .prepareStatement(((id >= 0)
                        ? UPDATE
                        : INSERT
                ))
        ) {
            {
                ps.setLong(1, userID);
                ps.setLong(2, watcherID);
                ps.setString(3, value);
                ps.setLong(4, time);
                ps.setInt(5, status);
                ps.setString(6, uuid.toString());
                ps.setString(7, nest.toString());
                ps.setTimestamp(8, updated);

                // The same id test that chose the statement decides whether to bind index 9 and
                // run an update, or read the returned key from the insert.
                if (id >= 0) {
                    ps.setLong(9, id);
                    ps.executeUpdate();
                } else {
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        id = rs.getLong(1);
                    }
                }
            }
        }
        return (this);
    }

    /**
     * Removes the row by id without marking the object deleted or changing id, which is returned
     * as it was.
     */
    public Long delete()
            throws SQLException {
        try (PreparedStatement st = DB.connect("data").prepareStatement(DELETE)
        ) {
            st.setLong(1, id);
            st.execute();
        }
        return id;
    }

    private IToken construct(ResultSet rs)
            throws SQLException {
        id = rs.getLong("id");
        userID = rs.getLong("id_user");
        watcherID = rs.getLong("id_watcher");
        value = rs.getString("value");
        time = rs.getLong("time");
        status = rs.getInt("status");
        // A SQL NULL or malformed text leaves uuid null for rawUpdate to fill, while an unreadable
        // nest below falls back to this server's nest.
        try {
            uuid = UUID.fromString(rs.getString("uuid"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            uuid = null;
        }
        try {
            nest = UUID.fromString(rs.getString("nest"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            nest = Settings.getInstance().getNest();
        }
        updated = rs.getTimestamp("updated");
        return this;
    }

}
