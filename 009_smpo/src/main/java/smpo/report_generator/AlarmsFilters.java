/*
 * Defines the three alarm-time filters: exact match, lower bound and upper bound. Each one holds
 * the column, the operator, and the text placed before and after the value. The three column
 * strings differ only in trailing spaces.
 */
package smpo.report_generator;

public enum AlarmsFilters implements IFilter {
    /**
     * The value is wrapped in single quotes, so a time is compared as a string literal.
     */
    alarmDate("alarms.time", "= ", "'", "'"),
    alarmDateFrom("alarms.time ", ">= ", "'", "'"),
    alarmDateTo("alarms.time  ", "<= ", "'", "'");

    private final String columnName;
    private final String operator;
    private final String left;
    private final String right;

    AlarmsFilters(String columnName, String operator, String left, String right) {
        this.columnName = columnName;
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public String getColoumnName() {
        return columnName;
    }

    @Override
    public String getOperator() {
        return operator;
    }

    @Override
    public String getLeft() {
        return left;
    }

    @Override
    public String getRight() {
        return right;
    }
}
