/*
 * Wraps one sensor to turn it into a JSON object for the API and to apply edits from a JSON object
 * back onto it. toJson reads the sensor's identifiers, type, delays, pin, state and condition.
 * fromJson writes only the blocked flag, the three delays and the description. For each field it
 * actually changes, fromJson adds a label to a list that grows across calls and is read through
 * getChanges. Delays are held on the sensor in milliseconds but exchanged as seconds.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import smpo.common.enums.SensorType;
import smpo.common.interfaces.ISensor;

public class SensorDTO {

    private final ISensor sensor;
    /**
     * Labels of edited fields, appended by fromJson and not cleared here, so one instance reports
     * every change made through it.
     */
    private final List<String> changes = new ArrayList<>();

    public JsonObject toJson() {

        JsonObject result = new JsonObject();

        result.addProperty("sensorId", sensor.getId());
        result.addProperty("extenderId", sensor.getExtenderID());
        result.addProperty("sectionId", sensor.getSectionID());

        result.addProperty("type", sensor.getType().name());
        result.addProperty("title", "Зона \u2116 " + sensor.getIndex() + ", " + sensor.getType().getDescription());
        result.addProperty("isBlocked", sensor.isBlocked());

        // Division by 1000 sends the stored milliseconds as seconds, the same unit fromJson
        // expects back.
        result.addProperty("delay", sensor.getDelay() / 1000);
        result.addProperty("dayDelay", sensor.getDayDelay() / 1000);
        result.addProperty("nightDelay", sensor.getNightDelay() / 1000);
        result.addProperty("description", sensor.getDescription());
        result.addProperty("pin", getPin());
        result.addProperty("state", sensor.getState().name());

        JsonObject sensorCondition = new JsonObject();
        sensorCondition.addProperty("description", sensor.getCondition().getDescription());
        sensorCondition.addProperty("image", sensor.getCondition().getImage());
        result.add("sensorCondition", sensorCondition);

        return result;
    }

    public ISensor fromJson(JsonObject json) {

        // A field that is missing or holds an empty string is skipped, so the client can leave a
        // value untouched. A label is added only when the new value differs from the current one.
        if (json.has("isBlocked") && !json.get("isBlocked").getAsString().isEmpty()) {
            if (sensor.isBlocked() != json.get("isBlocked").getAsBoolean()) {
                sensor.setBlocked(json.get("isBlocked").getAsBoolean());
                changes.add("Блокировка");
            }
        }

        if (json.has("delay") && !json.get("delay").getAsString().isEmpty()) {
            // The comparison is made in seconds, so an incoming 5 against a stored 5000 ms is no
            // change, while an incoming 6 stores 6000 ms.
            if (sensor.getDelay() / 1000 != json.get("delay").getAsLong()) {
                sensor.setDelay(json.get("delay").getAsLong() * 1000);
                changes.add("Задержка");
            }
        }

        if (json.has("dayDelay") && !json.get("dayDelay").getAsString().isEmpty()) {
            if (sensor.getDayDelay() / 1000 != json.get("dayDelay").getAsLong()) {
                sensor.setDayDelay(json.get("dayDelay").getAsLong() * 1000);
                changes.add("Задержка (День)");
            }
        }

        if (json.has("nightDelay") && !json.get("nightDelay").getAsString().isEmpty()) {
            if (sensor.getNightDelay() / 1000 != json.get("nightDelay").getAsLong()) {
                sensor.setNightDelay(json.get("nightDelay").getAsLong() * 1000);
                changes.add("Задержка (Ночь)");
            }
        }

        if (json.has("description")) {
            if (!sensor.getDescription().equals(json.get("description").getAsString())) {
                sensor.setDescription(json.get("description").getAsString());
                changes.add("Описание");
            }
        }

        return sensor;
    }

    private Long getPin() {
        // Only TYPE_KTS sensors expose their pin; every other type reports -1.
        return sensor.getType().equals(SensorType.TYPE_KTS) ? sensor.getPin() : -1L;
    }

    public List<String> getChanges() {
        return changes;
    }

    public SensorDTO(ISensor sensor) {
        this.sensor = sensor;
    }
}
