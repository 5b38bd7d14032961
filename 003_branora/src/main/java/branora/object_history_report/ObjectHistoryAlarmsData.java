/*
 * Turns the alarm array into report tables. createTable builds the header from each selected
 * field's header text, then maps every alarm to one row whose cells follow the same field order.
 * Rows are numbered from 1 by a counter shared across the stream. getElementValue first finds the
 * alarm's sensor by device ID and sensor index, then picks each cell's value by field.
 * createStatisticTable builds a separate two-column summary with four fixed rows from the same
 * alarms.
 */
package branora.object_history_report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.ISensor;
import smpo.common.prototypes.SensorTypePrototype;

import branora.Table;
import branora.TableCell;
import branora.util.DateTimeFormatUtil;
import branora.util.LightAlarmHistoryParser;
import branora.util.StringValueGenerator;

public class ObjectHistoryAlarmsData {
    /**
     * Passed to Table together with the rows; createStatisticTable passes the same text as a
     * literal.
     */
    private static final String EMPTY_TABLE_VALUE = "Тревоги отсутствуют";

    public static Table createTable(ObjectHistoryAlarmReportParams objectHistoryAlarmReportParams) {
        String[] header = Arrays.stream(objectHistoryAlarmReportParams.getFields())
                .map(AlarmReasonField::getHeaderValue)
                .toArray(String[]::new);

        ArrayList<TableCell[]> data = new ArrayList<>();
        // A one-element array serves as a mutable counter, because the lambda can capture only
        // effectively final locals. number[0]++ hands over the current value before incrementing,
        // so on this sequential stream the first alarm gets 1, the second 2, and so on, in array
        // order.
        final int[] number = {1};


        Arrays.stream(objectHistoryAlarmReportParams.getAlarms()).forEach(alarm -> data.add(getAllAlarmsValues(objectHistoryAlarmReportParams.getFields(),
                alarm,
                objectHistoryAlarmReportParams.getSensorsHashMap(),
                objectHistoryAlarmReportParams.getSensorTypePrototypes(),
                number[0]++)));

        // An empty alarm array yields a zero-row array rather than null.
        TableCell[][] tableCells = data.toArray(new TableCell[0][]);
        return new Table(header, tableCells, EMPTY_TABLE_VALUE);

    }


    /**
     * Produces one cell per field, in field order, so each row lines up with the header built from
     * the same array.
     */
    private static TableCell[] getAllAlarmsValues(AlarmReasonField[] fields,
                                                  IAlarm alarm,
                                                  HashMap<Long, ISensor> sensorsHashMap,
                                                  SensorTypePrototype[] sensorTypePrototypes,
                                                  int number) {
        return Arrays.stream(fields).map(it -> getElementValue(it, alarm, sensorsHashMap, sensorTypePrototypes, number)).toArray(TableCell[]::new);
    }

    private static TableCell getElementValue(AlarmReasonField field,
                                             IAlarm alarm,
                                             HashMap<Long, ISensor> sensorsHashMap,
                                             SensorTypePrototype[] sensorTypePrototypes,
                                             int number) {
        // Runs once per cell, not once per row. With 10 fields and 50 alarms, the map's values are
        // scanned 500 times.
        long deviceID = alarm.getReasonEnvelope().getDeviceID();
        alarm.getReasonEnvelope().getSection();
        int sensorIndex = alarm.getReasonEnvelope().getSensor();

        // The first sensor matching both device ID and index wins. If none matches, iSensor is
        // null, and that null is what the zone name and zone type helpers receive.
        ISensor iSensor = sensorsHashMap.values().stream()
                .filter(sensor -> sensor.getDeviceID() == deviceID)
                .filter(sensor -> sensor.getIndex() == sensorIndex)
                .findFirst()
                .orElse(null);

        // The NN cell uses the number passed in from createTable, not a position derived here.
        switch (field) {
            case NN:
                return new TableCell(String.valueOf(number));
            case ZONE_ID:
                return new TableCell(StringValueGenerator.getZoneAndSectionIndexIfExist(alarm.getReasonEnvelope()));
            case ZONE_NAME:
                return new TableCell(StringValueGenerator.getZoneNameIfExist(iSensor));
            case ZONE_TYPE:
                return new TableCell(StringValueGenerator.getZoneTypeIfExist(iSensor, sensorTypePrototypes));
            case ALARM_TIME:
                // Uses the receive time of the alarm's reason envelope, formatted by
                // DateTimeFormatUtil.timeFirstFormat.
                return new TableCell(DateTimeFormatUtil.timeFirstFormat(alarm.getReasonEnvelope().getReceiveTime()));
            case ALARM_REASON:
                return new TableCell(LightAlarmHistoryParser.getAlarmReason(alarm));
            case ALARM_MESSAGE:
                return new TableCell(alarm.getReasonEnvelope().getFormattedMessage());
            case OPERATIVE_ALARM:
                return new TableCell("да");
            // Both false-alarm columns show whatever StringValueGenerator.getEmptyValue returns.
            case FALSE_CLIENT_ALARM:
                return new TableCell(StringValueGenerator.getEmptyValue());
            case FALSE_DEVICE_ALARM:
                return new TableCell(StringValueGenerator.getEmptyValue());
            // Each of the ten current constants has its own case, so this blank cell is reached
            // only by a constant added later without a case.
            default:
                return new TableCell("");
        }
    }

    /**
     * Always returns four rows, whatever the input. The first row is the array length, so 12
     * alarms give "12", and an empty array gives "0" rather than no rows.
     */
    public static Table createStatisticTable(IAlarm[] alarms) {
        String[] header = new String[]{"Тревог", "Количество"};
        ArrayList<TableCell[]> data = new ArrayList<>();

        data.add(new TableCell[]{new TableCell("Всего тревог за отчетный период"), new TableCell(String.valueOf(alarms.length))});

        // Each count streams the whole array once through its own predicate.
        long operateAlarmsCount = Arrays.stream(alarms).filter(ObjectHistoryAlarmsData::isOperateAlarm).count();
        data.add(new TableCell[]{new TableCell("Оперативных тревог"), new TableCell(String.valueOf(operateAlarmsCount))});


        long falseClientAlarmsCount = Arrays.stream(alarms).filter(ObjectHistoryAlarmsData::isFalseClientAlarm).count();
        data.add(new TableCell[]{new TableCell("Ложных по вине клиента"), new TableCell(String.valueOf(falseClientAlarmsCount))});

        long falseDeviceAlarmsCount = Arrays.stream(alarms).filter(ObjectHistoryAlarmsData::isFalseDeviceAlarm).count();
        data.add(new TableCell[]{new TableCell("Ложных по вине оборудования"), new TableCell(String.valueOf(falseDeviceAlarmsCount))});

        TableCell[][] tableCells = data.toArray(new TableCell[0][]);
        return new Table(header, tableCells, "Тревоги отсутствуют");

    }

    private static boolean isOperateAlarm(IAlarm alarm) {
        return true; //TODO как узнать такую тревогу???
    }

    private static boolean isFalseClientAlarm(IAlarm alarm) {
        return false; //TODO как узнать такую тревогу???
    }

    private static boolean isFalseDeviceAlarm(IAlarm alarm) {
        return false; //TODO как узнать такую тревогу???
    }

}
