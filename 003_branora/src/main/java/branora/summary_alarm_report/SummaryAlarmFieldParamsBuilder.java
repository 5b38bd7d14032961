/*
 * Assembles SummaryAlarmFieldParams step by step: each with-method stores one value and returns
 * this same builder, so calls chain. build passes every value to the inherited checkField, which
 * is declared to throw NoFieldSetException, and only afterwards copies them into a new params
 * object. Only fields has a non-null default, all columns in declaration order; every other value
 * starts null.
 */
package branora.summary_alarm_report;

import java.util.Map;

import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.ISensor;
import smpo.common.prototypes.SensorTypePrototype;

import branora.common.CommonParamsBuilder;
import branora.common.NoFieldSetException;

public final class SummaryAlarmFieldParamsBuilder
        extends CommonParamsBuilder<SummaryAlarmFieldParams> {

    private SummaryAlarmField[] fields = SummaryAlarmField.values();

    private IAlarm[] alarms = null;
    private Map<Long, IGuardObject> objectsHashMap = null;
    private Map<Long, ISensor> sensorsHashMap = null;
    private SensorTypePrototype[] sensorTypePrototypes = null;
    private Long startPeriod = null;
    private Long endPeriod = null;

    /**
     * Private; instances come only from createSummaryAlarmFieldParams.
     */
    private SummaryAlarmFieldParamsBuilder() {
    }

    public static SummaryAlarmFieldParamsBuilder createSummaryAlarmFieldParams() {
        return new SummaryAlarmFieldParamsBuilder();
    }

    /**
     * Sets the columns and their order; e.g. passing {NN, ALARM_TIME} gives a two-column table
     * with a row number and an alarm date per alarm.
     */
    public SummaryAlarmFieldParamsBuilder withFields(SummaryAlarmField[] fields) {
        this.fields = fields;
        return this;
    }

    public SummaryAlarmFieldParamsBuilder withAlarms(IAlarm[] alarms) {
        this.alarms = alarms;
        return this;
    }

    public SummaryAlarmFieldParamsBuilder withObjectsHashMap(Map<Long, IGuardObject> objectsHashMap) {
        this.objectsHashMap = objectsHashMap;
        return this;
    }

    public SummaryAlarmFieldParamsBuilder withSensorsHashMap(Map<Long, ISensor> sensorsHashMap) {
        this.sensorsHashMap = sensorsHashMap;
        return this;
    }

    public SummaryAlarmFieldParamsBuilder withSensorTypePrototypes(SensorTypePrototype[] sensorTypePrototypes) {
        this.sensorTypePrototypes = sensorTypePrototypes;
        return this;
    }

    public SummaryAlarmFieldParamsBuilder withStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
        return this;
    }

    public SummaryAlarmFieldParamsBuilder withEndPeriod(Long endPeriod) {
        this.endPeriod = endPeriod;
        return this;
    }

    /**
     * Checks run in the listed order before anything is built; if one throws, the later values go
     * unchecked and no params object is created.
     */
    @Override
    public SummaryAlarmFieldParams build() throws NoFieldSetException {
        checkField(fields, "fields");
        checkField(alarms, "alarms");
        checkField(objectsHashMap, "objectsHashMap");
        checkField(sensorsHashMap, "sensorsHashMap");
        checkField(sensorTypePrototypes, "sensorTypePrototypes");
        checkField(startPeriod, "startPeriod");
        checkField(endPeriod, "endPeriod");

        // Copies references rather than contents, so the arrays and maps are shared between the
        // builder, the caller and the params object.
        SummaryAlarmFieldParams summaryAlarmFieldParams = new SummaryAlarmFieldParams();
        summaryAlarmFieldParams.setFields(fields);
        summaryAlarmFieldParams.setAlarms(alarms);
        summaryAlarmFieldParams.setObjectsHashMap(objectsHashMap);
        summaryAlarmFieldParams.setSensorsHashMap(sensorsHashMap);
        summaryAlarmFieldParams.setSensorTypePrototypes(sensorTypePrototypes);
        summaryAlarmFieldParams.setStartPeriod(startPeriod);
        summaryAlarmFieldParams.setEndPeriod(endPeriod);
        return summaryAlarmFieldParams;
    }
}
