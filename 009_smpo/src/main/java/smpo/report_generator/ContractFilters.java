/*
 * Defines the contract filters a report can apply. Each constant pairs a contracts column with an
 * operator and the text that opens and closes the value. That text is quotes for dates and status,
 * parentheses for the contract-number list, and nothing for the numeric balance.
 */
package smpo.report_generator;

public enum ContractFilters implements IFilter {
    /**
     * IN with parentheses takes a list of contract numbers rather than one value.
     */
    contractNumber("contracts.contract_number ", "IN", "(", ")"),
    contractStartDate("contracts.date_start", "= ", "'", "'"),
    contractStartDateFrom("contracts.date_start ", ">= ", "'", "'"),
    /**
     * The From and To variants share the date_start column with the exact filter and differ only
     * by operator and trailing spaces.
     */
    contractStartDateTo("contracts.date_start  ", "<= ", "'", "'"),
    contractEndDate("contracts.date_end", "= ", "'", "'"),
    contractEndDateFrom("contracts.date_end ", ">= ", "'", "'"),
    contractEndDateTo("contracts.date_end  ", "<= ", "'", "'"),
    contractState("contracts.status ", "= ", "'", "'"),
    /**
     * The balance filter keeps contracts whose balance is at or below the value, which is written
     * unquoted as a number.
     */
    contractBalance("contracts.balance ", "<= ", "", "");

    private final String columnName;
    private final String operator;
    private final String left;
    private final String right;

    ContractFilters(String columnName, String operator, String left, String right) {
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
