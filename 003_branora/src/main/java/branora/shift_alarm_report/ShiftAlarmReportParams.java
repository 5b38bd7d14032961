/*
 * Holds the inputs of one shift alarm report as plain mutable properties. The constructor is
 * package-private, so instances are made within this package, such as by the builder. Every
 * property starts as null except fields, which starts with the default shift-report columns.
 * Getters and setters store and return references without copying.
 */
package branora.shift_alarm_report;

import java.util.Map;

import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;

public class ShiftAlarmReportParams {

    /**
     * Default column set; it is replaced wholesale by setFields, not merged.
     */
    private AlarmField[] fields = AlarmField.getFieldsForShiftReport();
    private IAlarm[] alarms = null;
    private Map<Long, IGuardObject> objectsHashMap = null;
    private IGuardGroup[] groups = null;
    private Long startShiftPeriod = null;
    private Long endShiftPeriod = null;
    private String officerNam = null;

    /**
     * Package-private, so callers outside the package cannot create an instance without going
     * through the builder.
     */
    ShiftAlarmReportParams() {

    }

    public AlarmField[] getFields() {
        return fields;
    }

    public void setFields(AlarmField[] fields) {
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

    public IGuardGroup[] getGroups() {
        return groups;
    }

    public void setGroups(IGuardGroup[] groups) {
        this.groups = groups;
    }

    public Long getStartShiftPeriod() {
        return startShiftPeriod;
    }

    public void setStartShiftPeriod(Long startShiftPeriod) {
        this.startShiftPeriod = startShiftPeriod;
    }

    public Long getEndShiftPeriod() {
        return endShiftPeriod;
    }

    public void setEndShiftPeriod(Long endShiftPeriod) {
        this.endShiftPeriod = endShiftPeriod;
    }

    public String getOfficerNam() {
        return officerNam;
    }

    public void setOfficerNam(String officerNam) {
        this.officerNam = officerNam;
    }
}
