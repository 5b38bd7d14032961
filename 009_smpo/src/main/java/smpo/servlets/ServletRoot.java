/*
 * Handles administrative self-guard requests, and only callers in the root role get past the first
 * check. doPost reads one JSON line, picks a handler by a substring of the URI, and sends any
 * exception's text back as an error. The handlers save records, broadcast them, add them to
 * GuardFactory and refresh the user store. The self-guard watcher is found by its fixed name, and
 * the first registration creates it if it is missing.
 */
package smpo.servlets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kros.common.toolbox.Log;

import org.eclipse.jetty.util.B64Code;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;

import smpo.common.enums.ContractStatus;
import smpo.common.enums.Protocol;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.NetFactory;
import smpo.server.factory.Receivers;
import smpo.server.network.websocket.WebSocketFactory;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Contract;
import smpo.server.primitives.Customer;
import smpo.server.primitives.Device;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Responsible;
import smpo.server.primitives.Watcher;
import smpo.server.toolbox.HttpHelper;

public class ServletRoot extends HttpServlet{

    /**
     * One year in milliseconds: 365 × 24 × 3600 × 1000 = 31,536,000,000. The L suffixes keep the
     * product in long arithmetic, because it would overflow an int.
     */
    private static final long YEAR = 365L * 24L * 3600L * 1000L;


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (req.isUserInRole("root")){
            HttpHelper.sendError(resp, "OK");
        }else
            HttpHelper.sendError(resp, "Нет доступа");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try
        {
            if (req.isUserInRole("root")) {
                String requestURI = req.getRequestURI();
                JsonParser parser = new JsonParser();
                // Only the first line of the body is read, so the JSON must arrive on one line. A
                // body that parses to anything other than an object fails the cast and goes to the
                // catch below.
                String body = req.getReader().readLine();
                JsonObject json = (JsonObject)parser.parse(body);
                // Keywords are checked in the order written, so a URI that contains several of
                // them goes to the first match. getresponsibles and addtokens get the same
                // invalid-request reply as an unknown path.
                if (requestURI.contains("register")) {
                    registerResponsible(json, resp);
                } else if (requestURI.contains("binddevice")) {
                    bindDevice(json, resp);
                } else if (requestURI.contains("changepassword")) {
                    changePassword(json, resp);
                } else if (requestURI.contains("getresponsibles")) {
                    HttpHelper.sendError(resp, "Неверный запрос");
                } else if (requestURI.contains("addtokens"))
                    HttpHelper.sendError(resp, "Неверный запрос");
                else {
                    HttpHelper.sendError(resp, "Неверный запрос");
                }
            } else {
                HttpHelper.sendError(resp, "Нет доступа");
            }
        }
        catch (Exception ex)
        {
            // Not-found lookups and missing JSON fields from the handlers end up here too: the
            // error is logged and its toString text is returned.
            Log.log("smpo-Selfguard", "error").error(ex, ex);
            HttpHelper.sendError(resp, ex.toString());
        }
    }

    private void registerResponsible(JsonObject json, HttpServletResponse resp) throws Exception
    {
        Watcher watcher;
        try {
            watcher = (Watcher)GuardFactory.getInstance().getWatcherByName("Охранная организация Самоохраны");
        }
        catch (WatcherNotFoundException ex){
            watcher = createSelfguardWatcher();
        }
        // The password arrives Base64-encoded. It is decoded as UTF-8 and kept as its MD5 hash. If
        // the field is missing, get() returns null and this call throws.
        String password = Toolbox.getMD5(B64Code.decode(json.get("password").getAsString(), StandardCharsets.UTF_8));
        String login = json.get("login").getAsString();
        try {
            Responsible responsible = (Responsible)GuardFactory.getInstance().getResponsibleByLogin(login);
            // A login that already belongs to a self-guard responsible gets a JSON message instead
            // of an error, while a login used by anything else is refused.
            if (responsible.isSelfGuard()) {
                HttpHelper.sendJson(resp, new JsonPrimitive("Пользователь уже существует").toString());
            }
            else {
                HttpHelper.sendError(resp, "Регистрация пользователя невозможна. Данный логин уже используется");
            }
        }
        catch (ResponsibleNotFoundException ex) {
            // The new responsible is saved first, and its id then names the contract: id 42 gives
            // the number ДОЧ-42. If the watcher already has a contract with that number, it is
            // reused.
            Responsible responsible = new Responsible();
            responsible.setWatcherId(watcher.getWatcherId());
            responsible.update();
            Contract contract;
            try {
                contract = (Contract)watcher.getContract("ДОЧ-" + responsible.getId());
            }
            catch (ContractNotFoundException e) {
                contract = new Contract();
                contract.getCustomer().setTimeZone(watcher.getTimeZone());
                // A contract starting at time t ends at t + 31,536,000,000 ms.
                contract.setDateEnd(new Timestamp(AtomTime.currentTime().getTime() + YEAR));
                contract.setDateStart(AtomTime.currentTime());
                contract.setSelfGuard(true);
                contract.setStatus(ContractStatus.Active);
                contract.setWatcherId(watcher.getId());
                contract.setNumber("ДОЧ-" + responsible.getId());
                contract.setExecutorID(watcher.getId());
                ICustomer cust = contract.getCustomer();
                cust.setName("Customer of ДОЧ-" + responsible.getId());
                cust.setWatcherId(watcher.getWatcherId());
                ((Customer)cust).update();
                // The customer is saved before its id is copied onto the contract, and the
                // contract is saved only once that link is set.
                contract.setCustomerID(cust.getId());
                contract.setCustomer(cust);
                contract.update();
                BroadcastFactory.getInstance().broadcast(cust);
                GuardFactory.getInstance().addContract(contract);
                NetFactory.getInstance().refreshUserStore();
            }
            // The responsible is saved a second time with the contract id, login, hash and
            // self-guard flag. It is then broadcast and registered so that refreshResponsibles and
            // the user store can see it.
            responsible.getContracts().add(contract.getId());
            responsible.setTimeZone(watcher.getTimeZone());
            responsible.setLogin(login);
            responsible.setMd5Password(password);
            responsible.setSelfGuard(true);
            responsible.setName("Самоохрана: " + responsible.getId());
            responsible.update();
            BroadcastFactory.getInstance().broadcast(responsible);
            GuardFactory.getInstance().addResponsible(responsible);
            contract.refreshResponsibles();
            NetFactory.getInstance().refreshUserStore();
           HttpHelper.sendJson(resp, Toolbox.createJsonPacket(watcher.getTimeZone(), contract.getNumber()));
        }
    }

    /**
     * The responsible lookup throws if the login is unknown, and that error reaches doPost.
     */
    private void bindDevice(JsonObject json, HttpServletResponse resp) throws Exception
    {
        IResponsible responsible = GuardFactory.getInstance().getResponsibleByLogin(json.get("responsible").getAsString());
        // The lookup key is a UDP channel of type UdpPK4Jupiter carrying id6, sn6, the default key
        // cipher and the responsible's watcher id. The same channel creates the device if nothing
        // matches it.
        IChannel channel = new Channel("UdpPK4Jupiter")
                .setParameter("id6", Long.valueOf(json.get("id6").getAsLong()))
                .setParameter("sn6", Long.valueOf(json.get("sn6").getAsLong()))
                .setParameter("keyCipher", Toolbox.defaultKeyCipher())
                .setParameter("watcherID", responsible.getWatcherId())
                .setParameter("protocol", Protocol.UDP);
        IDevice device;
        try {
            device = GuardFactory.getInstance().getDevice(channel);
        }
        catch (DeviceNotFoundException ex)
        {
            device = null;
        }

        // An unknown device is created, and a known one is rebound only if it belongs to no
        // object. A device that is already on an object is refused.
        if (device == null) {
            device = GuardFactory.getInstance().createDevice(channel);
            updateDevice(device, json, responsible.getId(), resp);
        } else if (device.getObjects().isEmpty()) {
            updateDevice(device, json, responsible.getId(), resp);
        } else {
            HttpHelper.sendError(resp, "Добавление прибора невозможно. Прибор прикреплён к объекту.");
        }
    }

    private void updateDevice(IDevice device, JsonObject json, long responsibleID, HttpServletResponse resp) throws Exception
    {
        long objectID = json.get("objectID").getAsLong();

        for (ISection sec : device.getSections()) {
            sec.setObjectID(objectID);
        }
        // The engineer mode of each device already on the object is recorded before the new device
        // is added. The map is keyed by device id, so a device listed twice is processed once.
        Map<Long, Boolean> devs = new HashMap<>();
        GuardObject guardObject = (GuardObject)GuardFactory.getInstance().getObject(objectID);
        for (Long deviceId : guardObject.getDeviceList())
        {
            long devId = deviceId;
            IDevice dev = GuardFactory.getInstance().getDevice(devId);
            devs.put(Long.valueOf(devId), Boolean.valueOf(dev.isEngineerMode()));
        }

        guardObject.getDeviceList().add(Long.valueOf(device.getId()));
        guardObject.refreshSectionsList();
        guardObject.update();
        BroadcastFactory.getInstance().broadcast(guardObject);
        devs.put(device.getId(), Boolean.valueOf(device.isEngineerMode()));

        // Each device's condition is recalculated and persisted. A device not in engineer mode is
        // broadcast with the ignore flag set, and after the broadcast the flag is cleared on any
        // device that has it.
        for (Map.Entry<Long, Boolean> e : devs.entrySet())
        {
            IDevice dev = GuardFactory.getInstance().getDevice(e.getKey().longValue());
            dev.calcCondition();

            ((Device)dev).updateCondition();
            if (!e.getValue().booleanValue())
                dev.setEngineerIgnore(true);
            BroadcastFactory.getInstance().broadcast(dev);
            if (dev.isEngineerIgnore())
                dev.setEngineerIgnore(false);
        }

        device.setBarCode(json.get("barcode").getAsString());
        ((Device)device).update();
        try {
            // Push fresh objects, devices and events to the responsible's open web socket sessions
            for (Session session : WebSocketFactory.getInstance().getSessions())
            {
                if (WebSocketFactory.getInstance().getSessionUsers().get(session).getId() == responsibleID)
                {
                    RemoteEndpoint remote = session.getRemote();
                    remote.sendString(HttpHelper.sendObjects(WebSocketFactory.getInstance().getSessionUsers().get(session), ""));
                    remote.sendString(HttpHelper.sendDevices(WebSocketFactory.getInstance().getSessionUsers().get(session), ""));
                    remote.sendString(HttpHelper.sendEvents(WebSocketFactory.getInstance().getSessionUsers().get(session), 100, -1L, -1L, null, null, ""));
                }
            }
        }
        catch (Exception ex) {
            Log.log("smpo-Selfguard", "SelfGuard sending data update exception").error(ex, ex);
        }
        // OK is sent even if the session push failed, because that failure was only logged.
        HttpHelper.sendJson(resp, new JsonPrimitive("OK").toString());
    }

    /**
     * The password field goes to setMd5Password exactly as received, without the decoding and
     * hashing done at registration.
     */
    private void changePassword(JsonObject json, HttpServletResponse resp) throws ResponsibleNotFoundException, SQLException, IOException, WatcherNotFoundException
    {
        Responsible responsible = (Responsible)GuardFactory.getInstance().getResponsibleByLogin(json.get("login").getAsString());
        // Only responsibles whose watcher id equals the id of the watcher with the fixed
        // self-guard name qualify. If that watcher is missing, WatcherNotFoundException reaches
        // doPost.
        if ((responsible != null) && (responsible.getWatcherId() == GuardFactory.getInstance().getWatcherByName("Охранная организация Самоохраны").getId())) {
            responsible.setMd5Password(json.get("password").getAsString());
            responsible.update();
            NetFactory.getInstance().refreshUserStore();

            HttpHelper.sendJson(resp, new JsonPrimitive("OK").toString());
        }
        else {
            HttpHelper.sendError(resp, "Ошибка смены пароля");
        }
    }

    /**
     * The watcher is saved and its ports updated before the super user is set up and it joins
     * GuardFactory. The auto receivers are restarted last.
     */
    private Watcher createSelfguardWatcher()
            throws Exception
    {
        Watcher watcher = new Watcher().initParameters();
        watcher.setName("Охранная организация Самоохраны");
        watcher.setTemporary(false);
        watcher.update();
        watcher.updatePorts();

        ServletOldServer.initiateSuperUser(watcher);
        GuardFactory.getInstance().addWatcher(watcher);

        Receivers.getInstance().restartAutoReceivers();
        return watcher;
    }
}
