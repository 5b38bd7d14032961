/*
 * Keeps a remote Uarm service in step with the local guard model over HTTP, using a context map
 * that the caller passes to each call and that carries all per-instance state. wakeUp runs the
 * handshake while "ready" is false: it posts this server's configuration, then creates (POST) or
 * updates (PATCH) each object of the configured watcher. Once ready, transmit turns contract,
 * object, device, condition and envelope events into JSON requests, and ping sends periodic test
 * messages per device. Any failed request, or a reply saying the service awaits configuration,
 * sets "ready" back to false, so the next wakeUp redoes the handshake.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kros.common.toolbox.ESOP;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.BroadcastType;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.ICondition;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ITransmitter;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.Address;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.factory.Broadcast;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.factory.Settings;
import smpo.server.primitives.GuardObject;
import smpo.server.prototypes.TRPrototype;
import smpo.server.toolbox.HttpHelper;

/**
 * Transmitter for the Uarm service; its identity fields and context handling come from
 * TRPrototype.
 */
public class TRUarm extends TRPrototype implements ITransmitter {
    
    /**
     * Defaults to 1; init replaces it when the context has a "presetID" entry.
     */
    protected long presetID = 1;
    
    /**
     * Fills the identity fields inherited from TRPrototype; logName is derived from name, giving
     * "tr-Uarm" as the log channel.
     */
    public TRUarm() {
        name = "Uarm";
        description = "Унифицированный АРМ";
        version = "2.2";
        logName = "tr-" + name;
        protect = false;
    }
     
    /**
     * Fills context defaults before super.init, so later calls can cast these keys without null
     * checks.
     */
    @Override
    public boolean init(Map<String, Object> context){
       
        // Accepts the id as text or as a number; a non-String value is unboxed through a long
        // cast, so it must be a Long, or a ClassCastException is thrown.
        if(context.containsKey("presetID"))
            presetID = (context.get("presetID") instanceof String) ? Long.parseLong((String)context.get("presetID")) : (long)context.get("presetID");

        String address = Settings.getInstance().get("server.address", "");
        int port = Settings.getInstance().get("server.http.port", SettingsDefaults.HTTP_PORT);
        
        // Entries already in the context win; only missing keys get defaults.
        if(!context.containsKey("commands"))
            context.put("commands", "http://" + address + ":" + port + "/uarm/{number}");
        if(!context.containsKey("uri"))
            context.put("uri", "http://" + address + ":" + port + "/uarm/{number}");
        if(!context.containsKey("format"))
            context.put("format", "json");
        
        // Last test-message time per device id, read and written by ping; init always starts it
        // empty.
        Map<Long, Timestamp> pings = new HashMap<>();
        context.put("pings", pings);
        
        // Both busy flags start cleared, and "ready" false makes the first wakeUp run the
        // handshake.
        context.put("pingBusy", false);
        context.put("ready", false);
        context.put("wakeupBusy", false);

        return super.init(context);
    }
    
    /**
     * Needs "address", "uuid" and a Long "watcherID" in the context and returns true only when
     * every step succeeds; wakeUp sets "ready" from the result. The configuration POST comes
     * first, so the service is configured before any object data arrives.
     */
    private boolean handshake(Map<String, Object> context) {
        String address = (String)context.get("address");
        String uuid = (String)context.get("uuid");
        long watcherID = (long)context.get("watcherID");
        // The flag is parsed from its text form, so Boolean true and the string "true" both count;
        // any other value means false, and an absent key is stored as true.
        boolean syncObjects = true;
        if(context.containsKey("syncObjects"))
            syncObjects = Boolean.parseBoolean(context.get("syncObjects") + "");
        else
            context.put("syncObjects", syncObjects);

        Log.log(this.logName, uuid).debug("Handshake start");
        
        // Objects named by any event filter of the broadcast are left out of the sync.
        Broadcast broad = (Broadcast)context.get("filter");
        Set<Long> exclude = new HashSet<>();
        broad.getFilters().forEach((event) -> {
            exclude.addAll(event.getObjects());
        });
        
        // A failed configuration request ends the handshake before objects are read.
        if(!setUarmDpoSettingsRequest(address, uuid, context)) {
            return false;
        }

        // Objects missing on the service go to the POST set, the others to the PATCH set, keyed by
        // object number.
        Set<String> needUpdateToUarm = new HashSet<>();
        Set<String> needPatchToUarm = new HashSet<>();
        // An empty address or uuid, or a watcherID of -1, fails the handshake without any object
        // sync.
        if(!address.isEmpty() && !uuid.isEmpty() && watcherID != -1) {
            // With "syncObjects" false, only the configuration is sent, and the handshake still
            // succeeds.
            if(syncObjects) {
                try {
                    Set<String> objectsOnUarm = getObjectsOnUarm(address, uuid, context);
                    List<IGuardObject> objectList = GuardFactory.getInstance().getObjectList();
                    for (IGuardObject object : objectList) {
                        // Only objects of this watcher that are not excluded are compared; e.g.
                        // service numbers {"1","2"} and local numbers 1, 3 put "3" in the POST set
                        // and "1" in the PATCH set.
                        if(object.getWatcherId() == watcherID && !exclude.contains(object.getId())) {
                            if (!objectsOnUarm.contains(object.getNumber())) {
                                needUpdateToUarm.add(object.getNumber());
                            } else {
                                needPatchToUarm.add(object.getNumber());
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.log(this.logName, uuid).error(ex, ex);
                    return false;
                }
                // New objects are created before existing ones are patched, and the first failed
                // batch ends the handshake.
                if(!needUpdateToUarm.isEmpty()) {
                    if(!updateObjectsOnUarm(needUpdateToUarm, "POST", watcherID, address, uuid, context)) {
                        return false;
                    }
                }
                if(!needPatchToUarm.isEmpty()) {
                    if(!updateObjectsOnUarm(needPatchToUarm, "PATCH", watcherID, address, uuid, context)) {
                        return false;
                    }
                }
            }
            Log.log(this.logName, uuid).debug("Handshake success");
            return true;
        } else {
            Log.log(this.logName, uuid).debug("empty parameter for translator");
            return false;
        }
    }

    /**
     * Always clears "changed" first. Returns true when "block" is set, with nothing sent, and
     * false while not ready; after that it returns true even when a send fails, marking the
     * failure only by clearing "ready".
     */
    @Override
    public boolean transmit(Object data, Map<String, Object> context) {
        // Each call starts with "changed" false; no branch below sets it.
        context.put("changed", false);
        if(context.containsKey("block") && (boolean)context.get("block"))
            return true;        
        if(context.containsKey("ready") && !(boolean)context.get("ready"))
            return false;        
        // Each branch below runs only for its own event type, and a failure in one sets "ready" to
        // false so the next wakeUp re-handshakes.
        BroadcastType typeEvent = BroadcastType.getBroadcastType(data);
        String address = (String)context.get("address");
        String uuid = (String)context.get("uuid");
        // A false result, including a contract with no objects, is treated as a failure and drops
        // readiness.
        if (typeEvent == BroadcastType.Contract) {
            try {
                if(!sendNotificationAboutChangeContract(address, (IContract)data, uuid, context)) {
                    context.put("ready", false);
                }
            } catch (Exception ex) {
                Log.log(this.logName, uuid).error(ex, ex);
            }
        }
        if (typeEvent == BroadcastType.Object) {
            try {
                if(!sendNotificationAboutChangeGuardObject(address, (IGuardObject)data, uuid, context)) {
                    context.put("ready", false);
                }
            } catch (Exception ex) {
                Log.log(this.logName, uuid).error(ex, ex);
            }
        }
        if (typeEvent == BroadcastType.Device) {
            try {
                if(!sendNotificationAboutChangeDevice(address, (IDevice)data, uuid, context)) {
                    context.put("ready", false);
                }
            } catch (Exception ex) {
                Log.log(this.logName, uuid).error(ex, ex);
            }
        }
        // Envelopes become numbered messages posted to /message.
        if (typeEvent == BroadcastType.Envelope) {
            // ESOP.toEsop is called twice on the same code; element 0 is the message code and
            // element 1 the status.
            int code = ESOP.toEsop(((IEnvelope)data).getCode())[0];
            int status = ESOP.toEsop(((IEnvelope)data).getCode())[1];
            // Messages with code 0xFFFF or a status above 1 are only logged as skipped.
            if(code != 0xFFFF && status <=1) {
                try {
                    JsonObject sendMessage = makeMessage(data, code, context);
                    Log.log(this.logName, uuid).debug("Message: " + sendMessage.toString());
                    // The reply is not inspected here; only an exception counts as failure.
                    httpRequest(address + "/message", "POST", sendMessage.toString(), "UTF-8", 0, setRequestHeaders(uuid), uuid, context);
                } catch (Exception ex) {
                    Log.log(this.logName, uuid).error(ex, ex);
                    context.put("ready", false);
                }
            } else 
                Log.log(this.logName, uuid).warn("SKIP msg: " + ((IEnvelope)data).getKey() + " " + ((IEnvelope)data).getFormattedMessage());
            
        }
        // Resolves the owning guard object from the condition's subject, then PATCHes its short
        // form with sections and device flags.
        if (typeEvent == BroadcastType.Condition) {
            ICondition cnd = (ICondition)data;
            IGuardObject object = null;
            // Switching on the enum name means any other subject type leaves object null, so
            // nothing is sent.
            switch(cnd.getType().name()) {
                case "Object": object = (IGuardObject)cnd.getObject(); break;
                // Uses the first of the device's object ids that resolves; ids that are not found
                // are logged and the next one is tried.
                case "Device":
                    for(long id : ((IDevice)cnd.getObject()).getObjects()) {
                        try {
                            // This break leaves the for loop, not the switch, once an object is
                            // found.
                            object = GuardFactory.getInstance().getObject(id); break;
                        } catch (ObjectNotFoundException ex) {
                            Log.log(this.logName, uuid).error(ex, ex);
                        }
                    }                    
                    break;
                // A section maps to the single object given by its object id.
                case "Section":
                    try {
                        object = GuardFactory.getInstance().getObject(((ISection)cnd.getObject()).getObjectID());
                    } catch (ObjectNotFoundException ex) {
                        Log.log(this.logName, uuid).error(ex, ex);
                    }
                    break;
            }
            // Deleted objects and objects without sections are not reported.
            if(object != null && !object.isDeleted() && !object.getSectionList().isEmpty()) {
                // The short form carries only the number, status flags and police field.
                JsonObject jsonObject = getGuadrObjectsAsJson(object, true);
                jsonObject.add("sections", createJsonSections(object));
                jsonObject.add("additional", createJsonAdditional(object));
                try {
                    Log.log(this.logName, uuid).debug("Condition: " + jsonObject.toString());
                    httpRequest(address + "/objects/" + object.getNumber(), "PATCH", jsonObject.toString(), "UTF-8", 0, setRequestHeaders(uuid), uuid, context);
                } catch (Exception ex) {
                    Log.log(this.logName, uuid).error(ex, ex);
                    context.put("ready", false);
                }
            }
        }
        return true;
    }

    
    /**
     * These overrides pass calls through to TRPrototype unchanged.
     */
    @Override
    public String getDescription() {
        return super.getDescription();
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public boolean isProtected() {
        return super.isProtected();
    }
    
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
    }
    
    /**
     * Accepts eight event types. transmit has branches for Contract, Object, Device, Envelope and
     * Condition only, so Customer, Responsible and Section events reach it and return true with no
     * request.
     */
    @Override
    public boolean isAccepted(IPackable data, Map<String, Object> context) {
        BroadcastType typeEvent = BroadcastType.getBroadcastType(data);
        return(BroadcastType.Contract == typeEvent ||
               BroadcastType.Customer == typeEvent ||
               BroadcastType.Responsible == typeEvent ||
               BroadcastType.Section == typeEvent ||
               BroadcastType.Object == typeEvent ||
               BroadcastType.Device == typeEvent ||
               BroadcastType.Condition == typeEvent ||
               BroadcastType.Envelope == typeEvent);
    }

    @Override
    public boolean load(Map<String, Object> context) {
        return super.load(context);
    }
    
    /**
     * Builds the /message payload: a local time in seconds, the object number, section, zone and
     * the code passed in. Throws when a referenced device or object is not found.
     */
    private JsonObject makeMessage(Object data, Integer code, Map<String, Object> context) throws ObjectNotFoundException, DeviceNotFoundException {
        JsonObject object = new JsonObject();
        // Used as is only when data is neither an envelope nor an alarm; division by 1000 turns
        // milliseconds into seconds, e.g. 5,500 ms gives 5.
        long time = AtomTime.toLocal(getTz(context), AtomTime.currentTime()).getTime() / 1000;
        String objectIN = "0";
        int section = 0;
        int sensor = 0;
        // An envelope may name only a device; then its first object id other than -1 is used.
        if(data instanceof IEnvelope) {
            IEnvelope envelope = ((IEnvelope)data);
            
            long objectID = envelope.getObjectID();
            IDevice dev = null;
            // The device is looked up only when the envelope has no object id, so dev stays null
            // otherwise.
            if(objectID == -1 && envelope.getDeviceID() != -1) {
                dev = GuardFactory.getInstance().getDevice(envelope.getDeviceID());
                for(long id: dev.getObjects()) {
                    if(id != -1) {
                        objectID = id;
                        break;
                    }
                }
            }
            
            // Falls back to the device's own number when no object id was found, and to "0" when
            // neither is known.
            if(objectID != -1)
                objectIN = GuardFactory.getInstance().getObject(objectID).getNumber();
            else
                if(dev != null)
                    objectIN = dev.getNumber();
            
            // The envelope's receive time replaces the current time, shifted into the context time
            // zone.
            time = AtomTime.toLocal(getTz(context), envelope.getReceiveTime()).getTime() / 1000;
            section = envelope.getSection();
            sensor = envelope.getSensor();
        }
        else
            if(data instanceof IAlarm) {
                objectIN = GuardFactory.getInstance().getObject(((IAlarm)data).getObjectID()).getNumber();
                section = 0;
                sensor = 0;
            }
        
        // The receiver gets a number when the object number is all digits, e.g. "0012" becomes 12,
        // and a string otherwise, e.g. "A12".
        object.addProperty("time", time);
        // Long.parseLong also accepts a leading sign, so "-5" is sent as the number -5.
        try {
            long num = Long.parseLong(objectIN);
            object.addProperty("object", num);
        } catch (NumberFormatException e) {
            object.addProperty("object", objectIN);
        }
        // -1 for section or sensor is sent as 0.
        object.addProperty("section", (section == -1) ? 0 : section);
        object.addProperty("zone", (sensor == -1) ? 0 : sensor);
        object.addProperty("message", code);
        return object;
    }
    
    /**
     * The caller's uuid is sent verbatim as the Authorization header, and JSON is declared for
     * both directions.
     */
    private Map<String, String> setRequestHeaders(String token) {
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        map.put("Accept", "application/json");
        map.put("Authorization", token);
        return map;
    }

    /**
     * Returns the set of object numbers the service already holds; an empty reply gives an empty
     * set, so the handshake then POSTs every local object.
     */
    private Set<String> getObjectsOnUarm(String address, String uuid, Map<String, Object> context) throws Exception {
        Set<String> numbers = new HashSet<>();

        Log.log(this.logName, uuid).info("Getting objects from Uarm  ");
        String objects = httpRequest(address + "/objects", "GET", null, "UTF-8", 0, setRequestHeaders(uuid), uuid, context);
        // A non-empty reply must be a JSON array of objects that each have "number"; anything else
        // throws, and handshake fails.
        if (!objects.isEmpty()) {
            Log.log(this.logName, uuid).info("Result objects from Uarm  \n" + objects);
            JsonParser parser = new JsonParser();
            // JsonParser's instance parse method is deprecated in newer Gson versions but still
            // parses the reply.
            JsonArray parse = (JsonArray) parser.parse(objects);
            for (JsonElement obj : parse) {
                JsonObject asJsonObject = obj.getAsJsonObject();
                numbers.add(asJsonObject.get("number").getAsString());
            }
        }
        return numbers;
    }

    /**
     * Sends the full payload for each number in the set, with mode "POST" or "PATCH"; the first
     * exception stops the loop and returns false, so later numbers are not sent.
     */
    private boolean updateObjectsOnUarm(Set<String> needUpdateToUarm, String mode, long watcherID, String address, String uuid, Map<String, Object> context) {
        for (String idObject: needUpdateToUarm) {
            try {
                // The watcher is looked up again for every number; a missing watcher or object
                // throws into the catch below.
                IWatcher w = GuardFactory.getInstance().getWatcher(watcherID);
                IGuardObject object = w.getObject(idObject);
                // Objects without devices are skipped silently and do not count as failures.
                if (!object.getDeviceList().isEmpty()) {
                    String createJsonObject = createJsonObject((GuardObject)object);
                    Log.log(this.logName, uuid).info("Sending objects by " + mode + " to Uarm  \n" + createJsonObject);
                    // POST goes to /objects and PATCH to /objects/{number}; e.g. number "17" in
                    // PATCH mode targets address + "/objects/17".
                    httpRequest(address + "/objects" + ("PATCH".equals(mode) ? "/" + object.getNumber() : ""), mode, createJsonObject, "UTF-8", 0, setRequestHeaders(uuid), uuid, context);
                }
            } catch (Exception ex) {
                Log.log(this.logName, uuid).error(ex, ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the address block with its parts plus one combined "text" line.
     */
    private JsonObject getAddressAsJson(Address address) {
        JsonObject addres = new JsonObject();
        String city = address.getCity();
        String street = address.getStreet();
        String country = address.getCountry();
        String house = address.getHouse();
        // Parts are joined with ", " around an empty field, e.g. country "X", city "Y", street
        // "Z", house "5" give "X, Y, , Z, 5".
        addres.addProperty("text", country + ", " + city + ", , " + street + ", " + house);
        addres.addProperty("city", city);
        addres.addProperty("street", street);
        addres.addProperty("house", house);
        return addres;
    }

    /**
     * One JSON entry per phone, keeping the list order; an empty list gives an empty array.
     */
    private JsonArray getPhonesAsJson(List<IPhone> phones) {
        JsonArray phoness = new JsonArray();
        phones.forEach((IPhone phone) -> {
            JsonObject ph = new JsonObject();
            ph.addProperty("type", phone.getTypeID());
            ph.addProperty("number", phone.getPhone());
            ph.addProperty("comment", phone.getComment());
            phoness.add(ph);
        });
        return phoness;
    }
    
    /**
     * Maps a contract to the service's form: status codes, two dates, the balance as payment and a
     * fixed discount of 0.
     */
    private JsonObject getContractsAsJson(IContract contract) {
        JsonObject c = new JsonObject();
        int status = 1;
        // Closed maps to 0, Active to 1 and Pause to 2; any other status is sent as 1.
        switch(contract.getStatus().name()) {
            case "Closed": status = 0; break;
            case "Active": status = 1; break;
            case "Pause": status = 2; break;
            default: status = 1;
        }
        c.addProperty("number", contract.getNumber());
        // Dates are formatted year-month-day in the JVM default time zone; a null date makes
        // format throw.
        c.addProperty("signdate", new SimpleDateFormat("yyyy-MM-dd").format(contract.getDateStart()));
        c.addProperty("status", status);
        c.addProperty("enddate", new SimpleDateFormat("yyyy-MM-dd").format(contract.getDateEnd()));
        c.addProperty("payment", contract.getBalance());
        c.addProperty("discount", 0);
        return c;
    }

    /**
     * With isShort true, only the number and status fields are sent, as used by PATCH updates;
     * false adds the descriptive fields needed to create an object.
     */
    private JsonObject getGuadrObjectsAsJson(IGuardObject object, boolean isShort) {
        JsonObject object1 = new JsonObject();
        object1.addProperty("number", object.getNumber());
        // The custom name wins over the base name whenever it is not empty.
        if(!isShort) {
            object1.addProperty("name", object.getCustomName().isEmpty() ? object.getName() : object.getCustomName());
            object1.addProperty("type_id", "2");
            object1.addProperty("class_id", "");
            object1.addProperty("description", object.getDescription());
            object1.addProperty("witness", "");
            object1.addProperty("vulnerabilities", object.getDefenseless());
            object1.addProperty("locked", "");
            object1.addProperty("lamps", object.getLampPlace());
            object1.addProperty("time_zone", object.getTimeZone());
            object1.addProperty("police", object.getPolice());
        }
        // The service's in_test flag reflects the object's blocked state.
        object1.addProperty("in_test", object.isBlocked());
        // Partial guard counts as guarded, so both Guard and Partial give true.
        object1.addProperty("in_guard", (object.getGuardStatus() == GuardStatus.Guard || object.getGuardStatus() == GuardStatus.Partial));
        object1.addProperty("in_alert", object.getAlarmStatus() == AlarmStatus.Alarm);
        object1.addProperty("in_fault", object.getFaultStatus() == FaultStatus.Fault);
        object1.addProperty("police", object.getPolice());
        return object1;
    }

    /**
     * PATCHes each of the contract's objects with the contract block; a reply saying "Object not
     * found" triggers a full POST of that object. Returns false on an empty object list or on the
     * first failure.
     */
    private boolean sendNotificationAboutChangeContract(String url, IContract contract, String token, Map<String, Object> context) throws Exception {
        // A contract without objects has nothing to send and reports failure to transmit.
        if(contract.getObjects().isEmpty())
            return false;
        JsonObject contractsAsJson = getContractsAsJson(contract);
        for(long idObject: contract.getObjects())
            try {
                IGuardObject object = GuardFactory.getInstance().getObject(idObject);
                JsonObject jsonObject = getGuadrObjectsAsJson(object, true);

                // A deleted contract is sent as an empty contract object.
                if (!contract.isDeleted())
                    jsonObject.add("contract", contractsAsJson);
                else {
                    jsonObject.add("contract", new JsonObject());
                }
                Log.log(this.logName, token).debug("Sending PATCH: " + url + "/objects/" + object.getNumber() + ": " + jsonObject.toString());
                // The body holds the object's short form plus "contract", built once before the
                // loop and reused.
                String result = httpRequest(url + "/objects/" + object.getNumber(), "PATCH", jsonObject.toString(), "UTF-8", 0, setRequestHeaders(token), token, context);
                // Detection is a plain substring check on the reply text.
                if(result.contains("Object not found")) {
                    String message = createJsonObject(object);
                    httpRequest(url + "/objects", "POST", message, "UTF-8", 0, setRequestHeaders(token), token, context);
                }
            } catch (Exception ex) {
                Log.log(this.logName, token).warn(ex, ex);
                return false;
            }
        return true;
    }

    /**
     * A deleted object is removed with DELETE; otherwise the full payload is PATCHed and POSTed
     * when the service does not know the number.
     */
    private boolean sendNotificationAboutChangeGuardObject(String url, IGuardObject object, String token, Map<String, Object> context) throws Exception {
        // The same full payload serves both the PATCH and the fallback POST.
        if (!object.isDeleted()) {
            try {
                String message = createJsonObject(object);
                Log.log(this.logName, token).debug("Change Object Message: " + message);
                String result = httpRequest(url + "/objects/" + object.getNumber(), "PATCH", message, "UTF-8", 0, setRequestHeaders(token), token, context);
                if(result.contains("Object not found")) {
                    httpRequest(url + "/objects", "POST", message, "UTF-8", 0, setRequestHeaders(token), token, context);
                }
            } catch (Exception ex) {
                Log.log(this.logName, token).error(ex, ex);
                return false;
            }
        } else {
            try {
                Log.log(this.logName, token).debug("Delete object: " + object.getNumber());
                httpRequest(url + "/objects/" + object.getNumber(), "DELETE", null, "UTF-8", 0, setRequestHeaders(token), token, context);
            } catch (Exception ex) {
                Log.log(this.logName, token).error(ex, ex);
                return false;
            }
        }
        return true;
    }

    /**
     * For each object served by the device, sends only that object's sections of this device; a
     * deleted device instead PATCHes an empty section list. Any exception outside the inner
     * handler stops the loop and returns false.
     */
    private boolean sendNotificationAboutChangeDevice(String url, IDevice dev, String token, Map<String, Object> context) throws Exception {
        for(long id: dev.getObjects()) {
            try {
                IGuardObject object = GuardFactory.getInstance().getObject(id);
                // The object is looked up before the deleted check, so an unknown id fails even
                // for a deleted device.
                if(!dev.isDeleted()) {
                    try {
                        JsonArray sections = new JsonArray();
                        // Sections belonging to other objects of the same device are left out of
                        // this object's message.
                        for(ISection sec: dev.getSections()) {
                            if(sec.getObjectID() == id) {
                                JsonObject s = createJsonSection(sec);
                                sections.add(s);
                            }
                        }
                        // No matching sections means no request for this object.
                        if (sections.size() > 0) {
                            JsonObject jsonObject = getGuadrObjectsAsJson(object, true);
                            jsonObject.add("sections", sections);
                            Log.log(this.logName, token).debug("Device Change Message: " + jsonObject.toString());
                            String result = httpRequest(url + "/objects/" + object.getNumber(), "PATCH", jsonObject.toString(), "UTF-8", 0, setRequestHeaders(token), token, context);
                            if(result.contains("Object not found")) {
                                String message = createJsonObject(object);
                                httpRequest(url + "/objects", "POST", message, "UTF-8", 0, setRequestHeaders(token), token, context);
                            }
                        }
                    } catch (ObjectNotFoundException ex) {
                        Log.log(this.logName, token).warn(ex, ex);
                    }
                } else {
                    // A deleted device is reported by an empty "sections" array only, with no
                    // number or status fields in the body.
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.add("sections", new JsonArray());
                    Log.log(this.logName, token).debug("Device Clear Message: " + jsonObject.toString());
                    httpRequest(url + "/objects/" + object.getNumber(), "PATCH", jsonObject.toString(), "UTF-8", 0, setRequestHeaders(token), token, context);
                }
            } catch (Exception ex) {
                Log.log(this.logName, token).warn(ex, ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one section with its zones; a section's zones are the sensors of its device whose
     * section id equals this section's id.
     */
    private JsonObject createJsonSection(ISection sec) throws DeviceNotFoundException {
        JsonObject section = new JsonObject();
        section.addProperty("number", sec.getIndex());
        section.addProperty("name", sec.getDescription());
        section.addProperty("description", sec.getCustomName());
        // Delays are divided by 1000 here and for zones, e.g. 30000 becomes 30.
        section.addProperty("time_out", sec.getDelay() / 1000);
        section.addProperty("in_guard", (sec.getGuardStatus() == GuardStatus.Guard || sec.getGuardStatus() == GuardStatus.Partial));
        section.addProperty("in_alert", sec.getAlarmStatus() == AlarmStatus.Alarm);
        section.addProperty("in_fault", sec.getFaultStatus() == FaultStatus.Fault);
        JsonArray zones = new JsonArray();
        // Throws DeviceNotFoundException when the section's device is gone; callers either skip
        // the section or fail the request.
        IDevice device = GuardFactory.getInstance().getDevice(sec.getDeviceID());
        device.getSensors().forEach((sensor) -> {
            // Sensors are matched by section id, so a device with several sections splits its
            // sensors among them.
            if(sec.getId() == sensor.getSectionID()) {
                JsonObject zone = new JsonObject();
                zone.addProperty("number", sensor.getIndex());
                zone.addProperty("name", sensor.getDescription());
                zone.addProperty("type", getTypeSensor(sensor.getType()));
                zone.addProperty("time_in", sensor.getDelay() / 1000);
                zone.addProperty("in_guard", sensor.isStatusArmed());
                // A zone counts as in test when it is either blocked or in test mode.
                zone.addProperty("in_test", sensor.isBlocked() || sensor.isTest());
                zone.addProperty("in_alert", sensor.isStatusAlarm());
                zone.addProperty("in_fault", sensor.getState() == SensorState.FAULT);
                zones.add(zone);
            }
        });
        section.add("zones", zones);
        return section;
    }
    
    /**
     * Device flags for the object, taken from the first of its devices that can be found; with
     * none found, the block is empty.
     */
    private JsonObject createJsonAdditional(IGuardObject object) {
        JsonObject additional = new JsonObject();
        // Devices that are not found are logged and the next id is tried.
        for(long id: object.getDeviceList()) {
            try {
                IDevice device = GuardFactory.getInstance().getDevice(id);
                additional.addProperty("in_guard", device.getGuardStatus().name());
                additional.addProperty("in_alert", device.getAlarmStatus().name());
                additional.addProperty("in_fault", device.getFaultStatus().name());
                additional.addProperty("box_opened", device.isBoxOpened());
                additional.addProperty("learn_mode", device.isLearnMode());
                additional.addProperty("reserved_power", device.isReservedPower());
                additional.addProperty("reserved_power_alarm", device.isReservedPowerAlarm());
                additional.addProperty("chan_fault", device.isChanFault());
                additional.addProperty("nest_fault", device.isNestFault());
                additional.addProperty("chan_reserved", device.isNestFault());
                additional.addProperty("ext_alarm", device.isExtAlarm());
                additional.addProperty("hot", device.isHot());
                additional.addProperty("cold", device.isCold());
                additional.addProperty("fault", device.isFault());
                additional.addProperty("blocked", device.isBlocked());
                additional.addProperty("suspended", device.isSuspended());
                // Stops after the first device found, so further devices of the object are not
                // reported.
                break;
            } catch (DeviceNotFoundException ex) {
                Log.log(this.logName, "uarm").warn(ex, ex);
            }
        }
        return additional;
    }

    /**
     * One entry per section id of the object, in list order.
     */
    private JsonArray createJsonSections(IGuardObject object) {
        JsonArray sections = new JsonArray();
        for(long idSection: object.getSectionList()) {
            try {
                ISection section = GuardFactory.getInstance().getSection(idSection);
                JsonObject s = createJsonSection(section);
                sections.add(s);
            } catch (SectionNotFoundException | DeviceNotFoundException ex) {
                Log.log(this.logName, "uarm").warn(ex, ex);
            }
        }
        return sections;
    }

    /**
     * Builds the full object payload used by POST and full PATCH: descriptive fields, address with
     * coordinates, phones, optional contract, sections, device flags and trusted persons.
     */
    private String createJsonObject(IGuardObject object) {
        List<IResponsible> responsibles = object.getResponsibles();
        JsonObject jsonObject = getGuadrObjectsAsJson(object, false);
        JsonObject addr = getAddressAsJson(object.getAddress());
        addr.addProperty("latitude", object.getLocation().getLatitude());
        addr.addProperty("longitude", object.getLocation().getLongitude());
        jsonObject.add("address", addr);
        JsonArray phones = getPhonesAsJson(object.getPhones());
        jsonObject.add("phones", phones);
        // A contract id of -1 means no contract block; a contract that cannot be found is logged
        // and also left out.
        if (object.getContractId() != -1) {
            try {
                IContract c = GuardFactory.getInstance().getContract(object.getContractId());
                JsonObject contract = getContractsAsJson(c);
                jsonObject.add("contract", contract);
            } catch (ContractNotFoundException ex) {
                Log.log(this.logName, "uarm").error(ex, ex);
            }
        }

        // Sections and device flags are built the same way as in the condition update.
        jsonObject.add("sections", createJsonSections(object));
        jsonObject.add("additional", createJsonAdditional(object));
        
        // Each responsible person becomes a trusted person whose address block is the object's
        // address and coordinates, with the uuid as number.
        JsonArray persons = new JsonArray();
            responsibles.forEach((IResponsible resp) -> {
                JsonObject person = new JsonObject();
                person.addProperty("name", resp.toString());
                person.addProperty("number", resp.getUuid().toString());
                person.addProperty("document", "");
                person.addProperty("birthday", "");
                person.addProperty("birthplace", "");
                person.addProperty("status", 1);
                person.addProperty("status", 1);
                JsonObject address = getAddressAsJson(object.getAddress());
                address.addProperty("latitude", object.getLocation().getLatitude());
                address.addProperty("longitude", object.getLocation().getLongitude());
                person.add("address", address);
                person.addProperty("email", "");
                JsonArray phonesArr = getPhonesAsJson(resp.getPhones());
                person.add("phones", phonesArr);
                persons.add(person);
            });
        jsonObject.add("trusted_persons", persons);
        return jsonObject.toString();
    }

    /**
     * Maps sensor types to the service's zone type codes by enum name.
     */
    private int getTypeSensor(SensorType type) {
        switch(type.name()) {
            // Patrol, fire, water and gas sensors share code 4.
            case "TYPE_PATRUL":
            case "TYPE_FIRE_T1":
            case "TYPE_FIRE_T2":
            case "TYPE_FIRE_T3":
            case "TYPE_FIRE_T1_CR":
            case "TYPE_FIRE_T2_CR": 
            case "TYPE_WATER":
            case "TYPE_GAS": return 4;
            // Control maps to 3 and TYPE_KTS to 2; all others, listed or not, get 1.
            case "TYPE_CONTROL": return 3;
            case "TYPE_KTS": return 2;
            case "TYPE_ENTRANCE": 
            case "TYPE_ENTRANCE_FIX": 
            case "TYPE_SECURITY": 
            case "TYPE_SECURITY_BR": 
            case "TYPE_PASS": 
            case "TYPE_PASS_BR": return 1;
            default: return 1;
        }
    }
    
    /**
     * Posts the callback settings taken from the context ("uri", "commands", "format") to
     * /configuration, marked enabled. Returns false only when the request throws.
     */
    private boolean setUarmDpoSettingsRequest(String address, String uuid, Map<String, Object> context) {
        try {
            JsonObject dpo = new JsonObject();
            dpo.addProperty("uri", (String)context.get("uri"));
            dpo.addProperty("commands", (String)context.get("commands"));
            dpo.addProperty("format", (String)context.get("format"));
            // These two flags are sent as fixed values on every handshake.
            dpo.addProperty("enabled", true);
            dpo.addProperty("from_api", false);
            Log.log(this.logName, uuid).info("Sending to Uarm setting => " + address + "/configuration\n" + dpo.toString());
            httpRequest(address + "/configuration", "POST", dpo.toString(), "UTF-8", 0, setRequestHeaders(uuid), uuid, context);
            return true;
        } catch (Exception ex) {
            Log.log(this.logName, uuid).error(ex, ex);
            return false;
        }
    }
    
    /**
     * Runs the handshake only while not ready; "ready" must already be in the context, as init
     * puts it there, or the unboxing cast fails.
     */
    @Override
    public boolean wakeUp(Map<String, Object> context) {
        // Once ready, only the prototype's wakeUp runs.
        if(!(boolean)context.get("ready")) {
            if(context.containsKey("wakeupBusy") && (boolean)context.get("wakeupBusy")) // wakeup is busy exit
                return true;
            // The busy flag is cleared after the handshake whatever its result, so a failed
            // handshake is retried on a later wakeUp.
            context.put("wakeupBusy", true);
            if(handshake(context)) 
                context.put("ready", true);
            context.put("wakeupBusy", false);
        }
        // The prototype's wakeUp runs whether or not the handshake succeeded.
        return super.wakeUp(context);
    }
    
    /**
     * Sends a test message for every object of each device of the watcher whose last test is older
     * than "testPeriod" seconds. Returns false only when a send fails; it also returns true at
     * once while another ping is running.
     */
    @Override
    public boolean ping(Map<String, Object> context) {
        // "pingBusy" must exist, as init creates it; the finally block clears it even when a send
        // fails and returns early.
        if(!(boolean)context.get("pingBusy")) {
            try {
                context.put("pingBusy", true);
                // A period of 0, the stored default, turns test messages off.
                int testPeriod = 0;
                if(context.containsKey("testPeriod"))
                    testPeriod = Integer.parseInt(context.get("testPeriod") + "");
                else
                    context.put("testPeriod", testPeriod);

                // "pings" is recreated here when missing; later code reads it again from the
                // context.
                if(testPeriod > 0) {
                    if(context.containsKey("pings")) {
                        Map<Long, Timestamp> pings = (Map<Long, Timestamp >)context.get("pings");
                    } else {
                        Map<Long, Timestamp> pings = new HashMap<>();
                        context.put("pings", pings);
                    }
                    try {
                        long watcherID = (long)context.get("watcherID");
                        String address = (String)context.get("address");
                        String token = (String)context.get("uuid");

                        // A missing watcher is logged and ping still returns true.
                        IWatcher w = GuardFactory.getInstance().getWatcher(watcherID);
                        for(IDevice dev: w.getDeviceList()) {
                            // A device with a channel fault is skipped. Otherwise it is due when
                            // it was never pinged or its last ping plus the period has passed;
                            // e.g. period 60 and last ping at 10,000 ms make it due after 70,000
                            // ms. The 1000L multiplier keeps the product in long arithmetic.
                            if(!dev.isChanFault() && 
                               (!((Map<Long, Timestamp >)context.get("pings")).containsKey(dev.getId()) || 
                                (((Map<Long, Timestamp >)context.get("pings")).get(dev.getId()).getTime() + testPeriod * 1000L) < AtomTime.currentTime().getTime())) {
                                ((Map<Long, Timestamp >)context.get("pings")).put(dev.getId(), AtomTime.currentTime());
                                for(long id: dev.getObjects()) {
                                    try {
                                        IGuardObject o2 = GuardFactory.getInstance().getObject(id);
                                        // Each object gets section 0, zone 0 and a fixed message
                                        // code, with the current local time in seconds.
                                        long time = AtomTime.toLocal(getTz(context), AtomTime.currentTime()).getTime() / 1000;
                                        JsonObject object = new JsonObject();
                                        object.addProperty("time", time);
                                        try {
                                            long num = Long.parseLong(o2.getNumber());
                                            object.addProperty("object", num);
                                        } catch (NumberFormatException e) {
                                            object.addProperty("object", o2.getNumber());
                                        }
                                        object.addProperty("section", 0);
                                        object.addProperty("zone", 0);
                                        // 2049 is the code sent for every test message.
                                        object.addProperty("message", 2049);

                                        try {
                                            Log.log(this.logName, token).debug("Test message: " + object.toString());
                                            httpRequest(address + "/message", "POST", object.toString(), "UTF-8", 0, setRequestHeaders(token), token, context);
                                        } catch (Exception ex) {
                                            Log.log(this.logName, token).error(ex, ex);
                                            context.put("ready", false);
                                            return false;
                                        }
                                    } catch (ObjectNotFoundException e) {
                                        // object not found - skip
                                    }
                                }
                            }
                        }
                        // Pauses 742 ms after each pass over the devices; an interrupt ends the
                        // pause early and is ignored.
                        try { Thread.sleep(742); } catch (InterruptedException e) { }
                    } catch (WatcherNotFoundException ex) {
                        Log.log(this.logName, "ping").error(ex, ex);
                    }
                }
            } finally {
                context.put("pingBusy", false);
            }
        }
        return true;
    }
    
    /**
     * Uses the context "timeZone" by ID when set, otherwise Tz's default ID; Java's
     * TimeZone.getTimeZone returns GMT for an unknown ID.
     */
    private TimeZone getTz(Map<String, Object> context) {
        if(context.containsKey("timeZone"))
            return TimeZone.getTimeZone(context.get("timeZone").toString());
        else
            return TimeZone.getTimeZone(Tz.getDefaultID());
    }
    
    /**
     * Wraps HttpHelper and checks every reply: one that contains both "error" and "Waiting for
     * configuration" sets "ready" to false, so the next wakeUp repeats the handshake. The timeout
     * argument is passed through; callers here always pass 0.
     */
    private String httpRequest(String url, String method, String message, String enc, int timeout, Map<String, String> headers, String uuid, Map<String, Object> context) throws Exception {
        String result = HttpHelper.httpRequest(url, method, message, enc, timeout, headers);
        if(!result.isEmpty()) {
            Log.log(this.logName, uuid).debug("Query result: " + result);
            // Both substrings must be present anywhere in the reply; the reply is still returned
            // to the caller.
            if(result.contains("error") && result.contains("Waiting for configuration")) {
                context.put("ready", false);
                Log.log(this.logName, uuid).warn("Configuration request received");
            }
        }
        return(result);
    }
}
