/*
 * Turns one alarm's history into a three-column table of time, type name and comment. Entries are
 * walked in list order and filtered by needShowHistory. Each kept entry becomes one row built by
 * getRowInfo, and the alarm description is passed to the Table with the header and rows. An alarm
 * with no shown entries yields a table with only the header.
 */
package branora.tables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import smpo.common.enums.HistoryType;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IHistory;

import branora.Table;
import branora.TableCell;
import branora.util.DateTimeFormatUtil;
import branora.util.LightAlarmHistoryParser;

public class AlarmHistoryTableGenerator {
    public static Table createAlarmHistoryTable(IAlarm alarm) {
        List<IHistory> history = alarm.getHistory();

        String[] header = new String[]{"Время", "Тип", "Описание"};
        List<TableCell[]> data = new ArrayList<>();

        history.stream()
                .filter(AlarmHistoryTableGenerator::needShowHistory)
                .forEach(iHistory -> data.add(getRowInfo(iHistory)));

        return new Table(header,
                data.toArray(new TableCell[data.size()][]),
                alarm.getDescription());
    }

    /**
     * Keeps an entry only if its type is in the fixed list below, so Location and Move entries get
     * no row. The array and list are rebuilt on every call.
     */
    private static boolean needShowHistory(IHistory history) {
        HistoryType type = history.getType();
        HistoryType[] showHistoryTypes = new HistoryType[]{
                HistoryType.Accept,
                HistoryType.Alarm,
                HistoryType.Arrive,
                HistoryType.Done,
                HistoryType.Report,
                HistoryType.Request,
                HistoryType.Retreat,
                HistoryType.Select,
                HistoryType.Unknown
        };
        List<HistoryType> historyTypes = Arrays.asList(showHistoryTypes);
        return historyTypes.contains(type);
    }

    private static TableCell[] getRowInfo(IHistory history) {
        List<TableCell> row = new ArrayList<>();

        // All three cells take the entry's color, so the whole row is tinted alike. A null time
        // renders as an empty string through timeFirstFormat.
        TableCell cell = new TableCell(DateTimeFormatUtil.timeFirstFormat(history.getTime()));
        cell.setColor(history.getColor());
        row.add(cell);

        cell = new TableCell(LightAlarmHistoryParser.getHistoryTypeName(history));
        cell.setColor(history.getColor());
        row.add(cell);

        cell = new TableCell(history.getComment());
        cell.setColor(history.getColor());
        row.add(cell);

        return row.toArray(new TableCell[row.size()]);
    }
}
