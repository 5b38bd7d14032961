/*
 * Builds a Configuration from JSON text with Gson. The root must have "server", an object with
 * "address" and "port" and an optional "alt_port". It must also have "ports", an array of channel
 * objects. Missing required keys throw an Exception with a message. Port entries that are bad are
 * mostly skipped rather than rejected.
 */
package dorneza.configuration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dorneza.channel.ChannelType;

public class JsonConfigurationParser {

	private final String SERVER_KEY = "server";
	private final String PORTS_KEY = "ports";

	private final String ADDRESS_KEY = "address";
	private final String PORT_KEY = "port";
	private final String ALT_PORT_KEY = "alt_port";

	private final String PHONE_KEY = "phone";
	private final String TYPE_KEY = "type";
	private final String CCID_KEY = "ccid";
	private final String SERVICE_CHANNEL_KEY = "service_channel";
	private final String INDEX_KEY = "index";

	public Configuration parseConfigurationFromJSON(String jsonText) throws Exception {
		// A root that is not a JSON object throws IllegalStateException from Gson.
		JsonObject configJsonObject = new JsonParser().parse(jsonText).getAsJsonObject();

		if (!configJsonObject.has(SERVER_KEY)) {
			throw new Exception("no server info in configuration");
		}

		if (!configJsonObject.has(PORTS_KEY)) {
			throw new Exception("no ports info");
		}

		JsonObject serverJsonObject = configJsonObject.get(SERVER_KEY).getAsJsonObject();
		if (!serverJsonObject.has(ADDRESS_KEY)) {
			throw new Exception("no server address info");
		}
		if (!serverJsonObject.has(PORT_KEY)) {
			throw new Exception("no server port info");
		}

		Configuration configuration = new Configuration();

		String serverAddress = serverJsonObject.get(ADDRESS_KEY).getAsString();
		int serverPort = serverJsonObject.get(PORT_KEY).getAsInt();
		ServerInfo serverInfo = new ServerInfo(serverAddress, serverPort);
		// The alternative port is set only when present; otherwise ServerInfo keeps whatever
		// default it has.
		if (serverJsonObject.has(ALT_PORT_KEY)) {
			int altServerPort = serverJsonObject.get(ALT_PORT_KEY).getAsInt();
			serverInfo.setServerAlternativePort(altServerPort);
		}
		configuration.setServerInfo(serverInfo);

		JsonArray portsJsonArray = configJsonObject.get(PORTS_KEY).getAsJsonArray();
		for (int i = 0; i < portsJsonArray.size(); i++) {
			JsonElement jsonElement = portsJsonArray.get(i);
			// Null array entries are skipped.
			if (!jsonElement.isJsonNull()) {
				JsonObject portJsonObject = jsonElement.getAsJsonObject();
				// Entries that lack phone, port or type are dropped silently, without raising an
				// error.
				if (portJsonObject.has(PHONE_KEY) && portJsonObject.has(PORT_KEY) && portJsonObject.has(TYPE_KEY)) {
					String phone = portJsonObject.get(PHONE_KEY).getAsString();
					// Read as text, so both "COM1" and 5 are accepted and kept as strings.
					String portText = portJsonObject.get(PORT_KEY).getAsString();
					String channelTypeText = portJsonObject.get(TYPE_KEY).getAsString();
					// Uses exact, case-sensitive enum lookup; an unknown name throws
					// IllegalArgumentException, which stops the whole parse.
					ChannelType channelType = ChannelType.valueOf(channelTypeText);

					ChannelInfo channelInfo = new ChannelInfo(phone, channelType, portText);

					if (portJsonObject.has(CCID_KEY)) {
						String ccid = portJsonObject.get(CCID_KEY).getAsString();
						channelInfo.setSimCCID(ccid);
					}
					
					// The same "address" key is read here per channel, separately from the
					// server's address.
					if (portJsonObject.has(ADDRESS_KEY)) {
						String modemServerAddress = portJsonObject.get(ADDRESS_KEY).getAsString();
						channelInfo.setServerAddress(modemServerAddress);
					}

					if (portJsonObject.has(SERVICE_CHANNEL_KEY)) {
						JsonObject serviceChannelJsonObject = portJsonObject.get(SERVICE_CHANNEL_KEY).getAsJsonObject();

						boolean hasAddress = serviceChannelJsonObject.has(ADDRESS_KEY);
						boolean hasPort = serviceChannelJsonObject.has(PORT_KEY);
						boolean hasIndex = serviceChannelJsonObject.has(INDEX_KEY);

						// All three fields are needed; if any is absent, the channel is added
						// without a service channel.
						if (hasAddress && hasIndex && hasPort) {
							// A bad value here, such as a non-numeric port, is swallowed, and the
							// channel is still added without service info.
							try {
								String serviceChannelAddress = serviceChannelJsonObject.get(ADDRESS_KEY).getAsString();
								int serviceChannelPort = serviceChannelJsonObject.get(PORT_KEY).getAsInt();
								int seviceChannelIndex = serviceChannelJsonObject.get(INDEX_KEY).getAsInt();

								IServiceChannelInfo serviceChannelInfo = new ServiceChannelInfo(serviceChannelAddress, serviceChannelPort, seviceChannelIndex);
								channelInfo.setServiceChannelInfo(serviceChannelInfo);
							} catch (Exception ignored) {
							}
						}
					}

					// A later entry with the same phone overwrites an earlier one.
					configuration.addChannel(channelInfo);
				}
			}
		}

		return configuration;
	}
}
