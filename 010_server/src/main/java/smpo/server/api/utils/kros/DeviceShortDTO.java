/*
 * Builds a compact JSON entry for a device: its id, a "number: description" title, and a checked
 * flag passed in by the caller.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import smpo.common.interfaces.IDevice;

public class DeviceShortDTO {

	private final IDevice device;

	public JsonObject toJson(boolean checked) {
		JsonObject result = new JsonObject();
		result.addProperty("deviceId", device.getId());
		result.addProperty("title", device.getNumber() + ": " + device.getDescription());
		result.addProperty("checked", checked);

		return result;
	}

	public DeviceShortDTO(IDevice device) {
		this.device = device;
	}
}
