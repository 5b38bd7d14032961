/*
 * Converts a section to JSON and applies edits to its delay and description. toJson resolves the
 * owning object's number through GuardFactory to build the title. It then calls checkCondition to
 * fill the three condition fields before they are serialised. The delay is stored in milliseconds
 * but exchanged in seconds in both directions. fromJson mutates the section and records a label
 * for each field it changes.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.interfaces.ISection;
import smpo.common.toolbox.Log;
import smpo.server.api.utils.APIHelper;
import smpo.server.data.ObjectCondition;
import smpo.server.factory.GuardFactory;

public class SectionDTO {

    private final ISection section;
    /**
     * These fields are filled by checkCondition, and toJson calls that method before reading them.
     */
    private ObjectCondition alarmCondition;
    private ObjectCondition faultCondition;
    private ObjectCondition armCondition;
    private final List<String> changes = new ArrayList<>();


    public JsonObject toJson() {
        var result = new JsonObject();
        result.addProperty("sectionId", section.getId());
        result.addProperty("sectionNumber", section.getIndex());

        String objectNumber;
        try {
            // If the object is missing, the number is empty and the title omits the object part.
            // For example, index 3 with object "105" gives "Раздел № 3, Объект 105".
            objectNumber = GuardFactory.getInstance().getObject(section.getObjectID()).getNumber();
        } catch (ObjectNotFoundException ex) {
            objectNumber = "";
        }
        result.addProperty("objectNumber", objectNumber);

        var title = "Раздел № " + section.getIndex();
        if (!objectNumber.isEmpty())
            title += ", Объект " + objectNumber;
        result.addProperty("title", title);
        // Integer division truncates, so a stored 2500 ms is reported as 2.
        result.addProperty("delay", section.getDelay() / 1000);
        result.addProperty("description", section.getDescription());
        result.addProperty("status", section.getStatus());

        checkCondition();
        result.add("condition", new ConditionsFullDTO(alarmCondition, faultCondition, armCondition).toJson());

        return result;
    }


    public ISection fromJson(JsonObject json) {
        // The values are compared in seconds. With a stored 2500 ms, an incoming 2 equals
        // 2500/1000 and changes nothing, while an incoming 3 stores 3000. An empty string is
        // skipped.
        if (json.has("delay") && !json.get("delay").getAsString().isEmpty()
                && section.getDelay() / 1000 != json.get("delay").getAsLong()) {
            section.setDelay(json.get("delay").getAsLong() * 1000);
            changes.add("Задержка");
        }

        // Both sides are trimmed before comparing, so differences in whitespace alone are ignored;
        // the stored value is the trimmed text.
        if (json.has("description") && !section.getDescription().trim().equals(json.get("description").getAsString().trim())) {
            section.setDescription(json.get("description").getAsString().trim());
            changes.add("Описание");
        }

        return section;
    }

    /**
     * Computes the alarm, fault and arm conditions from the section's statuses. A condition with
     * id -1 gets a default description, but only for fault and alarm. Any exception is logged as a
     * warning, and the fields keep their previous values.
     */
    public void checkCondition() {
        try {
            alarmCondition = APIHelper.calcCondition(section.getAlarmStatus());
            faultCondition = APIHelper.calcCondition(section.getFaultStatus());
            armCondition = APIHelper.calcCondition(section.getGuardStatus());

            if (faultCondition.getId() == -1)
                faultCondition.setDescription("Раздел исправен");

            if (alarmCondition.getId() == -1)
                alarmCondition.setDescription("Раздел не в тревоге");

        } catch (Exception ex) {
            Log.log("rc-ServletKrosV1", "SectionDTO: check conditions of sensor " + section.getId() +
                    " deviceId " + section.getDeviceID()).warn(ex, ex);
        }
    }

    public SectionDTO(ISection section) {
        this.section = section;
    }

    public List<String> getChanges() {
        return changes;
    }

}
