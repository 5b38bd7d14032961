/*
 * Sort orders offered for the event protocol, each with a display title that toString returns and
 * the report prints on its sort line; getDefault picks BY_TIME_OLD_FIRST.
 */
package branora.events_protocol_report;

public enum EventProtocolSortType {
    BY_TIME_NEW_FIRST("По дате, вначале новые"),
    BY_TIME_OLD_FIRST("По дате, вначале старые"),
    BY_GUARD_OBJECT("По объекту, вначале старые");

    private final String title;

    EventProtocolSortType(String title) {
        this.title = title;
    }

    public static EventProtocolSortType getDefault(){
        return BY_TIME_OLD_FIRST;
    }

    @Override
    public String toString() {
        return title;
    }
}
