/*
 * Converts an extender to JSON and applies edits back to it. toJson writes the identity and naming
 * fields, then calls checkExtenderConditions to derive three conditions from the alarm, fault and
 * guard statuses, and nests them as one condition object. fromJson updates only the description,
 * recording a label in changes when it differs; callers read that list through getChanges.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import smpo.common.enums.ExtenderType;
import smpo.common.interfaces.IExtender;
import smpo.common.toolbox.Log;
import smpo.server.api.utils.APIHelper;
import smpo.server.data.ObjectCondition;

public class ExtenderDTO {

    private final IExtender extender;
    /**
     * Null until checkExtenderConditions runs; toJson calls that method every time, so the nested
     * condition reflects the current statuses.
     */
    private ObjectCondition alarmCondition;
    private ObjectCondition faultCondition;
    private ObjectCondition armCondition;
    private final List<String> changes = new ArrayList<>();

    public JsonObject toJson() {
        JsonObject result = new JsonObject();

        result.addProperty("extenderId", extender.getId());
        // For example, a URadio extender with index 3 and custom name "Hall" gets the radio-device
        // prefix followed by "3, Hall". With an empty custom name, the comma part is dropped.
        result.addProperty("title", (extender.getType() == ExtenderType.URadio ? "Радиоустройство № " : "Расширитель № ") + extender.getIndex() + (!extender.getCustomName().isEmpty() ? ", " + extender.getCustomName() : ""));
        result.addProperty("type", extender.getType().name());
        result.addProperty("description", extender.getDescription());
        result.addProperty("customName", extender.getCustomName());
        result.addProperty("sectionNumber", extender.getSectionIndex());
        result.addProperty("isReservedPower", extender.isReservedPower());
        this.checkExtenderConditions();

        result.add("condition", new ConditionsFullDTO(alarmCondition, faultCondition, armCondition).toJson());

        return result;
    }

    public IExtender fromJson(JsonObject json) {
        if (json.has("description")) {
            String description = json.get("description").getAsString();
            if (!description.equals(extender.getDescription())) {
                extender.setDescription(description);
                changes.add("Описание");
            }
        }
        return extender;
    }

    /**
     * Any exception from the status calculations is logged and swallowed. Conditions computed
     * before the failure keep their new values, and the rest keep whatever they held before.
     */
    public void checkExtenderConditions() {
        try {
            alarmCondition = APIHelper.calcCondition(extender.getAlarmStatus());
            faultCondition = APIHelper.calcCondition(extender.getFaultStatus());
            armCondition = APIHelper.calcCondition(extender.getGuardStatus());
            // An id of -1 from calcCondition has its description replaced with a fixed
            // not-in-alarm text; only the alarm condition gets this treatment.
            if(alarmCondition.getId() == -1){
                alarmCondition.setDescription("Не в тревоге");
            }
        } catch (Exception ex) {
            Log.log("rc-ServletKrosV1", "ExtenderDTO: check conditions of extender " + extender.getId() + " deviceId " + extender.getDeviceID()).warn(ex, ex);
        }
    }

    public ExtenderDTO(IExtender extender) {
        this.extender = extender;
    }

    public List<String> getChanges() {
        return changes;
    }
}
