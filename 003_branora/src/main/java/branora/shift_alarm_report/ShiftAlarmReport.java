/*
 * Assembles the shift alarm report as an ordered ReportStructure. It holds a full-title header,
 * the shift start and end lines aligned right, and the officer name and creation time aligned
 * left. These are followed by the alarm table from ShiftAlarmData and a line giving the total
 * alarm count. Elements appear in the order of the addElement calls.
 */
package branora.shift_alarm_report;

import branora.CommonReport;
import branora.Table;
import branora.structure.HeaderElement;
import branora.structure.ReportStructure;
import branora.structure.TableElement;
import branora.structure.TextElement;
import branora.style.TextAlign;

public class ShiftAlarmReport {

    public static ReportStructure getReportStructure(ShiftAlarmReportParams shiftAlarmReportParams) {

        // The short REPORT_TITLE names the structure itself, while the longer title goes into the
        // visible header element.
        ReportStructure reportStructure = new ReportStructure(REPORT_TITLE);

        HeaderElement headerElement = new HeaderElement(REPORT_FULL_TITLE);
        reportStructure.addElement(headerElement);

        // Alignment is set on each element before it is added.
        TextElement reportEventsStartTimeElement = CommonReport.getReportEventsStartTimeElement(shiftAlarmReportParams.getStartShiftPeriod());
        reportEventsStartTimeElement.setTextAlign(TextAlign.Right);
        TextElement reportEventsEndTimeElement = CommonReport.getReportEventsEndTimeElement(shiftAlarmReportParams.getEndShiftPeriod());
        reportEventsEndTimeElement.setTextAlign(TextAlign.Right);
        TextElement reportCreateTimeElement = CommonReport.getReportCreateTimeElement();
        reportCreateTimeElement.setTextAlign(TextAlign.Left);
        TextElement officerNameTextElement = CommonReport.getOfficerNameTextElement(shiftAlarmReportParams.getOfficerNam());
        officerNameTextElement.setTextAlign(TextAlign.Left);

        // The officer line is added before the creation-time line, even though it is built after
        // it, so the add order decides the layout, not the creation order.
        reportStructure.addElement(reportEventsStartTimeElement);
        reportStructure.addElement(reportEventsEndTimeElement);
        reportStructure.addElement(officerNameTextElement);
        reportStructure.addElement(reportCreateTimeElement);

        Table table = ShiftAlarmData.createTable(shiftAlarmReportParams);
        TableElement tableElement = new TableElement(table);

        reportStructure.addElement(tableElement);

        // Counts the alarms array directly, so the total matches the table's row count. It reads 0
        // for a shift with no alarms.
        TextElement totalAlarmsCountText = new TextElement("Всего тревог за отчетный период: " + shiftAlarmReportParams.getAlarms().length);
        reportStructure.addElement(totalAlarmsCountText);

        return reportStructure;
    }

    private static final String REPORT_TITLE = "Отчет по журналу тревог за смену";
    private static final String REPORT_FULL_TITLE = "Отчет по журналу тревог для объектов охраны за смену дежурного офицера";
}
