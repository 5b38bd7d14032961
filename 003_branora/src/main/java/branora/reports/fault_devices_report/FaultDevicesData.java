/*
 * Turns the report parameters into a table of faulty devices, with one header cell per selected
 * field and one row per device, its cells in the same field order. Each row is built by resolving
 * the device's guard objects through the objects map. From those objects it derives addresses and
 * object type descriptions, and it takes the newest matching envelope from the envelope list.
 * Lookups that throw yield empty text rather than stopping the report, so a device with broken
 * references still gets a row.
 */
package branora.reports.fault_devices_report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.primitives.Descriptor;

import branora.Table;
import branora.TableCell;
import branora.util.DateTimeFormatUtil;

public class FaultDevicesData {
    /**
     * Handed to Table as its third argument, alongside the header and rows.
     */
    private final static String EMPTY_TABLE_VALUE = "Приборы отсутсвуют";

    public static Table createTable(FaultDevicesReportParams faultDevicesReportParams) {
        String[] header = Arrays.stream(faultDevicesReportParams.getSelectedFields()).map(FaultDevicesFields::getHeaderValue).toArray(String[]::new);
        ArrayList<TableCell[]> data = new ArrayList<>();

        // A one-element array lets the lambda below increment the running row number. It starts at
        // 1 and rises by one per device in sorted order, so the device with the lowest number gets
        // 1.
        int[] number = {1};
        // Devices are ordered ascending by getNumber, and a device whose number is null would make
        // compareTo throw.
        faultDevicesReportParams.getDeviceMap().values()
                .stream()
                .sorted((o1, o2) -> o1.getNumber().compareTo(o2.getNumber()))
                .forEach(
                device -> data.add(getAllElementsValue(faultDevicesReportParams.getSelectedFields(), device, faultDevicesReportParams, number[0]++))
        );
        TableCell[][] tableCells = data.toArray(new TableCell[0][]);

        return new Table(header, tableCells, EMPTY_TABLE_VALUE);
    }

    private static String getLastFaultMessage(IDevice device, FaultDevicesReportParams faultDevicesReportParams) {
        // Sorts every envelope newest first by receive time, then keeps the first one whose device
        // id matches. The result is the latest envelope for this device, or null if none matches.
        IEnvelope lastFaultEnvelope = faultDevicesReportParams.getEnvelopesList()
                .stream()
                .sorted((o1, o2) -> o2.getReceiveTime().compareTo(o1.getReceiveTime()))
                .filter(envelope -> envelope.getDeviceID() == device.getId())
                .findFirst()
                .orElse(null);

        if (lastFaultEnvelope != null) {
            String receiveEnvelopeTime = DateTimeFormatUtil.timeFirstFormat(lastFaultEnvelope.getReceiveTime());
            // The text is the time-first formatted receive time, a space, then the envelope's
            // formatted message.
            return receiveEnvelopeTime + " " + lastFaultEnvelope.getFormattedMessage();
        } else {
            return "";
        }
    }

    private static List<IGuardObject> getObjectsWithDevice(IDevice device, FaultDevicesReportParams faultDevicesReportParams) {
        Map<Long, IGuardObject> objectsMap = faultDevicesReportParams.getObjectsMap();
        List<IGuardObject> deviceObjects = new ArrayList<>();

        // The list starts empty, so any exception during lookup leaves the device with no objects
        // instead of failing the row.
        try {
            // Object ids missing from the map, or mapped to null, are dropped.
            deviceObjects = device.getObjects().stream().filter(objectId -> objectsMap.containsKey(objectId)).map(objectId -> objectsMap.getOrDefault(objectId, null)).filter(object -> object != null).collect(Collectors.toList());
        } catch (Exception ignored) {
        }

        return deviceObjects;
    }

    private static String getDeviceAddress(IDevice device, List<IGuardObject> deviceObjects, FaultDevicesReportParams faultDevicesReportParams) {
        try {
            // Duplicate objects are collapsed through a set before their addresses are read.
            // Objects without an address are skipped, and the rest are joined one per line.
            return deviceObjects.stream().collect(Collectors.toSet()).stream().map(object -> object.getAddress()).filter(address -> address != null).map(address -> address.toString()).collect(Collectors.joining("\n"));
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String getObjectsTypes(IDevice device, List<IGuardObject> deviceObjects, FaultDevicesReportParams faultDevicesReportParams) {
        try {
            Map<Long, Descriptor> objectsTypeMap = faultDevicesReportParams.getObjectsTypeMap();

            // Each distinct type id is looked up once, and the descriptions of known types are
            // joined with a bare comma, so types A and B give "A,B".
            return deviceObjects.stream()
                    .map(object -> object.getTypeID())
                    .collect(Collectors.toSet())
                    .stream()
                    .filter(typeId -> objectsTypeMap.containsKey(typeId))
                    .map(typeId -> objectsTypeMap.getOrDefault(typeId, null))
                    .filter(objectType -> objectType != null)
                    .map(objectsType -> objectsType.getDescription())
                    .collect(Collectors.joining(","));
        } catch (Exception ignored) {
            return "";
        }
    }

    private static TableCell[] getAllElementsValue(FaultDevicesFields[] fields, IDevice device, FaultDevicesReportParams faultDevicesReportParams, int number) {
        // Cells follow the order of the fields array, which createTable also uses for the header,
        // so the columns line up.
        return Arrays.stream(fields).map(it -> getElementValue(it, device, faultDevicesReportParams, number)).toArray(TableCell[]::new);
    }

    /**
     * Formats an object as its number and name separated by a space, or as empty text for null.
     */
    private static String getObjectUIDAndName(IGuardObject guardObject) {
        if (guardObject == null) {
            return "";
        }
        return guardObject.getNumber() + " " + guardObject.getName();
    }

    private static String getDeviceUIDAndName(IDevice device) {
        if (device == null) {
            return "";
        }
        return device.getNumber() + " " + device.getDescription();
    }

    private static String getAllObjectsUIDAnName(Collection<IGuardObject> guardObjects) {
        return guardObjects.stream().filter(guardObject -> guardObject != null).map(guardObject -> getObjectUIDAndName(guardObject)).collect(Collectors.joining("\n"));
    }

    private static TableCell getElementValue(FaultDevicesFields field, IDevice device, FaultDevicesReportParams faultDevicesReportParams, int number) {
        // All derived values are computed on every call, whichever field is requested, so each row
        // repeats these lookups once per selected field.
        List<IGuardObject> deviceObjects = getObjectsWithDevice(device, faultDevicesReportParams);
        String deviceObjectsAddresses = getDeviceAddress(device, deviceObjects, faultDevicesReportParams);
        DateTimeFormatUtil.timeFirstFormat(device.getLastPacketTime());
        String objectTypes = getObjectsTypes(device, deviceObjects, faultDevicesReportParams);
        String lastFaultMessage = getLastFaultMessage(device, faultDevicesReportParams);

        switch (field) {
            case NN:
                // The row number comes from createTable's counter, not from the device.
                return new TableCell(String.valueOf(number));
            case ADDRESS:
                return new TableCell(deviceObjectsAddresses);
            case DEVICE_TYPE:
                return new TableCell(device.getTypeID());
            case DEVICE_UID:
                return new TableCell(getDeviceUIDAndName(device));
            case OBJECT_UID:
                return new TableCell(getAllObjectsUIDAnName(deviceObjects));
            case OBJECT_TYPE:
                return new TableCell(objectTypes);
            case LAST_FAULT_EVENT:
                return new TableCell(lastFaultMessage);
            default:
                return new TableCell("");

        }
    }
}
