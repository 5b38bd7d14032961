/*
 * Contract for a report column: display title, table header text and whether the column is
 * required.
 */
package branora;

public interface ICommonField {
    String getTitle();

    String getHeaderValue();

    boolean isRequired();
}
