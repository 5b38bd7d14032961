package smpo.server.toolbox.webarm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.SensorState;
import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.FoundByFilterException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.factory.Broadcast;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.EventFilter;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.User;
import smpo.server.toolbox.watchdog.ContractHelper;
import smpo.server.toolbox.webarm.filters.WebArmAddressFilter;
import smpo.server.toolbox.webarm.filters.WebArmFilter;
import smpo.server.toolbox.webarm.filters.WebArmObjectFilter;
import smpo.server.toolbox.webarm.filters.WebArmPhoneFilter;
import smpo.server.toolbox.webarm.filters.WebArmResponsibleFilter;

/**
 * Класс набор фильтров для объектов и событий на АРМ-с
 */
public class WebArmFilters {

	/**
	 * Each name is both the method called on WebArmObjectFilter and the key of the matched value
	 * in the result JSON.
	 */
	static final List<String> objectFields = Arrays.asList(
			"description", "customName", "remark", "orderNumber", "packetNumber", "serviceContractNumber",
			"police", "guardedRooms", "vulnerabilities", "route", "dislocation", "objectLocation", "entrance",
			"name", "number", "type"
	);

	static final String ADDRESS_FILTER = "fullAddress";

	/**
	 * Method names on WebArmPhoneFilter.
	 */
	static final List<String> phoneFields = Arrays.asList("number", "description");

	/**
	 * Method names on WebArmResponsibleFilter.
	 */
	static final List<String> responsibleFields = Arrays.asList("name", "surname", "lastname", "title");

	/**
	 * Поиск объектов удовлетворяющих фильтрам
	 * @param object
	 * @param filter
	 * @return
	 * @throws BlockedByFilterException
	 */
	static IGuardObject applyRequestFilter(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		// Without a filter every object passes.
		if (filter == null) {
			return object;
		}

		// Each filter either returns or throws BlockedByFilterException, so the first failing
		// filter rejects the object and the later ones are not run. The object is returned
		// unchanged.
		filterByObjectType(object, filter);
		filterByKts(object, filter);
		filterByFire(object, filter);
		filterBySuspended(object, filter);
		filterByBlocked(object, filter);
		filterByReservedPower(object, filter);
		filterByReservedChannel(object, filter);
		filterByAlarmStatus(object, filter);
		filterByFaultStatus(object, filter);
		filterByGuardStatus(object, filter);
		filterByGuardTime(object, filter);
		filterByWord(object, filter);
		filterByTag(object, filter);

		return object;
	}

	static JsonObject applyWordFilter(GuardObject object, String notPrepared) throws BlockedByFilterException {
		// The value is trimmed and lowercased once here. invokeSearch lowercases each field value,
		// so matching ignores case, e.g. "Lenina" matches "lenina".
		String word = notPrepared.trim().toLowerCase();
		JsonObject result = findObjectByWord(object, word);
		findAddressByWord(object, word).ifPresent(address -> result.add("address", address));
		findPhonesByWord(object, word).ifPresent(phones -> result.add("phones", phones));
		findResponsiblesByWord(object, word).ifPresent(resps -> result.add("responsibles", resps));
		findKTSSensorsByWord(object, word).ifPresent(kts -> result.add("kts", kts));

		// Checked before objectID, name, number and status are added, so those identity fields
		// never count as a match.
		if (result.keySet().isEmpty()) {
			throw new BlockedByFilterException();
		}

		result.addProperty("objectID", object.getId());
		result.addProperty("name", object.getName());
		result.addProperty("number", object.getNumber());
		result.addProperty("status", object.getConditionID());

		return result;
	}

	/**
	 * Применение фильтров для событий для консоли
	 * @param u
	 * @param o
	 * @param broadcast
	 * @return
	 * @throws BlockedByFilterException
	 */
	static Object applyConsoleFilters(User u, Object o, Broadcast broadcast) throws BlockedByFilterException {
		// Each filter receives the output of the previous one. The watcher id of this user is set
		// just before each apply.
		for(EventFilter f : broadcast.getFilters()) {
			f.setWatcherId(u.getWatcherId());
			o = f.apply(o, u.isEngineerConsoleMode(), null);
		}
		return o;
	}

	/**
	 * Фильтр тревог по признаку получения оператором для АРМ ДО
	 * @param user
	 * @param alarm
	 * @throws BlockedByFilterException
	 */
	static void filterAlarmIfUserIsDO(User user, IAlarm alarm) throws BlockedByFilterException {
		// The regime is parsed as an int on every call, so a non-numeric value throws
		// NumberFormatException. Regime 1 is ДО: an alarm passes only if it was sent or is being
		// sent there.
		if(Integer.parseInt(user.getArmRegime()) == 1) {
			if(!alarm.isSentToDO() && !alarm.isSendingToDO()) {
				throw new BlockedByFilterException("Тревога не отправлена на ДО: " + alarm.toString());
			}
		}
	}

	/**
	 * Фильтр неисправностей по признаку получения оператором для АРМ ДО
	 * @param user
	 * @param fault
	 * @throws BlockedByFilterException
	 */
	static void filterFaultIfUserIsDO(User user, IFault fault) throws BlockedByFilterException {
		if(Integer.parseInt(user.getArmRegime()) == 1) {
			if(!fault.isSentToDO() && !fault.isSendingToDO()) {
				throw new BlockedByFilterException("Неисправность не отправлена на ДО: " + fault.toString());
			}
		}
	}

	/**
	 * Фильтр тревог по признаку получения оператором для АРМ ДПУ
	 * @param user
	 * @param alarm
	 * @throws BlockedByFilterException
	 */
	static void filterAlarmIfUserDPU(User user, IAlarm alarm) throws BlockedByFilterException {
		// Regime 0 is ДПУ: an alarm is hidden once it has been sent to ДО, but not while it is
		// still being sent. Other regimes pass unchanged.
		if(Integer.parseInt(user.getArmRegime()) == 0) {
			if(alarm.isSentToDO()) {
				throw new BlockedByFilterException("Тревога ушла на ДО " + alarm.toString());
			}
		}
	}

	/**
	 * Фильтр неисправностей по признаку получения оператором для АРМ ДПУ
	 * @param user
	 * @param fault
	 * @throws BlockedByFilterException
	 */
	static void filterFaultIfUserDPU(User user, IFault fault) throws BlockedByFilterException {
		// Same rule as for alarms: hidden from ДПУ only after the fault has been sent to ДО.
		if(Integer.parseInt(user.getArmRegime()) == 0) {
			if(fault.isSentToDO()) {
				throw new BlockedByFilterException("Неисправность ушла на ДО " + fault.toString());
			}
		}
	}

	/**
	 * Если объект заблокирован, подавлено хоть 1 ж/у объекта,
	 * либо заблокирован датчик в секции объекта
	 * @param guardObject
	 * @return
	 */
	static boolean searchIsSomethingSuspended(IGuardObject guardObject) {
		if(guardObject.isBlocked()) {
			return true;
		}
		Set<Long> sections = guardObject.getSectionList();
		for(Long deviceId : guardObject.getDeviceList()) {
			try {
				IDevice device = GuardFactory.getInstance().getDevice(deviceId);
				if(device.isSuspended()) {
					return true;
				}
				for(ISensor sensor : device.getSensors()) {
					// A blocked sensor counts only if its section belongs to this object. Sensors
					// of other sections on the same device are ignored.
					if(sensor.isBlocked() && sections.contains(sensor.getSectionID())) {
						return true;
					}
				}
			} catch (DeviceNotFoundException ex) {
				Log.log("rc-WebArm", "applyRequestFilter device not found: " + deviceId).error(ex, ex);
			}
		}
		return false;
	}

	/**
	 *  Фильтрация на уровне ядра по исходным данным
	 * @param user
	 * @param event
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	static IEnvelope applyRequestEventFilter(IUser user, IEnvelope event, JsonObject filter) throws BlockedByFilterException {
		filterByObjectID(event.getObjectID(), filter);
		filterByEventType(event.getType(), filter);
		filterByTime(event.getReceiveTime(), user.getTimeZone(), filter);
		return event;
	}

	/**
	 * Поиск в соответствующих полях объекта слов фильтраций
	 * @param guardObject
	 * @param word
	 * @return
	 */
	private static JsonObject findObjectByWord(IGuardObject guardObject, String word) {
		JsonObject result = new JsonObject();

		// The cast requires a GuardObject. Any other IGuardObject implementation fails with
		// ClassCastException.
		WebArmFilter filter = new WebArmObjectFilter((GuardObject) guardObject);
		objectFields.forEach(methodName -> {
			try {
				invokeSearch(filter, methodName, word).ifPresent(v -> result.addProperty(methodName, v));
			} catch (Exception ex) {
				Log.log("rc-WebArm", "filter").error(ex, ex);
			}
		});

		return result;
	}

	/**
	 * Поиск в адресе
	 * @param guardObject
	 * @param word
	 * @return
	 */
	private static Optional<JsonObject> findAddressByWord(IGuardObject guardObject, String word) {
		WebArmFilter filter = new WebArmAddressFilter((GuardObject) guardObject);
		try {
			// Every space-separated part must occur in fullAddress, e.g. "lenina 5" needs both
			// "lenina" and "5".
			for(String part : word.split(" ")) {
				if (!search(filter, "fullAddress", part)) {
					return Optional.empty();
				}
			}

			return Optional.of(WebArmPrimitives.makeAddress(guardObject.getAddress()));
		} catch (Exception ex) {
			Log.log("rc-WebArm", "filter").error(ex, ex);
			return Optional.empty();
		}
	}

	/**
	 * Поиск в телефонах
	 * @param guardObject
	 * @param word
	 * @return
	 */
	private static Optional<JsonArray> findPhonesByWord(IGuardObject guardObject, String word) {
		JsonArray result = new JsonArray();

		for(IPhone phone : guardObject.getPhones()) {
			WebArmFilter filter = new WebArmPhoneFilter(phone);
			for(String methodName : phoneFields) {
				try {
					if(search(filter, methodName, word)) {
						result.add(WebArmPrimitives.makePhone(phone));
						// Stops at the first matching field, so each phone is added at most once.
						break;
					}
				} catch (Exception ex) {
					Log.log("rc-WebArm", "filter").error(ex, ex);
				}
			}
		}

		if(result.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(result);
	}

	/**
	 * Поиск в ответственных
	 * @param guardObject
	 * @param word
	 * @return
	 */
	private static Optional<JsonArray> findResponsiblesByWord(IGuardObject guardObject, String word) {
		JsonArray result = new JsonArray();

		for(IResponsible resp : guardObject.getResponsibles()) {
			WebArmFilter filter = new WebArmResponsibleFilter(resp);
			for(String methodName : responsibleFields) {
				try {
					if(search(filter, methodName, word)) {
						result.add(WebArmPrimitives.makeResponsible(resp));
						// Stops at the first matching field, so each responsible is added at most
						// once.
						break;
					}
				} catch (Exception ex) {
					Log.log("rc-WebArm", "filter").error(ex, ex);
				}
			}
		}

		if(result.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(result);
	}

	/**
	 * Поиск КТС-датчиков
	 * @param guardObject
	 * @param word
	 * @return
	 */
	private static Optional<JsonArray> findKTSSensorsByWord(IGuardObject guardObject, String word) {
		JsonArray result = new JsonArray();

		for(Long sectionId : guardObject.getSectionList()) {
			try {
				Set<ISensor> sensors = GuardFactory.getInstance().getSection(sectionId).getSensors();
				sensors.forEach(sensor -> {
					if (sensor.isKtsSensor() && sensor.getState() != SensorState.UNUSED) {
						// The pin is compared as its decimal text, e.g. pin 1234 matches "23".
						// Sensors in state UNUSED are never returned.
						String pin = String.valueOf(sensor.getPin());
						if (pin.contains(word)) {
							result.add(WebArmPrimitives.makeSensor(sensor));
						}
					}
				});
			} catch (Exception ex) {
				Log.log("rc-WebArm", "filter").error(ex, ex);
			}
		}

		if(result.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(result);
	}

	/**
	 * Вызов метода в объекте при фильтрации
	 * @param entity
	 * @param methodName
	 * @param filter
	 * @return
	 */
	private static Optional<String> invokeSearch(WebArmFilter entity, String methodName, String filter) {
		try {
			// Each name must be a public no-arg method of the filter class returning String. A
			// missing method, a non-String value or a null value ends up in the catch and counts
			// as no match.
			Method method = entity.getClass().getMethod(methodName);
			String methodValue = (String) method.invoke(entity);
			if (methodValue.toLowerCase().contains(filter)) {
				// Returns the value in its original case, while the comparison uses the lowercased
				// copy.
				return Optional.of(methodValue);
			}
		} catch(Exception ex) {
			Log.log("rc-WebArm", "filter").error(ex, ex);
		}

		return Optional.empty();
	}

	/**
	 * Вызов invokeSearch
	 * @param entity
	 * @param methodName
	 * @param filter
	 * @return
	 */
	private static boolean search(WebArmFilter entity, String methodName, String filter) {
		return invokeSearch(entity, methodName, filter).isPresent();
	}

	/**
	 * Поиск если заблокирован хоть 1 ж/у объекта
	 * @param guardObject
	 * @return
	 */
	static boolean searchBlockedDevice(IGuardObject guardObject) {
		for(Long deviceId : guardObject.getDeviceList()) {
			try {
				IDevice device = GuardFactory.getInstance().getDevice(deviceId);
				if(device.isBlocked() || device.isBlockedByLicense()) {
					return true;
				}
			} catch (DeviceNotFoundException ex) {
				Log.log("rc-WebArm", "not found device: " + deviceId).error(ex, ex);
			}
		}
		return false;
	}

	/**
	 * Проверка блокировки договора объекта с учётом пульта объекта
	 * @param guardObject
	 * @return
	 */
	static boolean searchBlockedContract(IGuardObject guardObject) {
		IContract contract = null;
		IWatcher watcher = null;
		try {
			// Both lookups share one try, so when the watcher is not found the contract is not
			// looked up. ContractHelper then receives null for it.
			watcher = GuardFactory.getInstance().getWatcher(guardObject.getWatcherId());
			long contractId = guardObject.getContractId();
			// -1 means the object has no contract, and contract stays null.
			if(contractId != -1) {
				contract = GuardFactory.getInstance().getContract(contractId);
			}
		} catch (WatcherNotFoundException | ContractNotFoundException ex) {
			Log.log("rc-WebArm", "searchBlockedContract").error(ex, ex);
		}

		return ContractHelper.isContractBlocked(contract, watcher, guardObject);
	}

	/**
	 * Проверка статуса охраны по графику (666, 777) для объектов с контролем по графику
	 * @param o
	 * @param filter
	 * @throws FoundByFilterException
	 * @throws BlockedByFilterException
	 */
	private static void searchGraphControlStatus(IGuardObject o, int filter) throws FoundByFilterException, BlockedByFilterException {
		// Always throws, either Found or Blocked. An object without graph control is blocked
		// whatever the code.
		if(o.isGraphControl()) {
			switch (filter) {
				case WebArmConstants.OBJECT_NOT_GUARDED_IN_TIME:
				case WebArmConstants.OBJECT_OVERGUARDED:
					if (WebArmHelper.checkStatusGrafControl(o) == filter) {
						throw new FoundByFilterException();
					}
					else {
						throw new BlockedByFilterException();
					}
				default:
					throw new FoundByFilterException();
			}
		}
		else {
			throw new BlockedByFilterException();
		}
	}

	/**
	 * Поиск есть ли хоть 1 ж/у объекта с резервным питанием
	 * @param guardObject
	 * @throws FoundByFilterException
	 */
	private static void searchReservedPowerDevice(IGuardObject guardObject) throws FoundByFilterException, BlockedByFilterException {
		if(WebArmHelper.isObjectHasReservedPowerDevice(guardObject)){
			throw new FoundByFilterException();
		}
		else {
			throw new BlockedByFilterException();
		}
	}

	/**
	 * Поиск хоть 1 ж/у объекта с резервированным каналом
	 * @param guardObject
	 * @throws FoundByFilterException
	 */
	private static void searchReservedChannelDevice(IGuardObject guardObject) throws FoundByFilterException, BlockedByFilterException {
		if(WebArmHelper.isObjectHasReservedChannelDevice(guardObject)){
			throw new FoundByFilterException();
		}
		else {
			throw new BlockedByFilterException();
		}
	}

	/**
	 * Фильтрация по типу объекта
	 * @param object
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByObjectType(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		// The same "type" key is read by filterByEventType, which looks only at groupConditionID.
		// Here each element must be an object with objectTypeID, and an empty array lets every
		// object pass.
		if(filter.has("type") && (filter.get("type").isJsonArray())) {
			JsonArray type = filter.get("type").getAsJsonArray();
			try {
				if(!type.isEmpty()){
					for(JsonElement element : type) {
						if(object.getTypeID() == element.getAsJsonObject().get("objectTypeID").getAsLong()) {
							throw new FoundByFilterException();
						}
					}
					throw new BlockedByFilterException();
				}
			}catch (FoundByFilterException ex) {
			}
		}
	}

	/**
	 * Фильтрация по важности - [Есть КТС]
	 * @param object
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByKts(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		// Only true enables this filter. A false or missing key filters nothing.
		if(filter.has("kts") && filter.get("kts").getAsBoolean()) {
			try {
				if(WebArmHelper.isObjectHasKTS(object)){
					throw new FoundByFilterException();
				}
				else {
					throw new BlockedByFilterException();
				}
			}catch (FoundByFilterException ex) {
			}
		}
	}

	/**
	 * Фильтрация по важности - [Есть пожар]
	 * @param object
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByFire(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		if(filter.has("fire") && filter.get("fire").getAsBoolean()) {
			try {
				for(Long section: object.getSectionList()){
					try {
						if(GuardFactory.getInstance().getSection(section).isFire()){
							throw new FoundByFilterException();
						}
					} catch (SectionNotFoundException ex) {
						Log.log("rc-WebArm", "applyRequestFilter").error("section not found: " + section);
					}
				}
				// Reached when no section is on fire or the object has no sections. Sections that
				// are not found are logged and skipped.
				throw new BlockedByFilterException();
			}catch (FoundByFilterException ex) {

			}
		}
	}

	/**
	 * Фильтрация по важности - [Подавлен]
	 * @param object
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterBySuspended(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		if(filter.has("suspended") && filter.get("suspended").getAsBoolean()) {
			if(!WebArmFilters.searchIsSomethingSuspended(object)) {
				throw new BlockedByFilterException();
			}
		}
	}

	/**
	 * Фильтрация по важности - [Заблокирован]
	 * @param object
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByBlocked(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		if(filter.has("blocked") && filter.get("blocked").getAsBoolean()) {
			// Passes if either a device or the contract is blocked.
			if(!WebArmFilters.searchBlockedDevice(object) && !WebArmFilters.searchBlockedContract(object)) {
				throw new BlockedByFilterException();
			}
		}
	}

	/**
	 * Фильтрация по важности - [Питание - осн/рез]
	 * @param object
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByReservedPower(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		if(filter.has("reservePower") && filter.get("reservePower").getAsBoolean()){
			try {
				// Always throws. Found means the object has a device with reserve power, and it is
				// swallowed here.
				searchReservedPowerDevice(object);
			} catch (FoundByFilterException ex) {
			}
		}
	}

	/**
	 * Фильтрация по важности - [Канал - осн/рез]
	 * @param object
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByReservedChannel(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		if(filter.has("reserveChannel") && filter.get("reserveChannel").getAsBoolean()){
			try {
				// Always throws. Found means the object has a device with a reserved channel, and
				// it is swallowed here.
				searchReservedChannelDevice(object);
			} catch (FoundByFilterException ex) {
			}
		}
	}

	/**
	 * Фильтрация по статусу тревоги
	 * -1 : Не определен
	 * 2 : объект в тревоге
	 * 111 : объект не в тревоге
	 * @param object
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByAlarmStatus(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		if(filter.has("alarm") && filter.get("alarm").isJsonPrimitive()){
			try {
				switch (filter.get("alarm").getAsInt()) {
					case -1:
						throw new FoundByFilterException();
					case 2:
						if(object.getAlarmStatus() == AlarmStatus.Alarm) {
							throw new FoundByFilterException();
						}
						break;
					case WebArmConstants.NOT_ALARM_ID:
						if(object.getAlarmStatus() != AlarmStatus.Alarm) {
							throw new FoundByFilterException();
						}
						break;
					default:
						break;
				}
				// An unknown code, or a known one the object does not match, ends here and blocks
				// the object. Only -1 passes everything.
				throw new BlockedByFilterException();
			}catch (FoundByFilterException ex) {
			}
		}
	}

	/**
	 * Фильтрация по статусу неисправности
	 * -1 : Не определен
	 * 6 : объект неисправен
	 * 222 : объект исправен
	 * @param object
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByFaultStatus(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		if(filter.has("fault") && filter.get("fault").isJsonPrimitive()){
			try {
				switch (filter.get("fault").getAsInt()) {
					case -1:
						throw new FoundByFilterException();
					case 6:
						if(object.getFaultStatus() == FaultStatus.Fault) {
							throw new FoundByFilterException();
						}
						break;
					case WebArmConstants.NOT_FAULT_ID:
						if(object.getFaultStatus() != FaultStatus.Fault) {
							throw new FoundByFilterException();
						}
						break;
					default:
						break;
				}
				throw new BlockedByFilterException();
			}catch (FoundByFilterException ex) {
			}
		}
	}

	/**
	 * Фильтрация по статусу охраны - [Не определен, Под охраной, Снят, Частично]
	 * -1 : Не определен
	 * 4 : Под охраной
	 * 5 : Снят
	 * 11 : Частично
	 * @param object
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByGuardStatus(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		if(filter.has("guard") && filter.get("guard").isJsonPrimitive()){
			try {
				switch (filter.get("guard").getAsInt()) {
					case -1:
						throw new FoundByFilterException();
					case 4:
						if(object.getGuardStatus() == GuardStatus.Guard) {
							throw new FoundByFilterException();
						}
						break;
					case 5:
						if(object.getGuardStatus() == GuardStatus.NotGuard) {
							throw new FoundByFilterException();
						}
						break;
					case 11:
						if(object.getGuardStatus() == GuardStatus.Partial) {
							throw new FoundByFilterException();
						}
						break;
					default:
						break;
				}
				throw new BlockedByFilterException();
			}catch (FoundByFilterException ex) {
			}
		}
	}

	/**
	 * Фильтрация по времени - [Охрана по графику, Снято по графику]
	 * -1 : Не определен
	 * 666 : Охрана по графику
	 * 777 : Снято по графику
	 * @param object
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByGuardTime(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		if(filter.has("time") && filter.get("time").isJsonPrimitive()){
			try {
				switch (filter.get("time").getAsInt()) {
					case WebArmConstants.OBJECT_NOT_GUARDED_IN_TIME:
					case WebArmConstants.OBJECT_OVERGUARDED:
						WebArmFilters.searchGraphControlStatus(object, filter.get("time").getAsInt());
						break;
					case -1:
						throw new FoundByFilterException();
					default:
						break;
				}
				// Reached for codes other than -1, 666 and 777, so an unknown code blocks every
				// object. For 666 and 777 searchGraphControlStatus always throws, so its break
				// never leads here.
				throw new BlockedByFilterException();
			}catch (FoundByFilterException ex) {
			}
		}
	}

	/**
	 * Фильтрация по слову
	 * @param object
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByWord(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		if(filter.has("word") && filter.get("word").isJsonPrimitive()){
			String word = filter.get("word").getAsString();
			if(!word.isEmpty()){
				try {
					// applyWordFilter throws BlockedByFilterException when nothing matches. Its
					// JSON result is not needed here and is thrown away.
					WebArmFilters.applyWordFilter((GuardObject) object, word);
					throw new FoundByFilterException();
				}catch (FoundByFilterException ex) {
				}
			}
		}
	}

	/**
	 * Фильтрация по тегу
	 * @param object
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByTag(IGuardObject object, JsonObject filter) throws BlockedByFilterException {
		if(filter.has("tag") && filter.get("tag").isJsonArray()) {
			JsonArray tagsArray = filter.get("tag").getAsJsonArray();
			try {
				if(!tagsArray.isEmpty()){
					Set<String> tags = new HashSet<>();
					for(JsonElement element : tagsArray) {
						tags.add(element.getAsString());
					}
					// The object must carry all requested tags, not just one of them. An empty
					// array filters nothing.
					if(object.getTags().containsAll(tags)){
						throw new FoundByFilterException();
					}
					else {
						throw new BlockedByFilterException();
					}
				}
			}catch (FoundByFilterException ex) {
			}
		}
	}

	/**
	 * Фильтрация по ID объекта
	 * @param objectID
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByObjectID(Long objectID, JsonObject filter) throws BlockedByFilterException {
		if(filter.has("objectID") && !filter.get("objectID").isJsonNull()) {
			// The Long is unboxed and compared as a number, not by reference.
			if (objectID != filter.get("objectID").getAsLong()) {
				throw new BlockedByFilterException();
			}
		}
	}

	/**
	 * Фильтрация по типу события
	 * @param type
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByEventType(int type, JsonObject filter) throws BlockedByFilterException {
		Set<Integer> types = new HashSet<>();
		if(filter.has("type") && filter.get("type").isJsonArray()) {
			JsonArray jsonArray = filter.get("type").getAsJsonArray();
			for (JsonElement jsonElement: jsonArray) {
				JsonObject jsonObject = jsonElement.getAsJsonObject();
				// Elements without groupConditionID are skipped. When none remain, the event type
				// is not filtered at all.
				if(jsonObject.has("groupConditionID")) {
					types.add(jsonObject.get("groupConditionID").getAsInt());
				}
			}
		}

		if(!types.isEmpty() && !types.contains(type)) {
			throw new BlockedByFilterException();
		}
	}

	/**
	 * Фильтрация по времени
	 * @param time
	 * @param timezone
	 * @param filter
	 * @throws BlockedByFilterException
	 */
	private static void filterByTime(Timestamp time, String timezone, JsonObject filter) throws BlockedByFilterException {
		// The receive time is shifted to the user's time zone before the comparison with start and
		// stop, which are epoch milliseconds.
		Timestamp receiveTime = AtomTime.toLocal(TimeZone.getTimeZone(timezone), time);

		// An empty string disables the bound. A time equal to stop still passes, because only a
		// later time is blocked.
		if(filter.has("stop") && !filter.get("stop").getAsString().isEmpty()) {
			if(receiveTime.after(new Timestamp(filter.get("stop").getAsLong()))) {
				throw new BlockedByFilterException();
			}
		}

		if(filter.has("start") && !filter.get("start").getAsString().isEmpty()) {
			// A time equal to start passes, because only an earlier time is blocked.
			if(receiveTime.before(new Timestamp(filter.get("start").getAsLong()))) {
				throw new BlockedByFilterException();
			}
		}
	}
}
