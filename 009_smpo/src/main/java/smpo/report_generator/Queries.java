/*
 * Builds SQL SELECT text in PostgreSQL syntax (the ->> JSON operator and :: casts) for report data
 * from five tables: contracts, objects, devices, events and alarms. A query covers one table, or
 * two or three of them joined. Watcher-scoped conditions, per-table filtered sources and ORDER BY
 * text all come from one NonStaticParts instance made in the constructor. StaticParts supplies
 * column lists, filter text and the join text between two sources. Join builders look up column
 * lists in tables and filter lists in tablesFilters under the literal table names, then append an
 * ON clause directly after the join text. When events or alarms stand on the left, the whole
 * single-table events or alarms query is embedded as a derived table under that table's name.
 */
package smpo.report_generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smpo.common.interfaces.ReportTemplate;

/**
 * One instance serves one watcher. The id and the NonStaticParts built from it are fixed at
 * construction and reused by every builder below, so a different watcher, template or time zone
 * needs a new Queries.
 */
public class Queries {

    /**
     * Appended as literal text into the events and alarms queries as the id_watcher value being
     * compared. StringBuilder writes a null Long as the word null.
     */
    private final Long watcherID;
    /**
     * Shared source of the per-table WHERE fragments, filtered table sources and ORDER BY text.
     * Because it is created once, every query from this instance uses the same template and time
     * zone.
     */
    private final NonStaticParts nsp;

    /**
     * The template and time zone are not kept on this class. They reach the SQL only through the
     * NonStaticParts built from them here.
     */
    public Queries(final Long watcherID, final ReportTemplate reportTemplate, final String tz) {
        this.watcherID = watcherID;
        this.nsp = new NonStaticParts(watcherID, reportTemplate, tz);
    }

    /**
     * Returns the shared instance rather than a new one, so anything a caller reads from it
     * matches what the query builders append.
     */
    public NonStaticParts getNonStaticParts() {
        return nsp;
    }

    /**
     * Формирование однотабличных запросов на выборку данных
     */

    public String makeSingleContractsRequest(String where, List<String> columns, String orderBy) {

        // Produces SELECT <columns>FROM contracts WHERE <where><contracts condition><orderBy>.
        // Nothing is inserted between the column text and FROM, between where and the text from
        // makeContractsWhere, or before orderBy. Each caller string must therefore carry its own
        // spacing and any connecting keyword. All pieces are inserted verbatim, with no quoting or
        // bound parameters.
        StringBuilder request = new StringBuilder();

        request.append("SELECT ").append(StaticParts.makeStringFromList(columns))
                .append("FROM ").append("contracts")
                .append(" ").append("WHERE ").append(where)
                .append(nsp.makeContractsWhere())
                .append(orderBy);

        return request.toString();
    }


    public String makeSingleDevicesRequest(String where, List<String> columns, String orderBy) {

        // Same shape as the contracts query, with the device condition from makeDevicesWhere. The
        // same rule holds: where, the device condition and orderBy are joined with no separator.
        StringBuilder request = new StringBuilder();

        request.append("SELECT ").append(StaticParts.makeStringFromList(columns))
                .append("FROM ").append("devices")
                .append(" ").append("WHERE ").append(where)
                .append(nsp.makeDevicesWhere())
                .append(orderBy);

        return request.toString();
    }


    public String makeSingleObjectsRequest(String where, List<String> columns, String orderBy) {

        // Same shape again for objects, with makeObjectsWhere supplying the watcher condition
        // after the caller's where text.
        StringBuilder request = new StringBuilder();

        request.append("SELECT ").append(StaticParts.makeStringFromList(columns))
                .append("FROM ").append("objects")
                .append(" ").append("WHERE ").append(where)
                .append(nsp.makeObjectsWhere())
                .append(orderBy);

        return request.toString();
    }


    public String makeSingleEventsRequest(String where, List<String> columns, String orderBy) {

        // Finds the watcher's events by two routes combined with UNION: events linked to a device
        // whose id_watcher is watcherID, and events with id_device = -1 linked to an object whose
        // id_watcher is watcherID. The union becomes a derived table named events, so the column
        // list and orderBy refer to events.x. UNION also drops rows that come out identical from
        // both halves.
        StringBuilder request = new StringBuilder();
        // The caller's where plus the events condition must hold in both halves of the UNION. It
        // is built once and appended twice, so both halves filter identically. The text ends up
        // directly before the word UNION, so it must end in whitespace.
        StringBuilder sameWherePart = new StringBuilder();

        sameWherePart.append(where).append(" ").append(nsp.makeEventsWhere());

        // Example: an event with id_device 7 is returned through the first half if device 7 has
        // id_watcher equal to watcherID. An event with id_device -1 is picked up by the second
        // half when its object has that id_watcher. In both halves only events.* is selected
        // inside, so the outer column list may use any events column.
        request
                .append("SELECT ").append(StaticParts.makeStringFromList(columns))
                .append("FROM ").append("(")
                .append("SELECT ").append("events.*")
                .append(" ").append("FROM ").append(StaticParts.join("events", "devices"))
                .append("ON ").append("devices.id  = events.id_device")
                .append(" ").append("WHERE ").append("devices.id_watcher = ").append(watcherID)
                .append(" ").append("AND ").append(sameWherePart.toString())
                .append("UNION").append(" ")
                .append("SELECT ").append("events.*")
                .append(" ").append("FROM ").append(StaticParts.join("events", "objects"))
                .append("ON ").append("objects.id  = events.id_object")
                .append(" ").append("WHERE ").append("objects.id_watcher = ").append(watcherID)
                .append(" ").append("AND ").append("events.id_device = -1")
                .append(" ").append("AND ").append(sameWherePart.toString())
                .append(") ")
                .append("events")
                .append(" ")
                .append(orderBy);

        return request.toString();
    }


    public String makeSingleAlarmRequest(String where, List<String> columns, String orderBy) {

        // Alarms are tied to the watcher only through their object, so objects is joined in to
        // reach id_watcher. The caller's where is placed directly before objects.id_watcher, so it
        // must be empty or end with a connector and a space. The alarm condition from
        // makeAlarmsWhere follows after AND, and orderBy is appended with no separator.
        StringBuilder request = new StringBuilder();

        request.append("SELECT ").append(StaticParts.makeStringFromList(columns))
                .append("FROM ").append(StaticParts.join("alarms", "objects"))
                .append("ON ").append("objects.id  = alarms.id_object")
                .append(" ").append("WHERE ").append(where)
                .append("objects.id_watcher = ").append(watcherID)
                .append(" ").append("AND ").append(nsp.makeAlarmsWhere())
                .append(orderBy);

        return request.toString();
    }


    /**
     * Формирование запросов на выборку данных
     */

    public String makeContractsObjects(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        // Joins the filtered contracts source to the filtered objects source where contract_number
        // matches. chooseJoinType receives the objects filter list, that is, the list for the
        // right-hand table, together with both sources. The ON clause follows its text directly. A
        // comma separates the two column lists, and ordering comes from makeOrderBy, not from the
        // caller.
        StringBuilder request = new StringBuilder();

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("contracts"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("objects")))
                .append("FROM ").append(StaticParts.chooseJoinType(
                        tablesFilters.get("objects") ,
                        nsp.getFilteredContracts(tablesFilters),
                        nsp.getFilteredObjects(tablesFilters))
                )
                .append("ON ").append("contracts.contract_number  = objects.contract_number ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Mirror of makeContractsObjects with objects on the left. The contracts filter list now goes
     * to chooseJoinType, and the select list starts with the objects columns.
     */
    public String makeObjectsContracs(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {

        StringBuilder request = new StringBuilder();

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("objects"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("contracts")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("contracts") ,
                                nsp.getFilteredObjects(tablesFilters),
                                nsp.getFilteredContracts(tablesFilters)
                        ))
                .append("ON ").append("contracts.contract_number  = objects.contract_number ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Contracts on the left, devices on the right, matched by contract_number. The devices source
     * comes from makeDevices_C, which also receives the column map. In this class that variant
     * appears only in queries where devices meet contracts on contract_number.
     */
    public String makeContractsDevices(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("contracts"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("devices")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("devices") ,
                                nsp.getFilteredContracts(tablesFilters),
                                nsp.makeDevices_C(tables, tablesFilters)))
                .append("ON ").append("contracts.contract_number  = devices.contract_number ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Mirror of makeContractsDevices with devices on the left. The contracts filter list picks the
     * join, and makeDevices_C still builds the devices side.
     */
    public String makeDevicesContracts(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("devices"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("contracts")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("contracts") ,
                                nsp.makeDevices_C(tables, tablesFilters),
                                nsp.getFilteredContracts(tablesFilters)))
                .append("ON ").append("contracts.contract_number  = devices.contract_number ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Events are matched to contracts by id_object, not by contract number. The contracts side is
     * therefore built by makeContracts_O, which must expose an id_object column under the alias
     * contracts. The events side is the filtered events source, and the events filter list picks
     * the join.
     */
    public String makeContractsEvents(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("contracts"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("events")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("events") ,
                                nsp.makeContracts_O(tables, tablesFilters),
                                nsp.getFilteredEvents(tablesFilters)))
                .append("ON ").append("contracts.id_object = events.id_object ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * With events on the left, the events side is the whole watcher-limited events query rather
     * than the filtered source. Its where text comes from makeFiltersSingleTable applied to the
     * events filter list.
     */
    public String makeEventsContracts(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder events = new StringBuilder();
        // Only events.* is selected inside the embedded query, so the outer select list can name
        // any events column through the alias.
        List<String> fields = new ArrayList<>();
        fields.add("events.* ");

        // The inner query gets an empty orderBy, so ordering is applied once, by makeOrderBy in
        // the outer query. Wrapping gives (<events query>) events, usable wherever a table name is
        // expected. The events query already ends in its own events alias, so this adds a second
        // level of nesting.
        events
                .append("(")
                .append(makeSingleEventsRequest(
                        StaticParts.makeFiltersSingleTable(tablesFilters.get("events")),
                        fields,
                        ""))
                .append(") ")
                .append("events");

        // As in makeContractsEvents, contracts comes from makeContracts_O because the ON clause
        // compares id_object values. Here the contracts filter list picks the join.
        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("events"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("contracts")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("contracts"),
                                events.toString(),
                                nsp.makeContracts_O(tables, tablesFilters))
                        )
                .append("ON ").append("contracts.id_object = events.id_object ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Same pattern as makeContractsEvents with alarms. Contracts from makeContracts_O are matched
     * to the filtered alarms on id_object, and the alarms filter list picks the join.
     */
    public String makeContractsAlarms(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("contracts"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("alarms")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("alarms") ,
                                nsp.makeContracts_O(tables, tablesFilters),
                                nsp.getFilteredAlarms(tablesFilters)))
                .append("ON ").append("contracts.id_object = alarms.id_object ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Alarms on the left come from makeSingleAlarmRequest. They are therefore already limited to
     * the watcher through objects.id_watcher before the outer join with contracts.
     */
    public String makeAlarmsContracts(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder alarms = new StringBuilder();

        List<String> fields = new ArrayList<>();
        fields.add("alarms.* ");

        // The text from makeFiltersSingleTable becomes the where argument and lands directly
        // before objects.id_watcher inside makeSingleAlarmRequest. It must be empty or end in a
        // connector for the inner SQL to parse. An empty orderBy leaves ordering to the outer
        // query.
        alarms
                .append("(")
                .append(makeSingleAlarmRequest(
                        StaticParts.makeFiltersSingleTable(tablesFilters.get("alarms")),
                        fields,
                        ""))
                .append(") ")
                .append("alarms");

        // The contracts side is built by makeContracts_O so that contracts.id_object exists for
        // the ON clause. The contracts filter list picks the join.
        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("alarms"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("contracts")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("contracts"),
                                alarms.toString(),
                                nsp.makeContracts_O(tables, tablesFilters)))
                .append("ON ").append("contracts.id_object = alarms.id_object ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Filtered objects are joined to devices where devices.object_id equals objects.id. The
     * devices side comes from makeDevices_O, which gets only the filter map, and the devices
     * filter list picks the join.
     */
    public String makeObjectsDevices(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("objects"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("devices")))
                .append("FROM ").append(StaticParts.chooseJoinType(
                        tablesFilters.get("devices"),
                        nsp.getFilteredObjects(tablesFilters),
                        nsp.makeDevices_O(tablesFilters)))
                .append("ON ").append("objects.id  = devices.object_id ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Mirror of makeObjectsDevices with devices on the left. The objects filter list picks the
     * join, and the ON clause is unchanged.
     */
    public String makeDevicesObjects(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("devices"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("objects")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("objects"),
                                nsp.makeDevices_O(tablesFilters),
                                nsp.getFilteredObjects(tablesFilters)))
                .append("ON ").append("objects.id  = devices.object_id ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Objects on the left and filtered events on the right, matched on events.id_object. The
     * events side is getFilteredEvents rather than the embedded events query used when events
     * stand on the left.
     */
    public String makeObjectsEvents(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("objects"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("events")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("events"),
                                nsp.getFilteredObjects(tablesFilters),
                                nsp.getFilteredEvents(tablesFilters)))
                .append("ON ").append("objects.id  = events.id_object ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Events on the left, built the same way as in makeEventsContracts. Objects then match on
     * objects.id = events.id_object, and the objects filter list picks the join.
     */
    public String makeEventsObjects(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder events = new StringBuilder();
        List<String> fields = new ArrayList<>();
        fields.add("events.* ");

        events
                .append("(")
                .append(makeSingleEventsRequest(
                        StaticParts.makeFiltersSingleTable(tablesFilters.get("events")),
                        fields,
                        ""))
                .append(") ")
                .append("events");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("events"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("objects")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("objects"),
                                events.toString(),
                                nsp.getFilteredObjects(tablesFilters))
                        )
                .append("ON ").append("objects.id  = events.id_object ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Filtered objects on the left and filtered alarms on the right, matched where
     * alarms.id_object equals objects.id. The alarms filter list picks the join.
     */
    public String makeObjectsAlarms(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("objects"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("alarms")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("alarms"),
                                nsp.getFilteredObjects(tablesFilters),
                                nsp.getFilteredAlarms(tablesFilters)))
                .append("ON ").append("objects.id  = alarms.id_object ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Alarms on the left are the embedded watcher-limited alarm query, aliased alarms. Filtered
     * objects are joined on objects.id = alarms.id_object, with the objects filter list choosing
     * the join.
     */
    public String makeAlarmsObjects(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder alarms = new StringBuilder();

        List<String> fields = new ArrayList<>();
        fields.add("alarms.* ");

        alarms
                .append("(")
                .append(makeSingleAlarmRequest(
                        StaticParts.makeFiltersSingleTable(tablesFilters.get("alarms")),
                        fields,
                        ""))
                .append(") ")
                .append("alarms");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("alarms"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("objects")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("objects"),
                                alarms.toString(),
                                nsp.getFilteredObjects(tablesFilters))
                        )
                .append("ON ").append("objects.id  = alarms.id_object ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Filtered devices are matched to filtered events on devices.id = events.id_device. An event
     * whose id_device is -1 can pair only with a device row that has that id.
     */
    public String makeDevicesEvents(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("devices"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("events")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("events"),
                                nsp.getFilteredDevices(tablesFilters),
                                nsp.getFilteredEvents(tablesFilters))
                        )
                .append("ON ").append("devices.id  = events.id_device ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Events on the left are the embedded events query, which also holds the id_device = -1 events
     * found through objects. The device join on devices.id = events.id_device then decides which
     * of them meet a device row.
     */
    public String makeEventsDevices(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder events = new StringBuilder();
        List<String> fields = new ArrayList<>();
        fields.add("events.* ");

        events
                .append("(")
                .append(makeSingleEventsRequest(
                        StaticParts.makeFiltersSingleTable(tablesFilters.get("events")),
                        fields,
                        ""))
                .append(") ")
                .append("events");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("events"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("devices")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("devices"),
                                events.toString(),
                                nsp.getFilteredDevices(tablesFilters))
                        )
                .append("ON ").append("devices.id  = events.id_device ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Pairs each device with every alarm on the same object, through devices.object_id =
     * alarms.id_object. makeAlarmsDevices and the three-table device-alarm builders instead match
     * the device id stored in the alarm's reason. The devices side is makeDevices_O.
     */
    public String makeDevicesAlarms(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("devices"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("alarms")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("alarms"),
                                nsp.makeDevices_O(tablesFilters),
                                nsp.getFilteredAlarms(tablesFilters))
                        )
                .append("ON ").append("devices.object_id = alarms.id_object ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Alarms on the left come from makeSingleAlarmRequest, so only alarms on the watcher's objects
     * can reach the device join below.
     */
    public String makeAlarmsDevices(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder alarms = new StringBuilder();

        List<String> fields = new ArrayList<>();
        fields.add("alarms.* ");

        alarms
                .append("(")
                .append(makeSingleAlarmRequest(
                        StaticParts.makeFiltersSingleTable(tablesFilters.get("alarms")),
                        fields,
                        ""))
                .append(") ")
                .append("alarms");

        // ->> reads the deviceID key of the JSON reason as text, and :: bigint converts it so it
        // can be compared with devices.id. An alarm whose reason lacks that key yields NULL and
        // equals no device. Text that is not a whole number makes PostgreSQL raise a cast error
        // for the whole query.
        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("alarms"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("devices")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("devices"),
                                alarms.toString(),
                                nsp.getFilteredDevices(tablesFilters))
                        )
                .append("ON ").append("(alarms.reason ->>'deviceID') :: bigint = devices.id ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Alarms on the left come from the embedded alarm query. They are paired with filtered events
     * on the same object that arrived while the alarm was open.
     */
    public String makeAlarmsEvents(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder alarms = new StringBuilder();
        List<String> fields = new ArrayList<>();
        fields.add("alarms.* ");

        alarms
                .append("(")
                .append(makeSingleAlarmRequest(
                        StaticParts.makeFiltersSingleTable(tablesFilters.get("alarms")),
                        fields,
                        ""))
                .append(") ")
                .append("alarms");

        // Condition: same id_object, alarms.time <= events.receive_time, and receive_time no later
        // than the database function alarm_cancel_time for the alarm, or no limit when that
        // function returns NULL. Example: an alarm at 10:00 cancelled at 10:30 matches an event
        // received at 10:15 but not one at 10:45. If the alarm has no cancel time, the 10:45 event
        // matches as well.
        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("alarms"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("events")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("events"),
                                alarms.toString(),
                                nsp.getFilteredEvents(tablesFilters))
                        )
                .append("ON ").append("events.id_object = alarms.id_object")
                .append(" ").append("AND ").append("alarms.time <= ").append("events.receive_time")
                .append(" ").append("AND ").append("(")
                .append("(").append("events.receive_time <= ").append("alarm_cancel_time(alarms.id)")
                .append(" ").append("AND ").append("alarm_cancel_time(alarms.id)").append(" ").append("is not NULL ")
                .append(") ").append("OR ").append("(").append("alarm_cancel_time(alarms.id)").append(" ").append("is NULL ").append(") ")
                .append(") ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Mirror of makeAlarmsEvents with the embedded events query on the left and filtered alarms on
     * the right. The alarms filter list picks the join.
     */
    public String makeEventsAlarms(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder events = new StringBuilder();
        List<String> fields = new ArrayList<>();
        fields.add("events.* ");

        events
                .append("(")
                .append(makeSingleEventsRequest(
                        StaticParts.makeFiltersSingleTable(tablesFilters.get("events")),
                        fields,
                        ""))
                .append(") ")
                .append("events");

        // The ON clause is identical to the one in makeAlarmsEvents, so both directions pair
        // events with alarms over the same open-alarm window. Only the column order and the join
        // choice differ.
        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("events"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("alarms")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("alarms"),
                                events.toString(),
                                nsp.getFilteredAlarms(tablesFilters))
                        )
                .append("ON ").append("events.id_object = alarms.id_object")
                .append(" ").append("AND ").append("alarms.time <= ").append("events.receive_time")
                .append(" ").append("AND ").append("(")
                .append("(").append("events.receive_time <= ").append("alarm_cancel_time(alarms.id)")
                .append(" ").append("AND ").append("alarm_cancel_time(alarms.id)").append(" ").append("is not NULL ")
                .append(") ").append("OR ").append("(").append("alarm_cancel_time(alarms.id)").append(" ").append("is NULL ").append(") ")
                .append(") ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * First joins objects to devices inside parentheses, with the devices filter list picking that
     * join. Then contracts is joined to the group on contract_number, using the objects filter
     * list because objects is the group table named in the outer ON clause. The group is
     * parenthesised but not aliased, so objects and devices keep their own names in the select
     * list and in the outer ON clause.
     */
    public String makeContractsObjectsDevices(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder objects_devices = new StringBuilder();

        objects_devices
                .append("(")
                .append(StaticParts.chooseJoinType(
                        tablesFilters.get("devices"),
                        nsp.getFilteredObjects(tablesFilters),
                        nsp.makeDevices_O(tablesFilters)))
                .append("ON ").append("objects.id  = devices.object_id ")
                .append(") ");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("contracts"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("objects"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("devices")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("objects"),
                                nsp.getFilteredContracts(tablesFilters),
                                objects_devices.toString())
                        )
                .append("ON ").append("contracts.contract_number  = objects.contract_number ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Same structure as makeContractsObjectsDevices. The inner group joins objects to filtered
     * events on events.id_object, and contracts is attached to that group by contract_number.
     */
    public String makeContractsObjectsEvents(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder objects_events = new StringBuilder();

        objects_events
                .append("(")
                .append(StaticParts.chooseJoinType(
                        tablesFilters.get("events"),
                        nsp.getFilteredObjects(tablesFilters),
                        nsp.getFilteredEvents(tablesFilters)))
                .append("ON ").append("objects.id  = events.id_object ")
                .append(") ");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("contracts"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("objects"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("events")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("objects"),
                                nsp.getFilteredContracts(tablesFilters),
                                objects_events.toString())
                        )
                .append("ON ").append("contracts.contract_number  = objects.contract_number ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Same structure with alarms. The inner group joins objects to filtered alarms on
     * alarms.id_object, and contracts is attached by objects.contract_number.
     */
    public String makeContractsObjectsAlarms(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder objects_alarms = new StringBuilder();

        objects_alarms
                .append("(")
                .append(StaticParts.chooseJoinType(
                        tablesFilters.get("alarms"),
                        nsp.getFilteredObjects(tablesFilters),
                        nsp.getFilteredAlarms(tablesFilters)))
                .append("ON ").append("objects.id  = alarms.id_object ")
                .append(") ");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("contracts"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("objects"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("alarms")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("objects"),
                                nsp.getFilteredContracts(tablesFilters),
                                objects_alarms.toString())
                        )
                .append("ON ").append("contracts.contract_number  = objects.contract_number ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * The inner group joins devices from makeDevices_C to filtered events on devices.id =
     * events.id_device, with the events filter list choosing that join. Contracts is then joined
     * on devices.contract_number, with the devices filter list choosing the outer join.
     */
    public String makeContractsDevicesEvents(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder devices_events = new StringBuilder();

        devices_events
                .append("(")
                .append(StaticParts.chooseJoinType(
                        tablesFilters.get("events"),
                        nsp.makeDevices_C(tables, tablesFilters),
                        nsp.getFilteredEvents(tablesFilters)))
                .append("ON ").append("devices.id  = events.id_device ")
                .append(") ");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("contracts"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("devices"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("events")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("devices"),
                                nsp.getFilteredContracts(tablesFilters),
                                devices_events.toString())
                        )
                .append("ON ").append("contracts.contract_number  = devices.contract_number ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * Like makeContractsDevicesEvents, but the inner group matches alarms to devices by the
     * deviceID key in the alarm's JSON reason. The same cast rules apply as in makeAlarmsDevices.
     */
    public String makeContractsDevicesAlarms(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder devices_alarms = new StringBuilder();

        devices_alarms
                .append("(")
                .append(StaticParts.chooseJoinType(
                        tablesFilters.get("alarms"),
                        nsp.makeDevices_C(tables, tablesFilters),
                        nsp.getFilteredAlarms(tablesFilters)))
                .append("ON ").append("(alarms.reason ->>'deviceID') :: bigint = devices.id ")
                .append(") ");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("contracts"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("devices"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("alarms")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("devices"),
                                nsp.getFilteredContracts(tablesFilters),
                                devices_alarms.toString())
                        )
                .append("ON ").append("contracts.contract_number  = devices.contract_number ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * The inner group joins objects to contracts on contract_number, with the contracts filter
     * list choosing that join. Devices from makeDevices_O stand on the left of the outer join and
     * reach the group through objects.id = devices.object_id.
     */
    public String makeDevicesContractsObjects(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder objects_contracts = new StringBuilder();

        objects_contracts
                .append("(")
                .append(StaticParts.chooseJoinType(
                        tablesFilters.get("contracts"),
                        nsp.getFilteredObjects(tablesFilters),
                        nsp.getFilteredContracts(tablesFilters)))
                .append("ON ").append("contracts.contract_number  = objects.contract_number ")
                .append(") ");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("devices"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("contracts"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("objects")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("objects"),
                                nsp.makeDevices_O(tablesFilters),
                                objects_contracts.toString())
                        )
                .append("ON ").append("objects.id  = devices.object_id ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * The same objects-contracts group as in makeDevicesContractsObjects, here on the left.
     * Devices from makeDevices_O are joined on devices.object_id, with the devices filter list
     * choosing the outer join.
     */
    public String makeObjectsContractsDevices(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder objects_contracts = new StringBuilder();

        objects_contracts
                .append("(")
                .append(StaticParts.chooseJoinType(
                        tablesFilters.get("contracts"),
                        nsp.getFilteredObjects(tablesFilters),
                        nsp.getFilteredContracts(tablesFilters)))
                .append("ON ").append("contracts.contract_number  = objects.contract_number ")
                .append(") ");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("objects"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("contracts"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("devices")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                        tablesFilters.get("devices"),
                        objects_contracts.toString(),
                        nsp.makeDevices_O(tablesFilters))
                )
                .append("ON ").append("objects.id  = devices.object_id ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * The objects-contracts group on the left is joined to filtered events on events.id_object,
     * with the events filter list choosing the outer join.
     */
    public String makeObjectsContractsEvents(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder objects_contracts = new StringBuilder();

        objects_contracts
                .append("(")
                .append(StaticParts.chooseJoinType(
                        tablesFilters.get("contracts"),
                        nsp.getFilteredObjects(tablesFilters),
                        nsp.getFilteredContracts(tablesFilters)))
                .append("ON ").append("contracts.contract_number  = objects.contract_number ")
                .append(") ");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("objects"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("contracts"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("events")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("events"),
                                objects_contracts.toString(),
                                nsp.getFilteredEvents(tablesFilters))
                        )
                .append("ON ").append("objects.id  = events.id_object ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * The objects-contracts group on the left is joined to filtered alarms on alarms.id_object,
     * with the alarms filter list choosing the outer join.
     */
    public String makeObjectsContractsAlarms(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder objects_contracts = new StringBuilder();

        objects_contracts
                .append("(")
                .append(StaticParts.chooseJoinType(
                        tablesFilters.get("contracts"),
                        nsp.getFilteredObjects(tablesFilters),
                        nsp.getFilteredContracts(tablesFilters)))
                .append("ON ").append("contracts.contract_number  = objects.contract_number ")
                .append(") ");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("objects"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("contracts"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("alarms")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("alarms"),
                                objects_contracts.toString(),
                                nsp.getFilteredAlarms(tablesFilters))
                        )
                .append("ON ").append("objects.id  = alarms.id_object ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * The inner group pairs objects with events by id_object. Devices are then joined only through
     * devices.object_id, never through events.id_device. Each event row is therefore repeated for
     * every device of its object, e.g. an object with three devices yields three rows per event.
     */
    public String makeObjectsDevicesEvents(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder objects_events = new StringBuilder();

        objects_events
                .append("(")
                .append(StaticParts.chooseJoinType(
                        tablesFilters.get("events"),
                        nsp.getFilteredObjects(tablesFilters),
                        nsp.getFilteredEvents(tablesFilters)))
                .append("ON ").append("objects.id  = events.id_object ")
                .append(") ");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("objects"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("devices"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("events")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                        tablesFilters.get("devices"),
                        objects_events.toString(),
                        nsp.makeDevices_O(tablesFilters))
                )
                .append("ON ").append("objects.id  = devices.object_id ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }


    /**
     * The inner group pairs objects with alarms by id_object. Filtered devices are then attached
     * by the deviceID key in each alarm's JSON reason, so a device appears only next to alarms
     * that name it. The devices filter list chooses that outer join.
     */
    public String makeObjectsDevicesAlarms(
            String baseTable,
            Map<String, List<String>> tables,
            Map<String, List<String>> tablesFilters
    ) {
        StringBuilder request = new StringBuilder();
        StringBuilder objects_alarms = new StringBuilder();

        objects_alarms
                .append("(")
                .append(StaticParts.chooseJoinType(
                        tablesFilters.get("alarms"),
                        nsp.getFilteredObjects(tablesFilters),
                        nsp.getFilteredAlarms(tablesFilters)))
                .append("ON ").append("objects.id  = alarms.id_object ")
                .append(") ");

        request
                .append("SELECT ").append(StaticParts.makeStringFromList(tables.get("objects"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("devices"))).append(", ")
                .append(StaticParts.makeStringFromList(tables.get("alarms")))
                .append("FROM ").append(
                        StaticParts.chooseJoinType(
                                tablesFilters.get("devices"),
                                objects_alarms.toString(),
                                nsp.getFilteredDevices(tablesFilters))
                        )
                .append("ON ").append("(alarms.reason ->>'deviceID') :: bigint = devices.id ")
                .append(nsp.makeOrderBy());

        return request.toString();
    }
}
