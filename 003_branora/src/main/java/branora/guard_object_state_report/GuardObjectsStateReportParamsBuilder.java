/*
 * Collects the inputs of a guard-object state report through chained setters and turns them into a
 * GuardObjectsStateReportParams in build(). Instances come only from the static factory, because
 * the constructor is private. Each with-method stores its argument and returns the same builder,
 * so calls can be chained in any order. build() passes every reference-typed value to the
 * inherited checkField together with its name, and only then copies all values into a new params
 * object; it declares NoFieldSetException.
 */
package branora.guard_object_state_report;

import java.util.HashMap;
import java.util.Map;

import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.primitives.Descriptor;

import branora.common.CommonParamsBuilder;
import branora.common.NoFieldSetException;

public final class GuardObjectsStateReportParamsBuilder extends CommonParamsBuilder<GuardObjectsStateReportParams> {
    /**
     * Defaults to every column in declaration order, so a caller that never calls withFields gets
     * the full column set.
     */
    private ObjectField[] fields = ObjectField.values();
    /**
     * This and the next four values start as null, so build() hands null to checkField unless the
     * matching with-method was called.
     */
    private Map<Long, IObjectType> objectTypesMap = null;
    private Map<Long, Descriptor> objectConditionsMap = null;
    private String officerName = null;
    private ObjectStateSortType objectStateSortType = null;
    private IGuardObject[] guardObjects = null;
    /**
     * The three lookup maps start empty rather than null, so they reach checkField non-null unless
     * a caller explicitly passes null.
     */
    private Map<Long, IDevice> devicesMap = new HashMap<>();
    private Map<Long, ISensor> sensorMap = new HashMap<>();
    private Map<Long, ISection> sectionMap = new HashMap<>();
    /**
     * Primitive flag with a default of false; build() never checks it, because a boolean always
     * has a value.
     */
    private boolean showSectionState = false;

    /**
     * Private so that the static factory below is the only way to get a builder.
     */
    private GuardObjectsStateReportParamsBuilder() {}

    /**
     * Returns a fresh builder holding the defaults above, which makes the chain start from a known
     * state.
     */
    public static GuardObjectsStateReportParamsBuilder aGuardObjectsStateReportParams() {
        return new GuardObjectsStateReportParamsBuilder();
    }

    public GuardObjectsStateReportParamsBuilder withFields(ObjectField[] fields) {
        this.fields = fields;
        return this;
    }

    public GuardObjectsStateReportParamsBuilder withObjectTypesMap(Map<Long, IObjectType> objectTypesMap) {
        this.objectTypesMap = objectTypesMap;
        return this;
    }

    public GuardObjectsStateReportParamsBuilder withObjectConditionsMap(Map<Long, Descriptor> objectConditionsMap) {
        this.objectConditionsMap = objectConditionsMap;
        return this;
    }

    public GuardObjectsStateReportParamsBuilder withOfficerName(String officerName) {
        this.officerName = officerName;
        return this;
    }

    public GuardObjectsStateReportParamsBuilder withObjectStateSortType(ObjectStateSortType objectStateSortType) {
        this.objectStateSortType = objectStateSortType;
        return this;
    }

    public GuardObjectsStateReportParamsBuilder withGuardObjects(IGuardObject[] guardObjects) {
        this.guardObjects = guardObjects;
        return this;
    }

    public GuardObjectsStateReportParamsBuilder withSensorsMap(Map<Long, ISensor> sensorMap) {
        this.sensorMap = sensorMap;
        return this;
    }

    public GuardObjectsStateReportParamsBuilder withDeviceMap(Map<Long, IDevice> devicesMap) {
        this.devicesMap = devicesMap;
        return this;
    }

    public GuardObjectsStateReportParamsBuilder withSectionMap(Map<Long, ISection> sectionMap) {
        this.sectionMap = sectionMap;
        return this;
    }

    public GuardObjectsStateReportParamsBuilder withShowSectionStateFlag(boolean showSectionState) {
        this.showSectionState = showSectionState;
        return this;
    }

    @Override
    public GuardObjectsStateReportParams build() throws NoFieldSetException {
        checkField(fields, "fields");
        checkField(objectTypesMap, "objectTypesMap");
        checkField(objectConditionsMap, "objectConditionsMap");
        checkField(officerName, "officerName");
        checkField(objectStateSortType, "objectStateSortType");
        checkField(guardObjects, "guardObjects");
        checkField(devicesMap, "devicesMap");
        checkField(sensorMap, "sensorMap");
        checkField(sectionMap, "sectionMap");

        GuardObjectsStateReportParams guardObjectsStateReportParams = new GuardObjectsStateReportParams();
        guardObjectsStateReportParams.setFields(fields);
        guardObjectsStateReportParams.setObjectTypesMap(objectTypesMap);
        guardObjectsStateReportParams.setObjectConditionsMap(objectConditionsMap);
        guardObjectsStateReportParams.setOfficerName(officerName);
        guardObjectsStateReportParams.setObjectStateSortType(objectStateSortType);
        // The setter name differs from the builder method, but it receives the guardObjects array.
        guardObjectsStateReportParams.setiGuardObjects(guardObjects);
        guardObjectsStateReportParams.setSensorMap(sensorMap);
        guardObjectsStateReportParams.setDevicesMap(devicesMap);
        guardObjectsStateReportParams.setSectionMap(sectionMap);
        // Copied without a check, so the default false reaches the params when
        // withShowSectionStateFlag was never called.
        guardObjectsStateReportParams.setShowSectionState(showSectionState);
        return guardObjectsStateReportParams;
    }
}
