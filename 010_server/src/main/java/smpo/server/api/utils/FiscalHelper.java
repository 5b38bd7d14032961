/*
 * Writes audit ("fiscal") records for web-side actions on contracts, responsibles, guard objects,
 * devices, images and plans. Each public method turns its entity into a short Russian label with a
 * get...Info helper. It then passes the label and the entity ID to a private writer for that kind
 * of action, which joins a "WEB:" prefix, the action word, the label, "ИН:" and the ID with single
 * spaces. Each writer builds a new Fiscal with the acting user and a log status, sets the
 * description and calls update, so one call normally stores one record. Image and plan labels also
 * look up the owning guard object through GuardFactory.
 */
package smpo.server.api.utils;

import java.sql.SQLException;
import java.util.List;
import java.util.StringJoiner;

import smpo.common.enums.LogStatus;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IObjectImage;
import smpo.common.interfaces.IObjectPlan;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IUser;
import smpo.common.toolbox.Log;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Fiscal;

/**
 * Holds no state; every member is static, so the public methods can be called independently and in
 * any order.
 */
public class FiscalHelper {
    public static void updateContractChanges(IUser architect, IContract contract, List<String> changes)
            throws SQLException {
        String contractInfo = getContractInfo(contract);

        // The change list is passed through untouched; the private writer decides how it is
        // rendered and what happens if storing it fails.
        updateFiscalChanges(architect, contract.getId(), changes, contractInfo.toString());
    }

    public static void updateResponsibleChanges(IUser architect, IResponsible responsible, List<String> changes)
            throws SQLException {
        String responsibleInfo = getResponsibleInfo(responsible);

        updateFiscalChanges(architect, responsible.getId(), changes, responsibleInfo.toString());
    }

    public static void updateGuardObjectChanges(IUser architect, IGuardObject object, List<String> changes)
            throws SQLException {
        String guardObjectInfo = getGuardObjectInfo(object);

        updateFiscalChanges(architect, object.getId(), changes, guardObjectInfo);
    }

    public static void updateDeviceChanges(IUser architect, IDevice device, List<String> changes) throws SQLException {
        String deviceInfo = getDeviceInfo(device);
        updateFiscalChanges(architect, device.getId(), changes, deviceInfo.toString());
    }

    public static void updateImageChanges(IUser architect, IObjectImage image, List<String> changes)
            throws SQLException {
        String imageInfo = getImageInfo(image, "изображения");
        updateFiscalChanges(architect, image.getId(), changes, imageInfo);
    }

    public static void updatePlanChanges(IUser architect, IObjectPlan plan, List<String> changes) throws SQLException {
        String planInfo = getPlanInfo(plan, "плана");
        updateFiscalChanges(architect, plan.getId(), changes, planInfo);
    }

    public static void updateContractDeletes(IUser architect, IContract contract) throws SQLException {
        String contractInfo = getContractInfo(contract);
        updateFiscalDeletes(architect, contract.getId(), contractInfo);
    }

    public static void updateResponsibleDeletes(IUser architect, IResponsible responsible) throws SQLException {
        String responsibleInfo = getResponsibleInfo(responsible);

        updateFiscalDeletes(architect, responsible.getId(), responsibleInfo);
    }

    public static void updateGuardObjectDeletes(IUser architect, IGuardObject object) throws SQLException {
        String guardObjectInfo = getGuardObjectInfo(object);
        updateFiscalDeletes(architect, object.getId(), guardObjectInfo);
    }

    public static void updateImageDeletes(IUser architect, IObjectImage image) throws SQLException {
        updateFiscalDeletes(architect, image.getId(), getImageInfo(image, "изображения"));
    }

    public static void updatePlanDeletes(IUser architect, IObjectPlan plan) throws SQLException {
        updateFiscalDeletes(architect, plan.getId(), getPlanInfo(plan, "плана"));
    }

    public static void updateDeviceDeletes(IUser architect, IDevice device) throws SQLException {
        updateFiscalDeletes(architect, device.getId(), getDeviceInfo(device));
    }

    public static void updateContractCreated(IUser architect, IContract contract) throws SQLException {
        updateFiscalForCreatedEntity(architect, contract.getId(), getContractInfo(contract).toString());
    }

    public static void updateDeviceCreated(IUser architect, IDevice device) throws SQLException {
        updateFiscalForCreatedEntity(architect, device.getId(), getDeviceInfo(device).toString());
    }

    public static void updateResponsibleCreated(IUser architect, IResponsible responsible) throws SQLException {
        updateFiscalForCreatedEntity(architect, responsible.getId(), getResponsibleInfo(responsible).toString());
    }

    public static void updateGuardObjectCreated(IUser architect, IGuardObject object) throws SQLException {
        updateFiscalForCreatedEntity(architect, object.getId(), getGuardObjectInfo(object));
    }

    public static void updateFiscalNewImage(IUser architect, IObjectImage image) throws SQLException {
        // New images and plans go through the "Добавление" writer with a "нового ..." label, while
        // contracts, devices, responsibles and guard objects use the separate creation writer.
        updateFiscalNew(architect, image.getId(), getImageInfo(image, "нового изображения"));
    }

    public static void updateFiscalNewPlan(IUser architect, IObjectPlan plan) throws SQLException {
        updateFiscalNew(architect, plan.getId(), getPlanInfo(plan, "нового плана"));
    }

    public static void updateFiscalCommand(IUser architect, IDevice device, String cmd, String parameter)
            throws SQLException {
        // Example: device number "17", cmd "reset", parameter null yields "WEB: Отправка команды
        // на прибор  17 : reset", with two spaces because the first piece already ends in one and
        // the joiner adds its own separator.
        StringJoiner description = new StringJoiner(" ")
                .add("WEB: Отправка команды на прибор ")
                .add(device.getNumber())
                .add(":")
                .add(cmd);

        // A null parameter is left out entirely; otherwise StringJoiner would append the literal
        // text "null".
        if (parameter != null) {
            description.add(parameter);
        }

        new Fiscal(LogStatus.Info, architect).setDescription(description.toString()).update();
    }

    /**
     * Shared by the new-image and new-plan paths; the label already names the entity, so this only
     * adds the action word and the ID.
     */
    private static void updateFiscalNew(IUser architect, Long objID, String obj) throws SQLException {
        StringJoiner description = new StringJoiner(" ")
                .add("WEB: Добавление")
                .add(obj)
                .add("ИН:")
                .add(String.valueOf(objID));
        // String.valueOf turns a null ID into the text "null" rather than throwing.
        new Fiscal(LogStatus.Info, architect).setDescription(description.toString()).update();
    }

    private static void updateFiscalForCreatedEntity(IUser architect, Long objID, String obj) throws SQLException {
        StringJoiner description = new StringJoiner(" ")
                .add("WEB: Создание нового")
                .add(obj)
                .add("ИН:")
                .add(String.valueOf(objID));

        new Fiscal(LogStatus.Info, architect).setDescription(description.toString()).update();
    }

    /**
     * The change list is rendered with List.toString, so changes ["a", "b"] appear as " Изменения
     * [a, b]" after the ID.
     */
    private static void updateFiscalChanges(IUser architect, Long objID, List<String> changes, String object)
            throws SQLException {
        StringJoiner description = new StringJoiner(" ")
                .add("WEB: Изменение данных")
                .add(object)
                .add("ИН:")
                .add(String.valueOf(objID));
        // If storing the full record throws SQLException, the error goes to the application log
        // and a second record is written. That record has the same prefix plus a fixed error note
        // but no change list. An SQLException from the second write propagates to the caller.
        try {
            new Fiscal(LogStatus.Info, architect)
                    .setDescription(description.toString() + " Изменения " + changes.toString()).update();
        } catch (SQLException ex) {
            Log.log("rc-ServletKrosV1", "failed update fiscal of message " + objID).error(ex, ex);

            // Mutating the joiner here is harmless because the first description string was
            // already produced from it.
            new Fiscal(LogStatus.Info, architect)
                    .setDescription(description.add("Ошибка вычисления произошедших изменений.").toString())
                    .update();
        }
    }

    private static void updateFiscalDeletes(IUser architect, Long objID, String obj)
            throws SQLException {
        StringJoiner description = new StringJoiner(" ")
                .add("WEB: Удаление")
                .add(obj)
                .add("ИН:")
                .add(String.valueOf(objID));
        // Deletions are the only records written at Alert level; creations, additions, changes and
        // commands all use Info.
        new Fiscal(LogStatus.Alert, architect).setDescription(description.toString()).update();
    }

    /**
     * Contracts and devices are labelled by their number, while responsibles and guard objects use
     * their toString output.
     */
    private static String getContractInfo(IContract contract) {
        return new StringJoiner(" ")
                .add("договора")
                .add(contract.getNumber())
                .toString();
    }

    private static String getResponsibleInfo(IResponsible responsible) {
        return new StringJoiner(" ")
                .add("ответственного лица")
                .add(responsible.toString())
                .toString();
    }

    private static String getGuardObjectInfo(IGuardObject object) {
        return new StringJoiner(" ")
                .add("объекта")
                .add(object.toString())
                .toString();
    }

    private static String getDeviceInfo(IDevice device) {
        return new StringJoiner(" ")
                .add("прибора")
                .add(device.getNumber())
                .toString();
    }

    /**
     * Example: name "изображения", image name "hall" and an owning object whose toString is "X"
     * give "изображения hall объект X". Unlike the plan label, this one includes the image's own
     * name.
     */
    private static String getImageInfo(IObjectImage image, String name) {
        return new StringJoiner(" ")
                .add(name)
                .add(image.getName())
                .add("объект")
                .add(getGuardObjectInfo(Long.valueOf(image.getObjectID())))
                .toString();
    }

    /**
     * Only the caller's word and the owning object identify the plan, so two plans of one object
     * get the same label and are told apart by the ID the writer appends.
     */
    private static String getPlanInfo(IObjectPlan plan, String name) {
        return new StringJoiner(" ")
                .add(name)
                .add("объект")
                .add(getGuardObjectInfo(Long.valueOf(plan.getObjectID())))
                .toString();
    }

    // Empty when the guard object cannot be found
    private static String getGuardObjectInfo(Long id) {
        // When the lookup throws ObjectNotFoundException nothing is added, so this returns "" and
        // the caller's label ends in "объект " with a trailing space.
        StringJoiner info = new StringJoiner(" ");

        try {
            // Each image or plan audit record triggers this extra lookup by ID. Only
            // ObjectNotFoundException is caught, so any other exception from the factory reaches
            // the caller before any record is written.
            IGuardObject guardObject = GuardFactory.getInstance().getObject(id);
            info.add(guardObject.toString());
        } catch (ObjectNotFoundException ex) {
            Log.log("rc-ServletKrosV1", "guardObject id: " + id).error(ex, ex);
        }

        return info.toString();
    }
}
