package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import smpo.server.data.ObjectCondition;

/**
 * Dto class describing the states of an object
 *
 * - Dto класс для описания состояний объекта
 */
public class ConditionsFullDTO {
    /**
     * All three conditions must be non-null, since ConditionDTO.toJson dereferences each one.
     */
    private final ObjectCondition alarmCondition;
    private final ObjectCondition faultCondition;
    private final ObjectCondition armCondition;

    /**
     * Converting an object state to JSON
     *
     * - Прообразование состояния объекта в вид JSON
     * @return JsonObject
     */
    public JsonObject toJson(){
        // Each condition sits under a fixed key with the same two-field shape that ConditionDTO
        // produces.
        JsonObject result = new JsonObject();
        result.add("alarmCondition", new ConditionDTO(alarmCondition).toJson());
        result.add("faultCondition", new ConditionDTO(faultCondition).toJson());
        result.add("armCondition", new ConditionDTO(armCondition).toJson());

        return result;
    }

    public ConditionsFullDTO(ObjectCondition alarmCondition, ObjectCondition faultCondition, ObjectCondition armCondition) {
        this.alarmCondition = alarmCondition;
        this.faultCondition = faultCondition;
        this.armCondition = armCondition;
    }
}
