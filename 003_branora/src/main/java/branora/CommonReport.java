/*
 * Builds the single-line text elements that report headers share: creation time, duty officer name
 * and the bounds of the event period, each a fixed label followed by its value.
 */
package branora;

import java.sql.Timestamp;
import java.util.Calendar;

import branora.structure.TextElement;
import branora.util.DateTimeFormatUtil;

public class CommonReport {
    public static TextElement getReportCreateTimeElement() {
        String time=DateTimeFormatUtil.timeFirstFormat(Calendar.getInstance());
        String text = "Дата создания отчета: " + time;
        return new TextElement(text);
    }

    public static TextElement getOfficerNameTextElement(String officerName) {
        return new TextElement("Дежурный офицер: " + officerName);
    }

    /**
     * The Long is unboxed for the Timestamp constructor as epoch milliseconds, so a null time
     * throws NullPointerException; the end-time method below works the same way.
     */
    public static TextElement getReportEventsStartTimeElement(Long time) {
        String timeText=DateTimeFormatUtil.timeFirstFormat(new Timestamp(time));
        String text = "C: " + timeText;
        return new TextElement(text);
    }

    public static TextElement getReportEventsEndTimeElement(Long time) {
        String timeText=DateTimeFormatUtil.timeFirstFormat(new Timestamp(time));
        String text = "По: " + timeText;
        return new TextElement(text);
    }
}
