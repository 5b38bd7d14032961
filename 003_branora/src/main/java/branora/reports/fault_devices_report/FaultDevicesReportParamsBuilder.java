/*
 * Fluent builder for the report parameters. Each with method replaces one stored value and returns
 * the builder, and buildParams copies the current values into a fresh parameters object on every
 * call.
 */
package branora.reports.fault_devices_report;

import java.util.HashMap;
import java.util.Map;

import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IResponsible;

public class FaultDevicesReportParamsBuilder {
    private FaultDevicesFields[] selectedFields = FaultDevicesFields.values();
    private Map<Long, IDevice> deviceMap = new HashMap<>();
    private Map<Long, IResponsible> responibleMap = new HashMap<>();
    private Map<Long, IGuardObject> objectsMap = new HashMap<>();

    public FaultDevicesReportParamsBuilder withFields(FaultDevicesFields[] fields) {
        selectedFields = fields;
        return this;
    }

    public FaultDevicesReportParamsBuilder withDevices(Map<Long, IDevice> deviceMap) {
        this.deviceMap = deviceMap;
        return this;
    }

    public FaultDevicesReportParamsBuilder withResponsibles(Map<Long, IResponsible> responibleMap) {
        this.responibleMap = responibleMap;
        return this;
    }

    public FaultDevicesReportParamsBuilder withObjects(Map<Long, IGuardObject> objectsMap) {
        this.objectsMap = objectsMap;
        return this;
    }

    /**
     * Only the fields, devices, responsibles and objects are set here. Object types, envelopes and
     * the officer name keep the parameters' empty defaults unless they are set on the result
     * afterwards. The maps are passed by reference, so the builder and every built instance share
     * them.
     */
    public FaultDevicesReportParams buildParams() {
        FaultDevicesReportParams devicesReportParams = new FaultDevicesReportParams();
        devicesReportParams.setDeviceMap(deviceMap);
        devicesReportParams.setResponibleMap(responibleMap);
        devicesReportParams.setObjectsMap(objectsMap);
        devicesReportParams.setSelectedFields(selectedFields);
        return devicesReportParams;
    }
}
