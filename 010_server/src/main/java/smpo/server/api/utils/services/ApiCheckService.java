/*
 * Validates incoming JSON edit requests for contracts, responsibles, devices, guard objects and
 * guard schedules before they are applied. A rejection is signalled by throwing
 * RequestErrorException with a user-facing message, or AccessDeniedException when a permission is
 * missing. Uniqueness checks look the new number or login up through GuardFactory and treat the
 * lookup's not-found exception as "free". A hit counts as a clash only when it belongs to a
 * different record than the one being edited. No state is kept, and success returns normally.
 */
package smpo.server.api.utils.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.StringJoiner;

import smpo.common.enums.UserAccess;
import smpo.common.exceptions.AccessDeniedException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.RequestErrorException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.Log;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.PassKey;

public class ApiCheckService {

  /**
   * A missing or empty contractNumber is rejected outright, and an unchanged number passes without
   * a lookup. Otherwise the number is searched within the old contract's watcher: not found means
   * free, and found under another id is a clash. A missing watcher is only logged, so the check
   * passes.
   */
  public static void checkContractNumber(IContract oldContract, JsonObject jsonObject)
      throws RequestErrorException {
    if (jsonObject.has("contractNumber") && !jsonObject
        .get("contractNumber").getAsString().isEmpty()) {
      String newContractNumber = jsonObject.get("contractNumber").getAsString();
      if (!newContractNumber.equals(oldContract.getNumber())) {
        try {
          IContract contract = GuardFactory.getInstance()
              .getWatcher(oldContract.getWatcherId())
              .getContract(newContractNumber);
          if (oldContract.getId() != contract.getId()) {
            throw new RequestErrorException(
                "Договор с номером " + newContractNumber + " уже существует");
          }
        } catch (ContractNotFoundException e) {
        } catch (WatcherNotFoundException ex) {
          Log.log("rc-ServletKrosV1", "checkContractNumber: not found watcher " + oldContract.getWatcherId()).warn(ex, ex);
        }
      }
    } else {
      throw new RequestErrorException("Введён некорректный номер договора");
    }
  }

  /**
   * Rejects the request when another non-deleted responsible already has the requested login, and
   * then again when GuardFactory finds a user with that login. Only the not-found outcome of the
   * user lookup lets validation continue into the pass-key checks.
   */
  public static void checkResponsible(Long responsibleId, JsonObject jsonObject) throws RequestErrorException {
    String newLogin = jsonObject.has("login") ? jsonObject.get("login").getAsString() : "";
    for (IResponsible responsible : GuardFactory.getInstance().getResponsibleList()) {
      if (!responsible.isDeleted() && responsible.getId() != responsibleId
          && jsonObject.has("login")) {
        newLogin = jsonObject.get("login").getAsString();
        if (responsible.getLogin().equals(newLogin)) {
          throw new RequestErrorException("Такой логин уже существует");
        }
      }
    }
    // The throw on the next line runs only when getUser returns, meaning a user already holds the
    // login; the catch is the success path.
    try {
      GuardFactory.getInstance().getUser(newLogin);
      throw new RequestErrorException("Такой логин уже существует");
    } catch (UserNotFoundException e) {
      checkPassKeys(jsonObject, responsibleId);
    }
  }

  /**
   * A number taken by another device is a clash unless the device being edited is a replacement,
   * in which case any match is accepted; an unknown number is free.
   */
  public static void checkDevice(IUser user, IWatcher watcher, IDevice oldDevice,
                         JsonObject jsonObject) throws RequestErrorException, AccessDeniedException {
    if (jsonObject.has("deviceNumber")) {
      try {
        String deviceNumber = jsonObject.get("deviceNumber").getAsString();
        IDevice device = watcher.getDevice(deviceNumber);
        if (!oldDevice.isReplacement() && device.getId() != oldDevice.getId()) {
          throw new RequestErrorException("Номер прибора " + deviceNumber + " уже занят");
        }
      } catch (DeviceNotFoundException e) {
      }
    }
    // Only changing the tech-run flag away from the device's current suspended state needs the
    // suspend permission; resending the same value needs none.
    if (jsonObject.has("isTechRun") && oldDevice.isSuspended() != jsonObject
        .get("isTechRun").getAsBoolean()) {
      if (!user.isPermitted(UserAccess.AСCESS_SUSPEND.getNumber())) {
        throw new AccessDeniedException();
      }
    }
  }

  /**
   * The number is trimmed and looked up in the requesting user's watcher, not the object's. A
   * match with another id is a clash and an unknown number is free; a missing watcher is logged
   * and ignored.
   */
  public static void checkObject(IUser user, IGuardObject guardObject, JsonObject jsonObject)
      throws RequestErrorException, AccessDeniedException {
    try {
      if (jsonObject.has("objectNumber")) {
        IWatcher watcher = GuardFactory.getInstance().getWatcher(user.getWatcherId());
        IGuardObject object = ((GuardObject)watcher
            .getObject(jsonObject.get("objectNumber").getAsString().trim()));
        if (object.getId() != guardObject.getId()) {
          throw new RequestErrorException(
              "Идентификационный номер объекта уже занят");
        }
      }
    } catch (ObjectNotFoundException e) {
    } catch (WatcherNotFoundException ex) {
      Log.log("rc-ServletKrosV1", "checkObjectNumber: watcher not found in DB " + user.getWatcherId()).error(ex, ex);
    }
    // As for devices, only a change of the tech-run flag relative to isBlocked requires the
    // suspend permission.
    if (jsonObject.has("isTechRun") && guardObject.isBlocked() != jsonObject.get("isTechRun").getAsBoolean()){
      if (!user.isPermitted(UserAccess.AСCESS_SUSPEND.getNumber())) {
        throw new AccessDeniedException();
      }
    }
  }

  /**
   * The getAsInt calls discard their values; they exist to throw when an entry is not an object or
   * lacks a numeric type, startTime or endTime. Every such exception, including the empty-array
   * one raised inside the try, is caught below and rethrown with the generic schedule-parameters
   * message.
   */
  public static void checkSchedule(JsonArray ja)  throws RequestErrorException {
    try {
      if (ja.isEmpty()) {
        throw new RequestErrorException("Некорректно задан график охраны");
      }
      for (JsonElement element : ja) {
        JsonObject jo = element.getAsJsonObject();
        jo.get("type").getAsInt();
        jo.get("startTime").getAsInt();
        jo.get("endTime").getAsInt();
      }
    } catch (Exception ex) {
      Log.log("rc-ServletKrosV1", "Ошибка данных в расписании охраны json:" + ja)
          .error(ex);
      throw new RequestErrorException(
          "Некорректно заданы параметры в расписании охраны");
    }
  }

  /**
   * Does nothing when passKeys is absent or not an array. Each entry must name a device and carry
   * a non-empty, all-digit value plus a title. For example, "12a" fails the digit test, while
   * "300" passes it but fails the 0–255 range.
   */
  private static void checkPassKeys(JsonObject jsonObject, Long responsibleId) throws RequestErrorException {
    if (jsonObject.has("passKeys") && jsonObject.get("passKeys").isJsonArray()) {
      JsonArray jsonArray = jsonObject.getAsJsonArray("passKeys");
      for (JsonElement element : jsonArray) {
        JsonObject passKeyObject = element.getAsJsonObject();
        if (!passKeyObject.has("deviceId") || passKeyObject.get("deviceId").isJsonNull() || passKeyObject.get("deviceId").getAsString().isEmpty()){
          throw new RequestErrorException("Не выбран прибор");
        }
        if (!passKeyObject.has("value") || passKeyObject.get("value").getAsString().isEmpty() || !passKeyObject.has("title")){
          throw new RequestErrorException("Не задан ключ");
        }
        if (!(passKeyObject.get("value").getAsString().matches("\\d+"))){
          throw new RequestErrorException("Ключ должен содержать только цифры");
        }
        int newPassKey = passKeyObject.get("value").getAsInt();
        if (newPassKey > 255 || newPassKey < 0) {
          throw new RequestErrorException("Ключ должен находиться в диапазоне от 0 до 255");
        }
        // Existing keys on the device are compared with the value's integer form, so an entry of
        // "007" clashes with a stored "7". Keys of deleted or unknown responsibles, and of the
        // responsible being edited, are ignored. An unknown device or an SQL error skips the
        // check, the latter with a log entry.
        try {
          IDevice device = GuardFactory.getInstance().getDevice(passKeyObject.get("deviceId").getAsLong());
          for (IPassKey passKey : PassKey.findByDeviceId(device.getId())) {
            try {
              IResponsible responsible = GuardFactory.getInstance().getResponsible(passKey.getResponsibleID());
              if (passKey.getKey().equals(String.valueOf(newPassKey)) && !responsible.isDeleted() && responsible.getId() != responsibleId) {
                StringJoiner joiner = new StringJoiner(" ");
                joiner.add("Указанный ключ").add(String.valueOf(newPassKey)).add("уже используется в ответственном лице").add(responsible.toString());
                throw new RequestErrorException(joiner.toString());
              }
            }catch (ResponsibleNotFoundException e) {
            }
          }
        } catch (DeviceNotFoundException e) {
        } catch (SQLException ex) {
          Log.log("rc-ServletKrosV1", "checkResponsible").error(ex, ex);
        }
      }
    }
  }
}
