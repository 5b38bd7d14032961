/*
 * Defines the object filters a report can apply: an IN list for numbers and names, equality on the
 * three status columns, and lowercased like searches over tags, address and responsibles. Each
 * constant carries its own operator and value delimiters.
 */
package smpo.report_generator;

public enum ObjectsFilters implements IFilter {
    /**
     * IN with parentheses takes a list of object numbers.
     */
    objectIN("objects.pnumber ", "IN", "(", ")"),
    /**
     * The tags column is lowercased, and like with ('% and %') matches the value anywhere in it.
     */
    objectMark("lower(objects.tags) ", "like", "('%", "%')"),
    objectGuardStatus("objects.guard_status ", "= ", "'", "'"),
    objectFaultStatus("objects.fault_status ", "= ", "'", "'"),
    objectAlarmStatus("objects.alarm_status ", "= ", "'", "'"),
    /**
     * IN means names are matched exactly against a list, unlike the substring search used for tags
     * and address.
     */
    objectName("objects.object_name ", "IN", "(", ")"),
    /**
     * Concatenates the address parts with single spaces, including code_intercom but not region or
     * district. In PostgreSQL concat treats NULL as empty text, so a missing part leaves only an
     * extra space. The whole string is lowercased for a substring like search.
     */
    objectAddress(
            "lower(concat("
                    + "objects.country, "
                    + "' ', "
                    + "objects.city, "
                    + "' ', "
                    + "objects.street, "
                    + "' ', "
                    + "objects.house, "
                    + "' ', "
                    + "objects.building, "
                    + "' ', "
                    + "objects.corpus, "
                    + "' ', "
                    + "objects.floor , "
                    + "' ', "
                    + "objects.doorway, "
                    + "' ', "
                    + "objects.flat, "
                    + "' ', "
                    + "objects.zip, "
                    + "' ', "
                    + "objects.code_intercom"
                    + ")) ",
            "like",
            "('%",
            "%')"
    ),
    /**
     * Searches the lowercased output of the SQL function object_responsibles for the given object.
     */
    objectResponsibles("lower(object_responsibles(objects.id)) ", "like", "('%", "%')");

    private final String columnName;
    private final String operator;
    private final String left;
    private final String right;

    ObjectsFilters(String columnName, String operator, String left, String right) {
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
