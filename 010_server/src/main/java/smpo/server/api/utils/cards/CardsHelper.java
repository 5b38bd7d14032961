/*
 * Builds the Gson JSON payloads for an API's card views: tables, contracts, objects, devices,
 * sensors, events, special days, button flags, logs, configuration and update statistics. Each
 * public static method reads entities from the GuardFactory or EventConverter singletons, or from
 * database lookups such as Envelope.list, SpecialDays, ObjectImage and ObjectPlan. It wraps each
 * entity in a DTO and collects the DTO's toJson output into a JsonArray or JsonObject. The class
 * holds no fields, so calls share no state and need no set order. A missing entity is either
 * thrown to the caller or logged and skipped, and the id -1 marks "no contract", "no object" or
 * "shared by all watchers" in the filters.
 */
package smpo.server.api.utils.cards;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import config_parser.converter.IniConverter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import smpo.common.enums.ChannelType;
import smpo.common.enums.Event;
import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.CustomerNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IObjectImage;
import smpo.common.interfaces.IObjectPlan;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IUser;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.Log;
import smpo.server.api.utils.APIHelper;
import smpo.server.api.utils.APIUtils;
import smpo.server.api.utils.kros.AddressDTO;
import smpo.server.api.utils.kros.ConditionsFullDTO;
import smpo.server.api.utils.kros.ContractShortDto;
import smpo.server.api.utils.kros.DeviceDTO;
import smpo.server.api.utils.kros.DeviceShortDTO;
import smpo.server.api.utils.kros.DutyModDto;
import smpo.server.api.utils.kros.EnvelopeDTO;
import smpo.server.api.utils.kros.ExtenderDTO;
import smpo.server.api.utils.kros.ImageDTO;
import smpo.server.api.utils.kros.ObjectDTO;
import smpo.server.api.utils.kros.ObjectShortDTO;
import smpo.server.api.utils.kros.PlanDTO;
import smpo.server.api.utils.kros.SectionDTO;
import smpo.server.api.utils.kros.SectionsShortDTO;
import smpo.server.api.utils.kros.SensorDTO;
import smpo.server.api.utils.kros.StatisticOfUpdatesDTO;
import smpo.server.api.utils.kros.TablesShortDTO;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.ObjectImage;
import smpo.server.primitives.ObjectPlan;
import smpo.server.primitives.SpecialDays;
import smpo.server.primitives.User;
import smpo.server.primitives.Watcher;
import smpo.server.statistic.StatisticOfUpdates;

public class CardsHelper {

    public static JsonArray makeTablesList(IUser user) {
        JsonArray result = new JsonArray();
        // A table whose watcher id is -1 is visible to every user; any other table appears only
        // for the user's own watcher. forEachOrdered keeps the converter's list order in the
        // output.
        EventConverter.getInstance().getTableList().stream().filter((table) -> (table.getWatcherId() == -1 || table.getWatcherId() == user.getWatcherId())).forEachOrdered((table) -> {
            result.add(new TablesShortDTO(table).toJson());
        });
        return result;
    }

    public static JsonArray makeContractObjects(IUser user, Long id) {
        JsonArray result = new JsonArray();
        // First pass: the watcher's objects that belong to no contract (contract id -1),
        // serialized with the flag false. The contract's own objects follow with the flag true, so
        // one array mixes both groups.
        GuardFactory.getInstance().getObjectList().stream().filter((object) -> user.getWatcherId() == object.getWatcherId() && object.getContractId() == -1)
                .forEach((object) -> {
                    result.add(new ObjectShortDTO(object).toJson(false));
                });
        try {
            // With id -1 no contract lookup happens and only the unassigned objects are returned.
            // A contract id that is not found is logged, and the unassigned list is still
            // returned.
            if (!id.equals((long) -1)) {
                GuardFactory.getInstance().getContract(id).getObjects().forEach((objectId) -> {
                    try {
                        // An object id listed in the contract but missing from the factory is
                        // logged and left out; the other objects are still added.
                        result.add(new ObjectShortDTO(GuardFactory.getInstance().getObject(objectId)).toJson(true));
                    } catch (ObjectNotFoundException ex1) {
                        Log.log("rc-ServletKrosV1", "sendContractObjects not found object " + objectId).error(ex1, ex1);
                    }
                });
            }
        } catch (ContractNotFoundException ex) {
            Log.log("rc-ServletKrosV1", "sendContractObjects not found contract " + id).error(ex, ex);
        }
        return result;
    }

    public static JsonArray makeTimeZonesList() {
        JsonArray result = new JsonArray();
        // Each Tz.list() row is read positionally: element 0 becomes "value" and element 1 becomes
        // "title", both through toString.
        Arrays.asList(Tz.list()).forEach((timeZone) -> {
            JsonObject element = new JsonObject();
            element.addProperty("value", timeZone[0].toString());
            element.addProperty("title", timeZone[1].toString());
            result.add(element);
        });
        return result;
    }

    public static JsonObject makeSectionsSensors(long deviceId) throws DeviceNotFoundException {
        JsonObject result = new JsonObject();
        // The device is fetched once and reused for both arrays, so sections and sensors describe
        // the same instance; an unknown id throws DeviceNotFoundException before any JSON is
        // built.
        IDevice device = GuardFactory.getInstance().getDevice(deviceId);
        result.add("sections", makeSections(device));
        result.add("sensors", makeSensors(device, true));
        return result;
    }

    public static JsonObject makeExtendersSensors(long deviceId) throws DeviceNotFoundException {
        JsonObject result = new JsonObject();
        IDevice device = GuardFactory.getInstance().getDevice(deviceId);
        result.add("extenders", makeExtenders(device));
        result.add("sensors", makeSensors(device, true));
        return result;
    }
    

    /**
     * Sensors are sorted ascending by index before output. When filterSensors is true, any sensor
     * that shouldFilterSensors rejects is skipped; the return inside the lambda only ends that
     * sensor's iteration.
     */
    public static JsonArray makeSensors(IDevice device, boolean filterSensors) {
        JsonArray result = new JsonArray();
        device.getSensors().stream().sorted((s1, s2) -> Integer.compare(s1.getIndex(), s2.getIndex()))
                .forEach((sensor) -> {
                    if (filterSensors && shouldFilterSensors(sensor))
                        return;
                    result.add(new SensorDTO(sensor).toJson());
                });
        return result;
    }

    public static JsonArray makeSections(IDevice device) {
        JsonArray result = new JsonArray();
        // Sections with no sensors are left out entirely.
        device.getSections().stream().filter((it) -> !it.getSensors().isEmpty()).forEach((section) -> {
            result.add(new SectionDTO(section).toJson());
        });
        return result;
    }

    public static JsonArray makeExtenders(IDevice device) {
        JsonArray result = new JsonArray();
        device.getExtenders().forEach((extender) -> {
            result.add(new ExtenderDTO(extender).toJson());
        });
        return result;
    }

    /**
     * Reads one page of at most 300 envelopes starting at offset 0. Envelopes blocked by the
     * user's filters are dropped silently, so the array can hold fewer than 300 entries.
     */
    public static JsonArray makeDeviceEvents(IUser user, long deviceId) throws DeviceNotFoundException {
        JsonArray result = new JsonArray();
        int count = 300;
        long offset = 0;
        IDevice device = GuardFactory.getInstance().getDevice(deviceId);
        try {
            for (IEnvelope e : Envelope.list(device, null, null, count, offset)) {
                try {
                    // The cast requires the IUser to be a User instance, otherwise a
                    // ClassCastException escapes. The device's engineer mode is passed so the
                    // filters can take it into account, and the filtered envelope replaces the
                    // loop variable.
                    e = (IEnvelope) ((User) user).applyFilters(e, device.isEngineerMode(), null);
                    // For the battery-low-capacity event the info text is cleared on the envelope
                    // before serialization, so that event is sent without its details.
                    if (e.getCode() == Event.BATTERY_LOW_CAPACITY.getCode()) {
                        e.setInfo("");
                    }
                    // Timestamps are rendered in the requesting user's time zone.
                    result.add(new EnvelopeDTO(e).toJson(user.getTimeZone()));
                } catch (BlockedByFilterException e1) {
                }
            }
        } catch (SQLException ex) {
            // A database failure is logged, and the array built so far is returned instead of an
            // error.
            Log.log("rc-ServletKrosV1", "sendDeviceEvents deviceId: " + deviceId).error(ex, ex);
        }
        return result;
    }

    public static JsonObject makeDeviceCondition(long id) throws DeviceNotFoundException {
        JsonObject result = new JsonObject();
        DeviceDTO deviceDTO = new DeviceDTO(GuardFactory.getInstance().getDevice(id));
        // The condition check runs before the three getters are read, so the alarm, fault and arm
        // conditions come from this check.
        deviceDTO.checkDeviceConditions();
        result.add("condition", new ConditionsFullDTO(deviceDTO.getAlarmCondition(), deviceDTO.getFaultCondition(), deviceDTO.getArmCondition()).toJson());
        return result;
    }

    public static JsonObject makeDeviceStats(long id) throws DeviceNotFoundException {
        IDevice device = GuardFactory.getInstance().getDevice(id);
        return new DutyModDto(device).toJson();
    }

    public static JsonObject makeAllObjects(IUser user) {
        JsonObject result = new JsonObject();
        JsonArray objects = new JsonArray();
        // Unlike makeContractObjects, this lists every object of the user's watcher, whatever its
        // contract, always with the flag true.
        GuardFactory.getInstance().getObjectList().stream().filter((object) -> (user.getWatcherId() == object.getWatcherId()))
                .forEach((object) -> {
                    objects.add(new ObjectShortDTO(object).toJson(true));
                });
        result.add("objects", objects);
        return result;
    }

    public static JsonObject makeObjectConditions(long id) throws ObjectNotFoundException {
        JsonObject result = new JsonObject();
        ObjectDTO objectDTO = new ObjectDTO(GuardFactory.getInstance().getObject(id));
        objectDTO.checkObjectConditions();
        result.add("condition", new ConditionsFullDTO(objectDTO.getAlarmCondition(), objectDTO.getFaultCondition(), objectDTO.getArmCondition()).toJson());
        return result;
    }

    public static JsonArray makeSpecialDays(long objectId, IUser user) throws SQLException {
        JsonArray result = new JsonArray();
        // Each result map becomes one JSON object. The "date" key is copied as is. Any other key
        // is treated as a day-type code: "2" gives preHoliday, "3" gives holiday, "4" gives
        // workingDayOff, and any other value gives an empty string. If a map holds several
        // non-date keys, addProperty overwrites "type", so the last entry iterated wins.
        for (Map<String, String> map : SpecialDays.findSpecialDays(user.getWatcherId(), objectId, false)) {
            JsonObject specialDay = new JsonObject();
            map.entrySet().stream().forEach((entry) -> {
                if (entry.getKey().equals("date")) {
                    specialDay.addProperty("date", entry.getValue());
                } else {
                    String type = "";
                    switch (entry.getValue()) {
                        case "2":
                            type = "preHoliday";
                            break;
                        case "3":
                            type = "holiday";
                            break;
                        case "4":
                            type = "workingDayOff";
                            break;
                    }
                    specialDay.addProperty("type", type);
                }
            });
            result.add(specialDay);
        }
        return result;
    }

    public static JsonArray makeTypesOfObject(long watcherId) {
        JsonArray result = new JsonArray();
        // Includes the watcher's own object types plus the shared ones (watcher id -1).
        GuardFactory.getInstance().getObjectTypes().values().stream()
                .filter((type) -> (type.getWatcherId() == watcherId || type.getWatcherId() == -1))
                .map((IObjectType dt) -> {
                    JsonObject type = new JsonObject();
                    type.addProperty("typeId", dt.getId());
                    // The description is the image, then the description in parentheses, with a
                    // trailing space; for example, image "A" and description "B" give "A (B) ".
                    type.addProperty("description", dt.getImage() + " (" + dt.getDescription() + ") ");
                    return type;
                })
                .forEachOrdered((type) -> {
                    result.add(type);
                });
        return result;
    }

    public static JsonArray makeTags(IUser user) throws WatcherNotFoundException {
        JsonArray result = new JsonArray();
        ((Watcher) GuardFactory.getInstance().getWatcher(user.getWatcherId())).getTagsList().forEach((tag) -> {
            result.add(tag);
        });
        return result;
    }

    /**
     * Lists the object's own devices with the flag true, then the watcher's pretendent devices
     * that are not already listed, with the flag false. A device in both groups therefore appears
     * once, as checked.
     */
    public static JsonArray makeObjectDevices(IUser user, long objectId) throws ObjectNotFoundException {
        JsonArray result = new JsonArray();
        Set<Long> deviceList = new HashSet<>();
        // With objectId -1 no object lookup happens and only the pretendents are returned. An
        // unknown object id throws ObjectNotFoundException, but an unknown watcher is only logged.
        if (objectId != -1) {
            deviceList.addAll(GuardFactory.getInstance().getObject(objectId).getDeviceList());
            // The ids pass through a HashSet, so the object's devices come out in no defined
            // order. A device id missing from the factory is logged and skipped.
            deviceList.forEach((deviceId) -> {
                try {
                    result.add(new DeviceShortDTO(GuardFactory.getInstance().getDevice(deviceId)).toJson(true));
                } catch (DeviceNotFoundException ex1) {
                    Log.log("rc-ServletKrosV1", "not found device " + deviceId).error(ex1, ex1);
                }
            });
        }
        try {
            ((Watcher) GuardFactory.getInstance().getWatcher(user.getWatcherId())).getPretendentsList().stream()
                    .filter((device) -> (!deviceList.contains(device.getId())))
                    .forEachOrdered((device) -> {
                        result.add(new DeviceShortDTO(device).toJson(false));
                    });
        } catch (WatcherNotFoundException ex) {
            Log.log("rc-ServletKrosV1", "not found watcher " + user.getWatcherId()).error(ex, ex);
        }
        return result;
    }

    public static JsonArray makeObjectSections(long objectId, long deviceId) throws DeviceNotFoundException {
        JsonArray result = new JsonArray();
        GuardFactory.getInstance().getDevice(deviceId).getSections().forEach((section) -> {
            boolean checked = false;
            // A section is listed only if it has sensors and is either unassigned (-1) or assigned
            // to this object; it is checked only when assigned. For example, with objectId 7, a
            // section on object 7 is checked, a section on -1 is unchecked, and a section on 9 is
            // omitted.
            if (!section.getSensors().isEmpty() && (section.getObjectID() == -1 || section.getObjectID() == objectId)) {
                if (section.getObjectID() != -1) {
                    checked = true;
                }
                result.add(new SectionsShortDTO(section).toJson(checked));
            }
        });
        return result;
    }

    public static JsonObject makeGuardObjectParams(long objectId) throws SQLException {
        JsonObject result = new JsonObject();
        result.add("images", makeImages(objectId));
        // makePlan returns null when the object has no plan; Gson's add stores that as JsonNull,
        // so "plan" is still present in the output.
        result.add("plan", makePlan(objectId));
        return result;
    }

    public static JsonArray makeImages(long objectId) throws SQLException {
        JsonArray imageArray = new JsonArray();
        // Each image row of the object becomes one element; an object with no images yields an
        // empty array.
        for (IObjectImage image : ObjectImage.listByObjectID(objectId)) {
            imageArray.add(new ImageDTO(image).toJson());
        }
        return imageArray;
    }

    public static JsonObject makePlan(long objectId) throws SQLException {
        JsonObject plan = null;
        IObjectPlan objectPlan = ObjectPlan.findByObjectID(objectId);
        if (objectPlan != null) {
            plan = new PlanDTO(objectPlan).toJson();
        }
        return plan;
    }

    /**
     * Reads the request body as JSON, takes the object ids from it, and merges their device sets,
     * so a device shared by two objects is listed once. Any failure while reading or parsing is
     * logged, and the response still carries a (possibly empty) "devices" array.
     */
    public static JsonObject makeDevices (HttpServletRequest req){
        JsonObject result = new JsonObject();
        JsonArray devices = new JsonArray();
        
        try {
            JsonObject body = APIUtils.getAsJsonObject(req);
            Set<Long> deviceIds = getDeviceIds(APIHelper.getObjectIds(body));
            deviceIds.stream().forEach((deviceId) -> {
                try {
                    devices.add(new DeviceShortDTO(GuardFactory.getInstance().getDevice(deviceId)).toJson(false));
                } catch (DeviceNotFoundException ex1) {
                    Log.log("rc-ServletKrosV1", "deviceId " + deviceId).error(ex1, ex1);
                }
            });
        } catch (Exception ex) {
            Log.log("rc-ServletKrosV1", "sendDevices").error(ex, ex);
        }
        result.add("devices", devices);        
        
        return result;
    }

    public static JsonObject makeObjectContracts(IUser user) {
        JsonObject result = new JsonObject();
        JsonArray contractsArray = new JsonArray();

        // Deleted contracts are excluded, as are contracts of other watchers.
        GuardFactory.getInstance().getContractList().stream()
                .filter(c -> (!c.isDeleted() && c.getWatcherId() == user.getWatcherId()))
                .forEach((c) -> {
                    contractsArray.add(new ContractShortDto(c).toJson());
                });

        result.add("contracts", contractsArray);
        return result;
    }

    public static JsonObject makeCompany(ICustomer company) throws CustomerNotFoundException {
        JsonObject result = new JsonObject();
        // A null company, or one with an empty name, is reported as CustomerNotFoundException
        // instead of an empty object.
        if (company == null || company.getName().isEmpty()) {
            throw new CustomerNotFoundException();
        } else {
            result.addProperty("name", company.getName());
            result.addProperty("fullName", company.getFullName());
            result.addProperty("chiefName", company.getChiefName());
            result.addProperty("kpp", company.getKpp());
            result.addProperty("okpo", company.getOkpo());
            result.addProperty("ogrn", company.getOgrn());
            result.add("address", new AddressDTO(company.getAddress()).toJson());
        }
        return result;
    }

    /**
     * Each flag starts false and is only ever set to true, so the result is the OR over all the
     * device's channels. For example, a device whose only channel is UARM gets arm, disarm and
     * get-condition, and every other flag stays false.
     */
    public static JsonObject makeButtonConfig(long deviceId) throws DeviceNotFoundException{
        JsonObject result = new JsonObject();
        IDevice device = GuardFactory.getInstance().getDevice(deviceId);        
        boolean isCommand = false;
        boolean isArmButton = false;
        boolean isDisarmButton = false;
        boolean isGetConfigButton = false;
        boolean isGetConditionButton = false;
        boolean isGetPingButton = false;
        boolean isConfiguratorButton = false;

        boolean isExportConfigurationButton = false;
        boolean isExportLogsButton = false;
        boolean isStopLogsButton = false;
        boolean isDownloadLogsButton = false;
        
        for (IChannel channel: device.getChannels()) {
            // EPPS counts here only when its driver name is exactly "TcpARM7"; the constant-first
            // equals also tolerates a null driver name.
            if (channel.getChannelType() == ChannelType.PK4 ||
                    channel.getChannelType() == ChannelType.UARM ||
                    (channel.getChannelType() == ChannelType.EPPS && "TcpARM7".equals(channel.getDriverName()))) {
                isArmButton = true;
                isDisarmButton = true;
                isGetConditionButton = true;
            }
            if (channel.getChannelType() == ChannelType.PK4) {
                // The cast requires a Device instance. The configurator button needs configuring
                // to be enabled and not blocked, while the other PK4 flags are set regardless.
                if (!((Device) device).isConfiguringBlocked() && ((Device) device).isConfiguringEnable()) {
                    isConfiguratorButton = true;
                }
                isCommand = true;
                isGetConfigButton = true;
                isExportConfigurationButton = true;
            } else if (channel.getChannelType() == ChannelType.EPPS && "TcpARM7".equals(channel.getDriverName())) {
                isGetConfigButton = true;
                isGetPingButton = true;
            }
            // This type-id test sits inside the channel loop, so a device with no channels gets no
            // log buttons even if its type id starts with "S".
            if (device.getTypeID().startsWith("S")) {
                isExportLogsButton = true;
                isStopLogsButton = true;
                isDownloadLogsButton = true;
            }
        }
        result.addProperty("isCommand", isCommand);
        result.addProperty("isArmButton", isArmButton);
        result.addProperty("isDisarmButton", isDisarmButton);
        result.addProperty("isGetConfigButton", isGetConfigButton);
        result.addProperty("isGetConditionButton", isGetConditionButton);
        result.addProperty("isGetPingButton", isGetPingButton);
        result.addProperty("isConfiguratorButton", isConfiguratorButton);
        result.addProperty("isExportConfigurationButton", isExportConfigurationButton);
        result.addProperty("isExportLogsButton", isExportLogsButton);
        result.addProperty("isStopLogsButton", isStopLogsButton);
        result.addProperty("isDownloadLogsButton", isDownloadLogsButton);
        return result;
    }

    public static JsonArray makeLogs(IDevice device) throws WatcherNotFoundException, IOException{
        JsonArray logs = new JsonArray();
        // All log lines are joined with newlines into a single string element. An empty log list
        // yields one empty-string element, not an empty array.
        logs.add(((Device) device).getLogs().stream()
                .collect(Collectors.joining("\n")));
        return logs;
    }

    public static JsonArray makeConfiguration(IDevice device) throws UnsupportedEncodingException, IOException{
        JsonArray result = new JsonArray();
        // The device's configuration map is rendered as INI text and returned as a single string
        // element.
        result.add(IniConverter.toIni(device.getConfigMap()));
        return result;
    }

    public static JsonObject makeStatistics(IUser user, List<StatisticOfUpdates> statistics) throws WatcherNotFoundException {
        JsonObject result = new JsonObject();
        // The user's isStatisticShowAgain value is copied as is under the key "dontShowAgain".
        result.addProperty("dontShowAgain", user.isStatisticShowAgain());
        result.add("result", makeStatisticsForWatcher(user, statistics));
        return result;
    }

    public static JsonObject makeSurgardParams(int port, long oid) {
        JsonObject result = new JsonObject();
        result.addProperty("port", port);
        // The oid argument is written under the key "cid".
        result.addProperty("cid", oid);
        return result;
    }

    private static JsonArray makeStatisticsForWatcher(IUser user, List<StatisticOfUpdates> statistics) throws WatcherNotFoundException {
        JsonArray result = new JsonArray();
        JsonObject jsonObject = new JsonObject();
        
        jsonObject.addProperty("watcherName", GuardFactory.getInstance().getWatcher(user.getWatcherId()).getName());
        // An empty list gets one placeholder entry stamped with the current time, so the client
        // always receives at least one statistic. This mutates the caller's list, which must
        // therefore be modifiable.
        if(statistics.isEmpty())
            statistics.add(new StatisticOfUpdates().setTime(new java.sql.Timestamp(System.currentTimeMillis())));
        jsonObject.add("statistics", makeStatistic(statistics));
        result.add(jsonObject);
        return result;
    }

    private static JsonArray makeStatistic(List<StatisticOfUpdates> statistics) {
        JsonArray result = new JsonArray();
        // Statistics keep the list's order, one DTO each.
        statistics.forEach((statistic) -> result.add(new StatisticOfUpdatesDTO(statistic).toJson()));
        return result;
    }

    private static Set<Long> getDevicesByObjectId(Long objectId) throws ObjectNotFoundException {
        // An unknown object id throws ObjectNotFoundException, which getDeviceIds catches for each
        // object.
        return GuardFactory.getInstance().getObject(objectId).getDeviceList();
    }

    /**
     * Objects that are not found are logged and contribute no devices; the HashSet removes
     * duplicate device ids shared between objects.
     */
    private static Set<Long> getDeviceIds(Set<Long> guardObjectIds) {
        Set<Long> deviceIds = new HashSet<>();
        guardObjectIds.forEach((objectId) -> {
            try {
                deviceIds.addAll(getDevicesByObjectId(objectId));
            } catch (ObjectNotFoundException ex) {
                Log.log("rc-ServletKrosV1", "guardObject " + objectId).error(ex, ex);
            }
        });
        return deviceIds;
    }
    /**
     * Sensors of type TYPE_NOT_DEF or TYPE_SKIP are hidden whatever their state. Any other sensor
     * is hidden only when its state is UNUSED.
     */
    private static boolean shouldFilterSensors(ISensor sensor) {
        switch (sensor.getType()) {
            case TYPE_NOT_DEF:
            case TYPE_SKIP:
                return true;
            default:
                switch (sensor.getState()) {
                    case UNUSED:
                        return true;
                    default:
                        return false;
                }                
        }
    }
}
