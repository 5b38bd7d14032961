/*
 * Collects the inputs for the journal alarm report through chained with-methods and turns them
 * into a JournalAlarmReportParams in build. Each with-method only stores its argument and returns
 * the same builder, so calls can come in any order and a repeated call replaces the earlier value.
 * build passes seven of the eight values to the inherited checkField, then copies all eight
 * references onto a fresh params object.
 */
package branora.journal_alarm_report;

import java.util.HashMap;
import java.util.Map;

import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IUser;

import branora.common.CommonParamsBuilder;
import branora.common.NoFieldSetException;
import branora.shift_alarm_report.AlarmField;

public final class JournalAlarmReportParamsBuilder extends CommonParamsBuilder<JournalAlarmReportParams> {
    /**
     * Defaults to every AlarmField constant, so the check in build is met without withAlarmFields
     * unless null is passed to it.
     */
    private AlarmField[] alarmFields = AlarmField.values();
    private IAlarm[] alarms = null;
    private Map<Long, IGuardObject> objectsHashMap = null;
    private IGuardGroup[] groups = null;
    private Long startPeriod = null;
    private Long endPeriod = null;
    private String officerName = null;
    /**
     * Starts as an empty map and is the one value build does not check, so an unset users map
     * arrives as an empty map while an explicit null passes through unchanged.
     */
    private Map<Long, IUser> usersMap = new HashMap<>();

    /**
     * Private so that instances come only from createJournalAlarmReportParams.
     */
    private JournalAlarmReportParamsBuilder() {
    }

    public static JournalAlarmReportParamsBuilder createJournalAlarmReportParams() {
        return new JournalAlarmReportParamsBuilder();
    }

    public JournalAlarmReportParamsBuilder withAlarmFields(AlarmField[] alarmFields) {
        this.alarmFields = alarmFields;
        return this;
    }

    public JournalAlarmReportParamsBuilder withAlarms(IAlarm[] alarms) {
        this.alarms = alarms;
        return this;
    }

    public JournalAlarmReportParamsBuilder withObjectsHashMap(Map<Long, IGuardObject> objectsHashMap) {
        this.objectsHashMap = objectsHashMap;
        return this;
    }

    public JournalAlarmReportParamsBuilder withGroups(IGuardGroup[] groups) {
        this.groups = groups;
        return this;
    }

    public JournalAlarmReportParamsBuilder withStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
        return this;
    }

    public JournalAlarmReportParamsBuilder withEndPeriod(Long endPeriod) {
        this.endPeriod = endPeriod;
        return this;
    }

    public JournalAlarmReportParamsBuilder withOfficerName(String officerName) {
        this.officerName = officerName;
        return this;
    }

    public JournalAlarmReportParamsBuilder withUsersMap(Map<Long, IUser> usersMap) {
        this.usersMap = usersMap;
        return this;
    }

    @Override
    public JournalAlarmReportParams build() throws NoFieldSetException {
        JournalAlarmReportParams journalAlarmReportParams = new JournalAlarmReportParams();
        // All checks run before any setter; if checkField raises NoFieldSetException the params
        // object created above is dropped and never returned.
        checkField(alarmFields, "alarmFields");
        checkField(alarms, "alarms");
        checkField(objectsHashMap, "objectsHashMap");
        checkField(groups, "groups");
        checkField(startPeriod, "startPeriod");
        checkField(endPeriod, "endPeriod");
        checkField(officerName, "officerName");

        // Arrays and maps are handed over by reference, so later changes to the caller's arrays or
        // maps show up in the built params.
        journalAlarmReportParams.setAlarmFields(alarmFields);
        journalAlarmReportParams.setAlarms(alarms);
        journalAlarmReportParams.setObjectsHashMap(objectsHashMap);
        journalAlarmReportParams.setGroups(groups);
        journalAlarmReportParams.setStartPeriod(startPeriod);
        journalAlarmReportParams.setEndPeriod(endPeriod);
        journalAlarmReportParams.setOfficerName(officerName);
        journalAlarmReportParams.setUsersMap(usersMap);
        return journalAlarmReportParams;
    }
}
