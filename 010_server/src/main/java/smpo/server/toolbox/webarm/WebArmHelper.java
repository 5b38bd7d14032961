/*
 * Static helpers for the web ARM layer. They map an operator's regime code to an access role and
 * build the JSON status array, map bounds and cluster data for guard objects. They also look up
 * devices, sections, sensors and extenders through the GuardFactory singleton, format times,
 * colours, durations and phone numbers, and push generated user-action envelopes into
 * EventFactory. Most lookups catch their not-found exception and return a neutral value ("",
 * false, -1 or an empty collection), so one missing record does not fail the whole response. The
 * class keeps no state, and every method is static.
 */
package smpo.server.toolbox.webarm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.Event;
import smpo.common.enums.ExtenderType;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.GuardType;
import smpo.common.enums.HistoryType;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.CodeNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ExtenderNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.WatchNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IUser;
import smpo.common.primitives.Bounds;
import smpo.common.primitives.Location;
import smpo.common.primitives.WatchHelper;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.Broadcast;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.EventFilter;
import smpo.server.primitives.SpecialDays;
import smpo.server.primitives.User;

public class WebArmHelper {

    /**
     * @param regime десерятичный код значения параметра
     * @return значение параметра
     */
    static String armAccessParamToString(final String regime) {
        // Maps the decimal regime string to a role name: "0" gives DPU, "1" DO, "2" ENGINEER and
        // "3" SK. Any other text, including "" or "4", falls to "disabled". isDo and isDPU compare
        // against these exact literals, so renaming a result breaks them. A null regime throws
        // NullPointerException from the string switch.
        String param;
        switch (regime) {
            case "0": {
                param = "DPU";
                break;
            }
            case "1": {
                param = "DO";
                break;
            }
            case "2": {
                param = "ENGINEER";
                break;
            }
            case "3": {
                param = "SK";
                break;
            }
            default: {
                param = "disabled";
            }
        }
        return param;
    }

    /**
     * Создание цвета из набора
     *
     * @param color системный цвет
     * @return HTML строка
     */
    static String makeColor(Color color) {
        StringBuilder result = new StringBuilder();
        // Each channel is written as two lowercase hex digits and alpha is ignored, so new
        // Color(255, 0, 16) gives "#ff0010".
        result.append("#").append(String.format("%02x", color.getRed()))
                .append(String.format("%02x", color.getGreen()))
                .append(String.format("%02x", color.getBlue()));
        return result.toString();
    }

    /**
     * Список с сортировками
     *
     * @param n1 Строка 1
     * @param n2 Строка 2
     * @return Значение сортировки
     */
    static int compareNumbers(String n1, String n2) {
        // Each string is split into a prefix, a numeric run and a suffix. Prefixes are compared
        // first as text, then numbers as longs, then suffixes as text. This orders "A9" before
        // "A12", where plain string order would not.
        String[] x1 = parseNumber(n1);
        String[] x2 = parseNumber(n2);
        // An empty numeric run counts as 0, so "A" sorts with "A0".
        long num1 = x1[1].isEmpty() ? 0L : Long.parseLong(x1[1]);
        long num2 = x2[1].isEmpty() ? 0L : Long.parseLong(x2[1]);
        // The empty-and-empty case is already covered by equals. The effective rule is that equal
        // prefixes fall through to the numeric comparison.
        if ((x1[0].isEmpty() && x2[0].isEmpty()) || x1[0].equals(x2[0])) {
            if (num1 != num2) {
                return Long.compare(num1, num2);
            } else {
                return x1[2].compareTo(x2[2]);
            }
        } else {
            return x1[0].compareTo(x2[0]);
        }
    }

    /**
     * Splits a string into {prefix, digits, suffix}. The prefix is every character before the
     * first digit, and the digits are the first run of at most 18 consecutive digits. Everything
     * after that run goes to the suffix, including later digits. Example: "K12b3" gives {"K",
     * "12", "b3"}.
     */
    private static String[] parseNumber(String n) {
        String px = "";
        String sx = "";
        String num = "";
        for (int i = 0; i < n.length(); i++) {
            // The 18-digit cap keeps Long.parseLong in compareNumbers from overflowing, because a
            // long holds up to 19 digits. A 19th digit spills into the suffix.
            if (Character.isDigit(n.charAt(i)) && sx.isEmpty() && num.length() < 18) {
                num += n.charAt(i);
            } else if (num.isEmpty()) {
                px += n.charAt(i);
            } else {
                sx += n.charAt(i);
            }
        }
        return new String[]{px, num, sx};
    }

    /**
     * Создает серверное время по клиентской timezone.
     */
    public static long makeTime(String timezone, Timestamp time) {
        // смещение нужно применить к серверному времени
        long offset = makeOffset(timezone, time);
        // переводим время в серверный timezone
        long normTime = AtomTime.toLocal(TimeZone.getDefault(), time).getTime();
        return normTime + offset;
    }

    /**
     * Создает смещение относительно серверного времени.
     *
     * @param timezone строка вида часовой пояс клиента Europe/Samara
     */
    public static long makeOffset(String timezone, Timestamp time) {
        // The result is the zone's total offset from UTC in milliseconds at that instant,
        // including daylight saving. A zone four hours ahead gives 14400000. TimeZone.getTimeZone
        // returns GMT for an unrecognised ID, so a bad string yields 0.
        return TimeZone.getTimeZone(timezone).getOffset(time.getTime());
    }

    /**
     * Проверяет, есть ли активные ДО.
     */
    public static boolean isDoOnline() {
        // смотрим все активные сессии
        List<Broadcast> list = BroadcastFactory.getInstance().findActiveArmBroadcasts();
        // Returns true on the first active broadcast whose user has the DO role, and false when
        // there is none.
        for (Broadcast broadcast : list) {
            try {
                User user = (User) GuardFactory.getInstance().getUser(
                        broadcast.getFilters().get(0).getUserID());
                if (!isDo(user)) {
                    continue;
                }
                return true;
            } catch (Exception e) {
                // ничего не делаем
            }
        }

        return false;
    }

    /**
     * Условие, что у оператора доступ к АРМ-шд.
     *
     * @param user соответствие логин-пароль.
     * @return истина, если у оператора есть права ДО.
     */
    public static boolean isDo(User user) {
        // Relies on the "DO" literal returned by armAccessParamToString, so regime "1" is the only
        // one that passes.
        return armAccessParamToString(user.getArmRegime()).equals("DO");
    }

    /**
     * Условие, что у оператора доступ к АРМ-ДПУ.
     *
     * @param user соответствие логин-пароль.
     * @return истина, если у оператор есть права ДПУ.
     */
    public static boolean isDPU(User user) {
        return armAccessParamToString(user.getArmRegime()).equals("DPU");
    }

    /**
     * Массив со статусами объекта.
     *
     * @param o гуард-объект
     * @return массив статусов
     */
    static JsonArray calcObjectStatuses(IGuardObject o) {
        // Codes are added in fixed priority order: blocked, alarm, fault, suspended, guard state,
        // reserve power, reserve channel. Each check runs only while fewer than three codes are
        // present. Example: a blocked object in alarm with a fault fills all three slots, so its
        // guard state and reserve flags are not reported.
        final int MAX_SIZE = 3;
        JsonArray result = new JsonArray();
        // Блокировки
        if ((result.size() < MAX_SIZE) && (WebArmFilters.searchBlockedDevice(o) || WebArmFilters.searchBlockedContract(o))) {
            result.add(new JsonPrimitive(WebArmConstants.BLOCKED_ID));
        }
        // Тревога
        if ((result.size() < MAX_SIZE) && o.getAlarmStatus().equals(AlarmStatus.Alarm)) {
            result.add(new JsonPrimitive(2));
        }
        // ТО
        if ((result.size() < MAX_SIZE) && o.getFaultStatus().equals(FaultStatus.Fault)) {
            result.add(new JsonPrimitive(6));
        }
        // Приостановка
        if ((result.size() < MAX_SIZE) && WebArmFilters.searchIsSomethingSuspended(o)) {
            result.add(new JsonPrimitive(WebArmConstants.SUSPENDED_ID));
        }
        // Exactly one guard-state code is added here when a slot is free. Any status other than
        // Guard or Partial gets the same code.
        if (result.size() < MAX_SIZE) {
            switch (o.getGuardStatus()) {
                case Guard:
                    result.add(new JsonPrimitive(4));
                    break;
                case Partial:
                    result.add(new JsonPrimitive(11));
                    break;
                default:
                    result.add(new JsonPrimitive(5));
                    break;
            }
        }
        // Резерв питания
        if ((result.size() < MAX_SIZE) && isObjectHasReservedPowerDevice(o)) {
            result.add(new JsonPrimitive(WebArmConstants.RESERVE_POWER_ID));
        }
        // Резерв канала
        if ((result.size() < MAX_SIZE) && isObjectHasReservedChannelDevice(o)) {
            result.add(new JsonPrimitive(WebArmConstants.RESERVE_CHANNEL_ID));
        }
        return result;
    }

    /**
     * Создание карты из границ
     *
     * @param map JsonObject
     * @return Bounds
     */
    static Bounds makeBounds(JsonObject map) {
        // The JSON is expected in the form {"sw":{"lat":..,"lng":..},"ne":{"lat":..,"lng":..}},
        // with south-west and north-east corners. A missing key or a non-numeric value throws.
        JsonObject swObject = map.getAsJsonObject("sw");
        Location sw = new Location(swObject.get("lat").getAsDouble(), swObject.get("lng").getAsDouble());
        JsonObject neObject = map.getAsJsonObject("ne");
        Location ne = new Location(neObject.get("lat").getAsDouble(), neObject.get("lng").getAsDouble());
        return new Bounds(sw, ne);
    }

    /**
     * Проверка, входит ли точка на карту
     *
     * @param object Гуард-объект
     * @param bounds Границы экрана
     * @return Входит ли на карту
     */
    static boolean isItOnMap(IGuardObject object, Bounds bounds) {
        return bounds.contains(object.getLocation());
    }

    /**
     * Нахождение центра масс точек для позиционирования на кластерные точки
     *
     * @param objects Список объектов
     * @return Центр масс
     */
    static Location findObjectsMiddleLocation(List<IGuardObject> objects) {
        // Returns the plain arithmetic mean of latitudes and longitudes, not a spherical centroid.
        // An empty list divides by zero and gives NaN coordinates.
        double lng = 0.0;
        double lat = 0.0;
        for (IGuardObject object : objects) {
            lat += object.getLocation().getLatitude();
            lng += object.getLocation().getLongitude();
        }
        lat /= objects.size();
        lng /= objects.size();
        return new Location(lat, lng);
    }

    /**
     * Расчет статуса кластера для отображения
     *
     * @param objects Список объектов
     * @return Статус кластера
     */
    static long calculateClasterStatus(List<IGuardObject> objects) {
        // Starts at 222 and keeps the smallest condition ID that is at least 2. IDs below 2 are
        // ignored. Example: conditions 5, 1, 3 give 3. An empty list, or one where every ID is
        // below 2, returns 222.
        long status = 222L;
        for (IGuardObject object : objects) {
            long condition = object.getConditionID();
            if (condition < status && condition >= 2L) {
                status = object.getConditionID();
                // No accepted value can be lower than 2, so the scan stops early.
                if (status == 2L) {
                    break;
                }
            }
        }
        return status;
    }

    /**
     * Создание конверта в EventFactory
     *
     * @param objectID ИД объекта в БД
     * @param description Описание
     */
    public static void createEnvelopeFromHistory(Long objectID, String description) throws Exception {
        // Builds an ARM_USER_ACTION envelope marked as generated with the current time. It is
        // handed straight to EventFactory, and any exception from handle propagates to the caller.
        IEnvelope env = new Envelope(1L, Event.ARM_USER_ACTION.getCode());
        env.setObjectID(objectID);
        env.setGenerated(true);
        env.setTime(AtomTime.currentTime());
        // The description is prefixed with a space before being stored as info.
        env.setInfo(" " + description);
        EventFactory.getInstance().handle(env);
        Log.log("rc-WebArm", "command").info("Generated envelope " + env);
    }

    /**
     * Создание конверта в EventFactory
     *
     * @param objectID ИД объекта в БД
     * @param deviceID ИД приибора в БД
     * @param sectionIndex порядковый номер шлейфа
     * @param description Описание
     */
    public static void createEnvelopeFromCommand(Long objectID, Long deviceID, int sectionIndex, String description) throws Exception {
        // Same as createEnvelopeFromHistory, but the envelope also carries the device ID and the
        // section index.
        IEnvelope env = new Envelope(1L, Event.ARM_USER_ACTION.getCode());
        env.setObjectID(objectID);
        env.setDeviceID(deviceID);
        env.setSection(sectionIndex);
        env.setGenerated(true);
        env.setTime(AtomTime.currentTime());
        env.setInfo(" " + description);
        EventFactory.getInstance().handle(env);
        Log.log("rc-WebArm", "command").info("Generated envelope " + env);
    }

    /**
     * Округление числа до фиксированной точности
     *
     * @param d Исходное число
     * @return Округленное число
     */
    static Double getRoundedDouble(Double d) {
        // FLOOR rounds toward negative infinity at 8 decimal places. So 1.123456789 becomes
        // 1.12345678 and -1.123456789 becomes -1.12345679. A null argument throws on unboxing.
        return BigDecimal.valueOf(d)
                .setScale(8, RoundingMode.FLOOR)
                .doubleValue();
    }

    /**
     * Проверка на наличие КТС на объекте
     *
     * @param object Гуард-объект
     * @return Найден ли КТС
     */
    static boolean isObjectHasKTS(IGuardObject object) {
        // Mobile objects count as having a KTS without any section lookup.
        if (object.isMobile()) {
            return true;
        }
        // Returns true at the first section with a KTS sensor. Section IDs that GuardFactory
        // cannot resolve are skipped silently.
        for (Long sectionID : object.getSectionList()) {
            try {
                if (GuardFactory.getInstance().getSection(sectionID).getSensors().stream()
                        .anyMatch(sensor -> sensor.isKtsSensor())) {
                    return true;
                }
            } catch (SectionNotFoundException ex) {
            }
        }
        return false;
    }

    /**
     * Проверка на наличие прибора с резервным питанием
     *
     * @param object Гуард-объект
     * @return Найден ли такой прибор
     */
    static boolean isObjectHasReservedPowerDevice(IGuardObject object) {
        // Returns true at the first device flagged with reserved power. Unknown device IDs are
        // skipped silently.
        for (Long deviceID : object.getDeviceList()) {
            try {
                if (GuardFactory.getInstance().getDevice(deviceID).isReservedPower()) {
                    return true;
                }
            } catch (DeviceNotFoundException ex) {
            }
        }
        return false;
    }

    /**
     * Same scan as isObjectHasReservedPowerDevice, but it tests the reserved-channel flag. It is
     * used for the last status code in calcObjectStatuses.
     */
    static boolean isObjectHasReservedChannelDevice(IGuardObject object) {
        for (Long deviceID : object.getDeviceList()) {
            try {
                if (GuardFactory.getInstance().getDevice(deviceID).isReservedChannel()) {
                    return true;
                }
            } catch (DeviceNotFoundException ex) {
            }
        }
        return false;
    }

    /**
     * Получение имени расширителя
     *
     * @param extenderID ИД расширителя в БД
     * @return Название расширителя
     */
    static String makeExtenderName(Long extenderID) {
        try {
            // An ID of -1 means "no extender" and returns "" without a lookup. URadio extenders
            // and unknown IDs also return "".
            if (extenderID == -1L) {
                return "";
            }
            IExtender e = GuardFactory.getInstance().getExtender(extenderID);
            if (e.getType() == ExtenderType.URadio) {
                return "";
            }
            // Example result: "РШ №2 Тип: " followed by the type description.
            return "РШ №" + e.getIndex() + " Тип: " + e.getType().getDescription();
        } catch (ExtenderNotFoundException ex) {
            return "";
        }
    }

    /**
     * Проверка, нужно ли фильтровать датчик от попадания на страницу
     *
     * @param sensor Датчик
     * @return Беспечно ли пропускать
     */
    static boolean shouldFilterSensors(ISensor sensor) {
        // Returns true, meaning the sensor is left out, for TYPE_SKIP or TYPE_NOT_DEF sensors of
        // any state. Sensors of other types are left out only when their state is UNUSED.
        switch (sensor.getType()) {
            case TYPE_SKIP:
            case TYPE_NOT_DEF:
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

    /**
     * Очистка маршрута от заведомо лишних точек
     *
     * @param list Точки маршрута
     * @return Очищенный маршрут
     */
    static List<Location> cleanOutTracks(List<Location> list) {
        // Modifies the given list in place and returns it, so the list must be mutable. The first
        // pass drops straight-line midpoints. The second pass runs on the shortened list and drops
        // points whose timing or distance relative to their predecessor is implausible.
        List<Integer> forRemove = new ArrayList<>();
        clearTracksWithoutRotation(forRemove, list);
        removeTracks(forRemove, list);
        clearInapplicableTracks(forRemove, list);
        removeTracks(forRemove, list);
        return list;
    }

    private static void removeTracks(List<Integer> forRemove, List<Location> list) {
        // Indexes are collected in ascending order. Removing from the highest index first keeps
        // the lower indexes valid. Because i is a primitive int, List.remove(int) removes by
        // position, not by value.
        Collections.reverse(forRemove);
        for (int i : forRemove) {
            list.remove(i);
        }
        // Clearing lets cleanOutTracks reuse the same index list for the second pass.
        forRemove.clear();
    }

    private static void clearTracksWithoutRotation(List<Integer> forRemove, List<Location> list) {
        // For each triple of consecutive points, the middle point is marked when the bearing into
        // it and the bearing out of it differ by less than 6.0. All triples are judged against the
        // original neighbours, so a run of collinear points keeps only its two ends.
        for (int i = 0; i < list.size() - 2; i++) {
            if (Math.abs(list.get(i).getBearing(list.get(i + 1)) - list.get(i + 1).getBearing(list.get(i + 2))) < 6.0) {
                forRemove.add(i + 1);
            }
        }
    }

    private static void clearInapplicableTracks(List<Integer> forRemove, List<Location> list) {
        for (int i = 0; i < list.size() - 1; i++) {
            // Times are truncated to whole seconds before subtracting, so two fixes within the
            // same second give dt 0 and the later one is dropped.
            long t1 = list.get(i).getTime().getTime() / 1000L;
            long t2 = list.get(i + 1).getTime().getTime() / 1000L;
            long dt = t2 - t1; // время в секундах
            double distance = list.get(i).distanceFrom(list.get(i + 1));
            // A point is dropped when it has no time gap, when it lies over 100.0 away within 5
            // seconds, or when it is under 7.0 away after more than 6 seconds. Example: 3 s and
            // 150.0 apart drops the second point. At exactly 5 or 6 seconds neither distance rule
            // applies.
            if ((dt == 0L) || (dt < 5L && distance > 100.0)
                    || (dt > 6L && distance < 7.0)) {
                forRemove.add(i + 1);
            }
        }
    }

    /**
     * Получение статуса контроля по графику
     *
     * @param guardObject Гуард-объект
     * @return Статус в десятичной системе
     */
    static int checkStatusGrafControl(IGuardObject guardObject) {
        // Returns -1 when the object is consistent with its schedule or has no schedule control.
        // Otherwise it returns OBJECT_NOT_GUARDED_IN_TIME or OBJECT_OVERGUARDED.
        if (guardObject.isGraphControl()) {
            GuardType type = GuardType.None;
            try {
                // The watch schedule is checked against the current local time in the object's own
                // time zone, not the server's.
                type = GuardFactory.getInstance().getWatch(guardObject.getWatchID())
                        .check(guardObject.getId(), AtomTime.localTime(TimeZone.getTimeZone(guardObject.getTimeZone())));
            } catch (WatchNotFoundException ex) {
                // When the watch is missing, type stays None. An object that is then under Guard
                // or Partial reports OBJECT_OVERGUARDED.
                Log.log("rc-WebArm", "object: " + guardObject.getId()).error(ex, ex);
            }
            GuardStatus guardStatus = guardObject.getGuardStatus();
            switch (type) {
                case Button:
                case Full:
                case Day:
                case Night:
                    // The schedule requires guarding, so only Guard or Partial counts as
                    // consistent.
                    if (guardStatus == GuardStatus.Guard || guardStatus == GuardStatus.Partial) {
                        return -1;
                    }
                    return WebArmConstants.OBJECT_NOT_GUARDED_IN_TIME;
                case None:
                    // The schedule requires no guarding, so any status other than NotGuard,
                    // NonApplicable or Unknown means the object is armed out of schedule.
                    if (guardStatus == GuardStatus.NotGuard || guardStatus == GuardStatus.NonApplicable || guardStatus == GuardStatus.Unknown) {
                        return -1;
                    }
                    return WebArmConstants.OBJECT_OVERGUARDED;
                default:
                    return -1;
            }
        }
        return -1;
    }

    /**
     * Проверка на доступ пользователя в ШД по параметрам
     *
     * @param user Пользователь
     * @return Имеет ли доступ
     */
    public static boolean isUserHaveAccessByParams(IUser user) {
        try {
            // The regime must parse as an integer listed in ARM_POSSIBLE_REGIMES. Non-numeric or
            // null text raises NumberFormatException and yields false. The cast requires a User
            // instance.
            Integer param = Integer.valueOf(((User) user).getArmRegime());
            return WebArmConstants.ARM_POSSIBLE_REGIMES.contains(param);
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Нахождение датчика по ИД прибора и самого датчика
     *
     * @param deviceID ИД прибора
     * @param sensorID ИД датчика
     * @return Датчик
     * @throws DeviceNotFoundException если прибор не найден
     */
    public static ISensor findSensorByDeviceAndSensorIDs(Long deviceID, Long sensorID) throws DeviceNotFoundException {
        // Compares sensor IDs as primitive longs to avoid Long identity comparison. When no sensor
        // matches, Optional.get throws NoSuchElementException.
        return GuardFactory.getInstance().getDevice(deviceID).getSensors().stream()
                .filter(sensor -> sensor.getId() == sensorID.longValue())
                .findFirst().get();
    }

    /**
     * Нахождение номера объекта в БД по ИД объекта
     *
     * @param objectID ИД объекта
     * @return Номер объекта
     */
    public static String findObjectNumberById(Long objectID) {
        try {
            // Returns "" for an unknown object ID, so callers cannot tell a missing object from an
            // empty number.
            return GuardFactory.getInstance().getObject(objectID).getNumber();
        } catch (ObjectNotFoundException ex) {
            return "";
        }
    }

    static String calcEventMessage(IEnvelope event) {
        // Envelopes with the UNKNOWN_MESSAGE code show their raw source message. All others show
        // the message followed by a space and the info text.
        if (event.getCode() == Event.UNKNOWN_MESSAGE.getCode()) {
            return event.getSourceMessage();
        } else {
            return event.getMessage() + " " + event.getInfo();
        }
    }

    static String calcEventType(IEnvelope event) {
        try {
            // Falls back to the numeric type as text when the converter has no category for it.
            return EventConverter.getInstance().getCategoryByCode(event.getType()).getDescription();
        } catch (CodeNotFoundException ex) {
            return String.valueOf(event.getType());
        }
    }

    static String calcAccessKeyTitle(IResponsible resp, IPassKey key) {
        // Produces "responsible, device number, Ключ номер N". When the key's device is missing,
        // the error is logged and the middle part is omitted.
        StringJoiner joiner = new StringJoiner(", ");
        joiner.add(resp.toString());
        try {
            IDevice dev = GuardFactory.getInstance().getDevice(key.getDeviceID());
            String numberDevice = dev.getNumber();
            joiner.add(numberDevice);
        } catch (DeviceNotFoundException ex) {
            Log.log("rc-WebArm", "makeAcessKey").error(ex, ex);
        }
        joiner.add("Ключ номер " + key.getKey());
        return joiner.toString();
    }

    static String encodeByteData(byte[] data) {
        // Uses the standard Base64 alphabet with padding, so three bytes become four characters.
        return Base64.getEncoder().encodeToString(data);
    }

    static Long getSensorPin(ISensor sensor) {
        // Only KTS sensors expose their pin. Every other type reports -1.
        return sensor.getType() == SensorType.TYPE_KTS ? sensor.getPin().longValue() : -1L;
    }

    static Set<ISection> findSectionsFromIds(Collection<Long> ids) {
        // A HashSet drops duplicate sections. Unresolvable IDs are logged and skipped, so the set
        // can be smaller than the input.
        Set<ISection> sections = new HashSet<>();
        for (Long sectionID : ids) {
            try {
                sections.add(GuardFactory.getInstance().getSection(sectionID));
            } catch (SectionNotFoundException ex) {
                Log.log("rc-WebArm", "findSectionsFromIds").error(ex, ex);
            }
        }
        return sections;
    }

    static Timestamp readTimeFromJson(String timezone, Long time) {
        // Treats the client's epoch milliseconds as a wall-clock time in its zone and converts it
        // to UTC through AtomTime.
        return AtomTime.toUTC(TimeZone.getTimeZone(timezone), new Timestamp(time));
    }

    /**
     * Проверка, нужно ли пропускать историю от попадания на страницу
     *
     * @param history История
     * @return Нужно ли пропускать
     */
    static boolean shouldSkipHistory(IHistory history) {
        // Returns true, meaning the entry is skipped, for every history type except Move and
        // Location.
        return history.getType() != HistoryType.Move && history.getType() != HistoryType.Location;
    }

    static List<Integer> findDisabledEventsCodes(IUser user) {
        try {
            // Uses the second user filter, at index 1, to pick the conversion table and lists the
            // native codes of its disabled converters. Any failure, such as fewer than two filters
            // or a non-User instance, is logged and returns an empty list.
            List<Integer> codes = EventConverter.getInstance()
                    .getTable(((User) user).getFilters().get(1).getTargetTableID())
                    .getDisabled().stream()
                    .map(converter -> converter.getNativeCode())
                    .collect(Collectors.toList());
            return codes;
        } catch (Exception ex) {
            Log.log("rc-WebArm", "eventFilter").error(ex, ex);
            return new ArrayList<>();
        }
    }
    
    static String calcToday(IGuardObject object, String day){
        long objectID = object.getId();
        long watcherID = object.getWatcherId();
        try{
            // Returns the "type" of the first special day whose "date" text equals day exactly, so
            // both must use the same date format. No match or an SQL error returns "".
            List<Map<String, String>> specialDays = SpecialDays.findSpecialDays(watcherID, objectID, false);
            for (Map<String, String> map : specialDays ) {
                if (map.get("date").equals(day)) {
                    return map.get("type");
                }
            }
        }catch(SQLException ex) {
            Log.log("rc-WebArm", "get specialDays for guardObject: " + objectID).error(ex, ex);
        }
        return "";
    }
    
    static String formatToday(String today){
        switch(today){
            // Special-day types "2", "3" and "4" get fixed abbreviations. Anything else, including
            // "" from calcToday, shows the code for the server's current day of week.
            case "2": return "ПП";
            case "3": return "ПР";
            case "4": return "РВ";
            default: return WatchHelper.getDayCode(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        }
    }
    
    static List<IGuardObject> findObjectsOnMap(List<IGuardObject> objects, Bounds screenBounds) {
        // Collects into a new CopyOnWriteArrayList, so the caller gets its own list and the input
        // list is not changed.
        return objects.stream()
                        .filter(object -> isItOnMap(object, screenBounds))
                        .collect(Collectors.toCollection(CopyOnWriteArrayList::new));
    }
    
    static boolean isReadyForClustering(List<IGuardObject> cluster, int zoom, int objectsAmount) {
        // Clustering needs a non-empty cluster and a zoom below MAX_ZOOM_NUMBER. In addition,
        // either the total object count must exceed MAX_OBJECTS_AMOUNT or the cluster must be
        // larger than MIN_CLUSTER_SIZE.
        return !cluster.isEmpty() && zoom < WebArmConstants.MAX_ZOOM_NUMBER
                        && (objectsAmount > WebArmConstants.MAX_OBJECTS_AMOUNT 
                                || cluster.size() > WebArmConstants.MIN_CLUSTER_SIZE);
    }

    public static String convertMillisToTime(Long millis){
        // Milliseconds are truncated to whole seconds, so 600999 still matches the 10-minute
        // label. Zero means the suspension lasts until cancelled.
        int seconds = (int) (millis / 1000);
        switch(seconds){
            case 0: return " до отмены";
            case 600: return " на 10 мин";
            case 1800: return " на 30 мин";      
            case 3600: return " на 1 час";
            case 10800: return " на 3 часа";
            case 21600: return " на 6 часов";
            case 86400: return " на 1 сутки";
            case 604800: return " на 1 неделю";
            // Durations without a fixed label are shown in whole minutes, truncated: 150000 ms
            // gives " на 2 минут". The leading space lets the text be appended directly.
            default: return " на " + seconds/60 + " минут";
        }
    }
    
    public static String formatPhone(String number) {
        // Keeps only digits. For numbers longer than 10 digits starting with 8 or 7, the first
        // digit is dropped: "8 (999) 123-45-67" becomes "9991234567". Ten-digit and shorter
        // numbers are kept whole.
        number = number.trim().replaceAll("[^\\d]", "");
        if(number.length() > 10 &&
                (number.startsWith("8") 
                    || number.startsWith("7"))) {
            number = number.substring(1);
        }
        return number;
    }
}
