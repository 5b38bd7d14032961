/*
 * Converts a guard watch, which holds a deadline plus a schedule for each weekday, between the
 * API's JSON and the watch object. toJson and fromJson use the client format, with deadLine as a
 * minute-precision date string and a tables array, and delegate each day to WatchDayDTO. fromJson
 * returns a count of changes. parseJsonToElement takes a second format, with a millisecond
 * deadline and a timetable of hours; it derives each interval's end from getEndTimes and replaces
 * the whole day table. All methods change the wrapped watch in place.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import smpo.common.enums.GuardType;
import smpo.common.exceptions.RequestErrorException;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IWatch;
import smpo.common.interfaces.IWatchDay;
import smpo.common.primitives.WatchHelper;

public class WatchDTO {

    private final IWatch watch;

    public JsonObject toJson(IGuardObject object) {

        JsonObject result = new JsonObject();

        result.addProperty("deadLine", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(watch.getDeadline()));
        // The watch counts as on leave while its deadline is still in the future, so a deadline of
        // 0 reads as not on leave.
        result.addProperty("isLeave", watch.getDeadline().getTime() > System.currentTimeMillis());

        JsonArray schedule = new JsonArray();
        watch.getTable().forEach( (i) -> schedule.add(new WatchDayDTO(i).toJson()));
        result.add("tables", schedule);

        // The display and control flags come from the guard object passed in, not from the watch.
        result.addProperty("isShow", object.isShowGraph());
        result.addProperty("isActive", object.isGraphControl());

        return result;
    }

    /**
     * Returns how many edits were applied. A malformed deadLine raises ParseException and a
     * rejected day schedule raises RequestErrorException, the latter after any deadline edit has
     * already been written.
     */
    public int fromJson(JsonObject json) throws ParseException, RequestErrorException {

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

        int changed = 0;

        if (json.has("isLeave")) {

            boolean isLeave = json.get("isLeave").getAsBoolean();

            // Toggling the flag counts as one change, judged against the leave state derived from
            // the current deadline.
            if (isLeave != watch.getDeadline().getTime() > System.currentTimeMillis()) changed++;

            // Setting a deadline counts as a change even if it equals the stored one. When the
            // flag is false, or true without a usable deadLine, the deadline is reset to 0, which
            // ends leave.
            if (isLeave && json.has("deadLine") && !json.get("deadLine").getAsString().isEmpty()) {
                watch.setDeadline(Timestamp.from(dateFormat.parse(json.get("deadLine").getAsString()).toInstant()));
                changed++;
            }
            else {
                watch.setDeadline(new Timestamp(0));
            }
        }

        if (json.has("tables") && json.get("tables").isJsonArray()) {

            JsonArray wacthDays = json.getAsJsonArray("tables");

            // Each incoming day is matched to the stored weekday with the same day code, and only
            // the first match is updated. Entries without a day or with an unknown code are
            // ignored, and every element must be a JSON object.
            for (JsonElement element : wacthDays) {

                JsonObject jsonObject = element.getAsJsonObject();

                for (IWatchDay watchDay : watch.getTable()) {

                    if (jsonObject.has("day")) {

                        String day = WatchHelper.getDayCode(watchDay.getWeekDay());

                        if (day.equals(jsonObject.get("day").getAsString())) {

                            // WatchDayDTO checks and replaces that day's schedule, adding one to
                            // the count only when the schedule differs.
                            if (new WatchDayDTO(watchDay).fromJson(jsonObject)) changed++;
                            break;
                        }
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Принимает Json и заменяет в watch данные из Json.
     * Ожидаемые поля: "deadline" - время в миллисекундах (строкой),
     * "timetable" - массив дней, у каждого "day" и массив "hours",
     * элементы которого содержат "type" и "start" либо "type" и "startTime".
     * @param json - принимаемый JsonObject
     * @return - возвращает watch с изменёнными данными
     * */
    public IWatch parseJsonToElement(JsonObject json) {

        // Declared outside the loop, so an element lacking day reuses the previous element's day,
        // and a first element without a day uses the empty string.
        String weekDay = "";
        List<IWatchDay> watchDayList;

        if (json.has("deadline")) {
            watch.setDeadline(new Timestamp(Long.parseLong(json.get("deadline").getAsString())));
        }

        if (json.has("timetable") && json.get("timetable").isJsonArray()) {

            JsonArray timetable = json.getAsJsonArray("timetable");
            // End times are computed for the whole timetable first, because each interval ends
            // where the next interval of the same day starts.
            Map<Integer, List<Integer>> endTimes = getEndTimes(timetable);
            watchDayList = new ArrayList<>();

            for (JsonElement element : timetable) {

                JsonObject schedule = new JsonObject();

                if (element.isJsonObject()) {

                    JsonObject jsonObject = element.getAsJsonObject();

                    if (jsonObject.has("day")) {
                        weekDay = jsonObject.get("day").getAsString();
                    }

                    if (jsonObject.has("hours") && jsonObject.get("hours").isJsonArray()) {

                        JsonArray array = jsonObject.get("hours").getAsJsonArray();
                        JsonArray jsonArray = new JsonArray();
                        int count = 0;

                        if (!array.isEmpty()) {
                            for (JsonElement jsonElement : array) {

                                JsonObject js = jsonElement.getAsJsonObject();
                                JsonObject jsonNew = new JsonObject();

                                // Hours arrive in one of two forms. The first is a type name and a
                                // start string, which WatchHelper converts to the enum ordinal and
                                // minutes. The second is a numeric type and startTime, copied as
                                // they are.
                                if (js.has("type") && js.has("start")) {

                                    jsonNew.addProperty("type", WatchHelper.getType(js.get("type").getAsString()).ordinal());
                                    jsonNew.addProperty("startTime", WatchHelper.getMinutes(js.get("start").getAsString()));
                                } else if (js.has("type") && js.has("startTime")) {

                                    jsonNew.addProperty("type", js.get("type").getAsInt());
                                    jsonNew.addProperty("startTime", js.get("startTime").getAsInt());
                                }

                                // This interval's end time is read by position, with count walking
                                // the day's end list in step with the hours array. For example,
                                // starts 0, 480 and 1200 give end times 480, 1200 and 1439.
                                for (Map.Entry<Integer, List<Integer>> entry : endTimes.entrySet()) {
                                    if (Objects.equals(WatchHelper.getDayIndex(weekDay), entry.getKey())) {
                                        jsonNew.addProperty("endTime", entry.getValue().get(count));
                                        count++;
                                        break;
                                    }
                                }

                                jsonArray.add(jsonNew);
                            }
                        }
                        else {
                            // An empty hours array becomes one None interval covering the whole
                            // day, from minute 0 to 1439.
                            JsonObject defaultParams = new JsonObject();
                            defaultParams.addProperty("type", GuardType.None.ordinal());
                            defaultParams.addProperty("startTime", 0);
                            defaultParams.addProperty("endTime", 1439);
                            jsonArray.add(defaultParams);
                        }
                        schedule.add("schedule", jsonArray);
                    }

                    // The existing day object is reused and its schedule replaced; if hours is
                    // absent, the schedule is set to an empty object.
                    IWatchDay watchDay = watch.getWatchDay(WatchHelper.getDayIndex(weekDay));
                    watchDay.setSchedule(schedule);
                    watchDayList.add(watchDay);
                }
            }

            // The current table is cleared and replaced by the days present in the timetable, in
            // timetable order.
            watch.getTable().clear();
            watch.setTable(watchDayList);
        }
        return watch;
    }

    /*
    * Функция проходит по элементам для дней недели и возвращает мапу, ключ
    * которой - это индекс дня недели, а значение - список времён окончания
    * интервалов в минутах: время начала следующего интервала, для последнего - 1439
    * */
    private Map<Integer, List<Integer>> getEndTimes(JsonArray timetable) {

        Map<Integer, List<Integer>> map = new HashMap<>();
        int weekDay = 0;

        for (JsonElement element : timetable) {

            JsonObject json = element.getAsJsonObject();
            if (json.has("day")) weekDay = WatchHelper.getDayIndex(json.get("day").getAsString());

            if (json.has("hours") && json.get("hours").isJsonArray()) {

                JsonArray array = json.get("hours").getAsJsonArray();
                List<Integer> endList = new ArrayList<>();
                int endListSize;

                for (JsonElement jsonElement : array) {

                    JsonObject result = jsonElement.getAsJsonObject();

                    if (result.has("start")) endList.add(WatchHelper.getMinutes(result.get("start").getAsString()));
                    else if (result.has("startTime")) endList.add(result.get("startTime").getAsInt());
                }

                endListSize = endList.size();
                if (endListSize != 0) {

                    if (endListSize > 1) {
                        // Rotating by size minus one shifts each start one place left, so it
                        // becomes the previous interval's end. For example, [0, 480, 1200] becomes
                        // [480, 1200, 0], and the last slot is then set to 1439, the final minute
                        // of the day.
                        Collections.rotate(endList, endList.size() - 1);
                        endList.set(endList.size() - 1, (60 * 24) - 1);
                    }
                    else {
                        // A single interval runs to the end of the day, so its only entry becomes
                        // 1439.
                        endList.set(0, (60 * 24) - 1);
                    }
                }
                // An element without a day key falls under the previous element's day index,
                // starting at 0, and a repeated day overwrites the earlier list.
                map.put(weekDay, endList);
            }
        }
        return map;
    }

    public WatchDTO(IWatch watch) {
        this.watch = watch;
    }
}
