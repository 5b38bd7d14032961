/*
 * Assembles the alarm journal report as a ReportStructure by adding elements in display order. The
 * header comes first, then the start and end of the period aligned right and the creation time
 * aligned left. A spacer follows, then the table from JournalAlarmData, a second spacer and a line
 * with the total alarm count. The same title string names both the structure and its header
 * element.
 */
package branora.journal_alarm_report;

import branora.CommonReport;
import branora.Table;
import branora.structure.HeaderElement;
import branora.structure.ReportStructure;
import branora.structure.TableElement;
import branora.structure.TextElement;
import branora.structure.VerticalSpaceElement;
import branora.style.TextAlign;

public class JournalAlarmReport {
    /**
     * Used twice: as the structure's name and as the visible header text.
     */
    private static final String REPORT_TITLE = "Сводный отчет по журналу тревог ДПУ(ДО)\nдля объектов охраны за указанный отчетный период";

    public static ReportStructure getReportStructure(JournalAlarmReportParams journalAlarmReportParams) {
        ReportStructure reportStructure = new ReportStructure(REPORT_TITLE);

        HeaderElement headerElement = new HeaderElement(REPORT_TITLE);
        reportStructure.addElement(headerElement);

        TextElement reportEventsStartTimeElement = CommonReport.getReportEventsStartTimeElement(journalAlarmReportParams.getStartPeriod());
        reportEventsStartTimeElement.setTextAlign(TextAlign.Right);
        TextElement reportEventsEndTimeElement = CommonReport.getReportEventsEndTimeElement(journalAlarmReportParams.getEndPeriod());
        reportEventsEndTimeElement.setTextAlign(TextAlign.Right);
        TextElement reportCreateTimeElement = CommonReport.getReportCreateTimeElement();
        reportCreateTimeElement.setTextAlign(TextAlign.Left);

        reportStructure.addElement(reportEventsStartTimeElement);
        reportStructure.addElement(reportEventsEndTimeElement);
        reportStructure.addElement(reportCreateTimeElement);
        reportStructure.addElement(new VerticalSpaceElement());

        // The table is built from the same params object, so its rows and the total below come
        // from the same alarms array.
        Table table = JournalAlarmData.createTable(journalAlarmReportParams);
        TableElement tableElement = new TableElement(table);
        reportStructure.addElement(tableElement);
        reportStructure.addElement(new VerticalSpaceElement());
        // Counts the whole alarms array; since createTable makes one row per alarm, this equals
        // the number of table rows.
        TextElement totalAlarmsCountText = new TextElement("Всего тревог за отчетный период: " + journalAlarmReportParams.getAlarms().length);
        reportStructure.addElement(totalAlarmsCountText);

        return reportStructure;
    }
}
