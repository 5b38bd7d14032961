/*
 * Wraps a DiagnosticResult as a report element tagged Diagnostic, keeping the index it is given
 * until a ReportStructure renumbers it.
 */
package branora.structure;

import branora.reports.diagnostic_report.DiagnosticResult;

public class DiagnosticResultElement extends ReportElement {

    private DiagnosticResult diagnosticResult;

    public DiagnosticResultElement(int index, DiagnosticResult diagnosticResult) {
        super(index, StructureElementType.Diagnostic);
        this.diagnosticResult = diagnosticResult;
    }

    public DiagnosticResult getDiagnosticResult() {
        return diagnosticResult;
    }
}
