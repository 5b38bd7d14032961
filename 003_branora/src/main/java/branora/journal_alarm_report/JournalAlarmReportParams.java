/*
 * Mutable holder of the journal report inputs. Its constructor is package-private, so only code in
 * this package can create it. Only alarmFields has a default; every other value stays null until
 * its setter is called. JournalAlarmData.createTable reads the fields, alarms, objects map, groups
 * and users map. JournalAlarmReport reads the period bounds and the alarm count.
 */
package branora.journal_alarm_report;

import java.util.Map;

import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IUser;

import branora.shift_alarm_report.AlarmField;

public class JournalAlarmReportParams {
    /**
     * Defaults to every AlarmField in declaration order, which fixes both the header and the cell
     * order of the table.
     */
    private AlarmField[] alarmFields = AlarmField.values();
    /**
     * Read both for the table rows, in array order, and for the total count line.
     */
    private IAlarm[] alarms;
    /**
     * Passed to SummaryAlarmsData.getGuardObjectByAlarm to find each alarm's guard object.
     */
    private Map<Long, IGuardObject> objectsHashMap;
    /**
     * Kept as an array here and converted to a map only when the table is built.
     */
    private IGuardGroup[] groups;
    /**
     * Boxed values passed to CommonReport for the period start and end lines.
     */
    private Long startPeriod;
    private Long endPeriod;
    private String officerName;
    /**
     * Looked up by alarm.getUserID() for the officer column; ids not in the map give an empty
     * name.
     */
    private Map<Long, IUser> usersMap;

    JournalAlarmReportParams() {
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

    public String getOfficerName() {
        return officerName;
    }

    public void setOfficerName(String officerName) {
        this.officerName = officerName;
    }

    public AlarmField[] getAlarmFields() {
        return alarmFields;
    }

    public void setAlarmFields(AlarmField[] alarmFields) {
        this.alarmFields = alarmFields;
    }

    public Map<Long, IUser> getUsersMap() {
        return usersMap;
    }

    public void setUsersMap(Map<Long, IUser> usersMap) {
        this.usersMap = usersMap;
    }
}
