/*
 * Builds the distribution request naming the app type, release stage and wanted version. The
 * Version overload passes its text on to the String overload, and RequestParser.is_request_dist
 * recognises the result by its code.
 */
package updater;

import com.google.gson.JsonObject;

public class RequestGeneratorV2 {
    public static JsonObject requestDist(AppType appType, ReleaseStage releaseStage, Version version)
    {
        return requestDist(appType, releaseStage, version.get_version_text());
    }

    public static JsonObject requestDist(AppType appType, ReleaseStage releaseStage, String version)
    {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(Constants.CODE_KEY, Constants.REQUEST_DIST);
        // Enum names are read back with valueOf by RequestParser, so the exact constant text must
        // match.
        jsonObject.addProperty(Constants.APP_TYPE_KEY, appType.name());
        jsonObject.addProperty(Constants.RELEASE_STAGE_KEY, releaseStage.name());
        jsonObject.addProperty(Constants.VERSION_KEY, version);

        return jsonObject;
    }
}
