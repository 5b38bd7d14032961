/*
 * Stores routes in the "routes" table and each route's assigned objects, with their destination
 * times, in "routes_objects". construct fills the scalar fields from a row and appends the route's
 * object entries from the GuardFactory route-object map. Each entry of objects maps an object id
 * to its destination time. update writes the routes row, delete only writes the flag, and
 * updateObjects syncs routes_objects against the objects list. listRoutesObject reads all links
 * grouped by route id into that same entry shape.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.interfaces.IDBObject;
import smpo.common.prototypes.RoutePrototype;
import smpo.server.factory.GuardFactory;
import smpo.server.toolbox.DB;

/**
 * Класс, представляющий маршрут
 */
public class Route extends RoutePrototype implements IDBObject, Cloneable, Comparable<Route> {

    /**
     * Заполнение класса из полученного набора данных БД
     *
     * @param rs набор данных из БД
     * @return Route
     * @throws SQLException
     */
    public Route construct(ResultSet rs) throws SQLException {
        routeID = rs.getLong("id");
        requestID = rs.getLong("id_request");
        routeNumber = rs.getString("route_number");
        routeDate = rs.getTimestamp("route_date");
        responsible = rs.getString("responsible");
        watcherID = rs.getLong("id_watcher");
        contractID = rs.getString("id_contract");
        responsibleID = rs.getLong("id_responsible");
        flag = rs.getInt("flag");
        //Загрузка объектов, которые принадлежат данному маршруту.
        //Данные берутся из списка маршрутов и объектов в GuardFactory
        if (GuardFactory.getInstance().getRouteObjects().containsKey(routeID)) {
            // addAll appends without clearing, so calling construct twice on one instance
            // duplicates entries, and the appended maps are the same instances held in the
            // GuardFactory map.
            objects.addAll(GuardFactory.getInstance().getRouteObjects().get(routeID));
        }
        return this;
    }

    @Override
    public Object update() throws SQLException {
        // A negative routeID selects INSERT ... RETURNING id, and parameters 1 to 8 are bound
        // identically for both statements, with only UPDATE taking routeID as parameter 9.
        try (PreparedStatement ps = DB.connect("data").prepareStatement(routeID >= 0
                ? "UPDATE routes SET id_request = ?, route_number = ?, route_date = ?, id_watcher = ?, id_contract = ?, responsible = ?, id_responsible = ?, flag= ?"
                + " WHERE id = ?"
                : "INSERT INTO routes (id_request, route_number, route_date, id_watcher, id_contract, responsible, id_responsible,flag) VALUES (?,?,?,?,?,?,?,?) RETURNING id")) {
            ps.setLong(1, requestID);
            ps.setString(2, routeNumber);
            ps.setTimestamp(3, routeDate);
            ps.setLong(4, watcherID);
            ps.setString(5, contractID);
            ps.setString(6, responsible);
            ps.setLong(7, responsibleID);
            ps.setInt(8, flag);
            if (routeID >= 0) {
                ps.setLong(9, routeID);
                ps.executeUpdate();
            } else {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    routeID = rs.getLong(1);
                }
            }
        }
        return routeID;
    }

    @Override
    public Object delete() throws SQLException {
        // The routes row is not removed; the current flag value is written, so callers set flag
        // before calling delete.
        try (PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE routes SET flag=? WHERE id=?")) {
            ps.setInt(1, flag);
            ps.setLong(2, routeID);
            ps.executeUpdate();
        }
        return routeID;
    }

    /**
     * Removes every object link of this route from routes_objects while leaving the routes row in
     * place.
     */
    public Object deleteRoutesObjects() throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM routes_objects WHERE id_routes=?")) {
            ps.setLong(1, routeID);
            ps.executeUpdate();
        }

        return routeID;
    }

    /**
     * Получение списка всех маршрутов из БД
     *
     * @return List - список маршрутов БД
     * @throws SQLException
     */
    public static List<Route> list() throws SQLException {
        List<Route> list = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM routes ORDER BY id");
            while (rs.next()) {
                list.add(new Route().construct(rs));
            }
        }
        return list;
    }

    /**
     * Получение списка объектов маршрутов из БД
     *
     * @return Map - идентификатор маршрута и список объектов
     * маршрута со временем назначения
     * @throws SQLException
     */
    public static Map<Long, List<Map<Long, Timestamp>>> listRoutesObject() throws SQLException {
        // Each result element is a single-entry map: inMap acts as scratch that is filled with one
        // row, copied, and then cleared. For rows (5,10,t1) and (5,11,t2) the result is {5:
        // [{10=t1}, {11=t2}]}, and a duplicated object row stays a separate entry.
        Map<Long, List<Map<Long, Timestamp>>> map = new ConcurrentHashMap<>();
        Map<Long, Timestamp> inMap = new ConcurrentHashMap<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM routes_objects");
            while (rs.next()) {
                long idr = rs.getLong("id_routes");
                if (!map.containsKey(idr)) {
                    map.put(idr, new ArrayList<>());
                }
                inMap.put(rs.getLong("id_object"), rs.getTimestamp("destination_time"));
                map.get(idr).add(new ConcurrentHashMap<>(inMap));
                inMap.clear();
            }
        }
        return map;
    }

    /**
     * Обновление списка объектов маршрута
     *
     * @throws SQLException
     */
    public void updateObjects() throws SQLException {
        // Holds the objects lock across the whole read, delete and insert sequence, including the
        // database calls.
        synchronized (objects) {
            List<Long> list = new ArrayList<>();
            //Собираем идентификаторы всех объектов, входящих в маршрут, из базы данных
            try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT id_object FROM routes_objects WHERE id_routes = ?")) {
                ps.setLong(1, routeID);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    long ido = rs.getLong("id_object");
                    try {
                        // Both branches add the id, so list ends up holding every object id linked
                        // to this route in the database.
                        GuardFactory.getInstance().getObject(ido);
                        // Ids that GuardFactory cannot resolve are collected too. Links to
                        // objects it cannot find are never deleted by the loop below.
                        list.add(ido);
                    } catch (ObjectNotFoundException ex) {
                        list.add(ido);
                    }
                }
            }

            //Удаление из базы данных объектов, которых больше нет в маршруте
            for (long ido : list) {
                // found is true when any entry of objects carries this id, and only ids without a
                // match are candidates for deletion.
                boolean found = false;
                for (Map<Long, Timestamp> objectMap : objects) {
                    if (objectMap.containsKey(ido)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    try {
                        // The lookup acts as a gate: the DELETE runs only when GuardFactory
                        // resolves the object.
                        GuardFactory.getInstance().getObject(ido);
                        try (PreparedStatement ps = DB.connect("data")
                                .prepareStatement("DELETE FROM routes_objects WHERE id_routes = ? AND id_object = ?")) {
                            ps.setLong(1, routeID);
                            ps.setLong(2, ido);
                            ps.executeUpdate();
                        }
                    } catch (ObjectNotFoundException ex) {
                    }
                }
            }
            //Добавление объектов маршрута в базу данных
            for (Map<Long, Timestamp> ido : objects) {
                // Ids missing from the database list are inserted with their destination time, and
                // a key that appears in two entries of objects is inserted twice.
                for (Long key : ido.keySet()) {
                    if (!list.contains(key)) {
                        try (PreparedStatement ps = DB.connect("data")
                                .prepareStatement("INSERT INTO routes_objects (id_routes, id_object, destination_time) VALUES (?,?,?)")) {
                            ps.setLong(1, routeID);
                            ps.setLong(2, key);
                            ps.setTimestamp(3, ido.get(key));
                            ps.executeUpdate();
                        }
                    }
                }
            }
        }
    }

    @Override
    public Object clone() {
        // The copy gets its own objects list, but that list holds the same map instances as this
        // route.
        Route r = new Route();
        r.routeID = routeID;
        r.requestID = requestID;
        r.routeDate = routeDate;
        r.routeNumber = routeNumber;
        r.responsible = responsible;
        r.watcherID = watcherID;
        r.contractID = contractID;
        r.responsibleID = responsibleID;
        r.flag = flag;
        r.objects.addAll(objects);
        return r;
    }

    /**
     * Сравниваем маршрут с o по полям: номер маршрута (если номера маршрутов
     * различны, то возвращаем результат их сравнения), далее сравниваем их по полю
     * 'ответственный', на последнем - дате составления.
     *
     * @param o - маршрут для сравнения
     * @return int
     */
    @Override
    public int compareTo(Route o) {
        // Compares routeNumber first, then responsible, then routeDate: for numbers "12" and "12"
        // with responsible "A" and "B" the result is negative without the dates being looked at.
        if (routeNumber.compareTo(o.routeNumber) != 0) {
            return routeNumber.compareTo(o.routeNumber);
        } else {
            if (responsible.compareTo(o.responsible) != 0) {
                return responsible.compareTo(o.responsible);
            } else {
                return routeDate.compareTo(o.routeDate);
            }
        }
    }
}
