/*
 * Extracts report fields from an alarm's history list. Each getter streams the entries in list
 * order and keeps those that match a predicate. It formats each one as a time, a comment or a
 * group label and joins the pieces into one string, so no matches give an empty string. Most
 * predicates go through isHistoryType, which needs both a matching type and a case-insensitive
 * phrase in the comment. Group labels come from a map keyed by the entry's refID.
 */
package branora.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import smpo.common.enums.HistoryType;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IHistory;

public class LightAlarmHistoryParser {

    public final static String REPORT_DCH_TEXT = "доклад дч";

    public final static String REPORT_PCH_TEXT = "доклад пч";

    public final static String ALARM_REASON_TEXT = "причина:";

    public final static String GZ_REPORT_TEXT = "осмотр:";

    public final static String SET_SECURE_POST_TEXT = "выставлен пост";

    public final static String OBJECT_OPEN_TEXT = "вскрытие";

    public static String getAlarmReason(IAlarm alarm) {
        List<IHistory> alarmHistory = alarm.getHistory();

        // Comments of Report entries that contain the reason phrase are joined with a bare comma,
        // so "a" and "b" give "a,b".
        return alarmHistory.stream()
                .filter(LightAlarmHistoryParser::isAlarmReasonReport)
                .map(IHistory::getComment)
                .collect(Collectors.joining(","));
    }

    public static String getGroupNameOrEmptyText(IHistory history, Map<Long, IGuardGroup> groupHashMap) {
        // A refID missing from the map yields null and thus an empty string. A found group gives
        // "ГЗ " plus its number and a newline, such as "ГЗ 5\n".
        IGuardGroup group = groupHashMap.getOrDefault(history.getRefID(), null);
        String text = "";

        if (group != null) {
            text = "ГЗ " + group.getNumber() + "\n";
        }
        return text;
    }

    public static String getArriveTimes(IAlarm alarm, Map<Long, IGuardGroup> groupHashMap) {
        List<IHistory> alarmHistory = alarm.getHistory();

        // The containsKey filter guarantees a label, so each line reads "ГЗ 5\n:" followed by the
        // time, and lines are joined by newlines.
        return alarmHistory.stream()
                .filter(LightAlarmHistoryParser::isGZArrived)
                .filter(history -> groupHashMap.containsKey(history.getRefID()))
                .map(history -> getGroupNameOrEmptyText(history, groupHashMap) + ":" + getHistoryTime(history))
                .collect(Collectors.joining("\n"));
    }

    public static String getReportDCHTimes(IAlarm alarm) {
        return alarm.getHistory().stream()
                .filter(LightAlarmHistoryParser::isReportDCH)
                .map(LightAlarmHistoryParser::getHistoryTime)
                .collect(Collectors.joining("\n"));
    }

    /**
     * Any exception while formatting falls back to StringValueGenerator.getEmptyValue(), and a
     * null time already formats as "".
     */
    public static String getHistoryTime(IHistory history){
        try {
            return DateTimeFormatUtil.timeFirstFormat(history.getTime());
        } catch (Exception e) {
            return StringValueGenerator.getEmptyValue();
        }
    }
    public static String getReportPCHTimes(IAlarm alarm) {
        return alarm.getHistory().stream()
                .filter(LightAlarmHistoryParser::isReportPCH)
                .map(LightAlarmHistoryParser::getHistoryTime)
                .collect(Collectors.joining("\n"));
    }

    public static String getSetGZList(IAlarm alarm, Map<Long, IGuardGroup> groupHashMap) {
        // Each label ends in a newline, so the join yields "ГЗ 1\n, ГЗ 2\n". Entries whose group
        // is not in the map are dropped here.
        return alarm.getHistory().stream()
                .filter(LightAlarmHistoryParser::isGZSet)
                .map(history -> getGroupNameOrEmptyText(history, groupHashMap))
                .filter(number -> number.length() > 0)
                .collect(Collectors.joining(", "));
    }

    public static String getGZSetTimes(IAlarm alarm, Map<Long, IGuardGroup> groupHashMap) {
        // Unlike getSetGZList, entries with unmapped groups are kept, giving a line that starts
        // with a bare newline before the time.
        return alarm.getHistory().stream()
                .filter(LightAlarmHistoryParser::isGZSet)
                .map(history -> getGroupNameOrEmptyText(history, groupHashMap) + "\n" + getHistoryTime(history))
                .collect(Collectors.joining("\n"));
    }

    public static String getGZReportsTimes(IAlarm alarm, Map<Long, IGuardGroup> groupHashMap) {
        // Each matching report becomes the label, then the time with a colon, then the comment on
        // its own line.
        return alarm.getHistory().stream()
                .filter(LightAlarmHistoryParser::isGZReport)
                .map(history -> getGroupNameOrEmptyText(history, groupHashMap) + "\n"
                        + getHistoryTime(history) + ":"
                        + "\n"
                        + history.getComment()
                )
                .collect(Collectors.joining("\n"));
    }

    public static String getAlarmCancelTime(IAlarm alarm) {
        // Done entries count as cancellations; each gives the time, a colon and the comment on the
        // next line.
        return alarm.getHistory()
                .stream()
                .filter(LightAlarmHistoryParser::isAlarmCancel)
                .map(history -> getHistoryTime(history) + ":" + "\n" + history.getComment())
                .collect(Collectors.joining("\n"));
    }

    public static boolean isHistoryType(IHistory history, HistoryType historyType, String text) {
        // Both the comment and the phrase are lowercased, and the phrase may occur anywhere in the
        // comment, so "Причина: датчик" matches the reason phrase.
        return history.getType().equals(historyType) &&
                history.getComment().toLowerCase().contains(text.toLowerCase());
    }

    public static boolean isReportDCH(IHistory history) {
        return isHistoryType(history, HistoryType.Report, REPORT_DCH_TEXT);
    }

    public static boolean isReportPCH(IHistory history) {
        return isHistoryType(history, HistoryType.Report, REPORT_PCH_TEXT);
    }

    public static boolean isAlarmReasonReport(IHistory history) {
        return isHistoryType(history, HistoryType.Report, ALARM_REASON_TEXT);
    }

    public static boolean isGZReport(IHistory history) {
        return isHistoryType(history, HistoryType.Report, GZ_REPORT_TEXT);
    }

    public static boolean isSetSecurePost(IHistory history) {
        return isHistoryType(history, HistoryType.Report, SET_SECURE_POST_TEXT);
    }

    public static boolean isObjectOpen(IHistory history) {
        return isHistoryType(history, HistoryType.Report, OBJECT_OPEN_TEXT);
    }

    public static boolean isGZArrived(IHistory history) {
        return isHistoryType(history, HistoryType.Arrive, "прибыл");
    }

    public static boolean isGZSet(IHistory history) {
        // Select entries match on type alone, with no comment check.
        return history.getType().equals(HistoryType.Select);
    }

    public static boolean isAlarmCancel(IHistory history) {
            return history.getType().equals(HistoryType.Done);
    }
    public static String getHistoryTypeName(IHistory history) {
        HistoryType type = history.getType();
        // Types without a case, including Unknown, fall to the default name.
        switch (type) {
            case Location:
                return "Изменения положения объекта";
            case Alarm:
                return "Тревога";
            case Request:
                return "Отправка тревоги на ГЗ";
            case Select:
                return "Назначение ГЗ на объект";
            case Accept:
                return "Принятие тревоги ГЗ";
            case Move:
                return "Движение ГЗ на объект";
            case Arrive:
                return "Прибытие ГЗ на объект";
            case Report:
                return "Отчет ГЗ";
            case Retreat:
                return "Отмена тревоги";
            case Done:
                return "Отбой";
            default:
                return "Неопределен";
        }
    }

}
