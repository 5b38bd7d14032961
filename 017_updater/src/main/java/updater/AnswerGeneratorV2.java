/*
 * Builds the distribution answer: a Base64 file tagged with the app type and release stage by enum
 * name. The Version overload passes the version's text on to the String overload.
 */
package updater;

import com.google.gson.JsonObject;

import java.util.Base64;

public class AnswerGeneratorV2 {
    static JsonObject answer_dist(byte[] data, AppType appType, ReleaseStage releaseStage, Version version)
    {
       return answer_dist(data, appType, releaseStage, version.get_version_text());
    }
    static JsonObject answer_dist(byte[] data, AppType appType, ReleaseStage releaseStage, String version)
    {
        JsonObject json_object = new JsonObject();

        json_object.addProperty(Constants.CODE_KEY, Constants.ANSWER_DIST);

        // name() gives the constant's exact text, e.g. JUPITER8_ARM, so renaming a constant
        // changes what goes on the wire.
        json_object.addProperty(Constants.APP_TYPE_KEY, appType.name());
        json_object.addProperty(Constants.RELEASE_STAGE_KEY, releaseStage.name());

        json_object.addProperty(Constants.FILE_KEY, Base64.getEncoder().encodeToString(data));

        return json_object;
    }
}
