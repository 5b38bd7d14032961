/*
 * Formats Timestamps and Calendars as text using fixed day.month.year patterns. The patterns
 * differ in whether time comes first, whether seconds are shown and whether time and date sit on
 * separate lines. Every public method picks a pattern and delegates to getDateTimeInFormat, which
 * builds a fresh SimpleDateFormat in the JVM default time zone and locale.
 */
package branora.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeFormatUtil {
    private static final String TIME_AND_DATE_FULL_PATTERN = "HH:mm:ss dd.MM.yyyy";

    private static final String SHORT_TIME_AND_FULL_DATE_PATTERN = "HH:mm dd.MM.yyyy";

    /**
     * The embedded newline puts the time on the first line and the date on the second.
     */
    private static final String TIME_AND_DATE_TWO_LINE_FULL_PATTERN = "HH:mm:ss\ndd.MM.yyyy";

    private static final String DATE_AND_TIME_FULL_PATTERN = "dd.MM.yyyy HH:mm:ss";

    private static final String YEAR_AND_MONTH_PATTERN = "yyyy.MM";

    private static final String DAY_AND_MONTH_PATTERN = "dd.MM";

    private static final String TIME_ONLY_PATTERN = "HH:mm:ss";

    public static final String DATE_ONLY_PATTERN = "dd.MM.yyyy";

    /**
     * Only this method and the Nullable variants turn a null timestamp into an empty string; the
     * others pass null straight to the formatter.
     */
    public static String timeFirstFormat(Timestamp timestamp) {
        if(timestamp == null) {
            return "";
        }
        return getDateTimeInFormat(TIME_AND_DATE_FULL_PATTERN, timestamp);
    }
    public static String timeFirstFormatTwoLine(Timestamp timestamp) {
        return getDateTimeInFormat(TIME_AND_DATE_TWO_LINE_FULL_PATTERN, timestamp);
    }
    public static String timeFirstFormatTwoLineNullable(Timestamp timestamp) {
        if(timestamp == null) {
            return "";
        }
        return getDateTimeInFormat(TIME_AND_DATE_TWO_LINE_FULL_PATTERN, timestamp);
    }

    public static String dateFirstFormatNullable(Timestamp timestamp) {
        if(timestamp == null) {
            return "";
        }
        return getDateTimeInFormat(DATE_AND_TIME_FULL_PATTERN, timestamp);
    }

    public static String dateFirstFormat(Timestamp timestamp) {
        return getDateTimeInFormat(DATE_AND_TIME_FULL_PATTERN, timestamp);
    }

    /**
     * Calendar overloads format calendar.getTime(), so the calendar's own time zone field is not
     * used and the default zone applies.
     */
    public static String shortTimeFullDateFormat(Calendar calendar) {
        return getDateTimeInFormat(SHORT_TIME_AND_FULL_DATE_PATTERN, calendar.getTime());
    }

    public static String getYearAndMonth(Calendar calendar) {
        return getDateTimeInFormat(YEAR_AND_MONTH_PATTERN, calendar.getTime());
    }

    public static String timeFirstFormat(Calendar calendar) {
        return getDateTimeInFormat(TIME_AND_DATE_FULL_PATTERN, calendar.getTime());
    }

    public static String timeOnlyFormat(Timestamp timestamp) {
        return getDateTimeInFormat(TIME_ONLY_PATTERN, timestamp);
    }

    public static String dateOnlyFormat(Timestamp timestamp) {
        return getDateTimeInFormat(DATE_ONLY_PATTERN, timestamp);
    }

    public static String dateOnlyFormat(Calendar calendar) {
        return getDateTimeInFormat(DATE_ONLY_PATTERN, calendar.getTime());
    }

    public static String dateFirstFormat(Calendar calendar) {
        return getDateTimeInFormat(DATE_AND_TIME_FULL_PATTERN, calendar.getTime());
    }

    public static String getDayAndMonth(Calendar calendar) {
        return getDateTimeInFormat(DAY_AND_MONTH_PATTERN, calendar.getTime());
    }

    /**
     * A new SimpleDateFormat per call means no formatter instance, with its mutable state, is
     * shared across threads.
     */
    private static String getDateTimeInFormat(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }
    
    /**
     * Timestamp is a Date subclass, and this overload is chosen when the static type is Timestamp.
     * It formats the same way; none of the patterns prints fractions of a second.
     */
    private static String getDateTimeInFormat(String pattern, Timestamp timestamp) {
    	return new SimpleDateFormat(pattern).format(timestamp);
    }
}
