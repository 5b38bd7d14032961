/*
 * Turns device settings into a Gson JSON array and back: createFullJSON writes one object per
 * setting with its name and an object of values keyed by index text, and convertJSONToMap reads
 * that shape into a name-keyed map. The index is written with String.valueOf and read back with
 * Integer.parseInt, so index keys survive a round trip as numbers.
 */
package config_parser.json;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import config_parser.SubValue;
import config_parser.ValueDescription;

/**
 * Device settings to JSON and back: {@code [{"name":"ec","values":{"2":"5"}}, ...]}.
 */
public class JSONConverter {

    public static JsonArray createFullJSON(Collection<ValueDescription> config) {
        JsonArray result = new JsonArray();
        for (ValueDescription description : config) {
            JsonObject values = new JsonObject();
            // Sub-values come out of the description's TreeMap in ascending index order, so index
            // 2 is written before index 10.
            for (SubValue value : description.getSubValues().values()) {
                values.addProperty(String.valueOf(value.getIndex()), value.getValue());
            }
            JsonObject item = new JsonObject();
            item.addProperty("name", description.getName());
            item.add("values", values);
            result.add(item);
        }
        return result;
    }

    /**
     * A concurrent map, like the device's own: drivers update it while the web side reads it.
     */
    public static Map<String, ValueDescription> convertJSONToMap(String json) {
        Map<String, ValueDescription> result = new ConcurrentHashMap<>();
        // Null or empty text gives an empty map, and so does a root that is valid JSON but not an
        // array; malformed text makes JsonParser throw.
        if (json == null || json.isEmpty()) {
            return result;
        }
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonArray()) {
            return result;
        }
        for (JsonElement element : root.getAsJsonArray()) {
            JsonObject item = element.getAsJsonObject();
            ValueDescription description = new ValueDescription(item.get("name").getAsString());
            for (Map.Entry<String, JsonElement> value : item.getAsJsonObject("values").entrySet()) {
                int index = Integer.parseInt(value.getKey());
                description.getSubValues().put(index, new SubValue(index, value.getValue().getAsString()));
            }
            // Names are kept as given, not lower-cased, and a later entry with the same name
            // replaces the earlier one.
            result.put(description.getName(), description);
        }
        return result;
    }
}
