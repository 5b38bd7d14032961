/*
 * Turns the server's guard objects, devices, sections, sensors, faults, groups, users and related
 * records into Gson JSON objects and arrays for the webarm layer. Every builder is static and
 * returns a fresh tree, so the class keeps no state of its own; it reads shared data through the
 * GuardFactory, Settings and BroadcastFactory singletons and formats text through WebArmHelper.
 * Larger builders are made from smaller ones: a full object holds an address, a location, phones,
 * sections with their sensors, and responsibles with their own phones; a device holds phones,
 * filtered sections and a stats block. Time values go through WebArmHelper.makeTime with the
 * timezone the caller passes in.
 */
package smpo.server.toolbox.webarm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.ContractStatus;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.HistoryType;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.WatchNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.IObjectImage;
import smpo.common.interfaces.IObjectPlan;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.IParameter;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.ISound;
import smpo.common.interfaces.IUser;
import smpo.common.primitives.Address;
import smpo.common.primitives.Bounds;
import smpo.common.primitives.Location;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.data.AlarmReport;
import smpo.server.data.ObjectCondition;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.primitives.GuardGroup;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.History;
import smpo.server.primitives.ObjectPlan;
import smpo.server.primitives.User;
import smpo.server.toolbox.webarm.dto.WebArmDutyModDto;

/**
 * Holds only static builders and declares no fields, so callers can use the methods in any order
 * and with no setup.
 */
public class WebArmPrimitives {

    /**
     * Builds a condition entry with three keys: objectConditionID, description and color. The
     * fixed pseudo-conditions below use the same three keys, so a client can list real and
     * synthetic conditions together.
     */
    static JsonObject makeObjectCondition(ObjectCondition cond) {
        JsonObject result = new JsonObject();
        result.addProperty("objectConditionID", cond.getId());
        result.addProperty("description", cond.getDescription());
        result.addProperty("color", cond.getColor());
        return result;
    }

    /**
     * The pseudo-conditions take their IDs from WebArmConstants, not from stored ObjectCondition
     * rows; their description and color are literals fixed here.
     */
    static JsonObject makeNotAlarmCondition() {
        JsonObject result = new JsonObject();
        result.addProperty("objectConditionID", WebArmConstants.NOT_ALARM_ID);
        result.addProperty("description", "Не в тревоге");
        result.addProperty("color", "#858585");
        return result;
    }

    static JsonObject makeNotFaultCondition() {
        JsonObject result = new JsonObject();
        result.addProperty("objectConditionID", WebArmConstants.NOT_FAULT_ID);
        result.addProperty("description", "Исправен");
        result.addProperty("color", "#858585");
        return result;
    }

    static JsonObject makeSuspendedCondition() {
        JsonObject result = new JsonObject();
        result.addProperty("objectConditionID", WebArmConstants.SUSPENDED_ID);
        result.addProperty("description", "На прогоне");
        result.addProperty("color", "#e0d479");
        return result;
    }

    static JsonObject makeBlockedCondition() {
        JsonObject result = new JsonObject();
        result.addProperty("objectConditionID", WebArmConstants.BLOCKED_ID);
        result.addProperty("description", "Заблокирован");
        result.addProperty("color", "#ffffff");
        return result;
    }

    /**
     * Reserve power and reserve channel use the same three-key shape as the other
     * pseudo-conditions, each with its own constant ID and color.
     */
    static JsonObject makeReservePower() {
        JsonObject result = new JsonObject();
        result.addProperty("objectConditionID", WebArmConstants.RESERVE_POWER_ID);
        result.addProperty("description", "На резервном питании");
        result.addProperty("color", "#57c9fc");
        return result;
    }

    static JsonObject makeReserveChannel() {
        JsonObject result = new JsonObject();
        result.addProperty("objectConditionID", WebArmConstants.RESERVE_CHANNEL_ID);
        result.addProperty("description", "На резервном канале");
        result.addProperty("color", "#ffbe5d");
        return result;

    }

    /**
     * The "short" key carries the value of getImage(), not a shortened description.
     */
    static JsonObject makeObjectType(IObjectType type) {
        JsonObject result = new JsonObject();
        result.addProperty("objectTypeID", type.getId());
        result.addProperty("description", type.getDescription());
        result.addProperty("short", type.getImage());
        return result;
    }

    /**
     * Compact object form for lists and maps: identity, condition, derived statuses, type name,
     * the schedule-control time and coordinates, without contract, address or sections.
     */
    static JsonObject makeObjectShort(IGuardObject object) {
        JsonObject result = new JsonObject();

        result.addProperty("objectID", object.getId());
        result.addProperty("name", object.getName());
        result.addProperty("number", object.getNumber());
        result.addProperty("status", object.getConditionID());
        // "status" is the numeric condition ID, and "bgcolor" is that condition's color looked up
        // through GuardFactory, so both fields always describe the same condition.
        result.addProperty("bgcolor", GuardFactory.getInstance().getObjectCondition(object.getConditionID()).getColor());
        result.add("statuses", WebArmHelper.calcObjectStatuses(object));
        // Sends the object type's description text rather than its numeric type ID.
        result.addProperty("type", GuardFactory.getInstance().getObjectType(object.getTypeID()).getDescription());
        result.addProperty("time", WebArmHelper.checkStatusGrafControl(object));
        result.add("location", makeLocation(object.getLocation()));

        return result;
    }

    /**
     * objectID limits which of the device's sections are sent: a device can carry sections of
     * several objects, and only those of the requested object appear here.
     */
    static JsonObject makeDevice(long objectID, IDevice device) {
        JsonObject result = new JsonObject();
        result.addProperty("deviceID", device.getId());
        result.addProperty("number", device.getNumber());
        result.addProperty("type", device.getTypeID());
        result.addProperty("status", device.getConditionID());
        // The three statuses are sent as enum names from toString(), while link and mainLink use
        // the status descriptions.
        result.addProperty("alarmStatus", device.getAlarmStatus().toString());
        result.addProperty("guardStatus", device.getGuardStatus().toString());
        result.addProperty("faultStatus", device.getFaultStatus().toString());
        result.addProperty("link", device.getLinkStatus().getDescription());
        result.addProperty("mainLink", device.getMainLinkStatus().getDescription());
        result.addProperty("remark", device.getRemark());
        result.addProperty("description", device.getDescription());
        result.addProperty("version", device.getVersion());
        result.addProperty("blocked", device.isBlocked());
        result.addProperty("suspended", device.isSuspended());
        result.add("phones", makePhones( device.getPhones( )) );
        
        // add sections and sensors
        Set<ISection> sections = device.getSections().stream()
                .filter(section -> (section.getObjectID() == objectID && !section.getSensors().isEmpty()) )
                .collect(Collectors.toSet());
        // Keeps only sections of this object that have at least one sensor; passing true then also
        // drops sensors that WebArmHelper.shouldFilterSensors rejects. The "stats" block after
        // this comes from WebArmDutyModDto for the same device.
        result.add("sections", makeSections(sections, true) );
        
        //statistics
        result.add("stats",  new WebArmDutyModDto( device ).toJson());
        
        return result;
    }


    /**
     * Public sensor builder, also used by makeSection. The three status flags become enum names,
     * and the sensor's type is sent as its description.
     */
    public static JsonObject makeSensor(ISensor sensor) {
        JsonObject result = new JsonObject();

        result.addProperty("sensorID", sensor.getId());
        result.addProperty("index", sensor.getIndex());
        result.addProperty("description", sensor.getDescription());
        result.addProperty("sectionID", sensor.getSectionID());
        result.addProperty("sectionIndex", sensor.getSectionIndex());
        result.addProperty("deviceID", sensor.getDeviceID());
        result.addProperty("state", sensor.getState().toString());
        result.addProperty("status", sensor.getCondition().getId());
        result.addProperty("blocked", sensor.isBlocked());
        // Each boolean is mapped to one of two enum names, for example isStatusAlarm() true gives
        // AlarmStatus.Alarm.toString() and false gives AlarmStatus.NotAlarm.toString(); this keeps
        // sensor output in the same format as the device and section enums.
        result.addProperty("alarmStatus", (sensor.isStatusAlarm() ? AlarmStatus.Alarm.toString() : AlarmStatus.NotAlarm.toString()));
        result.addProperty("guardStatus", (sensor.isStatusArmed() ? GuardStatus.Guard.toString() : GuardStatus.NotGuard.toString()));
        result.addProperty("faultStatus", (sensor.isStatusFault() ? FaultStatus.Fault.toString() : FaultStatus.NotFault.toString()));
        result.addProperty("type", sensor.getType().getDescription());
        result.addProperty("pin", WebArmHelper.getSensorPin(sensor));
        result.addProperty("extenderName", WebArmHelper.makeExtenderName(sensor.getExtenderID()));
        // Integer division by 1000 drops any remainder, so a delay of 2500 is sent as 2 and a
        // delay of 999 as 0.
        result.addProperty("delay", sensor.getDelay() / 1000L);

        return result;
    }


    /**
     * Takes an unordered Set and emits the sections sorted by ascending index; "filtered" is
     * passed on to makeSection as its sensor-filter switch.
     */
    static JsonArray makeSections(Set<ISection> sections, boolean filtered ) {
        JsonArray result = new JsonArray();

        // Integer.compare avoids the overflow that subtracting two indexes could cause. Sections
        // with equal indexes come out in whatever order the set gives.
        sections.stream().sorted((s1, s2) -> Integer.compare(s1.getIndex(), s2.getIndex())).forEach(section -> {
            result.add(makeSection(section, filtered));
        });

        return result;
    }

    /**
     * Adds the section's own status fields and flags, then its sensors sorted by ascending index.
     */
    static JsonObject makeSection(ISection section, boolean filterSensors) {
        JsonObject result = new JsonObject();

        result.addProperty("sectionID", section.getId());
        result.addProperty("index", section.getIndex());
        result.addProperty("status", section.getConditionID());
        result.addProperty("alarmStatus", section.getAlarmStatus().toString());
        result.addProperty("guardStatus", section.getGuardStatus().toString());
        result.addProperty("faultStatus", section.getFaultStatus().toString());
        result.addProperty("description", section.getDescription());
        result.addProperty("number", section.getNumber());
        result.addProperty("control", section.isControl());
        result.addProperty("fire", section.isFire());
        result.addProperty("gas", section.isGas());
        result.addProperty("kts", section.isKts());
        result.addProperty("water", section.isWater());

        JsonArray sensors = new JsonArray();

        section.getSensors().stream().sorted((s1, s2) -> Integer.compare(s1.getIndex(), s2.getIndex())).forEach(sensor -> {
            // Inside the forEach lambda, return skips only the current sensor, like continue in a
            // loop. Without filterSensors every sensor of the section is sent.
            if (filterSensors && WebArmHelper.shouldFilterSensors(sensor)) {
                return;
            }
            sensors.add(makeSensor(sensor));
        });

        result.add("sensors", sensors);

        return result;
    }


    /**
     * Builds one history entry. The time is formatted for the caller's timezone, and bgcolor is
     * derived from the color of the entry's HistoryType.
     */
    static JsonObject makeHistoryMessage(IHistory history, String timezone) {
        JsonObject result = new JsonObject();

        result.addProperty("historyID", history.getId());
        result.addProperty("alarmID", history.getAlarmID());
        result.addProperty("faultID", history.getFaultID());

        HistoryType historyType = history.getType();
        result.addProperty("type", historyType.toString());

        result.addProperty("time", WebArmHelper.makeTime(timezone, history.getTime()));
        result.addProperty("description", history.getComment());
        // "shortDescription" appears only for the five types accepted by hasShortDescription, so
        // clients must treat the key as optional.
        if (hasShortDescription(historyType)) {
            result.addProperty("shortDescription", history.getShortComment());
        }

        result.addProperty("bgcolor", WebArmHelper.makeColor(history.getType().getColor()));

        return result;
    }


    /**
     * True only for Alarm, Fault, Arm, Disarm and Location; every other HistoryType gets no short
     * comment.
     */
    private static boolean hasShortDescription(HistoryType historyType) {
        return historyType == HistoryType.Alarm ||
                historyType == HistoryType.Fault ||
                historyType == HistoryType.Arm ||
                historyType == HistoryType.Disarm ||
                historyType == HistoryType.Location;
    }


    /**
     * Full object card. The argument must really be a GuardObject, because the cast below throws
     * ClassCastException for any other IGuardObject, and fields such as tags, order and packet
     * numbers are read through that class.
     */
    static JsonObject makeObjectFull(IGuardObject guardObject, String timezone) throws WatchNotFoundException {
        JsonObject result = new JsonObject();

        GuardObject object = (GuardObject) guardObject;

        result.addProperty("objectID", object.getId());
        result.addProperty("number", object.getNumber());
        
        JsonArray tags = new JsonArray();
        object.getTags().stream().forEach( tag -> {
            tags.add( tag );
        });
        result.add("tags", tags);
        result.addProperty("status", object.getConditionID());
        result.add("statuses", WebArmHelper.calcObjectStatuses(object));
        result.addProperty("time", WebArmHelper.checkStatusGrafControl(object));
        result.addProperty("bgcolor", GuardFactory.getInstance().getObjectCondition(object.getConditionID()).getColor());

        // A missing contract does not fail the whole card: the catch fills the same four keys with
        // an empty number, ContractStatus.Unknown and 0 for both times, so clients always find
        // these keys.
        try {
            IContract contract = GuardFactory.getInstance().getContract(object.getContractId());
            result.addProperty("contract", contract.getNumber());
            result.addProperty("contractStatus", contract.getStatus().toString());
            result.addProperty("contractStartTime", WebArmHelper.makeTime(timezone, contract.getDateStart()));
            result.addProperty("contractStopTime", WebArmHelper.makeTime(timezone, contract.getDateEnd()));
        } catch (ContractNotFoundException ex) {
            result.addProperty("contract", "");
            result.addProperty("contractStatus", ContractStatus.Unknown.toString());
            result.addProperty("contractStartTime", 0);
            result.addProperty("contractStopTime", 0);
        }
        result.addProperty("serviceOrgName", object.getServiceOrgName());

        result.addProperty("description", object.getDescription());
        result.addProperty("customName", object.getCustomName());
        result.addProperty("remark", object.getRemark());
        // Several JSON keys differ from the getters that feed them: orderNumber, packetNumber and
        // serviceContractNumber come from getnOrder, getnPacket and getnService, and
        // vulnerabilities comes from getDefenseless.
        result.addProperty("orderNumber", object.getnOrder());
        result.addProperty("packetNumber", object.getnPacket());
        result.addProperty("serviceContractNumber", object.getnService());
        result.addProperty("police", object.getPolice());
        result.addProperty("guardedRooms", object.getRooms());
        result.addProperty("vulnerabilities", object.getDefenseless());
        result.addProperty("route", object.getRoute());
        result.addProperty("dislocation", object.getDislocation());
        result.addProperty("objectLocation", object.getXlocation());
        result.addProperty("entrance", object.getEntrance());
        result.addProperty("name", object.getName());

        result.addProperty("alarmStatus", object.getAlarmStatus().toString());
        result.addProperty("faultStatus", object.getFaultStatus().toString());
        result.addProperty("guardStatus", object.getGuardStatus().toString());
        result.addProperty("type", GuardFactory.getInstance().getObjectType(object.getTypeID()).getDescription());

        // The "comment" key carries getTalks(), not getRemark(); the remark is already sent above
        // under "remark".
        result.addProperty("comment", object.getTalks());
        result.addProperty("kts", WebArmHelper.isObjectHasKTS(object));
        result.addProperty("blocked", object.isBlocked());

        result.add("address", makeAddress(object.getAddress()));
        result.add("location", makeLocation(object.getLocation()));
        result.add("phones", makePhones(object.getPhones()));
        // Section IDs are resolved to ISection objects through WebArmHelper and then filtered and
        // sorted in the same way as device sections.
        result.add("sections", makeSections(WebArmHelper.findSectionsFromIds(object.getSectionList()), true));

        JsonArray responsibles = new JsonArray();
        // Responsibles are ordered by their position for this particular object, since
        // getObjectPosition takes the object ID; the same person can sit at different positions on
        // different objects.
        object.getResponsibles().stream()
              .sorted((r1, r2) -> Integer.compare(r1.getObjectPosition(object.getId()), r2.getObjectPosition(object.getId())))
              .forEach(responsible -> responsibles.add(makeResponsible(responsible)));

        result.add("responsibles", responsibles);
        result.add("schedule", WebArmJsonRealization.makeGuardSchedule(object));

        return result;
    }


    /**
     * Public builder for one responsible person. The title is sent as "description", and phones go
     * through makeResponsiblePhones, so they are formatted and carry only number and description.
     */
    public static JsonObject makeResponsible(IResponsible responsible) {
        JsonObject responsibleObject = new JsonObject();

        responsibleObject.addProperty("responsibleID", responsible.getId());
        responsibleObject.addProperty("name", responsible.getName());
        responsibleObject.addProperty("surname", responsible.getSurname());
        responsibleObject.addProperty("lastname", responsible.getLastName());
        responsibleObject.addProperty("description", responsible.getTitle());
        responsibleObject.add("address", makeAddress(responsible.getAddress()));
        responsibleObject.add("phones", makeResponsiblePhones(responsible.getPhones()));

        return responsibleObject;
    }


    /**
     * Copies every address part into a flat object; the district is sent under the key "province".
     */
    public static JsonObject makeAddress(Address addr) {
        JsonObject address = new JsonObject();

        address.addProperty("country", addr.getCountry());
        address.addProperty("region", addr.getRegion());
        address.addProperty("province", addr.getDistrict());
        address.addProperty("city", addr.getCity());
        address.addProperty("street", addr.getStreet());
        address.addProperty("house", addr.getHouse());
        address.addProperty("building", addr.getBuilding());
        address.addProperty("corpus", addr.getCorpus());
        address.addProperty("doorway", addr.getDoorway());
        address.addProperty("floor", addr.getFloor());
        address.addProperty("placeType", addr.getPlaceType());
        address.addProperty("flat", addr.getFlat());
        address.addProperty("zip", addr.getZip());
        address.addProperty("codeIntercom", addr.getCodeIntercom());

        return address;
    }


    /**
     * Object and device phones keep all fields, including SIM number, CCID and the active flag,
     * unlike the shorter responsible form below.
     */
    private static JsonArray makePhones(List<IPhone> phones) {
        JsonArray phonesArray = new JsonArray();

        phones.forEach(phone -> phonesArray.add(makePhone(phone)));

        return phonesArray;
    }


    /**
     * The number is sent as stored, without the formatting applied to responsible phones.
     */
    public static JsonObject makePhone(IPhone phone) {
        JsonObject phoneObject = new JsonObject();

        phoneObject.addProperty("number", phone.getPhone());
        phoneObject.addProperty("description", phone.getComment());
        phoneObject.addProperty("simNumber", phone.getSimNumber());
        phoneObject.addProperty("ccid", phone.getCcid());
        phoneObject.addProperty("isActive", phone.isActive());

        return phoneObject;
    }


    /**
     * Separate from makePhones so that responsible contacts expose only a formatted number and a
     * comment.
     */
    private static JsonArray makeResponsiblePhones(List<IPhone> phones) {
        JsonArray phonesArray = new JsonArray();

        phones.forEach(phone -> phonesArray.add(makeResponsiblePhone(phone)));

        return phonesArray;
    }


    /**
     * Only the number goes through WebArmHelper.formatPhone; the comment is copied unchanged.
     */
    private static JsonObject makeResponsiblePhone(IPhone phone) {
        JsonObject phoneObject = new JsonObject();

        phoneObject.addProperty("number", WebArmHelper.formatPhone(phone.getPhone()));
        phoneObject.addProperty("description", phone.getComment());

        return phoneObject;
    }


    /**
     * Builds a group entry. The conditionID key carries the condition's description text, not its
     * ID. The group must be a GuardGroup, because its alarms are read after a cast.
     */
    static JsonObject makeGroup(IGuardGroup group, String timezone) throws SQLException {
        JsonObject result = new JsonObject();
        result.addProperty("groupID", group.getId());
        result.addProperty("number", group.getNumber());
        result.addProperty("description", group.getDescription());
        result.addProperty("online", group.isOnline());
        result.addProperty("conditionID", GuardFactory.getInstance().getGroupCondition(group.getConditionID()).getDescription());
        // -1 stays in the output when no matching history entry exists, so a client can tell
        // "never happened" apart from a formatted time.
        result.addProperty("appointmentTime", -1);
        result.addProperty("endpointTime", -1);
        result.addProperty("password", group.getPassword());

        // Scans every history entry of every alarm of the group. When several entries match, later
        // ones overwrite earlier ones, so the last Select and the last Arrive in iteration order
        // win.
        for (IAlarm a : ((GuardGroup) group).getAlarms()) {
            for (IHistory h : a.getHistory()) {
                // Only entries whose comment contains the literal text followed by this group's
                // description count, which ties an alarm's history to this group.
                if (h.getComment().contains("ГЗ " + group.getDescription())) {

                    // The continue statements just end the checks for the current entry; a Select
                    // entry sets appointmentTime, an Arrive entry sets endpointTime, and any other
                    // type changes nothing.
                    if (h.getType() == HistoryType.Select) {
                        result.addProperty("appointmentTime",
                                WebArmHelper.makeTime(timezone, h.getTime()));
                        continue;
                    }
                    if (h.getType() == HistoryType.Arrive) {
                        result.addProperty("endpointTime",
                                WebArmHelper.makeTime(timezone, h.getTime()));
                        continue;
                    }

                }
            }
        }

        result.add("location", makeLocation(group.getLocation()));
        return result;
    }


    /**
     * Event row for a received envelope. Message and type text are worked out by WebArmHelper from
     * the event, while both colors come straight from the envelope.
     */
    static JsonObject makeEvent(IEnvelope event, String timezone) {
        JsonObject result = new JsonObject();
        result.addProperty("eventID", event.getId());
        result.addProperty("objectID", event.getObjectID());
        // "objectNumber" is filled from the envelope's key, not from an object lookup.
        result.addProperty("objectNumber", event.getKey());
        result.addProperty("deviceID", event.getDeviceID());
        result.addProperty("time", WebArmHelper.makeTime(timezone, event.getReceiveTime()));
        result.addProperty("section", event.getSection());
        result.addProperty("sensor", event.getSensor());

        result.addProperty("message", WebArmHelper.calcEventMessage(event));
        result.addProperty("type", WebArmHelper.calcEventType(event));
        result.addProperty("color", event.getColor());
        result.addProperty("bgcolor", event.getBgColor());

        return result;
    }


    /**
     * The image bytes are turned into a string by WebArmHelper.encodeByteData so they can travel
     * inside the JSON.
     */
    static JsonObject makeObjectImage(IObjectImage image) {
        JsonObject result = new JsonObject();
        result.addProperty("imageID", image.getId());
        result.addProperty("image", WebArmHelper.encodeByteData(image.getData()));
        result.addProperty("title", image.getName());
        result.addProperty("description", image.getDescription());
        return result;
    }


    /**
     * Looks up the plan by object ID. When no plan exists it returns an empty object instead of
     * null, so callers always receive a JsonObject.
     */
    public static JsonObject makeObjectPlan(IGuardObject object) throws SQLException {
        JsonObject result = new JsonObject();
        IObjectPlan plan = ObjectPlan.findByObjectID(object.getId());
        // The plan ID, encoded data and title are added together, so a client can check for
        // "planID" to see whether a plan exists.
        if (plan != null) {
            result.addProperty("planID", plan.getId());
            result.addProperty("plan", WebArmHelper.encodeByteData(plan.getData()));
            result.addProperty("title", plan.getName());
        }
        return result;
    }


    /**
     * Returns the user's stored "webArmConfig" parameter parsed as a JSON object, or null. Callers
     * must handle null, which covers both "nothing saved" and "unreadable".
     */
    static JsonObject makeUserConfig(IUser user) {
        try {
            // The casts need a User whose parameter value is a String; a failing cast, a null
            // value or unparsable text all end in the catch below.
            String config = (String) ((User) user).getParam("webArmConfig");
            if (config.isEmpty()) {
                return null;
            } else {
                return JsonParser.parseString(config).getAsJsonObject();
            }
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Minimal report entry holding only the ID and description, sent as "name".
     */
    static JsonObject makeReport(AlarmReport report) {
        JsonObject result = new JsonObject();
        result.addProperty("reportID", report.getId());
        result.addProperty("name", report.getDescription());
        return result;
    }


    /**
     * Reuses the fault form without history and then replaces its historyAmount of 0 with the real
     * count; Gson's addProperty overwrites an existing key.
     */
    static JsonObject makeFaultWithHistory(IFault fault, String timezone) throws SQLException {
        JsonObject result = makeFaultWithoutHistory(fault, timezone);
        // History.getAmount queries storage, so this builder can throw SQLException, while the
        // version without history does not need that query.
        result.addProperty("historyAmount", History.getAmount(fault));
        return result;
    }


    /**
     * Fault entry without a history count. The boolean keys show the fault's progress through
     * group acceptance, movement, arrival and the sending, sent and withdrawn states.
     */
    static JsonObject makeFaultWithoutHistory(IFault fault, String timezone) throws SQLException {
        JsonObject result = new JsonObject();

        result.addProperty("faultID", fault.getId());
        result.addProperty("objectID", fault.getObjectID());
        result.addProperty("description", fault.getDescription());
        result.addProperty("time", WebArmHelper.makeTime(timezone, fault.getTime()));

        result.addProperty("acceptedGZ", fault.isStatusAccepted());
        result.addProperty("movingGZ", fault.isStatusMove());
        result.addProperty("arrivedGZ", fault.isStatusArrive());
        result.addProperty("sentToDO", fault.isSentToDO());
        result.addProperty("rejectedDO", fault.isWithdrawed());
        result.addProperty("sendingToDO", fault.isSendingToDO());

        // 0 is a placeholder so that both fault forms carry the key; makeFaultWithHistory
        // overwrites it.
        result.addProperty("historyAmount", 0);

        JsonArray groups = new JsonArray();
        // Linked group IDs are sent as JSON numbers. If looking them up throws
        // ObjectNotFoundException, the error is logged and the fault is still returned with
        // whatever group IDs were added before the failure.
        try {
            fault.getLinkedGroups().forEach(groupID -> groups.add(new JsonPrimitive(groupID)));
        } catch (ObjectNotFoundException ex) {
            Log.log("rc-WebArm", "makeFault").error(ex, ex);
        }
        result.add("groups", groups);

        return result;
    }


    /**
     * Builds one map cluster from the objects that fall inside the given bounds.
     */
    static JsonObject makeCluster(Bounds bounds, List<IGuardObject> objects) {
        JsonObject result = new JsonObject();

        Location location;
        // Small clusters are placed at the middle of their objects with rounded coordinates;
        // clusters at or above MAX_CLUSTER_SIZE_FOR_ROUNDING are placed at the exact center of the
        // bounds, so their position does not depend on how objects are spread inside it.
        if (objects.size() < WebArmConstants.MAX_CLUSTER_SIZE_FOR_ROUNDING) {
            location = WebArmHelper.findObjectsMiddleLocation(objects);
            result.add("location", makeRoundedLocation(location));
        } else {
            location = bounds.getCenter();
            result.add("location", makeLocation(location));
        }

        result.addProperty("status", WebArmHelper.calculateClasterStatus(objects));
        result.addProperty("amount", objects.size());
        // The ID joins the location string and the object count with a colon, so the ID changes
        // whenever the position or the number of objects changes.
        result.addProperty("clusterID", location.toString() + ":" + objects.size());

        return result;
    }


    /**
     * Exact coordinates under the keys "lat" and "lng"; shared by objects, groups, clusters and
     * track points.
     */
    private static JsonObject makeLocation(Location loc) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", loc.getLatitude());
        location.addProperty("lng", loc.getLongitude());
        return location;
    }


    /**
     * Same keys as makeLocation, but each coordinate is passed through
     * WebArmHelper.getRoundedDouble; only small clusters use it.
     */
    private static JsonObject makeRoundedLocation(Location loc) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", WebArmHelper.getRoundedDouble(loc.getLatitude()));
        location.addProperty("lng", WebArmHelper.getRoundedDouble(loc.getLongitude()));
        return location;
    }


    /**
     * The UUID is sent as its string form, and the sound data is copied as it is.
     */
    static JsonObject makeSound(ISound sound) {
        JsonObject result = new JsonObject();
        result.addProperty("soundID", sound.getUuid().toString());
        result.addProperty("name", sound.getName());
        result.addProperty("data", sound.getData());
        // A sound counts as default when its watcher ID is -1; every other watcher ID marks a
        // sound tied to a specific watcher.
        result.addProperty("default", (sound.getWatcherId() == -1));
        return result;
    }


    /**
     * Wraps the object's track points together with the object ID; the points stay in the order of
     * the list.
     */
    static JsonObject makeTrack(IGuardObject o, List<Location> list, String timezone) {
        JsonObject result = new JsonObject();

        result.add("track", makeTrackPoints(list, timezone));
        result.addProperty("objectID", o.getId());

        return result;
    }


    /**
     * An empty list gives an empty "track" array, not a missing key.
     */
    private static JsonArray makeTrackPoints(List<Location> list, String timezone) {
        JsonArray track = new JsonArray();

        list.forEach(loc -> track.add(makeTrackPoint(loc, timezone)));

        return track;
    }


    /**
     * Each point holds nested coordinates and its own time, formatted for the caller's timezone.
     */
    private static JsonObject makeTrackPoint(Location location, String timezone) {
        JsonObject point = new JsonObject();
        // Coordinates come from location.getLocation() rather than from the outer Location itself.
        point.add("location", makeLocation(location.getLocation()));
        point.addProperty("time", WebArmHelper.makeTime(timezone, location.getTime()));
        return point;
    }


    /**
     * The title is built by WebArmHelper from both the responsible and the key; the PIN is copied
     * unchanged.
     */
    static JsonObject makeAcessKey(IResponsible resp, IPassKey key) {
        JsonObject result = new JsonObject();
        result.addProperty("accessKeyID", key.getId());
        result.addProperty("title", WebArmHelper.calcAccessKeyTitle(resp, key));
        result.addProperty("pin", key.getPin());
        return result;
    }


    /**
     * Session description for a logged-in user. Server time and offset use the user's own
     * timezone, and permissions and mirror URLs are built from the user's parameters and watcher.
     */
    static JsonObject makeUser(User user) {
        JsonObject result = new JsonObject();

        result.addProperty("userID", user.getId());
        result.addProperty("login", user.getLogin());
        result.addProperty("name", user.getName());
        // AtomTime.currentTime() is read separately for serverTime and for offset, and both use
        // the user's timezone.
        result.addProperty("serverTime", WebArmHelper.makeTime(user.getTimeZone(), AtomTime.currentTime()));
        result.addProperty("offset", WebArmHelper.makeOffset(user.getTimeZone(), AtomTime.currentTime()));
        result.addProperty("armType", WebArmHelper.armAccessParamToString(user.getArmRegime()));
        result.add("permissions", makeUserPermissions(user));
        result.add("mirrorIPs", makeMirrorIps(user));

        return result;
    }


    /**
     * "gz" always appears and defaults to false. The other permission keys appear only when the
     * matching parameter exists, so a client must treat a missing key as not granted.
     */
    private static JsonObject makeUserPermissions(User user) {
        JsonObject permissions = new JsonObject();
        permissions.addProperty("gz", false);
        // Deleting reports depends only on the admin flag, not on any user parameter.
        permissions.addProperty("allowReportsDeletion", user.isAdmin());

        // If the same parameter name appears twice, the later value overwrites the earlier one;
        // parameter names not listed here are ignored.
        for (IParameter param : user.getParams()) {
            String value = param.getValue();
            switch (param.getName()) {
                case "accessGroups":
                    // Boolean.valueOf gives true only for "true" in any letter case; "1", "yes",
                    // an empty string or null all give false.
                    permissions.addProperty("gz", Boolean.valueOf(value));
                    break;
                case "accessSuspend":
                    permissions.addProperty("suspense", Boolean.valueOf(value));
                    break;
                case "allowArmSettings":
                    permissions.addProperty("allowSettings", Boolean.valueOf(value));
                    break;
                case "accessArm":
                    permissions.addProperty("arm", Boolean.valueOf(value));
                    break;
                case "accessDisarm":
                    permissions.addProperty("disarm", Boolean.valueOf(value));
                    break;
            }
        }

        return permissions;
    }


    /**
     * Lists one URL for each mirror broadcast of the user's watcher, all using the same port from
     * settings.
     */
    private static JsonArray makeMirrorIps(IUser user) {
        JsonArray mirrorIPs = new JsonArray();
        // The port is read from "server.webarm.mirror.http.port", with
        // SettingsDefaults.WEBARM_MIRROR_PORT when it is not set.
        int mirrorPort = Settings.getInstance().get("server.webarm.mirror.http.port", SettingsDefaults.WEBARM_MIRROR_PORT);

        BroadcastFactory.getInstance().findMirrorsByWatcherId(user.getWatcherId()).forEach(broadcast -> {
            try {
                StringBuilder builder = new StringBuilder();
                builder.append("http://").append(broadcast.getContextValue("address")).append(":").append(mirrorPort).append("/webarm");

                JsonObject ip = new JsonObject();
                ip.addProperty("ip", builder.toString());
                mirrorIPs.add(ip);
            } catch (Exception e) {
                // skip record
            }
        });

        return mirrorIPs;
    }
}
