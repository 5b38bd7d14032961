/*
 * Assembles the summary alarm report as a ReportStructure. The short title names the structure and
 * the long title becomes its header element. Then come the period bounds, the creation time, the
 * alarms table, a statistics caption and the statistics table. Every block is appended to one
 * structure in call order, so moving an addElement call moves that block in the element list.
 */
package branora.summary_alarm_report;

import branora.CommonReport;
import branora.Table;
import branora.structure.HeaderElement;
import branora.structure.ReportStructure;
import branora.structure.TableElement;
import branora.structure.TextElement;
import branora.style.TextAlign;

public class SummaryAlarmsReport {
    private static final String reportTitle = "Сводный отчет о тревогах за указанный отчетный период";
    private static final String shortTitle = "Сводный отчет о тревогах";

    public static ReportStructure getReportStructure(SummaryAlarmFieldParams summaryAlarmFieldParams) {
        ReportStructure reportStructure = new ReportStructure(shortTitle);

        reportStructure.addElement(new HeaderElement(reportTitle));

        // Start and end of the period come from the same params object that later feeds both
        // tables. They are right-aligned, while the creation time below is left-aligned.
        TextElement reportEventsStartTimeElement = CommonReport.getReportEventsStartTimeElement(summaryAlarmFieldParams.getStartPeriod());
        reportEventsStartTimeElement.setTextAlign(TextAlign.Right);

        TextElement reportEventsEndTimeElement = CommonReport.getReportEventsEndTimeElement(summaryAlarmFieldParams.getEndPeriod());
        reportEventsEndTimeElement.setTextAlign(TextAlign.Right);

        reportStructure.addElement(reportEventsStartTimeElement);
        reportStructure.addElement(reportEventsEndTimeElement);

        TextElement reportCreateTimeElement = CommonReport.getReportCreateTimeElement();
        reportCreateTimeElement.setTextAlign(TextAlign.Left);
        reportStructure.addElement(reportCreateTimeElement);

        Table table = SummaryAlarmsData.createTable(summaryAlarmFieldParams);
        reportStructure.addElement(new TableElement(table));

        reportStructure.addElement(new TextElement("Статистика"));
        Table statisticTable = SummaryAlarmsData.createStatisticTable(summaryAlarmFieldParams.getAlarms());

        reportStructure.addElement(new TableElement(statisticTable));

        reportStructure.addElement(new TextElement(""));

        return reportStructure;
    }
}
