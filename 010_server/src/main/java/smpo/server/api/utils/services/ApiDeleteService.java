/*
 * Handles delete requests for responsibles, contracts, devices and guard objects, writing the
 * outcome to the HTTP response rather than returning it. Each method checks its gates in the same
 * order: a non-null id and the matching edit permission, then loading the record through
 * GuardFactory, then requiring the record to belong to the user's watcher, then any
 * record-specific removal rule. Not-found and SQL exceptions propagate to the caller. Only when
 * every gate passes is the record removed, the fiscal records updated and OK sent. Each refusal is
 * logged as a warning and answered with sendNotAllowed and a user-facing message.
 */
package smpo.server.api.utils.services;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

import smpo.common.enums.UserAccess;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IUser;
import smpo.common.toolbox.Log;
import smpo.server.api.utils.APIHelper;
import smpo.server.api.utils.APIUtils;
import smpo.server.api.utils.FiscalHelper;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Contract;
import smpo.server.toolbox.notification.NotificationHelper;

public class ApiDeleteService {

  /**
   * Responsibles have no removal-allowed rule, so a permitted user of the same watcher deletes
   * unconditionally. Because the && short-circuits, a null id never reaches getResponsible; it
   * gets the same refusal as a missing permission.
   */
  public static void deleteResponsible(HttpServletResponse resp, IUser user, Long id)
      throws IOException, ResponsibleNotFoundException, SQLException {
    if (id != null && user.isPermitted(UserAccess.EDIT_RESPONSIBLES.getNumber())) {
      IResponsible responsible = GuardFactory.getInstance().getResponsible(id);
      if (responsible.getWatcherId() == user.getWatcherId()) {
        // A failure in removeResponsible propagates before the fiscal update or the OK response is
        // reached.
        GuardFactory.getInstance().removeResponsible(responsible);
        FiscalHelper.updateResponsibleDeletes(user, responsible);
        APIUtils.sendOK(resp, user);
      } else {
        Log.log("rc-ServletKrosV1", "not allowed to delete responsible " + id)
            .warn("Пользователь " + user.getWatcherId() + "пыталась " +
                "удалить отв.лицо " + responsible.getId() + " другой охранной организации " + responsible.getWatcherId());
        APIUtils.sendNotAllowed(resp,
            " Удалять ответственных лиц в базе данных может только сотрудник Охранной Организации");
      }
    } else {
      Log.log("rc-ServletKrosV1", "not allowed to delete responsible " + id).warn(
          APIHelper.getWarningText(user) + "на удаление отв.лица");
      APIUtils.sendNotAllowed(resp,
          "У Вас нет прав на удаление ответственного лица");
    }
  }

  /**
   * For a same-watcher contract, deletion further requires isRemoveAllowed. That method is reached
   * through the server Contract class, so the loaded contract must be that class. A successful
   * delete sends a deletion notification after the fiscal update and before OK.
   */
  public static void deleteContract(HttpServletResponse resp, IUser user, Long id)
      throws IOException, ContractNotFoundException, SQLException {
    if (id != null && user.isPermitted(UserAccess.EDIT_CONTRACTS.getNumber())) {
      IContract contract = GuardFactory.getInstance().getContract(id);
      // Ownership is checked before the removal rule, so a contract of another watcher gets the
      // ownership refusal even if it could otherwise be deleted.
      if (contract.getWatcherId() != user.getWatcherId()) {
        Log.log("rc-ServletKrosV1", "not allowed to delete contract " + id).warn(
            "Пользователь " + user.getWatcherId() + " пытался удалить договор " + id +
                " другой охранной организации " + contract.getWatcherId());
        APIUtils.sendNotAllowed(resp,
            "Удалять договоры может только сотрудник Охранной Организации");
      } else if (((Contract) contract).isRemoveAllowed()) {
        GuardFactory.getInstance().removeContract(contract);
        FiscalHelper.updateContractDeletes(user, contract);
        NotificationHelper.sendNotificationWhenDeleteContract(user, contract);
        APIUtils.sendOK(resp, user);
      } else {
        Log.log("rc-ServletKrosV1", "not allowed to delete contract " + id).warn(
            "Нельзя удалить договор, связанный со взятым под охрану объектом");
        APIUtils.sendNotAllowed(resp,
            "Нельзя удалить договор, связанный со взятым под охрану объектом");
      }
    } else {
      Log.log("rc-ServletKrosV1", "not allowed to delete contrcat " + id).warn(
          APIHelper.getWarningText(user) + "на удаление договора");
      APIUtils.sendNotAllowed(resp,
          "У Вас нет прав на удаление договора");
    }
  }

  /**
   * Devices need two extra conditions: isRemoveAllowed must hold, and the device must not be a
   * mobile device. A mobile device is refused here with a message pointing to the responsible
   * instead. No notification is sent for devices.
   */
  public static void deleteDevice(HttpServletResponse resp, IUser user, Long id) throws IOException, DeviceNotFoundException, SQLException {
    if (id != null && user.isPermitted(UserAccess.EDIT_DEVICES.getNumber())) {
      IDevice device = GuardFactory.getInstance().getDevice(id);
      if (device.getWatcherId() != user.getWatcherId()) {
        Log.log("rc-ServletKrosV1", "not allow to delete device " + id).warn(
            "Пользователь " + user.getWatcherId() + " пытался удалить прибор " + id +
                " другой охранной организации " + device.getWatcherId());
        APIUtils.sendNotAllowed(resp,
            "Удалять приборы может только сотрудник Охранной Организации");
      } else if (device.isRemoveAllowed()) {
        // The mobile check sits inside the removal-allowed branch, so a guarded mobile device gets
        // the "guarded" refusal, not the mobile one.
        if (!device.isMobileDevice()) {
          GuardFactory.getInstance().removeDevice(device);
          FiscalHelper.updateDeviceDeletes(user, device);
          APIUtils.sendOK(resp, user);
        } else {
          Log.log("rc-ServletKrosV1", "not allow to delete device " + id).warn(
              "Прибор - мобильное приложение можно удалить только из ответственного лица");
          APIUtils.sendNotAllowed(resp,
              "Прибор - мобильное приложение можно удалить только из ответственного лица");
        }
      } else {
        Log.log("rc-ServletKrosV1", "not allow to delete device " + id).warn(
            "Нельзя удалить взятый под охрану прибор");
        APIUtils.sendNotAllowed(resp,
            "Нельзя удалить взятый под охрану прибор");
      }
    } else {
      Log.log("rc-ServletKrosV1", "not allow to delete device " + id).warn(
          APIHelper.getWarningText(user) + "на удаление прибора");
      APIUtils.sendNotAllowed(resp,
          "У Вас нет прав на удаление прибора");
    }
  }

  /**
   * Uses the same gate order as deleteContract, but isRemoveAllowed comes directly from
   * IGuardObject without a cast. A successful delete sends a guard-object deletion notification
   * after the fiscal update and before OK.
   */
  public static void deleteObject(HttpServletResponse resp, IUser user, Long id)
      throws IOException, WatcherNotFoundException, ObjectNotFoundException, SQLException {
    if (id != null && user.isPermitted(UserAccess.EDIT_OBJECTS.getNumber())) {
      IGuardObject guardObject = GuardFactory.getInstance().getObject(id);
      if (guardObject.getWatcherId() != user.getWatcherId()) {
        Log.log("rc-ServletKrosV1", "not allowed to delete object " + id).warn(
            "Пользователь " + user.getWatcherId() + " пытался удалить объект " + id +
                " другой охранной организации " + guardObject.getWatcherId());
        APIUtils.sendNotAllowed(resp,
            "Удалять объекты может только сотрудник Охранной Организации");
      } else if (guardObject.isRemoveAllowed()) {
        GuardFactory.getInstance().removeObject(guardObject);
        FiscalHelper.updateGuardObjectDeletes(user, guardObject);
        NotificationHelper.sendNotificationWhenDeleteGuardObject(user, guardObject);
        APIUtils.sendOK(resp, user);
      } else {
        Log.log("rc-ServletKrosV1", "not allowed to delete object " + id).warn(
            "Нельзя удалить взятый под охрану объект");
        APIUtils.sendNotAllowed(resp,
            "Нельзя удалить взятый под охрану объект");
      }
    } else {
      Log.log("rc-ServletKrosV1", "not allowed to delete object " + id).warn(
          APIHelper.getWarningText(user) + "на удаление объекта");
      APIUtils.sendNotAllowed(resp,
          "У Вас нет прав на удаление объекта");
    }
  }
}
