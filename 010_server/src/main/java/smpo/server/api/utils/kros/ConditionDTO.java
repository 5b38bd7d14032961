package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import smpo.server.data.ObjectCondition;

/**
 * Dto class describing the states of an object
 *
 * - Dto класс для описания состояний объекта
 */
public class ConditionDTO {
    /**
     * Read-only view. Only the description and image are exported, and there is no fromJson.
     */
    private final ObjectCondition condition;


    /**
     * Converting an object state to JSON
     *
     * - Прообразование состояния объекта в вид JSON
     * @return JsonObject
     */
    public JsonObject toJson(){
        JsonObject result = new JsonObject();
        result.addProperty("description", condition.getDescription());
        result.addProperty("image", condition.getImage());

        return result;
    }

    public ConditionDTO(ObjectCondition condition) {
        this.condition = condition;
    }
}
