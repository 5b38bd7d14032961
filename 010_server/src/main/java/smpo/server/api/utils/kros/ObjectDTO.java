/*
 * Converts one guard object to and from JSON for an API, editing that object in place. toJson
 * reads the object's fields, adds the contract number and type description looked up through
 * GuardFactory, and calls checkObjectConditions to fill the three condition fields before nesting
 * them. fromJson copies each supplied field that differs from the stored one and records a
 * readable label for it in one of three change lists, which callers read afterwards through the
 * getters. Many members cast the wrapped object to GuardObject, so it must be one, or a
 * ClassCastException is thrown.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import smpo.common.enums.FaultStatus;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.RequestErrorException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IResponsible;
import smpo.common.primitives.Location;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.api.utils.APIHelper;
import smpo.server.data.ObjectCondition;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.GuardObject;

public class ObjectDTO {

    /**
     * Both fromJson and checkObjectConditions change this instance in place; the latter can
     * overwrite its fault status.
     */
    private final IGuardObject object;
    /**
     * The three conditions stay null until checkObjectConditions runs, so their getters return
     * null before toJson or a direct call.
     */
    private ObjectCondition alarmCondition;
    private ObjectCondition faultCondition;
    private ObjectCondition armCondition;
    /**
     * The change lists only ever grow and are never cleared, so calling fromJson twice on one DTO
     * collects the labels of both calls. One call can also add the same label twice, for example
     * the contract label when both contractId and contractNumber differ.
     */
    private final List<String> objectChanges = new ArrayList<>();
    private final List<String> sectionsChanges = new ArrayList<>();
    private final List<String> responsibleChanges = new ArrayList<>();

    //==========================================================================
    // Public methods
    //==========================================================================
    public JsonObject toJson() {
        JsonObject result = new JsonObject();
        result.addProperty("objectId", object.getId());
        result.addProperty("title", object.getNumber() + ": " + object.getName());
        result.addProperty("contractId", object.getContractId());
        try {
            // A missing contract yields an empty contractNumber instead of failing the whole
            // conversion.
            result.addProperty("contractNumber", GuardFactory.getInstance().getContract(object.getContractId()).getNumber());
        } catch (ContractNotFoundException ex) {
            result.addProperty("contractNumber", "");
        }
        result.addProperty("objectNumber", object.getNumber());
        result.addProperty("name", object.getName());
        result.addProperty("customName", object.getCustomName());
        result.add("address", new AddressDTO(object.getAddress()).toJson());
        JsonObject type = new JsonObject();
        type.addProperty("typeId", object.getTypeID());
        type.addProperty("description", GuardFactory.getInstance().getObjectType(object.getTypeID()).getDescription());
        result.add("type", type);
        JsonArray tags = new JsonArray();
        object.getTags().forEach((tag) -> {
            tags.add(new JsonPrimitive(tag));
        });
        result.add("tags", tags);
        result.addProperty("remark", object.getRemark());
        result.addProperty("comment", ((GuardObject) object).getTalks());
        result.addProperty("isLockLocation", object.isLockLocation());
        // Coordinates are output from getLocation, while fromJson compares against
        // getBaseLocation, so the two values need not match.
        result.addProperty("latitude", object.getLocation().getLatitude());
        result.addProperty("longitude", object.getLocation().getLongitude());
        // The tech-run pair maps to the object's blocked flag and blocked duration.
        result.addProperty("isTechRun", object.isBlocked());
        result.addProperty("techRunTime", object.getBlockedTime());
        JsonArray phones = new JsonArray();
        object.getPhones().forEach((phone) -> {
            phones.add(new PhoneDTO(phone).toJson());
        });
        result.add("phones", phones);
        result.addProperty("description", object.getDescription());
        result.addProperty("order", ((GuardObject) object).getnOrder());
        result.addProperty("packet", ((GuardObject) object).getnPacket());
        result.addProperty("service", ((GuardObject) object).getnService());
        result.addProperty("serviceOrgName", object.getServiceOrgName());
        result.addProperty("debt", ((GuardObject) object).getDebt());
        JsonArray categories = new JsonArray();
        ((GuardObject) object).getCategories().forEach((categoriesNumber) -> {
            categories.add(new JsonPrimitive(categoriesNumber));
        });
        result.add("categories", categories);
        result.addProperty("police", object.getPolice());
        result.addProperty("rooms", ((GuardObject) object).getRooms());
        result.addProperty("locationOfObject", ((GuardObject) object).getXlocation());
        result.addProperty("defenseless", object.getDefenseless());
        result.addProperty("route", object.getRoute());
        result.addProperty("dislocation", object.getDislocation());
        result.addProperty("entrance", ((GuardObject) object).getEntrance());
        result.addProperty("lastAlarmTime", getLastAlarmTime());
        // Must run before the condition block is added, because it sets the three fields read on
        // the next line. It may also set the object's fault status as a side effect of
        // serialising.
        checkObjectConditions();
        result.add("condition", new ConditionsFullDTO(alarmCondition, faultCondition, armCondition).toJson());
        return result;
    }

    public IGuardObject fromJson(JsonObject json) throws ParseException, DeviceNotFoundException, RequestErrorException {
        // An empty contractId string clears the contract to -1 and records a change even when the
        // contract was already -1.
        if (json.has("contractId")) {
            if (!json.get("contractId").getAsString().isEmpty()) {
                if (json.get("contractId").getAsLong() != object.getContractId()) {
                    object.setContractId(json.get("contractId").getAsLong());
                    objectChanges.add("Номер договора");
                }
            } else {
                object.setContractId(-1L);
                objectChanges.add("Номер договора");
            }
        }
        if (json.has("contractNumber") && !json.get("contractNumber").getAsString().equals(object.getnContract())) {
            object.setnContract(json.get("contractNumber").getAsString());
            objectChanges.add("Номер договора");
        }
        // The number is matched through isNumbersEquals rather than plain equality, and it is
        // stored trimmed.
        if (json.has("objectNumber") && !((GuardObject) object).isNumbersEquals(json.get("objectNumber").getAsString())) {
            object.setNumber(json.get("objectNumber").getAsString().trim());
            objectChanges.add("ИН объекта");
        }
        if (json.has("name") && !json.get("name").getAsString().equals(object.getName())) {
            object.setName(json.get("name").getAsString());
            objectChanges.add("Наименование");
        }
        if (json.has("customName") && !json.get("customName").getAsString().equals(object.getCustomName())) {
            object.setCustomName(json.get("customName").getAsString());
            objectChanges.add("Пользовательское наименование");
        }
        // AddressDTO edits the object's own address; only a single address label is recorded, not
        // its detailed change list.
        if (json.has("address")) {
            JsonObject address = json.getAsJsonObject("address");
            AddressDTO addressDTO = new AddressDTO(object.getAddress());
            addressDTO.fromJson(address);
            if (!addressDTO.getChanges().isEmpty()) {
                objectChanges.add("Адрес");
            }
        }
        // A null type, a missing typeId or an empty typeId is ignored, so this path can change the
        // type but never clear it.
        if (json.has("type")) {
            if (!json.get("type").isJsonNull()) {
                JsonObject type = json.get("type").getAsJsonObject();
                if (type.has("typeId")) {
                    if (!type.get("typeId").getAsString().isEmpty()) {
                        if (type.get("typeId").getAsLong() != object.getTypeID()) {
                            object.setTypeID(type.get("typeId").getAsLong());
                            objectChanges.add("Тип объекта");
                        }
                    }
                }
            }
        }
        if (json.has("remark") && !json.get("remark").getAsString().equals(object.getRemark())) {
            object.setRemark(json.get("remark").getAsString());
            objectChanges.add("Примечания");
        }
        if (json.has("comment") && !json.get("comment").getAsString().equals(((GuardObject) object).getTalks())) {
            ((GuardObject) object).setTalks(json.get("comment").getAsString());
            objectChanges.add("Комментарий");
        }
        if (json.has("isLockLocation")) {
            if (json.get("isLockLocation").getAsBoolean() != object.isLockLocation()) {
                object.setLockLocation(json.get("isLockLocation").getAsBoolean());
                objectChanges.add("Установить координаты вручную");
            }
        }
        // Unlike most fields, coordinates are compared on every call. A missing key leaves the
        // fresh Location's default value, and any difference from the base location resets it.
        Location location = new Location();
        if (json.has("latitude")) {
            location.setLatitude(json.get("latitude").getAsDouble());
        }
        if (json.has("longitude")) {
            location.setLongitude(json.get("longitude").getAsDouble());
        }
        if (!object.getBaseLocation().equals(location)) {
            object.resetLocation(location);
            objectChanges.add("Координаты");
        }
        // Turning tech run off also resets its start to epoch zero and its duration to 0.
        if (json.has("isTechRun")) {
            if (object.isBlocked() != json.get("isTechRun").getAsBoolean()) {
                object.setBlocked(json.get("isTechRun").getAsBoolean());
                if (object.isBlocked()) {
                    objectChanges.add("Постановка на прогон");
                } else {
                    objectChanges.add("Снят с прогона");
                    object.setBlockedStart(new Timestamp(0));
                    object.setBlockedTime(0L);
                }
            }
        }
        // Runs after the isTechRun block, so one request can switch tech run on and set its
        // duration. For example, with tech run off and duration 0, the input isTechRun=true and
        // techRunTime=60 sets blocked, then sees 0 != 60, stores 60 and restarts the start at the
        // current time. While tech run is off, any duration is ignored.
        if (object.isBlocked() && json.has("techRunTime")) {
            if (object.getBlockedTime() != json.get("techRunTime").getAsLong()) {
                object.setBlockedTime(json.get("techRunTime").getAsLong());
                object.setBlockedStart(AtomTime.currentTime());
                objectChanges.add("Продолжительность постановки на прогон");
            }
        }
        if (json.has("description") && !json.get("description").getAsString().equals(object.getDescription())) {
            object.setDescription(json.get("description").getAsString());
            objectChanges.add("Описание объекта");
        }
        // These comparisons call equals on the stored value, so order, packet, service,
        // serviceOrgName, route, rooms and locationOfObject must be non-null on the object.
        if (json.has("order") && !((GuardObject) object).getnOrder().equals(json.get("order").getAsString())) {
            ((GuardObject) object).setnOrder(json.get("order").getAsString());
            objectChanges.add("Номер заказа");
        }
        if (json.has("packet") && !((GuardObject) object).getnPacket().equals(json.get("packet").getAsString())) {
            ((GuardObject) object).setnPacket(json.get("packet").getAsString());
            objectChanges.add("Номер пакета");
        }
        if (json.has("service") && !((GuardObject) object).getnService().equals(json.get("service").getAsString())) {
            ((GuardObject) object).setnService(json.get("service").getAsString());
            objectChanges.add("Номер договора обслуживания");
        }
        if (json.has("serviceOrgName") && !object.getServiceOrgName().equals(json.get("serviceOrgName").getAsString())) {
            object.setServiceOrgName(json.get("serviceOrgName").getAsString());
            objectChanges.add("Название обслуживающей организации");
        }
        if (json.has("route") && !object.getRoute().equals(json.get("route").getAsString())) {
            object.setRoute(json.get("route").getAsString());
            objectChanges.add("Пути подъезда");
        }
        // An empty debt string is skipped; otherwise the value is parsed as a double and compared
        // numerically.
        if (json.has("debt") && !json.get("debt").getAsString().isEmpty()) {
            if (((GuardObject) object).getDebt() != json.get("debt").getAsDouble()) {
                ((GuardObject) object).setDebt(json.get("debt").getAsDouble());
                objectChanges.add("Задолженность");
            }
        }
        if (json.has("police") && !json.get("police").getAsString().equals(object.getPolice())) {
            object.setPolice(json.get("police").getAsString());
            objectChanges.add("Отделение полиции");
        }
        if (json.has("rooms") && !((GuardObject) object).getRooms().equals(json.get("rooms").getAsString())) {
            ((GuardObject) object).setRooms(json.get("rooms").getAsString());
            objectChanges.add("Охраняемые помещения");
        }
        if (json.has("locationOfObject") && !((GuardObject) object).getXlocation().equals(json.get("locationOfObject").getAsString())) {
            ((GuardObject) object).setXlocation(json.get("locationOfObject").getAsString());
            objectChanges.add("Расположение объекта");
        }
        if (json.has("defenseless") && !json.get("defenseless").getAsString().equals(object.getDefenseless())) {
            object.setDefenseless(json.get("defenseless").getAsString());
            objectChanges.add("Уязвимые места");
        }
        if (json.has("dislocation") && !json.get("dislocation").getAsString().equals(object.getDislocation())) {
            object.setDislocation(json.get("dislocation").getAsString());
            objectChanges.add("Дислокация экипажа");
        }
        if (json.has("entrance") && !json.get("entrance").getAsString().equals(((GuardObject) object).getEntrance())) {
            ((GuardObject) object).setEntrance(json.get("entrance").getAsString());
            objectChanges.add("Вход в здание");
        }
        // isActive drives schedule-based arming control and isShow drives schedule display.
        if (json.has("isActive") && object.isGraphControl() != json.get("isActive").getAsBoolean()) {
            object.setGraphControl(json.get("isActive").getAsBoolean());
            objectChanges.add("Контроль постановки на охрану по Расписанию");
        }
        if (json.has("isShow") && object.isShowGraph() != json.get("isShow").getAsBoolean()) {
            object.setShowGraph(json.get("isShow").getAsBoolean());
            objectChanges.add("Отображение расписания охраны");
        }
        // Keeps the rule that arming control cannot stay on while the schedule is hidden. It
        // applies on every call, even when neither key was sent, and records no label. For
        // example, isShow=false with isActive=true ends with control off.
        if (!object.isShowGraph() && object.isGraphControl()) {
            object.setGraphControl(false);
        }
        // Phone comparison is delegated to APIHelper, and its labels are merged into the object
        // change list.
        List<String> phoneChanges = APIHelper.getChangesRelatedToPhones(object.getPhones(), json, "object");
        if (!phoneChanges.isEmpty()) {
            objectChanges.addAll(phoneChanges);
        }
        // Collections are refreshed last. Tag and category labels go into objectChanges,
        // responsible labels into responsibleChanges, and section labels into sectionsChanges.
        refreshTags(json);
        refreshCategories(json);
        refreshResponsibles(json);
        refreshSections(json);
        // Returns the same instance given to the constructor, now changed.
        return object;
    }

    public void checkObjectConditions() {
        try {
            // The channel-fault flag is captured before the status is changed, so the branch below
            // can still tell a channel fault apart from a reserved channel.
            boolean isChanFault = object.isDevChanFault();
            // Forcing the status to Fault before the conditions are computed makes faultCondition
            // reflect the channel fault.
            if (object.isDevChanFault()) {
                object.setFaultStatus(FaultStatus.Fault);
            }
            this.alarmCondition = APIHelper.calcCondition(object.getAlarmStatus());
            this.faultCondition = APIHelper.calcCondition(object.getFaultStatus());
            this.armCondition = APIHelper.calcCondition(object.getGuardStatus());
            // An alarm condition id of -1 gets a fixed description in place of the computed one.
            if (alarmCondition.getId() == -1l) {
                alarmCondition.setDescription("Объект не в тревоге");
            }
            // Only id 6 keeps its computed text, with image and description refined for a channel
            // fault or a reserved channel. Every other id has its description overwritten with the
            // fixed text below.
            if (faultCondition.getId() == 6) {
                if (isChanFault) {
                    faultCondition.setImage("one-brown-stroke.png");
                    faultCondition.setDescription("Неисправность канала связи");
                } else if (object.isDevReserved()) {
                    faultCondition.setImage("one-brown-lined.png");
                    faultCondition.setDescription("Резервный канал связи");
                }
            } else {
                faultCondition.setDescription("Объект исправен");
            }
        } catch (Exception ex) {
            Log.log("rc-ServletKrosV1", "ObjectDTO: check conditions of object " + object.getId()).error(ex, ex);
        }
    }

    //==========================================================================
    // Private helper methods
    //==========================================================================
    private void refreshTags(JsonObject json) {
        // Compared as sets, so order and duplicates in the JSON do not matter. For example,
        // ["a","a","b"] against stored {"a","b"} gives no change.
        if (json.has("tags") && json.get("tags").isJsonArray()) {
            Set<String> newTags = new HashSet<>();
            Set<String> oldTags = object.getTags();
            for (JsonElement element : json.get("tags").getAsJsonArray()) {
                newTags.add(element.getAsString());
            }
            // Equal sizes plus containment in both directions prove set equality. On a difference
            // the object's own tag set is refilled in place.
            if (oldTags.size() != newTags.size() || !oldTags.containsAll(newTags) || !newTags.containsAll(oldTags)) {
                oldTags.clear();
                oldTags.addAll(newTags);
                objectChanges.add("Метки");
            }
        }
    }

    private void refreshCategories(JsonObject json) {
        if (json.has("categories") && json.get("categories").isJsonArray()) {
            JsonArray categories = json.getAsJsonArray("categories");
            Set<Long> newCategories = new HashSet<>();
            Set<Long> oldCategories = ((GuardObject) object).getCategories();
            for (JsonElement element : categories) {
                newCategories.add(element.getAsLong());
            }
            // The old set is cleared before the new one is installed through setCategories, so any
            // holder of the old set sees it empty.
            if (oldCategories.size() != newCategories.size() || !oldCategories.containsAll(newCategories) || !newCategories.containsAll(oldCategories)) {
                oldCategories.clear();
                ((GuardObject) object).setCategories(newCategories);
                objectChanges.add("Категории объекта");
            }
        }
    }

    /**
     * Only updates responsibles already attached to the object, matched by responsibleId read as
     * an int. Unknown ids are ignored, and none are added or removed. Each entry needs a
     * responsibleId, otherwise reading it throws.
     */
    private void refreshResponsibles(JsonObject json) {
        if (json.has("responsibles") && json.get("responsibles").isJsonArray()) {
            JsonArray responsibles = json.getAsJsonArray("responsibles");
            for (JsonElement element : responsibles) {
                JsonObject responsibleObject = element.getAsJsonObject();
                for (IResponsible responsible : object.getResponsibles()) {
                    if (responsible.getId() == responsibleObject.get("responsibleId").getAsInt()) {
                        ResponsibleShortDTO responsibleShortDTO = new ResponsibleShortDTO(responsible);
                        // The section argument is -1, and the changes are collected per
                        // responsible into responsibleChanges.
                        responsibleShortDTO.fromJson(responsibleObject, object.getId(), -1L);
                        if (!responsibleShortDTO.getChanges().isEmpty()) {
                            responsibleChanges.addAll(responsibleShortDTO.getChanges());
                        }
                        // Stops at the first matching responsible, so duplicate ids on the object
                        // get only the first one updated.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the new section set from two inputs: checked entries in "sections", and every
     * eligible section of checked devices in "devices". A device that appears in any "sections"
     * entry is skipped in "devices", so an explicit selection wins. For example, sections 5
     * (checked) and 6 (unchecked) of device 9, plus device 9 checked, give {5}.
     */
    private void refreshSections(JsonObject json) {
        Set<Long> newSectionsList = new HashSet<>();
        Set<Long> deviceIds = new HashSet<>();
        Set<Long> oldSectionsList = object.getSectionList();

        boolean isChanged = false;
        if (json.has("sections") && json.get("sections").isJsonArray()) {
            JsonArray sections = json.getAsJsonArray("sections");
            // Presence of either array counts as an edit, even when empty, so an empty "sections"
            // array removes every section from the object.
            isChanged = true;
            for (JsonElement element : sections) {
                JsonObject jsonObject = element.getAsJsonObject();
                if (jsonObject.has("checked") && jsonObject.get("checked").getAsBoolean()) {
                    newSectionsList.add(element.getAsJsonObject().get("sectionId").getAsLong());
                }
                if (jsonObject.has("deviceId")) {
                    deviceIds.add(jsonObject.get("deviceId").getAsLong());
                }
            }
        }
        if (json.has("devices") && json.get("devices").isJsonArray()) {
            isChanged = true;
            JsonArray devices = json.getAsJsonArray("devices");
            for (JsonElement element : devices) {
                JsonObject jsonObject = element.getAsJsonObject();
                if (jsonObject.has("deviceId")) {
                    long deviceId = jsonObject.get("deviceId").getAsLong();
                    if (!deviceIds.contains(deviceId)) {
                        try {
                            IDevice device = GuardFactory.getInstance().getDevice(deviceId);
                            if (jsonObject.has("checked") && jsonObject.get("checked").getAsBoolean()) {
                                bindToObject(device, newSectionsList);
                            }
                        } catch (DeviceNotFoundException ex) {
                            Log.log("rc-ServletKrosV1", "not found device " + deviceId).error(ex, ex);
                        }
                    }
                }
            }
        }
        // When neither array is present, the object's sections are left untouched and no section
        // labels are recorded.
        if (isChanged) {
            findChanges(oldSectionsList, newSectionsList);
            refreshOldSections(oldSectionsList, newSectionsList);
        }
    }

    // Takes the device's sections that belong to this object or to no object (-1)
    private void bindToObject(IDevice device, Set<Long> newSectionsList) {
        // Both the object's own sections and the unowned ones are added, so checking a device
        // claims its free sections too.
        addSections(device, newSectionsList, object.getId());
        addSections(device, newSectionsList, -1L);
    }

    private void findChanges(Set<Long> oldSectionsList, Set<Long> newSectionsList) {
        // Records one label per removed id and then one per added id; the order within each group
        // follows set iteration.
        oldSectionsList.stream().filter((oldSectionId) -> (!newSectionsList.contains(oldSectionId))).forEachOrdered((oldSectionId) -> {
            sectionsChanges.add("Удалён раздел " + oldSectionId);
        });
        newSectionsList.stream().filter((newSectionId) -> (!oldSectionsList.contains(newSectionId))).forEachOrdered((oldSectionId) -> {
            sectionsChanges.add("Добавлен раздел " + oldSectionId);
        });
    }

    private void refreshOldSections(Set<Long> oldSectionsList, Set<Long> newSectionsList) {
        // Equal size plus the new set containing every old id means the sets are equal. Otherwise
        // the object's set is refilled in place and a summary label is added after the per-id
        // labels.
        if (newSectionsList.size() != oldSectionsList.size() || !newSectionsList.containsAll(oldSectionsList)) {
            oldSectionsList.clear();
            oldSectionsList.addAll(newSectionsList);
            sectionsChanges.add("Изменено количество разделов ");
        }
    }

    private void addSections(IDevice device, Set<Long> newSectionsList, Long id) {
        // Adds only the device's sections whose owner id equals the given id, collecting them into
        // the caller's set.
        device.getSections().stream().filter((section) -> (section.getObjectID() == id)).forEach((section) -> {
            newSectionsList.add(section.getId());
        });
    }

    private String getLastAlarmTime() {
        // A zero timestamp means no alarm has been recorded and yields "-". Otherwise the time is
        // converted to the object's own time zone and formatted to the minute.
        if (object.getLastAlarmTime().getTime() != 0l) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(AtomTime.toLocal(TimeZone.getTimeZone(object.getTimeZone()), object.getLastAlarmTime()));
        }
        return "-";
    }

    //==========================================================================
    // Constructors
    //==========================================================================
    public ObjectDTO(IGuardObject object) {
        // The reference is kept as given, so fromJson edits the caller's object directly.
        this.object = object;
    }

    //==========================================================================
    // Getters
    //==========================================================================
    public ObjectCondition getAlarmCondition() {
        return alarmCondition;
    }

    public ObjectCondition getFaultCondition() {
        return faultCondition;
    }

    public ObjectCondition getArmCondition() {
        return armCondition;
    }

    /**
     * These getters return the live lists, so a caller that changes one changes this DTO's record
     * as well.
     */
    public List<String> getObjectChanges() {
        return objectChanges;
    }

    public List<String> getSectionsChanges() {
        return sectionsChanges;
    }

    public List<String> getResponsibleChanges() {
        return responsibleChanges;
    }

}
