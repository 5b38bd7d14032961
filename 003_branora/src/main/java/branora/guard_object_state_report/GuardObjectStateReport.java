/*
 * Assembles the current-state report for guard objects from the parameters. It builds the main and
 * statistics tables through GuardObjectStateData and lays them out with the creation time, the
 * officer name and a note on the sort order. createTable runs before createUnderTable and stores
 * the sorted objects back into the parameters.
 */
package branora.guard_object_state_report;

import java.util.Calendar;

import branora.CommonReport;
import branora.Table;
import branora.structure.HeaderElement;
import branora.structure.ReportStructure;
import branora.structure.TableElement;
import branora.structure.TextElement;
import branora.structure.VerticalSpaceElement;
import branora.style.TextAlign;
import branora.util.DateTimeFormatUtil;

public class GuardObjectStateReport {
    private final static String currentObjectsStateReport = "Отчет о текущем состоянии для объектов охраны";

    /**
     * Elements appear in the order they are added: header, creation time on the left, officer name
     * on the right, spacing, main table, sort note, spacing, the "Статистика" caption and the
     * statistics table.
     */
    public static ReportStructure getReportStructure(GuardObjectsStateReportParams guardObjectsStateReportParams) {
        ReportStructure reportStructure = new ReportStructure(currentObjectsStateReport);
        /* Таблица текущего состояния */
        Table table = GuardObjectStateData.createTable(guardObjectsStateReportParams);
        String statisticText = "Статистика";
        Table statisticTable = GuardObjectStateData.createUnderTable(guardObjectsStateReportParams);
        /* Остальные данные */
        TextElement reportCreateTimeElement = CommonReport.getReportCreateTimeElement();
        reportCreateTimeElement.setTextAlign(TextAlign.Left);
        TextElement officerNameTextElement = CommonReport.getOfficerNameTextElement(guardObjectsStateReportParams.getOfficerName());
        officerNameTextElement.setTextAlign(TextAlign.Right);
        // The header time is taken when this method runs, from the default Calendar instance.
        String time = DateTimeFormatUtil.shortTimeFullDateFormat(Calendar.getInstance());
        /* Создание структуры */
        reportStructure.addElement(new HeaderElement(currentObjectsStateReport + " на " + time));
        reportStructure.addElement(reportCreateTimeElement);
        reportStructure.addElement(officerNameTextElement);
        reportStructure.addElement(new VerticalSpaceElement());
        reportStructure.addElement(new TableElement(table));
        // The sort note prints the enum constant's toString value.
        reportStructure.addElement(new TextElement("Сортировка объектов по " + guardObjectsStateReportParams.getObjectStateSortType().toString(), TextAlign.Left));
        reportStructure.addElement(new VerticalSpaceElement());
        reportStructure.addElement(new TextElement(statisticText));
        reportStructure.addElement(new TableElement(statisticTable));

        return reportStructure;
    }
}
