/*
 * Wraps each string of a possibly jagged two-dimensional array in a TableCell, keeping every row's
 * own length and the cell order.
 */
package branora.util;

import branora.TableCell;

public class TableConverter {

    public static TableCell[][] fromStringArray(String[][] data)
    {
        TableCell[][] tableCell = new TableCell[data.length][];

        for(int i = 0; i < data.length; i++)
        {
            int lineLength = data[i].length;
            tableCell[i] = new TableCell[lineLength];

            for(int j = 0; j < lineLength; j++)
                tableCell[i][j] = new TableCell(data[i][j]);
        }
        return tableCell;
    }
}
