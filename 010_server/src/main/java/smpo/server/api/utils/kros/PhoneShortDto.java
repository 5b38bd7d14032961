/*
 * Writes a reduced phone entry to JSON: id, type, active flag, and the number normalized by
 * Toolbox.normalizePhoneNumber, the same normalization the full phone mapping uses.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import smpo.common.interfaces.IPhone;
import smpo.common.toolbox.Toolbox;

public class PhoneShortDto {

    final IPhone phone;

    public JsonObject toJson() {
        JsonObject result = new JsonObject();

        result.addProperty("phoneId", phone.getPhoneId());

        final String clearPhone = Toolbox.normalizePhoneNumber(phone.getPhone());

        result.addProperty("phone", clearPhone);
        result.addProperty("typeID", phone.getTypeID());
        result.addProperty("active", phone.isActive());

        return result;
    }

    public PhoneShortDto(IPhone phone) {
        this.phone = phone;
    }

}
