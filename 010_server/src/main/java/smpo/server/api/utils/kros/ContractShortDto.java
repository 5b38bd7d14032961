/*
 * Serializes a contract to a minimal JSON object holding only its id and number, used where a
 * reference is enough instead of full details.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import smpo.common.interfaces.IContract;

public class ContractShortDto {

    private final IContract contract;

    public JsonObject toJson(){
        JsonObject result = new JsonObject();
        result.addProperty("contractId", contract.getId());
        result.addProperty("contractNumber", contract.getNumber());
        return result;
    }

    public ContractShortDto(IContract contract) {
        this.contract = contract;
    }
}
