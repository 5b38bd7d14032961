/*
 * Builds the compact JSON for a responsible as shown inside one object or contract: id, full
 * title, phones and its position in that object or contract. fromJson writes those positions back.
 * A context id of -1 means there is no object or contract, so that position reads as 0 and is
 * never written.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import smpo.common.interfaces.IResponsible;

public class ResponsibleShortDTO {

    private final IResponsible responsible;
    private final List<String> changes = new ArrayList<>();


    /**
     * For example, toJson(-1, 42) gives idPositionObject 0 and the responsible's position in
     * contract 42.
     */
    public JsonObject toJson(long objectId, long contractId) {
        var result = new JsonObject();
        result.addProperty("responsibleId", responsible.getId());
        result.addProperty("fullTitle", ResponsibleDTO.getFullTitle(responsible));

        var positionId = 0;
        if (objectId != -1)
            positionId = responsible.getObjectPosition(objectId);
        result.addProperty("idPositionObject", positionId);

        positionId = 0;
        if (contractId != -1)
            positionId = responsible.getContractPosition(contractId);

        // This key must match exactly the one fromJson reads.
        result.addProperty("idPositionСontract", positionId);

        var phones = new JsonArray();
        responsible.getPhones().forEach(phone -> phones.add(new PhoneShortDto(phone).toJson()));
        result.add("phones", phones);

        return result;
    }

    /**
     * Positions are written without comparing them to the current value. A label is therefore
     * recorded whenever the key is present and non-empty, even if the position is unchanged.
     */
    public IResponsible fromJson(JsonObject json, long objectId, long contractId) {

        if (json.has("idPositionСontract")
                && !json.get("idPositionСontract").getAsString().isEmpty()
                && contractId != -1) {
            responsible.setContractPosition(json.get("idPositionСontract").getAsInt(), contractId);
            changes.add("Позиция в договоре");
        }

        if (json.has("idPositionObject")
                && !json.get("idPositionObject").getAsString().isEmpty()
                && objectId != -1) {
            responsible.setObjectPosition(json.get("idPositionObject").getAsInt(), objectId);
            changes.add("Позиция в объекте");
        }

        return responsible;
    }

    public ResponsibleShortDTO(IResponsible responsible) {
        this.responsible = responsible;
    }

    public List<String> getChanges() {
        return changes;
    }
}
