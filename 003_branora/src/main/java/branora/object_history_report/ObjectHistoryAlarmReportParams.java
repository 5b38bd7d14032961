/*
 * Holds every input the alarm report needs: the column list, the alarms, the period bounds, a
 * sensor map, the sensor type prototypes and the guarded object. The constructor is
 * package-private. ObjectHistoryAlarmReportParamsBuilder creates instances after running
 * checkField on each value. ObjectHistoryAlarmReport and ObjectHistoryAlarmsData then only read
 * the values through the getters.
 */
package branora.object_history_report;

import java.util.HashMap;

import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.ISensor;
import smpo.common.prototypes.SensorTypePrototype;

public class ObjectHistoryAlarmReportParams {
    /**
     * Defaults to every AlarmReasonField in declaration order; the array decides both which
     * columns appear and their order.
     */
    private AlarmReasonField[] fields = AlarmReasonField.values();
    private IGuardObject iGuardObject = null;
    private IAlarm[] alarms = null;
    private Long startPeriod = null;
    private Long endPeriod = null;
    /**
     * ObjectHistoryAlarmsData searches only the map's values, by device ID and sensor index, so
     * the Long keys play no part in the lookup.
     */
    private HashMap<Long, ISensor> sensorsHashMap = null;
    private SensorTypePrototype[] sensorTypePrototypes = null;

    ObjectHistoryAlarmReportParams() {
    }

    public AlarmReasonField[] getFields() {
        return fields;
    }

    public void setFields(AlarmReasonField[] fields) {
        this.fields = fields;
    }

    public IGuardObject getiGuardObject() {
        return iGuardObject;
    }

    public void setiGuardObject(IGuardObject iGuardObject) {
        this.iGuardObject = iGuardObject;
    }

    /**
     * Returns the stored array itself, so callers see and share the same instance the builder
     * passed in.
     */
    public IAlarm[] getAlarms() {
        return alarms;
    }

    public void setAlarms(IAlarm[] alarms) {
        this.alarms = alarms;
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

    public HashMap<Long, ISensor> getSensorsHashMap() {
        return sensorsHashMap;
    }

    public void setSensorsHashMap(HashMap<Long, ISensor> sensorsHashMap) {
        this.sensorsHashMap = sensorsHashMap;
    }

    public SensorTypePrototype[] getSensorTypePrototypes() {
        return sensorTypePrototypes;
    }

    public void setSensorTypePrototypes(SensorTypePrototype[] sensorTypePrototypes) {
        this.sensorTypePrototypes = sensorTypePrototypes;
    }
}
