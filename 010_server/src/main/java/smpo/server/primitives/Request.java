/*
 * Maps rows of the requests table to Request objects and writes them back. construct copies the
 * columns into the inherited fields. update inserts when requestID is negative and keeps the
 * generated id; otherwise it rewrites the row with that id. delete removes the row by requestID,
 * and list reads every row in id order.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.interfaces.IDBObject;
import smpo.common.prototypes.RequestPrototype;
import smpo.server.toolbox.DB;

/**
 * Класс Запрос (запись таблицы requests)
 */
public class Request extends RequestPrototype implements IDBObject {
    
    /**
     * Reads the row at the cursor's current position; the caller must call next() first.
     */
    public Request construct(ResultSet rs) throws SQLException {
        requestID = rs.getLong("id");
        userData = rs.getString("user_data");
        startTime = rs.getTimestamp("start_time");
        endTime = rs.getTimestamp("end_time");
        creationTime = rs.getTimestamp("created");
        return this;
    }
    
    @Override
    public Object update() throws SQLException {
        // A negative requestID means the request has not been stored yet, so INSERT is chosen; any
        // other value rewrites the row with that id.
        try (PreparedStatement ps = DB.connect("data").prepareStatement((requestID >= 0)
                ? "UPDATE requests SET user_data = ?, start_time = ?, end_time = ?, created = ? "
                + "WHERE id = ?"
                : "INSERT INTO requests (user_data, start_time, end_time, created) VALUES (?,?,?,?) RETURNING id")) {
            ps.setString(1, userData);
            ps.setTimestamp(2, startTime);
            ps.setTimestamp(3, endTime);
            ps.setTimestamp(4, creationTime);
            if (requestID >= 0) {
                ps.setLong(5, requestID);
                ps.executeUpdate();
            } else {
                // RETURNING id yields the new key, so later calls to update rewrite this row
                // instead of inserting a duplicate.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    requestID = rs.getLong(1);
                }
            }
        }
        // Returns the new id after an insert; if the insert returns no row, the old negative value
        // is returned.
        return requestID;
    }
    
    @Override
    public Object delete() throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM requests WHERE id=?")) {
            ps.setLong(1, requestID);
            ps.executeUpdate();
        }
        return requestID;
    }
    
    /**
     * Получить весь список запросов из таблицы requests, упорядоченный по id.
     *
     * @return лист запросов
     * @throws SQLException - ошибка при работе с БД.
     */
    public static List<Request> list() throws SQLException {
        List<Request> list = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM requests ORDER BY id");
            while (rs.next()) {
                list.add(new Request().construct(rs));
            }
        }
        return list;
    }
}
