/*
 * Builds the JSON reply string sent to the web ARM, always with an "action" field and a "result"
 * field. When no body is set, "result" is the plain result text. Otherwise it is an object keyed
 * by the result text holding the body. Example: action("x").result("ok").body(5).build() gives
 * {"action":"x","result":{"ok":5}}.
 */
package smpo.server.toolbox.webarm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class WebArmJsonCreator {

    public static WebArmJsonCreatorBuilder action(String action) {
        return new WebArmJsonCreatorBuilder(action);
    }

    public static class WebArmJsonCreatorBuilder {

        private String action;
        private String result;
        private JsonElement body;

        WebArmJsonCreatorBuilder(String action) {
            this.action = action;
        }

        /**
         * Leaves action unset, so the reply carries a null action unless one is assigned
         * elsewhere.
         */
        public WebArmJsonCreatorBuilder() {
        }

        public WebArmJsonCreatorBuilder result(String result) {
            this.result = result;
            return this;
        }

        public WebArmJsonCreatorBuilder body(String body) {
            // String, boolean and long bodies are wrapped in a JsonPrimitive, so they appear as
            // JSON values under the result key.
            return body(new JsonPrimitive(body));
        }

        public WebArmJsonCreatorBuilder body(boolean body) {
            return body(new JsonPrimitive(body));
        }

        public WebArmJsonCreatorBuilder body(long body) {
            return body(new JsonPrimitive(body));
        }

        public WebArmJsonCreatorBuilder body(JsonElement body) {
            this.body = body;
            return this;
        }

        public String build() {
            // Both build and toString create a new JsonObject on each call, so the builder can be
            // serialized repeatedly.
            return toString();
        }

        @Override
        public String toString() {
            JsonObject resp = new JsonObject();
            resp.addProperty("action", action);
            if (body == null) {
                resp.addProperty("result", result);
            } else {
                JsonObject resultJsonObject = new JsonObject();
                resultJsonObject.add(result, body);
                resp.add("result", resultJsonObject);
            }
            return resp.toString();
        }
    }
}
