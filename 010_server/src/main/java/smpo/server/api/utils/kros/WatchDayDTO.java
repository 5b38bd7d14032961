/*
 * Converts one weekday's watch schedule to and from JSON. The day is written as its code from
 * WatchHelper, and the intervals as the array held under "schedule" in the day's stored object.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import smpo.common.exceptions.RequestErrorException;
import smpo.common.interfaces.IWatchDay;
import smpo.common.primitives.WatchHelper;
import smpo.server.api.utils.services.ApiCheckService;

public class WatchDayDTO {

    private final IWatchDay watchDay;

    public JsonObject toJson() {
        JsonObject result = new JsonObject();

        result.addProperty("day", WatchHelper.getDayCode(watchDay.getWeekDay()));
        result.add("schedule", watchDay.getSchedule().get("schedule"));

        return result;
    }

    public boolean fromJson(JsonObject json) throws RequestErrorException {

        boolean changed = false;

        // The incoming array is checked by ApiCheckService before anything is stored. It is then
        // wrapped the same way as the stored object, so the two compare structurally through
        // JsonObject equality. The day is replaced, and true returned, only when they differ.
        if (json.has("schedule") && json.get("schedule").isJsonArray()) {

            JsonArray jsonArray = json.get("schedule").getAsJsonArray();
            ApiCheckService.checkSchedule(jsonArray);

            JsonObject schedule = new JsonObject();
            schedule.add("schedule", jsonArray);

            if (!schedule.equals(watchDay.getSchedule())) {
                changed = true;
                watchDay.setSchedule(schedule);
            }
        }

        return changed;
    }

    public WatchDayDTO(IWatchDay watchDay) {
        this.watchDay = watchDay;
    }
}
