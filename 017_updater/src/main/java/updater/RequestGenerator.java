/*
 * Builds the version-1 client requests. Each is a new object with a request code and at most one
 * extra field: the wanted version for a download, or the client's own protocol number. None
 * carries an app type or release stage, so RequestParser's parse_app_type and parse_release_stage
 * return null for them.
 */
package updater;

import com.google.gson.JsonObject;

public class RequestGenerator {
    public static JsonObject request_last_version_json() {
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, Constants.REQUEST_LAST_VERSION_CODE);

        return json_object;
    }

    public static JsonObject request_all_version_json() {
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, Constants.REQUEST_ALL_VERSIONS_CODE);

        return json_object;
    }

    public static JsonObject download_version_json(String version) {
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, Constants.DOWNLOAD_VERSION_CODE);

        // The version text is sent as given; RequestParser.parse_request_version_file returns it
        // unchanged.
        json_object.addProperty(Constants.VERSION_KEY, version);

        return json_object;
    }

    public static JsonObject request_ping(){
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, Constants.REQUEST_PING);

        return json_object;
    }

    public static JsonObject request_protocol_version(int own_protocol) {
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, Constants.REQUEST_PROTOCOL);

        // RequestParser.parse_protocolo_version reads this back and defaults to PROTOCOL_VERSION
        // when it is missing.
        json_object.addProperty(Constants.PROTOCOL_KEY, own_protocol);

        return json_object;
    }

    public static JsonObject request_all_version_with_dates_json() {
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, Constants.REQUEST_ALL_VERSION_WITH_DATE_CODE);

        return json_object;
    }

}
