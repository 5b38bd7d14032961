/*
 * Holds the inputs for the summary alarm table: the columns to show, the alarms, guard object and
 * sensor maps keyed by Long, sensor type prototypes and the period bounds.
 * SummaryAlarmFieldParamsBuilder fills it after checking each value, and
 * SummaryAlarmsData.createTable reads all of it except the period bounds.
 */
package branora.summary_alarm_report;

import java.util.Map;

import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.ISensor;
import smpo.common.prototypes.SensorTypePrototype;

public class SummaryAlarmFieldParams {

    /**
     * Defaults to every column in declaration order, which is also the column order of the
     * resulting table.
     */
    private SummaryAlarmField[] fields = SummaryAlarmField.values();

    /**
     * Null until set; createTable streams this array, so it has to be set before a table is built.
     */
    private IAlarm[] alarms = null;
    private Map<Long, IGuardObject> objectsHashMap = null;
    private Map<Long, ISensor> sensorsHashMap = null;
    private SensorTypePrototype[] sensorTypePrototypes = null;
    private Long startPeriod = null;
    private Long endPeriod = null;

    /**
     * Package-private, so code outside this package obtains instances through the builder.
     */
    SummaryAlarmFieldParams() {
    }

    public SummaryAlarmField[] getFields() {
        return fields;
    }

    public void setFields(SummaryAlarmField[] fields) {
        this.fields = fields;
    }

    public IAlarm[] getAlarms() {
        return alarms;
    }

    public void setAlarms(IAlarm[] alarms) {
        this.alarms = alarms;
    }

    public Map<Long, IGuardObject> getObjectsHashMap() {
        return objectsHashMap;
    }

    public void setObjectsHashMap(Map<Long, IGuardObject> objectsHashMap) {
        this.objectsHashMap = objectsHashMap;
    }

    public Map<Long, ISensor> getSensorsHashMap() {
        return sensorsHashMap;
    }

    public void setSensorsHashMap(Map<Long, ISensor> sensorsHashMap) {
        this.sensorsHashMap = sensorsHashMap;
    }

    public SensorTypePrototype[] getSensorTypePrototypes() {
        return sensorTypePrototypes;
    }

    public void setSensorTypePrototypes(SensorTypePrototype[] sensorTypePrototypes) {
        this.sensorTypePrototypes = sensorTypePrototypes;
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
    }

    public Long getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(Long endPeriod) {
        this.endPeriod = endPeriod;
    }
}
