/*
 * Defines the event filters a report can apply. These are a text search over message and info, an
 * exact code, and exact, lower and upper bounds on both the receive time and the generation time.
 * Each constant carries its own operator and value delimiters.
 */
package smpo.report_generator;

public enum EventsFilters implements IFilter {

    /**
     * Searches message and info joined by one space, lowercased, so a value may match text in
     * either part.
     */
    eventMessage("lower(concat(events.message, ' ', events.info))", "like", "('%", "%')"),
    /**
     * The code is compared as a bare number, with no quotes around the value.
     */
    eventCode("events.id_code ", "= ", "", ""),
    eventTime("events.receive_time", "= ", "'", "'"),
    eventTimeFrom("events.receive_time ", ">= ", "'", "'"),
    eventTimeTo("events.receive_time  ", "<= ", "'", "'"),
    /**
     * events.time is a separate timestamp from receive_time, with its own set of three filters.
     */
    eventGenerationTime("events.time", "= ", "'", "'"),
    eventGenerationTimeFrom("events.time ", ">= ", "'", "'"),
    eventGenerationTimeTo("events.time  ", "<= ", "'", "'");

    private final String columnName;
    private final String operator;
    private final String left;
    private final String right;

    EventsFilters(String columnName, String operator, String left, String right) {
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
