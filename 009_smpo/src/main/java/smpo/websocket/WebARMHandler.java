/*
 * Serves one operator console over a Jetty WebSocket. It logs the user in, then turns each JSON
 * request into reads or changes on alarms, faults, guard groups, objects, devices, sensors, sounds
 * and reports held by GuardFactory. Each text frame is parsed into an action and an optional
 * result object. Before login, only a login action is handled, on the callback thread; after
 * login, each message runs on the ThreadPoolHandler executor and parseJson routes it to a private
 * handler. Handlers reply to this session through WebArmEndpoints info or error JSON, push changes
 * to other consoles through BroadcastFactory, and write audit records via Fiscal and history
 * envelopes. The instance fields hold this one session's state (user, token, broadcast, last
 * filters), and onClose releases the session and stops the broadcast.
 */
package smpo.websocket;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kros.common.tariff.interfaces.ITariff;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

import smpo.common.enums.Command;
import smpo.common.enums.Event;
import smpo.common.enums.HistoryType;
import smpo.common.enums.LogStatus;
import smpo.common.enums.UserAccess;
import smpo.common.exceptions.AccessDeniedException;
import smpo.common.exceptions.AlarmNotFoundException;
import smpo.common.exceptions.BlockedException;
import smpo.common.exceptions.CommandDoesNotAcceptedException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.GroupNotFoundException;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.TooManyClustersException;
import smpo.common.exceptions.TransmitterNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.ISound;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.HttpServerJetty;
import smpo.server.data.AlarmReport;
import smpo.server.data.GroupCondition;
import smpo.server.factory.Broadcast;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Root;
import smpo.server.network.websocket.WebSocketFactory;
import smpo.server.primitives.Alarm;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.EventFilter;
import smpo.server.primitives.Fault;
import smpo.server.primitives.Fiscal;
import smpo.server.primitives.GuardGroup;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.History;
import smpo.server.primitives.User;
import smpo.server.primitives.UserSound;
import smpo.server.primitives.Watcher;
import smpo.server.toolbox.ThreadPoolHandler;
import smpo.server.toolbox.alarms.AlarmStatusChecker;
import smpo.server.toolbox.kts.KtsHelper;
import smpo.server.toolbox.webarm.WebArmConstants;
import smpo.server.toolbox.webarm.WebArmEndpoints;
import smpo.server.toolbox.webarm.WebArmHelper;
import smpo.server.toolbox.webarm.WebArmTokenManager;

/**
 * Jetty calls the annotated methods through the connection's life: onConnect first, then onMessage
 * for each text frame, onError on failures and onClose at the end. The fields below carry state
 * from one callback to the next, including between message tasks running on pool threads.
 */
@WebSocket
public class WebARMHandler {
    /**
     * Set in onConnect and never replaced. Every send, both disconnect variants, the broadcast
     * name and the broadcast context read it.
     */
    private Session session = null;
    /**
     * Null until checkAuthorization finds a user. onMessage treats null as "not logged in". Each
     * make*Error helper and makeReEnterMessage sets it back to null, so the next frame goes
     * through the login path again.
     */
    private IUser user = null;
    /**
     * Replaced by updateWebArmTokenManager after a successful login and sent back in the login
     * reply. onMessage checks its freshness for every post-login frame, logout drops its time, and
     * the error helpers null it.
     */
    private String token = "";
    /**
     * Set from WebArmHelper.isDo once login completes. acceptAlarms reads it to choose acceptDO
     * instead of acceptDPU for every alarm in a request.
     */
    private boolean isDO = false;
    /**
     * Created by startBroadcast during addBroadcast. While it is non-null, addBroadcast refuses to
     * start a second one. Its context map holds per-connection values, such as objectID and
     * lastEventFilter, that this handler updates as requests arrive.
     */
    private Broadcast broadcast = null;
    /**
     * Last filter received with a get events request. It is stored here and in the broadcast
     * context under the same key before the events are sent.
     */
    private JsonObject lastEventFilter = null;
    /**
     * Kept between requests. A get filtered request without a filter reuses it, and sendMap passes
     * it along with the map location. It stays null until the first filter arrives.
     */
    private JsonObject lastObjectsFilter = null;
    /**
     * Starts as an empty object and is replaced only when a get map request carries a non-null map
     * value. A later request with a null map therefore reuses the previous location.
     */
    private JsonObject lastMapLocation = new JsonObject();
    /**
     * Holds the JSON text that sendMap built and sent most recently.
     */
    private String lastMapResult = "";

    /**
     * Only logs the peer, applies the idle timeout from WebArmConstants and keeps the session. No
     * user is bound yet, so the following frames are routed to checkAuthorization until a login
     * succeeds.
     */
    @OnWebSocketConnect
    public void onConnect(Session session) {
        log(session.getRemoteAddress().toString()).debug("Connected");
        session.setIdleTimeout(WebArmConstants.CONNECT_IDLE_TIMEOUT);
        this.session = session;
    }

    /**
     * The session is removed from the token manager only when user is set, that is, after a
     * completed login. The broadcast is stopped whenever one was created, even if the login later
     * failed.
     */
    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        if (session != null && user != null) {
            takeManager().removeSessionFromUser(user.getId(), session);
        }
        stopBroadcast();
        log("onClose").debug("Status code: " + statusCode + " reason: " + reason);
    }

    /**
     * Only logs the throwable with its stack trace. No field is reset and nothing is sent to the
     * client.
     */
    @OnWebSocketError
    public void onError(Throwable t) {
        log("websocket").error(t.getMessage(), t);
    }

    /**
     * The frame must be a JSON object with a string action. A result, if present, must be an
     * object. A parse error, a missing action or a non-object result falls into the outer catch
     * and gets a generic server error. Before login the frame is handled on the calling thread.
     * After login, parseJson runs later on the pool, so this method returns before the request is
     * done, and replies to quick successive requests may arrive in a different order.
     */
    @OnWebSocketMessage
    public void onMessage(String message) {
        JsonObject tempResult = null;

        try {
            JsonObject jobject = JsonParser.parseString(message).getAsJsonObject();

            if (jobject.has("result")) {
                tempResult = jobject.get("result").getAsJsonObject();
            }
            String action = jobject.get("action").getAsString();
            // Copied into an effectively final local so the lambda below can capture it. It is
            // null when the frame carries no result field.
            JsonObject result = tempResult;

            if (user == null) {
                checkAuthorization(action, result);
            } else {
                // Freshness is read before checkTokensTime. That call either updates the token's
                // time or sends the timeout messages and closes the session, and a stale token
                // ends here without the request being run.
                boolean fresh = this.takeManager().isTokenFreshEnough(this.token);
                checkTokensTime();
                if (!fresh) {
                    return;
                }
                // parseJson's boolean is discarded here, because every handler sends its own
                // reply. Any exception from a handler is logged together with the raw frame and
                // answered with the generic server error.
                CompletableFuture.runAsync(() -> {
                    try {
                        parseJson(message, action, result);
                    } catch (Exception ex) {
                        log("websocket: message").error(message);
                        log("websocket").error(ex, ex);
                        this.sendServerError();
                    }
                }, ThreadPoolHandler.getExecutor());
            }
        } catch (Exception ex) {
            log("websocket").error(ex, ex);
            this.sendServerError();
        }
    }

    /**
     * Two-level dispatch. The action picks the verb, then the first key of result, tested in the
     * order written, picks the handler, so a result with several keys runs only the first match.
     * An unknown action, an unmatched key, or a matched key whose inner field is missing all fall
     * through to sendApiError at the bottom. A null result makes every lookup throw, which
     * onMessage reports as a server error; logout is the only action that does not read result.
     */
    private boolean parseJson(String message, String action, JsonObject result) throws Exception {
        switch (action) {
            case "accept":
                if (result.has("alarms")) {
                    return this.acceptAlarms(result);
                }
                break;
            case "add":
                if (result.has("broadcast")) {
                    return this.addBroadcast();
                } else if (result.has("reason")) {
                    // Reasons and reports share AlarmReport and differ only in the type passed
                    // here: 1 for a reason, 2 for a report. addReport and deleteReport use the
                    // same values to decide which list to resend.
                    return this.addReport(1, result.get("reason").getAsJsonObject());
                } else if (result.has("report")) {
                    return this.addReport(2, result.get("report").getAsJsonObject());
                } else if (result.has("dchReport")) {
                    return this.addDchReport(result.getAsJsonObject("dchReport").getAsJsonObject());
                } else if (result.has("pchReport")) {
                    return this.addPchReport(result.getAsJsonObject("pchReport").getAsJsonObject());
                } else if (result.has("sound")) {
                    return this.addSound(result.get("sound").getAsJsonObject());
                } else if (result.has("ktsCheck")) {
                    // torlaRia starts a check for the ids inside ktsCheck. A cancel action with
                    // the same key ends it through cancelKTS, and get ktsStatus asks beforehand
                    // whether a start is possible.
                    return this.torlaRia(result.get("ktsCheck").getAsJsonObject());
                }
                break;
            case "arm":
                // On refusal or on a missing target, makeArmDisarm may already have sent a
                // specific error, so the client can get that error followed by this generic one.
                // It also returns true after per-section errors, in which case section errors are
                // followed by this success info.
                if (this.makeArmDisarm(action, result)) {
                    return this.sendInfo("Взятие выполнено");
                } else {
                    return this.sendError("Взятие не выполнено");
                }
            case "disarm":
                if (this.makeArmDisarm(action, result)) {
                    return this.sendInfo("Снятие выполнено");
                } else {
                    return this.sendError("Снятие не выполнено");
                }
            case "cancel":
                if (result.has("alarm")) {
                    return this.cancelAlarm(result.get("alarm").getAsJsonObject());
                } else if (result.has("alarms")) {
                    return this.cancelAlarms(result.get("alarms").getAsJsonObject());
                } else if (result.has("do")) {
                    return this.cancelDO(result.get("do").getAsJsonObject());
                } else if (result.has("ktsCheck")) {
                    return this.cancelKTS(result.get("ktsCheck").getAsJsonObject());
                }
                break;
            case "get":
                if (result.has("initialData")) {
                    // sendInitialData keeps this pool thread waiting up to three minutes while
                    // nine other pool tasks send the individual data sets.
                    return this.sendInitialData();
                } else if (result.has("serverTime")) {
                    return this.send(WebArmEndpoints.sendServerTime());
                } else if (result.has("alarms")) {
                    return this.send(WebArmEndpoints.sendAlarms(this.user, this.broadcast));
                } else if (result.has("alarmSource")) {
                    JsonObject json = result.get("alarmSource").getAsJsonObject();
                    if (json.has("alarmID"))
                        return this.send(WebArmEndpoints.sendAlarmWithSourceUpdate(GuardFactory.getInstance().getAlarm(json.get("alarmID").getAsLong()), this.user));
                } else if (result.has("alarmsArchive")) {
                    JsonObject json = result.get("alarmsArchive").getAsJsonObject();
                    if (json.has("filter")) {
                        return this.send(WebArmEndpoints.sendAlarmsArchive(this.user, json.get("filter").getAsJsonObject()));
                    }
                } else if (result.has("events") && result.get("events").isJsonObject()) {
                    JsonObject events = result.get("events").getAsJsonObject();
                    // A null filter skips the whole branch and ends in an API error. Otherwise the
                    // filter is remembered locally and in the broadcast context before the
                    // matching events are sent.
                    if (events.has("filter") && !events.get("filter").isJsonNull()) {
                        this.lastEventFilter = events.get("filter").getAsJsonObject();
                        this.broadcast.setContextValue("lastEventFilter", this.lastEventFilter);
                        return this.send(WebArmEndpoints.sendEvents(this.user, this.broadcast, this.lastEventFilter));
                    }
                } else if (result.has("faults")) {
                    return this.send(WebArmEndpoints.sendFaults(this.user, this.broadcast));
                } else if (result.has("sounds")) {
                    return this.send(WebArmEndpoints.sendSounds(this.user));
                } else if (result.has("map")) {
                    return this.sendMap(result);
                } else if (result.has("user")) {
                    return this.send(WebArmEndpoints.sendUserData(this.user));
                } else if (result.has("userConfig")) {
                    return this.send(WebArmEndpoints.sendUserConfig(this.user));
                } else if (result.has("catalog")) {
                    return this.send(WebArmEndpoints.sendCatalog(this.user));
                } else if (result.has("object")) {
                    JsonObject object = result.get("object").getAsJsonObject();

                    if (object.has("objectID")) {
                        Long objectID = object.get("objectID").getAsLong();
                        // The object is shown only when its watcher equals the user's watcher.
                        // Only then is objectID written into the broadcast context, where
                        // startBroadcast put -1. An unknown object id throws and becomes a server
                        // error.
                        if (GuardFactory.getInstance().getObject(objectID).getWatcherId() == this.user.getWatcherId()) {
                            this.broadcast.setContextValue("objectID", objectID);
                            return this.send(WebArmEndpoints.sendFullObjectUpdate(this.user.getTimeZone(), objectID));
                        } else {
                            return this.sendError("Доступ к информации об объекте запрещен");
                        }
                    }
                } else if (result.has("objects")) {
                    return this.send(WebArmEndpoints.sendObjects(this.user, this.broadcast));
                } else if (result.has("filtered")) {
                    JsonObject objects = result.get("filtered").getAsJsonObject();
                    if (objects.has("filter")) {
                        JsonObject filter = objects.get("filter").getAsJsonObject();

                        // Without a filter in the request, the previous lastObjectsFilter,
                        // possibly null, is reused, so a client can refresh the same filtered id
                        // list without resending its filter.
                        this.lastObjectsFilter = filter;
                    }

                    return this.send(WebArmEndpoints.sendObjectsIDs(this.user, this.broadcast, this.lastObjectsFilter));
                } else if (result.has("filteredByFastSearch")) {
                    // The search word is required. A fastSearch object without word falls through
                    // to the API error.
                    if (result.get("filteredByFastSearch").getAsJsonObject().has("word")) {
                        JsonObject objects = result.get("filteredByFastSearch").getAsJsonObject();
                        return this.send(WebArmEndpoints.sendFilteredObjects(this.user, this.broadcast, objects.get("word").getAsString()));
                    }
                } else if (result.has("devices")) {
                    JsonObject devices = result.get("devices").getAsJsonObject();
                    if (devices.has("objectID")) {
                        return this.send(WebArmEndpoints.sendDevices(this.user, devices.get("objectID").getAsLong()));
                    }
                } else if (result.has("groups")) {
                    return this.send(WebArmEndpoints.sendGroups(this.user, this.broadcast));
                } else if (result.has("alarmHistory")) {
                    JsonObject history = result.get("alarmHistory").getAsJsonObject();
                    if (history.has("alarmID")) {
                        return this.send(WebArmEndpoints.sendAlarmHistory(history.get("alarmID").getAsLong(), this.user));
                    }
                } else if (result.has("faultHistory")) {
                    JsonObject history = result.get("faultHistory").getAsJsonObject();
                    if (history.has("faultID")) {
                        return this.send(WebArmEndpoints.sendFaultHistory(history.get("faultID").getAsLong(), this.user));
                    }
                } else if (result.has("images")) {
                    JsonObject images = result.get("images").getAsJsonObject();
                    if (images.has("objectID")) {
                        try {
                            // ObjectNotFoundException is caught here and answered with an
                            // object-not-found error instead of propagating as a server error. The
                            // plan branch below works the same way.
                            return this.send(WebArmEndpoints.sendObjectImages(GuardFactory.getInstance().getObject(images.get("objectID").getAsLong())));
                        } catch (ObjectNotFoundException ex) {
                            return this.sendError("Информация об объекте не найдена");
                        }
                    }
                } else if (result.has("plan")) {
                    JsonObject plan = result.get("plan").getAsJsonObject();
                    if (plan.has("objectID")) {
                        try {
                            return this.send(WebArmEndpoints.sendObjectPlan(GuardFactory.getInstance().getObject(plan.get("objectID").getAsLong())));
                        } catch (ObjectNotFoundException ex) {
                            return this.sendError("Информация об объекте не найдена");
                        }
                    }
                } else if (result.has("reports")) {
                    return this.send(WebArmEndpoints.sendReports(this.user));
                } else if (result.has("reasons")) {
                    return this.send(WebArmEndpoints.sendReasons(this.user));
                } else if (result.has("guardSchedule")) {
                    JsonObject guardSchedule = result.get("guardSchedule").getAsJsonObject();
                    if (guardSchedule.has("objectID")) {
                        return this.send(WebArmEndpoints.sendGuardSchedule(guardSchedule.get("objectID").getAsLong()));
                    }
                } else if (result.has("accessKeys")) {
                    JsonObject keys = result.get("accessKeys").getAsJsonObject();
                    if (keys.has("objectID")) {
                        long objectID = keys.get("objectID").getAsLong();
                        // Same watcher comparison as the object branch. Keys of an object from
                        // another watcher are answered with an access error.
                        if (GuardFactory.getInstance().getObject(objectID).getWatcherId() == this.user.getWatcherId()) {
                            return this.send(WebArmEndpoints.sendAccessKeys(objectID));
                        } else {
                            return this.sendError("Доступ к информации об объекте запрещен");
                        }
                    }
                } else if (result.has("ktsStatus")) {
                    // Only checks and replies with a status. The check itself is started by an add
                    // request with ktsCheck.
                    return this.isItPossibleToStartKTSCheck(result.get("ktsStatus").getAsJsonObject());
                }
                break;
            case "group":
                if (result.has("alarm")) {
                    // For the group action, the alarm key replaces the alarm's set of linked
                    // groups. The other keys record one event on an alarm: endpoint (arrival),
                    // object, report, reason or post.
                    return this.addAlarmToGroup(result.get("alarm").getAsJsonObject());
                } else if (result.has("endpoint")) {
                    return this.addEndpointToGroup(result.get("endpoint").getAsJsonObject());
                } else if (result.has("object")) {
                    return this.addObjectToGroup(result.get("object").getAsJsonObject());
                } else if (result.has("report")) {
                    return this.addInspectionReportToAlarm(result.get("report").getAsJsonObject());
                } else if (result.has("reason")) {
                    return this.addReasonReportToAlarm(result.get("reason").getAsJsonObject());
                } else if (result.has("post")) {
                    return this.addPost(result.get("post").getAsJsonObject());
                }
                break;
            case "logout":
                // Order: drop the token's time in the manager, write the audit record while user
                // is still set, then close with the normal closure code 1000. onClose then removes
                // the session and stops the broadcast.
                log(this.user.getLogin()).debug("User logged out");
                this.takeManager().dropTokenTime(this.token);
                this.createFiscalForUserDPU(this.user, " вышел из учётной записи.");
                return this.disconnect(1000, "Выход из учётной записи");
            case "suspend":
                if (result.has("object")) {
                    return this.suspendObject(result.get("object").getAsJsonObject());
                } else if (result.has("sensor")) {
                    return this.suspendSensor(result.get("sensor").getAsJsonObject());
                }
                break;
            case "resume":
                if (result.has("object")) {
                    // objectID is read directly from the nested object, so a missing objectID
                    // throws and becomes a server error rather than an API error.
                    return this.resumeObject(result.get("object").getAsJsonObject().get("objectID").getAsLong());
                } else if (result.has("sensor")) {
                    return this.resumeSensor(result.get("sensor").getAsJsonObject());
                }
                break;
            case "send":
                if (result.has("command")) {
                    return this.sendCommand(result.get("command").getAsJsonObject());
                } else if (result.has("alarm")) {
                    return this.sendAlarmToDO(result.get("alarm").getAsJsonObject());
                } else if (result.has("fault")) {
                    return this.sendFaultToDO(result.get("fault").getAsJsonObject());
                }
                break;
            case "update":
                if (result.has("userConfig")) {
                    return this.updateUserConfig(result.get("userConfig").getAsJsonObject());
                } else if (result.has("groupStatus")) {
                    return this.updateGroupStatus(result.get("groupStatus").getAsJsonObject());
                } else if (result.has("comment")) {
                    return this.updateComment(result.get("comment").getAsJsonObject());
                }
                break;
            case "delete":
                if (result.has("sound")) {
                    return this.deleteSound(result.getAsJsonObject("sound").getAsJsonObject());
                } else if (result.has("report")) {
                    // Report and reason deletions share deleteReport, which tells them apart by
                    // whether reportID or reasonID is present.
                    return this.deleteReport(result.get("report").getAsJsonObject());
                } else if (result.has("reason")) {
                    return this.deleteReport(result.get("reason").getAsJsonObject());
                }
                break;
            case "convert":
                if (result.has("fault")) {
                    return this.convertFaultToAlarm(result.get("fault").getAsJsonObject());
                }
                break;
        }

        // Reached for any request no branch returned from. The raw frame is logged under the
        // user's login and the client gets a generic API error.
        this.sendApiError(message);

        return false;
    }

    /**
     * sendStringByFuture queues the text and the returned future is ignored, so true only means
     * the session was open at that moment, not that delivery succeeded. sendInitialData calls this
     * from several pool threads at once.
     */
    private boolean send(String string) {
        if (this.session.isOpen()) {
            this.session.getRemote().sendStringByFuture(string);
            return true;
        } else {
            log("send message").debug("Failed, socket closed");
            return false;
        }
    }

    private boolean sendInfo(String text) {
        return this.send(WebArmEndpoints.sendInfo(text));
    }

    /**
     * Every error reply to this client passes through here. The text is wrapped by
     * WebArmEndpoints.sendError and reported as sent only if the session is still open.
     */
    private boolean sendError(String text) {
        return this.send(WebArmEndpoints.sendError(text));
    }

    private boolean sendServerError() {
        return this.sendError("Ошибка сервера");
    }

    /**
     * Closes with the given status code and reason and returns true, so logout can use it as its
     * reply value. onClose performs the cleanup afterwards.
     */
    private boolean disconnect(int code, String reason) {
        this.session.close(code, reason);
        return true;
    }

    private boolean disconnect() {
        this.session.close();
        return true;
    }

    /**
     * Called by login and by an add broadcast request. The license limits are checked first, then
     * the broadcast is created and registered, the console version is recorded, and only then is
     * success reported. A missing transmitter and an exceeded console limit go through the
     * make*Error helpers, which clear user and token. Other exceptions from startBroadcast
     * propagate to the caller.
     */
    private boolean addBroadcast() throws Exception {
        if (this.broadcast != null) {
            // Once a login has completed, the field is set, so an explicit add broadcast request
            // ends here.
            this.sendError("Транслятор уже работает");
            return false;
        }

        try {
            this.checkArmsAmount();
            this.startBroadcast();
            this.updateArmVersion();
            this.sendInfo("Передача данных запущена");
            return true;
        } catch (TransmitterNotFoundException ex) {
            this.makeLicenceError();
            return false;
        } catch (LicenseErrorException ex) {
            this.makeArmsAmountError();
            return false;
        }
    }

    /**
     * Stores a fixed version string on the user and persists it through User.updateArmVersion.
     * Failures are only logged, so they never stop the broadcast from being reported as started.
     */
    private void updateArmVersion() {
        try {
            this.user.setArmVersion("2.6.0");
            ((User) this.user).updateArmVersion();
        } catch (Exception ex) {
            log("updateArmVersion").error(ex, ex);
        }
    }

    /**
     * Two limits are checked. The global limit is the tariff's arms count compared with all active
     * console broadcasts; a null tariff or a count of zero or less skips it. For a tarificated
     * watcher, a per-watcher limit comes from tariff option 13, compared with that watcher's
     * active console broadcasts. Example: a limit of 5 with 5 active consoles throws, while 4
     * active lets the check pass.
     */
    private void checkArmsAmount() throws LicenseErrorException {
        ITariff tariff = Root.getInstance().getTariff();
        if (tariff != null) {
            int armsAmount = tariff.getArms();
            if (armsAmount > 0 && BroadcastFactory.getInstance().findActiveArmBroadcasts().size() >= armsAmount) {
                throw new LicenseErrorException("Достигнуто максимальное количество запущенных АРМов");
            }
        }

        // Only the lookup and parsing problems listed in the catch are logged and swallowed, so
        // the login goes on without the per-watcher limit. The LicenseErrorException thrown inside
        // this try is not among the caught types and escapes to addBroadcast.
        try {
            Watcher watcher = (Watcher) GuardFactory.getInstance().getWatcher(user.getWatcherId());
            if (watcher.isTarificated()) {
                String parameter = watcher.getTariffOption(13L).getParameter();
                // An empty parameter skips the per-watcher check. A null parameter throws
                // NullPointerException and a non-number throws NumberFormatException; both are
                // caught below.
                if (!parameter.isEmpty()) {
                    int parsedParameter = Integer.parseInt(parameter);

                    if (BroadcastFactory.getInstance().findActiveArmBroadcasts(watcher.getId()).size() >= parsedParameter) {
                        throw new LicenseErrorException("Достигнуто максимальное количество запущенных АРМов");
                    }
                }
            }
        } catch (NullPointerException | NumberFormatException | SQLException | WatcherNotFoundException ex) {
            log("checkArmsAmount").error(ex, ex);
        }
    }

    /**
     * Builds this connection's Broadcast under the user's watcher and fills its context with this
     * session's values: session, this handler, user id, time zone, start time, source host, a
     * block flag, two concurrent sets for alarms and faults, and the console mode. It then copies
     * the user's event filters into it, starts it, and adds it to BroadcastFactory's list; the add
     * comes after start.
     */
    private void startBroadcast() throws WatcherNotFoundException, TransmitterNotFoundException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException, ParameterNotFoundException, AccessDeniedException {
        IWatcher w = GuardFactory.getInstance().getWatcher(user.getWatcherId());
        // Combines the user id with the remote address text. For user 7 the name has the form
        // WebARM-7- followed by the address text as the session prints it.
        String broadcastName = "WebARM-" + user.getId() + "-" + session.getRemoteAddress();
        log(user.getLogin()).debug("Starting broadcast " + broadcastName + "...");
        this.broadcast = new Broadcast(user.getWatcherId(), broadcastName, "WebARM");
        this.broadcast.setContextValue("timeZone", user.getTimeZone());
        this.broadcast.setContextValue("session", session);
        this.broadcast.setContextValue("handler", this);
        this.broadcast.setContextValue("userID", user.getId());
        this.broadcast.setContextValue("objectID", -1L);
        this.broadcast.setContextValue("timeStart", AtomTime.currentTime());
        String s = session.getRemoteAddress().toString();
        // Keeps the text between the first slash and the last colon, so an address printed as
        // name/addr:port gives addr. Using the last colon keeps colon-separated addresses whole.
        this.broadcast.setContextValue("srcAddress", "" + s.substring(s.indexOf("/") + 1, s.lastIndexOf(":")));
        this.broadcast.setContextValue("block", false);
        this.broadcast.setContextValue("alarms", ConcurrentHashMap.newKeySet());
        this.broadcast.setContextValue("faults", ConcurrentHashMap.newKeySet());
        // console.mode defaults to 0 when the user has no such parameter. A value that does not
        // parse as an integer throws NumberFormatException, which addBroadcast does not catch, so
        // the login fails.
        int consoleMode = 0;
        try {
            consoleMode = Integer.parseInt(((User) user).getParam("console.mode") + "");
        } catch (ParameterNotFoundException ignored) {
        }
        this.broadcast.setContextValue("console.mode", consoleMode);
        this.broadcast.setEngineer(((User) user).isEngineerConsoleMode());
        log(user.getLogin()).debug("console.mode=" + consoleMode);
        log(user.getLogin()).debug("timeZone=" + user.getTimeZone());
        log(user.getLogin()).debug("userID=" + user.getId());
        // Each of the user's filters is cloned, and the clone gets this session's settings: DO
        // mode when console mode is 1, DO-selected cleared, and the user's watcher and user ids.
        // Only the clones are added to the broadcast.
        for (EventFilter f : ((User) user).getFilters()) {
            EventFilter x = f.clone();
            x.setDO(consoleMode == 1);
            x.setDOSelected(false);
            x.setWatcherId(user.getWatcherId());
            x.setUserID(user.getId());
            this.broadcast.getFilters().add(x);
        }
        // In console mode 1, when any of the watcher's alarms is already sent to DO and belongs to
        // this user, every filter of the new broadcast is marked DO-selected. Several matching
        // alarms repeat the same marking without changing the result.
        if (consoleMode == 1) {
            for (IAlarm a : w.getAlarmList()) {
                if (a.isSentToDO() && a.getUserID() == user.getId()) {
                    log(user.getLogin()).debug("Add alarm " + a + " for DO " + broadcast.getContextValue("userID"));
                    for (EventFilter x : this.broadcast.getFilters()) {
                        x.setDOSelected(true);
                    }
                }
            }
        }
        this.broadcast.start();
        BroadcastFactory.getInstance().getBroadcasts().add(this.broadcast);

        log(user.getLogin()).debug("Started broadcast " + broadcastName);
    }

    /**
     * Called from onClose. Nothing happens when no broadcast was created. The field is not cleared
     * afterwards.
     */
    private void stopBroadcast() {
        if (this.broadcast != null) {
            this.broadcast.stop();
            log(user.getLogin()).debug("Stopped broadcast " + this.broadcast.getName());
        }
    }

    /**
     * Handles every frame before login. Only a login action is processed; any other action falls
     * through to the connect error at the end. Credentials are used when login and password are
     * both non-empty, or when the token is empty; otherwise the token is used. For example, a
     * login with an empty password but a non-empty token takes the token path. A missing login,
     * password or token field throws NullPointerException, which onMessage answers with a server
     * error.
     */
    private void checkAuthorization(String action, JsonObject result) throws Exception {
        try {
            if (action.equals("login")) {
                // проверка полной готовности сервера (инициализация)

                if (!HttpServerJetty.getInstance().isReadyForWork()) {
                    send(WebArmEndpoints.sendPendingJSON("Сервер загружается... Пожалуйста, подождите..."));
                    return;
                }

                String login = result.get("login").getAsString().trim();
                String password = result.get("password").getAsString().trim();
                String tokenFromJSON = result.get("token").getAsString().trim();

                if (!login.isEmpty() && !password.isEmpty() || tokenFromJSON.isEmpty()) {
                    if (login.isEmpty() || password.isEmpty()) {
                        this.makeLoginError();
                        return;
                    }

                    // A UserNotFoundException from this lookup, or from the token path's lookup,
                    // is caught at the bottom and answered with a user-not-found error.
                    this.user = GuardFactory.getInstance().getUser(login, password);

                    try {
                        GuardFactory.getInstance().getWatcher(this.user.getWatcherId());
                    } catch (WatcherNotFoundException ex) {
                        this.makeLoginError();
                        return;
                    }

                    // A second session is refused when the user already has an active session and
                    // isDoubleAccountsDisabled returns true. That method also returns true when
                    // the watcher or its parameter is missing.
                    if (this.takeManager().isUserHasActiveSessions(this.user.getId()) && this.isDoubleAccountsDisabled()) {
                        this.makeReEnterMessage();
                        return;
                    }

                    if (!WebArmHelper.isUserHaveAccessByParams(user)) {
                        this.makeNoAccessError();
                        return;
                    }
                } else {
                    /*
                     * проверяем токен на соответствие
                     */

                    long userID = this.takeManager().findUserByToken(tokenFromJSON);
                    // -1 from findUserByToken means no user matches the token. The client first
                    // gets a login message built from an empty token string, then the login error.
                    if (userID == -1) {
                        this.send(WebArmEndpoints.sendLoginJSON(""));
                        this.makeLoginError();
                        return;
                    }

                    // добавляем пользователя по id
                    this.user = GuardFactory.getInstance().getUser(userID);

                    if (this.takeManager().isUserHasActiveSessions(userID) && this.isDoubleAccountsDisabled()) {
                        this.makeReEnterMessage();
                        return;
                    }

                    // A user without access by parameters is answered here with the login error,
                    // whereas the credentials path uses the no-access error.
                    if (!WebArmHelper.isUserHaveAccessByParams(user)) {
                        this.makeLoginError();
                        return;
                    }
                }


                // запуск транслятора
                if (this.addBroadcast()) {
                    this.updateWebArmTokenManager();

                    this.createFiscalForUserDPU(user, " авторизовался.");
                    this.send(WebArmEndpoints.sendLoginJSON(this.token));
                    log(this.user.getLogin()).debug("User logged in");
                    this.isDO = WebArmHelper.isDo((User) this.user);
                    return;
                }
            }

            // Reached for any non-login action, or when addBroadcast returned false. In the latter
            // case addBroadcast has already sent its own error, so the client sees two errors.
            log("login").debug("Попытка входа. JSON: " + (result == null ? "" : result.toString()));
            this.sendError("Не удалось подключиться");
        } catch (UserNotFoundException ex) {
            log("login").debug("Попытка входа. login: " + result.get("login").getAsString().trim());
            this.sendError("Пользователь не найден");
        }
    }

    /**
     * Like the four make*Error helpers below, it clears user and token before replying. This
     * returns the connection to the unauthenticated path, so the next frame is handled as a login
     * attempt.
     */
    private void makeReEnterMessage() {
        log(this.user.getName()).error("Повторный вход: " + session.getRemoteAddress());
        this.user = null;
        this.token = null;
        this.sendError("Повторный вход");
    }

    /**
     * Logs the raw frame under the logged-in user's login and sends only a generic API error to
     * the client.
     */
    private void sendApiError(String message) {
        log(this.user.getLogin()).debug(message);
        this.sendError("Ошибка API");
    }

    /**
     * Used when credentials are incomplete, the watcher is missing, the token is unknown, or
     * access by parameters fails on the token path.
     */
    private void makeLoginError() {
        log("loginError").error("Неудачная попытка входа " + session.getRemoteAddress());
        this.user = null;
        this.token = null;
        this.sendError("Ошибка авторизации. Пожалуйста, введите свои учётные данные.");
    }

    private void makeNoAccessError() {
        log("loginError").error("Неудачная попытка входа " + session.getRemoteAddress());
        this.user = null;
        this.token = null;
        this.sendError("Ошибка доступа. Доступ Запрещён.");
    }

    /**
     * Used when startBroadcast throws TransmitterNotFoundException. The remote address is logged
     * under the license error category.
     */
    private void makeLicenceError() {
        log("licenseError").error("Ошибка лицензии " + session.getRemoteAddress());
        this.user = null;
        this.token = null;
        this.sendError("Ошибка лицензии");
    }

    /**
     * Used when checkArmsAmount throws LicenseErrorException because either the global or the
     * per-watcher limit is reached.
     */
    private void makeArmsAmountError() {
        log("licenseError").error("Ошибка лицензии " + session.getRemoteAddress());
        this.user = null;
        this.token = null;
        this.sendError("Ошибка лицензии. Достигнуто максимальное количество запущенных АРМ.");
    }

    /**
     * получаем токен для пользователя в менеджере токенов
     * и регистрируем текущую сессию
     */
    private void updateWebArmTokenManager() throws SQLException {
        // The generated token becomes this connection's token. It is checked for freshness on
        // later frames and sent in the login reply.
        token = this.takeManager().generateToken(this.user);

        // добавляем активную сессию пользователю

        this.takeManager().addSessionToUser(this.user.getId(), this.session);
    }

    /**
     * Every token and session call goes through the WebArmTokenManager singleton, so the session
     * and token data are shared across connections.
     */
    private WebArmTokenManager takeManager() {
        return WebArmTokenManager.getInstance();
    }

    /**
     * Reads the watcher's blockDoubleAccounts parameter. A missing watcher or parameter gives
     * true, so by default a second session of the same user is refused.
     */
    private boolean isDoubleAccountsDisabled() {
        try {
            return (boolean) GuardFactory.getInstance().getWatcher(user.getWatcherId())
                    .getParam("blockDoubleAccounts");
        } catch (WatcherNotFoundException | ParameterNotFoundException ex) {
            return true;
        }
    }

    /**
     * A fresh token has its time updated in the manager on every post-login frame. A stale one
     * makes the client receive a login message built from an empty token, then an inactivity
     * error, after which the socket is closed with code 1000.
     */
    private void checkTokensTime() throws SQLException {
        if (this.takeManager().isTokenFreshEnough(this.token)) {
            this.takeManager().updateTokensTime(this.token);
        } else {
            log(this.user.getLogin()).debug("User was removed from system due to long afk");
            this.send(WebArmEndpoints.sendLoginJSON(""));
            this.sendError("Вы были отключены из-за неактивности");
            this.disconnect(1000, "Срок токена истек");
        }
    }

    /**
     * Permission comes from the user's accessArm or accessDisarm parameter, and a refusal is
     * audited as a warning. The target is the first key present among objectID, deviceID and
     * sectionID. Each target yields a list of sections and records a history envelope naming the
     * operator and the target kind. Only the object target also compares watchers. A result
     * without any of the three keys returns false without a reply.
     */
    private boolean makeArmDisarm(String action, JsonObject result) throws Exception {
        Command command;
        List<ISection> sections = new ArrayList<>();

        switch (action) {
            case "arm":
                command = Command.Arm;
                if (!(Boolean) ((User) this.user).getParam("accessArm")) {
                    log("arm").info("Arm is not allowed");
                    this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка взятия объекта под охрану. Взятие под охрану запрещено");
                    this.sendError("Доступ к взятию на охрану запрещен");
                    return false;
                }
                break;
            case "disarm":
                command = Command.Disarm;
                if (!(Boolean) ((User) this.user).getParam("accessDisarm")) {
                    log("disarm").info("Disarm is not allowed");
                    this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка снятия объекта с охраны. Снятие с охраны запрещено");
                    this.sendError("Доступ к снятию с охраны запрещен");
                    return false;
                }
                break;
            default:
                return false;
        }

        if (result.has("objectID")) {
            try {
                IGuardObject object = GuardFactory.getInstance().getObject(result.get("objectID").getAsLong());
                if (object.getWatcherId() != this.user.getWatcherId()) {
                    this.sendError("Доступ к объекту запрещен");
                    return false;
                }
                sections.addAll(GuardFactory.getInstance().getSectionsByObject(object.getId()));
                WebArmHelper.createEnvelopeFromCommand(object.getId(), -1L, -1, user.getName() +
                        ". АРМ: " + (command == Command.Arm ? "Взятие на охрану " : "Снятие с охраны ") + "объекта");
            } catch (ObjectNotFoundException ex) {
                log(command.name()).debug("User: " + user.getName() + " Объект не найден: " + result.get("objectID").getAsLong());
                this.sendError("Объект не найден");
                return false;
            }
        } else if (result.has("deviceID")) {
            try {
                IDevice device = GuardFactory.getInstance().getDevice(result.get("deviceID").getAsLong());
                sections.addAll(GuardFactory.getInstance().getSectionsByDevice(device.getId()));
                // A device linked to no object records its envelope with object id -1. Otherwise
                // it uses the first id the device's object collection returns.
                WebArmHelper.createEnvelopeFromCommand(device.getObjects().isEmpty() ? -1L : device.getObjects().iterator().next(), device.getId(), -1, user.getName() +
                        ". АРМ: " + (command == Command.Arm ? "Взятие на охрану " : "Снятие с охраны ") + "прибора");
            } catch (DeviceNotFoundException ex) {
                log(command.name()).debug("User: " + user.getName() + " Прибор не найден: " + result.get("deviceID").getAsLong());
                this.sendError("Прибор не найден");
                return false;
            }
        } else if (result.has("sectionID")) {
            try {
                ISection section = GuardFactory.getInstance().getSection(result.get("sectionID").getAsLong());
                sections.add(section);

                WebArmHelper.createEnvelopeFromCommand(section.getObjectID(), section.getDeviceID(), section.getIndex(), user.getName() +
                        ". АРМ: " + (command == Command.Arm ? "Взятие на охрану " : "Снятие с охраны ") + "раздела");

            } catch (SectionNotFoundException ex) {
                this.sendError("Раздел не найден");
                log("arm/disarm").debug("User: " + user.getName() + " раздел не найден: " + result.get("sectionID").getAsLong());
                return false;
            }
        } else {
            return false;
        }

        // Sections are handled in ascending id order. A device flagged with isChanFault returns
        // false at once, after any earlier sections have already been commanded. Other per-section
        // problems only send an error and the loop goes on, so the method can return true after
        // partial failures.
        Collections.sort(sections, (o1, o2) -> Long.compare(o1.getId(), o2.getId()));
        for (ISection section : sections) {
            try {
                IDevice device = GuardFactory.getInstance().getDevice(section.getDeviceID());
                if (device.isChanFault()) {
                    WebArmHelper.createEnvelopeFromCommand(section.getObjectID(), section.getDeviceID(), section.getIndex(), user.getName() +
                            ". АРМ: " + (command == Command.Arm ? "Взятие на охрану " : "Снятие с охраны ") + "не выполнено, прибор не на связи.");
                    log(command.name()).debug("User: " + user.getName() + " Взятие не выполнено, прибор не на связи");
                    this.sendError("Прибор не на связи");
                    return false;
                }

                // A command goes out only when the section is not under control, and
                // sendCommandNowait's boolean decides between the success log and the error.
                // Example: for sections 1 and 2 where section 2 isControl, section 1 is commanded
                // and section 2 sends an error.
                if (!device.getSectionByIndex(section.getIndex()).isControl() &&
                        ((Device) device).sendCommandNowait(new CommandDescriptor(command, section.getIndex(), this.user))) {
                    log(command.name()).debug("User: " + user.getName() + ", objectID: " + section.getObjectID() + ", deviceID: " + section.getDeviceID() + ", ARMED section:" + section.getIndex());
                } else {
                    log(command.name()).debug("User: " + user.getName() + " Ошибка взятия/снятия раздела");
                    this.sendError("Ошибка взятия/снятия раздела");
                }
            } catch (Exception ex) {
                log(command.name()).debug("User: " + user.getName() + " Ошибка взятия/снятия раздела");
                this.sendError("Ошибка взятия/снятия раздела");
            }
        }
        return true;
    }

    /**
     * Audits login and logout only for users WebArmHelper.isDPU accepts. The action text is
     * appended after the operator's login.
     */
    private void createFiscalForUserDPU(IUser user, String action) throws SQLException {
        if (WebArmHelper.isDPU((User) user)) {
            this.makeFiscal(LogStatus.Info, "WEB ARM: оператор " + user.getLogin() + action);
        }
    }

    /**
     * The Fiscal record is attributed to this.user and saved at once. An SQLException reaches the
     * caller.
     */
    private void makeFiscal(LogStatus status, String description) throws SQLException {
        new Fiscal(status, this.user).setDescription(description).update();
    }

    /**
     * Both outcomes of makeAlarmCancel are reported as info messages. Only an unknown alarm and
     * processing errors become error messages.
     */
    private boolean cancelAlarm(JsonObject result) {
        try {
            Alarm alarm = (Alarm) GuardFactory.getInstance().getAlarm(result.get("alarmID").getAsLong());
            boolean cancelResult = this.makeAlarmCancel(alarm);

            if (cancelResult) {
                return this.sendInfo("Тревога отбита");
            } else {
                return this.sendInfo("Тревога не отбита");
            }
        } catch (AlarmNotFoundException ex) {
            log("cancelAlarm").error("User: " + user.getName() + " Тревога не найдена: " + result.get("alarmID").getAsLong());
            this.sendError("Тревога не найдена");
            return false;
        } catch (Exception ex) {
            log("cancelAlarm").error("User: " + user.getName() + " Ошибка отбития тревоги: " + result.get("alarmID").getAsLong());
            log("cancelAlarm").error(ex, ex);
            this.sendError("Ошибка отбития тревоги");
            return false;
        }
    }

    /**
     * Starts from Alarm.list for this user with 0 as the second argument and narrows the list by
     * description: all keeps every alarm, power keeps reserve-power alarms, channel keeps
     * channel-fail alarms. Any other description returns false without a reply. The per-alarm
     * results of makeAlarmCancel are not checked, so the success info is sent even if some cancels
     * returned false.
     */
    private boolean cancelAlarms(JsonObject result) {
        try {
            List<IAlarm> alarms = Alarm.list((User) this.user, 0);
            String description = result.get("description").getAsString();

            switch (description) {
                case "all":
                    break;
                case "power":
                    alarms = alarms.stream().filter(alarm -> alarm.isReservePower()).collect(Collectors.toList());
                    break;
                case "channel":
                    alarms = alarms.stream().filter(alarm -> alarm.isChannelFail()).collect(Collectors.toList());
                    break;
                default:
                    return false;
            }

            if (alarms.isEmpty()) {
                this.sendError("Нет тревог для отбития");
                return false;
            }

            for (IAlarm alarm : alarms) {
                this.makeAlarmCancel((Alarm) alarm);
            }

            return this.sendInfo("Тревоги отбиты успешно");
        } catch (AlarmNotFoundException ex) {
            log("cancelAlarms").error("User: " + user.getName() + " Тревога не найдена: " + result);
            this.sendError("Тревога не найдена");
            return false;
        } catch (Exception ex) {
            log("cancelAlarms").error("User: " + user.getName() + " Ошибка отбития тревоги: " + result);
            log("cancelAlarms").error(ex, ex);
            this.sendError("Ошибка отбития тревоги");
            return false;
        }
    }

    /**
     * alarm.cancel yields the envelope to send, or null, in which case this method returns false
     * and does none of the steps below. On success the envelope is queued, DO-selected is cleared
     * on every same-watcher console-mode-1 broadcast, the alarm, its object and each of its
     * devices are broadcast, and a history envelope is recorded.
     */
    private boolean makeAlarmCancel(Alarm alarm) throws Exception {
        IEnvelope env = alarm.cancel(this.user);

        if (env != null) {
            log("cancelAlarm").info("Generated envelope: " + env.toString());

            // добавляем конверт в очередь на передачу

            WebSocketFactory.getInstance().addEnvelope(env);

            // сбрасываем выбор ДО и рассылаем изменения

            IGuardObject o = GuardFactory.getInstance().getObject(alarm.getObjectID());
            for (Broadcast br : BroadcastFactory.getInstance().findActiveArmBroadcasts()) {
                if (this.user.getWatcherId() == br.getWatcherId()
                        && (int) br.getContextValue("console.mode") == 1) {

                    for (EventFilter x : br.getFilters()) {
                        x.setDOSelected(false);
                    }
                }
            }

            this.broadcast(alarm);
            this.broadcast(o);
            // Each device id is looked up again. An unknown device throws DeviceNotFoundException
            // out of the method, which skips the remaining broadcasts and the history envelope.
            for (long l : o.getDeviceList()) {
                long id = l;
                this.broadcast(GuardFactory.getInstance().getDevice(id));
            }

            WebArmHelper.createEnvelopeFromHistory(alarm.getObjectID(), this.user.getName() + ". АРМ: Тревога отбита");

            return true;
        }

        return false;
    }

    /**
     * type chooses the command. condition with objectID polls every device of the object;
     * otherwise deviceID targets one device, for condition or balance. Example: type balance with
     * only objectID matches neither branch and returns false without a reply. For an object, each
     * missing device sends an error and is skipped, and the rest are still polled.
     */
    private boolean sendCommand(JsonObject result) throws Exception {
        String command = result.get("type").getAsString();
        List<IDevice> devices = new ArrayList<>();
        long objectID;

        if (result.has("objectID") && command.equals("condition")) {
            try {
                IGuardObject object = GuardFactory.getInstance().getObject(result.get("objectID").getAsLong());
                objectID = object.getId();
                this.makeFiscal(LogStatus.Info, "WebARM: опрошен объект " + object.getNumber());

                object.getDeviceList().forEach((deviceID) -> {
                    try {
                        devices.add(GuardFactory.getInstance().getDevice(deviceID));
                    } catch (DeviceNotFoundException ex) {
                        log(command).debug("User: " + user.getName() + " Прибор не найден: " + deviceID);
                        this.sendError("Один из приборов объекта не найден");
                    }
                });
            } catch (ObjectNotFoundException ex) {
                this.sendError("Объект не найден");
                log(command).debug("User: " + user.getName() + " Объект не найден: " + result.get("objectID").getAsLong());
                return false;
            }
        } else if (result.has("deviceID")) {
            try {
                IDevice device = GuardFactory.getInstance().getDevice(result.get("deviceID").getAsLong());

                devices.add(device);

                // A device linked to no object is refused, because objectID is needed for the
                // history envelopes written per device below.
                if (device.getObjects().isEmpty()) {
                    this.sendError("Объект не найден");

                    log(command).debug("User: " + user.getName() + " Объект не найден, прибор: " + device.getNumber());
                    return false;
                }

                objectID = device.getObjects().iterator().next();

                if (command.equals("condition")) {
                    this.makeFiscal(LogStatus.Info, "WebARM: опрошен прибор " + device.getNumber());
                } else if (command.equals("balance")) {
                    this.makeFiscal(LogStatus.Info, "WebARM: опрошен баланс прибора " + device.getNumber());
                }

            } catch (DeviceNotFoundException ex) {
                log(command).debug("User: " + user.getName() + " Прибор не найден: " + result.get("deviceID").getAsLong());
                this.sendError("Прибор не найден");
                return false;
            }
        } else {
            return false;
        }

        // Each device gets an info before its command and a second message after it, so the client
        // receives two messages per device. A null envelope counts as failure. A refused command
        // is reported and the loop goes on.
        for (IDevice device : devices) {
            try {
                switch (command) {
                    case "condition":
                        this.sendInfo("Команда отправлена на прибор");
                        WebArmHelper.createEnvelopeFromHistory(objectID, this.user.getName() + ". АРМ: Опрос прибора " + device.getNumber());

                        IEnvelope env = ((Device) device).sendCommand(new CommandDescriptor(Command.GetCondition, null, this.user));

                        if (env != null) {
                            log("sendCommand").debug("Command sent: " + device.toString() + ", " + command + ", Result: " + env.toString());
                            this.sendInfo("Команда выполнена");
                        } else {
                            this.sendError("Команда не выполнена");
                            log("sendCommand").warn("Command error: " + device.toString() + ", " + command);
                        }
                        break;
                    case "balance":
                        this.sendInfo("Команда отправлена на прибор");
                        WebArmHelper.createEnvelopeFromHistory(objectID, this.user.getName() + ". АРМ: Опрос баланса прибора " + device.getNumber());

                        IEnvelope envBalance = ((Device) device).sendCommand(new CommandDescriptor(Command.GetBalance, null, this.user));

                        if (envBalance != null) {
                            log("sendCommand").debug("Command sent: " + device.toString() + ", " + command + ", Result: " + envBalance.toString());
                            this.sendInfo("Команда выполнена");
                        } else {
                            this.sendError("Команда не выполнена");
                            log("sendCommand").warn("Command error: " + device.toString() + ", " + command);
                        }
                        break;
                    default:
                        // Only reachable through the deviceID branch, because the object branch
                        // requires condition. Each device then gets its own unknown-command error.
                        log("sendCommand").warn("Unknown command: " + device.toString() + ", " + command);
                        this.sendError("Неизвестная команда");

                }
            } catch (CommandDoesNotAcceptedException ex) {
                this.sendError("Ошибка команды");
                log("sendCommand").error("Command error: " + device.toString() + ", " + command);
                log("sendCommand").error(ex, ex);
            }
        }
        return true;
    }

    /**
     * Makes the alarm's linked groups match the groups array: ids only in the current set are
     * unlinked, ids only in the request are linked, and ids in both are left alone. Example:
     * current {1,2} and request [2,3] unlink 1 and link 3. A non-empty request marks the alarm
     * accepted; an empty one clears accepted and arrive. The alarm is then saved and broadcast
     * even if some group operations reported errors.
     */
    private boolean addAlarmToGroup(JsonObject result) throws ParameterNotFoundException, SQLException, AlarmNotFoundException, ObjectNotFoundException {
        if (!(Boolean) ((User) this.user).getParam("accessGroups")) {
            log("groups").info("Groups action is not allowed");
            this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка назначения ГЗ на тревогу. Доступ к управлению ГЗ запрещен");
            this.sendError("Доступ к управлению ГЗ запрещен");
            return false;
        }

        Alarm a = (Alarm) GuardFactory.getInstance().getAlarm(result.get("alarmID").getAsLong());
        Set<Long> currentGroups = a.getLinkedGroups();
        List<Long> selectedGroups = new ArrayList<>();

        result.get("groups").getAsJsonArray().forEach((groupID) -> {
            selectedGroups.add(groupID.getAsLong());
        });

        currentGroups.forEach((groupID) -> {
            if (!selectedGroups.contains(groupID)) {
                this.makeAlarmActionWithGroup(a, groupID, false);
            }
        });
        selectedGroups.forEach((groupID) -> {
            if (!currentGroups.contains(groupID)) {
                this.makeAlarmActionWithGroup(a, groupID, true);
            }
        });

        if (!selectedGroups.isEmpty()) {
            a.setStatusAccepted(true);
        } else {
            a.setStatusAccepted(false);
            a.setStatusArrive(false);
        }

        a.update();
        this.broadcast(a);

        return this.sendInfo("Назначение групп задержания произведено");
    }

    /**
     * Links or unlinks the alarm's object on the group, and sets the group's condition id to 2
     * when linking or 1 when unlinking. It adds a Select or Retreat history record, saves the
     * group and then the alarm history, writes the envelope and broadcasts both. Errors are caught
     * here per group, so one unknown id does not stop the others.
     */
    private void makeAlarmActionWithGroup(Alarm a, Long groupID, boolean accept) {
        try {
            GuardGroup g = (GuardGroup) GuardFactory.getInstance().getGroup(groupID);

            if (accept) {
                g.linkObject(a.getObjectID());
            } else {
                g.unlinkObject(a.getObjectID());
            }
            g.setConditionID(accept ? 2L : 1L);

            IHistory h = new History(accept ? HistoryType.Select : HistoryType.Retreat, g.getId(), "ГЗ " + g.getDescription()
                    + (accept ? ": Объект назначен оператором " : ": Отмена оператором ") + this.user.getName());
            a.addHistory(h);
            g.update();
            a.updateHistory();

            WebArmHelper.createEnvelopeFromHistory(a.getObjectID(), this.user.getName() + ". ГЗ " + g.getDescription()
                    + (accept ? ": Объект назначен." : ": Отмена оператором"));
            this.broadcast(g);
            this.broadcast(h);
        } catch (SQLException ex) {
            log("sendAlarmToGroup").error(ex, ex);
            this.sendError("Ошибка записи в базу");
        } catch (GroupNotFoundException ex) {
            log("sendAlarmToGroup").error(ex, ex);
            this.sendError("ГЗ не найдена");
        } catch (Exception ex) {
            log("sendAlarmToGroup").error(ex, ex);
            this.sendServerError();
        }
    }

    /**
     * Records a group's arrival. The group's condition id becomes 3, an Arrive history record is
     * added, and the alarm's arrive flag is set. The alarm, its history and the group are saved
     * before the three broadcasts.
     */
    private boolean addEndpointToGroup(JsonObject result) throws Exception {
        if (!(Boolean) ((User) this.user).getParam("accessGroups")) {
            log("groups").info("Groups action is not allowed");
            this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка подтверждения прибытия ГЗ на объект. Доступ к управлению ГЗ запрещен");
            this.sendError("Доступ к управлению ГЗ запрещен");
            return false;
        }

        Alarm a = (Alarm) GuardFactory.getInstance().getAlarm(result.get("alarmID").getAsLong());
        GuardGroup g = (GuardGroup) GuardFactory.getInstance().getGroup(result.get("groupID").getAsLong());

        g.setConditionID(3L);
        IHistory h = new History(HistoryType.Arrive, g.getId(), "ГЗ " + g.getDescription()
                + ": Прибыла на объект. Оператор " + this.user.getName());
        a.addHistory(h);
        a.setStatusArrive(true);
        a.update();
        a.updateHistory();
        g.update();

        WebArmHelper.createEnvelopeFromHistory(a.getObjectID(), this.user.getName() + ". ГЗ " + g.getDescription()
                + ": Прибытие на объект.");

        this.broadcast(a);
        this.broadcast(g);
        this.broadcast(h);

        return this.sendInfo("Информация о прибытии ГЗ зафиксирована");
    }

    /**
     * Adds only a Report history record naming the group. No status of the alarm or the group
     * changes.
     */
    private boolean addObjectToGroup(JsonObject result) throws Exception {
        if (!(Boolean) ((User) this.user).getParam("accessGroups")) {
            log("groups").info("Groups action is not allowed");
            this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка подтверждения вскрытия объекта. Доступ к управлению ГЗ запрещен");
            this.sendError("Доступ к управлению ГЗ запрещен");
            return false;
        }

        Alarm a = (Alarm) GuardFactory.getInstance().getAlarm(result.get("alarmID").getAsLong());
        GuardGroup g = (GuardGroup) GuardFactory.getInstance().getGroup(result.get("groupID").getAsLong());
        IHistory h = new History(HistoryType.Report, g.getId(), "ГЗ " + g.getDescription()
                + ": Вскрытие. Оператор " + this.user.getName());

        a.addHistory(h);
        a.updateHistory();

        WebArmHelper.createEnvelopeFromHistory(a.getObjectID(), this.user.getName() + ". ГЗ " + g.getDescription()
                + ": Вскрытие.");

        this.broadcast(h);

        return this.sendInfo("Информация о вскрытии зафиксирована");
    }

    /**
     * period defaults to 0 when absent. It is stored as the blocked time and formatted into the
     * event text by convertMillisToTime. A failure to create the event only sends an error: the
     * object is still blocked and success is still reported, so the client may get both. A missing
     * accessSuspend parameter throws to the caller.
     */
    private boolean suspendObject(JsonObject result) throws SQLException, ParameterNotFoundException {
        long objectID = result.get("objectID").getAsLong();

        try {
            if (!(Boolean) ((User) this.user).getParam("accessSuspend")) {
                log("suspendObject").info("Права на постановку на прогон отсутствуют");
                this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка постановки объекта на прогон. Доступ к управлению прогоном запрещен");
                this.sendError("Права на постановку на прогон отсутствуют");
                return false;
            }

            IGuardObject object = GuardFactory.getInstance().getObject(objectID);
            long period = 0;

            if (result.has("period")) {
                period = result.get("period").getAsLong();
            }

            try {
                // A generated IN_SERVICE envelope carrying the object and user ids is handed to
                // EventFactory before the object's own fields change.
                Envelope env = new Envelope(1L, Event.IN_SERVICE.getCode());

                env.setGenerated(true);
                env.setObjectID(object.getId());
                env.setInfo("объекта " + object.getNumber() + WebArmHelper.convertMillisToTime(period));
                env.setUserID(this.user.getId());

                EventFactory.getInstance().handle(env);
            } catch (TableNotFoundException | ConvertNotFoundException ex) {
                log("suspendObject").error(ex, ex);
                this.sendError("Во время постановки на прогон возникли ошибки");
            }

            // Blocked start is set to now and blocked time to the period, then GuardObject.update
            // saves them. The object's condition, not the object itself, is what gets broadcast.
            object.setBlocked(true);
            object.setBlockedStart(AtomTime.currentTime());
            object.setBlockedTime(period);

            ((GuardObject) object).update();

            log("suspendObject").info("SUSPEND_OBJECT: " + object.toString() + " blocked at " + object.getBlockedStart() + " for " + period);
            this.broadcast(object.getCondition());
            this.makeFiscal(LogStatus.Info, "WebARM: Объект " + object.getNumber() + " поставлен на техобслуживание");
            return this.sendInfo("Объект поставлен на прогон");
        } catch (ObjectNotFoundException ex) {
            log("suspendObject").error("User: " + user.getName() + " Объект не найден: " + objectID);
            this.sendError("Объект не найден");
            return false;
        }
    }

    /**
     * Works like suspendObject: it emits IN_SERVICE_DONE, clears the blocked flag, sets blocked
     * start to now and blocked time to 0, then broadcasts the condition. Its log lines use the
     * suspendObject category.
     */
    private boolean resumeObject(long objectID) throws SQLException, ParameterNotFoundException {
        try {
            if (!(Boolean) ((User) this.user).getParam("accessSuspend")) {
                log("resumeObject").info("Права на снятие с прогона отсутствуют");
                this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка снятия объекта с прогона. Доступ к управлению прогоном запрещен");
                this.sendError("Права на снятие с прогона отсутствуют");
                return false;
            }

            IGuardObject object = GuardFactory.getInstance().getObject(objectID);

            try {
                Envelope env = new Envelope(1L, Event.IN_SERVICE_DONE.getCode());

                env.setGenerated(true);
                env.setObjectID(object.getId());
                env.setInfo("объекта " + object.getNumber());
                env.setUserID(this.user.getId());

                EventFactory.getInstance().handle(env);
            } catch (TableNotFoundException | ConvertNotFoundException ex) {
                log("suspendObject").error(ex, ex);
                this.sendError("Во время снятия с прогона возникли ошибки");
            }

            object.setBlocked(false);
            object.setBlockedStart(AtomTime.currentTime());
            object.setBlockedTime(0L);

            ((GuardObject) object).update();

            log("suspendObject").info("RESUME_OBJECT: " + object.toString() + " unblocked at " + object.getBlockedStart());
            this.broadcast(object.getCondition());
            this.makeFiscal(LogStatus.Info, "WebARM: Объект " + object.getNumber() + " снят с техобслуживания");
            return this.sendInfo("Объект снят с прогона");
        } catch (ObjectNotFoundException ex) {
            log("suspendObject").error("User: " + user.getName() + " Объект не найден: " + objectID);
            this.sendError("Объект не найден");
            return false;
        }
    }

    /**
     * Permission is checked with isPermitted and UserAccess.AСCESS_SUSPEND. The section, the
     * device and the sensor are then looked up. An unknown section or device, or a sensor id not
     * found in the section, is answered with one shared error that logs both ids.
     */
    private boolean suspendSensor(JsonObject result) throws Exception {
        try {
            if (!this.user.isPermitted(UserAccess.AСCESS_SUSPEND.getNumber())) {
                log("suspendSensor").info("Права на постановку на прогон отсутствуют");
                this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка постановки зоны на прогон. Доступ к управлению прогоном запрещен");
                this.sendError("Права на постановку на прогон отсутствуют");
                return false;
            }

            ISection section = GuardFactory.getInstance().getSection(result.get("sectionID").getAsLong());
            IDevice device = GuardFactory.getInstance().getDevice(section.getDeviceID());
            // The sensor is matched by id among the section's sensors. No match makes get throw
            // NoSuchElementException, which the outer catch handles.
            ISensor sensor = section.getSensors().stream().filter((s) -> {
                return s.getId() == result.get("sensorID").getAsLong();
            }).findFirst().get();

            try {
                Envelope env = new Envelope(1L, Event.IN_SERVICE.getCode());

                env.setGenerated(true);
                env.setDeviceID(device.getId());
                env.setObjectID(section.getObjectID());
                env.setInfo("зоны " + sensor.getIndex() + " прибора " + device.getNumber());
                env.setSection(sensor.getSectionIndex());
                env.setSensor(sensor.getIndex());
                env.setLinkStatus(device.getLinkStatus());
                env.setUserID(this.user.getId());

                EventFactory.getInstance().handle(env);
            } catch (TableNotFoundException | ConvertNotFoundException ex) {
                log("suspendSensor").error(ex, ex);
                this.sendError("Во время постановки на прогон возникли ошибки");
            }

            // Order: the event first, then the sensor flag saved through the device, then
            // BlockSensor with the argument index,1,0 (for sensor index 4 that is 4,1,0). A failed
            // command is only logged, so the stored flag and the success reply do not depend on
            // the device accepting it.
            sensor.setBlocked(true);
            ((Device) device).update();

            try {
                ((Device) device).sendCommandNowait(new CommandDescriptor(Command.BlockSensor, sensor.getIndex() + ",1,0"));
            } catch (Exception ex) {
                log("suspendSensor").error(ex, ex);
            }

            log("suspendObject").info("SUSPEND_SENSOR: " + device.toString() + " sensor " + sensor.getIndex());

            this.broadcast(GuardFactory.getInstance().getObject(section.getObjectID()));
            this.broadcast(device);
            this.makeFiscal(LogStatus.Info, "WebARM: Зона " + sensor.getIndex() + " прибора " + device.getNumber() + " поставлена на техобслуживание");
            return this.sendInfo("Зона поставлена на прогон");
        } catch (DeviceNotFoundException | SectionNotFoundException | NoSuchElementException ex) {
            log("suspendObject").error("User: " + user.getName() + " Раздел: " + result.get("sectionID").getAsLong() + " Зона: " + result.get("sensorID").getAsLong());
            log("suspendSensor").error(ex, ex);
            this.sendError("Ошибка постановки на прогон");
            return false;
        }
    }

    /**
     * Permission here comes from the accessSuspend parameter. The steps run in a different order
     * from suspendSensor: the flag is cleared and saved, the command is sent with index,0,0,
     * broadcasts and audit follow, and the IN_SERVICE_DONE event comes last, just before the
     * reply.
     */
    private boolean resumeSensor(JsonObject result) throws Exception {
        try {
            if (!(Boolean) ((User) this.user).getParam("accessSuspend")) {
                log("resumeSensor").info("Права на снятие с прогона отсутствуют");
                this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка снятия зоны с прогона. Доступ к управлению прогоном запрещен");
                this.sendError("Права на снятие с прогона отсутствуют");
                return false;
            }

            ISection section = GuardFactory.getInstance().getSection(result.get("sectionID").getAsLong());
            IDevice device = GuardFactory.getInstance().getDevice(section.getDeviceID());
            ISensor sensor = section.getSensors().stream().filter((s) -> {
                return s.getId() == result.get("sensorID").getAsLong();
            }).findFirst().get();

            sensor.setBlocked(false);
            ((Device) device).update();

            try {
                ((Device) device).sendCommandNowait(new CommandDescriptor(Command.BlockSensor, sensor.getIndex() + ",0,0"));
            } catch (Exception ex) {
                log("suspendSensor").error(ex, ex);
            }

            log("suspendObject").info("RESUME_SENSOR: " + device.toString() + " sensor " + sensor.getIndex());
            this.broadcast(device);
            this.broadcast(GuardFactory.getInstance().getObject(section.getObjectID()));
            this.makeFiscal(LogStatus.Info, "WebARM: Зона " + sensor.getIndex() + " прибора " + device.getNumber() + " снята с техобслуживания");

            try {
                Envelope env = new Envelope(1L, Event.IN_SERVICE_DONE.getCode());

                env.setGenerated(true);
                env.setDeviceID(device.getId());
                env.setObjectID(section.getObjectID());
                env.setInfo("зоны " + sensor.getIndex() + " прибора " + device.getNumber());
                env.setSection(sensor.getSectionIndex());
                env.setSensor(sensor.getIndex());
                env.setLinkStatus(device.getLinkStatus());
                env.setUserID(this.user.getId());

                EventFactory.getInstance().handle(env);
            } catch (TableNotFoundException | ConvertNotFoundException ex) {
                log("suspendSensor").error(ex, ex);
                this.sendError("Во время постановки на прогон возникли ошибки");
            }

            return this.sendInfo("Зона снята с прогона");
        } catch (DeviceNotFoundException | SectionNotFoundException | NoSuchElementException ex) {
            log("suspendObject").error("User: " + user.getName() + " Раздел: " + result.get("sectionID").getAsLong() + " Зона: " + result.get("sensorID").getAsLong());
            log("suspendSensor").error(ex, ex);
            this.sendError("Ошибка постановки на прогон");
            return false;
        }
    }

    /**
     * The whole received object is stored as the user's webArmConfig parameter text, replacing the
     * previous value. It is saved, the user is broadcast, and the stored config is sent back as
     * confirmation.
     */
    private boolean updateUserConfig(JsonObject config) throws SQLException {
        ((User) this.user).setParam("webArmConfig", config.toString());
        ((User) this.user).updateParameters();
        this.broadcast(this.user);
        return this.send(WebArmEndpoints.sendUserConfig(this.user));
    }

    /**
     * conditionID is looked up in the GroupConditions map. An id not in the map leaves condition
     * null: each alarm's step then fails and is only logged, and condition.getId throws out of the
     * method, which gives a server error.
     */
    private boolean updateGroupStatus(JsonObject result) throws SQLException, ParameterNotFoundException, GroupNotFoundException {

        if (!(Boolean) ((User) this.user).getParam("accessGroups")) {
            log("groups").info("Groups action is not allowed");
            this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка изменения статуса ГЗ. Доступ к управлению ГЗ запрещен");
            this.sendError("Доступ к управлению ГЗ запрещен");
            return false;
        }

        GuardGroup group = (GuardGroup) GuardFactory.getInstance().getGroup(result.get("groupID").getAsLong());
        GroupCondition condition = GuardFactory.getInstance().getGroupConditions().get(result.get("conditionID").getAsLong());

        // Each alarm linked to the group gets a history record and an envelope. A failure on one
        // alarm is logged and the others still run.
        group.getAlarms().forEach((a) -> {
            try {
                Alarm alarm = (Alarm) GuardFactory.getInstance().getAlarm(a.getId());
                IHistory h = new History(HistoryType.Unknown, group.getId(), "ГЗ: Изменён статус на \"" + condition.getDescription()
                        + "\" оператором " + this.user.getName());
                alarm.addHistory(h);
                alarm.updateHistory();

                WebArmHelper.createEnvelopeFromHistory(a.getObjectID(), this.user.getName() + ". ГЗ " + group.getDescription()
                        + ": Изменён статус.");

                this.broadcast(h);
            } catch (Exception ex) {
                log("groups").error(ex, ex);
            }
        });

        group.setConditionID(condition.getId());
        group.update();
        this.broadcast(group);

        this.makeFiscal(LogStatus.Info, "WebARM: Оператор " + this.user.getLogin() + "изменил статус группы задержания " + group.getDescription() + " на" + condition.getDescription());

        return this.sendInfo("Информация о состоянии ГЗ зафиксирована");
    }

    /**
     * Refused when the alarm is already sent, already being sent, or WebArmHelper reports DO as
     * offline. Otherwise the alarm enters sending state with sent still false, is marked
     * DPU-accepted and owned by this user, saved, broadcast with its object, contract and devices,
     * and registered with AlarmStatusChecker. acceptDO later marks it sent and removes it from the
     * checker; cancelDO withdraws it.
     */
    private boolean sendAlarmToDO(JsonObject result) throws Exception {
        IAlarm a = GuardFactory.getInstance().getAlarm(result.get("alarmID").getAsLong());
        if (a.isSentToDO()) {
            this.sendError("Тревога уже отправлена на ДО");
            return false;
        } else if (a.isSendingToDO()) {
            this.sendError("Тревога находится в процессе отправки на ДО");
            return false;
        } else if (!WebArmHelper.isDoOnline()) {
            this.sendError("Ошибка передачи. ДО не онлайн.");
            return false;
        } else {
            a.setWithdrawed(false);
            a.setSentToDO(false);
            a.setSendingToDO(true);
            a.setStatusAcceptedDPU(true);
            a.setUserID(this.user.getId());

            ((Alarm) a).update();

            IGuardObject o1 = GuardFactory.getInstance().getObject(a.getObjectID());
            IContract c = null;
            try {
                c = GuardFactory.getInstance().getContract(o1.getContractId());
            } catch (ContractNotFoundException ignored) {
            }

            this.broadcast(a);
            this.broadcast(o1);
            // c stays null when the contract is not found and is still passed to broadcast. Any
            // failure from BroadcastFactory is caught and logged by the wrapper.
            this.broadcast(c);

            for (long l : o1.getDeviceList()) {
                long id = l;
                IDevice dev = GuardFactory.getInstance().getDevice(id);
                this.broadcast(dev);
            }

            WebArmHelper.createEnvelopeFromHistory(a.getObjectID(), this.user.getName() + ". АРМ: Тревога отправлена на ДО");
            this.makeFiscal(LogStatus.Info, "WebARM: Оператор " + this.user.getLogin() + " переслал тревогу " + a.getDescription() + " на ДО");

            AlarmStatusChecker.addAlarm((Alarm) a);

            return this.sendInfo("Тревога передана на ДО");
        }
    }

    /**
     * Same checks and state change as sendAlarmToDO, but no owner or DPU flag is set and nothing
     * is registered with AlarmStatusChecker.
     */
    private boolean sendFaultToDO(JsonObject result) throws Exception {
        IFault f = GuardFactory.getInstance().getFault(result.get("faultID").getAsLong());
        if (f.isSentToDO()) {
            this.sendError("Неисправность уже отправлена на ДО");
            return false;
        } else if (f.isSendingToDO()) {
            this.sendError("Неисправность находится в процессе отправки на ДО");
            return false;
        } else if (!WebArmHelper.isDoOnline()) {
            this.sendError("Ошибка передачи. ДО не онлайн.");
            return false;
        } else {
            f.setWithdrawed(false);
            f.setSentToDO(false);
            f.setSendingToDO(true);

            ((Fault) f).update();

            IGuardObject o1 = GuardFactory.getInstance().getObject(f.getObjectID());
            IContract c = null;
            try {
                c = GuardFactory.getInstance().getContract(o1.getContractId());
            } catch (ContractNotFoundException ignored) {
            }

            this.broadcast(f);
            this.broadcast(o1);
            this.broadcast(c);

            for (long l : o1.getDeviceList()) {
                long id = l;
                IDevice dev = GuardFactory.getInstance().getDevice(id);
                this.broadcast(dev);
            }

            WebArmHelper.createEnvelopeFromHistory(f.getObjectID(), this.user.getName() + ". АРМ: Неисправность отправлена на ДО");
            this.makeFiscal(LogStatus.Info, "WebARM: Оператор " + this.user.getLogin() + " переслал неисправность " + f.getDescription() + " на ДО");
            return this.sendInfo("Неисправность передана на ДО");
        }
    }

    /**
     * Uses the first active alarm of the fault's object, or creates one from the fault's reason
     * envelope when the object has none. All of the fault's history records are copied into that
     * alarm, a conversion entry is added to the fault, and both are broadcast and audited. The
     * error branch runs only when createAlarm returns null.
     */
    private boolean convertFaultToAlarm(JsonObject result) throws Exception {
        // Получаю неисправность по id

        Fault f = (Fault) GuardFactory.getInstance().getFault(result.get("faultID").getAsLong());

        IEnvelope env = f.getReasonEnvelope();

        GuardObject o = (GuardObject) GuardFactory.getInstance().getObject(f.getObjectID());

        Alarm a = null;

        // берём первую активную тревогу объекта
        Iterator iterator = Alarm.findActiveByObjectID(o.getId()).iterator();
        if (iterator.hasNext()) {
            a = (Alarm) iterator.next();
        }

        // если тревоги на объекте не было, создаём

        if (a == null) {
            a = (Alarm) o.createAlarm(env);
        }

        if (a != null) {
            // обновляем информацию по тревоге

            for (IHistory h : f.getHistory()) {
                a.addHistory(h);
            }

            a.updateHistory();
            this.broadcast(a);

            // добавляем отметку о переносе
            IHistory h = new History(HistoryType.Alarm, "Неисправность конвертирована в тревогу ");
            f.addHistory(h);
            f.updateHistory();

            this.broadcast(f);

            WebArmHelper.createEnvelopeFromHistory(a.getObjectID(), this.user.getName() + ". АРМ: неисправность конвертирована в тревогу");
            this.makeFiscal(LogStatus.Info, "WebARM: Оператор " + this.user.getLogin() + " конвертировал неисправность " + env.toString() + " в тревогу");

            return this.sendInfo("Неисправность конвертирована в тревогу");
        } else {
            return this.sendError("Неисправность не конвертирована в тревогу");
        }
    }

    /**
     * Only an alarm in sending state that is not yet sent can be withdrawn. It is flagged
     * withdrawn, its sent, sending and DPU flags are cleared, its owner becomes -1, and it gets a
     * history record. It is then saved, broadcast and removed from AlarmStatusChecker. An already
     * sent alarm and one not being sent get different errors.
     */
    private boolean cancelDO(JsonObject result) throws Exception {
        IAlarm a = GuardFactory.getInstance().getAlarm(result.get("alarmID").getAsLong());
        if (!a.isSentToDO()) {
            if (a.isSendingToDO()) {

                a.setWithdrawed(true);
                a.setSentToDO(false);
                a.setSendingToDO(false);
                a.setStatusAcceptedDPU(false);

                a.setUserID(-1L);

                IHistory h = new History(HistoryType.Unknown, "АРМ: Передача тревоги на ДО отменена: " + this.user.getName());
                a.addHistory(h);
                ((Alarm) a).updateHistory();

                ((Alarm) a).update();

                WebArmHelper.createEnvelopeFromHistory(a.getObjectID(), this.user.getName() + ". АРМ: Передача тревоги отменена");

                IGuardObject o1 = GuardFactory.getInstance().getObject(a.getObjectID());
                IContract c = null;
                try {
                    c = GuardFactory.getInstance().getContract(o1.getContractId());
                } catch (ContractNotFoundException ignored) {
                }

                this.broadcast(a);
                this.broadcast(o1);
                this.broadcast(c);

                for (long l : o1.getDeviceList()) {
                    long id = l;
                    IDevice dev = GuardFactory.getInstance().getDevice(id);
                    this.broadcast(dev);
                }

                AlarmStatusChecker.removeAlarm((Alarm) a);

                return this.sendInfo("Передача тревоги на ДО отменена");
            } else {
                this.sendError("Тревога не передаётся на ДО");
                return false;
            }
        } else {
            this.sendError("Тревога уже передана на ДО");
            return false;
        }
    }

    /**
     * The new entry is saved, recorded in history with object id -1, and added to GuardFactory's
     * list. The list matching its type is then resent (1 for reasons, 2 for reports) before the
     * info.
     */
    private boolean addReport(int type, JsonObject result) throws Exception {
        String name = result.get("name").getAsString();
        AlarmReport a = (AlarmReport) new AlarmReport()
                .setType(type)
                .setDescription(name)
                .setWatcherId(this.user.getWatcherId());

        a.update();

        WebArmHelper.createEnvelopeFromHistory(-1L, this.user.getName() + ". АРМ: Добавлен новый доклад: " + name);
        GuardFactory.getInstance().addAlarmPeport(a);

        switch (type) {
            case 1:
                this.send(WebArmEndpoints.sendReasons(this.user));
                break;
            case 2:
                this.send(WebArmEndpoints.sendReports(this.user));
                break;
        }

        return this.sendInfo("Информация добавлена");
    }

    /**
     * Requires the accessGroups parameter. With no linked groups, one history record with group id
     * -1 is added; otherwise there is one record per linked group, each saved at once. Groups that
     * cannot be found are logged and skipped. Example: linked groups {4,9} with 9 unknown yield
     * one record, for group 4.
     */
    private boolean addInspectionReportToAlarm(JsonObject result) throws Exception {
        if (!(Boolean) ((User) user).getParam("accessGroups")) {
            log("groups").info("Groups action is not allowed");
            this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка добавления результата осмотра ГЗ. Доступ к управлению ГЗ запрещен");
            this.sendError("Доступ к управлению ГЗ запрещен");
            return false;
        }

        Alarm alarm = (Alarm) GuardFactory.getInstance().getAlarm(result.get("alarmID").getAsLong());
        long reportID = result.get("reportID").getAsLong();
        String reportDescription = GuardFactory.getInstance().getAlarmReport(reportID).getDescription();

        if (alarm.getLinkedGroups().isEmpty()) {
            IHistory h = new History(HistoryType.Report, -1L, "Осмотр: " + reportDescription + " Оператор " + this.user.getName());
            alarm.addHistory(h);
            alarm.updateHistory();

            WebArmHelper.createEnvelopeFromHistory(alarm.getObjectID(), this.user.getName() + ". ГЗ: Осмотр: " + reportDescription);

            this.broadcast(h);
        } else {
            for (long l : alarm.getLinkedGroups()) {
                long groupID = l;

                try {
                    IGuardGroup group = GuardFactory.getInstance().getGroup(groupID);
                    IHistory h = new History(HistoryType.Report, groupID, "ГЗ " + group.getDescription() + ": Осмотр: " + reportDescription + " Оператор " + this.user.getName());
                    alarm.addHistory(h);
                    alarm.updateHistory();

                    WebArmHelper.createEnvelopeFromHistory(alarm.getObjectID(), this.user.getName() + ". ГЗ " + GuardFactory.getInstance().getGroup(groupID).getDescription() + ". Осмотр: " + reportDescription);

                    this.broadcast(h);
                } catch (GroupNotFoundException ex) {
                    log("suspendSensor").error(ex, ex);
                }
            }
        }

        this.makeFiscal(LogStatus.Info, "WebARM: Оператор " + this.user.getLogin() + " добавил результат осмотра " + reportDescription + " тревоге " + alarm.getDescription());
        return this.sendInfo("Результат осмотра добавлен");
    }

    /**
     * Same flow as addInspectionReportToAlarm, but the report id comes from reasonID and each
     * history text starts with the reason label.
     */
    private boolean addReasonReportToAlarm(JsonObject result) throws Exception {
        if (!(Boolean) ((User) user).getParam("accessGroups")) {
            log("groups").info("Groups action is not allowed");
            this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка добавления причины тревоги. Доступ к управлению ГЗ запрещен");
            this.sendError("Доступ к управлению ГЗ запрещен");
            return false;
        }

        Alarm alarm = (Alarm) GuardFactory.getInstance().getAlarm(result.get("alarmID").getAsLong());
        long reportID = result.get("reasonID").getAsLong();
        String reportDescription = GuardFactory.getInstance().getAlarmReport(reportID).getDescription();

        if (alarm.getLinkedGroups().isEmpty()) {
            IHistory h = new History(HistoryType.Report, -1L, "Причина: " + reportDescription + " Оператор " + this.user.getName());
            alarm.addHistory(h);
            alarm.updateHistory();

            WebArmHelper.createEnvelopeFromHistory(alarm.getObjectID(), this.user.getName() + ". Указана причина тревоги: " + reportDescription);

            this.broadcast(h);
        } else {
            for (long l : alarm.getLinkedGroups()) {
                long groupID = l;

                try {
                    IGuardGroup group = GuardFactory.getInstance().getGroup(groupID);
                    IHistory h = new History(HistoryType.Report, groupID, "ГЗ " + group.getDescription() + ": Причина: " + reportDescription + " Оператор " + this.user.getName());
                    alarm.addHistory(h);
                    alarm.updateHistory();

                    WebArmHelper.createEnvelopeFromHistory(alarm.getObjectID(), this.user.getName() + ". ГЗ " + reportDescription + ". Указана причина тревоги");

                    this.broadcast(h);
                } catch (GroupNotFoundException ex) {
                    log("suspendSensor").error(ex, ex);
                }
            }
        }

        this.makeFiscal(LogStatus.Info, "WebARM: Оператор " + this.user.getLogin() + " добавил причину тревоги " + reportDescription + " тревоге " + alarm.getDescription());
        return this.sendInfo("Причина тревоги добавлена");
    }

    /**
     * Requires the accessGroups parameter. It adds one Report history record for the given group
     * and alarm, saves it, writes the envelope and broadcasts the record. No status changes.
     */
    private boolean addPost(JsonObject result) throws Exception {
        if (!(Boolean) ((User) this.user).getParam("accessGroups")) {
            log("groups").info("Groups action is not allowed");
            this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка подтверждения выставления поста. Доступ к управлению ГЗ запрещен");
            this.sendError("Доступ к управлению ГЗ запрещен");
            return false;
        }

        Alarm alarm = (Alarm) GuardFactory.getInstance().getAlarm(result.get("alarmID").getAsLong());
        GuardGroup group = (GuardGroup) GuardFactory.getInstance().getGroup(result.get("groupID").getAsLong());
        IHistory h = new History(HistoryType.Report, group.getId(), "ГЗ " + group.getDescription()
                + ": Выставлен пост. Оператор " + this.user.getName());

        alarm.addHistory(h);
        alarm.updateHistory();

        WebArmHelper.createEnvelopeFromHistory(alarm.getObjectID(), this.user.getName() + ". ГЗ " + group.getDescription()
                + ": Выставлен пост.");

        this.broadcast(h);

        this.makeFiscal(LogStatus.Info, "WebARM: Оператор " + this.user.getLogin() + " добавил пост тревоге " + alarm.getDescription());
        return this.sendInfo("Информация зафиксирована");
    }

    /**
     * Each id is handled on its own. On a non-DO console, an alarm not yet DPU-accepted is taken
     * by this user, one accepted by another user gets an error, and one already taken by this user
     * is skipped without a message. On a DO console, every found alarm goes to acceptDO. isForeign
     * becomes false after the first accepted alarm, and the reply wording depends on the array
     * size, not the success count. Example: [5,6] with 6 foreign accepts 5 and sends the plural
     * info.
     */
    private boolean acceptAlarms(JsonObject result) throws Exception {
        JsonArray alarms = result.get("alarms").getAsJsonArray();
        boolean isForeign = true;

        for (JsonElement element : alarms) {
            try {
                Alarm alarm = (Alarm) GuardFactory.getInstance().getAlarm(element.getAsJsonPrimitive().getAsLong());
                if (!isDO) {
                    if (!alarm.isStatusAcceptedDPU()) {
                        this.acceptDPU(alarm);
                        isForeign = false;
                    } else if (alarm.getUserID() != this.user.getId()){
                        this.sendError("Тревога была принята другим оператором");
                    }
                } else {
                    this.acceptDO(alarm);
                    isForeign = false;
                }
            } catch (NumberFormatException | AlarmNotFoundException ex) {
                this.sendError("Тревога не найдена на сервере: " + element.getAsJsonPrimitive().getAsLong());
            }
        }

        if (!isForeign) {
            if (alarms.size() == 1) {
                return this.sendInfo("Тревога принята");
            } else if (alarms.size() > 1) {
                return this.sendInfo("Тревоги приняты");
            }
        }

        return false;
    }

    /**
     * Marks the alarm DPU-accepted and owned by this user. It adds a history record and saves the
     * history before the alarm, then writes the envelope and broadcasts the alarm and the record.
     */
    private boolean acceptDPU(Alarm alarm) throws Exception {
        alarm.setStatusAcceptedDPU(true);
        alarm.setUserID(this.user.getId());

        IHistory h = new History(HistoryType.Unknown, "АРМ: Тревога принята оператором: " + this.user.getName());
        alarm.addHistory(h);
        alarm.updateHistory();
        alarm.update();
        WebArmHelper.createEnvelopeFromHistory(alarm.getObjectID(), this.user.getName() + ". АРМ: Тревога принята");

        this.broadcast(alarm);
        this.broadcast(h);
        return true;
    }

    /**
     * Marks the alarm as sent and owned by this user, clears sending and withdrawn, sets
     * DPU-accepted and records history. After the selection pass below, it broadcasts the alarm,
     * object, contract, history and devices, and removes the alarm from AlarmStatusChecker.
     */
    private boolean acceptDO(Alarm alarm) throws Exception {
        alarm.setSentToDO(true);
        alarm.setSendingToDO(false);
        alarm.setWithdrawed(false);
        alarm.setUserID(this.user.getId());
        alarm.setStatusAcceptedDPU(true);

        IHistory h = new History(HistoryType.Unknown, "АРМ: Тревога принята на ДО: " + this.user.getName());
        alarm.addHistory(h);
        alarm.updateHistory();
        alarm.update();

        WebArmHelper.createEnvelopeFromHistory(alarm.getObjectID(), this.user.getName() + ". АРМ: Тревога принята ДО");

        IGuardObject o1 = GuardFactory.getInstance().getObject(alarm.getObjectID());
        IContract c = null;
        try {
            c = GuardFactory.getInstance().getContract(o1.getContractId());
        } catch (ContractNotFoundException ignored) {
        }

        // Update the DO selection in the filters of the watcher's DO broadcasts.

        for (Broadcast br : BroadcastFactory.getInstance().findActiveArmBroadcasts()) {
            if (this.user.getWatcherId() == br.getWatcherId()
                    && (int) br.getContextValue("console.mode") == 1) {

                // userID was stored in the context as a Long by startBroadcast, so the cast
                // unboxes it. This user's broadcast gets DO-selected set and every other matching
                // broadcast gets it cleared.
                if ((long) br.getContextValue("userID") == this.user.getId()) {
                    log("accept_DO").debug(" Add alarm " + alarm + " for DO " + br.getContextValue("userID"));
                    for (EventFilter x : br.getFilters()) {
                        x.setDOSelected(true);
                    }
                } else {
                    log("accept_DO").debug("Remove alarm " + alarm + " for DO " + br.getContextValue("userID"));
                    for (EventFilter x : br.getFilters()) {
                        x.setDOSelected(false);
                    }
                }
            }
        }

        this.broadcast(alarm);
        this.broadcast(o1);
        this.broadcast(c);
        this.broadcast(h);

        for (long l : o1.getDeviceList()) {
            long id = l;
            IDevice dev = GuardFactory.getInstance().getDevice(id);
            this.broadcast(dev);
        }

        AlarmStatusChecker.removeAlarm(alarm);

        return true;
    }

    /**
     * Requires the accessGroups parameter. It adds one Report history record with group id -1 to
     * the alarm, saves it, writes the envelope and broadcasts only the record.
     */
    private boolean addDchReport(JsonObject result) throws Exception {

        if (!(Boolean) ((User) this.user).getParam("accessGroups")) {
            log("groups").info("Groups action is not allowed");
            this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка доклада ДЧ. Доступ к управлению ГЗ запрещен");
            this.sendError("Доступ к управлению ГЗ запрещен");
            return false;
        }

        Alarm alarm = (Alarm) GuardFactory.getInstance().getAlarm(result.get("alarmID").getAsLong());
        IHistory h = new History(HistoryType.Report, -1L, "ГЗ: Доклад ДЧ. Оператор " + this.user.getName());

        alarm.addHistory(h);
        alarm.updateHistory();

        WebArmHelper.createEnvelopeFromHistory(alarm.getObjectID(), this.user.getName() + ". ГЗ: Доклад ДЧ.");

        this.broadcast(h);
        return this.sendInfo("Доклад ДЧ добавлен");
    }

    /**
     * Same flow as addDchReport, with its own history and envelope texts.
     */
    private boolean addPchReport(JsonObject result) throws Exception {
        if (!(Boolean) ((User) this.user).getParam("accessGroups")) {
            log("groups").info("Groups action is not allowed");
            this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка доклада ПЧ. Доступ к управлению ГЗ запрещен");
            this.sendError("Доступ к управлению ГЗ запрещен");
            return false;
        }

        Alarm alarm = (Alarm) GuardFactory.getInstance().getAlarm(result.get("alarmID").getAsLong());
        IHistory h = new History(HistoryType.Report, -1L, "ГЗ: Доклад ПЧ. Оператор " + this.user.getName());

        alarm.addHistory(h);
        alarm.updateHistory();

        WebArmHelper.createEnvelopeFromHistory(alarm.getObjectID(), this.user.getName() + ". ГЗ: Доклад ПЧ.");

        this.broadcast(h);
        return this.sendInfo("Доклад ПЧ добавлен");
    }

    /**
     * Requires UserAccess.EDIT_OBJECTS through isPermitted. The value replaces the object's talks
     * field, is saved, is written in full into the history envelope, and the object is broadcast.
     */
    private boolean updateComment(JsonObject result) throws Exception {
        if (!this.user.isPermitted(UserAccess.EDIT_OBJECTS.getNumber())) {
            log("comments").info("Comment update is not allowed");
            this.makeFiscal(LogStatus.Warning, "WEB ARM: Попытка редактирования комментария объекта. Доступ запрещен");
            this.sendError("У вас нет прав на редактирование комментария объекта");
            return false;
        }
        IGuardObject o = GuardFactory.getInstance().getObject(result.get("objectID").getAsLong());
        String comment = result.get("value").getAsString();

        ((GuardObject) o).setTalks(comment);
        ((GuardObject) o).update();

        WebArmHelper.createEnvelopeFromHistory(o.getId(), this.user.getName() + ". АРМ: Обновлён комментарий к объекту: " + comment);

        this.broadcast(o);
        return this.sendInfo("Комментарий обновлён");
    }

    /**
     * A null map value keeps the previous location, so a client can re-request the same view. The
     * map is built with lastObjectsFilter, so it shows the same filtered objects as the last
     * filtered request. Too many clusters is answered with an error.
     */
    private boolean sendMap(JsonObject result) throws SQLException {
        if (!result.get("map").isJsonNull()) {
            this.lastMapLocation = result.getAsJsonObject("map");
        }

        try {
            this.lastMapResult = WebArmEndpoints.sendMap(this.user, this.broadcast, this.lastMapLocation, this.lastObjectsFilter);
            return this.send(lastMapResult);
        } catch (TooManyClustersException ex) {
            this.sendError("Слишком много обьектов на карте");
            return false;
        }
    }

    /**
     * The sound belongs to this user, with the owner type set to the User class's simple name,
     * inside the user's watcher. It is saved before the history envelope and the broadcast.
     */
    private boolean addSound(JsonObject result) throws Exception {
        ISound sound = new UserSound()
                .setName(result.get("name").getAsString())
                .setData(result.get("data").getAsString())
                .setOwnerID(this.user.getId())
                .setOwnerType(User.class.getSimpleName())
                .setWatcherId(user.getWatcherId());
        ((UserSound)sound).update();

        WebArmHelper.createEnvelopeFromHistory(-1L, this.user.getName() + ". АРМ: Добавлен звук: " + sound.getName());
        BroadcastFactory.getInstance().broadcast(sound);

        return this.sendInfo("Звук добавлен");
    }

    /**
     * The sound is loaded from its id. A watcher id of -1 is answered with the standard-sounds
     * error, and any other sound is removed and recorded in history.
     */
    private boolean deleteSound(JsonObject result) throws Exception {
        ISound sound = new UserSound(result.get("soundID").getAsString());

        if (sound.getWatcherId() != -1) {
            GuardFactory.getInstance().removeSound(sound);
            WebArmHelper.createEnvelopeFromHistory(-1L, this.user.getName() + ". АРМ: Удалён звук: " + sound.getName());

            return this.sendInfo("Звук удалён");
        } else {
            return this.sendError("Стандартные звуки не могут быть удалены");
        }
    }

    /**
     * Only admins pass hasPermission. reportID wins when both ids are present. The stored type,
     * not the key, chooses which list is resent after the info. Example: deleting by reasonID an
     * entry stored with type 2 resends the reports list.
     */
    private boolean deleteReport(JsonObject result) throws Exception {
        if (!this.hasPermission(result)) return false;

        AlarmReport a;
        long reportID;
        int type;
        String description;

        if (result.has("reportID")) {
            reportID = result.get("reportID").getAsLong();
            description = ". АРМ: Удалён доклад: ";
        } else {
            reportID = result.get("reasonID").getAsLong();
            description = ". АРМ: Удалена причина: ";
        }

        a = GuardFactory.getInstance().getAlarmReport(reportID);
        type = a.getType();
        GuardFactory.getInstance().removeAlarmReport(a);
        WebArmHelper.createEnvelopeFromHistory(-1L, this.user.getName() + description  + a.getDescription());

        this.sendInfo("Информация удалена");

        switch (type) {
            case 1:
                return this.send(WebArmEndpoints.sendReasons(this.user));
            case 2:
                return this.send(WebArmEndpoints.sendReports(this.user));
            default:
                return false;
        }
    }

    /**
     * Non-admins are refused with a message chosen by the key present: reportID gets the report
     * text, anything else gets the reason text.
     */
    private boolean hasPermission(JsonObject result) {
        if (!this.user.isAdmin()) {
            if (result.has("reportID")) {
                log(this.user.getLogin()).info("Report deletion is not allowed");
                this.sendError("У вас нет прав на удаление доклада ГЗ.");
            } else {
                log(this.user.getLogin()).info("Reason deletion is not allowed");
                this.sendError("У вас нет прав на удаление причины сработки тревоги.");
            }

            return false;
        }

        return true;
    }

    /**
     * Absent ids default to -1. An explicit JSON null would instead make getAsLong throw. sensorID
     * takes priority over accessKeyID. For a key, every section is checked, and one section that
     * cannot start marks the whole request blocked; a BlockedException from the section lookup
     * also counts as blocked. With neither id, blocked stays false and the status is sent.
     */
    private boolean isItPossibleToStartKTSCheck(JsonObject result) throws Exception {

        long accessKeyID = result.get("accessKeyID") == null ? -1L : result.get("accessKeyID").getAsLong();
        long sensorID = result.get("sensorID") == null ? -1L : result.get("sensorID").getAsLong();
        long deviceID = result.get("deviceID") == null ? -1L : result.get("deviceID").getAsLong();

        boolean blocked = false;

        if (sensorID != -1) {
            ISensor sensor = WebArmHelper.findSensorByDeviceAndSensorIDs(deviceID, sensorID);
            blocked = KtsHelper.cantStartKtsCheck(sensor);
        } else if (accessKeyID != -1) {
            try {
                List<ISection> sections = KtsHelper.findSectionsForCheck(accessKeyID);
                for (ISection section : sections) {
                    blocked = KtsHelper.cantStartKtsCheck(section) || blocked;
                }
            } catch (BlockedException ex) {
                blocked = true;
            }
        }

        if (blocked) {
            this.sendError("Сущность в тревоге/находится в статусе проверки КТС");
            return false;
        } else {
            return this.send(WebArmEndpoints.sendKtsCheckStatus(result));
        }
    }

    /**
     * Uses the same id selection as the status check. objectID is used only for the history text,
     * which falls back to the numeric id when no object number is found. Success means at least
     * one sensor or section was added to the check. A BlockedException while finding sections
     * aborts with its own error before anything is added.
     */
    private boolean torlaRia(JsonObject result) throws Exception {
        long accessKeyID = result.get("accessKeyID") == null ? -1L : result.get("accessKeyID").getAsLong();
        long sensorID = result.get("sensorID") == null ? -1L : result.get("sensorID").getAsLong();
        long deviceID = result.get("deviceID") == null ? -1L : result.get("deviceID").getAsLong();
        long objectID = result.get("objectID") == null ? -1L : result.get("objectID").getAsLong();

        boolean isStarted = false;

        if (sensorID != -1) {
            ISensor sensor = WebArmHelper.findSensorByDeviceAndSensorIDs(deviceID, sensorID);
            isStarted = KtsHelper.addToKtsCheck(sensor, this.user);
        } else if (accessKeyID != -1) {
            try {
                List<ISection> sections = KtsHelper.findSectionsForCheck(accessKeyID);
                for (ISection section : sections) {
                    // addToKtsCheck is called before the OR, so no section is skipped once an
                    // earlier one has started.
                    isStarted = KtsHelper.addToKtsCheck(section, this.user) || isStarted;
                }
            } catch (BlockedException ex) {
                log("torlaRia").info("Проверка КТС не начата, раздел в тревоге " + ex.toString());
                this.sendError("Проверка КТС не начата, раздел в тревоге");
                return false;
            }
        }

        if (!isStarted) {
            this.sendError("Проверка КТС не начата");
            return false;
        } else {
            String in = WebArmHelper.findObjectNumberById(objectID);
            WebArmHelper.createEnvelopeFromHistory(objectID, this.user.getName() + ". АРМ: Начата проверка КТС на объекте " + (in.isEmpty() ? objectID : in));
            return this.sendInfo("Проверка КТС начата");
        }
    }

    /**
     * testResult is matched after lowercasing: success gives 1, fail gives 0, cancel gives -1, and
     * any other text leaves 0, the same as fail. Example: Success becomes success, so res is 1.
     * Sections for a key come from findSectionsForRestore, and the request counts as stopped if
     * restoreKts succeeds for any of them.
     */
    private boolean cancelKTS(JsonObject result) throws Exception {
        int res = 0;
        String testResult = result.get("testResult").getAsString().toLowerCase();
        long objectID = result.get("objectID") == null ? -1L : result.get("objectID").getAsLong();
        long sensorID = result.get("sensorID") == null ? -1L : result.get("sensorID").getAsLong();
        long deviceID = result.get("deviceID") == null ? -1L : result.get("deviceID").getAsLong();
        long accessKeyID = result.get("accessKeyID") == null ? -1L : result.get("accessKeyID").getAsLong();

        boolean isStopped = false;

        switch (testResult) {
            case "success":
                res = 1;
                break;
            case "fail":
                res = 0;
                break;
            case "cancel":
                res = -1;
                break;
        }

        if (sensorID != -1) {
            ISensor sensor = WebArmHelper.findSensorByDeviceAndSensorIDs(deviceID, sensorID);
            isStopped = KtsHelper.restoreKts(sensor, this.user, res);
        } else if (accessKeyID != -1) {
            List<ISection> sections = KtsHelper.findSectionsForRestore(accessKeyID);
            for (ISection section : sections) {
                // restoreKts is called before the OR, so every section is restored even after one
                // has already succeeded.
                isStopped = KtsHelper.restoreKts(section, this.user, res) || isStopped;
            }
        }

        if (!isStopped) {
            this.sendError("Проверка КТС не запущена");
            return false;
        } else {
            String in = WebArmHelper.findObjectNumberById(objectID);
            WebArmHelper.createEnvelopeFromHistory(objectID, this.user.getName() + ". АРМ: Окончена проверка КТС на объекте " + (in.isEmpty() ? objectID : in));
            return this.sendInfo("Проверка КТС окончена");
        }
    }

    /**
     * Any failure from BroadcastFactory is logged and swallowed, so a broadcast problem never
     * aborts the handler that called it. A null argument is passed through as it is.
     */
    private void broadcast(Object o) {
        try {
            BroadcastFactory.getInstance().broadcast(o);
        } catch (Exception ex) {
            log("broadcast").error(ex, ex);
        }
    }

    /**
     * Every log line of this handler uses the rc-WebArm category, with the given text as its
     * second argument.
     */
    private Logger log(String description) {
        return Log.log("rc-WebArm", description);
    }

    /**
     * Sends nine independent data sets from pool tasks. Each task counts the latch down in
     * finally, so a failed task still counts. The calling thread waits up to three minutes; a
     * timeout or any failed part sets the flag to false. The final initialData message carries
     * that flag, but after a timeout, parts still running can arrive after it.
     */
    private boolean sendInitialData() throws SQLException, ObjectNotFoundException, AlarmNotFoundException, InterruptedException {
        CountDownLatch latch = new CountDownLatch(9);
        AtomicBoolean atomicBoolean = new AtomicBoolean(true);

        CompletableFuture.runAsync(() -> {
            try {
                send(WebArmEndpoints.sendAlarms(this.user, this.broadcast));
                log(user.getLogin()).info("Alarms sent 1");
            } catch (Exception ex) {
                log(user.getLogin()).error(ex, ex);
                atomicBoolean.set(false);
                this.sendError("Тревоги не загружены");
            } finally {
                latch.countDown();
            }
        }, ThreadPoolHandler.getExecutor());

        CompletableFuture.runAsync(() -> {
            try {
                send(WebArmEndpoints.sendFaults(this.user, this.broadcast));
                log(user.getLogin()).info("Faults sent 2");
            } catch (Exception ex) {
                log(user.getLogin()).error(ex, ex);
                atomicBoolean.set(false);
                this.sendError("Неисправности не загружены");
            } finally {
                latch.countDown();
            }
        }, ThreadPoolHandler.getExecutor());

        CompletableFuture.runAsync(() -> {
            try {
                send(WebArmEndpoints.sendObjects(this.user, this.broadcast));
                log(user.getLogin()).info("Objects sent 3");
            } catch (Exception ex) {
                log(user.getLogin()).error(ex, ex);
                atomicBoolean.set(false);
                this.sendError("Объекты не загружены");
            } finally {
                latch.countDown();
            }
        }, ThreadPoolHandler.getExecutor());

        CompletableFuture.runAsync(() -> {
            try {
                send(WebArmEndpoints.sendGroups(this.user, this.broadcast));
                log(user.getLogin()).info("Groups sent 4");
            } catch (Exception ex) {
                log(user.getLogin()).error(ex, ex);
                atomicBoolean.set(false);
                this.sendError("Группы задержания не загружены");
            } finally {
                latch.countDown();
            }
        }, ThreadPoolHandler.getExecutor());

        CompletableFuture.runAsync(() -> {
            try {
                send(WebArmEndpoints.sendCatalog(this.user));
                log(user.getLogin()).info("Catalog sent 5");
            } catch (Exception ex) {
                log(user.getLogin()).error(ex, ex);
                atomicBoolean.set(false);
                this.sendError("Каталоги не загружены");
            } finally {
                latch.countDown();
            }
        }, ThreadPoolHandler.getExecutor());

        CompletableFuture.runAsync(() -> {
            try {
                send(WebArmEndpoints.sendUserData(this.user));
                log(user.getLogin()).info("User data sent 6");
            } catch (Exception ex) {
                log(user.getLogin()).error(ex, ex);
                atomicBoolean.set(false);
                this.sendError("Пользовательские данные не загружены");
            } finally {
                latch.countDown();
            }
        }, ThreadPoolHandler.getExecutor());

        CompletableFuture.runAsync(() -> {
            try {
                send(WebArmEndpoints.sendUserConfig(this.user));
                log(user.getLogin()).info("User config sent 7");
            } catch (Exception ex) {
                log(user.getLogin()).error(ex, ex);
                atomicBoolean.set(false);
                this.sendError("Пользовательские настройки не загружены");
            } finally {
                latch.countDown();
            }
        }, ThreadPoolHandler.getExecutor());

        CompletableFuture.runAsync(() -> {
            try {
                send(WebArmEndpoints.sendSounds(this.user));
                log(user.getLogin()).info("Sounds sent 8");
            } catch (Exception ex) {
                log(user.getLogin()).error(ex, ex);
                atomicBoolean.set(false);
                this.sendError("Звуки не загружены");
            } finally {
                latch.countDown();
            }
        }, ThreadPoolHandler.getExecutor());

        CompletableFuture.runAsync(() -> {
            try {
                JsonObject filter = new JsonObject();
                // The first events load uses a new filter with a limit of 2500 instead of
                // lastEventFilter, and it does not store that filter.
                filter.addProperty("limit", 2500);
                send(WebArmEndpoints.sendEvents(this.user, this.broadcast, filter));
                log(user.getLogin()).info("Events sent 9");
            } catch (Exception ex) {
                log(user.getLogin()).error(ex, ex);
                atomicBoolean.set(false);
                this.sendError("События не загружены");
            } finally {
                latch.countDown();
            }
        }, ThreadPoolHandler.getExecutor());

        if (!latch.await(3, TimeUnit.MINUTES)) {
            atomicBoolean.set(false);
        }
        log(user.getLogin()).info("Initial data: " + atomicBoolean.get());

        send(WebArmEndpoints.sendInitialData(atomicBoolean.get()));

        return atomicBoolean.get();
    }
}
