/*
 * Holds SQL text fragments that callers concatenate into report queries: keywords, table names,
 * column references, join conditions and filter predicates. Keywords and clause fragments end with
 * a space, so they can be appended one after another; POINT, the quote marks, the opening bracket
 * and the bare table names have no trailing space and bind directly to what follows. Fragments
 * ending in "= " or in a bare column name are incomplete until the caller appends a value or
 * operator. The ::integer and ::bigint casts and the ->> JSON operator are PostgreSQL syntax.
 */
package smpo.report_generator;

public class QueryStrings {

    public static final String WHITESPACE = " ";
    public static final String POINT = ".";
    /**
     * Carries its own trailing space, so items that are also followed by WHITESPACE join as "a ,
     * b".
     */
    public static final String COMMA = ", ";
    public static final String SELECT = "SELECT ";
    public static final String EVERYTHING = "* ";
    public static final String FROM = "FROM ";
    public static final String AND = "AND ";
    public static final String WHERE = "WHERE ";
    public static final String ORDER_BY = "ORDER BY ";
    /**
     * Both quote markers are a single apostrophe; StaticParts.makeStringFilter wraps string values
     * between them after doubling any embedded apostrophes.
     */
    public static final String TEXT_START = "'";
    public static final String TEXT_END = "'";
    public static final String BRACKET_START = "(";
    /**
     * The closing bracket carries a trailing space, so the ":: bigint" cast appended in
     * DEVICES_ID_ALARMS comes out separated by a blank.
     */
    public static final String BRACKET_END = ") ";
    public static final String JOIN = "JOIN ";
    public static final String LEFT_JOIN = "LEFT JOIN ";
    public static final String ON = "ON ";
    public static final String UNION = "UNION ";
    public static final String DISTINCT = "DISTINCT ";
    public static final String OR = "OR ";
    public static final String IS_NULL = "is NULL ";
    public static final String IS_NOT_NULL = "is not NULL ";
    public static final String CONTRACTS = "contracts";
    public static final String DEVICES = "devices";
    public static final String OBJECTS = "objects";
    public static final String EVENTS = "events";
    public static final String ALARMS = "alarms";
    public static final String GROUPS = "groups";

    /**
     * Excludes contracts whose status is exactly the text 'Deleted'. This is a quoted-literal
     * comparison, unlike the bitmask tests used for objects, devices and alarms.
     */
    public static final String CONTRACTS_NOT_DELETED = QueryStrings.CONTRACTS + QueryStrings.POINT + "status != 'Deleted' ";
    /**
     * Ends with "= ", so the caller must append the watcher id value.
     */
    public static final String CONTRACTS_WATCHER_ID = QueryStrings.CONTRACTS + QueryStrings.POINT + "watcher_id = ";
    /**
     * Has no operator; the caller supplies the comparison, for example "= 42".
     */
    public static final String CONTRACTS_CONTRACT_NUMBER = QueryStrings.CONTRACTS + QueryStrings.POINT + "contract_number ";
    public static final String ALL_CONTRACTS = QueryStrings.CONTRACTS + QueryStrings.POINT + QueryStrings.EVERYTHING;

    /**
     * Renders as "contracts.contract_number  = objects.contract_number " and is meant to follow ON
     * in a join between the two tables.
     */
    public static final String CONTRACTS_OBJECTS = QueryStrings.CONTRACTS + QueryStrings.POINT + "contract_number " + " = " + QueryStrings.OBJECTS + QueryStrings.POINT + "contract_number ";
    public static final String CONTRACTS_DEVICES_C = QueryStrings.CONTRACTS + QueryStrings.POINT + "contract_number " + " = " + QueryStrings.DEVICES + QueryStrings.POINT + "contract_number ";
    /**
     * Matches contracts to events through id_object rather than contract_number.
     */
    public static final String CONTRACTS_O_EVENTS = QueryStrings.CONTRACTS + QueryStrings.POINT + "id_object = " + QueryStrings.EVENTS + QueryStrings.POINT + "id_object ";
    public static final String CONTRACTS_O_ALARMS = QueryStrings.CONTRACTS + QueryStrings.POINT + "id_object = " + QueryStrings.ALARMS + QueryStrings.POINT + "id_object ";

    /**
     * A row passes only when status ANDed with the mask x'8000' (cast to integer) equals 0, that
     * is, when that single bit is clear. A status with that bit set is filtered out.
     */
    public static final String OBJECTS_NOT_DELETED = "(" + "objects" + QueryStrings.POINT + "status & x'8000'::integer" + ")" + " = 0 ";
    public static final String ALL_OBJECTS = QueryStrings.OBJECTS + QueryStrings.POINT + QueryStrings.EVERYTHING;
    /**
     * Objects and devices use an id_watcher column, while contracts use watcher_id.
     */
    public static final String OBJECTS_WATCHER_ID = QueryStrings.OBJECTS + QueryStrings.POINT + "id_watcher = ";
    public static final String OBJECTS_ID = QueryStrings.OBJECTS + QueryStrings.POINT + "id ";

    public static final String OBJECTS_CONTRACTS = QueryStrings.CONTRACTS + QueryStrings.POINT + "contract_number  = objects.contract_number ";
    public static final String OBJECTS_DEVICES_O = QueryStrings.OBJECTS + QueryStrings.POINT + "id " + " = " + QueryStrings.DEVICES + QueryStrings.POINT + "object_id ";
    public static final String OBJECTS_EVENTS = QueryStrings.OBJECTS + QueryStrings.POINT + "id " + " = " + QueryStrings.EVENTS + QueryStrings.POINT + "id_object ";
    public static final String OBJECTS_ALARMS = QueryStrings.OBJECTS + QueryStrings.POINT + "id " + " = " + QueryStrings.ALARMS + QueryStrings.POINT + "id_object ";
    public static final String OBJECTS_GROUPS = QueryStrings.OBJECTS + QueryStrings.POINT + "id " + " = " + QueryStrings.GROUPS + QueryStrings.POINT + "object_id ";


    /**
     * Applies the same single-bit test as OBJECTS_NOT_DELETED to devices.status.
     */
    public static final String DEVICES_NOT_DELETED = "(" + "devices" + QueryStrings.POINT + "status" + " " + "& x'8000'::integer" + ")" + " = 0 ";
    public static final String ALL_DEVICES = QueryStrings.DEVICES + QueryStrings.POINT + QueryStrings.EVERYTHING;
    public static final String DEVICES_ID = QueryStrings.DEVICES + QueryStrings.POINT + "id ";
    public static final String DEVICES_WATCHER_ID = QueryStrings.DEVICES + QueryStrings.POINT + "id_watcher = ";
    public static final String DEVICES_EVENTS = QueryStrings.DEVICES + QueryStrings.POINT + "id " + " = " + QueryStrings.EVENTS + QueryStrings.POINT + "id_device ";
    public static final String DEVICES_GROUPS = QueryStrings.DEVICES + QueryStrings.POINT + "id " + " = " + QueryStrings.GROUPS + QueryStrings.POINT + "device_id ";

    public static final String DEVICES_CONTRACTS = QueryStrings.CONTRACTS + QueryStrings.POINT + "contract_number  = devices.contract_number ";
    public static final String DEVICES_CONTRACTS_ID_OBJECT = QueryStrings.DEVICES + QueryStrings.POINT + "object_id = contracts.id_object ";
    public static final String DEVICES_O_ALARMS = QueryStrings.DEVICES + QueryStrings.POINT + "object_id = alarms.id_object ";
    public static final String DEVICES_O_OBJECTS = QueryStrings.OBJECTS + QueryStrings.POINT + "id  = devices.object_id ";
    /**
     * Takes deviceID out of the alarms.reason JSON as text with ->>, then casts it to bigint so it
     * can be compared with the numeric devices.id. It renders as "(alarms.reason ->>'deviceID') ::
     * bigint = devices.id ".
     */
    public static final String DEVICES_ID_ALARMS = QueryStrings.BRACKET_START + QueryStrings.ALARMS + QueryStrings.POINT + "reason ->>'deviceID'" + QueryStrings.BRACKET_END + ":: bigint = devices.id ";

    public static final String ALL_EVENTS = QueryStrings.EVENTS + QueryStrings.POINT + QueryStrings.EVERYTHING;
    /**
     * Excludes every event whose id_code is 10307.
     */
    public static final String EVENTS_WITHOUT_10307 = "events.id_code != 10307 ";
    /**
     * Ends with an operator and needs a value appended. Together with EVENTS_TIME_LESS it gives an
     * inclusive time range.
     */
    public static final String EVENTS_TIME_MORE = "events.receive_time >= ";
    public static final String EVENTS_TIME_LESS = "events.receive_time <= ";
    public static final String EVENTS_TIME = "events.receive_time ";
    /**
     * True when the lowest bit of events.flags is set. For example, flags 3 gives 1 and passes,
     * while flags 2 gives 0 and fails.
     */
    public static final String EVENTS_DONE = "(events.flags & 1) <> 0 ";

    public static final String EVENTS_DEVICES = QueryStrings.DEVICES + QueryStrings.POINT + "id  = events.id_device ";
    public static final String EVENTS_OBJECTS = QueryStrings.OBJECTS + QueryStrings.POINT + "id  = events.id_object ";
    public static final String EVENTS_CONTRACTS_O = QueryStrings.CONTRACTS + QueryStrings.POINT + "id_object = events.id_object ";
    /**
     * Same text as ALARMS_EVENTS: both join events and alarms on id_object.
     */
    public static final String EVENTS_ALARMS = QueryStrings.EVENTS + QueryStrings.POINT + "id_object = alarms.id_object ";

    public static final String ALARMS_TIME_MORE = "alarms.time >= ";
    public static final String ALARMS_TIME_LESS = "alarms.time <= ";
    public static final String ALARMS_TIME = "alarms.time ";
    public static final String ALL_ALARMS = QueryStrings.ALARMS + QueryStrings.POINT + QueryStrings.EVERYTHING;
    public static final String ALARMS_OBJECTS = QueryStrings.OBJECTS + QueryStrings.POINT + "id " + " = " + QueryStrings.ALARMS + QueryStrings.POINT + "id_object ";
    public static final String ALARMS_CONTRACTS_O = QueryStrings.CONTRACTS + QueryStrings.POINT + "id_object = " + QueryStrings.ALARMS + QueryStrings.POINT + "id_object ";
    public static final String ALARMS_DEVICES_O = QueryStrings.DEVICES + QueryStrings.POINT + "object_id = alarms.id_object ";
    public static final String ALARMS_EVENTS = QueryStrings.EVENTS + QueryStrings.POINT + "id_object = alarms.id_object ";
    /**
     * Calls the database function alarm_cancel_time on each alarm's id, so the value is computed
     * at query time.
     */
    public static final String ALARMS_CANCEL_TIME = "alarm_cancel_time(alarms.id) ";
    /**
     * Same condition as DEVICES_ID_ALARMS, built from the table-name constants.
     */
    public static final String ALARMS_DEVICES_ID = QueryStrings.BRACKET_START + QueryStrings.ALARMS + QueryStrings.POINT + "reason ->>'deviceID'" + QueryStrings.BRACKET_END + ":: bigint = " + QueryStrings.DEVICES + QueryStrings.POINT + "id ";
    /**
     * Applies the same single-bit test as for objects and devices to alarms.status.
     */
    public static final String ALARMS_NOT_DELETED = "(" + "alarms" + QueryStrings.POINT + "status" + " " + "& x'8000'::integer" + ")" + " = 0 ";


}
