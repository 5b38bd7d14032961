/*
 * Reads answer messages on the receiving side. convert_to_JSON turns raw text into an object, an
 * is_answer_* check identifies the kind by its code, and the matching getter pulls out the
 * payload. A missing key gives a neutral value (empty string, empty array, null or
 * PROTOCOL_VERSION). A present value of the wrong JSON type makes getAsInt, getAsString or
 * getAsJsonArray throw. Received names are cut to the bare version by removing a fixed prefix and
 * the .zip suffix, the same way VersionFile.get_only_version does.
 */
package updater;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;

public class AnswerParser {
    public static JsonObject convert_to_JSON(String answer)
    {
        // Gson throws JsonSyntaxException on malformed text, and getAsJsonObject throws
        // IllegalStateException when the top-level value is not an object, e.g. an array.
        JsonParser parser = new JsonParser();
        return parser.parse(answer).getAsJsonObject();
    }

    private static boolean checkCode(JsonObject object, int code)
    {
        // False for a null object, a missing code, or an array or object code. A string code such
        // as "4" still matches because getAsInt parses it, while a non-numeric string throws
        // NumberFormatException.
        return object != null && object.has(Constants.CODE_KEY)
                && object.get(Constants.CODE_KEY).isJsonPrimitive()
                && object.get(Constants.CODE_KEY).getAsInt() == code;
    }

    public static boolean is_answer_request_last(JsonObject object)
    {
        return checkCode(object, Constants.ANSWER_LAST_VERSION_CODE);
    }

    public static boolean is_answer_request_all(JsonObject object)
    {
        return checkCode(object, Constants.ANSWER_ALL_VERSIONS_CODE);
    }

    public static boolean is_answer_request_all_with_date(JsonObject object)
    {
        return checkCode(object, Constants.ANSWER_ALL_VERSION_WITH_DATE_CODE);
    }

    public static boolean is_answer_file(JsonObject object)
    {
        return checkCode(object, Constants.ANSWER_FILE_CODE);
    }

    public static boolean is_answer_pong(JsonObject object)
    {
        return checkCode(object, Constants.ANSWER_PONG);
    }

    public static boolean is_answer_protocol(JsonObject object)
    {
        return checkCode(object, Constants.ANSWER_PROTOCOL);
    }

    public static int get_server_protocol(JsonObject object)
    {
        if(object.has(Constants.PROTOCOL_KEY))
        {
            return object.get(Constants.PROTOCOL_KEY).getAsInt();
        }

        // With no protocol field, the server is taken to speak PROTOCOL_VERSION, which is 1.
        return Constants.PROTOCOL_VERSION;
    }

    public static String get_last_version_form_answer(JsonObject object)
    {
        if(object.has(Constants.VERSION_KEY))
        {
            return get_only_version(object.get(Constants.VERSION_KEY).getAsString());
        }

        return "";
    }

    public static String[] get_all_versions_form_answer(JsonObject object)
    {
        if(object.has(Constants.VERSIONS_KEY))
        {
            JsonArray versions_json_array = object.get(Constants.VERSIONS_KEY).getAsJsonArray();

            String[] versions = new String[versions_json_array.size()];

            // A one-element array serves as a counter the lambda can change, since captured local
            // variables must be effectively final.
            int[] count = {0};

            // Each entry is stripped, so a name made of the prefix, 1.2 and .zip comes back as
            // 1.2.
            versions_json_array.forEach(it -> versions[count[0]++] = get_only_version(it.getAsString()));

            return versions;
        }

        return new String[0];
    }

    public static byte[] get_file_from_answer(JsonObject object)
    {
        if(object.has(Constants.FILE_KEY))
        {
            String base64_file_data = object.get(Constants.FILE_KEY).getAsString();

            // The decoder throws IllegalArgumentException when the text is not valid Base64.
            return Base64.getDecoder().decode(base64_file_data);
        }

        // Returns null, not an empty array, when there is no file key, so callers must check
        // before using the bytes.
        return null;
    }

    private static String get_only_version(String full_file_name)
    {
        // replace removes every occurrence anywhere in the string, not only at the ends; a string
        // without either piece passes through unchanged.
        return full_file_name.replace("Upiter8.", "").replace(".zip", "");
    }

    public static VersionFile[] get_all_version_and_date(JsonObject object)
    {
        if(object.has(Constants.VERSIONS_KEY))
        {
            JsonArray versions_json_array = object.get(Constants.VERSIONS_KEY).getAsJsonArray();

            VersionFile[] versions = new VersionFile[versions_json_array.size()];

            int[] count = {0};

            versions_json_array.forEach(it -> {
                try {
                    // The index is read and advanced before the right side runs, so an element
                    // that throws leaves its slot null and later entries keep their positions. The
                    // returned array can therefore hold nulls.
                    versions[count[0]++] = get_version_and_date(it.getAsJsonObject());
                }
                catch (Exception e){}
            });

            return versions;
        }

        return new VersionFile[0];

    }

    private static VersionFile get_version_and_date(JsonObject object) {
        // A missing version key makes get return null and this line throw, which
        // get_all_version_and_date turns into a null slot.
        Version version = new Version(object.get(Constants.VERSION_KEY).getAsString());
        String date = "";
        // The date is read from the protocol key where the generators put it; it stays an empty
        // string when that key is absent.
        if (object.has(Constants.PROTOCOL_KEY))
            date = object.get(Constants.PROTOCOL_KEY).getAsString();

        if (object.has(Constants.PROTOCOL_KEY))
            date = object.get(Constants.PROTOCOL_KEY).getAsString();

        return new VersionFile(date, version);
    }
}
