/*
 * Assembles the alarm-history report for one guarded object. It asks ObjectHistoryAlarmsData for
 * the per-alarm table and the statistics table, and formats the object's identifying details into
 * labelled text lines. It then appends everything to a ReportStructure in display order. The
 * params' guard object and alarm array must be non-null, because both are dereferenced directly.
 */
package branora.object_history_report;

import smpo.common.interfaces.IGuardObject;

import branora.CommonReport;
import branora.Table;
import branora.structure.HeaderElement;
import branora.structure.ReportStructure;
import branora.structure.TableElement;
import branora.structure.TextElement;
import branora.style.TextAlign;
import branora.util.StringValueGenerator;

public class ObjectHistoryAlarmReport {
    //Иные варианты названий отчета
    private final static String reportTitle = "Отчет о тревогах для выбранного объекта охраны за указанный отчетный период";
    /**
     * The %s is filled with the object's UIN to form the visible header at the top of the report.
     */
    private final static String reportTitlePattern = "Отчет о тревогах для объекта охраны %s за указанный отчетный период";
    private final static String shortTitle = "Отчет о тревогах для выбранного объекта охраны ";


    /**
     * Builds both tables before any text element, then adds elements one at a time, so the
     * sequence of addElement calls fixes the order of sections in the output.
     */
    public static ReportStructure getReportStructure(ObjectHistoryAlarmReportParams objectHistoryAlarmReportParams) {
        Table table = ObjectHistoryAlarmsData.createTable(objectHistoryAlarmReportParams);
        Table statisticTable = ObjectHistoryAlarmsData.createStatisticTable(objectHistoryAlarmReportParams.getAlarms());
        IGuardObject guardObject = objectHistoryAlarmReportParams.getiGuardObject();
        // Each label is prefixed to a value from StringValueGenerator, except the contract line,
        // which takes getnContract straight from the guard object.
        String objectAddress = "Адрес:" + StringValueGenerator.getObjectAddress(guardObject);
        String objectNumber = "ИН объекта охраны: " + StringValueGenerator.getObjectUIN(guardObject);
        String objectName = "Наименование объекта: " + StringValueGenerator.getObjectName(guardObject);
        String contractNumber = "Договор: " + guardObject.getnContract();

        // The structure's own name joins a fixed phrase with the UIN; it is separate from the
        // header text added below.
        ReportStructure reportStructure = new ReportStructure("Отчет о тревогах для выбранного объекта охраны  " + StringValueGenerator.getObjectUIN(guardObject));
        TextElement reportEventsStartTimeElement = CommonReport.getReportEventsStartTimeElement(objectHistoryAlarmReportParams.getStartPeriod());
        // The period bounds are right-aligned, while the creation time and the object details are
        // left-aligned.
        reportEventsStartTimeElement.setTextAlign(TextAlign.Right);
        TextElement reportEventsEndTimeElement = CommonReport.getReportEventsEndTimeElement(objectHistoryAlarmReportParams.getEndPeriod());
        reportEventsEndTimeElement.setTextAlign(TextAlign.Right);
        TextElement reportCreateTimeElement = CommonReport.getReportCreateTimeElement();
        reportCreateTimeElement.setTextAlign(TextAlign.Left);
        String title = String.format(reportTitlePattern, StringValueGenerator.getObjectUIN(guardObject));
        // Sections appear in this order: header, start and end of the period, UIN, name, contract,
        // address, creation time, alarm table, the "Статистика" caption and the statistics table.
        reportStructure.addElement(new HeaderElement(title));
        reportStructure.addElement(reportEventsStartTimeElement);
        reportStructure.addElement(reportEventsEndTimeElement);
        reportStructure.addElement(new TextElement(objectNumber, TextAlign.Left));
        reportStructure.addElement(new TextElement(objectName, TextAlign.Left));
        reportStructure.addElement(new TextElement(contractNumber, TextAlign.Left));
        reportStructure.addElement(new TextElement(objectAddress, TextAlign.Left));
        reportStructure.addElement(reportCreateTimeElement);
        reportStructure.addElement(new TableElement(table));
        reportStructure.addElement(new TextElement("Статистика", TextAlign.Left));
        reportStructure.addElement(new TableElement(statisticTable));
        return reportStructure;

    }


}
