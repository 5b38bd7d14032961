/*
 * Reads client requests on the receiving side. convert_to_JSON parses the text, an is_request_*
 * check identifies the kind by its code, and the parse_* getters pull out the fields. Missing
 * fields give null, an empty string or PROTOCOL_VERSION, so one parser serves requests with and
 * without app type and release stage.
 */
package updater;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class RequestParser {
    public static JsonObject convert_to_JSON(String answer){
        JsonParser parser = new JsonParser();
        // Malformed text throws JsonSyntaxException, and a top-level value that is not an object
        // throws IllegalStateException.
        return parser.parse(answer).getAsJsonObject();
    }

    private static boolean checkCode(JsonObject object, int code){
        // False for a null object or a missing or non-primitive code; a non-numeric string code
        // throws NumberFormatException from getAsInt.
        return object != null && object.has(Constants.CODE_KEY)
                && object.get(Constants.CODE_KEY).isJsonPrimitive()
                && object.get(Constants.CODE_KEY).getAsInt() == code;
    }

    public static boolean is_request_last_version(JsonObject object){
        return checkCode(object, Constants.REQUEST_LAST_VERSION_CODE);
    }

    public static boolean is_request_all_versions(JsonObject object){
        return checkCode(object, Constants.REQUEST_ALL_VERSIONS_CODE);
    }

    public static boolean is_request_file(JsonObject object){
        return checkCode(object, Constants.DOWNLOAD_VERSION_CODE);
    }

    public static boolean is_request_ping(JsonObject object){
        return checkCode(object, Constants.REQUEST_PING);
    }

    public static boolean is_request_protocol(JsonObject object){
        return checkCode(object, Constants.REQUEST_PROTOCOL);
    }

    public static boolean is_request_all_version_with_date_protocol(JsonObject object){
        return checkCode(object, Constants.REQUEST_ALL_VERSION_WITH_DATE_CODE);
    }

    public static boolean is_request_dist(JsonObject object){
        return checkCode(object, Constants.REQUEST_DIST);
    }

    /**
     * V2 and V3 requests carry the app type and release stage by name; a V1 request has neither,
     * which gives null.
     */
    public static AppType parse_app_type(JsonObject object){
        if(object.has(Constants.APP_TYPE_KEY)){
            // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not
            // a constant, e.g. "beta".
            return AppType.valueOf(object.get(Constants.APP_TYPE_KEY).getAsString());
        }

        return null;
    }

    public static ReleaseStage parse_release_stage(JsonObject object){
        if(object.has(Constants.RELEASE_STAGE_KEY)){
            return ReleaseStage.valueOf(object.get(Constants.RELEASE_STAGE_KEY).getAsString());
        }

        return null;
    }

    public static String parse_request_version_file(JsonObject object){
        if(object.has(Constants.VERSION_KEY)){
            return object.get(Constants.VERSION_KEY).getAsString();
        }

        // An empty string stands for no requested version.
        return "";
    }

    public static int parse_protocolo_version(JsonObject object) {
        if(object.has(Constants.PROTOCOL_KEY)){
            return object.get(Constants.PROTOCOL_KEY).getAsInt();
        }

        // Falls back to PROTOCOL_VERSION, which is 1, when the client sent no protocol number.
        return Constants.PROTOCOL_VERSION;
    }
}
