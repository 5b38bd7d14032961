/*
 * Builds a report structure for a set of diagnostic checks: a header carrying the title, followed
 * by one result element per check in the order given.
 */
package branora.reports.diagnostic_report;

import branora.structure.DiagnosticResultElement;
import branora.structure.HeaderElement;
import branora.structure.ReportStructure;

public class DiagnosticReport {
    public static ReportStructure getReportStructure(String title, DiagnosticResult[] diagnosticResults) {
        ReportStructure reportStructure = new ReportStructure(title);
        HeaderElement headerElement = new HeaderElement(title);
        reportStructure.addElement(headerElement);

        // An empty array leaves just the header, and a null array throws on iteration.
        for (DiagnosticResult diagnosticResult : diagnosticResults) {
            DiagnosticResultElement diagnosticResultElement = new DiagnosticResultElement(0, diagnosticResult);
            reportStructure.addElement(diagnosticResultElement);
        }

        return reportStructure;
    }
}
