/*
 * Serves an HTTP reception channel for one watcher per request and sends commands back out over
 * HTTP. receive takes the watcher id from the username and the token from the password, then
 * branches on the HTTP method. POST, PUT and PATCH bodies are parsed as JSON and passed to
 * handleAction, which does one of three things: it turns an event message into an Envelope for
 * EventFactory, it creates or updates a guard object with its device, sections, zones, contract
 * and trusted persons, or it stores a callback configuration. DELETE removes an object together
 * with its devices and contract. GET returns the configuration, the caller's object numbers, or
 * one object as JSON. Settings for each token live in the shared context map under "config",
 * through setConfig and getConfig. wakeUp and makeMessage read the "commands" entry to deliver
 * queued device commands, so a configuration POST must come before event messages are accepted and
 * before any command is sent.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kros.common.toolbox.ESOP;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.enums.ContractStatus;
import smpo.common.enums.Event;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.Protocol;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IConnector;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IWatcher;
import smpo.common.network.HttpConnector;
import smpo.common.primitives.Address;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.primitives.Location;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Contract;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.ObjectPhone;
import smpo.server.primitives.Responsible;
import smpo.server.primitives.ResponsiblePhone;
import smpo.server.primitives.Section;
import smpo.server.primitives.Sensor;
import smpo.server.prototypes.RCPrototype;
import smpo.server.toolbox.HttpHelper;

/**
 * <p>
 * The reception center plugin uarm
 * </p>
 */
public class RCUarm extends RCPrototype {

    /**
     * Log category for every log call in this class. The constructor assigns it again after name
     * is set, so the logs carry that name.
     */
    private String logName = "rc-" + name;

    /**
     * Fills in the plugin metadata read by the prototype: HTTP protocol without SSL, channel type
     * UARM, and a single listening port, 9900.
     */
    public RCUarm() {
        name = "Uarm";
        protocol = Protocol.HTTP;
        description = "Унифицированный АРМ";
        version = "2.5";
        ssl = false;
        channelType = ChannelType.UARM;
        auto = true;
        protect = false;
        ports = new int[]{9900};
        // Assigned again here because the field initializer above ran before name was set two
        // lines earlier.
        logName = "rc-" + name;
    }

    /**
     * Handles one HTTP request. Every path returns true, so failures reach the client only as
     * error text written through HttpHelper.sendError, or they appear in the log alone.
     */
    @Override
    public boolean receive(IConnector c, String username, String password, Map<String, Object> context) {

        HttpConnector connector = (HttpConnector) c;
        HttpServletRequest req = connector.getReq();
        HttpServletResponse resp = connector.getResp();
        // The password acts as the token. It keys the stored configuration and is written into
        // each device channel as "source", which is how makeMessage later finds the right callback
        // address.
        String token = password;
        // Every log line from this request is tagged with the remote address and the token.
        String logContext = connector.getAddressString() + ":" + token;
        IWatcher w = null;

        try {

            // The watcher id is the username text before the first dot. For example, "42.x" gives
            // 42. A prefix that is not a number throws here, and the outer catch only logs it, so
            // no response body is written.
            long watcherID = Long.parseLong((username.split("\\."))[0]);
            w = GuardFactory.getInstance().getWatcher(watcherID);

            String method = req.getMethod();
            // The path info serves as the action. handleAction matches it by substring, not by
            // exact value.
            String action = req.getPathInfo();

            if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
                try {
                    // The body is read in 4096-byte chunks, and only the bytes actually read are
                    // appended. For example, a 5000-byte body is read as 4096 bytes and then 904
                    // bytes.
                    byte[] data = new byte[0];
                    byte[] arr = new byte[4096];
                    int available;
                    while ((available = req.getInputStream().read(arr)) != -1) {
                        data = Toolbox.append(data, Arrays.copyOf(arr, available));
                    }
                    // An empty body is rejected before parsing, because parsing nothing yields no
                    // JSON object to work with.
                    if (data.length == 0) {
                        HttpHelper.sendError(resp, "Empty body");
                        return true;
                    }

                    String s = new String(data, Charset.forName("UTF-8"));
                    Log.log(logName, logContext).info("Body request " + s);
                    // The body must be a JSON object at the top level. Malformed text raises
                    // JsonSyntaxException, which is answered with "Bad json syntax". A valid array
                    // or primitive makes getAsJsonObject throw IllegalStateException, which
                    // reaches the generic catch below.
                    JsonObject jobject = new JsonParser().parse(s).getAsJsonObject();

                    // Exceptions thrown out of handleAction are mapped by the catch clauses below
                    // to client error texts.
                    handleAction(action, method, jobject, resp, w, token, context);

                } catch (IOException ex) {
                    // Each catch logs the exception and sends an error text that matches its type.
                    // An IOException raised while sending that error is swallowed, so the request
                    // still ends normally.
                    try {
                        Log.log(logName, logContext).error(ex, ex);
                        HttpHelper.sendError(resp, "something wrong");
                        Log.log(logName, logContext).error("something wrong");
                    } catch (IOException ex1) {
                    }
                } catch (JsonSyntaxException e) {
                    try {
                        Log.log(logName, logContext).error(e, e);
                        HttpHelper.sendError(resp, "Bad json syntax");
                        Log.log(logName, logContext).error("Bad syntax json");
                        return true;
                    } catch (IOException ex1) {

                    }
                } catch (SQLException ex) {
                    try {
                        Log.log(logName, logContext).error(ex, ex);
                        HttpHelper.sendError(resp, "Database error");
                    } catch (IOException ex1) {
                    }
                } catch (ObjectNotFoundException ex) {
                    try {
                        Log.log(logName, logContext).error(ex, ex);
                        HttpHelper.sendError(resp, "Object not found");
                        Log.log(logName, logContext).error("Object not found");
                        return true;
                    } catch (IOException ex1) {
                    }
                } catch (SectionNotFoundException ex1) {
                    try {
                        Log.log(logName, logContext).error(ex1, ex1);
                        HttpHelper.sendError(resp, "Section not found");
                        Log.log(logName, logContext).error("Section not found");
                        return true;
                    } catch (IOException ex) {
                    }
                } catch (TableNotFoundException | ConvertNotFoundException ex) {
                    // Missing-table and missing-converter failures are reported to the client as a
                    // generic internal error rather than described.
                    try {
                        Log.log(logName, logContext).error(ex, ex);
                        HttpHelper.sendError(resp, "internal server error, contact the developer");
                        Log.log(logName, logContext).error("internal server error, contact the developer");
                    } catch (IOException ex1) {
                    }
                } catch (Exception ex) {
                    // Any other failure is only logged and no response is written. This covers a
                    // non-numeric event message, a missing watcher, or a bad enum name in
                    // "additional".
                    Log.log(logName, logContext).error(ex, ex);
                }

            }

            // The method checks are mutually exclusive, so after the body branch above nothing
            // else runs for POST, PUT or PATCH.
            if (method.equals("DELETE")) {
                String pathInfo = req.getPathInfo();
                // The object number is whatever follows the fixed prefix. For example,
                // "/uarm/objects/1001" gives "1001". A path no longer than the prefix throws, and
                // id stays empty for the lookup.
                if (pathInfo.contains("/uarm/objects")) {
                    String id = "";
                    try {
                        id = pathInfo.substring("/uarm/objects/".length());
                    } catch (StringIndexOutOfBoundsException ex) {
                        Log.log(logName, logContext).error(ex, ex);
                    }
                    try {

                        // Objects are looked up by number within the requesting watcher. Deletion
                        // runs in this order: devices first, then the contract, then the object.
                        // Failures are only logged, and no response body is written for DELETE.
                        IGuardObject o = w.getObject(id);
                        IContract cnt = null;
                        try {
                            // A missing contract is allowed; the object and its devices are still
                            // removed.
                            cnt = GuardFactory.getInstance().getContract(o.getContractId());
                        } catch (ContractNotFoundException ex) {
                            // object without a contract
                        }
                        // Devices are resolved into a set first and removed afterwards, so the
                        // object's device list is not walked while removals are happening.
                        Set<IDevice> toDelete = new HashSet<>();
                        for (Long l : o.getDeviceList()) {
                            long deviceID = l;
                            IDevice dev = GuardFactory.getInstance().getDevice(deviceID);
                            toDelete.add(dev);
                        }
                        for (IDevice dev : toDelete) {
                            GuardFactory.getInstance().removeDevice(dev);
                        }
                        if (cnt != null) {
                            GuardFactory.getInstance().removeContract(cnt);
                        }
                        GuardFactory.getInstance().removeObject(o);

                    } catch (ObjectNotFoundException | SQLException ex) {
                        Log.log(logName, logContext).error(ex, ex);
                    }
                }

            }

            if (method.equals("GET")) {
                String pathInfo = req.getPathInfo();
                // Among GET paths outside "/uarm/objects", only "/uarm/configuration" produces a
                // body. Any other path returns with nothing written.
                if (!pathInfo.contains("/uarm/objects")) {
                    if (pathInfo.contains("/uarm/configuration")) {
                        JsonObject configurationCallbacks = new JsonObject();
                        // When either uri or commands is unset for this token, a disabled
                        // configuration with empty strings is returned. Otherwise the three stored
                        // values are returned with enabled set to true. from_api is false in both
                        // cases.
                        if (getConfig("uri", token, context) == null || getConfig("commands", token, context) == null) {

                            configurationCallbacks.addProperty("uri", "");
                            configurationCallbacks.addProperty("commands", "");
                            configurationCallbacks.addProperty("format", "");
                            configurationCallbacks.addProperty("enabled", false);
                            configurationCallbacks.addProperty("from_api", false);

                        } else {
                            configurationCallbacks.addProperty("uri", (String) getConfig("uri", token, context));
                            configurationCallbacks.addProperty("commands", (String) getConfig("commands", token, context));
                            configurationCallbacks.addProperty("format", (String) getConfig("format", token, context));
                            configurationCallbacks.addProperty("enabled", true);
                            configurationCallbacks.addProperty("from_api", false);

                        }
                        HttpHelper.sendJsonSpecialForUarm(resp, configurationCallbacks.toString(), 200);
                    }
                    return true;
                }
                String id = "";

                try {
                    // "/uarm/objects/" gives an empty id, and so does a path that is too short.
                    // Both lead to the object list below rather than to a single object.
                    id = pathInfo.substring("/uarm/objects/".length());
                } catch (StringIndexOutOfBoundsException e) {
                    // no object number in the path: the whole list is returned
                }
                // The list holds only the numbers of objects whose watcher id equals the caller's.
                // For example, it might be [{"number":"1001"},{"number":"1002"}].
                if (id.isEmpty()) {
                    JsonArray arrayObjects = new JsonArray();
                    GuardFactory.getInstance().getObjectList().stream().filter(object1 -> object1.getWatcherId() == watcherID).forEach((object1) -> {
                        JsonObject o = new JsonObject();
                        o.addProperty("number", object1.getNumber());
                        arrayObjects.add(o);
                    });
                    HttpHelper.sendJsonSpecialForUarm(resp, arrayObjects.toString(), 200);

                } else {
                    try {
                        // A found object is serialized by makeJsonObject. An unknown number is
                        // answered with an error naming that number.
                        GuardObject object = (GuardObject) w.getObject(id);
                        JsonObject makeJsonObject = makeJsonObject(object, w, context);
                        HttpHelper.sendJsonSpecialForUarm(resp, makeJsonObject.toString(), 200);
                    } catch (ObjectNotFoundException ex) {
                        try {
                            Log.log(logName, logContext).error(ex, ex);
                            HttpHelper.sendError(resp, "Object with number " + id + " not found");
                            Log.log(logName, logContext).error("Object with number " + id + " not found");
                        } catch (IOException ex1) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Catches failures outside the body branch, such as a bad username or a watcher that
            // cannot be found. These are logged with no response.
            Log.log(logName, logContext).error(ex, ex);
        }
        return true;
    }

    /**
     * Dispatches on substrings of the path. The three checks are independent, so a path containing
     * more than one keyword runs every matching branch in order: message, then objects, then
     * configuration.
     */
    @SuppressWarnings("UnusedAssignment")
    private void handleAction(String action, String method, JsonObject jObject, HttpServletResponse resp, IWatcher w, String token, Map<String, Object> context) throws IOException, SQLException, ObjectNotFoundException, SectionNotFoundException, TableNotFoundException, ConvertNotFoundException, NumberFormatException, UserNotFoundException, ReceiverNotFoundException, LicenseErrorException, WatcherNotFoundException {
        if (action.contains("message")) {

            // Events are refused until this token has posted a configuration with a commands
            // address. The client is asked to send that configuration first.
            if (getConfig("commands", token, context) == null) {
                HttpHelper.sendError(resp, "Waiting for configuration");
                Log.log(logName, token).warn("Target not defined for token: " + token + ", request handshake");
                return;
            }

            // time, object and message are mandatory. section and zone are optional and default to
            // 0, which means the event concerns the whole object.
            if (!jObject.has("time") || !jObject.has("object") || !jObject.has("message")) {
                HttpHelper.sendError(resp, "Not enough parameters");
                Log.log(logName, token).warn("Not enough parameters (time or object)");
                return;
            }

            String objectIN = jObject.get("object").getAsString();
            int section = jObject.has("section") ? jObject.get("section").getAsInt() : 0;
            int zone;
            zone = jObject.has("zone") ? jObject.get("zone").getAsInt() : 0;

            String message = jObject.get("message").getAsString();
            // message must be a decimal integer. It is converted through ESOP.fromEsop with 0 as
            // the second argument. Text that is not a number throws NumberFormatException out of
            // this method.
            int code = ESOP.fromEsop(Integer.parseInt(message), 0);
            Envelope envelope = null;
            // presetID defaults to 1 and is written into the shared context the first time it is
            // used. Later requests read it back through its string form, so one value serves every
            // request that shares the context.
            long presetID = 1L;
            if (context.containsKey("presetID")) {
                presetID = Long.parseLong(context.get("presetID") + "");
            } else {
                context.put("presetID", presetID);

            }

            // Code 10307 keeps the original message on the envelope as four-digit uppercase hex
            // after a fixed prefix. For example, message "1130" is recorded as "046A".
            if (code == 10307) {
                envelope = new Envelope(presetID, code);
                envelope.setSourceMessage("Код ЕСОП " + String.format("%04X", Integer.parseInt(message)));

            } else if (code == Event.RESTORE.getCode() && (zone > 0 || section > 0)) {
                envelope = new Envelope(presetID, Event.ZONE_RESTORE.getCode());
            } else {
                if (code == Event.ZONE_RESTORE.getCode() && zone == 0 && section == 0) {
                    envelope = new Envelope(presetID, Event.RESTORE.getCode());
                } else {
                    envelope = new Envelope(presetID, code);
                }
            }

            // If the object has no devices, deviceID stays -1 and that value is still set on the
            // envelope. An unknown object number throws ObjectNotFoundException, which is answered
            // with "Object not found".
            long deviceID = -1L;
            long objectID = -1L;
            IGuardObject o = w.getObject(objectIN);
            objectID = o.getId();
            // only the first device of the object is used
            for (long id : o.getDeviceList()) {
                deviceID = id;
                break;
            }

            try {
                // Refreshes the device's last packet time and records the token as the channel's
                // source. A missing device or channel is only logged, and the event is still
                // dispatched.
                Device dev = (Device) GuardFactory.getInstance().getDevice(deviceID);
                dev.updateLastPacketTime(name, (AtomTime.currentTime()));
                IChannel c = dev.getChannel(name);
                c.setParameter("source", token);
                ((Channel) c).update();
            } catch (DeviceNotFoundException | ChannelNotFoundException ex) {
                Log.log(logName, objectIN).warn(ex, ex);
            }

            envelope.setDeviceID(deviceID);
            envelope.setObjectID(objectID);

            // The incoming time is in seconds and is multiplied by 1000 for the Timestamp. For
            // example, 1700000000 becomes 1700000000000 ms.
            envelope.setTime(new Timestamp(jObject.get("time").getAsLong() * 1000));
            envelope.setSection(section);
            envelope.setSensor(zone);
            // The envelope goes to EventFactory. On success nothing is written to the response for
            // a message.
            EventFactory.getInstance().handle(envelope);
        }

        // Creates or updates an object. createNewObject has already sent an error when "number" is
        // missing, so 201 is sent only when the number was present.
        if (action.contains("objects") && (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))) {
            createNewObject(jObject, resp, w, token);
            if (jObject.has("number")) {
                HttpHelper.sendJsonSpecialForUarm(resp, "", 201);
            }

        }

        // Configuration is accepted only by POST and always gets an empty 200 reply, even when
        // setConfiguration changes nothing.
        if (action.contains("configuration") && method.equals("POST")) {
            setConfiguration(jObject, token, context);
            HttpHelper.sendJsonSpecialForUarm(resp, "", 200);
        }
    }

    /**
     * Creates or updates the object named by "number", applying only the fields present in the
     * JSON. It then saves the object, builds or updates the contract, finds or creates the device
     * through a channel keyed by number, watcher and protocol, applies sections and zones,
     * persists everything and broadcasts device, object and contract.
     */
    private void createNewObject(JsonObject jObject, HttpServletResponse resp, IWatcher w, String token) throws SQLException, IOException, UserNotFoundException, ReceiverNotFoundException, LicenseErrorException, WatcherNotFoundException {

        IGuardObject object = null;

        if (!jObject.has("number")) {
            HttpHelper.sendError(resp, "Not enough parameters. 'number' is empty.");
            return;
        }

        String numberObject = jObject.get("number").getAsString();

        try {
            // An unknown number yields a fresh GuardObject carrying only that number; every other
            // field comes from the JSON below.
            object = w.getObject(numberObject);
        } catch (ObjectNotFoundException e) {
            object = new GuardObject();
            object.setNumber(numberObject);
        }

        boolean wasAlarm = false;
        if (object.getAlarmStatus() == AlarmStatus.Alarm) {
            wasAlarm = true;
        }

        if (jObject.has("name")) {
            String name = jObject.get("name").getAsString();
            object.setName(name);
        }
        // Incoming type ids are remapped: 1 to 8, 2 to 14, 3 to 9, and any other value to 8. For
        // example, 5 is stored as 8.
        if (jObject.has("type_id")) {
            int type_id = jObject.get("type_id").getAsInt();

            switch (type_id) {
                case 1:
                    type_id = 8;
                    break;
                case 2:
                    type_id = 14;
                    break;
                case 3:
                    type_id = 9;
                    break;
                default: {
                    type_id = 8;
                }
            }
            object.setTypeID(type_id);
        }
        // Each boolean flag selects the matching enum value. in_test is stored as the object's
        // blocked flag.
        if (jObject.has("in_guard")) {
            object.setGuardStatus(jObject.get("in_guard").getAsBoolean() ? GuardStatus.Guard : GuardStatus.NotGuard);
        }
        if (jObject.has("in_alert")) {
            object.setAlarmStatus(jObject.get("in_alert").getAsBoolean() ? AlarmStatus.Alarm : AlarmStatus.NotAlarm);
        }
        if (jObject.has("in_fault")) {
            object.setFaultStatus(jObject.get("in_fault").getAsBoolean() ? FaultStatus.Fault : FaultStatus.NotFault);
        }
        if (jObject.has("in_test")) {
            object.setBlocked(jObject.get("in_test").getAsBoolean());

        }
        if (jObject.has("description")) {
            object.setDescription(jObject.get("description").getAsString());

        }
        if (jObject.has("vulnerabilities")) {
            object.setDefenseless(jObject.get("vulnerabilities").getAsString());

        }
        // The address is rebuilt from city, street and house. The location changes only when both
        // latitude and longitude are present; otherwise the previous location is kept.
        if (jObject.has("address")) {

            JsonObject jaddress = jObject.get("address").getAsJsonObject();
            Address a = getAddress(jaddress);

            if (jaddress.has("latitude") && jaddress.has("longitude")) {
                Location location = new Location();
                location.setLatitude(jaddress.get("latitude").getAsDouble());
                location.setLongitude(jaddress.get("longitude").getAsDouble());
                object.setLocation(location);
            }
            object.setAddress(a);

        }
        // When "phones" is present, the whole phone list is replaced. Entries without a number are
        // skipped. The type defaults to 1, type 2 is stored as 4, and other values pass through,
        // so 3 stays 3.
        if (jObject.has("phones")) {
            List<IPhone> phones = new ArrayList<>();
            jObject.get("phones").getAsJsonArray().forEach(jo -> {

                JsonObject phone = jo.getAsJsonObject();
                if (phone.has("number")) {

                    String number = phone.get("number").getAsString();
                    int type = 1;
                    if (phone.has("type")) {
                        type = phone.get("type").getAsInt();
                    }
                    if (type == 2) {
                        type = 4;
                    }

                    String comment = "";
                    if (phone.has("comment")) {
                        comment = phone.get("comment").getAsString();
                    }
                    ObjectPhone p = new ObjectPhone();
                    p.setComment(comment);
                    p.setTypeID(type);
                    p.setPhone(number);

                    phones.add(p);
                }

            });
            object.setPhones(phones);

        }
        List<IResponsible> responsibles = new ArrayList<>();
        // Trusted persons replace the current responsibles only when the key is present. Entries
        // without a name are dropped.
        if (jObject.has("trusted_persons")) {

            JsonArray trusted_persons = jObject.get("trusted_persons").getAsJsonArray();

            for (JsonElement person : trusted_persons) {
                JsonObject personObject = person.getAsJsonObject();
                if (personObject.has("name")) {

                    String pName = personObject.get("name").getAsString();

                    Responsible r = null;
                    // A valid UUID in "number" selects the stored responsible, or a new one
                    // carrying that UUID if none is stored. An invalid UUID is ignored and the
                    // person is matched by name instead.
                    if (personObject.has("number")) {
                        try {
                            UUID uuid = UUID.fromString(personObject.get("number").getAsString());
                            try {
                                r = (Responsible) GuardFactory.getInstance().getResponsible(uuid);
                            } catch (ResponsibleNotFoundException ex) {
                                r = new Responsible();
                                r.setUuid(uuid);
                            }
                        } catch (Exception e) {
                            // not a valid UUID: the person is looked up by name below
                        }
                    }

                    // The name is matched against the toString text of the object's current
                    // responsibles. If nothing matches, a new Responsible is created.
                    if (r == null) {
                        for (IResponsible x : object.getResponsibles()) {
                            if (pName.equals(x.toString())) {
                                r = (Responsible) x;
                                break;
                            }
                        }
                    }

                    if (r == null) {
                        r = new Responsible();
                    }

                    // A name of four words is split into title, last name, name and surname. Three
                    // words give last name, name and surname. Any other count stores the whole
                    // text as the title; for example, "A B" becomes the title "A B".
                    String[] pParts = pName.split(" ");
                    if (pParts.length == 4) {
                        r.setTitle(pParts[0]);
                        r.setLastName(pParts[1]);
                        r.setName(pParts[2]);
                        r.setSurname(pParts[3]);
                    } else if (pParts.length == 3) {
                        r.setLastName(pParts[0]);
                        r.setName(pParts[1]);
                        r.setSurname(pParts[2]);
                    } else {
                        r.setTitle(pName);
                    }

                    // A person's phone is kept only when it has both type and comment, and number
                    // is then read without a check. Type 2 is stored as 4. Existing phones are
                    // replaced only when at least one entry passes.
                    JsonArray phones = personObject.has("phones") ? personObject.get("phones").getAsJsonArray() : new JsonArray();
                    List<IPhone> ph = new ArrayList<>();
                    phones.forEach(jo -> {
                        JsonObject phone = jo.getAsJsonObject();
                        if (phone.has("type") && phone.has("comment")) {

                            int type = phone.get("type").getAsInt();
                            if (type == 2) {
                                type = 4;
                            }

                            String number, comment;
                            number = phone.get("number").getAsString();
                            comment = phone.get("comment").getAsString();
                            ResponsiblePhone p = new ResponsiblePhone();
                            p.setComment(comment);
                            p.setTypeID(type);
                            p.setPhone(number);
                            ph.add(p);
                        }
                    });
                    if (!ph.isEmpty()) {
                        r.setPhones(ph);
                    }

                    if (personObject.has("address")) {
                        Address address = getAddress(personObject.get("address").getAsJsonObject());
                        r.setAddress(address);
                    }
                    responsibles.add(r);

                }

            }
            // The list is cleared and refilled, so responsibles missing from the request are
            // removed from the object.
            object.getResponsibles().clear();
            object.getResponsibles().addAll(responsibles);
        }

        // The object is saved here, before the sections below read object.getId() to link to it.
        object.setWatcherId(w.getId());

        ((GuardObject) object).update();

        Contract c = null;
        // A contract is handled only when it carries a number. The object's stored contract is
        // updated if one exists; otherwise a new Contract is used.
        if (jObject.has("contract")) {

            JsonObject cObject = jObject.get("contract").getAsJsonObject();
            if (cObject.has("number")) {
                c = new Contract();
                if (object.getContractId() != -1L) {
                    try {
                        c = (Contract) GuardFactory.getInstance().getContract(object.getContractId());
                    } catch (ContractNotFoundException ex) {
                        // no stored contract: a new one is created
                    }
                }
                // The customer's time zone follows the object's time zone.
                c.getCustomer().setTimeZone(object.getTimeZone());

                // Dates must be in yyyy-MM-dd form and are parsed in the JVM's default time zone.
                // A date that cannot be parsed is skipped and the previous value stays.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                if (cObject.has("signdate")) {
                    try {
                        String signdate = cObject.get("signdate").getAsString();
                        c.setDateStart(Timestamp.from(dateFormat.parse(signdate).toInstant()));
                    } catch (ParseException pe) {

                    }
                }
                // Status codes map as 0 to Closed, 1 to Active and 2 to Pause. A missing status
                // (-1) or any other value gives Unknown.
                int status = -1;
                if (cObject.has("status")) {
                    status = cObject.get("status").getAsInt();
                }
                if (cObject.has("enddate")) {
                    String enddate = cObject.get("enddate").getAsString();
                    try {
                        c.setDateEnd(Timestamp.from(dateFormat.parse(enddate).toInstant()));
                    } catch (ParseException pe) {

                    }

                }
                String payment = "";

                if (cObject.has("payment")) {
                    payment = cObject.get("payment").getAsString();
                }

                String number = cObject.get("number").getAsString();

                c.setNumber(number);

                ContractStatus s;
                switch (status) {
                    case 0:
                        s = ContractStatus.Closed;
                        break;
                    case 1:
                        s = ContractStatus.Active;
                        break;
                    case 2:
                        s = ContractStatus.Pause;
                        break;
                    default:
                        s = ContractStatus.Unknown;
                        break;
                }

                c.setStatus(s);
                // payment is parsed as a float when it is given. Text that is not a number throws
                // NumberFormatException out of this method.
                if (!payment.isEmpty()) {
                    c.setBalance(Float.parseFloat(payment));
                }
                // The contract's executor is the requesting watcher.
                c.setExecutorID(w.getId());

            }
        }

        Device dev = null;

        // The device is identified by a channel built from the object number, the watcher id and
        // the protocol, and it is created when no existing device matches. getKeyIdent exposes the
        // number as this channel's key.
        IChannel channel = new Channel(name).setParameter("number", numberObject).setParameter("watcherID", w.getId()).setParameter("protocol", protocol);
        try {
            dev = (Device) GuardFactory.getInstance().getDevice(channel);

        } catch (DeviceNotFoundException e) {
            dev = (Device) GuardFactory.getInstance().createDevice(channel);
            Log.log(logName, token).debug("New device created " + numberObject);
        }
        try {
            // Records the token as the channel source, as the message path does, so commands for
            // this device use this token's callback address.
            channel = dev.getChannel(name);
            channel.setParameter("source", token);
            ((Channel) channel).update();

        } catch (ChannelNotFoundException ex) {
            Log.log(logName, dev.getNumber()).warn(ex, ex);
        }
        // "additional" overwrites device flags in full. Each listed key is read without a check,
        // and the three status fields must name enum constants exactly, because Enum.valueOf is
        // used.
        if (jObject.has("additional")) {
            JsonObject additionalObject = jObject.get("additional").getAsJsonObject();
            dev.setGuardStatus(GuardStatus.valueOf(additionalObject.get("in_guard").getAsString()));
            dev.setAlarmStatus(AlarmStatus.valueOf(additionalObject.get("in_alert").getAsString()));
            dev.setFaultStatus(FaultStatus.valueOf(additionalObject.get("in_fault").getAsString()));
            dev.setBoxOpened(additionalObject.get("box_opened").getAsBoolean());
            dev.setLearnMode(additionalObject.get("learn_mode").getAsBoolean());
            dev.setReservedPower(additionalObject.get("reserved_power").getAsBoolean());
            dev.setReservedPowerAlarm(additionalObject.get("reserved_power_alarm").getAsBoolean());
            dev.setChanFault(additionalObject.get("chan_fault").getAsBoolean());
            dev.setReservedChannel(additionalObject.get("chan_reserved").getAsBoolean());
            dev.setNestFault(additionalObject.get("nest_fault").getAsBoolean());
            dev.setExtAlarm(additionalObject.get("ext_alarm").getAsBoolean());
            dev.setHot(additionalObject.get("hot").getAsBoolean());
            dev.setCold(additionalObject.get("cold").getAsBoolean());
            dev.setFault(additionalObject.get("fault").getAsBoolean());
            dev.setBlocked(additionalObject.get("blocked").getAsBoolean());
            dev.setSuspended(additionalObject.get("suspended").getAsBoolean());

        }
        // Sections are handled in two passes. The first creates or updates sections by index and
        // saves the device. The second reads each section's id and attaches zones to it.
        if (jObject.has("sections")) {
            JsonArray sectionsObject = jObject.get("sections").getAsJsonArray();
            for (JsonElement sec : sectionsObject) {

                JsonObject sObject = sec.getAsJsonObject();
                if (sObject.has("number")) {
                    Section s = null;

                    // The section number is its index on the device. Sections not found by that
                    // index are created and appended only after their fields are set.
                    int number = sObject.get("number").getAsInt();
                    boolean append = false;

                    try {
                        s = (Section) dev.getSectionByIndex(number);
                    } catch (SectionNotFoundException ex) {
                        s = new Section();
                        append = true;
                    }

                    s.setIndex(number);
                    // The JSON "name" is stored as the section description and "description" as
                    // the custom name. makeJsonObject writes them back the same way.
                    if (sObject.has("name")) {
                        s.setDescription(sObject.get("name").getAsString());

                    }
                    if (sObject.has("description")) {
                        s.setCustomName(sObject.get("description").getAsString());
                    }

                    s.setObjectID(object.getId());
                    s.setDeviceID(dev.getId());
                    if (sObject.has("in_guard")) {

                        s.setGuardStatus(sObject.get("in_guard").getAsBoolean() ? GuardStatus.Guard : GuardStatus.NotGuard);

                    }
                    if (sObject.has("in_alert")) {
                        s.setAlarmStatus(sObject.get("in_alert").getAsBoolean() ? AlarmStatus.Alarm : AlarmStatus.NotAlarm);

                    }
                    if (sObject.has("in_fault")) {
                        s.setFaultStatus(sObject.get("in_fault").getAsBoolean() ? FaultStatus.Fault : FaultStatus.NotFault);

                    }
                    // time_out is given in seconds and is stored as a delay in milliseconds. For
                    // example, 30 becomes 30000.
                    if (sObject.has("time_out")) {
                        s.setDelay(sObject.get("time_out").getAsLong() * 1000);
                    }
                    if (append) {
                        dev.addSection(s);
                    }

                }
            }
            // The device is saved and registered before the zone pass, which reads each section's
            // id.
            dev.update();
            GuardFactory.getInstance().addDevice(dev);

            for (JsonElement sec : sectionsObject) {

                JsonObject sObject = sec.getAsJsonObject();
                int numberSectionFromJson = sObject.get("number").getAsInt();
                // Each list holds at most one value. If the section cannot be found, its zones are
                // given section id -1 and index -1.
                List<Long> id = new ArrayList<>();
                List<Integer> indexs = new ArrayList<>();
                try {
                    indexs.add((dev.getSectionByIndex(numberSectionFromJson)).getIndex());
                    id.add((dev.getSectionByIndex(numberSectionFromJson)).getId());
                } catch (SectionNotFoundException ex) {
                    Log.log(logName, numberObject).warn(ex, ex);
                }

                if (sObject.has("zones")) {
                    JsonArray zones = sObject.get("zones").getAsJsonArray();

                    for (JsonElement z : zones) {
                        long idS = -1L;
                        int inx = -1;
                        if (!id.isEmpty() && !indexs.isEmpty()) {
                            idS = id.get(0);
                            inx = indexs.get(0);
                        }
                        JsonObject zoneObject = z.getAsJsonObject();
                        if (zoneObject.has("number")) {
                            int index = zoneObject.get("number").getAsInt();
                            Sensor sens = null;
                            boolean append = false;
                            try {
                                // Zones are looked up by index across the whole device, not within
                                // the section. A zone number is therefore unique per device.
                                sens = (Sensor) dev.getSensorByIndex(index);
                            } catch (SensorNotFoundException ex) {
                                sens = new Sensor();
                                append = true;
                            }
                            if (zoneObject.has("type")) {
                                int typeObject = zoneObject.get("type").getAsInt();
                                SensorType senstype;
                                // Type 1 becomes an entrance zone when time_in is above 0 and a
                                // security zone otherwise. 2 gives KTS, 3 gives control and 4
                                // gives fire T1. Any other value gives UNKNOWN.
                                switch (typeObject) {
                                    case 1: {
                                        if (zoneObject.has("time_in")) {
                                            if (zoneObject.get("time_in").getAsLong() > 0) {
                                                senstype = SensorType.TYPE_ENTRANCE;
                                            } else {
                                                senstype = SensorType.TYPE_SECURITY;
                                            }
                                        } else {
                                            senstype = SensorType.TYPE_SECURITY;
                                        }
                                        break;
                                    }
                                    case 2:
                                        senstype = SensorType.TYPE_KTS;
                                        break;
                                    case 3:
                                        senstype = SensorType.TYPE_CONTROL;
                                        break;
                                    case 4:
                                        senstype = SensorType.TYPE_FIRE_T1;
                                        break;
                                    default:
                                        senstype = SensorType.UNKNOWN;
                                }
                                sens.setType(senstype);
                            }
                            if (zoneObject.has("time_in")) {
                                // time_in is given in seconds and is stored as a delay in
                                // milliseconds.
                                sens.setDelay(zoneObject.get("time_in").getAsLong() * 1000);
                            }
                            if (zoneObject.has("name")) {
                                sens.setDescription(zoneObject.get("name").getAsString());
                            }

                            sens.setSectionID(idS);
                            sens.setSectionIndex(inx);
                            sens.setDeviceID(dev.getId());
                            sens.setIndex(index);
                            // The state starts as UNLOCK and later flags override earlier ones, so
                            // alert beats fault and fault beats guard. For example, in_guard and
                            // in_alert both true give ALERT.
                            sens.setState(SensorState.UNLOCK);
                            if (zoneObject.has("in_guard")) {
                                if (zoneObject.get("in_guard").getAsBoolean()) {
                                    sens.setState(SensorState.NORMA);
                                }
                            }
                            if (zoneObject.has("in_fault")) {
                                if (zoneObject.get("in_fault").getAsBoolean()) {
                                    sens.setState(SensorState.FAULT);
                                }
                            }

                            if (zoneObject.has("in_alert")) {
                                if (zoneObject.get("in_alert").getAsBoolean()) {
                                    sens.setState(SensorState.ALERT);
                                }
                            }
                            try {
                                // Each sensor is saved on its own. A database error is logged and
                                // the remaining zones are still processed.
                                sens.update();
                            } catch (SQLException ex) {
                                Log.log(logName, numberObject).error(ex, ex);
                            }
                            if (append) {
                                dev.addSensor(sens);
                            }

                        }
                    }
                }

            }
            dev.getSections().forEach((sec) -> {
                sec.getSensors();
            });
            // The device is saved and registered again so that the newly added sensors are
            // included.
            dev.update();
            GuardFactory.getInstance().addDevice(dev);

        }

        ((GuardObject) object).update();
        // The object is saved a second time and registered, after the device and sections were
        // linked to it.
        GuardFactory.getInstance().addObject(object);

        if (c != null) {

            // A new contract (id -1) is saved first so it has an id before the object is attached.
            // It is then saved again with the link.
            if (c.getId() == -1L) {
                c.update();

            }
            c.addObject(object);
            c.update();

            GuardFactory.getInstance().addContract(c);
        }
        // Device and object are always broadcast; the contract is broadcast only when the request
        // carried one.
        BroadcastFactory.getInstance().broadcast(dev);
        BroadcastFactory.getInstance().broadcast(object);
        if (c != null) {
            BroadcastFactory.getInstance().broadcast(c);
        }

    }

    /**
     * Copies city, street and house when present. Missing keys leave the fields of the new Address
     * unset.
     */
    private Address getAddress(JsonObject jaddress) {
        Address address = new Address();
        if (jaddress.has("city")) {
            address.setCity(jaddress.get("city").getAsString());
        }
        if (jaddress.has("street")) {
            address.setStreet(jaddress.get("street").getAsString());
        }
        if (jaddress.has("house")) {
            address.setHouse(jaddress.get("house").getAsString());
        }
        if (jaddress.has("city")) {
            address.setCity(jaddress.get("city").getAsString());
        }
        return address;
    }

    /**
     * Identifies a channel by its "number" parameter, which createNewObject sets to the object
     * number.
     */
    public Object getKeyIdent(IChannel channel) {
        return (channel.getParameter("number"));
    }

    /**
     * On each wake-up, every device with a Uarm channel not in fault sends at most one queued
     * command. Failures are logged per device, so one device cannot stop the others, and the
     * prototype's wakeUp then runs.
     */
    @Override
    public boolean wakeUp(Map<String, Object> context) {
        GuardFactory.getInstance().getDeviceList().forEach((IDevice dev) -> {
            try {

                IChannel c = dev.getChannel("Uarm");
                CommandDescriptor cmd;
                if (c.getFaultStatus() != FaultStatus.Fault) {

                    if ((cmd = dev.getCommandQueue().poll()) != null) {
                        makeMessage(cmd, dev, context);
                    }
                }

            } catch (ChannelNotFoundException e) {
                // devices without a Uarm channel are skipped
            } catch (Exception ex) {
                Log.log(logName, "wakeUp").error(ex, ex);
            }
        });
        return super.wakeUp(context);
    }

    /**
     * Posts one command to the callback address of the token stored on the device channel. The
     * descriptor's parameter is a section index, and 0 means every section. For example, "2" sends
     * only for section index 2, while null, empty text or "null" sends for all sections.
     */
    private void makeMessage(CommandDescriptor descriptor, IDevice target, Map<String, Object> context) throws Exception {

        String host = null;
        int numberActionSection = (descriptor.getParameter() == null || (descriptor.getParameter() + "").isEmpty() || "null".equals(descriptor.getParameter())) ? 0 : Integer.parseInt(descriptor.getParameter() + "");

        try {

            IChannel c = target.getChannel(name);
            // The token comes from the channel's "source", written by the last message or object
            // request for this device.
            String token = (String) c.getParameter("source");

            host = (String) getConfig("commands", token, context);

            // Without a commands address for that token nothing is sent, and only a warning is
            // logged.
            if (host != null) {

                for (ISection section : GuardFactory.getInstance().getSectionsByDevice(target.getId())) {

                    JsonObject object;
                    if (numberActionSection != 0) {
                        if (section.getIndex() != numberActionSection) {
                            continue;
                        }
                    }

                    try {
                        String numberForUarm = GuardFactory.getInstance().getObject(section.getObjectID()).getNumber();
                        // The "{number}" placeholder in the address is replaced by the number of
                        // the object that owns the section. For example, ".../objects/{number}"
                        // becomes ".../objects/1001".
                        host = getConfig("commands", token, context).toString().replace("{number}", numberForUarm);

                        object = new JsonObject();
                        // Commands map to codes: Arm 1057, GetCondition 1064, Disarm 1056, Cancel
                        // 0. Any other command is sent without a "command" property.
                        if (descriptor.getCommand() == Command.Arm) {
                            object.addProperty("command", 1057);
                        }
                        if (descriptor.getCommand() == Command.GetCondition) {
                            object.addProperty("command", 1064);
                        }
                        if (descriptor.getCommand() == Command.Disarm) {
                            object.addProperty("command", 1056);
                        }
                        if (descriptor.getCommand() == Command.Cancel) {
                            object.addProperty("command", 0);
                        }

                        object.addProperty("object", numberForUarm);
                        // The section sent is the requested index, not the index of the loop's
                        // section. With parameter 0, every section therefore sends a request
                        // carrying section 0.
                        object.addProperty("section", numberActionSection);

                        Log.log(logName, token).debug("Send command url: " + host);
                        Log.log(logName, token).debug("Send command data: " + object.toString());

                        // Each request is a synchronous POST of the JSON text in UTF-8.
                        HttpHelper.httpRequest(host, "POST", object.toString(), "UTF-8", 0, null);
                    } catch (ObjectNotFoundException ex) {
                        // sections without an object are skipped
                    }
                }

            } else {
                Log.log(logName, target.getNumber()).warn("Target not defined for token: " + token);
            }

        } catch (ChannelNotFoundException e) {
            // no Uarm channel: nothing to send
        }
    }

    /**
     * Builds the JSON view of an object with the same field names createNewObject accepts. Fields
     * this model does not hold are sent as empty strings.
     */
    private JsonObject makeJsonObject(GuardObject object, IWatcher w, Map<String, Object> context) {
        JsonObject ob = new JsonObject();
        ob.addProperty("number", object.getNumber());
        ob.addProperty("name", object.getName());
        ob.addProperty("type_id", object.getTypeID());
        ob.addProperty("class_id", "");
        if (GuardStatus.Guard == object.getGuardStatus()) {
            ob.addProperty("in_guard", true);
        } else {
            ob.addProperty("in_guard", false);
        }

        ob.addProperty("description", object.getDescription());
        ob.addProperty("witness", "");
        ob.addProperty("vulnerabilities", object.getDefenseless());
        ob.addProperty("locked", "");
        ob.addProperty("lamps", "");
        ob.addProperty("time_zone", "");

        // Latitude and longitude are nested inside the address object, as they are in the input.
        Address address = object.getAddress();
        JsonObject ad = new JsonObject();
        ad.addProperty("text", "");

        ad.addProperty("city", address.getCity());
        ad.addProperty("street", address.getStreet());
        ad.addProperty("house", address.getHouse());
        ad.addProperty("latitude", object.getLocation().getLatitude());
        ad.addProperty("longitude", object.getLocation().getLongitude());
        ob.add("address", ad);

        JsonArray arrayPhones = new JsonArray();

        object.getPhones().forEach(p -> {
            JsonObject unit = new JsonObject();
            unit.addProperty("type", p.getTypeID());
            unit.addProperty("number", p.getPhone());
            unit.addProperty("comment", p.getComment());
            arrayPhones.add(unit);

        });

        ob.add("phones", arrayPhones);

        // The contract is included only when the object has one and it can be loaded. Dates are
        // written as LocalDateTime text, which includes the time of day.
        if (object.getContractId() != -1L) {
            try {
                IContract contract = GuardFactory.getInstance().getContract(object.getContractId());
                JsonObject cJson = new JsonObject();
                cJson.addProperty("number", contract.getNumber());
                cJson.addProperty("signdate", contract.getDateStart().toLocalDateTime().toString());
                cJson.addProperty("enddate", contract.getDateEnd().toLocalDateTime().toString());

                int stat = 0;

                // Statuses are written as Active 1 and Pause 2. Closed, Unknown and null are all
                // written as 0.
                if (null == contract.getStatus()) {
                    stat = 0;
                } else {
                    switch (contract.getStatus().name()) {
                        case "Active":
                            stat = 1;
                            break;
                        case "Pause":
                            stat = 2;
                            break;
                        case "Closed":
                            stat = 0;
                            break;
                        default:
                            stat = 0;
                    }
                }
                cJson.addProperty("status", stat);
                cJson.addProperty("payment", contract.getBalance());

                ob.add("contract", cJson);

            } catch (ContractNotFoundException ex) {
                Log.log(logName, object.getNumber()).warn(ex, ex);
            }
        }

        // Sections are resolved by id. A section that cannot be found is logged and left out, and
        // "zones" is added only when the section has sensors.
        Set<Long> sectionList = object.getSectionList();

        JsonArray arraySections = new JsonArray();
        if (!sectionList.isEmpty()) {
            sectionList.forEach(idSection -> {
                try {
                    Section section = (Section) GuardFactory.getInstance().getSection(idSection);
                    Set<ISensor> sensors = section.getSensors();
                    JsonObject jSection = new JsonObject();
                    jSection.addProperty("number", section.getIndex());
                    jSection.addProperty("name", section.getDescription());
                    jSection.addProperty("description", section.getCustomName());
                    if (!sensors.isEmpty()) {
                        JsonArray jSensors = new JsonArray();

                        sensors.forEach(sensor -> {
                            JsonObject jSensor = new JsonObject();
                            jSensor.addProperty("number", sensor.getIndex());
                            jSensor.addProperty("name", sensor.getDescription());
                            jSensor.addProperty("description", "");
                            int setype = 1;
                            SensorType senstype = sensor.getType();

                            // Security and entrance zones are written as type 1, both fire types
                            // as 2 and control as 3. Any other type keeps the default of 1.
                            if (SensorType.TYPE_SECURITY == senstype || SensorType.TYPE_ENTRANCE == senstype) {
                                setype = 1;
                            } else if (senstype == SensorType.TYPE_FIRE_T1 || senstype == SensorType.TYPE_FIRE_T2) {
                                setype = 2;
                            } else if (senstype == SensorType.TYPE_CONTROL) {
                                setype = 3;
                            }
                            jSensor.addProperty("type", setype);

                            jSensors.add(jSensor);

                        });
                        jSection.add("zones", jSensors);

                    }
                    arraySections.add(jSection);
                } catch (SectionNotFoundException ex) {
                    Log.log(logName, object.getNumber()).warn(ex, ex);
                }

            });
        }
        ob.add("sections", arraySections);

        // trusted_persons appears only when the object has responsibles. Each person carries the
        // name from getName, the address fields and, when present, the phones.
        if (!object.getResponsibles().isEmpty()) {
            List<IResponsible> responsibles = object.getResponsibles();
            JsonArray arrayPersons = new JsonArray();
            responsibles.forEach(resp -> {
                JsonObject person = new JsonObject();
                person.addProperty("name", resp.getName());
                Address addresObject = resp.getAddress();
                JsonObject jAddres = new JsonObject();
                jAddres.addProperty("text", "");
                jAddres.addProperty("city", addresObject.getCity());
                jAddres.addProperty("street", addresObject.getStreet());
                jAddres.addProperty("house", addresObject.getHouse());
                person.add("address", jAddres);
                List<IPhone> jPhones = (resp.getPhones());
                if (!jPhones.isEmpty()) {
                    JsonArray phones = new JsonArray();
                    jPhones.forEach(p -> {
                        JsonObject phone = new JsonObject();
                        phone.addProperty("type", p.getTypeID());
                        phone.addProperty("number", p.getPhone());
                        phone.addProperty("comment", p.getComment());
                        phones.add(phone);
                    });
                    person.add("phones", phones);
                }

                arrayPersons.add(person);

            });
            ob.add("trusted_persons", arrayPersons);
        }
        return ob;
    }

    /**
     * Acts only when both enabled and uri are present. Enabled stores uri, commands and format,
     * all three of which must be in the JSON. Disabled stores empty strings for all three. Any
     * other input leaves the configuration unchanged.
     */
    private void setConfiguration(JsonObject jObject, String token, Map<String, Object> context) {
        JsonObject parametrs = jObject.getAsJsonObject();
        if (parametrs.has("enabled") && parametrs.has("uri")) {
            if (parametrs.get("enabled").getAsBoolean()) {
                String uri = parametrs.get("uri").getAsString();
                String commands = parametrs.get("commands").getAsString();
                String format = parametrs.get("format").getAsString();
                setConfig("uri", uri, token, context);
                setConfig("commands", commands, token, context);
                setConfig("format", format, token, context);

            } else {
                setConfig("uri", "", token, context);
                setConfig("commands", "", token, context);
                setConfig("format", "", token, context);
            }
        }
    }

    /**
     * Stores a value at context["config"][token][key], creating the outer and per-token maps on
     * first use. Settings for different tokens therefore never overwrite each other.
     */
    public static void setConfig(String key, Object val, String token, Map<String, Object> context) {
        if (! context.containsKey("config")) {
            context.put("config", new HashMap<String, Object>());
        }
        if (!((Map) context.get("config")).containsKey(token)) {
            ((Map) context.get("config")).put(token, new HashMap<String, Object>());
        }

        ((Map<String, Object>) ((Map) context.get("config")).get(token)).put(key, val);

    }
    /**
     * Returns null when the config map, the token's entry or the key is missing. Callers treat
     * null as "not configured".
     */
    public static Object getConfig(String key, String token, Map<String, Object> context) {
        if(context.containsKey("config")) {
            if(((Map) context.get("config")).containsKey(token)) {
                return ((Map) ((Map) context.get("config")).get(token)).get(key);

            }
            
        }
        return null;
    }

    /**
     * Reports that this channel accepts commands, which wakeUp and makeMessage deliver over HTTP.
     */
    public boolean isCommandSupport() {
        return true;
    }
}
