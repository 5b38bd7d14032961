/*
 * Mutable holder of everything the fault-device report reads: the fields to show, the devices,
 * guard objects and object types keyed by id, the envelope list and the officer name. Every field
 * starts non-null and empty, with all fields selected, so a report built from a fresh instance has
 * every column and no rows. Setters store the given reference as is and getters hand it back, so
 * later changes to a passed map are seen by the report.
 */
package branora.reports.fault_devices_report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IResponsible;
import smpo.common.primitives.Descriptor;

public class FaultDevicesReportParams {
    private FaultDevicesFields[] selectedFields = FaultDevicesFields.values();
    /**
     * Its values become the table rows, and a null map set here makes table creation throw.
     */
    private Map<Long, IDevice> deviceMap = new HashMap<>();
    private Map<Long, IResponsible> responibleMap = new HashMap<>();
    /**
     * Keys are the ids a device lists in getObjects.
     */
    private Map<Long, IGuardObject> objectsMap = new HashMap<>();
    /**
     * Keyed by a guard object's type id.
     */
    private Map<Long, Descriptor> objectsTypeMap = new HashMap<>();
    /**
     * Matched to devices by comparing each envelope's device id with the device's id.
     */
    private List<IEnvelope> envelopesList = new ArrayList<>();
    private String officerName = "";

    public Map<Long, IDevice> getDeviceMap() {
        return deviceMap;
    }

    public void setDeviceMap(Map<Long, IDevice> deviceMap) {
        this.deviceMap = deviceMap;
    }

    public Map<Long, IResponsible> getResponibleMap() {
        return responibleMap;
    }

    public void setResponibleMap(Map<Long, IResponsible> responibleMap) {
        this.responibleMap = responibleMap;
    }

    public FaultDevicesFields[] getSelectedFields() {
        return selectedFields;
    }

    public void setSelectedFields(FaultDevicesFields[] selectedFields) {
        this.selectedFields = selectedFields;
    }

    public Map<Long, IGuardObject> getObjectsMap() {
        return objectsMap;
    }

    public void setObjectsMap(Map<Long, IGuardObject> objectsMap) {
        this.objectsMap = objectsMap;
    }

    public Map<Long, Descriptor> getObjectsTypeMap() {
        return objectsTypeMap;
    }

    public void setObjectsTypeMap(Map<Long, Descriptor> objectsTypeMap) {
        this.objectsTypeMap = objectsTypeMap;
    }

    public String getOfficerName() {
        return officerName;
    }

    public void setOfficerName(String officerName) {
        this.officerName = officerName;
    }

    public List<IEnvelope> getEnvelopesList() {
        return envelopesList;
    }

    public void setEnvelopesList(List<IEnvelope> envelopesList) {
        this.envelopesList = envelopesList;
    }
}
