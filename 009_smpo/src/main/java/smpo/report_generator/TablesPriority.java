/*
 * Gives baseTable and the five report tables fixed integer priorities, 0 through 5 in declaration
 * order.
 */
package smpo.report_generator;

public enum TablesPriority {

    baseTable(0),
    contracts(1),
    objects(2),
    devices(3),
    events(4),
    alarms(5);

    private final Integer priority;

    private TablesPriority(int priority) {
        this.priority = priority;
    }

    public Integer getPriority() {
        return priority;
    }
}
