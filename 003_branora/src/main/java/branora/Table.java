/*
 * Holds a report table as a header row plus a grid of cells, with a text to show when there are no
 * rows; the string-array constructor converts its grid through TableConverter before delegating.
 */
package branora;

import branora.util.TableConverter;

public class Table {
    private boolean isEmpty;
    private String emptyTableText;
    private TableCell[][] data;
    private String[] header;

    public Table(String[] header, TableCell[][] data, String emptyTableText) {
        this.emptyTableText = emptyTableText;
        this.data = data;
        this.header = header;
        // Emptiness is fixed here from the row count, so a zero-length data array marks the table
        // empty even if the header has columns; null data throws NullPointerException.
        this.isEmpty=data.length==0;
    }

    public Table(String[] header, String[][] data, String emptyTableText) {
        this(header, TableConverter.fromStringArray(data), emptyTableText);
    }

    /**
     * @return Количество колонок в таблице
     */
    public int getColumnsCount() {
        // Counts header entries, not cells in any data row.
        return header.length;
    }

    /**
     * @return Количество строк в таблице
     */
    public int getRowCount() {
        return data.length;
    }

    public static Table emptyTable(){
        // Zero columns, zero rows and an empty message, so isEmpty() returns true.
        return new Table(new String[0],new TableCell[0][0],"");
    }

    public String[] getHeader() {
        return header;
    }

    public TableCell[][] getData() {
        return data;
    }

    public boolean isEmpty(){
        return isEmpty;
    }

    public String getEmptyTableText() {
        return emptyTableText;
    }
}
