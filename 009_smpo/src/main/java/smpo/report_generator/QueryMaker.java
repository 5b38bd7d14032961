/*
 * Builds an SQL report query from the template's enabled columns, runs it, and returns the rows
 * together with column titles, statistics and date-range headers. makeQuery must run before
 * getQueryResult. makeQuery sets baseTable, tables and tablesFilters. While it builds the filters
 * it also fills parameters and headers and may set isKtsCheck, and getQueryResult later reads all
 * of these. Filter values are kept in parameters and appear in the query text as {n} placeholders;
 * getQueryResult replaces each with a JDBC "?" and binds the matching value. While the rows are
 * read, statsMap collects id sets; GuardFactory lookups then extend them, and the template's
 * enabled stats are counted from them.
 */
package smpo.report_generator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kros.common.toolbox.AtomTime;

import smpo.common.exceptions.RequestErrorException;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.ReportTemplate;
import smpo.common.toolbox.Log;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.GuardObject;
import smpo.server.toolbox.DB;

/**
 * Holds per-run state that only grows (parameters, headers, statsMap), so one instance serves one
 * makeQuery followed by one getQueryResult; calling makeQuery again appends a second set of
 * parameters and headers.
 */
public class QueryMaker {

    private final ReportTemplate reportTemplate;
    /**
     * Keys are StatsEnum names and each value is a set of ids, so an id repeated across joined
     * rows is counted once.
     */
    private final Map<String, HashSet<String>> statsMap = new ConcurrentHashMap<>();
    /**
     * Each entry is a label/value pair describing a date range chosen in the template; makeHeader
     * adds them and the result returns them under "headers".
     */
    private final List<Map<String, String>> headers = new ArrayList<>();
    /**
     * The value at index n is the one bound to placeholder {n} in the query text; indices are
     * assigned as filters are built.
     */
    private final List<String> parameters = new ArrayList<>();
    private final Queries queries;
    /**
     * Set while filters are built when a KTSCheckStatus or KTSCheckTime column is met; checkForKts
     * then drops rows whose object has no KTS.
     */
    private boolean isKtsCheck = false;
    private final String tz;
    private final long watcherID;
    private static final String LOG_NAME = "reportGenerator";

    /**
     * Chosen by ReportHelper from the template; it decides which builder in Queries runs and where
     * its table sorts among the titles.
     */
    protected String baseTable = "";
    /**
     * Table name to the SQL column expressions of its enabled columns, plus the id fields that
     * ReportHelper adds.
     */
    protected Map<String, List<String>> tables;
    /**
     * Table name to WHERE fragments; a table with enabled columns gets an entry even when it has
     * no filters.
     */
    protected Map<String, List<String>> tablesFilters;

    public QueryMaker(ReportTemplate reportTemplate, Long watcherID, String tz) {
        this.reportTemplate = reportTemplate;
        this.tz = tz;
        this.queries = new Queries(watcherID, reportTemplate, tz);
        this.watcherID = watcherID;
        // Creates an empty set for each StatsEnum in advance, so the get(...).add calls in
        // fillStatistic and fillStatisticFromKROS never meet a missing key.
        Arrays.asList(StatsEnum.values()).forEach(value -> statsMap.put(value.name(), new HashSet<>()));
    }

    public String makeQuery() throws Exception {
        // Templates that are not flagged as new are refused; the message asks the user to save the
        // template again.
        if (!reportTemplate.isNew()) {
            throw new Exception("Для корректной работы пересохраните шаблон");
        }
        String query = "";
        // The order matters: the filters built next fill parameters, headers and isKtsCheck, and
        // the request builders read tables and tablesFilters.
        baseTable = ReportHelper.getBaseTable(reportTemplate);
        tables = addFieldsToTables();
        tablesFilters = addFiltersToTables();

        // The number of distinct tables with enabled columns picks the builder. For example,
        // enabled columns from contracts and objects give size 2 and makeTwoTablesRequest. Zero
        // tables, or more than three, leave query as "".
        switch (tables.size()) {
            case 1:
                query = makeSingleTableRequest();
                break;
            case 2:
                query = makeTwoTablesRequest();
                break;
            case 3:
                query = makeThreeTablesRequest();
                break;
        }
        Log.log(LOG_NAME, "QUERY").debug(query);

        return query;
    }

    /**
     * Groups the enabled template columns by table and turns each column name into a Postgres
     * expression through the NonStaticParts of queries. Within a table, columns keep the order of
     * the template. ReportHelper.addIDsToFields then runs once per table, after every column has
     * been collected.
     */
    private Map<String, List<String>> addFieldsToTables() {

        Map<String, List<String>> tablesFromTemplate = new ConcurrentHashMap<>();
        JsonArray data = ReportHelper.getTables(reportTemplate);
        data.forEach(element -> {
            JsonObject column = element.getAsJsonObject();
            if (ReportHelper.isEnabled(column)) {
                String tableName = ReportHelper.getTable(column);
                tablesFromTemplate.putIfAbsent(tableName, new ArrayList<>());
                tablesFromTemplate
                        .get(tableName)
                        .add(
                                queries
                                        .getNonStaticParts()
                                        .templateFieldToPostgresFunction(column.get("name").getAsString())
                        );
            }

        });
        tablesFromTemplate.keySet().forEach(tableName -> ReportHelper.addIDsToFields(tablesFromTemplate, tableName));

        return tablesFromTemplate;
    }

    /**
     * Produces the title row for getQueryResult. It starts with the "№ п/п" counter title, then
     * gives the labels of the enabled columns grouped by table: the base table first, then the
     * other tables by TablesPriority. Columns without a label get no title.
     */
    private List<String> makeFieldsOrder() {
        List<String> fields = new ArrayList<>();
        List<String> tablesNames = new ArrayList<>();
        tablesNames.addAll(tables.keySet());
        // The base table sorts before every other table. For the rest, TablesPriority.valueOf is
        // used, which throws if a table name is not one of its constants.
        Collections.sort(tablesNames, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                String str1 = (String) o1;
                String str2 = (String) o2;
                if (str1.equals(baseTable)) {
                    return -1;
                } else if (str2.equals(baseTable)) {
                    return 1;
                } else {
                    return TablesPriority.valueOf(str1).getPriority()
                            .compareTo(TablesPriority.valueOf(str2).getPriority());
                }

            }
        });
        // Titles the running number that getQueryResult puts first in each row.
        fields.add("№ п/п");
        JsonArray tablesObject = ReportHelper.getTables(reportTemplate);

        // Tables are walked in sorted order, and for each one the whole template array is scanned,
        // so labels within a table keep the order of the template.
        tablesNames.forEach(name -> tablesObject
                .forEach(element -> {
                    JsonObject column = element.getAsJsonObject();
                    if (ReportHelper.getTable(column).equals(name)
                            && ReportHelper.isEnabled(column)
                            && column.has("label")) {
                        fields.add(column.get("label").getAsString());
                    }
                }));
        return fields;
    }

    /**
     * For each enabled column, asks makeFilterForColumn for WHERE fragments and keeps only the
     * non-empty ones. Besides the returned map, this step fills parameters and headers and may set
     * isKtsCheck as side effects.
     */
    private Map<String, List<String>> addFiltersToTables() {

        Map<String, List<String>> filters = new ConcurrentHashMap<>();
        JsonArray data = ReportHelper.getTables(reportTemplate);
        data.forEach(element -> {
            JsonObject column = element.getAsJsonObject();
            String tableName = ReportHelper.getTable(column);
            if (ReportHelper.isEnabled(column)) {

                filters.putIfAbsent(tableName, new ArrayList<>());
                List<String> filtersList = makeFilterForColumn(column, tableName);
                filtersList
                        .stream()
                        .filter(filter -> !filter.isEmpty())
                        .forEach(filter -> filters.get(tableName).add(filter));
            }
        });

        return filters;
    }

    /**
     * Looks the column name up among the filter constants of the column's table. valueOf throws
     * IllegalArgumentException for a name that is not a constant, and the catch block then handles
     * the special columns. objectGuardTime and KTSCheckTime only add a header and produce no SQL.
     * A table name outside the five cases skips the catch and returns an empty list.
     */
    private List<String> makeFilterForColumn(JsonObject column, String localBaseTable) {
        String name = column.get("name").getAsString();
        try {
            switch (localBaseTable) {
                case "contracts":
                    return addValue(column, ContractFilters.valueOf(name));
                case "devices":
                    return addValue(column, DevicesFilters.valueOf(name));
                case "objects":
                    return addValue(column, ObjectsFilters.valueOf(name));
                case "events":
                    return addValue(column, EventsFilters.valueOf(name));
                case "alarms":
                    return addValue(column, AlarmsFilters.valueOf(name));
                default:
                    break;
            }
        } catch (IllegalArgumentException ex) {
            Log.log(LOG_NAME, "illegal argument").debug(name);
            switch (name) {
                case "objectType":
                    return ReportHelper.addObjectTypesToFilters(column, watcherID);
                case "eventType":
                    return ReportHelper.addEventsCategoriesToFilters(column);
                case "KTSCheckStatus":
                    // Object-type and event-type columns produce filters from ReportHelper; this
                    // KTS status column also turns on the row check done in checkForKts.
                    isKtsCheck = true;
                    return ReportHelper.addKTSCheckStatus(queries.getNonStaticParts(), column);
                // Guard and KTS-check times are not filtered in SQL here; only their chosen range
                // is shown as a header.
                case "objectGuardTime":
                    addTimeHeader(column);
                    break;
                case "KTSCheckTime":
                    isKtsCheck = true;
                    addTimeHeader(column);
                    break;
            }

        }

        return new ArrayList<>();
    }

    /**
     * Turns the column's value into WHERE fragments. MULTISELECT and MULTITEXT values are written
     * inline through StaticParts.makeStringFilter and returned at once. SELECT, TEXT and date
     * values go into the values map and then become parameterized {n} fragments. A JSON-null
     * value, an empty string or a NONE type yields an empty list.
     */
    private List<String> addValue(JsonObject column, IFilter filter) {

        List<String> filters = new ArrayList<>();
        Map<IFilter, String> values = new HashMap<>();

        if (!column.get("value").isJsonNull()) {
            String type = column.get("type").getAsString();

            switch (type) {
                case "SELECT":
                case "TEXT": {
                    if (!column.get("value").getAsString().equals("")) {
                        values.put(filter, column.get("value").getAsString());
                    }
                    break;
                }
                case "DATE":
                case "DATETIME": {
                    // For a date range, addTimeValues may store up to two entries under From/To
                    // filter constants in place of the filter passed in.
                    addTimeValues(values, filter, column);
                    break;
                }
                case "MULTISELECT":
                case "MULTITEXT": {
                    List<String> temp = new ArrayList<>();
                    JsonElement element = column.get("value");
                    if (element.isJsonArray()) {
                        element
                                .getAsJsonArray()
                                .forEach(arrayElement -> temp.add(arrayElement.getAsString()));
                    }
                    // The fragment is column name, operator, left part, the joined list and right
                    // part. An empty or non-array value produces no fragment.
                    if (!temp.isEmpty()) {
                        filters.add(
                                new StringJoiner("")
                                        .add(filter.getColoumnName())
                                        .add(filter.getOperator())
                                        .add(filter.getLeft())
                                        .add(StaticParts.makeStringFilter(temp))
                                        .add(filter.getRight())
                                        .toString());
                    }

                    // Returns here so the parameterized path below is not used for list values.
                    return filters;
                }
                case "NONE": {
                    break;
                }
            }

            // The map holds at most a from and a to entry. HashMap order makes the order of their
            // indices unspecified, but each fragment names its own index, so binding is not
            // affected.
            if (!values.isEmpty()) {
                values
                        .keySet()
                        .forEach(key -> {
                            String value = values.get(key);
                            // the value goes as a parameter: the literal's quotes are dropped and its % move into the value
                            String left = key.getLeft().replace("'", "");
                            String right = key.getRight().replace("'", "");
                            // Brackets are stripped from the bound value but kept in the SQL
                            // fragment, so a left part "('" still leaves "(" around the
                            // placeholder.
                            parameters.add(left.replace("(", "") +
                                    (key.getColoumnName().contains("lower") ? value.toLowerCase() : value) +
                                    right.replace(")", ""));
                            // parameters.size() - 1 is the index of the value added just above,
                            // which ties this fragment to that value.
                            filters.add(key.getColoumnName() +
                                    key.getOperator() +
                                    left.replace("%", "") +
                                    "{" + (parameters.size() - 1) + "}" +
                                    right.replace("%", "")
                            );
                        });
            }
        }

        return filters;
    }

    /**
     * Used for special time columns that have no SQL filter. A JSON-null from or to counts as
     * empty, and makeHeader records the range.
     */
    private void addTimeHeader(JsonObject column) {
        JsonObject value = column.get("value").getAsJsonObject();
        String from = value.get("from").isJsonNull() ? "" : value.get("from").getAsString();
        String to = value.get("to").isJsonNull() ? "" : value.get("to").getAsString();
        makeHeader(column, from, to);
    }

    /**
     * Splits a date range into separate From and To filter constants; an empty side adds no entry.
     * Event and alarm times are converted to SQL timestamps in tz, and a ParseException keeps the
     * raw string. Contract dates are passed unchanged. Filter names not in the switch produce no
     * values, but the header is still added.
     */
    private void addTimeValues(Map<IFilter, String> values, IFilter filter, JsonObject column) {
        JsonObject value = column.get("value").getAsJsonObject();
        String from = value.get("from").isJsonNull() ? "" : value.get("from").getAsString();
        String to = value.get("to").isJsonNull() ? "" : value.get("to").getAsString();

        makeHeader(column, from, to);

        // The cast relies on callers passing constants obtained through valueOf on the filter
        // enums.
        switch (((Enum) filter).name()) {
            case "contractStartDate": {
                if (!from.isEmpty()) {
                    values.put(ContractFilters.contractStartDateFrom, from);
                }
                if (!to.isEmpty()) {
                    values.put(ContractFilters.contractStartDateTo, to);
                }
                break;
            }
            case "contractEndDate": {
                if (!from.isEmpty()) {
                    values.put(ContractFilters.contractEndDateFrom, from);
                }
                if (!to.isEmpty()) {
                    values.put(ContractFilters.contractEndDateTo, to);
                }
                break;
            }
            case "eventTime": {
                if (!from.isEmpty()) {
                    try {
                        values.put(EventsFilters.eventTimeFrom, ReportHelper.formatTimeToSqlTimestamp(from, tz));
                    } catch (ParseException ex) {
                        values.put(EventsFilters.eventTimeFrom, from);
                    }
                }

                if (!to.isEmpty()) {
                    try {
                        values.put(EventsFilters.eventTimeTo, ReportHelper.formatTimeToSqlTimestamp(to, tz));
                    } catch (ParseException ex) {
                        values.put(EventsFilters.eventTimeTo, to);
                    }
                }
                break;
            }
            case "eventGenerationTime": {
                if (!from.isEmpty()) {
                    try {
                        values.put(EventsFilters.eventGenerationTimeFrom, ReportHelper.formatTimeToSqlTimestamp(from, tz));
                    } catch (ParseException ex) {
                        values.put(EventsFilters.eventGenerationTimeFrom, from);
                    }
                }

                if (!to.isEmpty()) {
                    try {
                        values.put(EventsFilters.eventGenerationTimeTo, ReportHelper.formatTimeToSqlTimestamp(to, tz));
                    } catch (ParseException ex) {
                        values.put(EventsFilters.eventGenerationTimeTo, to);
                    }
                }
                break;
            }
            case "alarmDate": {
                if (!from.isEmpty()) {
                    try {
                        values.put(AlarmsFilters.alarmDateFrom, ReportHelper.formatTimeToSqlTimestamp(from, tz));
                    } catch (ParseException ex) {
                        values.put(AlarmsFilters.alarmDateFrom, from);
                    }
                }

                if (!to.isEmpty()) {
                    try {
                        values.put(AlarmsFilters.alarmDateTo, ReportHelper.formatTimeToSqlTimestamp(to, tz));
                    } catch (ParseException ex) {
                        values.put(AlarmsFilters.alarmDateTo, to);
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds a text such as "С X По Y" from the range, in the user's format for tz. Each side is
     * left out when its input is empty, so from "X" with an empty to gives "С X". If formatting
     * fails, the error is logged and the raw string is used. When both sides are empty, no header
     * is added.
     */
    private void makeHeader(JsonObject column, String from, String to) {

        String parsedFrom = from;
        String parsedTo = to;
        try {
            parsedFrom = ReportHelper.formatTimeToUserFormat(from, tz);
        } catch (ParseException ex) {
            Log.log(LOG_NAME, "from " + from).error(ex);
        }

        try {
            parsedTo = ReportHelper.formatTimeToUserFormat(to, tz);
        } catch (ParseException ex) {
            Log.log(LOG_NAME, "to " + to).error(ex);
        }

        StringBuilder builder = new StringBuilder();
        if (!from.isEmpty()) {
            builder.append("С ").append(parsedFrom);
        }

        if (!to.isEmpty()) {
            if (!from.isEmpty()) {
                builder.append(" ");
            }
            builder.append("По ").append(parsedTo);
        }

        String timeValues = builder.toString();

        if (!timeValues.isEmpty()) {
            Map<String, String> header = new HashMap<>();
            header.put("label", column.get("label").getAsString());
            header.put("value", timeValues);
            headers.add(header);
        }
    }

    //queries solvers
    public String makeSingleTableRequest() {
        List<String> columns = tables.get(baseTable);
        String where = StaticParts.makeFiltersSingleTable(tablesFilters.getOrDefault(baseTable, new ArrayList<>()));
        String orderBy = queries.getNonStaticParts().makeOrderBy();

        switch (baseTable) {
            case "contracts":
                return queries.makeSingleContractsRequest(where, columns, orderBy);
            case "devices":
                return queries.makeSingleDevicesRequest(where, columns, orderBy);
            case "objects":
                return queries.makeSingleObjectsRequest(where, columns, orderBy);
            case "events":
                return queries.makeSingleEventsRequest(where, columns, orderBy);
            case "alarms":
                return queries.makeSingleAlarmRequest(where, columns, orderBy);
        }
        return "";
    }

    /**
     * The base table, and then the first listed other table found in tables, choose the builder in
     * Queries. It receives the full column and filter maps. If no branch matches, the result is
     * "".
     */
    private String makeTwoTablesRequest() {
        switch (baseTable) {
            case "contracts":
                if (tables.containsKey("objects")) {
                    return queries.makeContractsObjects(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("devices")) {
                    return queries.makeContractsDevices(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("events")) {
                    return queries.makeContractsEvents(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("alarms")) {
                    return queries.makeContractsAlarms(baseTable, tables, tablesFilters);
                }
                break;

            case "objects":
                if (tables.containsKey("contracts")) {
                    return queries.makeObjectsContracs(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("devices")) {
                    return queries.makeObjectsDevices(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("events")) {
                    return queries.makeObjectsEvents(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("alarms")) {
                    return queries.makeObjectsAlarms(baseTable, tables, tablesFilters);
                }
                break;

            case "devices":
                if (tables.containsKey("contracts")) {
                    return queries.makeDevicesContracts(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("objects")) {
                    return queries.makeDevicesObjects(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("events")) {
                    return queries.makeDevicesEvents(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("alarms")) {
                    return queries.makeDevicesAlarms(baseTable, tables, tablesFilters);
                }
                break;

            case "events":
                if (tables.containsKey("contracts")) {
                    return queries.makeEventsContracts(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("devices")) {
                    return queries.makeEventsDevices(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("objects")) {
                    return queries.makeEventsObjects(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("alarms")) {
                    return queries.makeEventsAlarms(baseTable, tables, tablesFilters);
                }
                break;

            case "alarms":
                if (tables.containsKey("contracts")) {
                    return queries.makeAlarmsContracts(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("devices")) {
                    return queries.makeAlarmsDevices(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("events")) {
                    return queries.makeAlarmsEvents(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("objects")) {
                    return queries.makeAlarmsObjects(baseTable, tables, tablesFilters);
                }
                break;

            default:
                return "";
        }
        return "";

    }

    /**
     * Each base table tries its listed pairs of other tables in order and calls the first matching
     * builder. Any combination not listed, including every events or alarms base table, returns
     * "".
     */
    private String makeThreeTablesRequest() {
        switch (baseTable) {
            case "contracts":
                if (tables.containsKey("objects") && tables.containsKey("devices")) {
                    return queries.makeContractsObjectsDevices(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("objects") && tables.containsKey("events")) {
                    return queries.makeContractsObjectsEvents(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("objects") && tables.containsKey("alarms")) {
                    return queries.makeContractsObjectsAlarms(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("devices") && tables.containsKey("events")) {
                    return queries.makeContractsDevicesEvents(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("devices") && tables.containsKey("alarms")) {
                    return queries.makeContractsDevicesAlarms(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("alarms") && tables.containsKey("events")) {
                    //TODO: реализовать запрос для цели "контракт-тревога-событие"
                }
                break;

            case "objects":
                if (tables.containsKey("contracts") && tables.containsKey("devices")) {
                    return queries.makeObjectsContractsDevices(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("contracts") && tables.containsKey("events")) {
                    return queries.makeObjectsContractsEvents(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("devices") && tables.containsKey("events")) {
                    return queries.makeObjectsDevicesEvents(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("devices") && tables.containsKey("alarms")) {
                    return queries.makeObjectsDevicesAlarms(baseTable, tables, tablesFilters);
                } else if (tables.containsKey("alarms") && tables.containsKey("events")) {
                    //TODO: реализовать запрос для цели "объект-тревога-событие"
                }
                break;

            case "devices":
                if (tables.containsKey("contracts") && tables.containsKey("objects")) {
                    return queries.makeDevicesContractsObjects(baseTable, tables, tablesFilters);
                }
                break;

            case "events":
                break;

            case "alarms":
                break;

            default:
                return "";
        }
        return "";

    }

    //queries executors
    public Map<String, Object> getQueryResult(String query) throws Exception {
        List<String> order = makeFieldsOrder();
        List<List<Object>> rawData = new ArrayList<>();
        // each {n} of the query is parameter n, bound in the order the query holds them
        List<String> bound = new ArrayList<>();
        // For example, the query "a = {1} AND b = {0}" binds [parameters[1], parameters[0]] and
        // runs as "a = ? AND b = ?". A placeholder that appears twice is bound twice.
        Matcher m = Pattern.compile("\\{(\\d+)\\}").matcher(query);
        while (m.find()) {
            bound.add(parameters.get(Integer.parseInt(m.group(1))));
        }
        // replaceAll resets the matcher and rewrites every placeholder. Each value is bound as a
        // string with Types.OTHER rather than a fixed SQL type.
        try (PreparedStatement ps = DB.connect("data").prepareStatement(m.replaceAll("?"))) {
            for (int i = 0; i < bound.size(); i++) {
                ps.setObject(i + 1, bound.get(i), Types.OTHER);
            }
            ResultSet rs = ps.executeQuery();
            int counter = 1;
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                // Rows dropped by the KTS check are skipped before the counter moves, so the
                // numbering stays gapless, and they add nothing to the statistics.
                if (!checkForKts(rs)) continue;
                row.add(counter);
                // Columns that shouldSkipColumn hides are still passed to fillStatistic, so id
                // columns can feed the statistics without being shown. SQL NULL is shown as "".
                for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
                    if (!ReportHelper.shouldSkipColumn(rs, i + 1)) {
                        if (rs.getString(i + 1) == null) {
                            row.add("");
                        } else {
                            row.add(ReportHelper.fixValues(rs, i + 1, tz));
                        }
                    }
                    fillStatistic(rs, i + 1);
                }
                rawData.add(row);
                counter++;
                // The counter is one ahead of the number of rows kept, so the 10000th kept row
                // raises RequestErrorException; at most 9999 rows can be returned.
                if (counter > 10000) {
                    throw new RequestErrorException();
                }
            }
        }

        // Runs after every row has been read, so OBJECTS_AMOUNT already holds all the object ids
        // it extends.
        fillStatisticFromKROS();

        Map<String, Object> result = new ConcurrentHashMap<>();
        result.put("titles", order);
        result.put("values", rawData);
        result.put("stats", makeStatistic());
        result.put("headers", headers);

        return result;
    }

    /**
     * For each object id seen in the rows, fetches its GuardObject. The id is added to
     * ARRIVE_TILL_OBJECTS when its watch deadline is later than AtomTime's current time, and to
     * KTS_OBJECTS when ReportHelper finds KTS. Any failure for an id is logged and only that id is
     * skipped.
     */
    private void fillStatisticFromKROS() {

        Set<String> objectsIDs = statsMap.getOrDefault(StatsEnum.OBJECTS_AMOUNT.name(), null);
        if (objectsIDs != null) {
            objectsIDs
                    .forEach(id -> {
                        try {
                            GuardObject go = (GuardObject) GuardFactory.getInstance().getObject(Long.valueOf(id));
                            if (GuardFactory
                                    .getInstance()
                                    .getWatch(go.getWatchID())
                                    .getDeadline()
                                    .after((Date) AtomTime.currentTime())) {
                                statsMap.get(StatsEnum.ARRIVE_TILL_OBJECTS.name()).add(id);
                            }
                            if (ReportHelper.isObjectHasKTS(go)) {
                                statsMap.get(StatsEnum.KTS_OBJECTS.name()).add(id);
                            }
                        } catch (Exception ex) {
                            Log.log(LOG_NAME, "object: ").error(id + " is missing");
                        }

                    });
        }
    }

    /**
     * Emits a label and value pair only for stat names that the template enables; the value is the
     * size of the id set. The order follows the key iteration of statsMap, which a
     * ConcurrentHashMap does not fix.
     */
    private List<Map<String, Object>> makeStatistic() {
        List<String> stats = getStats();
        List<Map<String, Object>> result = new ArrayList<>();
        statsMap
                .keySet()
                .forEach(key -> {
                    if (stats.contains(key)) {
                        Map<String, Object> statsObject = new ConcurrentHashMap<>();
                        int amount = statsMap.get(key).size();
                        statsObject.put("label", StatsEnum.valueOf(key).getLabel());
                        statsObject.put("value", amount);
                        result.add(statsObject);
                    }
                });
        return result;
    }

    /**
     * Collects the names of the enabled entries in the template's "stats" array; with no such
     * array, the list is empty and no statistics are reported.
     */
    private List<String> getStats() {
        List<String> stats = new ArrayList<>();
        if (reportTemplate.getTemplate().has("stats")) {

            JsonArray statsArray = reportTemplate.getTemplate().get("stats").getAsJsonArray();
            statsArray
                    .forEach(element -> {
                        JsonObject statsObject = element.getAsJsonObject();
                        if (ReportHelper.isEnabled(statsObject)) {
                            stats.add(statsObject.get("name").getAsString());
                        }
                    });
        }
        return stats;
    }

    /**
     * Classifies a single column of the current row by its column name. o_id feeds OBJECTS_AMOUNT.
     * The guard, alarm and fault status columns add the row's o_id to one of two opposite sets;
     * for example, guard status "Guard" or "Partial" counts as guarded and any other value as
     * unarmed. time and receive_time count a_id and e_id. Any exception, such as a SQL NULL
     * reaching isEmpty or switch, or a missing o_id column, is swallowed so the row is still
     * shown.
     */
    private void fillStatistic(ResultSet rs, int i) throws Exception {
        try {
            switch (rs.getMetaData().getColumnName(i)) {
                case "o_id": {
                    String value = rs.getString(i);
                    if (!value.isEmpty()) {
                        statsMap
                                .get(StatsEnum.OBJECTS_AMOUNT.name())
                                .add(value);
                    }
                    break;
                }
                case "o_guard_status": {
                    String value = rs.getString(i);
                    switch (value) {
                        case "Guard":
                        case "Partial": {
                            statsMap
                                    .get(StatsEnum.GUARDED_OBJECTS.name())
                                    .add(rs.getString("o_id"));
                            break;
                        }
                        default: {
                            statsMap
                                    .get(StatsEnum.UNARMED_OBJECTS.name())
                                    .add(rs.getString("o_id"));
                            break;
                        }
                    }
                    break;
                }
                case "o_alarm_status": {
                    String value = rs.getString(i);
                    switch (value) {
                        case "Alarm": {
                            statsMap
                                    .get(StatsEnum.ALARMED_OBJECTS.name())
                                    .add(rs.getString("o_id"));
                            break;
                        }
                        default: {
                            statsMap
                                    .get(StatsEnum.NOT_ALARMED_OBJECTS.name())
                                    .add(rs.getString("o_id"));
                            break;
                        }
                    }
                    break;
                }
                case "o_fault_status": {
                    String value = rs.getString(i);
                    switch (value) {
                        case "Fault": {
                            statsMap
                                    .get(StatsEnum.FAULT_OBJECTS.name())
                                    .add(rs.getString("o_id"));
                            break;
                        }
                        default: {
                            statsMap
                                    .get(StatsEnum.NOT_FAULT_OBJECTS.name())
                                    .add(rs.getString("o_id"));
                            break;
                        }
                    }
                    break;
                }
                case "time": {
                    String value = rs.getString(i);
                    if (!value.isEmpty()) {
                        statsMap
                                .get(StatsEnum.ALARMS_AMOUNT.name())
                                .add(rs.getString("a_id"));
                    }
                    break;
                }
                case "receive_time": {
                    String value = rs.getString(i);
                    if (!value.isEmpty()) {
                        statsMap
                                .get(StatsEnum.EVENTS_AMOUNT.name())
                                .add(rs.getString("e_id"));
                    }
                    break;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Applies only when isKtsCheck is set. It keeps the row when the object for o_id has KTS and
     * drops it otherwise. If reading o_id or the lookup fails, the error is logged and the row is
     * kept.
     */
    private boolean checkForKts(ResultSet rs) {
        if (isKtsCheck) {
            try {
                IGuardObject object = GuardFactory.getInstance().getObject(rs.getLong("o_id"));
                if (ReportHelper.isObjectHasKTS(object)) {
                    return true;
                }
                return false;
            } catch (Exception ex) {
                Log.log(LOG_NAME, "kts-check").error(ex, ex);
                return true;
            }
        }
        return true;
    }
}
