package branora.shift_alarm_report;

import java.util.Map;

import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;

import branora.common.CommonParamsBuilder;
import branora.common.NoFieldSetException;

/**
 * Fluent builder for ShiftAlarmReportParams, created through a static factory because the
 * constructor is private. Each with-method stores the given reference and returns the same
 * builder, so calls can be chained in any order. build passes every value, with its name, to the
 * inherited checkField before copying the values into a new params object. Only fields has a
 * non-null default, so the other six values are left null unless their with-methods are called
 * before build.
 */
public final class ShiftAlarmReportParamsBuilder extends CommonParamsBuilder<ShiftAlarmReportParams> {

    /**
     * Starts with the shift-report columns, so withFields is only needed to change them.
     */
    private AlarmField[] fields = AlarmField.getFieldsForShiftReport();
    private IAlarm[] alarms = null;
    private Map<Long, IGuardObject> objectsHashMap = null;
    private IGuardGroup[] groups = null;
    private Long startShiftPeriod = null;
    private Long endShiftPeriod = null;
    private String officerNam = null;

    private ShiftAlarmReportParamsBuilder() {

    }

    /**
     * The only way to obtain a builder; every call gives a separate instance with default state.
     */
    public static ShiftAlarmReportParamsBuilder createShiftAlarmReportParams() {
        return new ShiftAlarmReportParamsBuilder();
    }

    public ShiftAlarmReportParamsBuilder withFields(AlarmField[] fields) {
        this.fields = fields;
        return this;
    }

    public ShiftAlarmReportParamsBuilder withAlarms(IAlarm[] alarms) {
        this.alarms = alarms;
        return this;
    }

    public ShiftAlarmReportParamsBuilder withObjectsHashMap(Map<Long, IGuardObject> objectsHashMap) {
        this.objectsHashMap = objectsHashMap;
        return this;
    }

    public ShiftAlarmReportParamsBuilder withGroups(IGuardGroup[] groups) {
        this.groups = groups;
        return this;
    }

    public ShiftAlarmReportParamsBuilder withStartShiftPeriod(Long startShiftPeriod) {
        this.startShiftPeriod = startShiftPeriod;
        return this;
    }

    public ShiftAlarmReportParamsBuilder withEndShiftPeriod(Long endShiftPeriod) {
        this.endShiftPeriod = endShiftPeriod;
        return this;
    }

    public ShiftAlarmReportParamsBuilder withOfficerNam(String officerNam) {
        this.officerNam = officerNam;
        return this;
    }

    /**
     * All seven values are checked before the params object is created, in declaration order.
     * build is declared to throw NoFieldSetException.
     */
    @Override
    public ShiftAlarmReportParams build() throws NoFieldSetException {
        checkField(fields, "fields");
        checkField(alarms, "alarms");
        checkField(objectsHashMap, "objectsHashMap");
        checkField(groups, "groups");
        checkField(startShiftPeriod, "startShiftPeriod");
        checkField(endShiftPeriod, "endShiftPeriod");
        checkField(officerNam, "officerNam");

        // The same array and map references are handed over unchanged. Two builds from one builder
        // therefore share the alarms, groups and objects data.
        ShiftAlarmReportParams shiftAlarmReportParams = new ShiftAlarmReportParams();
        shiftAlarmReportParams.setFields(fields);
        shiftAlarmReportParams.setAlarms(alarms);
        shiftAlarmReportParams.setObjectsHashMap(objectsHashMap);
        shiftAlarmReportParams.setGroups(groups);
        shiftAlarmReportParams.setStartShiftPeriod(startShiftPeriod);
        shiftAlarmReportParams.setEndShiftPeriod(endShiftPeriod);
        shiftAlarmReportParams.setOfficerNam(officerNam);
        return shiftAlarmReportParams;
    }
}
