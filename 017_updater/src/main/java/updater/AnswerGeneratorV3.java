/*
 * Builds version-3 answers that use the same codes and payload keys as AnswerGenerator, so
 * AnswerParser's checks and getters read them unchanged. The list, dated-list and file answers
 * also carry the app type and release stage by enum name. The last-version answer holds only its
 * code and the version text, the same shape as the version-1 answer.
 */
package updater;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Base64;
import java.util.stream.Stream;

public class AnswerGeneratorV3 {
    static JsonObject createAnswerLastVersion(AppType appType, ReleaseStage releaseStage, String lastVersion)
    {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(Constants.CODE_KEY, Constants.ANSWER_LAST_VERSION_CODE);
        jsonObject.addProperty(Constants.VERSION_KEY, lastVersion);

        return jsonObject;
    }

    static JsonObject createAnswerAllVersions(AppType appType, ReleaseStage releaseStage, String[] allVersions)
    {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(Constants.CODE_KEY, Constants.ANSWER_ALL_VERSIONS_CODE);
        jsonObject.addProperty(Constants.APP_TYPE_KEY, appType.name());
        // Stored as name(), e.g. BETA; RequestParser's valueOf-based readers need this exact
        // casing.
        jsonObject.addProperty(Constants.RELEASE_STAGE_KEY, releaseStage.name());
        JsonArray json_array = new JsonArray();
        Stream.of(allVersions).forEach(it -> json_array.add(new JsonPrimitive(it)));

        jsonObject.add(Constants.VERSIONS_KEY, json_array);

        return jsonObject;
    }

    static JsonObject createAnswerAllVersionsWithDates(AppType appType, ReleaseStage releaseStage, VersionFile[] allVersions)
    {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(Constants.CODE_KEY, Constants.ANSWER_ALL_VERSION_WITH_DATE_CODE);
        jsonObject.addProperty(Constants.APP_TYPE_KEY, appType.name());
        jsonObject.addProperty(Constants.RELEASE_STAGE_KEY, releaseStage.name());

        JsonArray json_array = new JsonArray();
        Stream.of(allVersions).forEach(it -> {
            JsonObject version_json_object = new JsonObject();

            version_json_object.addProperty(Constants.VERSION_KEY, it.get_version().get_version_text());
            // The date goes under the protocol key, matching where
            // AnswerParser.get_version_and_date looks for it.
            version_json_object.addProperty(Constants.PROTOCOL_KEY, it.get_create_time());

            json_array.add(version_json_object);
        });

        jsonObject.add(Constants.VERSIONS_KEY, json_array);

        return jsonObject;
    }

    static JsonObject createAnswerFile(AppType appType, ReleaseStage releaseStage, byte[] data)
    {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(Constants.CODE_KEY, Constants.ANSWER_FILE_CODE);
        jsonObject.addProperty(Constants.APP_TYPE_KEY, appType.name());
        jsonObject.addProperty(Constants.RELEASE_STAGE_KEY, releaseStage.name());

        // Base64 makes the bytes safe to carry in a JSON string value.
        jsonObject.addProperty(Constants.FILE_KEY, Base64.getEncoder().encodeToString(data));

        return jsonObject;
    }
}
