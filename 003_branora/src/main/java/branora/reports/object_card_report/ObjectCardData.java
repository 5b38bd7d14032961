/*
 * Builds the rows of the object card report table and the image elements that follow it, all from
 * one ObjectCardReportParams. createTable walks the selected fields in order, and getObjectInfo
 * maps each field to one text value. Most values are read straight from the guard object, while
 * devices, categories, object type and contract are resolved through the lookup maps and contract
 * held in the same params object. Responsible persons are formatted into multi-line blocks.
 * createImageElement and createPlanElement wrap picture bytes for the report structure.
 */
package branora.reports.object_card_report;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import smpo.common.enums.ContractStatus;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.IResponsible;
import smpo.common.primitives.Location;
import smpo.common.prototypes.CategoryPrototype;
import smpo.common.prototypes.GuardObjectPrototype;

import branora.Table;
import branora.TableCell;
import branora.structure.ImageElement;
import branora.util.DateTimeFormatUtil;

/**
 * Формирование данных отчета по карточке объекта
 */
public class ObjectCardData {


    /**
     * Each selected field gives one two-cell row of caption and value, in the order of the
     * selected array, so a duplicated field gives a duplicated row and an empty array leaves only
     * the header.
     */
    public static Table createTable(ObjectCardReportParams objectCardReportParams) {
        String[] header = new String[]{"Поле", "Значение"};
        ArrayList<TableCell[]> data = new ArrayList<>();
        ObjectCardField[] selectedFields = objectCardReportParams.getSelectedFields();
        for (ObjectCardField field : selectedFields) {
            data.add(createObjectInfoLine(field, objectCardReportParams));
        }
        TableCell[][] tableCells = data.toArray(new TableCell[0][]);
        Table table = new Table(header, tableCells, "");
        return table;
    }


    /**
     * The first cell uses the field's header value, which may contain line breaks, rather than its
     * title.
     */
    private static TableCell[] createObjectInfoLine(ObjectCardField objectCardField, ObjectCardReportParams objectCardReportParams) {
        return new TableCell[]{
                new TableCell(objectCardField.getHeaderValue()),
                new TableCell(getObjectInfo(objectCardField, objectCardReportParams))
        };
    }

    /**
     * Each device id of the guard object is looked up in the device map; ids that are absent or
     * mapped to null are skipped, and each remaining device becomes a "number description" line
     * joined by newlines, in the set's iteration order. Any exception, such as a missing guard
     * object or device set, yields an empty string instead of failing the whole report.
     */
    private static String getDevicesInfo(ObjectCardReportParams objectCardReportParams) {

        try {
            GuardObjectPrototype guardObject = objectCardReportParams.getGuardObject();
            Map<Long, IDevice> deviceMap = objectCardReportParams.getDeviceMap();

            Set<Long> deviceIdList = guardObject.getDeviceList();

            return deviceIdList.stream()
                    .filter(deviceId -> deviceMap.containsKey(deviceId))
                    .map(deviceId -> deviceMap.getOrDefault(deviceId, null))
                    .filter(device -> device != null)
                    .map(device -> device.getNumber() + " " + device.getDescription())
                    .collect(Collectors.joining("\n"));

        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Works like the device lookup, but joins category names with a bare comma and no space, e.g.
     * "A,B"; unknown ids are dropped and any exception yields "".
     */
    private static String getObjectCategories(ObjectCardReportParams objectCardReportParams) {
        try {
            GuardObjectPrototype guardObject = objectCardReportParams.getGuardObject();
            Map<Long, CategoryPrototype> categoriesMap = objectCardReportParams.getCategoriesMap();

            Set<Long> categories = guardObject.getCategories();
            return categories.stream()
                    .filter(categoryId -> categoriesMap.containsKey(categoryId))
                    .map(categoryId -> categoriesMap.getOrDefault(categoryId, null))
                    .filter(category -> category != null)
                    .map(category -> category.getName())
                    .collect(Collectors.joining(","));

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * An object type id that is missing from the type map gives an empty string; unlike the device
     * and category lookups, this method has no exception guard.
     */
    private static String getObjectType(ObjectCardReportParams objectCardReportParams) {
        GuardObjectPrototype guardObject = objectCardReportParams.getGuardObject();
        Map<Long, IObjectType> objectsTypeMap = objectCardReportParams.getObjectsTypeMap();
        long typeID = guardObject.getTypeID();
        if (objectsTypeMap.containsKey(typeID)) {
            return objectsTypeMap.get(typeID).getDescription();
        } else {
            return "";
        }
    }

    /**
     * Null maps to "", the three known statuses map to Russian labels, and any other constant
     * falls through the switch to "Неизвестно".
     */
    public static String getContractStatusText(ContractStatus contractStatus) {

        if (contractStatus == null) return "";

        switch (contractStatus) {
            case Pause:
                return "Приостановлен";
            case Active:
                return "Активен";
            case Closed:
                return "Закрыт";
        }
        return "Неизвестно";
    }

    /**
     * The status is given a " - " prefix only when non-empty, so the text for id "A-1" with both
     * dates and "Активен" is "A-1  (с <start>  по <end>)  - Активен", with the dates coming from
     * DateTimeFormatUtil.dateOnlyFormat. With an empty status a trailing space remains. When
     * neither date is set, only the id is returned and the status is not shown.
     */
    private static String getContractDaysInfo(java.sql.Timestamp contractStartTime, java.sql.Timestamp contractEndTime, String contractId, String status) {
        boolean hasStart = contractStartTime != null;
        boolean hasEnd = contractEndTime != null;
        if (!status.isEmpty()) {
            status = " - " + status;
        }
        if (hasStart && hasEnd) {
            String startContract = DateTimeFormatUtil.dateOnlyFormat(contractStartTime);
            String endContract = DateTimeFormatUtil.dateOnlyFormat(contractEndTime);
            return String.format("%s  (с %s  по %s) %s", contractId, startContract, endContract, status);
        } else if (hasStart) {
            String startContract = DateTimeFormatUtil.dateOnlyFormat(contractStartTime);
            return String.format("%s  (с %s) %s", contractId, startContract, status);
        } else if (hasEnd) {
            String endContract = DateTimeFormatUtil.dateOnlyFormat(contractEndTime);
            return String.format("%s  (по %s) %s", contractId, endContract, status);


        } else {
            return contractId;
        }
    }

    /**
     * A loaded contract takes precedence, and its own number, dates and status are used; only
     * without one does the plain contract number string stored on the guard object appear.
     */
    private static String getConractInfo(ObjectCardReportParams objectCardReportParams) {
        GuardObjectPrototype guardObject = objectCardReportParams.getGuardObject();
        String contractNumber = guardObject.getnContract();
        IContract contract = objectCardReportParams.getContract();
        if (contract != null) {
            String status = getContractStatusText(contract.getStatus());
            return getContractDaysInfo(contract.getDateStart(), contract.getDateEnd(), contract.getNumber(), status);
        } else {
            return contractNumber;
        }
    }


    /**
     * Every field currently declared in ObjectCardField has a case here; the default branch
     * returns "" for any field added later without one.
     */
    private static String getObjectInfo(ObjectCardField objectCardField, ObjectCardReportParams objectCardReportParams) {
        GuardObjectPrototype guardObject = objectCardReportParams.getGuardObject();
        switch (objectCardField) {
            case ADDRESS:
                return guardObject.getAddress().toString();
            case UIN:
                return guardObject.getNumber();
            case DESCRIPTION:
                return guardObject.getDescription();
            case NAME:
                return guardObject.getName();
            case CUSTOM_NAME:
                return guardObject.getCustomName();
            case POLICE:
                return guardObject.getPolice();
            case SECURE_ROOMS:
                return guardObject.getRooms();
            case DEVICES:
                return getDevicesInfo(objectCardReportParams);
            case COMMENTS:
                return guardObject.getRemark();
            case DISLOCATION:
                return guardObject.getDislocation();
            case ENTRANCE:
                return guardObject.getEntrance();
            case CATEGORY:
                return getObjectCategories(objectCardReportParams);
            case DEFENSLESS:
                return guardObject.getDefenseless();
            case COORD: {
                Location location = guardObject.getLocation();
                if (location != null && !location.isEmpty()) {
                    // Colons in the location text become ", ", so "55.7:37.6" becomes "55.7,
                    // 37.6"; a null or empty location gives "".
                    return location.toString().replace(":", ", ");
                } else {
                    return "";
                }
            }
            case LOCATION:
                return guardObject.getXlocation();
            case ENTRANCE_CODE:
                return guardObject.getEntCode();
            case PATHS:
                return guardObject.getRoute();
            case TYPE:
                return getObjectType(objectCardReportParams);
            case PHONE:
                // Square brackets are stripped from the phone list text, so "[111, 222]" is shown
                // as "111, 222".
                return guardObject.getPhonesList().replace("[", "").replace("]", "");
            case GUARD_CONTRACT_INFO:
                return getConractInfo(objectCardReportParams);
            case RESPONSIBLES:
                return getResponsiblesInfo(objectCardReportParams);
            default:
                return "";
        }
    }

    /**
     * Each responsible person becomes one block from getResponsibleInfo, and the blocks are joined
     * by newlines.
     */
    public static String getFullPersonList(IGuardObject guardObject) {

        return guardObject.getResponsibles().stream()
                .map(ObjectCardData::getResponsibleInfo)
                .collect(Collectors.joining("\n"));
    }

    /**
     * Only plain spaces are removed before the emptiness check, so a string of tabs or line breaks
     * counts as not blank.
     */
    private static boolean isNotBlank(String s) {
        return (s != null &&
                !s.isEmpty() &&
                !s.replace(" ", "").isEmpty());
    }


    /**
     * The block starts with the full name, falling back to the title when the three name parts
     * leave only spaces, e.g. "" + " " + "" + " " + "". Then come the phones, the address and a
     * "Ключи:" list, each only if non-empty, and ",  " is always appended. For example: "Иванов
     * Иван Петрович\nтелефоны: 111,222\nКлючи:\nK1,  ".
     */
    public static String getResponsibleInfo(IResponsible responsible) {
        String fullInfo = "";
        String lastName = responsible.getLastName();
        String surname = responsible.getSurname();
        String name = responsible.getName();

        String fullName = lastName + " " + name + " " + surname;

        if (!isNotBlank(fullName)) {
            fullName = responsible.getTitle();
        }

        fullInfo += fullName;
        fullInfo += "\n";

        String passKeyInfo = responsible.getPassKeys().stream()
                .map(passKey -> passKey.getKey())
                .collect(Collectors.joining("\n"));

        String phones = responsible.getPhones().stream()
                .map(phone -> phone.getPhone())
                .collect(Collectors.joining(","));
        if (isNotBlank(phones)) {
            fullInfo += "телефоны: " + phones + "\n";
        }

        String address = responsible.getAddress().toString();

        if (isNotBlank(address)) {
            fullInfo += "адрес: " + address + "\n";
        }

        if (passKeyInfo.length() != 0) {
            fullInfo += "Ключи:\n" + passKeyInfo;
        }

        return fullInfo + ",  ";
    }

    private static String getResponsiblesInfo(ObjectCardReportParams objectCardReportParams) {
        GuardObjectPrototype guardObject = objectCardReportParams.getGuardObject();

        return getFullPersonList(guardObject);
    }


    /**
     * The stored image index is raised by one, so index 0 becomes 1; the bytes and extension are
     * passed through unchanged.
     */
    public static ImageElement createImageElement(ObjectImageInfo imageInfo) {
        String description = imageInfo.getDescription();
        int imageIndex = imageInfo.getImageIndex() + 1;
        byte[] imageData = imageInfo.getImageData();
        String extension = imageInfo.getExtension();

        return new ImageElement(description, 0, imageIndex, imageData, extension);
    }

    /**
     * The buffer's whole backing array is passed, regardless of its position or limit, and
     * ByteBuffer.array throws for buffers without an accessible array. The index is always 1 and
     * the extension always "png".
     */
    public static ImageElement createPlanElement(ObjectPlanInfo imageInfo) {
        String description = imageInfo.getDescription();
        int imageIndex = 1;
        byte[] imageData = imageInfo.getSvgData().array();
        String extension = "png";

        return new ImageElement(description, 0, imageIndex, imageData, extension);
    }


}
