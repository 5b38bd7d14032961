/*
 * Runs each report builder of the package on one small model and checks cells and texts of the
 * structure it returns. JUnit makes a new instance per test, so the constructor rebuilds the shop,
 * its alarm with four history steps, the group, the device and the sensor every time, and tests
 * may change them freely. The model reaches the registry through GuardFactoryAbstract, whose
 * static instance is replaced once by a Mockito mock. The constructor re-stubs that mock so object
 * 1 and device 3 resolve to this instance's objects, and small helpers pick out the first table,
 * one row's texts and the joined text titles.
 */
package branora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import branora.events_protocol_report.EventProtocolDataReportParamsBuilder;
import branora.events_protocol_report.EventProtocolFields;
import branora.events_protocol_report.EventProtocolReport;
import branora.events_protocol_report.EventProtocolSortType;
import branora.guard_object_state_report.GuardObjectStateReport;
import branora.guard_object_state_report.GuardObjectsStateReportParamsBuilder;
import branora.guard_object_state_report.ObjectStateSortType;
import branora.journal_alarm_report.JournalAlarmReport;
import branora.journal_alarm_report.JournalAlarmReportParamsBuilder;
import branora.object_events_report.ColorParams;
import branora.object_events_report.ObjectEventsReport;
import branora.object_events_report.ObjectEventsReportParamsBuilder;
import branora.object_history_report.ObjectHistoryAlarmReport;
import branora.object_history_report.ObjectHistoryAlarmReportParamsBuilder;
import branora.reports.diagnostic_report.DiagnosticReport;
import branora.reports.diagnostic_report.DiagnosticResult;
import branora.reports.fault_devices_report.FaultDevicesReport;
import branora.reports.fault_devices_report.FaultDevicesReportParamsBuilder;
import branora.reports.object_card_report.ObjectCardField;
import branora.reports.object_card_report.ObjectCardReport;
import branora.reports.object_card_report.ObjectCardReportParams;
import branora.shift_alarm_report.ShiftAlarmReport;
import branora.shift_alarm_report.ShiftAlarmReportParamsBuilder;
import branora.structure.DiagnosticResultElement;
import branora.structure.ReportElement;
import branora.structure.ReportStructure;
import branora.structure.TableElement;
import branora.structure.TextElement;
import branora.summary_alarm_report.SummaryAlarmFieldParamsBuilder;
import branora.summary_alarm_report.SummaryAlarmsReport;
import branora.tables.AlarmHistoryTableGenerator;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.HistoryType;
import smpo.common.enums.SensorType;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.ISensor;
import smpo.common.primitives.Address;
import smpo.common.prototypes.AlarmPrototype;
import smpo.common.prototypes.DevicePrototype;
import smpo.common.prototypes.EnvelopePrototype;
import smpo.common.prototypes.EventCategoryPrototype;
import smpo.common.prototypes.GuardFactoryAbstract;
import smpo.common.prototypes.GuardGroupPrototype;
import smpo.common.prototypes.GuardObjectPrototype;
import smpo.common.prototypes.HistoryPrototype;
import smpo.common.prototypes.SectionPrototype;
import smpo.common.prototypes.SensorPrototype;
import smpo.common.prototypes.SensorTypePrototype;

/**
 * Each report builder turns a few model objects into its structure: a guarded shop with one
 * alarm (raised by an envelope, handled by a guard group), one device and one sensor.
 */
class ReportsTest {

    /**
     * START and END are one day apart in the JVM's local time and enclose the alarm's 10:15 time,
     * so every report period includes it.
     */
    static final long START = Timestamp.valueOf("2024-05-17 08:00:00").getTime();
    static final long END = Timestamp.valueOf("2024-05-18 08:00:00").getTime();

    final GuardObjectPrototype shop = new GuardObjectPrototype();
    final EnvelopePrototype envelope = new EnvelopePrototype();
    final AlarmPrototype alarm = new AlarmPrototype();
    final GuardGroupPrototype group = new GuardGroupPrototype();
    final DevicePrototype device = new DevicePrototype();
    final SensorPrototype sensor = new SensorPrototype();

    /**
     * Static and shared by all tests. Only its getObject(1) and getDevice(3) answers are stubbed;
     * any other call gets Mockito's default.
     */
    static final GuardFactoryAbstract factory = Mockito.mock(GuardFactoryAbstract.class);

    /** The model objects need the process-wide registry the program sets up; here a mock. */
    @BeforeAll
    static void installFactory() throws Exception {
        // The private static field is set by reflection before any instance exists, since
        // @BeforeAll runs ahead of the constructor.
        java.lang.reflect.Field instance = GuardFactoryAbstract.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, factory);
    }

    ReportsTest() throws Exception {
        shop.setId(1);
        shop.setNumber("101");
        shop.setName("Магазин");
        Address address = new Address();
        address.setCity("Тверь");
        address.setStreet("ул. Советская");
        address.setHouse("5");
        shop.setAddress(address);
        shop.setGuardStatus(GuardStatus.Guard);
        // One hour (3,600,000 ms) after START, inside the report period.
        shop.setLastPacketTime(new Timestamp(START + 3_600_000));

        envelope.setObjectID(1);
        envelope.setMessage("Тревога шлейфа");
        envelope.setSection(1);
        envelope.setSensor(2);
        envelope.setReceiveTime(Timestamp.valueOf("2024-05-17 10:15:00"));
        envelope.setTime(Timestamp.valueOf("2024-05-17 10:15:00"));
        // These are the text and background colours; the events protocol test expects the
        // background one in its first cell.
        envelope.setColor("#FFFFFF");
        envelope.setBgColor("#FF0000");

        group.setId(5);
        group.setNumber("7");

        alarm.setObjectID(1);
        // The reason envelope supplies the message, plus the section 1 and sensor 2 that the
        // journal shows as 1/2.
        alarm.setReasonEnvelope(envelope);
        alarm.setTime(Timestamp.valueOf("2024-05-17 10:15:00"));
        // All four steps refer to 5, the group's id, so the journal resolves them to group number
        // 7. The Report step's comment is the reason the journal shows.
        alarm.setHistory(List.of(
                history(HistoryType.Select, 5, "назначена", "10:16:00"),
                history(HistoryType.Arrive, 5, "ГЗ прибыл", "10:25:00"),
                history(HistoryType.Report, 5, "Причина: вскрытие окна", "10:30:00"),
                history(HistoryType.Done, 5, "Отбой тревоги", "10:40:00")));

        device.setId(3);
        device.setNumber("0003");
        device.setDescription("Прибор ПК4");

        sensor.setId(2);
        // Takes the first constant; no report is checked on the type.
        sensor.setType(SensorType.values()[0]);
        sensor.setDescription("Окно");

        // Device 3 is the id stubbed below, so a report looking up the envelope's device gets this
        // one.
        envelope.setDeviceID(3);
        Mockito.when(factory.getObject(1L)).thenReturn(shop);
        // This stubbing is repeated for each instance and the latest one wins, so the shared mock
        // always answers with the current test's objects.
        Mockito.when(factory.getDevice(3L)).thenReturn(device);
    }

    /**
     * Each step gets the given time of day on the alarm's day.
     */
    private static IHistory history(HistoryType type, long ref, String comment, String time) {
        HistoryPrototype history = new HistoryPrototype(type, ref, comment);
        history.setTime(Timestamp.valueOf("2024-05-17 " + time));
        return history;
    }

    private Map<Long, IGuardObject> objects() {
        Map<Long, IGuardObject> objects = new HashMap<>();
        objects.put(shop.getId(), shop);
        return objects;
    }

    /**
     * Takes the first TableElement only; orElseThrow fails the test when the report holds no
     * table.
     */
    private static Table table(ReportStructure structure) {
        return structure.getStructure().stream().filter(e -> e instanceof TableElement)
                .map(e -> ((TableElement) e).getTable()).findFirst().orElseThrow();
    }

    private static List<String> row(Table table, int index) {
        // Turns a row's cells into their texts so the row can be compared with lists of strings.
        return java.util.Arrays.stream(table.getData()[index]).map(TableCell::getValue).collect(Collectors.toList());
    }

    /**
     * Joins the titles of all TextElements with line breaks, for contains checks on the report's
     * summary lines.
     */
    private static String texts(ReportStructure structure) {
        return structure.getStructure().stream().filter(e -> e instanceof TextElement)
                .map(e -> ((TextElement) e).getTitle()).collect(Collectors.joining("\n"));
    }

    @Test
    void journalOfAlarms() throws Exception {
        ReportStructure report = JournalAlarmReport.getReportStructure(JournalAlarmReportParamsBuilder.createJournalAlarmReportParams()
                .withAlarms(new IAlarm[]{alarm}).withObjectsHashMap(objects()).withGroups(new IGuardGroup[]{group})
                .withStartPeriod(START).withEndPeriod(END).withOfficerName("Иванов").build());
        List<String> row = row(table(report), 0);
        assertTrue(row.containsAll(List.of("1", "101", "Магазин", "Тревога шлейфа", "1/2", "Причина: вскрытие окна")), row.toString());
        // The group cell joins ГЗ and the group number 7, then, after a line break, the Arrive
        // step's time 10:25:00 with the day.
        assertTrue(row.contains("ГЗ 7\n:10:25:00 17.05.2024"), row.toString());
        // One alarm goes in, so the total line counts 1.
        assertTrue(texts(report).contains("Всего тревог за отчетный период: 1"));
    }

    @Test
    void shiftAlarms() throws Exception {
        // withOfficerNam is the builder's method name as it stands.
        ReportStructure report = ShiftAlarmReport.getReportStructure(ShiftAlarmReportParamsBuilder.createShiftAlarmReportParams()
                .withAlarms(new IAlarm[]{alarm}).withObjectsHashMap(objects()).withGroups(new IGuardGroup[]{group})
                .withStartShiftPeriod(START).withEndShiftPeriod(END).withOfficerNam("Иванов").build());
        assertTrue(row(table(report), 0).contains("Магазин"));
        assertTrue(texts(report).contains("Дежурный офицер: Иванов"));
    }

    @Test
    void summaryOfAlarms() throws Exception {
        Map<Long, ISensor> sensors = new HashMap<>();
        sensors.put(sensor.getId(), sensor);
        ReportStructure report = SummaryAlarmsReport.getReportStructure(SummaryAlarmFieldParamsBuilder.createSummaryAlarmFieldParams()
                .withAlarms(new IAlarm[]{alarm}).withObjectsHashMap(objects()).withSensorsHashMap(sensors)
                .withSensorTypePrototypes(new SensorTypePrototype[0]).withStartPeriod(START).withEndPeriod(END).build());
        List<String> row = row(table(report), 0);
        assertTrue(row.containsAll(List.of("101", "Тревога шлейфа")), row.toString());
    }

    @Test
    void summaryOfAlarmsNamesTheAlarmsZone() throws Exception {
        // Device 3, section 1 and index 2 match the alarm's envelope, so the report can tie the
        // alarm to this sensor and show its description. The plain summary test leaves these unset
        // and checks only the number and the message.
        sensor.setDeviceID(3);
        sensor.setSectionIndex(1);
        sensor.setIndex(2);
        Map<Long, ISensor> sensors = new HashMap<>();
        sensors.put(sensor.getId(), sensor);
        ReportStructure report = SummaryAlarmsReport.getReportStructure(SummaryAlarmFieldParamsBuilder.createSummaryAlarmFieldParams()
                .withAlarms(new IAlarm[]{alarm}).withObjectsHashMap(objects()).withSensorsHashMap(sensors)
                .withSensorTypePrototypes(new SensorTypePrototype[0]).withStartPeriod(START).withEndPeriod(END).build());
        assertTrue(row(table(report), 0).contains("Окно"), row(table(report), 0).toString());
    }

    @Test
    void objectHistory() throws Exception {
        ReportStructure report = ObjectHistoryAlarmReport.getReportStructure(ObjectHistoryAlarmReportParamsBuilder.createObjectHistoryAlarmReportParams()
                .withAlarms(new IAlarm[]{alarm}).withStartPeriod(START).withEndPeriod(END)
                .withSensorsHashMap(new HashMap<>()).withSensorTypePrototypes(new SensorTypePrototype[0]).withGuardObject(shop).build());
        List<String> row = row(table(report), 0);
        assertTrue(row.contains("Тревога шлейфа"), row.toString());
    }

    @Test
    void eventsProtocol() throws Exception {
        EventCategoryPrototype alarmCategory = new EventCategoryPrototype();
        ReportStructure report = EventProtocolReport.getReportStructure(EventProtocolDataReportParamsBuilder.createEventProtocolDataReportParams()
                .withFields(EventProtocolFields.values()).withGuardObjects(objects()).withEnvelopes(new IEnvelope[]{envelope})
                .withStartPeriod(START).withEndPeriod(END).withOfficerName("Иванов").withColorParams(new ColorParams(new HashMap<>()))
                .withEnvelopeTypes(new EventCategoryPrototype[]{alarmCategory}).withEventProtocolSortType(EventProtocolSortType.values()[0]).build());
        Table table = table(report);
        List<String> row = row(table, 0);
        // The time cell uses day.month.year, then hours:minutes:seconds.
        assertTrue(row.containsAll(List.of("1", "17.05.2024 10:15:00")), row.toString());
        assertTrue(row.stream().anyMatch(cell -> cell.contains("Советская")), row.toString());
        // Here the cell takes the envelope's background colour; with a default ColorParams, the
        // object events test below expects no colour at all.
        assertEquals("#FF0000", table.getData()[0][0].getColor());
    }

    @Test
    void objectEvents() throws Exception {
        ReportStructure report = ObjectEventsReport.getReportStructure(ObjectEventsReportParamsBuilder.createObjectEventsReportParams()
                .withEnvelopes(new IEnvelope[]{envelope}).withColorParams(new ColorParams()).withStartDate(START).withEndDate(END)
                .withOfficerName("Иванов").withEnvelopeTypes(new EventCategoryPrototype[0]).withGuardObject(shop).build());
        Table table = table(report);
        assertTrue(row(table, 0).contains("17.05.2024 10:15:00"), row(table, 0).toString());
        assertEquals(null, table.getData()[0][0].getColor());
    }

    @Test
    void guardObjectState() throws Exception {
        ReportStructure report = GuardObjectStateReport.getReportStructure(GuardObjectsStateReportParamsBuilder.aGuardObjectsStateReportParams()
                .withObjectTypesMap(new HashMap<>()).withObjectConditionsMap(new HashMap<>()).withOfficerName("Иванов")
                .withObjectStateSortType(ObjectStateSortType.UIN).withGuardObjects(new IGuardObject[]{shop}).build());
        List<String> row = row(table(report), 0);
        // GuardStatus.Guard shows as Взят in the state column.
        assertTrue(row.containsAll(List.of("101", "Взят")), row.toString());
    }

    @Test
    void faultDevices() {
        Map<Long, IDevice> devices = new HashMap<>();
        devices.put(device.getId(), device);
        ReportStructure report = FaultDevicesReport.createFaultDeviceReport(new FaultDevicesReportParamsBuilder()
                .withDevices(devices).withObjects(objects()).buildParams());
        // The device cell is its number and its description joined by one space.
        assertTrue(row(table(report), 0).contains("0003 Прибор ПК4"), row(table(report), 0).toString());
    }

    @Test
    void faultDevicesKeepTheAddressesGivenWhenAnObjectHasNone() {
        GuardObjectPrototype kiosk = new GuardObjectPrototype();
        kiosk.setId(2);
        // Object 2 has no address, while the shop has one.
        kiosk.setAddress(null);
        Map<Long, IGuardObject> objects = objects();
        objects.put(kiosk.getId(), kiosk);
        // One section per object ties the device to both the shop and object 2. The device is
        // rebuilt per test, so these sections do not reach other tests.
        for (long id = 1; id <= 2; id++) {
            SectionPrototype section = new SectionPrototype();
            section.setObjectID(id);
            device.addSection(section);
        }
        Map<Long, IDevice> devices = new HashMap<>();
        devices.put(device.getId(), device);
        ReportStructure report = FaultDevicesReport.createFaultDeviceReport(new FaultDevicesReportParamsBuilder()
                .withDevices(devices).withObjects(objects).buildParams());
        // The shop's formatted address must still be in the row, so the other object's missing
        // address neither empties nor replaces it.
        assertTrue(row(table(report), 0).contains("Тверь, ул. Советская, д. 5"), row(table(report), 0).toString());
    }

    @Test
    void objectCard() {
        ObjectCardReportParams params = new ObjectCardReportParams();
        params.setGuardObject(shop);
        params.setSelectedFields(new ObjectCardField[]{ObjectCardField.UIN, ObjectCardField.NAME, ObjectCardField.ADDRESS});
        ReportStructure report = ObjectCardReport.createObjectCardReport(params);
        Table table = table(report);
        // Rows follow the order of the selected fields, with the value in column 1: UIN, then
        // name, then the address built from city, street and house.
        assertEquals("101", table.getData()[0][1].getValue());
        assertEquals("Магазин", table.getData()[1][1].getValue());
        assertEquals("Тверь, ул. Советская, д. 5", table.getData()[2][1].getValue());
    }

    @Test
    void diagnostic() {
        ReportStructure report = DiagnosticReport.getReportStructure("Проверка", new DiagnosticResult[]{
                DiagnosticResult.createSuccessDiagnosticResult("База данных"),
                DiagnosticResult.createFailDiagnosticResult("Сервер", "нет связи")});
        List<ReportElement> results = report.getStructure().stream().filter(e -> e instanceof DiagnosticResultElement).collect(Collectors.toList());
        assertEquals(2, results.size());
        // The result elements keep the order given, so index 1 is the failed result, carrying its
        // notification.
        assertEquals("нет связи", ((DiagnosticResultElement) results.get(1)).getDiagnosticResult().getNotification());
    }

    @Test
    void alarmHistoryTable() {
        Table table = AlarmHistoryTableGenerator.createAlarmHistoryTable(alarm);
        // There is one row per history step and no header row. Row 1 is the Arrive step, shown as
        // its time, the step's label and its comment.
        assertEquals(4, table.getRowCount());
        assertEquals(List.of("10:25:00 17.05.2024", "Прибытие ГЗ на объект", "ГЗ прибыл"), row(table, 1));
    }
}
