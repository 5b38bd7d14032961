/*
 * Builds PostgreSQL text fragments for one watcher's report: select-list expressions for template
 * fields, an ORDER BY from the template's column settings, a base WHERE condition per table, and
 * filtered subqueries aliased with their table name. The constructor fixes the watcher id,
 * template and time zone used throughout. The subqueries nest through calls: makeDevices_C pulls
 * in makeDevices_O (devices with groups) and makeContracts_O (contracts with objects), which use
 * the getFiltered and make…Where methods. As a result, one filter map drives every level.
 * Everything is plain string concatenation, and the make…Where fragments end with a space so more
 * text can follow.
 */
package smpo.report_generator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smpo.common.interfaces.ReportTemplate;

public class NonStaticParts {
    /**
     * Appended as-is into the contracts, devices and objects base conditions. A null value is
     * written as the text null.
     */
    private final Long watcherID;
    /**
     * Supplies the "data" column array read by makeOrderBy and the time windows for the guard-time
     * and KTS select expressions.
     */
    private final ReportTemplate reportTemplate;
    /**
     * Used only as an argument to ReportHelper.getTimeValues, together with the template.
     */
    private final String tz;

    public NonStaticParts(Long watcherID, ReportTemplate reportTemplate, String tz) {
        this.watcherID = watcherID;
        this.reportTemplate = reportTemplate;
        this.tz = tz;
    }

    /**
     * Maps a template field name to its SQL select-list expression, adding an alias where the
     * expression is a function call or a computed value. Any name without a case falls through to
     * the default and is returned unchanged.
     */
    public String templateFieldToPostgresFunction(final String field) {
        switch (field) {
            case "contractNumber"           :
                return "contracts.contract_number";
            case "contractStartDate"        :
                return "contracts.date_start";
            case "contractEndDate"          :
                return "contracts.date_end";
            case "contractState"            :
                return "contracts.status";
            case "contractBalance"          :
                return "contracts.balance";

            case "objectIN"                 :
                // Both objects.pnumber and devices.pnumber (see deviceIN) exist. The aliases
                // o_pnumber and d_pnumber give them distinct output names.
                return "objects.pnumber AS o_pnumber";
            case "objectName"               :
                return "objects.object_name";
            case "objectType"               :
                return "objects.id_type";
            case "objectMark"               :
                return "objects.tags";
            case "objectGuardTime"          : {
                // The template must yield at least two time values, which become the second and
                // third arguments of guard_time. With fewer, get(1) throws
                // IndexOutOfBoundsException.
                List<String> guardTime = getGuardTime();
                return "guard_time(" +
                        "objects.id" +
                        ", " + quoteLiteral(guardTime.get(0)) +
                        "," + quoteLiteral(guardTime.get(1)) + ") AS guard_time";
            }
            case "KTSCheckTime"             : {
                // Both values pass through quoteLiteral, so a quote inside a template time value
                // cannot end the literal early.
                List<String> checkTime = getKTSCheckTime();
                return "last_kts_check_time(" +
                        "objects.id" +
                        ", " + quoteLiteral(checkTime.get(0)) +
                        "," + quoteLiteral(checkTime.get(1)) + ") AS kts_time";
            }
            case "KTSCheckStatus"           : {
                // Reuses the KTSCheckTime window, so the check time and check result columns are
                // computed over the same two bounds.
                List<String> checkStatusTime = getKTSCheckTime();
                return "last_kts_check_result(" +
                        "objects.id" +
                        ", " + quoteLiteral(checkStatusTime.get(0)) +
                        "," + quoteLiteral(checkStatusTime.get(1)) + ") AS kts_result";
            }
            case "objectResponsibles"       :
                return "object_responsibles(objects.id) AS o_responsibles";
            case "objectGuardStatus"        :
                return "objects.guard_status AS o_guard_status";
            case "objectFaultStatus"        :
                return "objects.fault_status AS o_fault_status";
            case "objectAlarmStatus"        :
                return "objects.alarm_status AS o_alarm_status";
            case "objectState"              :
                // Joins the three object statuses with single spaces; concat treats a NULL status
                // as empty text.
                return "concat(objects.guard_status, ' ', objects.alarm_status, ' ', " +
                        "objects.fault_status) AS status";
            // NULLIF turns each empty part into NULL, and in PostgreSQL a prefix || NULL is NULL,
            // so concat_ws drops both the part and its prefix. For example, city 'A', street 'B',
            // house '' and every other part '' gives "A, ул. B" with no house prefix. A place_type
            // outside the three listed values puts the flat number in with no prefix.
            case "objectAddress"            :
                return "concat_ws(', ', " +
                        "NULLIF(objects.country,'')" +
                        ", NULLIF(objects.region,'')" +
                        ", NULLIF(objects.district,'')" +
                        ", NULLIF(objects.city,'')" +
                        ", 'ул. ' || NULLIF(objects.street,'')" +
                        ", 'д.' || NULLIF(objects.house,'')" +
                        ", 'стр.' || NULLIF(objects.building,'')" +
                        ", 'к.' || NULLIF(objects.corpus,'')" +
                        ", 'эт.' || NULLIF(objects.floor,'')" +
                        ", 'п.' || NULLIF(objects.doorway,'')" +
                        ", CASE " +
                        "WHEN objects.place_type = 'Квартира' then 'кв.' " +
                        "WHEN objects.place_type = 'Офис' then 'офис ' " +
                        "WHEN objects.place_type = 'Помещение' then 'пом.' " +
                        "ELSE '' " +
                        "END || NULLIF(objects.flat,'')" +
                        ", 'инд.' || NULLIF(objects.zip,'')) " +
                        "AS full_address";

            case "deviceIN"                 :
                return "devices.pnumber AS d_pnumber";
            case "deviceType"               :
                return "devices.device_type";
            case "deviceOnlineStatus"       :
                return "device_service_status(devices.id, 'Online') AS device_online_status";
            case "deviceBlockedStatus"      :
                return "device_service_status(devices.id, 'Blocked') AS device_blocked_status";
            case "deviceSuspendedStatus"    :
                return "device_service_status(devices.id, 'Suspended') AS device_suspended_status";
            case "deviceGuardStatus"        :
                return "devices.guard_status AS d_guard_status";
            case "deviceFaultStatus"        :
                return "devices.fault_status AS d_fault_status";
            case "deviceAlarmStatus"        :
                return "devices.alarm_status AS d_alarm_status";
            case "deviceState"              :
                // Same shape as objectState, but over the devices columns.
                return "concat(devices.guard_status," +
                        " ' ', devices.alarm_status," +
                        " ' ', devices.fault_status) " +
                        "AS guard_status";
            case "deviceChannel"            :
                return "devices.link_status";
            case "deviceVersion"            :
                return "devices.version";
            case "devicePhones"             :
                return "device_phones(devices.id) AS d_phones";

            case "eventCode"                :
                return "events.id_code";
            case "eventTime"                :
                return "events.receive_time";
            case "eventGenerationTime"      :
                return "events.time";
            case "eventType"                :
                return "events.id_category";
            case "eventMessage"             :
                // Uses the same message-and-info expression that the eventMessage filter searches,
                // without the lower().
                return "concat(events.message, ' ', events.info) AS message_info";
            case "eventSection"             :
                return "events.section_index";
            case "eventSensor"              :
                return "events.sensor_index";

            case "alarmDate"                :
                return "alarms.time";
            case "alarmIN"                  :
                // Each alarm column is a per-alarm SQL function called with alarms.id and aliased
                // to a fixed output name.
                return "alarm_source(alarms.id) AS alarm_source";
            case "alarmZoneType"            :
                return "alarm_zone_type(alarms.id) AS alarm_zone_type";
            case "alarmZoneName"            :
                return "alarm_zone_name(alarms.id) AS zone_name";
            case "alarmMessage"             :
                return "alarm_message(alarms.id) AS alarm_message";
            case "alarmReason"              :
                return "alarm_report_cause(alarms.id) AS alarm_report_cause";
            case "alarmOperator"            :
                return "alarm_user(alarms.id) AS alarm_user";
            case "alarmGroupAcceptTime"     :
                return "alarm_select_gz_time(alarms.id) AS alarm_select_gz_time";
            case "alarmGroupArrive"         :
                return "alarm_arrive_time(alarms.id) AS alarm_arrive_time";
            case "alarmGroupReport"         :
                return "alarm_report_gz(alarms.id) AS alarm_report_gz";
            case "alarmGroupNumber"         :
                return "alarm_gz_number(alarms.id) AS alarm_gz_number";
            case "alarmDCHReport"           :
                return "alarm_report_dch(alarms.id) AS alarm_report_dch";
            case "alarmPCHReport"           :
                return "alarm_report_pch(alarms.id) AS alarm_report_pch";
            case "alarmCancelTime"          :
                return "alarm_cancel_time(alarms.id) AS alarm_cancel_time";

            default                         :
                // Returned unchanged, so the text is placed into the select list as given.
                return field;
        }
    }

    /**
     * Produces a SQL string literal by doubling each single quote, so it's becomes 'it''s'.
     * String.valueOf turns a null value into the literal 'null'.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private List<String> getGuardTime() {
        // Reads the objectGuardTime entry of the template, resolved with the instance time zone.
        return ReportHelper.getTimeValues(this.reportTemplate, "objectGuardTime", tz);
    }

    private List<String> getKTSCheckTime() {
        // Shared by the KTSCheckTime and KTSCheckStatus expressions.
        return ReportHelper.getTimeValues(this.reportTemplate, "KTSCheckTime", tz);
    }

    /**
     * Returns an empty string or "ORDER BY " followed by the sort keys, taken in the order the
     * columns appear in the template's data array.
     */
    public String makeOrderBy() {
        StringBuilder result = new StringBuilder();
        JsonArray data = this.reportTemplate.getTemplate().get("data").getAsJsonArray();
        List<String> sorted = new ArrayList<>();

        data.forEach(element -> {
            JsonObject column = element.getAsJsonObject();
            // A column qualifies only if it has a status that is true and a sort that upper-cases
            // to exactly ASC or DESC. matches requires the whole string, so "ascending" or "" is
            // skipped. A qualifying column without a "name" member throws NullPointerException in
            // getAsString.
            if (
                        column.has("status")
                                && column.get("status").getAsBoolean()
                                && column.has("sort")
                                && column.get("sort").getAsString().toUpperCase().matches("ASC|DESC")
            ) {
                // The key expression comes from ReportHelper.makeStringForOrderBy with this
                // instance, followed by the upper-cased direction. A sort of "desc" becomes "
                // DESC".
                sorted.add(
                        ReportHelper.makeStringForOrderBy(this, column.get("name").getAsString()) + " " +
                                column.get("sort").getAsString().toUpperCase()
                );
            }
        });
        // With no qualifying column, nothing is appended and the caller gets an empty string.
        if (!sorted.isEmpty())
            result
                    .append("ORDER BY ")
                    .append(StaticParts.makeStringFromList(sorted));

        return result.toString();
    }

    /**
     * For watcherID 7 this yields "contracts.watcher_id = 7 AND contracts.status != 'Deleted' ",
     * with a trailing space so more text can follow.
     */
    public String makeContractsWhere() {
        StringBuilder where = new StringBuilder();
        where
                .append("contracts.watcher_id")
                .append(" = ")
                .append(watcherID)
                .append(" ")
                .append("AND ")
                .append("contracts.status")
                .append(" != ")
                .append("'")
                .append("Deleted")
                .append("'")
                .append(" ");

        return where.toString();
    }

    /**
     * Keeps this watcher's devices whose status has bit 0x8000 clear. x'8000'::integer is 32768,
     * so status 32769 is excluded (32769 & 32768 = 32768) while status 1 is kept.
     */
    public String makeDevicesWhere() {
        StringBuilder where = new StringBuilder();
        where
                .append("devices.id_watcher")
                .append(" = ")
                .append(watcherID)
                .append(" ")
                .append("AND ")
                .append("(")
                .append("devices.status")
                .append(" & ")
                .append("x'8000'::integer) = 0 ");
        return where.toString();
    }

    /**
     * Same rule as makeDevicesWhere, applied to objects.id_watcher and objects.status.
     */
    public String makeObjectsWhere() {
        StringBuilder where = new StringBuilder();
        where
                .append("objects.id_watcher")
                .append(" = ")
                .append(watcherID)
                .append(" ")
                .append("AND ")
                .append("(")
                .append("objects.status")
                .append(" & ")
                .append("x'8000'::integer) = 0 ");
        return where.toString();
    }

    /**
     * Not scoped by watcher. It excludes id_code 10307 and requires the lowest flags bit to be
     * set, so flags 3 is kept and flags 2 is excluded.
     */
    public String makeEventsWhere() {
        StringBuilder where = new StringBuilder();
        where
                .append("events.id_code")
                .append(" != ")
                .append("10307")
                .append(" ")
                .append("AND ")
                .append("(")
                .append("events.flags")
                .append(" & ")
                .append("1) <> 0")
                .append(" ");
        return where.toString();
    }

    /**
     * Alarms get only the 0x8000 status-bit check and no watcher condition.
     */
    public String makeAlarmsWhere() {
        StringBuilder where = new StringBuilder();
        where
                .append("(")
                .append("alarms.status")
                .append(" & ")
                .append("x'8000'::integer) = 0 ");
        return where.toString();
    }

    /**
     * Produces "(SELECT * FROM objects WHERE <filters><base>) objects". Reusing the table name as
     * the alias lets outer clauses keep writing objects.column. The text from
     * StaticParts.makeFiltersSingleTable is joined straight onto the base condition, with no
     * connector added here.
     */
    public String getFilteredObjects(Map<String, List<String>> tablesFilters) {
        StringBuilder result = new StringBuilder();
        result
                .append("(")
                .append("SELECT ")
                .append("* ")
                .append("FROM ")
                .append("objects")
                .append(" ")
                .append("WHERE ")
                .append(StaticParts.makeFiltersSingleTable(tablesFilters.get("objects")))
                .append(makeObjectsWhere())
                .append(") ")
                .append("objects");
        return result.toString();
    }

    /**
     * Same shape as getFilteredObjects, using the devices filters and makeDevicesWhere.
     */
    public String getFilteredDevices(Map<String, List<String>> tablesFilters) {
        StringBuilder result = new StringBuilder();
        result
                .append("(")
                .append("SELECT ")
                .append("* ")
                .append("FROM ")
                .append("devices")
                .append(" ")
                .append("WHERE ")
                .append(StaticParts.makeFiltersSingleTable(tablesFilters.get("devices")))
                .append(makeDevicesWhere())
                .append(") ")
                .append("devices");
        return result.toString();
    }

    /**
     * Same shape as getFilteredObjects, using the events filters and makeEventsWhere.
     */
    public String getFilteredEvents(Map<String, List<String>> tablesFilters) {
        StringBuilder result = new StringBuilder();
        result
                .append("(")
                .append("SELECT ")
                .append("* ")
                .append("FROM ")
                .append("events")
                .append(" ")
                .append("WHERE ")
                .append(StaticParts.makeFiltersSingleTable(tablesFilters.get("events")))
                .append(makeEventsWhere())
                .append(") ")
                .append("events");
        return result.toString();
    }

    /**
     * Same shape as getFilteredObjects, using the alarms filters and makeAlarmsWhere.
     */
    public String getFilteredAlarms(Map<String, List<String>> tablesFilters) {
        StringBuilder result = new StringBuilder();
        result
                .append("(")
                .append("SELECT ")
                .append("* ")
                .append("FROM ")
                .append("alarms")
                .append(" ")
                .append("WHERE ")
                .append(StaticParts.makeFiltersSingleTable(tablesFilters.get("alarms")))
                .append(makeAlarmsWhere())
                .append(") ")
                .append("alarms");
        return result.toString();
    }

    /**
     * Same shape as getFilteredObjects, using the contracts filters and makeContractsWhere.
     */
    public String getFilteredContracts(Map<String, List<String>> tablesFilters) {
        StringBuilder result = new StringBuilder();
        result
                .append("(")
                .append("SELECT ")
                .append("* ")
                .append("FROM ")
                .append("contracts")
                .append(" ")
                .append("WHERE ")
                .append(StaticParts.makeFiltersSingleTable(tablesFilters.get("contracts")))
                .append(makeContractsWhere())
                .append(") ")
                .append("contracts");
        return result.toString();
    }

    /**
     * Keeps group rows whose object_id is not -1. It takes no filter map and has no watcher
     * condition.
     */
    public String getFilteredGroups() {
        StringBuilder result = new StringBuilder();
        result
                .append("(")
                .append("SELECT ")
                .append("* ")
                .append("FROM ")
                .append("groups")
                .append(" ")
                .append("WHERE ")
                .append("groups.object_id")
                .append(" <> ")
                .append("'")
                .append("-1")
                .append("'")
                .append("::integer")
                .append(" ")
                .append(") ")
                .append("groups");
        return result.toString();
    }

    /**
     * Gives each contract row the id of a matching object. The filtered contracts subquery is the
     * first argument of StaticParts.leftJoin and the filtered objects the second, matched on
     * contract_number. The result is aliased contracts.
     */
    public String makeContracts_O(
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder contracts_objects = new StringBuilder();
        // The select list is tables.get("contracts") plus objects.id renamed to id_object.
        // makeDevices_C reads contracts.contract_number and contracts.id_object from this
        // subquery, so the contracts column list must produce a contract_number column.
        contracts_objects
                .append("(")
                .append("SELECT ")
                .append(StaticParts.makeStringFromList(tables.get("contracts")))
                .append(", ")
                .append("objects.id")
                .append(" ")
                .append(" AS ")
                .append("id_object")
                .append(" ")
                .append("FROM ")
                .append(
                        StaticParts.leftJoin(
                                getFilteredContracts(tablesFilters),
                                getFilteredObjects(tablesFilters)
                        )
                )
                .append("ON ")
                .append("contracts")
                .append(".")
                .append("contract_number")
                .append(" ")
                .append(" = ")
                .append("objects")
                .append(".")
                .append("contract_number")
                .append(" ")
                .append(") ")
                .append("contracts");
        return contracts_objects.toString();
    }

    /**
     * Attaches contract numbers to devices. makeDevices_O gives each device an object_id and
     * makeContracts_O gives each contract an id_object, and the two are matched on object_id =
     * id_object. DISTINCT ON (devices.id, contract_number) keeps one row per device and contract
     * pair, even when a device reaches the same contract through several objects. The device
     * filters and makeDevicesWhere are applied again to the joined rows, and the result is aliased
     * devices with devices.* plus contract_number.
     */
    public String makeDevices_C(
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder devices_c = new StringBuilder();
        devices_c
                .append("(")
                .append("SELECT ")
                .append("DISTINCT ON ")
                .append("(")
                .append("devices.id")
                .append(" ")
                .append(", ")
                .append("contracts.contract_number")
                .append(" ")
                .append(") ")
                .append("devices.* ")
                .append(", ")
                .append("contracts.contract_number")
                .append(" ")
                .append("FROM ")
                .append(
                        StaticParts.leftJoin(
                                makeDevices_O(tablesFilters),
                                makeContracts_O(tables, tablesFilters)
                        )
                )
                .append("ON ")
                .append("devices")
                .append(".")
                .append("object_id")
                .append(" = ")
                .append("contracts")
                .append(".")
                .append("id_object")
                .append(" ")
                .append("WHERE ")
                .append(StaticParts.makeFiltersSingleTable(tablesFilters.get("devices")))
                .append(makeDevicesWhere())
                .append(") ")
                .append("devices");
        return devices_c.toString();
    }

    /**
     * Attaches object ids to devices through groups. The devices table itself, not
     * getFilteredDevices, is the first argument of StaticParts.leftJoin, with getFilteredGroups
     * matched on devices.id = groups.device_id. DISTINCT ON (devices.id, groups.object_id)
     * collapses a device that sits in two groups of the same object into one row. The device
     * filters and makeDevicesWhere are applied in this query's WHERE, and makeDevices_C joins on
     * the object_id column it adds.
     */
    public String makeDevices_O(Map<String, List<String>> tablesFilters) {
        StringBuilder devices_o = new StringBuilder();
        devices_o
                .append("(")
                .append("SELECT ")
                .append("DISTINCT ON ")
                .append("(")
                .append("devices.id")
                .append(" ")
                .append(", ")
                .append("groups")
                .append(".")
                .append("object_id")
                .append(") ")
                .append("devices.* ")
                .append(" ")
                .append(", ")
                .append("groups")
                .append(".")
                .append("object_id")
                .append(" ")
                .append("FROM ")
                .append(StaticParts.leftJoin("devices", getFilteredGroups()))
                .append("ON ")
                .append("devices")
                .append(".")
                .append("id")
                .append(" ")
                .append(" = ")
                .append("groups")
                .append(".")
                .append("device_id")
                .append(" ")
                .append("WHERE ")
                .append(StaticParts.makeFiltersSingleTable(tablesFilters.get("devices")))
                .append(makeDevicesWhere())
                .append(") ")
                .append("devices");
        return devices_o.toString();
    }

}
