/*
 * Flattens a report structure into a list of string rows for spreadsheet export. Each header,
 * subheader, text or vertical space element becomes a one-cell row. Each table becomes its header
 * row followed by one row per data line. Rows follow the order of the elements, and element types
 * without a case add nothing.
 */
package tableconverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import branora.Table;
import branora.TableCell;
import branora.structure.HeaderElement;
import branora.structure.ReportElement;
import branora.structure.ReportStructure;
import branora.structure.SubHeaderElement;
import branora.structure.TableElement;
import branora.structure.TextElement;

public class ToExcelConverter {

    /**
     * Конвертировать структуру отчета в формат XLS
     */
    public static ArrayList<List<String>> toXLS(ReportStructure reportStructure){
        List<ReportElement> structure = reportStructure.getStructure();
        ArrayList<List<String>> data = new ArrayList<>();

        for (ReportElement reportElement : structure) {
            switch (reportElement.getElementType()) {
                case Header:
                    HeaderElement headerElement = (HeaderElement)reportElement;

                    // Arrays.asList gives a fixed-size row backed by the array, so callers can
                    // replace cells but cannot add or remove them.
                    List<String> line = Arrays.asList(headerElement.getTitle());
                    data.add( line );
                    break;
                case VerticalSpace:
                    // The gap is kept as a row holding a single space cell.
                    line = Arrays.asList(" ");
                    data.add( line );
                    break;
                case Text:
                    TextElement textElement = (TextElement)reportElement;
                    line = Arrays.asList(textElement.getTitle());
                    data.add( line );
                    break;
                case SubHeader:
                    SubHeaderElement subHeaderElement = (SubHeaderElement)reportElement;
                    line = Arrays.asList(subHeaderElement.getTitle());
                    data.add( line );
                    break;
                case Table:
                    TableElement tableElement = (TableElement)reportElement;
                    Table table = tableElement.getTable();

                    data.add( Arrays.asList(table.getHeader()) );
                    TableCell[][] tableData = table.getData();
                    for ( TableCell[] tableLine : tableData ) {

                        // Cells are exported through getValue, whereas the HTML output uses
                        // toString. For example, a line of three cells yields a three-string row.
                        String[] lineData = Arrays.stream( tableLine )
                                .map(TableCell::getValue)
                                .toArray(String[]::new);

                        data.add( Arrays.asList(lineData) );
                    }
                    break;
                // Element types not matched above add no row, including the Image, Diagnostic and
                // SVG types that the HTML converter handles.
                default:
                    break;
            }

        }

        return data;
    }
}
