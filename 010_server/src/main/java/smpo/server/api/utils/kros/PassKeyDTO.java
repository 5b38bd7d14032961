/*
 * Maps a pass key to JSON and applies client edits to it. toJson looks up the key's device through
 * the shared guard factory to build a title from the device number and description; if the device
 * is missing, the title stays empty. fromJson sets the id, then updates the device and key value,
 * adding a label to changes for each field that actually changed.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IPassKey;
import smpo.common.prototypes.GuardFactoryAbstract;
import smpo.common.toolbox.Log;

public class PassKeyDTO {

    private final IPassKey passKey;
    private final List<String> changes = new ArrayList<>();

    public JsonObject toJson() {
        JsonObject result = new JsonObject();

        result.addProperty("deviceId", passKey.getDeviceID());
        result.addProperty("keyId", passKey.getId());
        result.addProperty("value", passKey.getKey());
        String description = "";

        try {
            IDevice dev = GuardFactoryAbstract.getInstance().getDevice(passKey.getDeviceID());
            String numberDevice = dev.getNumber();
            description = numberDevice + ", " + dev.getDescription();
        } catch (DeviceNotFoundException ex) {
            Log.log("rc-ServletKrosV1", "PassKeyDTO: not found deviceId " + passKey.getDeviceID()).warn(ex, ex);
        }

        result.addProperty("title", description);

        return result;
    }

    public IPassKey fromJson(JsonObject json) {
        // A keyId that is not a number, such as "new", throws NumberFormatException; the id is
        // then set to -1 instead of the update failing.
        try {
            if (json.has("keyId")) {
                passKey.setId(json.get("keyId").getAsLong());
            }
        } catch (NumberFormatException ex) {
            passKey.setId(-1);
        }
        if (json.has("deviceId")) {
            // The empty-string check comes first because getAsLong would throw on "". The device
            // is changed only when the parsed id differs from the current one.
            if (!json.get("deviceId").getAsString().equals("")
                    && passKey.getDeviceID() != json.get("deviceId").getAsLong()) {
                passKey.setDeviceID(json.get("deviceId").getAsLong());
                changes.add("Прибор");
            }
        }
        if (json.has("value")) {
            // Only digit strings are accepted, and they are re-read as a number. Leading zeros are
            // therefore dropped: "007" is stored as "7", and it matches a stored "7" with no
            // change recorded.
            if (json.get("value").getAsString().matches("\\d+")) {
                // BigInteger lets digit strings longer than a long still parse.
                BigInteger key = json.get("value").getAsBigInteger();
                if (!passKey.getKey().equals(String.valueOf(key))) {
                    passKey.setKey(key + "");
                    changes.add("Значение ключа");
                }
            }
        }

        return passKey;
    }

    public PassKeyDTO(IPassKey passKey) {
        this.passKey = passKey;
    }

    public List<String> getChanges() {
        return changes;
    }
}
