/*
 * Serves POST requests of the API: route methods pick a branch from the path segments in params,
 * check the user's permission, and then either delegate to ApiUpdateService or handle the request
 * here. Device commands take the richest path: postCommands reads a JSON body with command and
 * parameter, maps the command to the Command enum, and executeCommand dispatches it to helpers
 * that send it to the Device through sendCommandNowait. The configurator flow depends on state
 * kept on the device itself (drop-config, configuring and configuring-complete flags): dropConfig
 * must run before getConfig so that getConfig takes its waiting branch. Sensor suspension and
 * address formalization or geocoding are handled locally and answer with JSON.
 */
package smpo.server.api.utils.services;

import com.google.gson.JsonObject;

import config_parser.converter.IniConverter;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smpo.common.enums.Command;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.UserAccess;
import smpo.common.exceptions.CommandDoesNotAcceptedException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.google.geocoder.GeocoderRequest;
import smpo.common.google.geocoder.GeocoderService;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IUser;
import smpo.common.primitives.Address;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.primitives.Location;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.api.utils.APIHelper;
import smpo.server.api.utils.APIUtils;
import smpo.server.api.utils.FiscalHelper;
import smpo.server.api.utils.cards.CardsHelper;
import smpo.server.api.utils.kros.AddressDTO;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Device;
import smpo.server.primitives.Sensor;
import smpo.server.toolbox.HttpHelper;

public class ApiPostService {
	/**
	 * Tag passed to Log.log for every log entry written by this class.
	 */
	private static final String MODULE_NAME = "rc-ServletKrosV1";

	public static void postContracts(HttpServletResponse resp, HttpServletRequest req, IUser user, List<String> params, Long id) throws Exception{
		// A missing request or id answers 400 before any permission check; user is dereferenced
		// without a null check, so callers must always pass one.
		if(req != null && id != null) {
			if(user.isPermitted(UserAccess.EDIT_CONTRACTS.getNumber())) {
				ApiUpdateService.updateContract(req, resp, user, id);
			}
			else {
				Log.log(MODULE_NAME, "not allowed to update \u0441ontract: " + id).warn(APIHelper.getWarningText(user) + "для внесения изменений в карточку договоры.");
				APIUtils.sendNotAllowed(resp, "У Вас нет прав для внесения изменений в договор");
			}
		}
		else
			APIUtils.sendBadRequest(resp);
	}

	public static void postObjects(HttpServletRequest req, HttpServletResponse resp, IUser user, List<String> params, Long id) throws Exception {
		if (req != null) {
			// The map branch needs no id and no permission: it only geocodes the address in the
			// body.
			if (params.contains("map")) {
				sendMapObject(req, resp);
			}
			else {
				// A null id also falls into the not-allowed branch, so it answers as a permission
				// failure rather than a bad request.
				if(user.isPermitted(UserAccess.EDIT_OBJECTS.getNumber()) && id != null) {
					ApiUpdateService.updateObject(req, resp, user, id);
				}
				else {
					Log.log(MODULE_NAME, "not allowed to update object: " + id).warn(APIHelper.getWarningText(user)  + "для внесения изменений в карточку объекты");
					APIUtils.sendNotAllowed(resp, "У Вас нет прав для внесения изменений в карточку объект");
				}
			}
		} else
			APIUtils.sendBadRequest(resp);
	}

	public static void postResponsibles(HttpServletRequest req, HttpServletResponse resp, IUser user, List<String> params, Long id) throws Exception {
		if(req != null) {
			// Both segments must be present for the device list built from the request body, which
			// is returned with 201 and no permission check; a request with only one of them goes
			// on to the update branch.
			if(params.contains("objects") && params.contains("devices"))
				HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeDevices(req).toString(), HttpServletResponse.SC_CREATED);
			else if(user.isPermitted(UserAccess.EDIT_RESPONSIBLES.getNumber()) && id != null) {
				ApiUpdateService.updateResponsible(req, resp, user, id);
			}
			else {
				Log.log(MODULE_NAME, "not allowed to update responsible: " + id).warn(APIHelper.getWarningText(user) + "для внесения изменений в карточку отв.лицо");
				APIUtils.sendNotAllowed(resp, "У Вас нет прав для внесения изменений в карточку ответственного лица");
			}
		}
		else
			APIUtils.sendBadRequest(resp);
	}

	public static void postDevices(HttpServletRequest req, HttpServletResponse resp, IUser user, List<String> params, Long id) throws Exception {
		if(req != null && id != null) {
			// The order of checks matters: commands wins over suspend, and neither branch checks a
			// permission here; arm and disarm are checked later in makeArmDisarm.
			if(params.contains("commands"))
				postCommands(req, resp, user, id);
			else if(params.contains("suspend")) {
				if(params.contains("sensors")) {
					if(user.isPermitted(UserAccess.AСCESS_SUSPEND.getNumber())) {
						setSensorSuspended(req, resp, user, id);
					}
					else {
						Log.log(MODULE_NAME, "not allowed to set suspended sensor " + id).warn(APIHelper.getWarningText(user)  + "на постановку на прогон");
						APIUtils.sendNotAllowed(resp, "У Вас нет прав на поставку зоны на прогон");
					}
				}
				else if(params.contains("extenders")) {
					// Extender suspension goes to ApiUpdateService without the suspend permission
					// check that sensors get.
					ApiUpdateService.updateExtenderStatus(req, resp, user, id);
				}
				else
					APIUtils.sendBadRequest(resp);
			}
			else if(user.isPermitted(UserAccess.EDIT_DEVICES.getNumber())) {
				ApiUpdateService.updateDevice(req, resp, user, id);
			}
			else {
				Log.log(MODULE_NAME, "not allowed to update device: " + id).warn(APIHelper.getWarningText(user)  + "для внесения изменений в карточку приборы");
				APIUtils.sendNotAllowed(resp, "У Вас нет прав для внесения изменений в прибор");
			}
		} 
		else 
			APIUtils.sendBadRequest(resp);
	}
	
	public static void postFormalize(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			JsonObject object = APIUtils.getAsJsonObject(req);
			
			Address address = new Address();
			new AddressDTO(address).fromJson(object);
			// An empty parsed address is turned into an exception so that it shares the catch
			// branch below and answers 404.
			if(address.isEmpty())
				throw new Exception();
			
			address.formalize();
			
			HttpHelper.sendJsonWithReadyData(resp, new AddressDTO(address).toJson().toString(), HttpServletResponse.SC_CREATED);
		} catch (Exception e) {
			Log.log(MODULE_NAME, "postFormalize").error(e, e);
			HttpHelper.sendError(resp, "Не удалось формализовать адрес", HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private static void postCommands(HttpServletRequest req, HttpServletResponse resp, IUser user, Long id) throws DeviceNotFoundException, IOException, WatcherNotFoundException, InterruptedException, SQLException {
		try {
			// DeviceNotFoundException is not caught here and goes up to the caller; only
			// CommandDoesNotAcceptedException is turned into a response below.
			IDevice device = GuardFactory.getInstance().getDevice(id);
			JsonObject object = APIUtils.getAsJsonObject(req);
			String cmd = getCommand(object);
			String parameter = getParam(object);
			// The command name is matched against the enum names ignoring case, so "arm" gives
			// Arm. An empty or unknown name stays Raw, and the original text in cmd then picks the
			// raw action in executeCommand.
			Command command = Command.Raw;
			for (Command c : Command.values()) {
				if (c.name().equalsIgnoreCase(cmd)) {
					command = c;
					break;
				}
			}
			executeCommand(req, resp, user, device, command, cmd, parameter);
			// Runs after the response has been written by executeCommand, so a database error here
			// is only logged and cannot change the answer.
			try {
				FiscalHelper.updateFiscalCommand(user, device, cmd, parameter);
			} catch (SQLException e) {
				Log.log(MODULE_NAME, "Ошибка при отправки команды на прибор  sendCommand:" + cmd).error(e, e);

			}
		} catch (CommandDoesNotAcceptedException e) {
			Log.log(MODULE_NAME, "postObjects").warn(e, e);
			HttpHelper.sendError(resp, "Команда не принята", HttpServletResponse.SC_NOT_FOUND);
		}
	}
	private static void setSensorSuspended(HttpServletRequest req, HttpServletResponse resp, IUser user, Long deviceId) throws IOException, SQLException {
		try {
			// When isSuspend is absent the sensor is set to not blocked, so a body with only
			// sensorId lifts the suspension.
			boolean suspended = false;
			JsonObject object = APIUtils.getAsJsonObject(req);
			if(object.has("sensorId") && !object.get("sensorId").isJsonNull()) {
				if(object.has("isSuspend"))
					suspended = object.get("isSuspend").getAsBoolean();
				IDevice device = GuardFactory.getInstance().getDevice(deviceId);
				ISensor sensor = device.getSensorByID(object.get("sensorId").getAsLong());
				sensor.setBlocked(suspended);
				((Sensor)sensor).update();
				// The device is broadcast first, then each object it belongs to, since the sensor
				// state is shown on both.
				BroadcastFactory.getInstance().broadcast(device);
				// The raw Set cast lets the returned set be iterated as object ids of type Long.
				for(Long objectId : (Set<Long>) (Set) device.getObjects()) {
					BroadcastFactory.getInstance().broadcast(GuardFactory.getInstance().getObject(objectId));
				}
				APIUtils.sendOK(resp, user);
			}
			else
				APIUtils.sendBadRequest(resp);
			
		} catch (ObjectNotFoundException | DeviceNotFoundException | SensorNotFoundException e) {
			Log.log(MODULE_NAME, "failed to set suspended sensor of device " + deviceId).error(e, e);
			HttpHelper.sendError(resp, "Ошибка постановки на прогон", HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private static void sendMapObject(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		try {
			JsonObject object = APIUtils.getAsJsonObject(req);
			// The parsed DTO is turned into one address string; if it is empty the geocoder is not
			// called and the answer is 400.
			String string = new AddressDTO(new Address()).fromJson(object).toString();

			if (!string.isEmpty())
				HttpHelper.sendJsonWithReadyData(resp, HttpHelper.makeLocation(findLocationByAddress(string)).toString(), HttpServletResponse.SC_CREATED);
			else
				HttpHelper.sendError(resp, "Координаты не найдены", HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			Log.log(MODULE_NAME, "sendMapObject").error(e, e);
			HttpHelper.sendError(resp, "Не удалось найти координаты по указанному адресу", HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	private static Location findLocationByAddress(String addess) throws Exception {
		// Builds a geocoder request from the address string and returns the location from its
		// result; errors reach sendMapObject's catch.
		return new GeocoderService(new GeocoderRequest().address(addess)).request().getLocation();
	}
	
	/**
	 * Исполнение команды постановки/снятия
	 */
	private static void makeArmDisarm(HttpServletResponse resp,IUser user, Command command, IDevice device) throws IOException, CommandDoesNotAcceptedException {
		// Arm needs either the combined arm/disarm right or the arm right; Disarm needs the
		// combined right or the disarm right. Any other command skips both checks.
		if (!user.isPermitted(UserAccess.AСCESS_ARM_DISARM.getNumber()) && !user.isPermitted(UserAccess.AСCESS_ARM.getNumber()) && command == Command.Arm) {
			Log.log(MODULE_NAME, "not allowed to send command ARM/DIARM  to device " + device.getId()).warn(APIHelper.getWarningText(user) + "к командам взятия");
			HttpHelper.sendError(resp, "Нет доступа к командам взятия", HttpServletResponse.SC_FORBIDDEN);
		} else if (!user.isPermitted(UserAccess.AСCESS_ARM_DISARM.getNumber()) && !user.isPermitted(UserAccess.AСCESS_DISARM.getNumber()) && command == Command.Disarm) {
			Log.log(MODULE_NAME, "not allowed to send command ARM/DIARM  to device " + device.getId()).warn(APIHelper.getWarningText(user) + "к командам снятия");
			HttpHelper.sendError(resp, "Нет доступа к командам снятия", HttpServletResponse.SC_FORBIDDEN);
		} else {
			boolean isGuard = command == Command.Arm || command == Command.Disarm;
			// With safe arming each section parameter becomes index plus ",safe", for example
			// section 3 gives "3,safe"; otherwise it is just "3".
			String suffix = isGuard && device.isSafeArm() ? ",safe" : "";
			boolean err = false;
			String message = "Ошибка выполнения команды";
			for (ISection s : device.getSections()) {
				// A control section stops the loop with its own message, but sections met before
				// it may already have been sent a command.
				if (isGuard && s.isControl()) {
					message = "Попытка взятия/снятия раздела содержащего управляющий шлейф";
					err = true;
					break;
				} else if (command == Command.Arm && s.getGuardStatus() != GuardStatus.Guard || command == Command.Disarm && s.getGuardStatus() == GuardStatus.Guard)
						if (!((Device) device).sendCommandNowait(new CommandDescriptor(command, "" + s.getIndex() + suffix, user))) {
							err = true;
							break;
						}
			}
			if (!err)
				APIUtils.sendOK(resp, user);
			else 
				HttpHelper.sendError(resp, message, HttpServletResponse.SC_FORBIDDEN);
		}
	}
	
	private static void getConfig(HttpServletResponse resp, IUser user, Command command, String parameter, IDevice device) throws IOException, CommandDoesNotAcceptedException,	InterruptedException {
		if (command == Command.GetConfig) {
			sendCommandToDevice(resp, command, device, null, user);
		} else if (command == Command.Raw && device.isDropConfig()) {
			if (!((Device) device).isConfiguringComplete()) {
				((Device) device).setConfiguringEnable(true);
				((Device) device).setConfiguringStarted(true);
				((Device) device).sendCommandNowait(new CommandDescriptor(Command.GetConfig, parameter, user));
				Timestamp date = AtomTime.currentTime();
				// Polls once a second for up to 15 * 60 * 1000 = 900000 ms, holding the request
				// thread; OK is sent after completion or after the timeout alike.
				while (AtomTime.currentTime().getTime() < date.getTime() + 15 * 60 * 1000 && !((Device) device).isConfiguringComplete())
					Thread.sleep(1000);
				APIUtils.sendOK(resp, user);
			} else {
				// Configuration was already complete, so the drop flag is cleared and nothing is
				// sent to the device.
				device.setDropConfig(false);
				APIUtils.sendOK(resp, user);
			}
		}
	}

	
	private static void getLog(HttpServletResponse resp,IUser user, Command command, String parameter, IDevice device) throws IOException {
		if (parameter != null && !parameter.isEmpty()) {
			try {
				// The parameter must match this pattern and is read in the server's default time
				// zone; the parsed milliseconds are sent as the command value.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date date = dateFormat.parse(parameter);
				long time = date.getTime();
				((Device) device).getLogs().clear();
				sendCommandToDevice(resp, command, device, time, user);
			} catch (CommandDoesNotAcceptedException | ParseException e) {
				Log.log(MODULE_NAME, "failled to get log from device " + device.getId()).error(e, e);
				HttpHelper.sendError(resp, "Ошибка при получении лога прибора", HttpServletResponse.SC_NOT_FOUND);
			}
		} else
			APIUtils.sendBadRequest(resp);
	}

	/**
	 * Sends GetLog with no value, then resets the cached logs, the count (to -1) and the loaded
	 * flag, and answers with a JSON message in the user's time zone.
	 */
	private static void stopLog(HttpServletResponse resp, IUser user, IDevice device) throws CommandDoesNotAcceptedException, WatcherNotFoundException {
		((Device) device).sendCommandNowait(new CommandDescriptor(Command.GetLog, null));
		((Device) device).getLogs().clear();
		((Device) device).setLogsAmount(-1);
		((Device) device).setLogsLoaded(false);
		HttpHelper.sendJson(resp, Toolbox.createJsonPacket(user.getTimeZone(), "Выгрузка логов остановлена успешно"));
		
	}
	
	private static void sendCommandToDevice(HttpServletResponse resp, Command command, IDevice device, Object value, IUser user) throws CommandDoesNotAcceptedException, IOException {
		// The suffix is always empty here, so the descriptor gets the value as text; a null value
		// becomes the text "null" by string concatenation.
		String suffix = "";
		if (((Device) device).sendCommandNowait(new CommandDescriptor(command, value + suffix, user)))
			APIUtils.sendOK(resp, user);
		else
			HttpHelper.sendError(resp, "Ошибка выполнения команды", HttpServletResponse.SC_BAD_REQUEST);
	}
	
	/**
	 * Writes a response only when the device is busy; on success the caller must answer, which the
	 * configurator flow does through getConfig.
	 */
	private static void dropConfig(HttpServletResponse resp, IDevice device) throws SQLException, IOException {
		if (!device.isConfiguring()) {
			// The cached configuration and guard status time are reset (to epoch 0) only when the
			// last configuration did not complete, so a finished one is kept.
			if (!((Device) device).isConfiguringComplete()) {
				device.getConfigMap().clear();
				device.setGuardStatusTime(new Timestamp(0));
			}
			// The drop flag is saved with update(), and getConfig then reads it to choose its
			// waiting branch.
			device.setDropConfig(true);
			((Device) device).update();
		} else {
			HttpHelper.sendError(resp, "Прибор занят. Повторите запуск конфигуратора позже.", HttpServletResponse.SC_FORBIDDEN);
			Log.log(MODULE_NAME, "forbidden to drop config of device " + device.getId()).warn("Прибор занят");
		}
	}
	
	/**
	 * Returns null when the field is absent or empty, so callers must accept a null parameter.
	 */
	private static String getParam(JsonObject json) {
		String parameter = null;
		if (json.has("parameter") && !json.get("parameter").getAsString().isEmpty())
			parameter = json.get("parameter").getAsString();
		return parameter;
	}
	
	/**
	 * Returns an empty string rather than null, which maps to Raw and then to the default raw
	 * action.
	 */
	private static String getCommand(JsonObject json) {
		String cmd = "";
		if (json.has("command") && !json.get("command").getAsString().isEmpty())
			cmd = json.get("command").getAsString();
		return cmd;
	}
	
	private static void executeCommand(HttpServletRequest req, HttpServletResponse resp, IUser user, IDevice device,
			Command command, String cmd, String parameter) throws IOException, CommandDoesNotAcceptedException, InterruptedException, WatcherNotFoundException, SQLException {
		switch (command) {
		case Arm:
		case Disarm:
			makeArmDisarm(resp, user, command, device);
			break;
		case GetConfig:
			getConfig(resp, user, command, parameter, device);
			break;
		case GetCondition:
			sendCommandToDevice(resp, command, device, parameter, user);
			break;
		case GetPing:
			sendCommandToDevice(resp, command, device, parameter, user);
			break;
		case GetLog:
			getLog(resp, user, command, parameter, device);
			break;
		case Raw:
			switch (cmd) {
			case "configurator":
				// The configurator needs a device that is online and not in learn mode; each
				// failure answers 403.
				if (device.isOnline()) {
					if (!device.isLearnMode()) {
						// busy is read before dropConfig so that, when dropConfig has already
						// answered 403, getConfig is not run to write a second response.
						boolean busy = device.isConfiguring();
						dropConfig(resp, device);
						if (!busy)
							getConfig(resp, user, command, parameter, device);
					} else {
						HttpHelper.sendError(resp, "Подключён локальный конфигуратор", HttpServletResponse.SC_FORBIDDEN);
					}
				} else {
					HttpHelper.sendError(resp, "Нет связи с прибором", 403);
				}
				break;
			case "downloadLog":
				HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeLogs(device).toString());
				break;
			case "stopLog":
				stopLog(resp, user, device);
				break;
			case "exportConfigurator":
				HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeConfiguration(device).toString());
				break;
			case "export":
				// The configuration map is written as INI text, encoded as windows-1251 and sent
				// as a file whose name comes from the export request parameter.
				String ini = IniConverter.toIni(device.getConfigMap());
				HttpHelper.uploadXML(req, resp, ini.getBytes("windows-1251"),
						req.getParameter("export"), "windows-1251");
				break;
			default:
				// Any other raw text is sent as a Raw command with the parameter as its value.
				sendCommandToDevice(resp, command, device, parameter, user);
				break;
			}
		default:
			break;
		}
	}
}
