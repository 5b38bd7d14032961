/*
 * Assembles pieces of SQL text from the QueryStrings fragments: comma-separated column lists,
 * quoted value lists, AND-chained filter clauses, join clauses and a DISTINCT ON prefix. The
 * filter builders leave a trailing "AND " that the caller must follow with another condition.
 * makeDistinct uses makeStringFromList and skipAsParts to turn each table's select list into
 * alias-free expressions.
 */
package smpo.report_generator;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class StaticParts {

    /**
     * Removes each listed "AS alias" for the given table by plain substring replacement, leaving
     * the bare column expressions. Any other table name returns str unchanged, and a null table
     * throws NullPointerException from the switch on a String.
     */
    public static String skipAsParts(String str, String table) {

        switch (table) {
            case "objects":
                return str.replace("AS guard_time", "").replace("AS o_guard_status", "").replace("AS o_fault_status", "")
                        .replace("AS o_alarm_status", "").replace("AS o_id", "").replace("AS status", "")
                        .replace("AS full_address", "");

            case "devices":
                return str.replace("AS guard_status", "").replace("AS d_guard_status", "").replace("AS d_fault_status", "")
                        .replace("AS d_alarm_status", "").replace("AS d_id", "").replace("AS d_pnumber", "");
            case "events":
                return str.replace("AS message_info", "").replace("AS e_id", "");
            case "alarms":
                return str.replace("AS alarm_source", "").replace("AS alarm_zone_type", "").replace("AS zone_name", "")
                        .replace("AS alarm_message", "").replace("AS alarm_report_cause", "").replace("AS alarm_user", "")
                        .replace("AS alarm_select_gz_time", "").replace("AS alarm_arrive_time", "")
                        .replace("AS alarm_report_gz", "").replace("AS alarm_gz_number", "")
                        .replace("AS alarm_report_dch", "").replace("AS alarm_report_pch", "")
                        .replace("AS alarm_cancel_time", "").replace("AS a_id", "");
        }
        return str;
    }

    /**
     * Appends each item's string form followed by a space, and ", " after all but the last. So
     * ["a","b"] gives "a , b ", and an empty list gives "".
     */
    public static String makeStringFromList(List chunks) {

        StringBuilder strings = new StringBuilder();

        for (int j = 0; j < chunks.size(); j++) {
            strings.append(chunks.get(j));
            strings.append(QueryStrings.WHITESPACE);

            if (j != chunks.size() - 1) {
                strings.append(QueryStrings.COMMA);
            }
        }
        return strings.toString();
    }


    /**
     * Quotes each String element. A non-String element adds nothing but still gets its separators,
     * so ["x", 5, "o'k"] gives "'x' ,  , 'o''k' ".
     */
    public static String makeStringFilter(List chunks) {
        StringBuilder sb = new StringBuilder();

        for (int j = 0; j < chunks.size(); j++) {
            if (chunks.get(j) instanceof String) {
                // quotes inside the value are doubled so it stays a single SQL literal
                sb.append(QueryStrings.TEXT_START).append(((String) chunks.get(j)).replace("'", "''")).append(QueryStrings.TEXT_END);
            }
            sb.append(QueryStrings.WHITESPACE);

            if (j != chunks.size() - 1) {
                sb.append(QueryStrings.COMMA);
            }
        }
        return sb.toString();
    }

    /**
     * Appends every key and value from each inner map, each pair followed by " AND ". For example,
     * {objects: {"objects.id = ": "5"}} gives "objects.id = 5 AND ". The outer keys only select
     * the inner maps, and the order follows map iteration.
     */
    public static String makeFiltersAllTables(Map<String, Map<String, String>> filters) {

        StringBuilder sb = new StringBuilder();
        filters.keySet().forEach(s -> {
            Map<String, String> keysAndValues = filters.get(s);
            keysAndValues.keySet().forEach(t -> sb.append(t).append(keysAndValues.get(t)).append(QueryStrings.WHITESPACE).append(QueryStrings.AND));
        });

        return sb.toString();
    }

    /**
     * Returns "" for null or empty input. Otherwise each condition is followed by " AND ", so ["a
     * = 1"] gives "a = 1 AND ".
     */
    public static String makeFiltersSingleTable(List<String> filters) {

        StringBuilder sb = new StringBuilder();

        if (filters == null) return "";

        filters.forEach(s -> sb.append(s).append(QueryStrings.WHITESPACE).append(QueryStrings.AND));
        return sb.toString();
    }

    /**
     * With no filters, LEFT JOIN keeps table1 rows that have no match in table2. Once any filter
     * is given, an inner JOIN is used, so ["x"] on contracts and objects gives "contracts JOIN
     * objects ".
     */
    public static String chooseJoinType(List<String> filters, String table1, String table2) {

        if (filters == null || filters.isEmpty()) {
            return StaticParts.leftJoin(table1, table2);
        } else {
            return StaticParts.join(table1, table2);
        }
    }

    public static String join(String table1, String table2) {
        return table1 + QueryStrings.WHITESPACE + QueryStrings.JOIN + table2 + QueryStrings.WHITESPACE;
    }

    public static String leftJoin(String table1, String table2) {
        return table1 + QueryStrings.WHITESPACE + QueryStrings.LEFT_JOIN + table2 + QueryStrings.WHITESPACE;

    }

    /**
     * Builds "DISTINCT ON (" followed by each table's column list with its aliases stripped
     * (DISTINCT ON takes plain expressions), separates tables with ", " and closes with ") ". Each
     * key in chunks must map to a list in query, otherwise makeStringFromList receives null and
     * throws. Table order follows the set's iteration order.
     */
    public static String makeDistinct(Set<String> chunks, Map<String, List<String>> query) {
        StringBuilder strings = new StringBuilder();

        strings.append(QueryStrings.DISTINCT).append(QueryStrings.ON).append(QueryStrings.BRACKET_START);

        Object[] keys = chunks.toArray();

        for (int j = 0; j < chunks.size(); j++) {

            strings.append(StaticParts.skipAsParts(StaticParts.makeStringFromList(query.get((String) keys[j])), (String) keys[j]));

            if (j != chunks.size() - 1) {
                strings.append(QueryStrings.COMMA);
            }

        }

        strings.append(QueryStrings.BRACKET_END);
        return strings.toString();
    }

}
