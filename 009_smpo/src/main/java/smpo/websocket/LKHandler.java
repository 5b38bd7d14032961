/*
 * Serves one client WebSocket connection that reads JSON requests made of action, result and id,
 * and answers each with a JSON string built by HttpHelper that echoes the request id. Until the
 * session appears in the WebSocketFactory session-user map, every frame goes to
 * checkAuthorization. After that, onText refreshes the login token and routes the request by its
 * action and by which key the result object carries. Shared WebSocketFactory maps, keyed by the
 * session, hold the logged-in responsible and a SessionData with locked objects, locked sections
 * and watched devices, and onClose removes all three entries. Device binding either moves an
 * existing device's sections to another object, or waits on a temporary UDP port for a new device
 * to report, then reprograms it and binds it.
 */
package smpo.websocket;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IReactor;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.primitives.Location;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.HttpServerJetty;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.NetFactory;
import smpo.server.factory.Receivers;
import smpo.server.factory.Settings;
import smpo.server.network.UDPListener;
import smpo.server.network.websocket.SessionData;
import smpo.server.network.websocket.WebSocketFactory;
import smpo.server.primitives.Alarm;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Responsible;
import smpo.server.primitives.Section;
import smpo.server.primitives.Watcher;
import smpo.server.toolbox.FilterGPSData;
import smpo.server.toolbox.HttpHelper;
import smpo.server.toolbox.TokenManager;

/**
 * Jetty calls the annotated onConnect, onText, onClose and onWebSocketError methods. Every private
 * helper replies through send on the stored session.
 */
@WebSocket
public class LKHandler {

    /**
     * The connection this handler serves, set in onConnect. Every reply goes through it, and every
     * lookup in the WebSocketFactory session maps uses it as the key.
     */
    private Session session;

    /**
     * Registers the new connection with WebSocketFactory and keeps it in the field. The session is
     * not tied to any user yet, so its first frame must be an authorization request.
     */
    @OnWebSocketConnect
    public void onConnect(Session sess) {
        Log.log("Websocket", "websocket").info("Connect: " + sess.getRemoteAddress().getAddress());
        WebSocketFactory.getInstance().addSession(sess);
        // 3 * 60 * 60 * 1000 = 10,800,000 ms; a connection that sends nothing for that long is
        // closed by Jetty as idle.
        sess.setIdleTimeout(3 * 60 * 60 * 1000); // 3 часа
        session = sess;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Parses one text frame and dispatches it. A malformed frame, a missing action or result, or
     * any exception a handler throws ends in the catch block, which logs it and replies with an
     * internal-error message.
     */
    @OnWebSocketMessage
    public void onText(String message) {
        // id stays empty until action and result have both parsed, so a frame that fails earlier
        // gets an error reply with an empty id. Example: {"action":"get"} has no result, throws at
        // that lookup, and the reply carries id "".
        String id = "";
        try {
            // Gson throws when the text is not JSON or its root is not an object, so such frames
            // also end in the internal-error reply.
            JsonObject jobject = new JsonParser().parse(message).getAsJsonObject();
            String action = jobject.get("action").getAsString();
            JsonObject result = jobject.get("result").getAsJsonObject();
            // id is optional; requests without it are answered with an empty id.
            if (jobject.has("id")) {
                id = jobject.get("id").getAsString();
            }

            // A session missing from the session-user map has no responsible yet, so the frame is
            // handled only as a login attempt.
            if (!WebSocketFactory.getInstance().getSessionUsers().containsKey(session)) {
                checkAuthorization(action, result, id);
            } else {
                IResponsible user = WebSocketFactory.getInstance().getSessionUsers().get(session);
                // Every authorized request first extends the token's lifetime, or drops an expired
                // token, before the action runs.
                refreshTokenTime();
                switch (action) {
                    // The sub-request is chosen by the first key found in this fixed order. A
                    // result carrying both objects and devices gets only objects, and a result
                    // with none of these keys gets no reply at all.
                    case "get": {
                        if (result.has("objects")) {
                            sendObjects(user, id);
                        } else if (result.has("contract")) {
                            sendContract(user, id);
                        } else if (result.has("devices")) {
                            sendDevices(user, id);
                        } else if (result.has("events")) {
                            sendEvents(user, result, id);
                        } else if (result.has("sections")) {
                            sendSections(result, id);
                        } else if (result.has("umka")) {
                            sendUmka(user, result, id);
                        } else if (result.has("device")) {
                            sendDevice(user, result, id);
                        } else if (result.has("alarmButtons")) {
                            sendAlarmButtons(user, id);
                        } else if (result.has("responsibles")) {
                            sendResponsibles(user, id);
                        } else if (result.has("track")) {
                            // Only the nested track object is passed on; sendTrack reads objectID
                            // from it.
                            sendTrack(user, result.get("track").getAsJsonObject(), id);
                        }
                        break;
                    }
                    // arm and disarm share one path; the action string itself later selects
                    // Command.Arm or Command.Disarm.
                    case "arm":
                    case "disarm": {
                        makeArmDisarm(user, action, result, id);
                        break;
                    }
                    case "edit": {
                        if (result.has("object")) {
                            editObject(user, result, id);
                        } else if (result.has("section")) {
                            editSection(user, result, id);
                        } else if (result.has("responsible")) {
                            editResponsible(user, result.get("responsible").getAsJsonObject(), id);
                        }
                        break;
                    }
                    case "delete": {
                        if (result.has("object")) {
                            deleteObject(user, result, id);
                        } else if (result.has("responsible")) {
                            deleteResponsible(user, result.get("responsible").getAsJsonObject(), id);
                        }
                        break;
                    }
                    // close only clears this session's tracking sets in SessionData; nothing is
                    // sent to devices.
                    case "close": {
                        if (result.has("object")) {
                            closeObject(id);
                        } else if (result.has("device")) {
                            closeDevice(id);
                        }
                        break;
                    }
                    case "set": {
                        setUmkaParameter(user, result, id);
                        break;
                    }
                    // For a responsible, create uses the same handler as edit.
                    case "create": {
                        if (result.has("object")) {
                            createObject(user, result, id);
                        } else if (result.has("responsible")) {
                            editResponsible(user, result.get("responsible").getAsJsonObject(), id);
                        }
                        break;
                    }
                    case "cancel": {
                        cancelAlarm(user, result, id);
                        break;
                    }
                    case "bind": {
                        bindDevice(user, result, id);
                        break;
                    }
                    default: {
                        // An unknown action from an authorized session gets an error reply, but
                        // unlike an unauthorized frame it keeps the connection open.
                        send(HttpHelper.sendError("Неиспользуемый контекст", id));
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions that handlers throw (makeArmDisarm, cancelAlarm, bindDevice, sendTrack)
            // reach this point and get the generic internal-error reply.
            Log.log("Websocket", "websocket").error(ex, ex);
            send(HttpHelper.sendError("Внутренняя ошибка", id));
        }
    }

    /**
     * Cleans up after the closing session. refreshTokenTime reads SessionData under the stored
     * session field, so it has to run before that entry is removed further down. Any exception is
     * only logged.
     */
    @OnWebSocketClose
    public void onClose(Session sess, int statusCode, String reason) {
        try {
            refreshTokenTime();
            // All three per-session entries are removed: the session list, the logged-in user and
            // the SessionData.
            WebSocketFactory.getInstance().removeSession(sess);
            WebSocketFactory.getInstance().getSessionUsers().remove(sess);
            WebSocketFactory.getInstance().getSessionData().remove(sess);
            Log.log("Websocket", "websocket").info("Disconnect: " + sess.getRemoteAddress().getAddress());
        } catch (Exception ex) {
            Log.log("Websocket", "websocket close exception").error(ex, ex);
        }
    }

    /**
     * Logs the error and drops the connection. The parameter shadows the field, so the session
     * Jetty passes in is the one disconnected.
     */
    @OnWebSocketError
    public void onWebSocketError(Session session, Throwable error) throws IOException {
        Log.log("Websocket", "websocket").error(error, error);
        session.disconnect();
    }

    /**
     * Queues the text asynchronously with sendStringByFuture and returns true without waiting, so
     * a failed write is not seen here and the return value carries no status.
     */
    private boolean send(String string) {
        session.getRemote().sendStringByFuture(string);
        return true;
    }

    /**
     * Drops this handler's connection. checkAuthorization uses it after rejecting a login.
     */
    private boolean disconnect() throws IOException {
        session.disconnect();
        return true;
    }

    /**
     * bindDevice and the editDevice reactor call this after their ownership checks. Refreshed
     * lists go to every session of responsibleID, while the done reply goes to this handler's
     * session with the caller's id.
     */
    private void rebindDevice(IDevice device, long objectID, long responsibleID, String id) {
// В метод передается прибор, который надо переподвязать.
// Все его разделы переносятся на переданный объект, прибор перерегистрируется,
// у прежних объектов обновляется список разделов,
// при смене инженерного режима меняется временный ключ,
// затем рассылаются обновления прибора и объектов.
        boolean wasEngineerMode = device.isEngineerMode();
        // Only sections not already on the target object are moved, and the set keeps each former
        // object once. Example: sections on objects 5, 5 and 9 moved to 9 give objects = {5}.
        Set<Long> objects = new HashSet();
        for (ISection s : device.getSections()) {
            if (s.getObjectID() != objectID) {
                objects.add(s.getObjectID());
                s.setObjectID(objectID);
            }
        }
        // keyIdent stays empty when the PK4 channel is missing or has no key ident. In that case
        // the device is neither blocked nor unblocked.
        String keyIdent = "";
        try {
            // A non-empty key ident is blocked in GuardFactory around the re-registration, and the
            // finally block below releases it whether or not the steps in between throw.
            Channel pk4 = (Channel) device.getChannel(ChannelType.PK4);
            keyIdent = (String) pk4.getKeyIdent();
            if (!keyIdent.isEmpty()) {
                GuardFactory.getInstance().deviceBlock(keyIdent);
            }
        } catch (ChannelNotFoundException ex) {
            Log.log("Websocket", "ServletRoot").error(ex, ex);
        }
        try {
            // The device is removed from GuardFactory and added again after its sections were
            // retargeted. The instance addDevice returns replaces the local reference for every
            // later step.
            GuardFactory.getInstance().unregisterDevice(device);
            device.isEngineerMode();
            device = (Device) GuardFactory.getInstance().addDevice(device);
            // The former-object IDs are copied into a list so they can be walked twice: here to
            // refresh section lists and conditions, and at the end to broadcast those objects.
            List<Long> list = new ArrayList();
            list.addAll(objects);
            for (long objectsID : list) {
                try {
                    IGuardObject o = GuardFactory.getInstance().getObject(objectsID);
                    ((GuardObject) o).refreshSectionsList();
                    ((GuardObject) o).calcCondition(null);
                } catch (ObjectNotFoundException ex) {
                    Log.log("Websocket", "ServletRoot").error(ex, ex);
                }
            }
            // The temporary key is rewritten only when the device allows key changes and its
            // engineer mode after re-adding differs from before. Entering engineer mode sets the
            // default cipher; leaving it sets a freshly generated one.
            if (!device.isKeyNoChange()) {
                if (device.isEngineerMode() != wasEngineerMode) {
                    try {
                        Channel channel = (Channel) device.getChannel(ChannelType.PK4);
                        if (device.isEngineerMode()) {
                            channel.setParameter("keyTemporary", Toolbox.defaultKeyCipher());
                        } else {
                            channel.setParameter("keyTemporary", Toolbox.generateKeyCipher());
                        }
                    } catch (ChannelNotFoundException ex) {
                        Log.log("Websocket", "ServletRoot").error(ex, ex);
                    }
                }
            }
            // Conditions are recalculated for every object the device now belongs to, including
            // the target, after the former objects were refreshed.
            List<Long> list2 = new ArrayList();
            list2.addAll(device.getObjects());
            for (long ido : list2) {
                try {
                    IGuardObject o = GuardFactory.getInstance().getObject(ido);
                    ((GuardObject) o).calcCondition(null);
                } catch (ObjectNotFoundException ex) {
                    Log.log("Websocket", "ServletRoot").error(ex, ex);
                }
            }
            // When engineer mode changed, engineerIgnore is raised only for this broadcast and
            // lowered right after it.
            if (device.isEngineerMode() != wasEngineerMode) {
                device.setEngineerIgnore(true);
            }
            BroadcastFactory.getInstance().broadcast(device);
            if (device.isEngineerIgnore()) {
                device.setEngineerIgnore(false);
            }
            // Former objects are broadcast after the device, using the IDs collected before the
            // move. An object that can no longer be found is logged and skipped.
            for (long objectsID : list) {
                try {
                    IGuardObject o = GuardFactory.getInstance().getObject(objectsID);
                    BroadcastFactory.getInstance().broadcast(o);
                } catch (ObjectNotFoundException ex) {
                    Log.log("Websocket", "ServletRoot").error(ex, ex);
                }
            }
            ((Device) device).update();
        } catch (Exception ex) {
            // Any other failure in the rebind sequence is only logged; the pushes and the done
            // reply below still run.
            Log.log("Websocket", "ServletRoot").error(ex, ex);
        } finally {
            if (!keyIdent.isEmpty()) {
                GuardFactory.getInstance().deviceUnblock(keyIdent);
            }
        }
        // Every session logged in as responsibleID, possibly several, gets fresh object and device
        // lists plus the latest 100 events, all with an empty request id. These writes use
        // blocking sendString, and the loop variable shadows the session field.
        try {
            for (Session session : WebSocketFactory.getInstance().getSessions()) {
                if (WebSocketFactory.getInstance().getSessionUsers().containsKey(session)
                        && WebSocketFactory.getInstance().getSessionUsers().get(session).getId() == responsibleID) {
                    session.getRemote().sendString(HttpHelper.sendObjects(WebSocketFactory.getInstance().getSessionUsers().get(session), ""));
                    session.getRemote().sendString(HttpHelper.sendDevices(WebSocketFactory.getInstance().getSessionUsers().get(session), ""));
                    // The -1, -1, null, null arguments match what sendEvents passes when a request
                    // omits object, envelopeID, start and stop.
                    session.getRemote().sendString(HttpHelper.sendEvents(WebSocketFactory.getInstance().getSessionUsers().get(session), 100, -1l, -1l, null, null, ""));
                }
            }
        } catch (Exception ex) {
            Log.log("Websocket", "SelfGuard sending data update exception").error(ex, ex);
        }
        // done is sent with the caller's id even when steps above only logged errors.
        send(HttpHelper.sendDone(id));
    }

    /**
     * Looks up the TokenManager bean on the Jetty server and the token that checkAuthorization
     * stored in this session's SessionData. A token whose expiry time is still after the current
     * time is extended; otherwise it is removed through makeActions with "remove". A session
     * without SessionData is skipped, and every failure is logged at debug level only.
     */
    private void refreshTokenTime() {
        try {
            TokenManager bean = HttpServerJetty.getInstance().getServer().getBean(TokenManager.class);
            SessionData data = WebSocketFactory.getInstance().getSessionData().get(session);
            if (data != null){
                String token = data.getToken();
                if (bean.getTokensTime(token).after(AtomTime.currentTime())) {
                    bean.refreshTokenTime(token);
                } else {
                    bean.makeActions(null, null, null, token, "remove");
                }
            }
        } catch (Exception ex) {
            Log.log("Websocket", "websocket").debug(ex, ex);
        }
    }

    /**
     * The send wrappers share one shape: build the reply with HttpHelper, and on any exception log
     * it and answer with an error carrying the same id.
     */
    private void sendObjects(IResponsible user, String id) {
        try {
            send(HttpHelper.sendObjects(user, id));
        } catch (Exception ex) {
            Log.log("Websocket", "WEBSocket sending objects message exception").error(ex, ex);
            send(HttpHelper.sendError("Ошибка отправки объектов", id));
        }
    }

    /**
     * The second argument is the negation of isSelfGuard, so self-guard users and customer-account
     * users get the contract built with opposite flags.
     */
    private void sendContract(IResponsible user, String id) {
        try {
            send(HttpHelper.sendContract(user, !user.isSelfGuard(), id));
        } catch (Exception ex) {
            Log.log("Websocket", "WEBSocket sending contract message exception").error(ex, ex);
            send(HttpHelper.sendError("Ошибка отправки договора", id));
        }
    }

    private void sendDevices(IResponsible user, String id) {
        try {
            send(HttpHelper.sendDevices(user, id));
        } catch (Exception ex) {
            Log.log("Websocket", "WEBSocket sending devices message exception").error(ex, ex);
            send(HttpHelper.sendError("Ошибка отправки приборов", id));
        }
    }

    /**
     * Reads the optional filter fields of result.events. Absent ones keep -1 or null and are
     * passed to HttpHelper.sendEvents unchanged. start and stop are epoch milliseconds passed
     * through AtomTime.toUTC with the user's time zone; TimeZone.getTimeZone returns GMT for an
     * unknown zone ID.
     */
    private void sendEvents(IResponsible user, JsonObject result, String id) {
        try {
            result = result.get("events").getAsJsonObject();
            int limit = -1;
            long objectID = -1;
            long envelopeID = -1;
            Timestamp start = null;
            Timestamp stop = null;
            if (result.has("limit")) {
                limit = result.get("limit").getAsInt();
            }
            if (result.has("object")) {
                objectID = result.get("object").getAsLong();
            }
            if (result.has("envelopeID")) {
                envelopeID = result.get("envelopeID").getAsLong();
            }
            if (result.has("start")) {
                start = AtomTime.toUTC(TimeZone.getTimeZone(user.getTimeZone()),
                        new Timestamp(result.get("start").getAsLong()));
            }
            if (result.has("stop")) {
                stop = AtomTime.toUTC(TimeZone.getTimeZone(user.getTimeZone()),
                        new Timestamp(result.get("stop").getAsLong()));
            }
            send(HttpHelper.sendEvents(user, limit, objectID, envelopeID, start, stop, id));
        } catch (Exception ex) {
            Log.log("Websocket", "WEBSocket sending events message exception").error(ex, ex);
            send(HttpHelper.sendError("Ошибка отправки событий", id));
        }
    }

    /**
     * The sections value is an object ID, not a section ID. The object must be in the session
     * user's list. It is then added to this session's locked objects, which closeObject clears,
     * before the section list is sent.
     */
    private void sendSections(JsonObject result, String id) {
        try {
            if (!WebSocketFactory.getInstance().getSessionUsers().get(session).getObjects().contains(result.get("sections").getAsLong())) {
                send(HttpHelper.sendError("Отказано в доступе", id));
                return;
            }
            WebSocketFactory.getInstance().getSessionData().get(session).getLockedObjects().add(result.get("sections").getAsLong());
            send(HttpHelper.sendSections(result.get("sections").getAsLong(), id));
        } catch (Exception ex) {
            Log.log("Websocket", "WEBSocket sending sections message exception").error(ex, ex);
            send(HttpHelper.sendError("Ошибка отправки разделов", id));
        }
    }

    /**
     * A reply is produced only when a nested track object is present; without it, the access check
     * runs and nothing is sent. start and stop are converted with the user's time zone, and the
     * location list goes through FilterGPSData with the fixed argument 0.03 before sending.
     */
    private void sendUmka(IResponsible user, JsonObject result, String id) {
        try {
            Long objectID = result.get("umka").getAsLong();
            if (!user.getObjects().contains(objectID)) {
                send(HttpHelper.sendError("Отказано в доступе", id));
                return;
            }
            if (result.has("track")) {
                result = result.get("track").getAsJsonObject();
                Timestamp start = new Timestamp(result.get("start").getAsLong());
                Timestamp stop = new Timestamp(result.get("stop").getAsLong());
                List<Location> loc = GuardFactory.getInstance().getObject(objectID).readTrack(AtomTime.toUTC(TimeZone.getTimeZone(user.getTimeZone()), start), AtomTime.toUTC(TimeZone.getTimeZone(user.getTimeZone()), stop));
                send(HttpHelper.sendUmkaTrack(FilterGPSData.getFilteringTrack(loc, 0.03), id));
            }
        } catch (Exception ex) {
            Log.log("Websocket", "WEBSocket sending umka message exception").error(ex, ex);
            send(HttpHelper.sendError("Ошибка отправки информации о треке", id));
        }
    }

    /**
     * Self-guard users only. Every object the device belongs to must be in the user's list, so a
     * device that also serves an object outside that list is refused. An accepted device ID is
     * added to this session's device set, which closeDevice clears.
     */
    private void sendDevice(IResponsible user, JsonObject result, String id) {
        if (user.isSelfGuard()) {
            try {
                IDevice device = GuardFactory.getInstance().getDevice(result.get("device").getAsLong());
                if (!user.getObjects().containsAll(device.getObjects())) {
                    send(HttpHelper.sendError("Отказано в доступе", id));
                    return;
                }
                WebSocketFactory.getInstance().getSessionData().get(session).getDevices().add(result.get("device").getAsLong());
                send(HttpHelper.sendDevice(GuardFactory.getInstance().getDevice(result.get("device").getAsLong()), id));
            } catch (Exception ex) {
                Log.log("Websocket", "WEBSocket sending device message exception").error(ex, ex);
                send(HttpHelper.sendError("Ошибка отправки информации о приборе", id));
            }
        } else {
            send(HttpHelper.sendError("Отказано в доступе", id));
        }
    }

    /**
     * Sends arm or disarm commands for one section, or for every section of the object when
     * section is -1. A missing object throws ObjectNotFoundException to onText, which replies with
     * an internal error. Each section is handled on its own, so one request can produce several
     * replies with the same id.
     */
    private void makeArmDisarm(IResponsible user, String action, JsonObject result, String id) throws ObjectNotFoundException, SectionNotFoundException {
        if (user.isDisabledControl()) {
            send(HttpHelper.sendError("Доступ к функциям управления запрещен", id));
        } else {
            GuardObject o = (GuardObject) GuardFactory.getInstance().getObject(result.get("object").getAsLong());

            if (!user.getObjects().contains(o.getId())) {
                Log.log("Websocket", "websocket").warn("Object id= " + o.getId() + " not owned by user " + user.getLogin());
                send(HttpHelper.sendError("Отказано в доступе. Объект не принадлежит пользователю", id));
            } else {
                // Example: section 7 gives the set {7}, while -1 takes the object's whole section
                // list and refuses the request if that list is empty.
                Long sectionID = result.get("section").getAsLong();
                Set<Long> sections = new HashSet<>();

                if (sectionID == -1L) {
                    sections = o.getSectionList();
                    if (sections.isEmpty()) {
                        send(HttpHelper.sendError("Нет разделов для взятия/снятия", id));
                        return;
                    }
                } else {
                    sections.add(sectionID);
                }

                // A section outside the object's list is refused and skipped; the remaining
                // sections carry on.
                for (Long sectID : sections) {
                    if (!o.getSectionList().contains(sectID)) {
                        Log.log("Websocket", "websocket").warn("Section id= " + sectID + " not owned by object " + o.getId());
                        send(HttpHelper.sendError("Отказано в доступе. Раздел не принадлежит объекту.", id));
                        continue;
                    }
                    // getSection runs outside the per-section try, so a missing section leaves the
                    // method through SectionNotFoundException and stops the remaining sections.
                    ISection s = GuardFactory.getInstance().getSection(sectID);
                    try {
                        // After checkPosibility lets a section through, the control-loop, offline
                        // and already-in-state branches each remove it from the shared
                        // blocked-sections set again. The branch that queues a command leaves it
                        // there.
                        if (!WebSocketFactory.getInstance().checkPosibility(sectID)) {
                            send(HttpHelper.sendError("Операция с данным разделом уже совершается.", id));
                            continue;
                        } else {
                            // Sections that contain a control loop are refused and never get a
                            // command from here.
                            if (s.isControl()) {
                                Log.log("Websocket", "websocket").warn("Section id= " + sectID + " object " + o.getId() + " Попытка снятия раздела содержащего управляющий шлейф");
                                send(HttpHelper.sendError("Попытка снятия раздела содержащего управляющий шлейф", id));
                                WebSocketFactory.getInstance().getBlockedSections().remove(sectID);
                                continue;
                            } else {
                                Device dev = (Device) GuardFactory.getInstance().getDevice(s.getDeviceID());
                                // A device with a channel fault is reported as offline and gets no
                                // command.
                                if (dev.isChanFault()) {
                                    Log.log("Websocket", "websocket").warn("Section id= " + sectID + " object " + o.getId() + " Ошибка передачи команды, прибор не на связи");
                                    send(HttpHelper.sendError("Ошибка передачи команды, прибор не на связи", id));
                                    WebSocketFactory.getInstance().getBlockedSections().remove(sectID);
                                    continue;
                                } else if (s.isStatusArmed() && action.equals("arm") || !s.isStatusArmed() && action.equals("disarm")) {
                                    WebSocketFactory.getInstance().getBlockedSections().remove(sectID);
                                    continue;
                                } else {
                                    // The client spinner is turned on and the section is added to
                                    // this session's locked sections before the command is queued.
                                    // Both are undone if queuing fails.
                                    send(HttpHelper.sendSpinnerState(sectID, true));
                                    WebSocketFactory.getInstance().getSessionData().get(session).getLockedSections().add(sectID);
                                    boolean isDone;
                                    if (dev.isEPPSDevice()) {
                                        // EPPS devices take the bare section index; other devices
                                        // get ",safe" appended when safe arm is on. Example: index
                                        // 3 on a safe-arm device gives the argument "3,safe".
                                        isDone = dev.sendCommandNowait(new CommandDescriptor(action.equals("arm") ? Command.Arm : Command.Disarm,
                                                s.getIndex() + "", user));
                                    } else {
                                        isDone = dev.sendCommandNowait(new CommandDescriptor(action.equals("arm") ? Command.Arm : Command.Disarm,
                                                s.getIndex() + (dev.isSafeArm() ? ",safe" : ""), user));
                                    }
                                    if (!isDone) {
                                        send(HttpHelper.sendError("Не удалось передать команду", id));
                                        send(HttpHelper.sendSpinnerState(sectID, false));
                                        WebSocketFactory.getInstance().getSessionData().get(session).getLockedSections().remove(sectID);
                                        continue;
                                    } else {
                                        send(HttpHelper.sendInfo("Команда отправлена на прибор", id));
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // An exception while handling one section turns off its spinner, unlocks
                        // it, removes it from the blocked set, and the loop moves on to the next
                        // section.
                        Log.log("Websocket", "websocket").error(ex, ex);
                        send(HttpHelper.sendError("Не удалось передать команду", id));
                        send(HttpHelper.sendSpinnerState(sectID, false));
                        WebSocketFactory.getInstance().getSessionData().get(session).getLockedSections().remove(sectID);
                        WebSocketFactory.getInstance().getBlockedSections().remove(s.getId());
                    }
                }
            }
        }
    }

    /**
     * Only the object ID has to be in the user's list. customName is required: if it is missing,
     * the lookup throws and the catch replies with a save error. The other name and address fields
     * change only when present. After update, the object is broadcast and handed to
     * WebSocketFactory.addObject, then done is sent.
     */
    private void editObject(IResponsible user, JsonObject result, String id) {
        try {
            result = result.get("object").getAsJsonObject();
            if (user.getObjects().contains(result.get("objectID").getAsLong())) {
                IGuardObject object = GuardFactory.getInstance().getObject(result.get("objectID").getAsLong());
                object.setCustomName(result.get("customName").getAsString());
                if (result.has("name")) {
                    object.setName(result.get("name").getAsString());
                }
                if (result.has("country")) {
                    object.getAddress().setCountry(result.get("country").getAsString());
                }
                if (result.has("city")) {
                    object.getAddress().setCity(result.get("city").getAsString());
                }
                if (result.has("street")) {
                    object.getAddress().setStreet(result.get("street").getAsString());
                }
                if (result.has("house")) {
                    object.getAddress().setHouse(result.get("house").getAsString());
                }
                if (result.has("building")) {
                    object.getAddress().setBuilding(result.get("building").getAsString());
                }
                if (result.has("flat")) {
                    object.getAddress().setFlat(result.get("flat").getAsString());
                }
                ((GuardObject) object).update();
                BroadcastFactory.getInstance().broadcast(object);
                WebSocketFactory.getInstance().addObject(object);
                send(HttpHelper.sendDone(id));
            } else {
                send(HttpHelper.sendError("Отказано в доступе", id));
            }
        } catch (Exception ex) {
            Log.log("Websocket", "WEBSocket sending objects message exception").error(ex, ex);
            send(HttpHelper.sendError("Ошибка сохранения объекта", id));
        }
    }

    /**
     * Detaches the object from this user rather than deleting it. The ID leaves the user's object
     * list, the responsible is updated and broadcast, and the object refreshes its responsibles
     * and is broadcast. The caller then receives done plus fresh object and device lists with
     * empty ids.
     */
    private void deleteObject(IResponsible user, JsonObject result, String id) {
        try {
            user.getObjects().remove(result.get("object").getAsLong());
            ((Responsible) user).update();
            BroadcastFactory.getInstance().broadcast(user);
            IGuardObject object = GuardFactory.getInstance().getObject(result.get("object").getAsLong());
            ((GuardObject) object).refreshResponsibles();
            BroadcastFactory.getInstance().broadcast(object);
            send(HttpHelper.sendDone(id));
            send(HttpHelper.sendObjects(user, ""));
            send(HttpHelper.sendDevices(user, ""));
        } catch (Exception ex) {
            Log.log("Websocket", "WEBSocket sending object unfasten exception").error(ex, ex);
            send(HttpHelper.sendError("Ошибка открепления объекта", id));
        }
    }

    /**
     * Clears both the locked-object and locked-section sets of this session at once, whatever
     * object the request names.
     */
    private void closeObject(String id) {
        WebSocketFactory.getInstance().getSessionData().get(session).getLockedObjects().clear();
        WebSocketFactory.getInstance().getSessionData().get(session).getLockedSections().clear();
        send(HttpHelper.sendDone(id));
    }

    /**
     * Clears the device IDs this session registered through sendDevice.
     */
    private void closeDevice(String id) {
        WebSocketFactory.getInstance().getSessionData().get(session).getDevices().clear();
        send(HttpHelper.sendDone(id));
    }

    /**
     * Builds the text command "ID*<umka>*<key>" plus a key-specific tail and passes it, through
     * HttpHelper.prepareCommand, to the receiver registered as UmkaWatch. The reply only says the
     * command was queued.
     */
    private void setUmkaParameter(IResponsible user, JsonObject result, String id) {
        try {
            // The request's umka value must equal the user's Umka key. A stored key longer than 10
            // characters goes through HttpHelper.decode first; a shorter one is compared as
            // stored.
            if (!result.get("umka").getAsString().equals(user.getUmkaKey().length() > 10 ? HttpHelper.decode(user.getUmkaKey()) : user.getUmkaKey())) {
                send(HttpHelper.sendError("Отказано в доступе", id));
                return;
            }
            String key = result.get("key").getAsString();
            // An empty key throws IOException, which the catch turns into the generic
            // parameter-update error.
            if (key.isEmpty()) {
                throw new IOException();
            }
            StringBuilder sb = new StringBuilder();
            sb.append("ID*").append(result.get("umka").getAsString()).append("*").append(key);
            // Toggle keys append ",1" or ",0" depending on check. Example: umka 123, key PEDO and
            // check true give "ID*123*PEDO,1".
            if (key.equals("SOSSMS") || key.equals("PEDO") || key.equals("REMOVE") || key.equals("LOWBAT")) {
                sb.append(",");
                if (result.get("check").getAsBoolean()) {
                    sb.append("1");
                } else {
                    sb.append("0");
                }
                HttpHelper.sendCommand(Receivers.getInstance().getReceiver("UmkaWatch"),
                        HttpHelper.prepareCommand(sb.toString()));
                send(HttpHelper.sendInfo("Команда поставлена в очередь", id));

            } else if (key.equals("FIND") || key.equals("POWEROFF") || key.equals("RESET") || key.equals("CR")) {
                // Action keys end with a bare "*". Example: "ID*123*FIND*".
                sb.append("*");
                HttpHelper.sendCommand(Receivers.getInstance().getReceiver("UmkaWatch"),
                        HttpHelper.prepareCommand(sb.toString()));
                send(HttpHelper.sendInfo("Команда поставлена в очередь", id));
            } else if (key.contains("cleanPHB")) {
                for (int i = 4; i > 0; i--) {
                    StringBuilder sbClean = new StringBuilder();
                    sbClean.append("ID*").append(result.get("umka").getAsString()).append("*").append("PHB");
                    if (i != 1) {
                        sbClean.append(i);
                    }
                    sbClean.append(",,");
                    HttpHelper.sendCommand(Receivers.getInstance().getReceiver("UmkaWatch"),
                            HttpHelper.prepareCommand(sbClean.toString()));
                }
                send(HttpHelper.sendInfo("Команда очистки телефонной книги поставлена в очередь", id));
            } else if (key.contains("PHB")) {
                sb.append(",");
                if (HttpHelper.checkPhoneNumber(result.get("phone").getAsString())
                        || result.get("phone").getAsString().equals("")) {
                    sb.append(result.get("phone").getAsString()).append(",").append(result.get("name").getAsString());
                    HttpHelper.sendCommand(Receivers.getInstance().getReceiver("UmkaWatch"),
                            HttpHelper.prepareCommand(sb.toString()));
                    send(HttpHelper.sendInfo("Команда поставлена в очередь", id));
                } else {
                    send(HttpHelper.sendError("Неверный формат номера телефона", id));
                }
            } else if (key.equals("NAME") || key.equals("PROFILE")) {
                sb.append(",").append(result.get("value").getAsString());
                HttpHelper.sendCommand(Receivers.getInstance().getReceiver("UmkaWatch"),
                        HttpHelper.prepareCommand(sb.toString()));
                send(HttpHelper.sendInfo("Команда поставлена в очередь", id));
            } else if (key.equals("LZ")) {
                sb.append(",").append(result.get("lang").getAsString())
                        .append(",").append(result.get("timeZone").getAsInt());
                HttpHelper.sendCommand(Receivers.getInstance().getReceiver("UmkaWatch"),
                        HttpHelper.prepareCommand(sb.toString()));
                send(HttpHelper.sendInfo("Команда поставлена в очередь", id));
            } else {
                // остальные ключи принимают номер телефона (или пустое значение)
                if (HttpHelper.checkPhoneNumber(result.get("value").getAsString())
                        || result.get("value").getAsString().equals("")) {
                    sb.append(",").append(result.get("value").getAsString());
                    HttpHelper.sendCommand(Receivers.getInstance().getReceiver("UmkaWatch"),
                            HttpHelper.prepareCommand(sb.toString()));
                    send(HttpHelper.sendInfo("Команда поставлена в очередь", id));
                } else {
                    send(HttpHelper.sendError("Неверный формат номера телефона", id));
                }
            }
        } catch (Exception ex) {
            Log.log("Websocket", "WEBSocket sending umka messages exception").error(ex, ex);
            send(HttpHelper.sendError("Ошибка обновления параметров умки", id));
        }
    }

    /**
     * Object creation is refused for every user with an access-denied error.
     */
    private void createObject(IResponsible user, JsonObject result, String id) {
        send(HttpHelper.sendError("Отказано в доступе", id));
    }

    /**
     * Self-guard users only; without a nested alarm object nothing is sent. A device of the object
     * still in Alarm status blocks the cancel before the ownership check runs. Each active alarm
     * is cancelled separately and answered with done or an error, so an object with no active
     * alarm gets no reply and one with two alarms gets two.
     */
    private void cancelAlarm(IResponsible user, JsonObject result, String id) throws Exception {
        if (user.isSelfGuard()) {
            if (result.has("alarm")) {
                result = result.get("alarm").getAsJsonObject();
                GuardObject object = (GuardObject) GuardFactory.getInstance().getObject(result.get("objectID").getAsLong());
                // Запрет отмены тревоги, если есть прибор на тревоге на объекте. 
                for (Long deviceID : object.getDeviceList()) {
                    if (((Device) GuardFactory.getInstance().getDevice(deviceID)).getAlarmStatus().equals(AlarmStatus.Alarm)) {
                        send(HttpHelper.sendError(" Невозможно отменить тревогу. Один из приборов объекта находится в тревоге.", id));
                        return;
                    }
                }
                if (user.getObjects().contains(object.getId())) {
                    for (IAlarm alarm : Alarm.findActiveByObjectID(object.getId())) {
                        // cancel returns the generated envelope, which is handed to
                        // WebSocketFactory.addEnvelope; a null result is reported as the alarm not
                        // being cancelled.
                        IEnvelope env = ((Alarm) alarm).cancel(user);
                        if (env != null) {
                            Log.log("Websocket", "websocket").debug("Generated envelope: " + env.toString());
                            WebSocketFactory.getInstance().addEnvelope(env);
                            send(HttpHelper.sendDone(id));
                        } else {
                            send(HttpHelper.sendError("Тревога не отбита", id));
                        }
                    }
                } else {
                    Log.log("Websocket", "websocket").warn("Object id= " + object.getId() + " not owned by user " + user.getLogin());
                    send(HttpHelper.sendError("Отказано в доступе. Объект не принадлежит пользователю", id));
                }
            }
        } else {
            send(HttpHelper.sendError("Отказано в доступе", id));
        }
    }
// -----------------------------------------------------------------------------------------
// Часть отвечающая за переподвязку

    private void bindDevice(IResponsible user, JsonObject result, String id) throws Exception {
        // Self-guard users only, and the target objectID must be in the user's list. An existing
        // device must also have all of its objects in that list before rebindDevice moves it.
        if (user.isSelfGuard()) {
            long objectID = result.get("objectID").getAsLong();
            if (!user.getObjects().contains(objectID)) {
                Log.log("Websocket", "websocket").warn("Object id= " + objectID + " not owned by user " + user.getLogin());
                send(HttpHelper.sendError("Отказано в доступе. Объект не принадлежит пользователю", id));
            } else if (result.get("deviceID").getAsLong() == -1L) {
                editDevice(user, result, id);
            } else {
                IDevice device = GuardFactory.getInstance().getDevice(result.get("deviceID").getAsLong());
                if (!user.getObjects().containsAll(device.getObjects())) {
                    Log.log("Websocket", "websocket").warn("Device id= " + result.get("deviceID").getAsLong() + " not owned by user " + user.getLogin());
                    send(HttpHelper.sendError("Отказано в доступе", id));
                } else {
                    rebindDevice(device, objectID, user.getId(), id);
                }
            }
        } else {
            send(HttpHelper.sendError("Отказано в доступе", id));
        }
    }

    /**
     * Accepts only action "authorization" with a token. The token must be known to
     * WebSocketFactory and belong to a responsible with customer-account access or self-guard. Any
     * other frame from an unauthorized session gets a negative reply and the connection is
     * dropped.
     */
    private void checkAuthorization(String action, JsonObject result, String id) throws IOException {
        if (action.equals("authorization") && result.has("token") && result.get("token") != null) {
            String token = result.get("token").getAsString();
            if (WebSocketFactory.getInstance().getTokens().containsKey(token)
                    && (
                    WebSocketFactory.getInstance().getTokens().get(token).isAccessCustomeraccount()
                    || WebSocketFactory.getInstance().getTokens().get(token).isSelfGuard())) {
                // The session is mapped to the responsible first; then a fresh SessionData
                // carrying the self-guard flag and the token is stored. refreshTokenTime later
                // reads that token on every request and on close.
                WebSocketFactory.getInstance().getSessionUsers().put(session, WebSocketFactory.getInstance().getTokens().get(token));
                SessionData data = new SessionData();
                if (WebSocketFactory.getInstance().getTokens().get(token).isSelfGuard()) {
                    data.setFlagSelfGuard(true);
                } else {
                    data.setFlagSelfGuard(false); 
                }
                WebSocketFactory.getInstance().getSessionData().put(session, data);
                WebSocketFactory.getInstance().getSessionData().get(session).setToken(token);
                send(HttpHelper.sendLogin(true, id));
            } else {
                send(HttpHelper.sendLogin(false, id));
                disconnect();
            }
        } else {
            send(HttpHelper.sendError("Не удалось подключиться", id));
            disconnect();
        }
    }

    private void sendAlarmButtons(IResponsible user, String id) {
        try {
            send(HttpHelper.sendAlarmButtons(user, id));
        } catch (Exception ex) {
            Log.log("Websocket", "WEBSocket sending alarmbuttons message exception").error(ex, ex);
            send(HttpHelper.sendError("Ошибка отправки тревожных кнопок", id));
        }
    }

    /**
     * Only customName can change, and access depends on the section's object being in the user's
     * list. After update, the section is read again from GuardFactory and pushed asynchronously to
     * every logged-in session whose user has that object, this one included. done is sent after
     * that.
     */
    private void editSection(IResponsible user, JsonObject result, String id) {
        try {
            result = result.get("section").getAsJsonObject();
            ISection section = GuardFactory.getInstance().getSection(result.get("sectionID").getAsLong());
            if (user.getObjects().contains(section.getObjectID())) {
                section.setCustomName(result.get("customName").getAsString());
                ((Section) section).update();
                for (Session s : WebSocketFactory.getInstance().getSessions()) {
                    if (WebSocketFactory.getInstance().getSessionUsers().containsKey(s)
                            && WebSocketFactory.getInstance().getSessionUsers().get(s).getObjects().contains(section.getObjectID())) {
                        s.getRemote().sendStringByFuture(HttpHelper.sendSection(GuardFactory.getInstance().getSection(section.getId())));
                    }
                }
                send(HttpHelper.sendDone(id));
            } else {
                send(HttpHelper.sendError("Отказано в доступе", id));
            }
        } catch (Exception ex) {
            Log.log("Websocket", "WEBSocket update section message exception").error(ex, ex);
            send(HttpHelper.sendError("Ошибка сохранения раздела", id));
        }
    }

    /**
     * Creating or editing responsibles is refused for every user; the try only wraps the refusal.
     */
    private void editResponsible(IResponsible user, JsonObject result, String id) {
        try {
            send(HttpHelper.sendError("Отказано в доступе", id));
        } catch (Exception ex) {
            Log.log("Websocket", "WEBSocket create responsible exception").error(ex, ex);
            send(HttpHelper.sendError("Ошибка создания пользователя", id));
        }
    }

    /**
     * Sends the other responsibles on the user's contract. The list is copied first, so removing
     * the user leaves the contract's own list untouched. The user is matched by ID; if no match is
     * found, toRemove stays null and remove(null) removes a null element only if one is present.
     */
    private void sendResponsibles(IResponsible user, String id) {
        try {
            List<IResponsible> responsibles = new ArrayList<>();
            responsibles.addAll(GuardFactory.getInstance().getContract(user).getResponsibles());
            IResponsible toRemove = null;
            for (IResponsible rsp : responsibles) {
                if (rsp.getId() == user.getId()) {
                    toRemove = rsp;
                    break;
                }
            }
            responsibles.remove(toRemove);
            send(HttpHelper.sendResponsibles(responsibles, id));
        } catch (Exception ex) {
            Log.log("Websocket", "WEBSocket sending contract message exception").error(ex, ex);
            send(HttpHelper.sendError("Ошибка отправки договора", id));
        }
    }

    /**
     * Deleting responsibles is refused for every user.
     */
    private void deleteResponsible(IResponsible user, JsonObject result, String id) {
        send(HttpHelper.sendError("Отказано в доступе", id));
    }

    /**
     * Opens a temporary UDP listener, registers a port handler whose reactor reprograms and binds
     * the first device that reports on it, then blocks the calling thread until the handler list
     * empties or the wait expires. After a further one-minute pause, it stops the listener and
     * removes the port from the watcher.
     */
    private void editDevice(IResponsible user, JsonObject result, String id) throws Exception {
        // The search starts at 12000 but increments before the first check, so 12001 is the first
        // port tried. Ports already in NetFactory's listener map are skipped, and a port whose
        // listener fails to open is logged before the next one is tried. The timeout of 300,000 ms
        // is 5 minutes.
        int port = 12000;
        int timeout = 300 * 1_000;  //5 minute
        long startTime = AtomTime.currentTime().getTime();
        boolean loaded = false;
        boolean success = true;
        UDPListener udp = null;
        IWatcher watcher = GuardFactory.getInstance().getWatcher(user.getWatcherId());
        // The loop has no upper bound on the port; it ends only once a listener opens.
        while (!loaded) {
            port++;
            if (!NetFactory.getInstance().getUdpListeners().containsKey(port)) {
                try {
                    udp = new UDPListener(port);
                    // The chosen port is added to the watcher's port list and the watcher is
                    // updated. The port is removed again near the end of the method.
                    List<Integer> ports = watcher.getPorts();
                    ports.add(port);
                    watcher.setPorts(ports);
                    ((Watcher) watcher).update();
                    Log.log("Websocket", "receiver").debug("UDP Listener started on port " + port);
                    loaded = true;
                } catch (IOException ex) {
                    System.out.println(ex + " == > for port " + port);
                    Log.log("Websocket", "receiver").warn(ex, ex);
                }
            }
        }
        // обработчик события от нового прибора: смена адреса сервера, перезагрузка и подвязка
        IReactor<IEnvelope> reactor = new IReactor<IEnvelope>() {
            @Override
            public boolean handle(IEnvelope o) {
                try {
                    Device device = (Device) GuardFactory.getInstance().getDevice(o.getDeviceID());
                    Log.log("Websocket", "reactor handler").debug("ДЕВАЙС найден " + device.getIdent());
                    // Queued commands are cleared first, so older pending commands are not sent
                    // ahead of the address change and reboot.
                    device.getCommandQueue().clear();
                    // адрес сервера передаётся двумя командами: слоты 1-6 и 7-9
                    boolean isDone = device.sendCommandNowait(new CommandDescriptor(Command.Raw, sendDeviceToJupiter8(1, 7)));
                    if (isDone) {
                        isDone = device.sendCommandNowait(new CommandDescriptor(Command.Raw, sendDeviceToJupiter8(7, 10)));
                    }
                    if (!isDone) {
                        // Replies from the reactor carry an empty id; only the done from
                        // rebindDevice and the final reply of editDevice carry the request id.
                        send(HttpHelper.sendError("Не удалось передать команду", ""));
                    } else {
                        send(HttpHelper.sendInfo("Команда смены IP отправлена на прибор", ""));

                        isDone = device.sendCommandNowait(new CommandDescriptor(Command.Reboot));
                        if (!isDone) {
                            send(HttpHelper.sendError("Не удалось передать команду", ""));
                        } else {
                            send(HttpHelper.sendInfo("Команда перезагрузки отправлена на прибор", ""));
                            Log.log("Websocket", "reactor handler").debug("Добавил команды в стек " + device.getIdent());

                            // result, user and id are captured from editDevice's parameters, so
                            // the device is bound to the object named in the original request.
                            rebindDevice(device, result.get("objectID").getAsLong(), user.getId(), id);
                            Log.log("Websocket", "reactor handler").debug("Подвязал прибор " + device.getIdent());
                        }
                    }
                    // The reactor returns true even when a queue step failed and was reported. It
                    // returns false only when an exception was thrown.
                    return true;
                } catch (Exception ex) {
                    Log.log("Websocket", "reactor handler").warn(ex, ex);
                    send(HttpHelper.sendError("Произошла ошибка. Обратитесь к администратору сервера", ""));
                    return false;
                }
            }
        };
        // фильтр событий на ожидаемом порту
        EventFactory.getInstance().addPortHandler(port, timeout, user, new IReactor<IEnvelope>() {
            @Override
            public boolean handle(IEnvelope o) {
                if (o != null) {
                    Log.log("Websocket", "receiver").debug("true");
                    return true;
                } else {
                    Log.log("Websocket", "receiver").debug("false");
                    return false;
                }
            }
        }, reactor);
        try {
            // The client is told which port to point the device at, with an empty id; if this send
            // fails, it is logged and the wait still runs.
            send(HttpHelper.sendWaitingDevicePortInfo(port, ""));
        } catch (Exception ex) {
            Log.log("Websocket", "send port error").warn(ex, ex);
        }
        // Polls once a second until EventFactory's handler list for the port is empty. If it is
        // still non-empty 30 s after the timeout, 330 s after start, the loop clears it itself,
        // and only then does success turn false.
        while (!EventFactory.getInstance().getPortHandlers(port).isEmpty()) {
            if (AtomTime.currentTime().getTime() > startTime + timeout + 30 * 1_000) {
                Log.log("Websocket", "reactor handler").debug("Очистил по таймауту ");
                EventFactory.getInstance().getPortHandlers(port).clear();
                success = false;
            } else {
                Thread.sleep(1_000);
            }
        }
        try {
            // This pause comes on top of the wait, so the thread is held at least a minute even on
            // success, and about 6.5 minutes in the worst case.
            Thread.sleep(1_000 * 60);
        } catch(Exception e) {
        }
        udp.stop();
        List<Integer> ports = watcher.getPorts();
        // Integer.valueOf makes List.remove delete the port by value; a plain int would be taken
        // as an index.
        ports.remove(Integer.valueOf(port));
        watcher.setPorts(ports);
        ((Watcher) watcher).update();
        Log.log("Websocket", "receiver").debug("UDP Listener stopped on port " + port);
        // The final reply carries the original request id: done, or a connection-timeout error
        // when the loop above cleared the handlers.
        if (success) {
            send(HttpHelper.sendDone(id));
        } else {
            send(HttpHelper.sendError("Время подключения истекло", id));
        }
    }

    /**
     * Builds raw command text that writes the server address into the numbered slots from start to
     * end-1. The address comes from the setting server.cloud.address, with a built-in default.
     * Example: "a.b:99" becomes "a,b.99", and start 7, end 10 give "gs7-a,b.99 gs8-a,b.99
     * gs9-a,b.99 " with a trailing space.
     */
    private static String sendDeviceToJupiter8(int start, int end) {
        String addr = Settings.getInstance().get("server.cloud.address", "cloud-server.example:10244");
        // Dots are turned into commas before colons become dots; the other order would turn the
        // new dots into commas as well.
        addr = addr.replaceAll("\\.", ",");
        addr = addr.replaceAll("\\:", ".");
        StringBuilder str = new StringBuilder();
        for (int i = start; i < end; i++) {
            str.append("gs");
            str.append(i);
            str.append("-");
            str.append(addr);
            str.append(" ");
        }
        return str.toString();
    }

    /**
     * Sends the object's location track from the time of its single active alarm up to now. The
     * object is looked up before the ownership check, so an unknown ID gets "not found" even from
     * a non-owner. Zero or several active alarms give an error, and the method returns true only
     * after the track was sent. An SQLException propagates to onText.
     */
    private boolean sendTrack(IResponsible user, JsonObject track, String id) throws SQLException {
        long objectID = track.get("objectID").getAsLong();
        try {
            GuardObject object = (GuardObject) GuardFactory.getInstance().getObject(objectID);
            if (!user.getObjects().contains(objectID)) {
                send(HttpHelper.sendError("Объект не принадлежит пользователю", id));
                return false;
            }
            List<IAlarm> activeAlarms = Alarm.findActiveByObjectID(objectID);
            if (activeAlarms.isEmpty()) {
                send(HttpHelper.sendError("Нет активных тревог по объекту", id));
                return false;
            } else if (activeAlarms.size() > 1) {
                send(HttpHelper.sendError("Найдено более одной активной тревоги по объекту", id));
                return false;
            }
            // The track covers the interval from the alarm's time to the current time.
            List<Location> locations = object.readTrack(activeAlarms.get(0).getTime(), AtomTime.currentTime());
            send(HttpHelper.sendObjectLocation(user.getTimeZone(), objectID, locations, id));
        } catch (ObjectNotFoundException ex) {
            send(HttpHelper.sendError("Объект не найден", id));
            return false;
        }
        return true;
    }
}
