/*
 * Turns alarms into report tables. createTable makes one row per alarm and one cell per selected
 * field: each alarm's guard object is looked up by object id, then getElementValue finds the
 * matching sensor and fills the cell by field. createStatisticTable builds a fixed four-row
 * summary from the alarm count alone.
 */
package branora.summary_alarm_report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.ISensor;
import smpo.common.prototypes.SensorTypePrototype;

import branora.Table;
import branora.TableCell;
import branora.util.DateTimeFormatUtil;
import branora.util.LightAlarmHistoryParser;
import branora.util.StringValueGenerator;

public class SummaryAlarmsData {

    /**
     * Passed to every Table built here as its empty value.
     */
    private static final String EMPTY_TABLE_VALUE = "Тревоги отсутствуют";

    public static Table createTable(SummaryAlarmFieldParams summaryAlarmFieldParams) {

        // Headings use headerValue rather than title, so multi-line headings keep their line
        // breaks.
        String[] header = Arrays.stream(summaryAlarmFieldParams.getFields())
                .map(SummaryAlarmField::getHeaderValue)
                .toArray(String[]::new);

        ArrayList<TableCell[]> data = new ArrayList<>();
        // A one-element array lets the lambda increment the counter; rows are numbered from 1 in
        // alarm order, e.g. the third alarm gets 3.
        final int[] number = {1};
        // The alarms array must be non-null, and the objects map too whenever there is at least
        // one alarm.
        Arrays.stream(summaryAlarmFieldParams.getAlarms())
                .forEach(alarm -> {
                    data.add(getAllElementsValue(summaryAlarmFieldParams.getFields(),
                            getGuardObjectByAlarm(alarm, summaryAlarmFieldParams.getObjectsHashMap()),
                            alarm,
                            summaryAlarmFieldParams.getSensorsHashMap(),
                            summaryAlarmFieldParams.getSensorTypePrototypes(),
                            number[0]++));

                });

        TableCell[][] tableCells = data.toArray(new TableCell[0][]);
        return new Table(header, tableCells, EMPTY_TABLE_VALUE);
    }

    /**
     * Every count is either alarms.length or the constant 0; e.g. 5 alarms give 5 in the first two
     * rows and 0 in the last two.
     */
    public static Table createStatisticTable(IAlarm[] alarms) {
        String[] header = {"Тревоги", "Количество"};
        ArrayList<TableCell[]> data = new ArrayList<>();
        data.add(new TableCell[]{new TableCell("Всего тревог за отчетный период"), new TableCell(String.valueOf(alarms.length))});
        data.add(new TableCell[]{new TableCell("Оперативных тревог"), new TableCell(String.valueOf(alarms.length))});
        data.add(new TableCell[]{new TableCell("Ложных тревог по вине клиента"), new TableCell(String.valueOf(0))});
        data.add(new TableCell[]{new TableCell("Ложных тревог по вине неисправного оборудования"), new TableCell(String.valueOf(0))});
        TableCell[][] tableCells = data.toArray(new TableCell[0][]);
        return new Table(header, tableCells, EMPTY_TABLE_VALUE);
    }

    /**
     * Returns null when the alarm's object id has no entry; callers then show the empty value in
     * the object columns.
     */
    public static IGuardObject getGuardObjectByAlarm(IAlarm alarm, Map<Long, IGuardObject> objectsHashMap) {
        return objectsHashMap.getOrDefault(alarm.getObjectID(), null);
    }

    /**
     * Builds one row: cells follow the order of fields, and every cell receives the same number,
     * though only NN displays it.
     */
    private static TableCell[] getAllElementsValue(SummaryAlarmField[] fields,
                                                   IGuardObject guardObject,
                                                   IAlarm alarm,
                                                   Map<Long, ISensor> sensorsHashMap,
                                                   SensorTypePrototype[] sensorTypePrototypes,
                                                   int number) {
        return Arrays.stream(fields)
                .map(it -> getElementValue(it, alarm, guardObject, sensorsHashMap, sensorTypePrototypes, number))
                .toArray(TableCell[]::new);
    }

    /**
     * FALSE_DEVICE_ALARM, FALSE_CLIENT_ALARM and any field without a case produce an empty-string
     * cell.
     */
    private static TableCell getElementValue(SummaryAlarmField field,
                                             IAlarm alarm,
                                             IGuardObject guardObject,
                                             Map<Long, ISensor> sensorsHashMap, SensorTypePrototype[] sensorTypePrototypes,
                                             int number) {

        String text = "";

        // The sensor is identified by the reason envelope's device, section and sensor index taken
        // together.
        long deviceID = alarm.getReasonEnvelope().getDeviceID();
        int sectionIndex = alarm.getReasonEnvelope().getSection();
        int sensorIndex = alarm.getReasonEnvelope().getSensor();

        // Runs for every cell, scanning all sensors, and yields null when none matches all three
        // values; if several match, the first in the map's iteration order wins.
        ISensor iSensor = sensorsHashMap
                .values()
                .stream()
                .filter(sensor -> sensor.getDeviceID() == deviceID)
                .filter(sensor -> sensor.getSectionIndex() == sectionIndex)
                .filter(sensor -> sensor.getIndex() == sensorIndex)
                .findFirst()
                .orElse(null);

        switch (field) {
            case OBJECT_ID:
                if (guardObject != null) {
                    text = StringValueGenerator.getObjectUIN(guardObject);
                } else {
                    text = StringValueGenerator.getEmptyValue();
                }
                break;
            case ALARM_MESSAGE:
                text = alarm.getReasonEnvelope().getMessage();
                break;
            case OPERATIVE_ALARM:
                text = "да";
                break;
            case FALSE_DEVICE_ALARM:
                break;
            case FALSE_CLIENT_ALARM:
                break;
            case NN:
                text = String.valueOf(number);
                break;
            // These three cases return directly, skipping the shared TableCell at the end;
            // ZONE_NAME and ZONE_TYPE may pass a null sensor.
            case ZONE_ID:
                return new TableCell(StringValueGenerator.getZoneAndSectionIndexIfExist(alarm.getReasonEnvelope()));
            case ZONE_NAME:
                return new TableCell(StringValueGenerator.getZoneNameIfExist(iSensor));
            case ZONE_TYPE:
                return new TableCell(StringValueGenerator.getZoneTypeIfExist(iSensor, sensorTypePrototypes));
            case OBJECT_ADDRESS:
                // Falls back to the shared empty value when no guard object was found, as
                // OBJECT_ID does.
                if (guardObject != null) {
                    text = guardObject.getAddress().toString();
                } else {
                    text = StringValueGenerator.getEmptyValue();
                }
                break;
            case ALARM_TIME:
                // The alarm date is the receive time from the reason envelope.
                text = DateTimeFormatUtil.timeFirstFormat(alarm.getReasonEnvelope().getReceiveTime());
                break;
            case ALARM_REASON:
                text = LightAlarmHistoryParser.getAlarmReason(alarm);
                break;
            default:
                text = "";
        }
        return new TableCell(text);
    }
}
