/*
 * Builds version-3 requests. createFullRequestWithCode writes a code plus the app type and release
 * stage by enum name, and each public method supplies the code. The download request also adds the
 * wanted version. Because these reuse the version-1 codes, RequestParser's is_request_* checks
 * match them and its app type and release stage readers return values.
 */
package updater;

import com.google.gson.JsonObject;

public class RequestGeneratorV3 {

    /**
     * A null appType or releaseStage throws NullPointerException at name().
     */
    private static JsonObject createFullRequestWithCode(int code, AppType appType, ReleaseStage releaseStage) {
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, code);

        json_object.addProperty(Constants.APP_TYPE_KEY, appType.name());
        json_object.addProperty(Constants.RELEASE_STAGE_KEY, releaseStage.name());

        return json_object;
    }

    public static JsonObject createLastVersionRequest(AppType appType, ReleaseStage releaseStage) {
        return createFullRequestWithCode(Constants.REQUEST_LAST_VERSION_CODE, appType, releaseStage);
    }

    public static JsonObject createAllVersionsRequest(AppType appType, ReleaseStage releaseStage) {
        return createFullRequestWithCode(Constants.REQUEST_ALL_VERSIONS_CODE, appType, releaseStage);
    }

    public static JsonObject createRequestAllVersionWithDates(AppType appType, ReleaseStage releaseStage) {
        return createFullRequestWithCode(Constants.REQUEST_ALL_VERSION_WITH_DATE_CODE, appType, releaseStage);
    }

    public static JsonObject createDownloadVersionRequest(AppType appType, ReleaseStage releaseStage, String version) {
        JsonObject json_object = createFullRequestWithCode(Constants.DOWNLOAD_VERSION_CODE, appType, releaseStage);

        // Added after the shared fields; RequestParser.parse_request_version_file reads it back.
        json_object.addProperty(Constants.VERSION_KEY, version);

        return json_object;
    }


}
