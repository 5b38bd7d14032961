/*
 * Builds the server's version-1 answer messages as Gson objects: each holds its answer code under
 * the code key plus that answer's payload. The payload is a version string, a version list, a list
 * of version/date objects, a Base64 file, nothing for a pong, or a protocol number. AnswerParser
 * reads these same shapes back by code and key. Every method creates a fresh object, so no state
 * is shared between calls.
 */
package updater;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Base64;
import java.util.stream.Stream;

public class AnswerGenerator {
    static JsonObject answer_last_version_json(String last_version)
    {
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, Constants.ANSWER_LAST_VERSION_CODE);
        json_object.addProperty(Constants.VERSION_KEY, last_version);

        return json_object;
    }

    static JsonObject answer_all_versions_json(String[] all_versions)
    {
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, Constants.ANSWER_ALL_VERSIONS_CODE);

        JsonArray json_array = new JsonArray();
        // Array order is kept, and an empty array still writes an empty versions list rather than
        // leaving the key out.
        Stream.of(all_versions).forEach(it -> json_array.add(new JsonPrimitive(it)));

        json_object.add(Constants.VERSIONS_KEY, json_array);

        return json_object;
    }

    static JsonObject answer_all_versions_with_dates_json(VersionFile[] all_versions)
    {
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, Constants.ANSWER_ALL_VERSION_WITH_DATE_CODE);

        JsonArray json_array = new JsonArray();
        Stream.of(all_versions).forEach(it -> {
            JsonObject version_json_object = new JsonObject();

            version_json_object.addProperty(Constants.VERSION_KEY, it.get_version().get_version_text());
            // The time goes under the protocol key, which is the key
            // AnswerParser.get_version_and_date reads the date from.
            version_json_object.addProperty(Constants.PROTOCOL_KEY, it.get_create_time());

            json_array.add(version_json_object);
        });

        json_object.add(Constants.VERSIONS_KEY, json_array);

        return json_object;
    }

    static JsonObject answer_file_json(byte[] data)
    {
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, Constants.ANSWER_FILE_CODE);

        // Raw bytes are Base64-encoded so they fit in a JSON string;
        // AnswerParser.get_file_from_answer decodes them back.
        json_object.addProperty(Constants.FILE_KEY, Base64.getEncoder().encodeToString(data));

        return json_object;
    }

    static JsonObject answer_pong()
    {
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, Constants.ANSWER_PONG);

        return json_object;
    }

    static JsonObject answer_protocol(int version)
    {
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, Constants.ANSWER_PROTOCOL);

        // Written as a JSON number; AnswerParser.get_server_protocol reads it and falls back to
        // PROTOCOL_VERSION when it is absent.
        json_object.addProperty(Constants.PROTOCOL_KEY, version);

        return json_object;
    }
}
