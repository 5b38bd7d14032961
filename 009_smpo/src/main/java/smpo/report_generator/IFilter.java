/*
 * Describes one filter: column expression, operator, and value delimiters.
 */
package smpo.report_generator;

public interface  IFilter {

    String getColoumnName();
    String getOperator();
    String getLeft();
    String getRight();
}
