/*
 * Builds the alarm journal table, one row per alarm in array order. The public createTable unpacks
 * the params and converts the group array to a map through CommonReportData.groupArrayToMap. It
 * then numbers the rows from 1 and asks getAllElementsValue for one cell per requested AlarmField.
 * getElementValue chooses each cell's text by field, reading the alarm, its guard object, the user
 * map or the group map.
 */
package branora.journal_alarm_report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IUser;

import branora.CommonReportData;
import branora.Table;
import branora.TableCell;
import branora.shift_alarm_report.AlarmField;
import branora.summary_alarm_report.SummaryAlarmsData;
import branora.util.DateTimeFormatUtil;
import branora.util.LightAlarmHistoryParser;
import branora.util.StringValueGenerator;

public class JournalAlarmData {
    /**
     * Handed to Table as the text to show when there are no rows.
     */
    private static final String EMPTY_TABLE_VALUE = "Тревоги отсутствуют";

    public static Table createTable(JournalAlarmReportParams journalAlarmReportParams) {
        return createTable(journalAlarmReportParams.getAlarmFields(), journalAlarmReportParams.getAlarms(),
                journalAlarmReportParams.getObjectsHashMap(), CommonReportData.groupArrayToMap(journalAlarmReportParams.getGroups()),
                journalAlarmReportParams.getUsersMap());
    }

    private static Table createTable(AlarmField[] fields, IAlarm[] alarms,
                                     Map<Long, IGuardObject> objectsMap, Map<Long, IGuardGroup> groupMap, Map<Long, IUser> usersMap) {

        // The header is mapped from the same fields array as every row, so column i of the header
        // always matches cell i of each row.
        String[] header = Arrays.stream(fields).map(AlarmField::getHeaderValue).toArray(String[]::new);
        ArrayList<TableCell[]> data = new ArrayList<>();
        // row counter, held in an array so the lambda can increment it
        final int[] number = {1};
        // A sequential forEach keeps the alarm array order, so row numbers follow that order.
        Arrays.stream(alarms).forEach(alarm -> {
            // The guard object is looked up once per alarm and may be null; getElementValue
            // handles that for the object-based columns.
            TableCell[] cells = getAllElementsValue(fields, SummaryAlarmsData.getGuardObjectByAlarm(alarm, objectsMap), alarm, usersMap, groupMap, number[0]++);
            data.add(cells);
        });
        // An empty alarms array gives a zero-row table, and Table then has EMPTY_TABLE_VALUE to
        // show.
        TableCell[][] tableCells = data.toArray(new TableCell[0][]);
        return new Table(header, tableCells, EMPTY_TABLE_VALUE);
    }

    private static TableCell[] getAllElementsValue(AlarmField[] fields, IGuardObject guardObjectByAlarm, IAlarm alarm,
                                                   Map<Long, IUser> usersMap, Map<Long, IGuardGroup> groupMap, int number) {
        return Arrays.stream(fields).map(it -> getElementValue(it, alarm, guardObjectByAlarm, usersMap, groupMap, number)).toArray(TableCell[]::new);
    }

    private static TableCell getElementValue(AlarmField field, IAlarm alarm, IGuardObject guardObject,
                                             Map<Long, IUser> usersMap, Map<Long, IGuardGroup> groupMap, int number) {
        // Any AlarmField without a case here falls to default and gets the generator's empty
        // value.
        switch (field) {
            case NN:
                return new TableCell(String.valueOf(number));
            case OBJECT_ID: {
                // The three object columns fall back to the empty value when no guard object
                // matched the alarm.
                if (guardObject == null) return new TableCell(StringValueGenerator.getEmptyValue());
                else return new TableCell(StringValueGenerator.getObjectUIN(guardObject));
            }
            case OBJECT_NAME: {
                if (guardObject == null) return new TableCell(StringValueGenerator.getEmptyValue());
                else return new TableCell(StringValueGenerator.getObjectName(guardObject));
            }
            case OBJECT_ADDRESS: {
                if (guardObject == null) return new TableCell(StringValueGenerator.getEmptyValue());
                else return new TableCell(StringValueGenerator.getObjectAddress(guardObject));
            }
            case ALARM_MESSAGE:
                return new TableCell(alarm.getReasonEnvelope().getMessage());
            case ALARM_TIME:
                return new TableCell(DateTimeFormatUtil.timeFirstFormat(alarm.getReasonEnvelope().getReceiveTime()));
            case GZ_IDS: {
                // GZ_IDS is the only case wrapped in a try, so any exception while listing groups
                // leaves just this cell empty instead of failing the whole table.
                try {
                    return new TableCell(LightAlarmHistoryParser.getSetGZList(alarm, groupMap));
                } catch (Exception e) {
                    return new TableCell(StringValueGenerator.getEmptyValue());
                }
            }
            case SECTION_ID:
                return new TableCell(StringValueGenerator.getZoneAndSectionIndexIfExist(alarm.getReasonEnvelope()));
            case OFFICER_NAME: {
                // A user id missing from usersMap gives a plain empty string here, not the
                // generator's empty value used by other columns.
                long userId = alarm.getUserID();
                String userName = "";
                if (usersMap.containsKey(userId)) userName = usersMap.get(userId).getName();
                return new TableCell(userName);
            }
            case ALARM_REPORT_TEXT:
                return new TableCell(LightAlarmHistoryParser.getAlarmReason(alarm));
            case GZ_ARRIVE_TIME:
                return new TableCell(LightAlarmHistoryParser.getArriveTimes(alarm, groupMap));
            case DCH_REPORT:
                return new TableCell(LightAlarmHistoryParser.getReportDCHTimes(alarm));
            case PCH_REPORT:
                return new TableCell(LightAlarmHistoryParser.getReportPCHTimes(alarm));
            case SET_TO_GZ_TIME:
                return new TableCell(LightAlarmHistoryParser.getGZSetTimes(alarm, groupMap));
            case GZ_REPORT_TEXT:
                return new TableCell(LightAlarmHistoryParser.getGZReportsTimes(alarm, groupMap));
            case CANCEL_TIME:
                return new TableCell(LightAlarmHistoryParser.getAlarmCancelTime(alarm));
            default:
                return new TableCell(StringValueGenerator.getEmptyValue());
        }
    }
}
