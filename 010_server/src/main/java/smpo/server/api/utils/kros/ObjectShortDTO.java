/*
 * Turns a guarded object into a short JSON list item, adding the caller-supplied checked flag. The
 * title joins number and name with ": ", so number 15 and name "Office" give "15: Office".
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import smpo.common.interfaces.IGuardObject;

public class ObjectShortDTO {

    private final IGuardObject object;

    public JsonObject toJson(boolean checked) {
        JsonObject result = new JsonObject();

        result.addProperty("objectId", object.getId());
        result.addProperty("title", object.getNumber() + ": " + object.getName());
        result.addProperty("checked", checked);

        return result;
    }

    public ObjectShortDTO(IGuardObject object) {
        this.object = object;
    }

}
