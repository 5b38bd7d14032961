/*
 * Wraps a Table as a report element of type Table, starting at index 0 until ReportStructure
 * positions it.
 */
package branora.structure;

import branora.Table;

public class TableElement extends ReportElement {

    private Table table;

    public TableElement(Table table) {
        super(0, StructureElementType.Table);
        this.table = table;
    }

    public Table getTable() {
        return table;
    }
}
