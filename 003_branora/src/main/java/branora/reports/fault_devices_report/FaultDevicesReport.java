/*
 * Assembles the fault-device report in a fixed order: the title header, the officer name and
 * creation time (both left-aligned), the device table, then a left-aligned total line.
 */
package branora.reports.fault_devices_report;

import branora.CommonReport;
import branora.Table;
import branora.structure.HeaderElement;
import branora.structure.ReportStructure;
import branora.structure.TableElement;
import branora.structure.TextElement;
import branora.style.TextAlign;

public class FaultDevicesReport extends CommonReport {

    private static final String REPORT_TITLE = "Отчет по приборам в неисправном состоянии";

    public static ReportStructure createFaultDeviceReport(FaultDevicesReportParams faultDevicesReportParams) {
        ReportStructure reportStructure = new ReportStructure(REPORT_TITLE);
        HeaderElement reportTitleElement = new HeaderElement(REPORT_TITLE);
        reportStructure.addElement(reportTitleElement);
        // The officer name and creation time elements come from CommonReport helpers, and their
        // alignment is overridden here after they are created.
        TextElement officerNameTextElement = getOfficerNameTextElement(faultDevicesReportParams.getOfficerName());
        officerNameTextElement.setTextAlign(TextAlign.Left);
        reportStructure.addElement(officerNameTextElement);
        TextElement reportCreateTimeElement = getReportCreateTimeElement();
        reportCreateTimeElement.setTextAlign(TextAlign.Left);
        reportStructure.addElement(reportCreateTimeElement);

        Table deviceTable = FaultDevicesData.createTable(faultDevicesReportParams);
        reportStructure.addElement(new TableElement(deviceTable));

        // The total is the size of the device map. It matches the table's row count because the
        // table gets one row per map value, and an empty map reports 0.
        String totalDevicesCount = "Всего приборов в неисправности: " + faultDevicesReportParams.getDeviceMap().size();
        reportStructure.addElement(new TextElement(totalDevicesCount, TextAlign.Left));

        return reportStructure;
    }
}
