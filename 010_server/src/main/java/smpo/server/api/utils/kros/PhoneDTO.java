/*
 * Maps phone records to JSON and applies edits back to the wrapped phone. Numbers go through
 * Toolbox.normalizePhoneNumber both on output and before comparison on input, so stored and
 * incoming numbers are compared in the same form. fromJson updates the number, type, comment, SIM
 * number and active flag only when they differ, appending a label to changes for each. Balance,
 * balance limit and CCID are output only.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import smpo.common.interfaces.IPhone;
import smpo.common.toolbox.Toolbox;

public class PhoneDTO {

    private final IPhone phone;
    private final List<String> changes = new ArrayList<>();

    public JsonObject toJson() {
        JsonObject result = new JsonObject();

        result.addProperty("phoneId", phone.getPhoneId());
        String phoneNumber = Toolbox.normalizePhoneNumber(phone.getPhone());

        result.addProperty("phone", phoneNumber);
        result.addProperty("typeID", phone.getTypeID());
        result.addProperty("comment", phone.getComment());
        result.addProperty("active", phone.isActive());
        result.addProperty("simNumber", phone.getSimNumber());
        result.addProperty("balance", phone.getBalance());
        result.addProperty("balanceLimit", phone.getBalanceLimit());
        result.addProperty("CCID", phone.getCcid());

        return result;
    }

    public IPhone fromJson(JsonObject json) {

        if (json.has("phone")) {
            // An empty phone string is ignored instead of clearing the stored number.
            if (!json.get("phone").getAsString().isEmpty()) {
                String phoneNumber = Toolbox.normalizePhoneNumber(json.get("phone").getAsString());
                if (!this.phone.getPhone().equals(phoneNumber)) {
                    this.phone.setPhone(phoneNumber);
                    changes.add("Номер телефона");
                }
            }
        }

        if (json.has("typeID")) {
            // An empty type is skipped because getAsLong would throw NumberFormatException on "".
            if (!json.get("typeID").getAsString().isEmpty()) {
                if (this.phone.getTypeID() != json.get("typeID").getAsLong()) {
                    this.phone.setTypeID(json.get("typeID").getAsLong());
                    changes.add("Тип");
                }
            }
        }
        if (json.has("comment")) {
            if (!this.phone.getComment().equals(json.get("comment").getAsString())) {
                this.phone.setComment(json.get("comment").getAsString());
                changes.add("Комментарий");
            }
        }
        if (json.has("simNumber")) {
            // A JSON null SIM number is skipped, since getAsInt cannot read a JsonNull.
            if (!json.get("simNumber").isJsonNull()) {
                if (this.phone.getSimNumber() != json.get("simNumber").getAsInt()) {
                    this.phone.setSimNumber(json.get("simNumber").getAsInt());
                    changes.add("Номер сим-карты");
                }
            }
        }
        // Unlike the other fields, this one has no empty or null check. The value must be a
        // boolean or a string Gson can parse as one, and a string such as "yes" reads as false.
        if (json.has("active"))
            if (this.phone.isActive() != json.get("active").getAsBoolean()) {
                this.phone.setActive(json.get("active").getAsBoolean());
                changes.add("Активность");
            }

        return this.phone;
    }

    public PhoneDTO(IPhone phone) {
        this.phone = phone;
    }

    /**
     * Returns the wrapped instance, the same object that fromJson changes in place.
     */
    public IPhone getPhone() {
        return phone;
    }

    public List<String> getChanges() {
        return changes;
    }
}
