/*
 * Converts a device to and from the JSON shape used by this API. toJson reads the wrapped device
 * and nests DTOs for its objects, channels and phones, then adds computed alarm, fault and arm
 * conditions, responsible-person text and pass keys. fromJson does the reverse in place: it copies
 * each incoming field that differs onto the device and records a readable label for most changes,
 * then rebuilds channels, sections and sensors and updates extenders. The condition fields and
 * change lists are instance state, so one DTO instance carries results from one call to the next.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import smpo.common.enums.LinkStatus;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.RequestErrorException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.api.utils.APIHelper;
import smpo.server.data.ObjectCondition;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Channel;

public class DeviceDTO {

	/**
	 * Mutated in place by fromJson, which returns this same instance.
	 */
	private final IDevice device;

	/**
	 * Null until checkDeviceConditions runs; toJson calls it, so the getters return null if
	 * neither has been called yet.
	 */
	private ObjectCondition alarmCondition;
	private ObjectCondition faultCondition;
	private ObjectCondition armCondition;

	/**
	 * Filled by fromJson and the section, sensor and extender refreshes; never cleared, so a
	 * second fromJson on the same instance appends to earlier labels.
	 */
	private final List<String> deviceChanges = new ArrayList<>();
	/**
	 * Filled only by refreshChannels.
	 */
	private final List<String> channelChanges = new ArrayList<>();
	/**
	 * Defaults to empty, so "accessKeys" is an empty array unless setKeysForKtsCheck was called
	 * before toJson.
	 */
	private List<IPassKey> keysForKtsCheck = new ArrayList<>();

	public JsonObject toJson() {
		JsonObject result = new JsonObject();
		result.addProperty("deviceId", device.getId());
		result.addProperty("title", "Прибор " + device.getNumber());
		result.addProperty("deviceNumber", device.getNumber());

		JsonArray objects = new JsonArray();
		// An object id that GuardFactory cannot resolve is logged and skipped, so the array can be
		// shorter than the device's object list.
		device.getObjects().forEach(guardObject -> {
			try {
				objects.add(new ObjectShortDTO(GuardFactory.getInstance().getObject(guardObject)).toJson(false));
			} catch (ObjectNotFoundException e) {
				Log.log("rc-ServletKrosV1", "not found object in DB " + guardObject + " deviceId " + device.getId()).error(e, e);
			}
		});
		result.add("objects", objects);

		result.addProperty("deviceType", device.getTypeID());
		result.addProperty("registrationDate", new SimpleDateFormat("yyyy-MM-dd").format(device.getCreated()));
		result.addProperty("mainLinkStatus", device.getMainLinkStatus().name());
		result.addProperty("description", device.getDescription());
		result.addProperty("password", device.getPassword());
		result.addProperty("isEngineerMode", device.isEngineerMode());
		result.addProperty("isKeyNoChange", device.isKeyNoChange());
		result.addProperty("isIgnoreChanFault", device.isIgnoreChanFault());
		result.addProperty("isTamperIgnored", device.isTamperIgnored());
		result.addProperty("isSafeArm", device.isSafeArm());
		// The suspended flag and suspend time are exposed under the tech-run names that fromJson
		// reads back.
		result.addProperty("isTechRun", device.isSuspended());
		result.addProperty("techRunTime", device.getSuspendTime());
		result.addProperty("isBlocked", device.isBlocked());
		result.addProperty("blockedTime", device.getBlockedTime());
		result.addProperty("remark", device.getRemark());
		result.addProperty("isReplace", device.isReplacement());

		JsonArray channels = new JsonArray();
		device.getChannels().forEach(c-> channels.add(new ChannelDTO(c).toJson()));
		result.add("channels", channels);

		JsonArray phones = new JsonArray();
		device.getPhones().forEach(phone -> phones.add(new PhoneDTO(phone).toJson()));
		result.add("phones", phones);

		result.addProperty("status", device.getStatus());
		// Must run before the next line, otherwise the condition fields are null or left over from
		// an earlier call.
		checkDeviceConditions();
		result.add("condition", new ConditionsFullDTO(alarmCondition, faultCondition, armCondition).toJson());
		result.addProperty("isLockMainChannel", device.isLockMainChannel());
		result.addProperty("imei", device.getImei());
		result.addProperty("responsible", getResponsibleInfo());

		result.add("accessKeys", makeKeysForKtsCheck());

		return result;
	}

	/**
	 * Returns an empty string unless the device is mobile with an id other than -1 and some
	 * responsible has this id as its alarm button or umka id; findAny gives no fixed choice when
	 * several match.
	 */
	private String getResponsibleInfo() {
		long id = device.getId();
		if (device.isMobileDevice() && id != -1) {
			Optional<IResponsible> responsibleOptional = GuardFactory.getInstance()
					.getResponsibleList()
					.stream()
					.filter(resp -> resp.getAlarmButtonID() == device.getId() || resp.getUmkaID() == device.getId())
					.findAny();

			if (responsibleOptional.isPresent()) {
				return makeResponsibleInfo(responsibleOptional.get());
			}
		}

		return "";
	}

	/**
	 * Produces "ИН: <id>, ФИО: <last name> <name> <surname>".
	 */
	private String makeResponsibleInfo(IResponsible responsible) {
		StringBuilder builder = new StringBuilder();

		builder.append("ИН: ")
				.append(responsible.getId())
				.append(", ФИО: ")
				.append(responsible.getLastName())
				.append(" ")
				.append(responsible.getName())
				.append(" ")
				.append(responsible.getSurname());

		return builder.toString();
	}

	/**
	 * A field is applied only when its key is present and its value differs from the device's, so
	 * absent keys leave the device untouched. Type and IMEI changes are applied without adding a
	 * label.
	 */
	public IDevice fromJson(JsonObject json) throws ParseException, RequestErrorException {

		if (json.has("deviceNumber") && !json.get("deviceNumber").getAsString().equals(device.getNumber())) {
			device.setNumber(json.get("deviceNumber").getAsString());
			deviceChanges.add("ИН прибора");
		}

		if (json.has("deviceType") && !json.get("deviceType").getAsString().equals(device.getTypeID())) {
			device.setTypeID(json.get("deviceType").getAsString());
		}

		if (json.has("mainLinkStatus") && !json.get("mainLinkStatus").getAsString().isEmpty()) {
			if (!device.getMainLinkStatus().name().equals(json.get("mainLinkStatus").getAsString())) {
				// LinkStatus.valueOf throws IllegalArgumentException for a name that is not a
				// constant; an empty string is skipped before this.
				device.setMainLinkStatus(LinkStatus.valueOf(json.get("mainLinkStatus").getAsString()));
				deviceChanges.add("Основной канал cвязи");
			}
		}

		if (json.has("description") && !device.getDescription().equals(json.get("description").getAsString())) {
			device.setDescription(json.get("description").getAsString());
			deviceChanges.add("Краткое описание");
		}

		if (json.has("isKeyNoChange") && device.isKeyNoChange() != json.get("isKeyNoChange").getAsBoolean()) {
			device.setKeyNoChange(json.get("isKeyNoChange").getAsBoolean());
			deviceChanges.add("Блокировать смену ключа шифрования при смене режима");
		}
		if (json.has("isIgnoreChanFault") && device.isIgnoreChanFault() != json.get("isIgnoreChanFault").getAsBoolean()) {
			device.setIgnoreChanFault(json.get("isIgnoreChanFault").getAsBoolean());
			deviceChanges.add("Отключить контроль неисправности каналов связи");
		}
		if (json.has("isTamperIgnored") && device.isTamperIgnored() != json.get("isTamperIgnored").getAsBoolean()) {
			device.setTamperIgnored(json.get("isTamperIgnored").getAsBoolean());
			deviceChanges.add("Отключить контроль взлома корпуса");
		}
		if (json.has("isSafeArm") && device.isSafeArm() != json.get("isSafeArm").getAsBoolean()) {
			device.setSafeArm(json.get("isSafeArm").getAsBoolean());
			deviceChanges.add("Поддержка безопасного взятия");
		}

		// Switching tech run on stamps the start with the current time; switching it off resets
		// the start to epoch 0 and the duration to 0.
		if (json.has("isTechRun") && device.isSuspended() != json.get("isTechRun").getAsBoolean()) {
			device.setSuspended(json.get("isTechRun").getAsBoolean());
			if (device.isSuspended()) {
				device.setSuspendStart(AtomTime.currentTime());
				deviceChanges.add("Постановка на прогон");
			} else {
				device.setSuspendStart(new Timestamp(0));
				device.setSuspendTime(0);
				deviceChanges.add("Снят с прогона");
			}
		}

		// Checked after the toggle above, so one request can enable tech run and set its duration
		// together. Any new duration restarts the start time.
		if (device.isSuspended()) {
			if (json.has("techRunTime") && device.getSuspendTime() != json.get("techRunTime").getAsLong()) {
				device.setSuspendTime(json.get("techRunTime").getAsLong());
				device.setSuspendStart(AtomTime.currentTime());
				deviceChanges.add("Продолжительность постановки на прогон");
			}
		}

		// Skipped entirely while the device is blocked by license. statement3 is a changed
		// isBlocked flag; statement4 is a non-empty blockedTime that differs. Either one restarts
		// the block start and adds a label, but the duration is stored only if the device is
		// blocked afterwards. Example: an unblocked device receives {"blockedTime": 60} without
		// isBlocked; statement4 is true, the flag stays false, the start is reset and the label is
		// added, but 60 is not stored.
		if (!device.isBlockedByLicense()) {
			boolean statement3 = json.has("isBlocked") && device.isBlocked() != json.get("isBlocked").getAsBoolean();
			boolean statement4 = json.has("blockedTime") && !json.get("blockedTime").getAsString().isEmpty()
					&& device.getBlockedTime() != json.get("blockedTime").getAsLong();
			if (statement3 || statement4) {
				device.setBlocked(json.has("isBlocked") ? json.get("isBlocked").getAsBoolean() : device.isBlocked());
				device.setBlockedStart(AtomTime.currentTime());
				deviceChanges.add("Блокировка работы прибора");
			}
			if (device.isBlocked()) {
				if (statement4) {
					device.setBlockedTime(json.get("blockedTime").getAsLong());
					deviceChanges.add("Продолжительность блокировки работы прибора");
				}
			}
		}

		if (json.has("remark") && !device.getRemark().equals(json.get("remark").getAsString())) {
			device.setRemark(json.get("remark").getAsString());
			deviceChanges.add("Монтажная информация");
		}

		if (json.has("imei") && !json.get("imei").getAsString().equals(device.getImei())) {
			device.setImei(json.get("imei").getAsString());
		}

		// Phone comparison is delegated to APIHelper and its labels join deviceChanges.
		List<String> phoneChanges = APIHelper.getChangesRelatedToPhones(device.getPhones(), json, "device");
		if (!phoneChanges.isEmpty()) {
			deviceChanges.addAll(phoneChanges);
		}

		// The collection refreshes run after all scalar fields are applied.
		refreshChannels(json);
		refreshSections(json);
		refreshSensors(json);
		refreshExtenders(json);
		return device;
	}

	/**
	 * Any exception is logged as a warning; conditions assigned before the failure keep their new
	 * values and the rest keep their previous ones.
	 */
	public void checkDeviceConditions() {
		try {
			alarmCondition = APIHelper.calcCondition(device.getAlarmStatus());
			faultCondition = APIHelper.calcCondition(device.getFaultStatus());
			armCondition = APIHelper.calcCondition(device.getGuardStatus());

			// An alarm condition id of -1 gets the "not in alarm" text.
			if (alarmCondition.getId() == -1) {
				alarmCondition.setDescription("Прибор не в тревоге");
			}

			// For fault id 6, the image and text are chosen by priority: channel or nest fault
			// first, then the reserved channel, otherwise a generic device fault. Any other id
			// gets the "device healthy" text.
			if (faultCondition.getId() == 6) {
				if (device.isChanFault() || device.isNestFault()) {
					faultCondition.setImage("one-brown-stroke.png");	// индикация неисправности канала связи
					faultCondition.setDescription("Неисправность канала связи");
				} else if (device.isReservedChannel()) {
					faultCondition.setImage("one-brown-lined.png");		// индикация использования резервного канала
					faultCondition.setDescription("Переход на резервный канал");
				} else {
					faultCondition.setImage("one-brown.png");
					faultCondition.setDescription("Неисправность в приборе");
				}
			} else {
				faultCondition.setDescription("Прибор исправен");
			}
		} catch (Exception e) {
			Log.log("rc-ServletKrosV1", "DeviceDTO: check conditions of device " + device.getId()).warn(e, e);
		}
	}

	private JsonArray makeKeysForKtsCheck() {
		JsonArray result = new JsonArray();

		// Each key is serialized with this device as context.
		keysForKtsCheck.forEach(key -> result.add(new KtsCheckPassKeyDto(key).toJson(device)));

		return result;
	}

	/**
	 * Rebuilds the channel set from the JSON array. Entries without channelId, and numeric ids
	 * matching no existing channel, are dropped, so existing channels they would have named count
	 * as deleted. Without a "channels" array every existing channel is treated as deleted.
	 */
	private void refreshChannels(JsonObject json) {
		Set<IChannel> newChannels = new HashSet<>();
		Set<IChannel> oldChannels = device.getChannels();

		if (json.has("channels") && json.get("channels").isJsonArray()) {
			for (JsonElement element : json.getAsJsonArray("channels")) {
				JsonObject channelObject = element.getAsJsonObject();
				if (channelObject.has("channelId")) {
					// An all-digit id such as "12" updates the existing channel with that id; any
					// other value, such as "new", creates a new Channel bound to this device.
					if (channelObject.get("channelId").getAsString().matches("\\d+")) {
						for (IChannel channel : oldChannels) {
							ChannelDTO channelDTO = new ChannelDTO(channel);
							if (channelObject.get("channelId").getAsLong() == channel.getId()) {
								// ChannelDTO.fromJson is expected to update the existing channel
								// and return it, so the id comparison below still finds it.
								newChannels.add(channelDTO.fromJson(channelObject));
								if (!channelDTO.getChanges().isEmpty()) {
									channelChanges.add("Параметры канала " + channel.getDriverName() + ": " + channelDTO.getChanges().toString());
								}
								break;
							}
						}
					} else {
						IChannel newChannel = new ChannelDTO(new Channel().setDeviceID(device.getId())).fromJson(channelObject);
						newChannels.add(newChannel);

						channelChanges.add("Добавлен канал связи " + newChannel.getDriverName());
					}
				}
			} // for channels json array
		} // end check jsonarray channels

		// find old channels which were deleted (missed at new array)
		for (IChannel oldChannel : oldChannels) {

			boolean isFound = false;
			for (IChannel newChannel : newChannels) {
				if (newChannel.getId() == oldChannel.getId()) {
					isFound = true;
					break;
				}
			}

			if (!isFound) {
				channelChanges.add("Удалён канал связи " + oldChannel.getDriverName());

				try {
					// Looked up again by driver name on the device; a lookup or unregister failure
					// is logged and the loop continues.
					IChannel channelToDelete = device.getChannel(oldChannel.getDriverName());
					GuardFactory.getInstance().unregisterChannel(device, channelToDelete);
				} catch (Exception e) {	// not found channel in device channels
					Log.log("rc-ServletKrosV1", "Not found channel in device with deviceId: " + device.getId()).error(e, e);
				}

			}
		}

		// Added on top of any add or delete labels whenever the counts differ; one add and one
		// delete together leave the counts equal and add no count label.
		if (oldChannels.size() != newChannels.size()) {
			channelChanges.add("Количество каналов связи");
		}

		// Done last because oldChannels is the set returned by getChannels and is read by the
		// loops above; it is cleared and refilled rather than replaced.
		oldChannels.clear();
		oldChannels.addAll(newChannels);
	}

	private void refreshSections(JsonObject json) {
		// Without a "sections" array the device's sections are left as they are.
		if (json.has("sections") && json.get("sections").isJsonArray() && !json.get("sections").isJsonNull()) {
			JsonArray sections = json.getAsJsonArray("sections");
			List<ISection> sectionsNew = new ArrayList<>();
			for (JsonElement element : sections) {
				// Each entry must have a "sectionId", because get returns null when the key is
				// absent and getAsLong would then throw.
				JsonObject body = element.getAsJsonObject();
				device.getSections()
						.stream()
						.filter(section -> section.getId() == body.get("sectionId").getAsLong())
						.forEach(section -> {
							SectionDTO sectionDTO = new SectionDTO(section);
							sectionsNew.add(sectionDTO.fromJson(body));
							if (!sectionDTO.getChanges().isEmpty()) {
								deviceChanges.add("Параметры раздела " + section.getIndex() + ": " + sectionDTO.getChanges().toString());
							}
						});
			}
			// Sections not named in the JSON are removed, and no label records the removal.
			device.getSections().clear();
			device.getSections().addAll(sectionsNew);
		}
	}

	private void refreshSensors(JsonObject json) {
		// Follows the same rules as refreshSections: entries need "sensorId", unmatched sensors
		// are removed without a label, and labels go to deviceChanges.
		if (json.has("sensors") && json.get("sensors").isJsonArray() && !json.get("sensors").isJsonNull()) {
			JsonArray sensors = json.getAsJsonArray("sensors");
			List<ISensor> sensorsNew = new ArrayList<>();
			for (JsonElement element : sensors) {
				JsonObject body = element.getAsJsonObject();
				device.getSensors()
						.stream()
						.filter(s -> s.getId() == body.get("sensorId").getAsLong())
						.forEach(sensor -> {
							SensorDTO sensorDTO = new SensorDTO(sensor);
							sensorsNew.add(sensorDTO.fromJson(body));
							if (!sensorDTO.getChanges().isEmpty()) {	// если параметры шлейфа изменились, добавить пометку
								deviceChanges.add("Параметры зоны " + sensor.getIndex() + ": " + sensorDTO.getChanges().toString());
							}
						});
			}
			device.getSensors().clear();
			device.getSensors().addAll(sensorsNew);
		}
	}

	/**
	 * Extenders are only updated in place; none are added or removed, the list is not rebuilt and
	 * the value returned by fromJson is ignored.
	 */
	private void refreshExtenders(JsonObject json) {
		if (json.has("extenders") && !json.get("extenders").isJsonNull() && json.get("extenders").isJsonArray()) {
			for (JsonElement element : json.getAsJsonArray("extenders")) {
				JsonObject body = element.getAsJsonObject();
				device.getExtenders()
						.stream()
						.filter(e -> e.getId() == body.get("extenderId").getAsLong())
						.forEach(extender -> {
							ExtenderDTO dto = new ExtenderDTO(extender);
							dto.fromJson(body);
							if (!dto.getChanges().isEmpty()) {
								deviceChanges.add("Параметры расширителя " + extender.getIndex() + ": " + dto.getChanges().toString());
							}
						});
			}
		}
	}

	public DeviceDTO(IDevice device) {
		this.device = device;
	}

	public ObjectCondition getAlarmCondition() {
		return alarmCondition;
	}

	public ObjectCondition getFaultCondition() {
		return faultCondition;
	}

	public ObjectCondition getArmCondition() {
		return armCondition;
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<String> getDeviceChanges() {
		return deviceChanges;
	}

	public List<String> getChannelChanges() {
		return channelChanges;
	}

	/**
	 * Replaces the key list rather than merging into it, and returns this so it can be chained
	 * before toJson.
	 */
	public DeviceDTO setKeysForKtsCheck(List<IPassKey> keysForKtsCheck) {
		this.keysForKtsCheck = keysForKtsCheck;

		return this;
	}
}
