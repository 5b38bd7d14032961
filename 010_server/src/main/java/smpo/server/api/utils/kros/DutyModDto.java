/*
 * Builds a flat JSON snapshot of a device's duty-mode data for API replies. toJson reads the
 * DutyModData once from the wrapped device and copies its permission flags, SIM presence and link
 * flags, per-channel states, and power, service and tamper fields. activeChannel is the only value
 * not taken straight from the data: getActiveChannel replaces it with a fixed fault text when the
 * device itself reports a channel fault or is offline.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import smpo.common.interfaces.IDevice;
import smpo.common.primitives.DutyModData;

public class DutyModDto {

    private final IDevice device;

    public JsonObject toJson() {
        JsonObject result = new JsonObject();

        // The data is fetched once, so every property comes from the same snapshot rather than
        // from separate reads of the device.
        DutyModData data = device.getDutyModData();

        result.addProperty("actual", data.isReady());
        result.addProperty("ethernetAllowed", data.isEthernetAllowed());
        result.addProperty("wifiAllowed", data.isWifiAllowed());
        result.addProperty("gprsSim1Allowed", data.isGprsSim1Allowed());
        result.addProperty("gprsSim2Allowed", data.isGprsSim2Allowed());
        result.addProperty("smsSim1Allowed", data.isSmsSim1Allowed());
        result.addProperty("smsSim2Allowed", data.isSmsSim2Allowed());
        result.addProperty("csdSim1Allowed", data.isCsdSim1Allowed());
        result.addProperty("csdSim2Allowed", data.isCsdSim2Allowed());

        result.addProperty("activeChannel", getActiveChannel(data));
        result.addProperty("sim1Exists", data.isSim1Exists());
        result.addProperty("sim2Exists", data.isSim2Exists());
        result.addProperty("ethernetLinked", data.isEthernetLinked());
        result.addProperty("wifiLinked", data.isWifiLinked());

        // States are written with name(), so the JSON carries the exact enum constant identifiers,
        // and renaming a constant changes the API output.
        result.addProperty("ethernetState", data.getEthernetState().name());
        result.addProperty("wifiState", data.getWifiState().name());
        result.addProperty("gprsSim1State", data.getGprsSim1State().name());
        result.addProperty("gprsSim2State", data.getGprsSim2State().name());
        result.addProperty("smsSim1State", data.getSmsSim1State().name());
        result.addProperty("smsSim2State", data.getSmsSim2State().name());
        result.addProperty("csdSim1State", data.getCsdSim1State().name());
        result.addProperty("csdSim2State", data.getCsdSim2State().name());

        result.addProperty("powerState", data.getPowerState().name());
        result.addProperty("serviceState", data.getServiceState().name());
        result.addProperty("tamperOpened", data.isTamperOpened());
        result.addProperty("reservedSim", data.isReservedSim());

        return result;
    }

    /**
     * Device-level flags take priority over the data. If isChanFault is true or isOnline is false,
     * the fixed fault text is returned and the data's active channel is never read; otherwise its
     * description is used.
     */
    private String getActiveChannel(DutyModData data) {
        if (device.isChanFault() || !device.isOnline())
            return "Неисправность канала связи";
        return data.getActiveChannel().getDescription();
    }

    public DutyModDto(IDevice device) {
        this.device = device;
    }

}
