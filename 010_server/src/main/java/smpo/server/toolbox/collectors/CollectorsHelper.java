/*
 * Keeps collectors' daily routes in step with what each collector may see and do, and serves the
 * personal cabinet's route screens. The scheduled checks deleteOldRoutes,
 * controlCollectorsAccessToObjects, checkRoutesPoints and checkCollectors read the shared routes
 * map in the GuardFactory singleton. From it they retire stale routes, rebuild each collector's
 * object set and register EventFactory handlers that mark a point visited when its object is
 * armed. The HTTP helpers create, edit and delete routes and build the maps and JSON the cabinet
 * shows, pushing fresh data to open WebSocketFactory sessions. A point whose stored time still
 * equals today's midnight counts as pending; the reactor overwrites that time on arming, which
 * removes the point from later checks.
 */
package smpo.server.toolbox.collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.api.Session;

import smpo.common.enums.Command;
import smpo.common.enums.GuardStatus;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IReactor;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.prototypes.DevicePrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.network.websocket.WebSocketFactory;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Responsible;
import smpo.server.primitives.Route;
import smpo.server.primitives.User;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.HttpHelper;

/**
 * Description: class for collectors helping methods
 */

public class CollectorsHelper {
    /**
     * Logger name for the scheduled route checks and sendObjectsToLK; the HTTP methods log under
     * "HTTP" instead.
     */
    private static final String LOG_NAME = "watchdog";

    /**
     * Marks routes older than today as past and deletes them
     */
    public static void deleteOldRoutes() {
        // Picks routes dated before today's midnight that are not yet past. The flags are set in
        // memory before delete(), so a route whose delete throws SQLException is still marked past
        // and is skipped on later runs.
        for (Route r : GuardFactory.getInstance().getRoutes().values()) {
            if (r.getRouteDate().before(AtomTime.getToday()) && !r.isPast()) {
                try {
                    r.setActive(false);
                    r.setPast(true);
                    r.delete();
                } catch (SQLException ex) {
                    Log.log(LOG_NAME, "routesCheck").warn(ex, ex);
                }
                // Sits after the catch, so it is logged even when delete() failed.
                Log.log(LOG_NAME, "routesCheck").debug("Removed from routes " + r.getId());
            }
        }
    }

    /**
     * Clears guard objects of collectors that have no route for today
     */
    public static void controlCollectorsAccessToObjects() {
        // Collects collectors of collection contracts that have at least one route dated today.
        // Only the responsible's deleted flag is tested here, not the route's.
        Set<IResponsible> activeCollectors = new HashSet<>();
        // Start of the current day in milliseconds, as returned by AtomTime.getToday().
        Long today = AtomTime.getToday().getTime();
        for (IContract c : GuardFactory.getInstance().getContractList()) {
            if (c.isCollection()) {
                for (IResponsible r : c.getResponsibles()) {
                    if (r.isCollector()) {
                        for (Route route : GuardFactory.getInstance().getRoutes().values()) {
                            // A route is today's if its date equals midnight or lies strictly
                            // between midnight and midnight plus 86,400,000 ms. With midnight T, a
                            // route at T or at T+5h is kept, while T−1ms and T+24h are skipped.
                            if (!route.getRouteDate().equals(new Timestamp(today)) && !(route.getRouteDate().after(new Timestamp(today)) && route.getRouteDate().before(new Timestamp(today + 24 * 60 * 60 * 1000L)))) {
                                continue;
                            }
                            if (route.getResponsibleID() == r.getId() && !r.isDeleted()) {
                                activeCollectors.add(r);
                            }
                        }
                    }
                }
            }
        }
        // A second pass clears the object set of every collector not found above. Membership
        // relies on IResponsible equality. A collector on several collection contracts is visited
        // once per contract, which is harmless because clearing is repeatable.
        for (IContract c : GuardFactory.getInstance().getContractList()) {
            if (c.isCollection()) {
                for (IResponsible r : c.getResponsibles()) {
                    if (r.isCollector() && !activeCollectors.contains(r)) {
                        // Mutates the responsible's live set in place; unlike checkCollectors,
                        // nothing is pushed to the cabinet here.
                        r.getObjects().clear();
                    }
                }
            }
        }
    }

    /**
     * Registers handlers on devices of today's route points, which mark a point as visited
     * when its object gets armed by the collector
     *
     * @param lastCheckRoutesPoints - time of last control
     */
    public static void checkRoutesPoints(long lastCheckRoutesPoints) {
        // Same day window as in controlCollectorsAccessToObjects; lastCheckRoutesPoints is used
        // only to derive the value passed to addHandler below.
        Long today = AtomTime.getToday().getTime();
        for (Route r : GuardFactory.getInstance().getRoutes().values()) {
            if (!r.getRouteDate().equals(new Timestamp(today)) && !(r.getRouteDate().after(new Timestamp(today)) && r.getRouteDate().before(new Timestamp(today + 24 * 60 * 60 * 1000L)))) {
                continue;
            }
            // Deleted routes never get handlers.
            if (r.isDeleted()) continue;
            // Each map in a route's objects holds the point's object id and its time; addRoute
            // builds one single-entry map per point.
            for (Map<Long, Timestamp> objects : r.getObjects()) {
                for (Long objectID : objects.keySet()) {
                    // Any missing object, device or responsible abandons the rest of this object's
                    // devices silently, and the loop moves on to the next object id.
                    try {
                        if (!GuardFactory.getInstance().getObject(objectID).isDeleted()) {
                            // Only pending points get handlers: their time still equals today's
                            // midnight. A point that was given an explicit destination time, or
                            // was already visited, does not match.
                            if (objects.get(objectID).equals(AtomTime.getToday())) {
                                for (Long device : GuardFactory.getInstance().getObject(objectID).getDeviceList()) {
                                    if (GuardFactory.getInstance().getDevice(device).isDeleted()) continue;
                                    // A handler is added only to a device that has none, so
                                    // repeated runs do not stack handlers; deleteRouteHandlers
                                    // empties the list when a route is edited or deleted.
                                    if (EventFactory.getInstance().getHandlers(GuardFactory.getInstance().getDevice(device)).isEmpty()) {
                                        // This reactor marks the point visited. For one of the
                                        // listed codes, it looks through today's non-deleted
                                        // routes of the envelope's responsible for a pending point
                                        // on the envelope's object. The object must now be in
                                        // Guard status, and a non-alarm section of the device must
                                        // have the envelope's section index.
                                        IReactor<IEnvelope> reactor = new IReactor<IEnvelope>() {
                                            @Override
                                            public boolean handle(IEnvelope o) {
                                                try {
                                                    // For these codes the reactor returns true even when
                                                    // no point matched (the return after the loop);
                                                    // other codes and a null envelope give false.
                                                    if (o != null && (o.getCode() == 20401 || o.getCode() == 20402 || o.getCode() == 20403 || o.getCode() == 20407)) {
                                                        for (Route route : GuardFactory.getInstance().getRoutes().values()) {
                                                            if (!route.getRouteDate().equals(new Timestamp(today)) && !(route.getRouteDate().after(new Timestamp(today)) && route.getRouteDate().before(new Timestamp(today + 24 * 60 * 60 * 1000L)))) {
                                                                continue;
                                                            }
                                                            if (route.getResponsibleID() == o.getResponsibleID() && !route.isDeleted()) {
                                                                for (Map<Long, Timestamp> inObjects : route.getObjects()) {
                                                                    try {
                                                                        if (inObjects.containsKey(o.getObjectID()) && GuardFactory.getInstance().getObject(o.getObjectID()).getGuardStatus().equals(GuardStatus.Guard) && inObjects.get(o.getObjectID()).equals(AtomTime.getToday())) {
                                                                            try {
                                                                                // Arming must come from a section that is not in
                                                                                // alarm and whose index equals the envelope's
                                                                                // section; alarmed sections are passed over.
                                                                                for (ISection sec : GuardFactory.getInstance().getDevice(o.getDeviceID()).getSections()) {
                                                                                    if (!sec.isStatusAlarm()) {
                                                                                        if (sec.getIndex() == o.getSection()) {
                                                                                            // Stored points are wiped first. The map is then
                                                                                            // taken out of the collection while still unchanged,
                                                                                            // given the receive time, added back, and all points
                                                                                            // are written again with updateObjects. The new time
                                                                                            // makes the point non-pending for checkRoutesPoints
                                                                                            // and checkCollectors.
                                                                                            GuardFactory.getInstance().getRoutes().get(route.getId()).deleteRoutesObjects();
                                                                                            GuardFactory.getInstance().getRoutes().get(route.getId()).getObjects().remove(inObjects);
                                                                                            inObjects.put(o.getObjectID(), o.getReceiveTime());
                                                                                            GuardFactory.getInstance().getRoutes().get(route.getId()).getObjects().add(inObjects);
                                                                                            route.updateObjects();
                                                                                            // Stops at the first matching point, so one envelope
                                                                                            // marks at most one point.
                                                                                            return true;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            } catch (SQLException | DeviceNotFoundException ignored) {

                                                                            }
                                                                        }
                                                                    } catch (ObjectNotFoundException ignored) {

                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // Reached when the code matched but no pending point
                                                        // qualified.
                                                        return true;
                                                    }
                                                } catch (Exception ex) {
                                                    // Any unexpected failure is logged at debug level
                                                    // and reported as false.
                                                    Log.log(LOG_NAME, "handleCollectorEvent").debug(ex, ex);
                                                    return false;
                                                }
                                                return false;
                                            }
                                        };
                                        // The second argument is midnight plus 86,400,000 ms minus
                                        // lastCheckRoutesPoints. With the last check at
                                        // T+3,600,000 (01:00), it is 82,800,000. The responsible
                                        // is taken from this route, and the first reactor decides
                                        // whether an envelope is relevant before the marking
                                        // reactor above.
                                        EventFactory.getInstance().addHandler(
                                                GuardFactory.getInstance().getDevice(device),
                                                today + 24 * 60 * 60 * 1000L - lastCheckRoutesPoints,
                                                GuardFactory.getInstance().getResponsible(r.getResponsibleID()),
                                                new IReactor<IEnvelope>() {
                                                    @Override
                                                    public boolean handle(IEnvelope o) {

                                                        if (o != null) {
                                                            try {
                                                                // Accepts the envelope only if DevicePrototype
                                                                // reports it as the result of an Arm command for the
                                                                // envelope's responsible and the object is now in
                                                                // Guard status.
                                                                CommandDescriptor cmd = new CommandDescriptor(Command.Arm, null, o.getResponsibleID());
                                                                return new DevicePrototype().checkCommandResult(cmd, o) && (GuardFactory.getInstance().getObject(o.getObjectID()).getGuardStatus().equals(GuardStatus.Guard));
                                                            } catch (Exception ex) {
                                                                Log.log(LOG_NAME, "handleCollectorEvent").debug(ex, ex);
                                                                return false;
                                                            }
                                                        }
                                                        return false;
                                                    }
                                                }, reactor);
                                    }
                                }
                            }
                        }
                    } catch (ObjectNotFoundException | DeviceNotFoundException | ResponsibleNotFoundException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Controls and update all collectors objects lists from routesList. Sends objects update event to personal cabinets
     */
    public static void checkCollectors() {

        // Any exception not caught inside is logged as an error and ends this run's sync early.
        try {

            // Midnight of the current day, used for the same 24-hour window as the other checks.
            Long today = AtomTime.getToday().getTime();
            // resps is used as a set of responsibles with a non-deleted route today; its values
            // are unused. responsiblesObjects maps each of them to the object ids of their pending
            // points.
            Map<Long, String> resps = new ConcurrentHashMap<>();
            Map<Long, Set<Long>> responsiblesObjects = new ConcurrentHashMap<>();
            for (Route r : GuardFactory.getInstance().getRoutes().values()) {
                if (!r.getRouteDate().equals(new Timestamp(today)) && !(r.getRouteDate().after(new Timestamp(today)) && r.getRouteDate().before(new Timestamp(today + 24 * 60 * 60 * 1000L)))) {
                    continue;
                }
                if (r.isDeleted()) continue;
                // Recorded before looking at points, so a collector whose points are all visited
                // still appears here and gets cleared below.
                resps.put(r.getResponsibleID(), "");
                for (Map<Long, Timestamp> objects : r.getObjects()) {
                    for (Long objectID : objects.keySet()) {
                        // Pending test as in checkRoutesPoints. A route with point A still at
                        // midnight and point B stamped 10:15 yields {A}.
                        if (objects.get(objectID).equals(AtomTime.getToday())) {
                            if (responsiblesObjects.containsKey(r.getResponsibleID())) {
                                responsiblesObjects.get(r.getResponsibleID()).add(objectID);
                            } else {
                                responsiblesObjects.put(r.getResponsibleID(), new HashSet<>());
                                responsiblesObjects.get(r.getResponsibleID()).add(objectID);
                            }
                        }
                    }
                }
            }
            // Responsibles with a route today but no pending points lose all objects. The cabinet
            // is updated only when the set was not already empty, which avoids a push on every
            // run.
            for (Long respID : resps.keySet()) {
                if (!responsiblesObjects.containsKey(respID)) {
                    try {
                        if (!GuardFactory.getInstance().getResponsible(respID).getObjects().isEmpty()) {
                            GuardFactory.getInstance().getResponsible(respID).getObjects().clear();
                            sendObjectsToLK(respID);
                            Log.log(LOG_NAME, "checkCollectors").debug("Removed last object from responsible" + respID);
                        }
                    } catch (ResponsibleNotFoundException | CloneNotSupportedException | ObjectNotFoundException | IOException ignored) {
                    }
                }
            }
            // Responsibles with no route today are not touched here;
            // controlCollectorsAccessToObjects clears those.
            if (!responsiblesObjects.isEmpty()) {
                for (Long respID : responsiblesObjects.keySet()) {
                    Set<Long> toRemove = new HashSet<>();
                    try {
                        IResponsible resp = GuardFactory.getInstance().getResponsible(respID);
                        // Missing objects are added first and extras removed after. With a current
                        // set {A,B} and pending {B,C}, C is added (push), then A is removed
                        // (push): up to two pushes per run.
                        if (!resp.getObjects().containsAll(responsiblesObjects.get(respID))) {
                            resp.getObjects().addAll(responsiblesObjects.get(respID));
                            sendObjectsToLK(respID);
                        }
                        // Extras are gathered into toRemove and removed after the loop, because
                        // removing from a collection while a for-each walks it fails for most
                        // standard collections.
                        for (Long objectID : resp.getObjects()) {
                            if (!responsiblesObjects.get(respID).contains(objectID)) {
                                toRemove.add(objectID);
                                Log.log(LOG_NAME, "checkCollectors").debug("Removed from responsible " + respID + " object " + objectID);
                            }
                        }
                        if (!toRemove.isEmpty()) {
                            GuardFactory.getInstance().getResponsible(respID).getObjects().removeAll(toRemove);
                            sendObjectsToLK(respID);
                        }
                    } catch (ResponsibleNotFoundException | CloneNotSupportedException | ObjectNotFoundException | IOException ignored) {
                    }
                }
            }
        } catch (Exception e) {
            Log.log(LOG_NAME, "checkCollectors").error(e);
        }

    }

    /**
     * Add route from HTTP-servlet methods
     *
     * @param req - http request
     * @return string OK
     * @throws Exception - custom exceptions
     */
    public static Object addRoute(HttpServletRequest req) throws Exception {

        // Raw list of single-entry point maps, kept in the order the JSON lists the points.
        List list = new ArrayList<>();

        Route route = new Route();
        try {

            // "edit" is -1 for a new route or an existing route id. A missing or non-numeric value
            // throws, which the outer catch logs and rethrows.
            Long routeID = Long.parseLong(req.getParameter("edit"));
            // Only the first line of the body is read, so the JSON must arrive on one line.
            String json = req.getReader().readLine();

            JsonElement e = new JsonParser().parse(json);

            JsonObject obj = e.getAsJsonObject();
            Long respID = obj.get("responsibleID").getAsLong();
            Responsible responsible = (Responsible) GuardFactory.getInstance().getResponsible(respID);

            // Contract numbers of the responsible; contracts that cannot be found map to "".
            Set<String> contracts = responsible.getContracts().stream().map(id -> {
                try {
                    return GuardFactory.getInstance().getContract(id).getNumber();
                } catch (ContractNotFoundException e1) {
                    return "";
                }
            }).collect(Collectors.toSet());

            // The route date is parsed as midnight in the server's default time zone, which is
            // what lets it match AtomTime.getToday() later.
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(obj.get("routeDate").getAsString());

            Timestamp routeDate = new Timestamp(date.getTime());
            String routeNumber = obj.get("routeNumber").getAsString();

            // The duplicate check applies only to new routes (routeID -1). It matches same date,
            // same number, same watcher, a contract of this responsible and not deleted; edits
            // skip it.
            for (Route r : GuardFactory.getInstance().getRoutes().values()) {
                if (r.getRouteDate().equals(routeDate) && r.getRouteNumber().equals(routeNumber) && routeID == -1L && r.getWatcherID() == responsible.getWatcherId() && contracts.contains(r.getContractID()) && !r.isDeleted()) {
                    throw new Exception("Невозможно создать маршрут. Маршрут с таким названием и датой уже существует");
                }
            }

            JsonArray arr = obj.getAsJsonArray("points");

            // A point with objectID ≤ 0 rejects the whole request. A point without a destination
            // time gets the route date, which is what makes it pending when the route is today's.
            for (JsonElement el : arr) {
                Map<Long, Timestamp> map = new ConcurrentHashMap<>();
                if (el.getAsJsonObject().get("objectID").getAsLong() > 0L) {
                    if (el.getAsJsonObject().has("destinationTime") && !el.getAsJsonObject().get("destinationTime").getAsString().equals("")) {
                        // Destination times must carry milliseconds and a zone designator ('X'
                        // accepts forms such as Z or +03).
                        map.put(el.getAsJsonObject().get("objectID").getAsLong(), new Timestamp(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").parse(el.getAsJsonObject().get("destinationTime").getAsString()).getTime()));
                    } else {
                        map.put(el.getAsJsonObject().get("objectID").getAsLong(), routeDate);
                    }
                    list.add(map);
                } else {
                    throw new Exception("Невозможно сохранить маршрут. Присутствуют несуществующие больше объекты.");
                }
            }
            String responsibleData = responsible.getLastName() + " " + responsible.getName() + " " + responsible.getSurname();
            // Responsibles whose sessions are refreshed afterwards: the new one and, on edit, the
            // previous one.
            Set<IResponsible> resps = new HashSet<>();
            resps.add(responsible);

            // On edit, the previous responsible's objects are cleared and handlers on the old
            // points' devices removed. Without that, checkRoutesPoints would see handlers on those
            // devices and never register handlers for the new points. Any routeID not above 0
            // takes the new-route path.
            if (routeID > 0L) {
                route = GuardFactory.getInstance().getRoutes().get(routeID);
                resps.add(GuardFactory.getInstance().getResponsible(route.getResponsibleID()));
                try {
                    GuardFactory.getInstance().getResponsible(route.getResponsibleID()).getObjects().clear();
                } catch (ResponsibleNotFoundException ignored) {
                }
                deleteRouteHandlers(route);
            }

            route.setResponsibleID(respID);
            route.setResponsible(responsibleData);
            route.setRouteNumber(routeNumber);
            route.setRouteDate(routeDate);
            route.setActive(true);
            route.setPast(false);
            route.setDeleted(false);
            // The route's current collection is emptied before setObjects installs the new list.
            route.getObjects().clear();
            route.setObjects(list);

            if (routeID > 0L) {
                // Edit persists in three steps: stored points deleted, route row updated, new
                // points written.
                route.deleteRoutesObjects();
                route.update();
                route.updateObjects();
            } else {
                route.setRequestID(-1L);
                // A new route takes the number of the first contract the responsible's set
                // iterates, or "" when the responsible has no contracts.
                route.setContractID(responsible.getContracts().isEmpty() ? "" : GuardFactory.getInstance().getContract(responsible.getContracts().iterator().next()).getNumber());
                route.setWatcherID(responsible.getWatcherId());
                route.setId(routeID);
                route.update();
                route.updateObjects();
                // The factory map receives the result of route.clone(), not the local instance.
                GuardFactory.getInstance().addRoute((Route) route.clone());
            }

            try {
                // Each matching session gets objects, events, contract and devices in turn. A send
                // failure is only logged, and "OK" is still returned.
                for (Session session : WebSocketFactory.getInstance().getSessions()) {
                    if (resps.contains(WebSocketFactory.getInstance().getSessionUsers().get(session))) {
                        session.getRemote().sendString(HttpHelper.sendObjects(WebSocketFactory.getInstance().getSessionUsers().get(session), ""));
                        session.getRemote().sendString(HttpHelper.sendEvents(WebSocketFactory.getInstance().getSessionUsers().get(session), 100, -1L, -1L, null, null, ""));
                        session.getRemote().sendString(HttpHelper.sendContract(WebSocketFactory.getInstance().getSessionUsers().get(session), !WebSocketFactory.getInstance().getSessionData().get(session).isSelfGuard(), ""));
                        session.getRemote().sendString(HttpHelper.sendDevices(WebSocketFactory.getInstance().getSessionUsers().get(session), ""));
                    }
                }
            } catch (Exception ex) {
                Log.log("HTTP", "WEBSocket sending data update exception").error(ex, ex);
            }
            return "OK";
        } catch (Exception ex) {
            Log.log("HTTP", "server").error(ex);
            // Only the message is rethrown, so callers see a plain Exception without the original
            // type or stack.
            throw new Exception(ex.getMessage());
        }

    }

    /**
     * Marks route as deleted in database
     *
     * @param req - http request variable
     * @return string OK
     * @throws SQLException - bd request problem
     */
    public static Object deleteRoute(HttpServletRequest req) throws SQLException {
        // "delete" must be a numeric route id; the route is looked up in the shared map.
        Long routeID = Long.parseLong(req.getParameter("delete"));
        Route route = GuardFactory.getInstance().getRoutes().get(routeID);
        try {
            // Failures while clearing the responsible's objects or pushing to the cabinet are
            // logged and do not stop the deletion.
            GuardFactory.getInstance().getResponsible(route.getResponsibleID()).getObjects().clear();
            sendObjectsToLK(route.getResponsibleID());
        } catch (Exception ex) {
            Log.log("HTTP", "server").error(ex);
        }
        // Handlers are removed, then the route is flagged deleted and persisted. It stays in the
        // map, and the scheduled checks skip it because of the flag.
        deleteRouteHandlers(route);
        route.setDeleted(true);
        route.update();
        return "OK";
    }

    /**
     * Sends updated objects and events to the personal cabinet sessions of the given responsible.
     *
     * @param respID - id of responsible
     * @throws ResponsibleNotFoundException   - custom exception
     * @throws CloneNotSupportedException     - clone exception
     * @throws ObjectNotFoundException        - custom exception
     * @throws IOException                    - socket io problem with socket's sessions
     */
    private static void sendObjectsToLK(Long respID) throws ResponsibleNotFoundException,
            CloneNotSupportedException,
            ObjectNotFoundException,
            IOException {
        // Targets every session whose user id equals respID. sendStringByFuture does not wait for
        // delivery, unlike the blocking sendString used in addRoute.
        for (Session s : WebSocketFactory.getInstance().getSessions()) {
            if (WebSocketFactory.getInstance().getSessionUsers().get(s).getId() == respID) {
                try {
                    s.getRemote().sendStringByFuture(HttpHelper.sendObjects(GuardFactory.getInstance().getResponsible(respID), ""));
                    s.getRemote().sendStringByFuture(HttpHelper.sendEvents(GuardFactory.getInstance().getResponsible(respID), 100, -1L, -1L, null, null, ""));
                } catch (Exception ex) {
                    // If building or sending the update fails, the same session is sent an error
                    // message instead.
                    s.getRemote().sendStringByFuture(HttpHelper.sendError("Ошибка отправки объектов", ""));
                    Log.log(LOG_NAME, "sendObjectsToLK").error(ex);
                }
            }
        }
    }
    /**
     * For methods using http queries. Returns the contract given by the query parameter,
     * otherwise by the contract number of the user.
     *
     * @param req - query object
     * @param u   - user from query
     * @return contract
     * @throws ParameterNotFoundException  - query exception
     * @throws ContractNotFoundException   - custom exception
     */
    public static IContract checkContractNumber(HttpServletRequest req, User u) throws ParameterNotFoundException,
            ContractNotFoundException {
        // A non-empty "contractNumber" parameter is parsed as a Long and looked up by id.
        // Otherwise the user's stored "contractNumber" parameter is looked up together with the
        // watcher id.
        if (req.getParameter("contractNumber") != null && !req.getParameter("contractNumber").equals("")) {
            return GuardFactory.getInstance().getContract(Long.valueOf(req.getParameter("contractNumber")));
        } else {
            return GuardFactory.getInstance().getContract(u.getWatcherId(), (String) u.getParam("contractNumber"));
        }
    }

    /**
     * Return routes list based on starting date and ending date, where is active route or not
     *
     * @param req       - http query object
     * @param u         - user object from query
     * @param startDate - start date
     * @param endDate   - ending date
     * @param isActive  - active route or not
     * @return routes list
     * @throws ParameterNotFoundException - query exception
     * @throws ContractNotFoundException  - custom exception
     */
    public static List<Route> getRoutesBetweenDates(HttpServletRequest req, User u, Timestamp startDate, Timestamp endDate, boolean isActive) throws ParameterNotFoundException,
            ContractNotFoundException {
        List<Route> list = new ArrayList<>();
        IContract contract = checkContractNumber(req, u);
        // Only routes of the resolved contract number and the user's watcher count.
        for (Route r : GuardFactory.getInstance().getRoutes().values()) {
            if (contract.getNumber().equals(r.getContractID()) && u.getWatcherId() == r.getWatcherID()) {
                // Active mode ignores the dates and returns every active, non-deleted, non-past
                // route.
                if (isActive) {
                    if (r.isActive() && !r.isDeleted() && !r.isPast()) {
                        list.add(r);
                    }
                } else {
                    // The range is inclusive at both ends. With start T and end T+2d, routes at T
                    // and T+2d are included and T+3d is not; the route must also be active or past
                    // and not deleted.
                    if (((r.getRouteDate().before(endDate) && r.getRouteDate().after(startDate)) || r.getRouteDate().equals(startDate) || r.getRouteDate().equals(endDate)) && (r.isActive() || r.isPast()) && !r.isDeleted()) {
                        list.add(r);
                    }
                }
            }
        }
        // Ordered by Route's own natural ordering.
        Collections.sort(list);
        return list;
    }

    /**
     * Return guard objects list which can be contained by each collector.
     *
     * @param req - query object
     * @param u   - user object from query
     * @return gurad objects map
     * @throws ParameterNotFoundException - custom exception
     * @throws ContractNotFoundException  - custom exception
     */
    public static Map<Long, Map> getGuardObjectsForCollectors(HttpServletRequest req, User u) throws ParameterNotFoundException,
            ContractNotFoundException {
        Map<Long, Map> ret = new ConcurrentHashMap<>();
        Map<String, Object> map = new ConcurrentHashMap<>();
        IContract contract = checkContractNumber(req, u);
        for (IGuardObject go : GuardFactory.getInstance().getObjectList()) {
            // Keeps non-deleted objects of this contract and watcher, excluding type ids 11 and
            // 12.
            if (!go.isDeleted() && go.getContractId() == contract.getId() && go.getWatcherId() == u.getWatcherId() && go.getTypeID() != 11L && go.getTypeID() != 12L) {
                try {
                    // If reading the number throws, "" is used instead.
                    map.put("number", go.getNumber());
                } catch (Exception ex) {
                    map.put("number", "");
                }
                map.put("objectName", go.getName());
                map.put("customName", go.getCustomName());
                map.put("city", go.getAddress().getCity());
                map.put("street", go.getAddress().getStreet());
                map.put("house", go.getAddress().getHouse());
                map.put("objectID", go.getId());
                // map is a scratch buffer: a copy is stored per object id, then the buffer is
                // cleared for the next object.
                ret.put(go.getId(), new ConcurrentHashMap<>(map));
                map.clear();
            }
        }
        return ret;
    }

    /**
     * Return responsible for collectors list.
     *
     * @param req - query object
     * @param u   - user object from query
     * @return responsible for collectors Map
     * @throws ParameterNotFoundException - custom exception
     * @throws ContractNotFoundException  - custom exception
     */
    public static Map<Long, Map> getResponsiblesForCollectors(HttpServletRequest req, User u) throws ParameterNotFoundException,
            ContractNotFoundException {
        Map<Long, Map> ret = new ConcurrentHashMap<>();
        Map<String, Object> map = new ConcurrentHashMap<>();
        IContract contract = checkContractNumber(req, u);
        for (IResponsible r : GuardFactory.getInstance().getResponsibleList()) {
            // Keeps non-deleted collectors of the user's watcher that are linked to the resolved
            // contract by number; contracts that cannot be found compare as "".
            if (!r.isDeleted() && r.getWatcherId() == u.getWatcherId() && r.isCollector() &&
                    r.getContracts().stream().map(id -> {
                        try {
                            return GuardFactory.getInstance().getContract(id).getNumber();
                        } catch (ContractNotFoundException e) {
                            return "";
                        }
                    }).anyMatch(cn -> cn.equals(contract.getNumber()))) {
                map.put("surname", r.getSurname());
                map.put("name", r.getName());
                map.put("lastname", r.getLastName());
                map.put("responsibleID", r.getId());
                ret.put(r.getId(), new ConcurrentHashMap<>(map));
                map.clear();
            }
        }
        return ret;
    }

    /**
     * Return route objects list from query object.
     *
     * @param req - query object
     * @param u   - user object from query
     * @return routes objects list
     * @throws ObjectNotFoundException - custom exception
     */
    public static ArrayList<Map<String, Object>> getRouteObjectsList(HttpServletRequest req, User u) throws ObjectNotFoundException {
        ArrayList<Map<String, Object>> ret = new ArrayList<>();
        Map<String, Object> map = new ConcurrentHashMap<>();
        int counter = 0;
        // "routeID" must be a numeric id. A route of another watcher yields an empty list.
        Route route = GuardFactory.getInstance().getRoutes().get(Long.parseLong(req.getParameter("routeID")));
        if (!(route.getWatcherID() == u.getWatcherId())) {
            return ret;
        }
        // counter counts point maps, so pointID is the 1-based position in the stored order. It is
        // assigned before sorting and keeps that meaning afterwards.
        for (Map<Long, Timestamp> o : route.getObjects()) {
            counter++;
            for (Long pointID : o.keySet()) {
                GuardObject go = null;
                try {
                    // Objects that cannot be found in memory are read from the objects table. Only
                    // the first row is used, and a point with no row is skipped.
                    go = (GuardObject) GuardFactory.getInstance().getObject(pointID);
                } catch (ObjectNotFoundException ex) {
                    // object no longer in memory, load it from the database
                    try {
                        List<GuardObject> reqRes = new ArrayList<>();
                        try (Statement st = DB.connect("data").createStatement()) {
                            ResultSet rs = st.executeQuery("SELECT * FROM objects WHERE id = " + pointID + " ORDER BY id DESC");
                            while (rs.next()) {
                                reqRes.add(new GuardObject().construct(rs));
                            }
                        }
                        if (!reqRes.isEmpty()) {
                            go = reqRes.get(0);
                        }
                    } catch (SQLException ignored) {
                    }
                }
                if (go == null) {
                    continue;
                }
                try {
                    map.put("number", go.getNumber());
                } catch (Exception ex) {
                    map.put("number", "");
                }
                map.put("objectName", go.getName());
                // A point whose time equals the route date had no explicit time and is sent as "".
                // Explicit and visited times are sent as Timestamps.
                if (o.get(pointID).equals(route.getRouteDate())) {
                    map.put("destinationTime", "");
                } else {
                    map.put("destinationTime", o.get(pointID));
                }
                map.put("guardStatus", go.getGuardStatus());
                map.put("pointID", counter);
                try {
                    IContract contract = GuardFactory.getInstance().getContract(go.getContractId());
                    // A deleted object, one on another contract, or a failed contract lookup gets
                    // objectID -1 and Unknown status. addRoute rejects points ≤ 0, so such a route
                    // cannot be saved back unchanged.
                    if (!go.isDeleted() && contract.getNumber().equals(route.getContractID())) {
                        map.put("objectID", go.getId());
                    } else {
                        map.put("objectID", -1L);
                        map.put("guardStatus", GuardStatus.Unknown);
                    }
                } catch (Exception ex) {
                    map.put("objectID", -1L);
                    map.put("guardStatus", GuardStatus.Unknown);
                }
                ret.add(new ConcurrentHashMap(map));
                map.clear();
            }
        }

        // Untimed points come first, ordered by name. Timed points follow by time, and equal times
        // fall back to name: ("", B), ("", A), (09:00, C) sorts to A, B, C.
        Comparator<Map<String, Object>> mapComparator = new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                if (o1.get("destinationTime") instanceof String && o2.get("destinationTime") instanceof String) {
                    return ((String) o1.get("objectName")).compareTo((String) o2.get("objectName"));
                }
                if (o1.get("destinationTime") instanceof String) return -1;
                if (o2.get("destinationTime") instanceof String) return 1;
                if (((Timestamp) o1.get("destinationTime")).compareTo((Timestamp) o2.get("destinationTime")) != 0) {
                    return ((Timestamp) o1.get("destinationTime")).compareTo((Timestamp) o2.get("destinationTime"));
                } else {
                    return ((String) o1.get("objectName")).compareTo((String) o2.get("objectName"));
                }
            }
        };

        ret.sort(mapComparator);
        return ret;
    }

    /**
     * Deletes all event handlers from route objects.
     *
     * @param route - route object
     */
    private static void deleteRouteHandlers(Route route) {
        // Removes every handler on every device of each point's object, including handlers not
        // added by checkRoutesPoints. Missing objects or devices are skipped.
        for (Map<Long, Timestamp> objects : route.getObjects()) {
            for (Long object : objects.keySet()) {
                try {
                    for (Long device : GuardFactory.getInstance().getObject(object).getDeviceList()) {
                        for (EventFactory.CommandHandler h : EventFactory.getInstance().getHandlers(GuardFactory.getInstance().getDevice(device))) {
                            EventFactory.getInstance().removeHandler(h);
                        }
                    }
                } catch (ObjectNotFoundException | DeviceNotFoundException ignored) {
                }
            }
        }
    }

    /**
     * Make contracts info for collectors window in personal cabinet via JSON object.
     *
     * @param cons - contracts list of one responsible
     * @return json string object
     */
    public static String makeContractsInfoForCollectors(List<IContract> cons) {
        // Builds a JSON array of {number, id} objects in list order; an empty list gives "[]".
        JsonArray arr = new JsonArray();
        for (IContract con : cons) {
            JsonObject contractObject = new JsonObject();
            contractObject.addProperty("number", con.getNumber());
            contractObject.addProperty("id", con.getId());
            arr.add(contractObject);
        }
        return arr.toString();
    }

}
