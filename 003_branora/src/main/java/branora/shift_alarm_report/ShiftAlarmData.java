/*
 * Builds the alarm table for the shift report from its parameters. The header comes from the
 * header value of each selected field. Each alarm becomes one row, with one cell per field in the
 * same order. For each alarm, SummaryAlarmsData looks up its guard object, the group array is
 * turned into a map, and a running number is assigned. getElementValue then decides how each field
 * turns an alarm into cell text.
 */
package branora.shift_alarm_report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;

import branora.CommonReportData;
import branora.Table;
import branora.TableCell;
import branora.summary_alarm_report.SummaryAlarmsData;
import branora.util.DateTimeFormatUtil;
import branora.util.LightAlarmHistoryParser;
import branora.util.StringValueGenerator;

public class ShiftAlarmData {
    /**
     * Passed to Table as its third argument on every call, even when rows exist.
     */
    private static final String EMPTY_TABLE_VALUE = "Тревоги отсутствуют";

    public static Table createTable(ShiftAlarmReportParams shiftAlarmReportParams) {

        // The header follows the order of getFields(), as the cells in each row do, so header and
        // data columns stay aligned.
        String[] header = Arrays.stream(shiftAlarmReportParams.getFields())
                .map(AlarmField::getHeaderValue)
                .toArray(String[]::new);
        ArrayList<TableCell[]> data = new ArrayList<>();
        // Row counter, held in an array so the lambda can increment it
        int[] number = {1};

        // The stream is sequential, so rows are added in alarm order. The group map is rebuilt
        // from getGroups() for each alarm before the row is produced.
        Arrays.stream(shiftAlarmReportParams.getAlarms()).forEach(alarm -> data.add(getAllElementsValue(shiftAlarmReportParams.getFields(),
                SummaryAlarmsData.getGuardObjectByAlarm(alarm, shiftAlarmReportParams.getObjectsHashMap()),
                alarm, CommonReportData.groupArrayToMap(shiftAlarmReportParams.getGroups()),
                number[0]++)));

        // An empty alarms array gives a zero-length row array, not null.
        TableCell[][] tableCells = data.toArray(new TableCell[0][]);
        return new Table(header, tableCells, EMPTY_TABLE_VALUE);
    }

    /**
     * Maps each field to one cell for a single alarm, so the row length always equals
     * fields.length.
     */
    private static TableCell[] getAllElementsValue(AlarmField[] fields, IGuardObject guardObject, IAlarm alarm, Map<Long, IGuardGroup> groupMap, int number) {
        return Arrays.stream(fields)
                .map(it -> getElementValue(it, alarm, guardObject, groupMap, number))
                .toArray(TableCell[]::new);
    }

    /**
     * When no guard object is found (null), the three object columns get the shared empty value
     * instead of failing. Only GZ_IDS catches exceptions; any error from the other parser calls
     * propagates out of createTable. CANCEL_TIME and OFFICER_NAME have no case and reach default,
     * giving the empty value. For example, the third alarm with NN produces a cell containing "3".
     */
    private static TableCell getElementValue(AlarmField it, IAlarm alarm, IGuardObject guardObject, Map<Long, IGuardGroup> groupMap, int number) {
        switch (it) {
            case NN:
                return new TableCell(String.valueOf(number));
            case OBJECT_ID:
                if (guardObject == null)
                    return new TableCell(StringValueGenerator.getEmptyValue());
                return new TableCell(StringValueGenerator.getObjectUIN(guardObject));
            case OBJECT_NAME:
                if (guardObject == null)
                    return new TableCell(StringValueGenerator.getEmptyValue());
                return new TableCell(StringValueGenerator.getObjectName(guardObject));
            case OBJECT_ADDRESS:
                if (guardObject == null)
                    return new TableCell(StringValueGenerator.getEmptyValue());
                return new TableCell(StringValueGenerator.getObjectAddress(guardObject));
            case ALARM_MESSAGE:
                // Message, receive time and section or zone all come from the alarm's reason
                // envelope, not from the guard object.
                return new TableCell(alarm.getReasonEnvelope().getMessage());
            case ALARM_TIME:
                return new TableCell(DateTimeFormatUtil.timeFirstFormat(alarm.getReasonEnvelope().getReceiveTime()));
            case GZ_IDS:
                try {
                    return new TableCell(LightAlarmHistoryParser.getSetGZList(alarm, groupMap));
                } catch (Exception e) {
                    return new TableCell(StringValueGenerator.getEmptyValue());
                }
            case SECTION_ID:
                return new TableCell(StringValueGenerator.getZoneAndSectionIndexIfExist(alarm.getReasonEnvelope()));
            case GZ_ARRIVE_TIME:
                return new TableCell(LightAlarmHistoryParser.getArriveTimes(alarm, groupMap));
            case ALARM_REPORT_TEXT:
                return new TableCell(LightAlarmHistoryParser.getAlarmReason(alarm));
            case DCH_REPORT:
                return new TableCell(LightAlarmHistoryParser.getReportDCHTimes(alarm));
            case PCH_REPORT:
                return new TableCell(LightAlarmHistoryParser.getReportPCHTimes(alarm));
            case SET_TO_GZ_TIME:
                return new TableCell(LightAlarmHistoryParser.getGZSetTimes(alarm, groupMap));
            case GZ_REPORT_TEXT:
                return new TableCell(LightAlarmHistoryParser.getGZReportsTimes(alarm, groupMap));
            default:
                return new TableCell(StringValueGenerator.getEmptyValue());
        }
    }
}
