/*
 * Collects the report inputs through chained with* calls and yields an
 * ObjectHistoryAlarmReportParams only after checkField has run on every input. The constructor is
 * private, so the static factory is the only way to get a builder. Each with* call overwrites the
 * earlier value and returns the same builder, so the calls may come in any order. Each build call
 * creates a new params object that shares the builder's array and map references.
 */
package branora.object_history_report;

import java.util.HashMap;

import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.ISensor;
import smpo.common.prototypes.SensorTypePrototype;

import branora.common.CommonParamsBuilder;
import branora.common.NoFieldSetException;

public final class ObjectHistoryAlarmReportParamsBuilder extends CommonParamsBuilder<ObjectHistoryAlarmReportParams> {

    /**
     * Starts with all columns, so withFields is needed only for a subset or a different order;
     * every other input starts as null.
     */
    private AlarmReasonField[] fields = AlarmReasonField.values();
    private IAlarm[] alarms = null;
    private Long startPeriod = null;
    private Long endPeriod = null;
    private HashMap<Long, ISensor> sensorsHashMap = null;
    private SensorTypePrototype[] sensorTypePrototypes = null;
    private IGuardObject guardObject = null;

    private ObjectHistoryAlarmReportParamsBuilder() {
    }

    public static ObjectHistoryAlarmReportParamsBuilder createObjectHistoryAlarmReportParams() {
        return new ObjectHistoryAlarmReportParamsBuilder();
    }


    /**
     * The order of the given array becomes the order of the header and the row cells in the
     * produced table.
     */
    public ObjectHistoryAlarmReportParamsBuilder withFields(AlarmReasonField[] fields) {
        this.fields = fields;
        return this;
    }

    public ObjectHistoryAlarmReportParamsBuilder withAlarms(IAlarm[] alarms) {
        this.alarms = alarms;
        return this;
    }

    public ObjectHistoryAlarmReportParamsBuilder withStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
        return this;
    }

    public ObjectHistoryAlarmReportParamsBuilder withEndPeriod(Long endPeriod) {
        this.endPeriod = endPeriod;
        return this;
    }

    public ObjectHistoryAlarmReportParamsBuilder withSensorsHashMap(HashMap<Long, ISensor> sensorsHashMap) {
        this.sensorsHashMap = sensorsHashMap;
        return this;
    }

    public ObjectHistoryAlarmReportParamsBuilder withSensorTypePrototypes(SensorTypePrototype[] sensorTypePrototypes) {
        this.sensorTypePrototypes = sensorTypePrototypes;
        return this;
    }

    public ObjectHistoryAlarmReportParamsBuilder withGuardObject(IGuardObject guardObject) {
        this.guardObject = guardObject;
        return this;
    }

    @Override
    public ObjectHistoryAlarmReportParams build() throws NoFieldSetException {
        // All seven inputs are checked before the params object exists, so if checkField raises
        // NoFieldSetException, no partly filled params object is created.
        checkField(fields, "fields");
        checkField(alarms, "alarms");
        checkField(startPeriod, "startPeriod");
        checkField(endPeriod, "endPeriod");
        checkField(sensorsHashMap, "sensorsHashMap");
        checkField(sensorTypePrototypes, "sensorTypePrototypes");
        checkField(guardObject, "guardObject");

        // The setters receive the builder's references directly, so later changes to the arrays or
        // the map are visible through the built params.
        ObjectHistoryAlarmReportParams objectHistoryAlarmReportParams = new ObjectHistoryAlarmReportParams();
        objectHistoryAlarmReportParams.setFields(fields);
        objectHistoryAlarmReportParams.setAlarms(alarms);
        objectHistoryAlarmReportParams.setStartPeriod(startPeriod);
        objectHistoryAlarmReportParams.setEndPeriod(endPeriod);
        objectHistoryAlarmReportParams.setSensorsHashMap(sensorsHashMap);
        objectHistoryAlarmReportParams.setSensorTypePrototypes(sensorTypePrototypes);
        objectHistoryAlarmReportParams.setiGuardObject(guardObject);

        return objectHistoryAlarmReportParams;

    }
}
