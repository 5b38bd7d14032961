/*
 * Static helpers that turn a JSON report template and SQL result rows into report filters and
 * display values, and build JSON lists and an object card for the web UI. Template columns are
 * JSON objects whose "status", "base", "name" and "value" members are read by the small accessors;
 * the filter builders turn selected values into SQL condition strings, and fixValues turns each
 * raw result cell into a Russian label or a time string in the user's zone. Shared data comes from
 * the GuardFactory and EventConverter singletons, and the per-user methods filter it by the user's
 * watcher ID. Time filters go from the user's zone to UTC before querying, and fixValues turns
 * stored UTC times back into the user's zone.
 */
package smpo.report_generator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import smpo.common.enums.ContractStatus;
import smpo.common.enums.LinkStatus;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.interfaces.ICategory;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.ReportTemplate;
import smpo.common.toolbox.Log;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.User;
import smpo.server.toolbox.webarm.WebArmJsonRealization;
import smpo.server.toolbox.webarm.WebArmPrimitives;

/**
 * Holds no state: every method is static and reads the shared registries on each call, so results
 * reflect the registries at call time.
 */
public class ReportHelper {

    /**
     * A column counts as enabled only when it has a "status" member that reads as boolean true; a
     * missing member gives false instead of failing.
     */
    public static boolean isEnabled(JsonObject column){
        return column.has("status") && column.get("status").getAsBoolean();
    }

    /**
     * Requires a "base" member naming the table the column's field belongs to; addIDsToFields
     * takes such a table name.
     */
    public static String getTable(JsonObject column){
        return column.get("base").getAsString();
    }

    /**
     * A JSON null value becomes an empty array, so the filter builders can test size() instead of
     * checking for null; the "value" member itself must exist.
     */
    public static JsonArray getValueAsJsonArray(JsonObject column){
        return column.get("value").isJsonNull() ? new JsonArray() : column.get("value").getAsJsonArray();
    }

    /**
     * Same rule for strings: JSON null becomes "", which addKTSCheckStatus treats as "no filter".
     */
    public static String getValueAsString(JsonObject column){
        return column.get("value").isJsonNull() ? "" : column.get("value").getAsString();
    }

    /**
     * The "data" array holds one JSON object per template column; getTimeValues walks the same
     * array.
     */
    public static JsonArray getTables(ReportTemplate reportTemplate){
        return reportTemplate.getTemplate().get("data").getAsJsonArray() != null
                ? reportTemplate.getTemplate().get("data").getAsJsonArray() : new JsonArray();
    }

    /**
     * "baseTable" names the main table of the report query.
     */
    public static String getBaseTable(ReportTemplate reportTemplate){
        return reportTemplate.getTemplate().get("baseTable").getAsString() != null
                ? reportTemplate.getTemplate().get("baseTable").getAsString() : "";
    }

    //отключаем вывод ID полей
    public static boolean shouldSkipColumn(ResultSet rs, int i) throws SQLException {
        // These four aliases are exactly the ones addIDsToFields adds; they stay in the result set
        // so rows can be tied back to records (fixValues reads o_id for guard_time) but are not
        // shown. The index i is the 1-based JDBC column index.
        switch (rs.getMetaData().getColumnName(i)){
            case "o_id":
            case "e_id":
            case "d_id":
            case "a_id":
                return true;
            default: return false;
        }
    }

    //добавляем ID базовых таблиц
    public static void addIDsToFields(Map<String, List<String>> tables, String tableName){
        // Appends to the list already stored under tableName, so for the four known tables the map
        // must already hold a list for that key or get returns null. Example: "events" appends
        // "events.id AS e_id", which shouldSkipColumn later hides. Other table names add nothing.
        switch (tableName){
            case "objects":
                tables.get(tableName).add("objects.id AS o_id");
                break;
            case "events":
                tables.get(tableName).add("events.id AS e_id");
                break;
            case "alarms":
                tables.get(tableName).add("alarms.id AS a_id");
                break;
            case "devices":
                tables.get(tableName).add("devices.id AS d_id");
                break;
            default: break;
        }
    }

    /**
     * Parses "yyyy-MM-dd'T'HH:mm" as wall time in tz, then prints the same instant in UTC with the
     * same pattern. With a zone at UTC+3, 03:00 becomes 00:00 of the same day.
     * TimeZone.getTimeZone falls back to GMT for an unknown ID, which gives no shift.
     */
    public static String formatTimeToSqlTimestamp(String date, String tz) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone(tz));
        Date parsedDate = dateFormat.parse(date);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(parsedDate);
    }

    /**
     * Both formats use the same zone, so the instant is not shifted; only the layout changes, from
     * "yyyy-MM-ddTHH:mm" to "dd.MM.yyyy HH:mm".
     */
    public static String formatTimeToUserFormat(String date, String tz) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone(tz));
        Date parsedDate = dateFormat.parse(date);
        SimpleDateFormat userFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        userFormat.setTimeZone(TimeZone.getTimeZone(tz));
        return userFormat.format(parsedDate);
    }

    /**
     * Returns an empty list when nothing is selected, so the caller adds no condition; otherwise
     * one condition. Each selected description must match a type description exactly, and only
     * types of this watcher or shared ones (watcher -1) count.
     */
    public static List<String> addObjectTypesToFilters(JsonObject column, long watcherID){
        List<String> result = new ArrayList<>();
        JsonArray values = getValueAsJsonArray(column);
        if (values.size() != 0){
            List<Long> ids = new ArrayList<>();
            values.forEach(element -> {
                // Scans every known object type for each selected value; if the template lists the
                // same description twice, its IDs are added twice.
                GuardFactory.getInstance().getObjectTypes().values().stream()
                        .filter(value -> value.getDescription().equals(element.getAsJsonPrimitive().getAsString()) &&
                                (value.getWatcherId() == watcherID || value.getWatcherId() == -1))
                        .forEach(value -> ids.add(value.getId()));
            });
            // The IDs are joined by StaticParts.makeStringFromList into the IN list.
            result.add("objects.id_type IN (" + StaticParts.makeStringFromList(ids) + ")");
        }
        return result;
    }

    /**
     * Unlike object types, matching here is by substring: every category whose description
     * contains the selected text is included, so a short selection can pull in several categories.
     * The map keys are the codes that fixValues later resolves through getCategoryByCode for
     * id_category.
     */
    public static List<String> addEventsCategoriesToFilters(JsonObject column){
        List<String> result = new ArrayList<>();
        JsonArray values = getValueAsJsonArray(column);
        if (values.size() != 0){
            List<Long> ids = new ArrayList<>();
            values.forEach(element -> {
                EventConverter.getInstance().getCategoryList().keySet().forEach(key -> {
                    String description = EventConverter.getInstance().getCategoryList().get(key).getDescription();
                    if (description.contains(element.getAsJsonPrimitive().getAsString())){
                        ids.add(key);
                    }
                });
            });
            result.add("events.id_category IN (" + StaticParts.makeStringFromList(ids) + ")");
        }
        return result;
    }

    /**
     * Builds an equality condition on the SQL expression the template field name maps to, without
     * its alias; an empty value yields no condition. Doubling the quotes keeps the value inside
     * one SQL literal, e.g. O'K becomes 'O''K'.
     */
    public static List<String> addKTSCheckStatus(NonStaticParts nsp, JsonObject column){
        List<String> result = new ArrayList<>();
        String value = getValueAsString(column);
        if (!value.isEmpty()){
            //экранируем кавычки в значении из шаблона
            result.add(makeStringForOrderBy(nsp, column.get("name").getAsString()) + " = '" + value.replace("'", "''") + "'");
        }
        return result;
    }

    /**
     * templateFieldToPostgresFunction gives a select expression that may end in " AS alias"; only
     * the text before the first " AS " is kept, so the expression can be used in ORDER BY or
     * WHERE. Example: "f(x) AS y" becomes "f(x)".
     */
    static String makeStringForOrderBy(NonStaticParts nsp, String str){
        String add = nsp.templateFieldToPostgresFunction(str);
        if (add.contains(" AS ")){
            add = add.split(" AS ")[0];
        }
        return add;
    }

    /**
     * Chooses the conversion by the column's name in the result metadata; unknown names fall
     * through to the raw string. Lookups here can throw (an unknown object type, category or
     * LinkStatus name), and the exception reaches the caller.
     */
    public static Object fixValues(ResultSet rs, int i, String tz) throws Exception {
        switch (rs.getMetaData().getColumnName(i)){
            // Same Active/Pause/Closed labels as fromJavaToUI gives for ContractStatus; any other
            // text becomes "Неизвестен".
            case "status": String value = rs.getString(i);
                switch (value) {
                    case "Active": return "Активен";
                    case "Pause": return "Приостановлен";
                    case "Closed": return "Закрыт";
                    default: return "Неизвестен";
                }
            case "id_type": return GuardFactory.getInstance().getObjectType(rs.getInt(i)).getDescription();
            // Plain, o_ and d_ prefixed names share one mapping, so a status reads the same
            // whether it comes from the objects or the devices columns.
            case "guard_status":
            case "o_guard_status":
            case "d_guard_status":
                value = rs.getString(i);
                switch (value) {
                    case "Guard": return "Взят";
                    case "Partial": return "Частично взят";
                    case "NotGuard": return "Не взят";
                    default: return "Неизвестен";
                }
            case "fault_status":
            case "o_fault_status":
            case "d_fault_status":
                value = rs.getString(i);
                switch (value){
                    case "Fault": return "Неисправен";
                    case "NotFault": return "Исправен";
                    default: return "Неизвестен";
                }
            case "alarm_status":
            case "o_alarm_status":
            case "d_alarm_status":
                value = rs.getString(i);
                switch (value){
                    case "Alarm": return "В тревоге";
                    case "NotAlarm": return "Не в тревоге";
                    default: return "Неизвестен";
                }
            case "device_online_status":
                value = rs.getString(i);
                switch (value){
                    case "Online": return "На связи";
                    case "Offline": return "Не на связи";
                    default: return "Неизвестен";
                }
            case "device_suspended_status":
                value = rs.getString(i);
                switch (value){
                    case "Suspended": return "На прогоне";
                    case "NotSuspended": return "Не на прогоне";
                    default: return "Неизвестен";
                }
            case "device_blocked_status":
                value = rs.getString(i);
                switch (value){
                    case "Blocked": return "Заблокирован";
                    case "NotBlocked": return "Не заблокирован";
                    default: return "Неизвестен";
                }
            // guard_time holds a number of seconds. getLong returns 0 for SQL NULL.
            case "guard_time":
                Long guardTime = rs.getLong(i);
                // A zero o_id, including SQL NULL, means the row has no object, so the cell is
                // left blank; if the result has no o_id column at all, getLong throws and the
                // catch also returns "".
                try {
                    //если это время для устройства
                    if (rs.getLong("o_id") == 0) return "";
                    else {
                        // Hours are not wrapped at 24. Example: 3725 gives 3725 % 60 = 5 s, (3725
                        // / 60) % 60 = 2 m, 3725 / 3600 = 1 h, printed as "1 ч, 02 м, 05 с".
                        int seconds = (int) (guardTime % 60);
                        int minutes = (int) ((guardTime / 60) % 60);
                        int hours = (int) (guardTime / 3600);
                        return String.format("%d ч, %02d м, %02d с", hours, minutes, seconds);
                    }
                }
                catch (Exception ex) { return ""; }
            case "link_status":
                // valueOf needs the stored text to equal a LinkStatus constant name exactly.
                return LinkStatus.valueOf(rs.getString(i)).getDescription();

            // Stored times are read as UTC "yyyy-MM-dd HH:mm:ss"; parse stops at the end of the
            // pattern, so trailing fractional seconds are ignored. The output is the same instant
            // in the user's zone as "dd-MM-yyyy HH:mm:ss ".
            case "receive_time":
            case "alarm_select_gz_time":
            case "alarm_arrive_time":
            case "alarm_cancel_time":
            case "kts_time":
            case "time":
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsedDate = dateFormat.parse(rs.getString(i));
                SimpleDateFormat userFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss ");
                userFormat.setTimeZone(TimeZone.getTimeZone(tz));
                return userFormat.format(parsedDate);
            // The stored value is a category code, resolved to its description.
            case "id_category": return EventConverter.getInstance().getCategoryByCode(rs.getLong(i)).getDescription();
            default: return rs.getString(i);
        }
    }

    /**
     * Lists the templates the user may run: shared ones (watcher -1) plus those of the user's
     * watcher, in the natural order of ReportTemplate. Each entry carries the name, the template
     * ID as "index", and "common" set for shared templates.
     */
    public static String makeReports(User u) throws IOException, SQLException {
        JsonArray reports = new JsonArray();
        List<ReportTemplate> list = GuardFactory.getInstance().getReportTemplatesList().stream()
                .filter(report -> report.getWatcherId() == -1 || report.getWatcherId() == u.getWatcherId()).sorted().collect(Collectors.toList());
        for (ReportTemplate r : list) {
            JsonObject report = new JsonObject();
            report.addProperty("name", r.getName());
            report.addProperty("index", r.getId());
            report.addProperty("common", r.getWatcherId() == -1);
            reports.add(report);
        }
        return reports.toString();
    }

    public static String makeObjectInfo(String number, User u) throws ObjectNotFoundException, ContractNotFoundException {
        GuardObject object;
        // Only objects of the user's watcher are searched and the first match by number wins; when
        // none match, get throws NoSuchElementException, which becomes ObjectNotFoundException.
        try { object = (GuardObject) GuardFactory.getInstance().getObjects().values().stream()
                .filter(obj -> obj.getWatcherId() == u.getWatcherId() && obj.getNumber().equals(number)).findFirst().get(); }
        catch (NoSuchElementException ex){
            throw new ObjectNotFoundException(number);
        }
        JsonObject data = new JsonObject();
        //Параметры объекта
        data.addProperty("objectID", object.getId());
        data.addProperty("number", object.getNumber());
        data.addProperty("description", object.getDescription());
        data.addProperty("customName", object.getCustomName());
        data.addProperty("remark", object.getRemark());
        data.addProperty("orderNumber", object.getnOrder());
        data.addProperty("packetNumber", object.getnPacket());
        data.addProperty("serviceContractNumber", object.getnService());
        data.addProperty("police", object.getPolice());
        data.addProperty("guardedRooms", object.getRooms());
        data.addProperty("vulnerabilities", object.getDefenseless());
        data.addProperty("route", object.getRoute());
        data.addProperty("dislocation", object.getDislocation());
        data.addProperty("objectLocation", object.getXlocation());
        data.addProperty("entrance", object.getEntrance());
        data.addProperty("name", object.getName());
        // A failed object type lookup here is not caught and ends the whole call.
        data.addProperty("type", GuardFactory.getInstance().getObjectType(object.getTypeID()).getDescription());
        //Категории
        JsonArray categories = new JsonArray();
        // A category that cannot be resolved is logged and left out; the other categories are
        // still listed.
        object.getCategories().forEach(cat -> {
            try {
                ICategory category = GuardFactory.getInstance().getCategory(cat);
                JsonObject categoryObject = new JsonObject();
                categoryObject.addProperty("categoryID", category.getId());
                categoryObject.addProperty("name", category.getName());
                categories.add(categoryObject);
            }
            catch (Exception ex){
                Log.log("HTTP", "get object").error("category not found, id: " + cat);
            }
        });
        data.add("categories", categories);
        //Данные договора
        JsonObject contractData = new JsonObject();
        // When the contract is missing, "contractData" stays an empty object instead of being
        // absent.
        try{
            IContract contract = GuardFactory.getInstance().getContract(object.getContractId());
            contractData.addProperty("number", contract.getNumber());
            contractData.addProperty("dateStart", contract.getDateStart().toString());
            contractData.addProperty("dateEnd", contract.getDateEnd().toString());
            contractData.addProperty("contractStatus", fromJavaToUI(contract.getStatus()));
        }
        catch (ContractNotFoundException ex){
            Log.log("HTTP", "get object info").error("contract not found, id: " + object.getContractId());
        }
        data.add("contractData", contractData);
        //Адрес
        data.add("address", WebArmPrimitives.makeAddress(object.getAddress()));
        //Координаты
        JsonObject location = new JsonObject();
        location.addProperty("lat", object.getLocation().getLatitude());
        location.addProperty("lng", object.getLocation().getLongitude());
        data.add("location", location);
        //Телефоны
        JsonArray objectPhones = new JsonArray();
        object.getPhones().forEach(phone -> objectPhones.add(WebArmPrimitives.makePhone(phone)));
        data.add("phones", objectPhones);
        //Шлейфы
        JsonArray sections = new JsonArray();
        List<ISection> sectionsList = new ArrayList<>();
        // Copied into a new list so sorting does not touch the collection the factory returned.
        sectionsList.addAll(GuardFactory.getInstance().getSectionsByObject(object.getId()));
        // Sections are listed in ascending index order.
        Collections.sort(sectionsList, new Comparator<ISection>() {
            @Override
            public int compare(ISection o1, ISection o2) {
                return Integer.compare(o1.getIndex(), o2.getIndex());
            }
        });
        sectionsList.forEach(section -> {
            // Each section is fetched again by ID; if that fails, the entry from the object's list
            // is used as it is.
            try {section = GuardFactory.getInstance().getSection(section.getId());}
            catch (SectionNotFoundException ex) {}
            JsonObject sectionObject = new JsonObject();
            sectionObject.addProperty("sectionID", section.getId());
            sectionObject.addProperty("index", section.getIndex());
            sectionObject.addProperty("number", section.getNumber());
            // When the device is missing, its raw ID is written instead of its number, so
            // "deviceNumber" is present either way.
            try{ sectionObject.addProperty("deviceNumber", GuardFactory.getInstance().getDevice(section.getDeviceID()).getNumber());}
            catch (DeviceNotFoundException ex){
                Log.log("HTTP", "get object").error("device not found, id: " + section.getDeviceID());
                sectionObject.addProperty("deviceNumber", section.getDeviceID());
            }
            sectionObject.addProperty("description", section.getDescription());
            JsonArray sensors = new JsonArray();
            List<ISensor> sensorsList = new ArrayList<>();
            sensorsList.addAll(section.getSensors());
            sensorsList.forEach(sensor -> {
                sensors.add(WebArmPrimitives.makeSensor(sensor));
            });
            sectionObject.add("sensors", sensors);
            sections.add(sectionObject);
        });
        data.add("sections", sections);
        //Устройства
        JsonArray devices = new JsonArray();
        // Any failure while building a device drops only that device, with a log line; a failure
        // reading its phones only leaves its "phones" array empty.
        object.getDeviceList().forEach(deviceID -> {
            try {
                IDevice device = GuardFactory.getInstance().getDevice(deviceID);
                JsonObject deviceObject = new JsonObject();
                deviceObject.addProperty("deviceID", device.getId());
                deviceObject.addProperty("number", device.getNumber());
                deviceObject.addProperty("description", device.getDescription());
                deviceObject.addProperty("type", device.getTypeID());
                JsonArray devicePhones = new JsonArray();
                try {device.getPhones().forEach(phone -> devicePhones.add(WebArmPrimitives.makePhone(phone)));}
                catch (Exception ex){
                    Log.log("HTTP", "get object").error("phones not found, id: " + deviceID);
                }
                deviceObject.add("phones", devicePhones);
                devices.add(deviceObject);
            }
            catch (Exception ex){
                Log.log("HTTP", "get object").error("device not found, id: " + deviceID);
            }
        });
        data.add("devices", devices);
        //Ответственые
        JsonArray responsibles = new JsonArray();
        // Responsibles are ordered by their position for this object, lowest first, via
        // compareResponsible.
        object.getResponsibles().stream().sorted((r1, r2) -> compareResponsible(object.getId(), r1, r2))
            .forEach(responsible -> {
                JsonObject responsibleObject = new JsonObject();
                responsibleObject.addProperty("responsibleID", responsible.getId());
                responsibleObject.addProperty("name", responsible.getName());
                responsibleObject.addProperty("surname", responsible.getSurname());
                responsibleObject.addProperty("lastname", responsible.getLastName());
                responsibleObject.addProperty("description", responsible.getTitle());
                responsibleObject.add("address", WebArmPrimitives.makeAddress(responsible.getAddress()));
                JsonArray respPhones = new JsonArray();
                responsible.getPhones().forEach(phone -> {
                    JsonObject phoneObject = new JsonObject();
                    phoneObject.addProperty("number", phone.getPhone());
                    phoneObject.addProperty("description", phone.getComment());
                    respPhones.add(phoneObject);
                });
                responsibleObject.add("phones", respPhones);
                JsonArray respKeys = new JsonArray();
                responsible.getPassKeys().forEach(key -> {
                    JsonObject keyObject = new JsonObject();
                    keyObject.addProperty("number", key.getId());
                    keyObject.addProperty("description", key.getKey());
                    keyObject.addProperty("deviceID", key.getDeviceID());
                    respKeys.add(keyObject);
                });
                responsibleObject.add("keys", respKeys);
                responsibles.add(responsibleObject);
        });
        data.add("responsibles", responsibles);
        //Планы объекта
        try{
            data.add("plan", WebArmPrimitives.makeObjectPlan(object));
        }
        catch (Exception ex){
            data.add("plan", new JsonObject());
        }
        //Фотографии объекта
        try{
            data.add("images", WebArmJsonRealization.makeObjectImages(object));
        }
        catch (Exception ex){
            data.add("images", new JsonArray());
        }
        return data.toString();
    }

    /**
     * Only ContractStatus values are translated; any other object, including null, gives "".
     */
    public static String fromJavaToUI(Object object){
        if (object instanceof ContractStatus){
            switch (((ContractStatus) object).name()){
                case "Active": return "Активен";
                case "Pause": return "Приостановлен";
                case "Closed": return "Закрыт";
                default: return "Неизвестен";
            }
        }
        return "";
    }

    /**
     * Contract numbers of the user's watcher. The concurrent key set takes adds from the parallel
     * stream's threads, and duplicate numbers collapse into one.
     */
    public static Set<String> getContractNumbers(User u){
        Set<String> contractNumbers = ConcurrentHashMap.newKeySet();
        List<IContract> contracts = Collections.synchronizedList(new ArrayList<>());
        contracts.addAll(GuardFactory.getInstance().getContractList());
        contracts.parallelStream().filter(contract -> u.getWatcherId() == contract.getWatcherId())
                .forEach(contract -> contractNumbers.add(contract.getNumber()));
        return contractNumbers;
    }

    /**
     * Same pattern for object numbers of the user's watcher, duplicates collapsed.
     */
    public static Set<String> getObjectsIN(User u){
        Set<String> objectsIN = ConcurrentHashMap.newKeySet();
        GuardFactory.getInstance().getObjects().values().parallelStream()
                .filter(object -> u.getWatcherId() == object.getWatcherId())
                .forEach(object -> objectsIN.add(object.getNumber()));
        return  objectsIN;
    }

    /**
     * Object names of the user's watcher; objects sharing a name appear once.
     */
    public static Set<String> getObjectsNames(User u){
        Set<String> objectsNames = ConcurrentHashMap.newKeySet();
        GuardFactory.getInstance().getObjects().values().parallelStream()
                .filter(object -> u.getWatcherId() == object.getWatcherId())
                .forEach(object -> objectsNames.add(object.getName()));
        return  objectsNames;
    }

    /**
     * Device numbers of the user's watcher, from a copy of the factory's device list.
     */
    public static Set<String> getDevicesIN(User u){
        Set<String> devicesIN = ConcurrentHashMap.newKeySet();
        List<IDevice> devices = Collections.synchronizedList(new ArrayList<>());
        devices.addAll(GuardFactory.getInstance().getDeviceList());
        devices.parallelStream().filter(device -> u.getWatcherId() == device.getWatcherId())
                .forEach(device -> devicesIN.add(device.getNumber()));

        return devicesIN;
    }

    /**
     * Distinct device type IDs in the user's watcher, kept as strings.
     */
    public static Set<String> getDevicesTypes(User u){
        Set<String> devicesTypes = ConcurrentHashMap.newKeySet();
        List<IDevice> devices = Collections.synchronizedList(new ArrayList<>());
        devices.addAll(GuardFactory.getInstance().getDeviceList());
        devices.parallelStream().filter(device -> u.getWatcherId() == device.getWatcherId())
                .forEach(device -> devicesTypes.add(device.getTypeID()));
        return devicesTypes;
    }

    /**
     * Union of the tags of all objects in the user's watcher.
     */
    public static Set<String> getTags(User u){
        Set<String> tags = ConcurrentHashMap.newKeySet();
        GuardFactory.getInstance().getObjects().values().parallelStream()
                .filter(object -> u.getWatcherId() == object.getWatcherId())
                .forEach(object -> tags.addAll(object.getTags()));
        return tags;
    }

    /**
     * Object types 11 and 12 count as having one outright; otherwise any section of the object
     * with a sensor for which isKtsSensor is true counts. Sections that cannot be found are
     * skipped.
     */
    static boolean isObjectHasKTS(IGuardObject object){
        if (object.getTypeID() == 11 || object.getTypeID() == 12) return true;
        else{
            for (Long sectionID: object.getSectionList()){
                try {
                    if (GuardFactory.getInstance().getSection(sectionID).getSensors().stream().anyMatch(sensor -> sensor.isKtsSensor())){
                        return true;
                    }
                }
                catch (SectionNotFoundException ex){
                    continue;
                }
            }
            return false;
        }
    }

    /**
     * For each template column named columnName, appends the "from" bound and then the "to" bound,
     * so one matching column gives [from, to]. A null or empty bound becomes
     * Timestamp(0).toString(), the epoch printed in the JVM's default zone. The column's "value"
     * must be an object with both members.
     */
    static List<String> getTimeValues(ReportTemplate reportTemplate, String columnName, String tz){
        List<String> result = new ArrayList<>();
        JsonArray data = reportTemplate.getTemplate().get("data").getAsJsonArray();
        data.forEach(element -> {
            JsonObject column = element.getAsJsonObject();
            if (column.get("name").getAsString().equals(columnName)){
                JsonObject value = column.get("value").getAsJsonObject();
                if (value.get("from").isJsonNull()) result.add(new Timestamp(0).toString());
                else if (!value.get("from").getAsString().equals("")){
                    // A parsable bound is turned into UTC text by formatTimeToSqlTimestamp;
                    // unparsable text is kept as it is with its quotes doubled, so it can still
                    // sit inside a quoted SQL literal.
                    try{
                        result.add(formatTimeToSqlTimestamp(value.get("from").getAsString(), tz));
                    }
                    catch (ParseException ex){
                        result.add(value.get("from").getAsString().replace("'", "''"));
                    }
                }
                else result.add(new Timestamp(0).toString());
                if (value.get("to").isJsonNull()) result.add(new Timestamp(0).toString());
                else if (!value.get("to").getAsString().equals("")){
                    try{
                        result.add(formatTimeToSqlTimestamp(value.get("to").getAsString(), tz));
                    }
                    catch (ParseException ex){
                        result.add(value.get("to").getAsString().replace("'", "''"));
                    }
                }
                else result.add(new Timestamp(0).toString());
            }
        });
        return result;
    }

    /**
     * Positions come from each responsible's getObjectPosition for this object; a lower position
     * sorts first.
     */
    private static int compareResponsible(long objectID, IResponsible first, IResponsible second){
        int firstPosition = first.getObjectPosition(objectID);
        int secondPosition = second.getObjectPosition(objectID);
        return Integer.compare(firstPosition, secondPosition);
    }
}
