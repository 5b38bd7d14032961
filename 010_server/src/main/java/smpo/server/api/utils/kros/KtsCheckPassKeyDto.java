/*
 * Produces a JSON entry for a pass key checked against a device. The title joins, with commas, the
 * key's responsible person, the device number and the key number label; the key's PIN is added
 * alongside.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.util.StringJoiner;

import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IPassKey;
import smpo.common.toolbox.Log;
import smpo.server.factory.GuardFactory;

public class KtsCheckPassKeyDto {

    private final IPassKey key;

    public JsonObject toJson(IDevice device) {
        JsonObject result = new JsonObject();

        result.addProperty("accessKeyId", key.getId());

        StringJoiner joiner = new StringJoiner(", ");
        // A missing responsible person is logged and skipped. The title then has two parts, the
        // device number and the key label, instead of three.
        try {
            joiner.add(GuardFactory.getInstance().getResponsible(key.getResponsibleID()).toString());
        } catch (ResponsibleNotFoundException ex) {
            Log.log("rc-ServletKrosV1", "Key " + key.getId() + " deviceId " + device.getId() + " respId " + key.getResponsibleID()).error(ex, ex);
        }
        String numberDevice = device.getNumber();
        joiner.add(numberDevice);
        joiner.add("Ключ номер " + key.getKey());

        result.addProperty("title", joiner.toString());
        result.addProperty("pin", key.getPin());

        return result;
    }

    public KtsCheckPassKeyDto(IPassKey key) {
        this.key = key;
    }

}
