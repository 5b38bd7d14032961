/*
 * Sends watcher notifications when contracts, guard objects, devices and responsible persons are
 * created or deleted, when a device is registered automatically, and for contract attention
 * messages. The methods for newly created items also record the creation through FiscalHelper. The
 * watcher is either passed in by the caller or looked up through GuardFactory from the user's
 * watcher id. Each method catches and logs its own failures under one log name, so the exceptions
 * it catches never reach the caller.
 */
package smpo.server.toolbox.notification;

import java.sql.SQLException;
import java.util.StringJoiner;

import smpo.common.enums.NotificationType;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.Log;
import smpo.server.api.utils.FiscalHelper;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Contract;
import smpo.server.primitives.Device;

public class NotificationHelper {
    private static final String LOG_NAME = "rc-NotificationHelper";

    /**
     * The notification is sent before the FiscalHelper update, so if sending throws, the update is
     * skipped. Any exception is logged as an error.
     */
    public static void addNewContractNotification(IUser user, IWatcher watcher, IContract contract) {
        try {
            watcher.sendNotification(NotificationType.Info, "Зарегистрирован новый договор № " + contract.getNumber(),
                    "Создал: " + user.toString() + "<br>" +
                    "Клиент: " + contract.getCustomer().toString() + "</br>");
            FiscalHelper.updateContractCreated(user, contract);
        } catch ( Exception ex ){
            Log.log(LOG_NAME, "checkContractIsNew contrcatId " + contract.getId())
                    .error(ex, ex);
        }
    }

    /**
     * The watcher is looked up from the user's watcher id. A failed lookup is caught by the
     * general Exception handler, which also skips the fiscal update.
     */
    public static void addNewGuardObjectNotification(IUser user, IGuardObject guardObject) {
        try {
            GuardFactory.getInstance().getWatcher(user.getWatcherId()).sendNotification(
                    NotificationType.Info, "Зарегистрирован новый объект № " + guardObject.getNumber(),
                    "Создал: " + user.toString() + "<br>Информация: <br>" + guardObject.toString() + "<br>");
            FiscalHelper.updateGuardObjectCreated(user, guardObject);
        } catch ( Exception ex ){
            Log.log(LOG_NAME, "checkObjectIsNew guardObjectId " + guardObject.getId())
                    .error(ex, ex);
        }
    }

    /**
     * Only SQLException is caught here, so other exceptions, such as a ClassCastException when
     * device is not a Device, propagate to the caller. The cast is needed to reach getIdent for
     * the channel list.
     */
    public static void addNewDeviceNotification(IUser user, IWatcher watcher, IDevice device) {
        try {
            watcher.sendNotification(NotificationType.Info, "Зарегистрирован новый прибор № " + device.toString(),
                    "Создал: " + user.toString() + "<br>Каналы: <br>" + ((Device)device).getIdent() + "<br>");
            FiscalHelper.updateDeviceCreated(user, device);
        } catch (SQLException ex){
            Log.log(LOG_NAME, "checkDeviceIsNew debiveId " + device.getId())
                    .error(ex, ex);
        }
    }

    public static void addNewResponsibleNotification(IUser user, IResponsible responsible) {
        try {
            // Parts are joined with single spaces. StringJoiner appends the literal text "null"
            // for any name part that is null.
            StringJoiner responsibleName = new StringJoiner(" ")
                    .add("Зарегистрировано новое ответственное лицо")
                    .add(responsible.getLastName())
                    .add(responsible.getName())
                    .add(responsible.getSurname());
            GuardFactory.getInstance().getWatcher(user.getWatcherId()).sendNotification(
                    NotificationType.Info, responsibleName.toString(),
                    "Создал: " + user.toString() + "<br>Информация: <br>" + responsible.toString() + "<br>");
            FiscalHelper.updateResponsibleCreated(user, responsible);
        } catch ( Exception ex ){
            Log.log(LOG_NAME, "checkDeviceIsNew responsibleId " + responsible.getId())
                    .error(ex, ex);
        }
    }

    /**
     * The caller chooses the type and message. After sending, the same message is also stored as
     * an attention event for the contract through EventFactory. A SQLException from either step is
     * logged as a warning and not rethrown.
     */
    public static void sendContractNotification(IWatcher watcher, IContract contract,
                                                NotificationType type, String msg) {
        try {
            watcher.sendNotification(type, msg, "Договор: " + contract.toString() + "<br>");
            EventFactory.createAttentionContractMessage(contract, msg);
        } catch (SQLException ex){
            Log.log(LOG_NAME, "sendNotification watcher " + watcher.getId())
                    .warn(ex, ex);
        }
    }

    /**
     * Unlike the methods for created items, nothing is recorded through FiscalHelper here. A
     * watcher that cannot be found is logged with the user's watcher id.
     */
    public static void sendNotificationWhenDeleteContract(IUser user, IContract contract) {
        try {
            GuardFactory.getInstance().getWatcher(user.getWatcherId()).sendNotification(
                    NotificationType.Info, "Удален договор № " + contract.getNumber(),
                    "Удалил: " + user.toString() + "<br>Клиент: " + ((Contract)contract).getCustomer().toString());
        } catch (SQLException ex){
            Log.log(LOG_NAME, "deleteNotification contract " + contract.getId())
                    .warn(ex, ex);
        } catch (WatcherNotFoundException ex) {
            Log.log(LOG_NAME, "deleteNotification: watcher didn't found in db " + user.getWatcherId())
                    .warn(ex, ex);
        }
    }

    /**
     * Follows the same lookup and logging as the contract deletion, with the object's description
     * as the body.
     */
    public static void sendNotificationWhenDeleteGuardObject(IUser user, IGuardObject guardObject) {
        try {
            GuardFactory.getInstance().getWatcher(user.getWatcherId()).sendNotification(
                    NotificationType.Info, "Удален объект № " + guardObject.getNumber(),
                    "Удалил: " + user.toString() + "<br>Объект:<br>" + guardObject.toString());
        } catch (SQLException ex){
            Log.log(LOG_NAME, "send notification when delete guardObject " + guardObject.getId())
                    .warn(ex, ex);
        } catch (WatcherNotFoundException ex) {
            Log.log(LOG_NAME, "deleteNotification: watcher didn't found in db " + user.getWatcherId())
                    .warn(ex, ex);
        }
    }

    /**
     * Uses the Warning type and takes no user, because the registration is automatic. It only
     * sends the notification and records nothing through FiscalHelper.
     */
    public static void sendNotificationRegistratedDevice(IWatcher watcher, IDevice device) {
        try {
            watcher.sendNotification(NotificationType.Warning, "Автоматическая регистрация прибора " + device.getNumber(),
                    "Каналы: " + ((Device)device).getIdent() + "<br>");
        } catch (SQLException ex){
            Log.log(LOG_NAME, "send notification when the device was registered automatically " + device.getId())
                    .warn(ex, ex);
        }
    }
}
