/*
 * Checks the database that DB.check builds from conf/db-schema.xml in two ways. The first test
 * looks up every table the XML names in information_schema, calls the SQL functions with ids that
 * match no rows, and counts the seeded reference rows. It then runs DB.check again to show that a
 * digest of the structure and the seeded counts stay the same. The second test inserts a probe row
 * into several reference tables plus two rows through server code, then calls data access methods
 * across the server, so a missing table or column shows up as an exception. The probe rows are
 * removed in finally.
 */
package smpo.server.toolbox;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.common.enums.Event;
import smpo.common.toolbox.AtomTime;
import smpo.server.api.utils.services.ApiFixture;
import smpo.server.data.AlarmReport;
import smpo.server.data.DeviceType;
import smpo.server.data.EquipmentType;
import smpo.server.data.GroupCondition;
import smpo.server.data.ObjectCondition;
import smpo.server.data.ObjectType;
import smpo.server.data.PhoneType;
import smpo.server.data.convert.EventCategory;
import smpo.server.data.convert.EventCode;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.Broadcast;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Killer;
import smpo.server.factory.Root;
import smpo.server.primitives.Alarm;
import smpo.server.primitives.Bank;
import smpo.server.primitives.BroadcastContext;
import smpo.server.primitives.Category;
import smpo.server.primitives.Channel;
import smpo.server.primitives.ChannelParameter;
import smpo.server.primitives.Contract;
import smpo.server.primitives.Customer;
import smpo.server.primitives.CustomerPhone;
import smpo.server.primitives.Device;
import smpo.server.primitives.DevicePhone;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.EventFilter;
import smpo.server.primitives.EventsStat;
import smpo.server.primitives.Extender;
import smpo.server.primitives.Fault;
import smpo.server.primitives.Fiscal;
import smpo.server.primitives.Global;
import smpo.server.primitives.GuardCluster;
import smpo.server.primitives.GuardGroup;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.History;
import smpo.server.primitives.IpModem;
import smpo.server.primitives.Notification;
import smpo.server.primitives.ObjectImage;
import smpo.server.primitives.ObjectPhone;
import smpo.server.primitives.ObjectPlan;
import smpo.server.primitives.ObjectWatch;
import smpo.server.primitives.ObjectWatchDay;
import smpo.server.primitives.Order;
import smpo.server.primitives.PassKey;
import smpo.server.primitives.Permission;
import smpo.server.primitives.PhoneAction;
import smpo.server.primitives.ProductionServerInfo;
import smpo.server.primitives.PushDevice;
import smpo.server.primitives.ReportTemplateImpl;
import smpo.server.primitives.Request;
import smpo.server.primitives.Responsible;
import smpo.server.primitives.ResponsiblePhone;
import smpo.server.primitives.Role;
import smpo.server.primitives.RoleSection;
import smpo.server.primitives.Route;
import smpo.server.primitives.Section;
import smpo.server.primitives.Sensor;
import smpo.server.primitives.SpecialDays;
import smpo.server.primitives.TariffOptionRecord;
import smpo.server.primitives.TariffRecord;
import smpo.server.primitives.Umka;
import smpo.server.primitives.UmkaAllSettings;
import smpo.server.primitives.UmkaPhone;
import smpo.server.primitives.User;
import smpo.server.primitives.UserParameter;
import smpo.server.primitives.UserSound;
import smpo.server.primitives.UserToken;
import smpo.server.primitives.Watcher;
import smpo.server.primitives.WatcherParameter;
import smpo.server.primitives.WatcherPhone;
import smpo.server.primitives.responsible.ResponsibleContract;
import smpo.server.primitives.responsible.ResponsibleObject;
import smpo.server.statistic.StatisticOfUpdates;
import smpo.server.statistic.StatisticType;

/**
 * The server builds its PostgreSQL database from conf/db-schema.xml (DB.check), and the code that
 * uses each table finds it and its columns there.
 */
@Timeout(120)
class DbSchemaTest {

    /**
     * Resource path used by both DB.check and DB.getTableNames.
     */
    private static final String XML = "/conf/db-schema.xml";

    @BeforeAll
    static void start() throws Exception {
        GuardFactory.setBlocked(false);
        ApiFixture.start(); // a fresh database, built by DB.check(XML)
    }

    /** Columns with their types and defaults, enum labels and function bodies of the database. */
    private static String structure() throws Exception {
        // Folds every public column (table, name, type, default), every enum label and every
        // public function body into one md5 over the sorted joined lines. A change to any of them
        // changes the string, and sorting makes the result independent of catalog order.
        return ApiFixture.queryString("SELECT md5(string_agg(x, '|' ORDER BY x)) FROM ("
                + "SELECT concat_ws(' ', table_name, column_name, udt_name, column_default) x FROM information_schema.columns"
                + " WHERE table_schema = 'public' UNION ALL SELECT concat_ws(' ', typname, enumlabel) FROM pg_enum, pg_type"
                + " WHERE pg_type.oid = enumtypid UNION ALL SELECT concat_ws(' ', proname, prosrc) FROM pg_proc"
                + " WHERE pronamespace = 'public'::regnamespace) s");
    }

    @Test
    void checkBuildsEveryTableAndASecondRunChangesNothing() throws Exception {
        // The first element of each array is the table name, which must exist exactly once in the
        // public schema.
        for (String[] table : DB.getTableNames(XML)) {
            assertEquals("1", ApiFixture.queryString("SELECT count(*) FROM information_schema.tables"
                    + " WHERE table_schema = 'public' AND table_name = ?", table[0]), table[0]);
        }
        // the functions that the report builder (009 smpo.report_generator) calls, in its argument forms;
        // on rows that do not exist all but the guard time and the check result are NULL
        assertEquals("0|КТС не проверена", ApiFixture.queryString("SELECT concat_ws('|',"
                + " guard_time(-1, '1970-01-01 00:00:00.0', '2024-01-01T10:00'),"
                + " last_kts_check_time(-1, '1970-01-01 00:00:00.0', '1970-01-01 00:00:00.0'),"
                + " last_kts_check_result(-1, '1970-01-01 00:00:00.0', '1970-01-01 00:00:00.0'),"
                + " object_responsibles(-1), device_service_status(-1, 'Online'), device_phones(-1), alarm_source(-1),"
                + " alarm_zone_type(-1), alarm_zone_name(-1), alarm_message(-1), alarm_report_cause(-1), alarm_user(-1),"
                + " alarm_select_gz_time(-1), alarm_arrive_time(-1), alarm_report_gz(-1), alarm_gz_number(-1),"
                + " alarm_report_dch(-1), alarm_report_pch(-1), alarm_cancel_time(-1))"));
        // the reference rows the jobs read: object conditions, event categories, every code of
        // Event once in the base table 1
        String rows = "SELECT concat_ws('|', (SELECT count(*) FROM conditions_object WHERE id IN (-1, 2, 4, 5, 6, 11)),"
                + " (SELECT count(*) FROM event_categories WHERE id IN (2, 4, 6, 10, 11)),"
                + " (SELECT count(DISTINCT id_code) FROM event_layers WHERE id_table = 1),"
                + " (SELECT count(*) FROM event_layers WHERE id_table = 1))";
        // Expected: all six listed conditions, all five categories, and each Event code in table 1
        // exactly once; the distinct count equal to the row count rules out duplicates.
        String seeded = "6|5|" + Event.values().length + "|" + Event.values().length;
        assertEquals(seeded, ApiFixture.queryString(rows));
        // The digest taken here is compared after the second check; equal digests and equal counts
        // mean the rerun changed no column, enum, function or seeded row.
        String before = structure();
        DB.check(XML);
        assertEquals(before, structure());
        assertEquals(seeded, ApiFixture.queryString(rows));
    }

    @Test
    void theCodeFindsItsTablesAndColumns() throws Exception {
        // Ids of the fixture's watcher and user, passed to the per-owner lookups.
        long w = ApiFixture.watcher().getId();
        long u = ApiFixture.user().getId();
        // reference rows that the server only reads, and two rows it writes; all removed at the end
        List<String> seeds = List.of(
                "types_device (eng_name, rus_name, rus_nicname) VALUES ('probe', 'проба', 'пр')",
                "types_equipment (equipment) VALUES ('probe')",
                "types_phone (type_name) VALUES ('probe')",
                "conditions_object (description) VALUES ('probe')",
                "conditions_gz (description) VALUES ('probe')",
                "categories (category_name) VALUES ('probe')",
                "event_categories (description) VALUES ('probe')",
                "event_codes (description, message) VALUES ('probe', '1')",
                "roles_section (name) VALUES ('probe')",
                "roles_permission (name) VALUES ('probe')",
                "goods (type) VALUES ('probe')",
                "repair_history (reason) VALUES ('probe')",
                "storage_history (remark) VALUES ('probe')");
        try {
            for (String seed : seeds) {
                ApiFixture.queryString("INSERT INTO " + seed + " RETURNING 1");
            }
            // The max(id) read after the inserts is the id handed to new RoleSection.
            long section = Long.parseLong(ApiFixture.queryString("SELECT max(id) FROM roles_section"));
            // Two written rows: a global that readEveryTable reads back as 7, and a failed
            // statistic that makes the watcher's statistic list non-empty.
            new Global("schemaProbe", 7L).update();
            StatisticOfUpdates.createFailedStatistic(StatisticType.NONE, "probe", w).update();
            readEveryTable(w, u, section);
        } finally {
            for (String seed : seeds) {
                // Turns each seed into its delete by keeping the table and its first column; e.g.
                // "types_device (eng_name, rus_name, rus_nicname) VALUES ..." becomes
                // "types_device WHERE eng_name = 'probe'". This works because every seed puts
                // 'probe' in its first column.
                ApiFixture.queryString("DELETE FROM " + seed.replaceAll(" \\((\\w+).*", " WHERE $1 = 'probe'") + " RETURNING 1");
            }
            // The two written rows are removed by their own keys, since the seed pattern does not
            // cover them.
            ApiFixture.queryString("DELETE FROM globals WHERE name = 'schemaProbe' RETURNING 1");
            ApiFixture.queryString("DELETE FROM statistic_updates WHERE information = 'probe' RETURNING 1");
        }
    }

    /**
     * Nested assertAll runs every call and reports all failures together instead of stopping at
     * the first. Most calls only have to run without an exception; those wrapped in assertFalse
     * also need the seeded or fixture rows. An id of -1 is passed where no matching row is needed.
     */
    private static void readEveryTable(long w, long u, long section) {
        // From epoch 0 to now covers every time-bounded query.
        Timestamp from = new Timestamp(0);
        Timestamp to = AtomTime.currentTime();
        assertAll(
            () -> assertAll("people, access and tariffs",
                () -> assertFalse(Watcher.list().isEmpty()),
                () -> WatcherParameter.list(w),
                () -> WatcherPhone.list(w),
                () -> IpModem.list(w),
                () -> IpModem.list(),
                () -> PhoneAction.list(w),
                () -> assertFalse(User.list().isEmpty()),
                () -> UserParameter.list(u),
                () -> UserToken.findAll(),
                () -> Role.list(),
                () -> Role.list(u),
                () -> assertFalse(Permission.list().isEmpty()),
                () -> Permission.list(1L),
                () -> new RoleSection(section),
                () -> TariffRecord.list(),
                () -> TariffOptionRecord.list(),
                () -> TariffOptionRecord.list(w),
                () -> assertEquals(7L, new Global("schemaProbe").get()),
                () -> Root.getInstance().load("probe", "probe"),
                () -> Bank.list(),
                () -> assertFalse(new StatisticOfUpdates().getStatisticListByWatcherID(w).isEmpty())),
            () -> assertAll("reference data",
                () -> assertFalse(DeviceType.list().isEmpty()),
                () -> assertFalse(EquipmentType.list().isEmpty()),
                () -> assertFalse(PhoneType.list().isEmpty()),
                () -> assertFalse(ObjectCondition.list().isEmpty()),
                () -> assertFalse(GroupCondition.list().isEmpty()),
                () -> assertFalse(Category.list().isEmpty()),
                () -> assertFalse(EventCategory.list().isEmpty()),
                () -> assertFalse(EventCode.list().isEmpty()),
                () -> ObjectType.list(),
                () -> AlarmReport.findAll(),
                () -> EventConverter.getInstance().init(),
                () -> ReportTemplateImpl.list(),
                () -> UserSound.list(),
                () -> assertFalse(ProductionServerInfo.makeGoodsPackages(0).isEmpty()),
                () -> assertFalse(ProductionServerInfo.makeRepairHistoryPackages(0).isEmpty()),
                () -> assertFalse(ProductionServerInfo.makeStorageHistoryPackages(0).isEmpty()),
                () -> ProductionServerInfo.makeDevicesPackages(1)),
            () -> assertAll("customers, objects and devices",
                () -> Customer.list(),
                () -> CustomerPhone.list(-1L),
                () -> Contract.list(),
                () -> GuardObject.list(),
                () -> GuardObject.countTracks(from, to, List.of(-1L)),
                () -> GuardObject.findDeletedByTime(w, from, to),
                () -> ObjectPhone.list(-1L),
                () -> SpecialDays.list(w),
                () -> ObjectWatch.findAll(),
                () -> ObjectWatchDay.getWatchDayList(-1L),
                () -> ObjectImage.list(),
                () -> ObjectPlan.list(),
                () -> Device.list(),
                () -> DevicePhone.list(),
                () -> Channel.list(),
                () -> ChannelParameter.list(-1L),
                () -> Section.list(),
                () -> Extender.list(),
                () -> Sensor.list(),
                () -> PassKey.findResponsiblesKeys(),
                () -> Responsible.list(),
                () -> ResponsibleObject.findAll(),
                () -> ResponsibleContract.findAll(),
                () -> ResponsiblePhone.list(),
                () -> PushDevice.list(),
                () -> Umka.list(),
                () -> UmkaPhone.list(),
                () -> UmkaAllSettings.list("probe"),
                () -> GuardGroup.list(),
                () -> GuardCluster.list(w),
                () -> EventFilter.list(ApiFixture.user()),
                () -> Broadcast.list(),
                () -> BroadcastContext.list(-1L),
                () -> Route.list(),
                () -> Route.listRoutesObject(),
                () -> Request.list(),
                () -> Order.list()),
            () -> assertAll("events, alarms and journals",
                () -> Envelope.getLastId(),
                () -> Envelope.list(null, from, to, 10, 0L),
                () -> EventsStat.findAllByTime(from),
                () -> Alarm.list(null),
                () -> Alarm.findDoneByWatcherIDAndTime(w, from, to),
                () -> Fault.findActiveByWatcherID(w),
                () -> History.list(w, from, to),
                () -> Fiscal.list(w, from, to),
                () -> Notification.list(),
                () -> Killer.getInstance().killData()));
    }
}
