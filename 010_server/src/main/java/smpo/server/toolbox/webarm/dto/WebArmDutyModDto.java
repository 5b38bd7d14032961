/*
 * Turns a device's DutyModData into a flat JSON object for the web client, building a new object
 * from the device's current data on each toJson() call.
 */
package smpo.server.toolbox.webarm.dto;

import com.google.gson.JsonObject;

import smpo.common.interfaces.IDevice;
import smpo.common.primitives.DutyModData;

public class WebArmDutyModDto {
    private final IDevice device;


    public JsonObject toJson() {

        JsonObject result = new JsonObject();

        // Read once, so every field comes from the same data object.
        DutyModData data = device.getDutyModData();

        // The ready flag is sent under the name actual; the other booleans keep their own names.
        result.addProperty("actual", data.isReady());
        result.addProperty("ethernetAllowed", data.isEthernetAllowed());
        result.addProperty("wifiAllowed", data.isWifiAllowed());
        result.addProperty("gprsSim1Allowed", data.isGprsSim1Allowed());
        result.addProperty("gprsSim2Allowed", data.isGprsSim2Allowed());
        result.addProperty("smsSim1Allowed", data.isSmsSim1Allowed());
        result.addProperty("smsSim2Allowed", data.isSmsSim2Allowed());
        result.addProperty("csdSim1Allowed", data.isCsdSim1Allowed());
        result.addProperty("csdSim2Allowed", data.isCsdSim2Allowed());

        // The active channel is sent as its description text, while the state fields below use the
        // enum constant name.
        result.addProperty("activeChannel", data.getActiveChannel().getDescription());

        result.addProperty("sim1Exists", data.isSim1Exists());
        result.addProperty("sim2Exists", data.isSim2Exists());
        result.addProperty("ethernetLinked", data.isEthernetLinked());
        result.addProperty("wifiLinked", data.isWifiLinked());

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


    public WebArmDutyModDto(IDevice device) {
        this.device = device;
    }

}
