/*
 * Sort choices for the state report, each labelled with the title of the matching ObjectField
 * column; getDefault picks UIN.
 */
package branora.guard_object_state_report;

public enum ObjectStateSortType {
    ChangeTime(ObjectField.LAST_CHANGE_TIME.getTitle()),
    UIN(ObjectField.OBJECT_ID.getTitle()),
    State(ObjectField.OBJECT_STATUS.getTitle());

    private final String title;

    ObjectStateSortType(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }

    public static ObjectStateSortType getDefault() {
        return UIN;
    }
}
