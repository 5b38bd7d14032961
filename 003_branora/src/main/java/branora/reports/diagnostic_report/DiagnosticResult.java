/*
 * Holds one check's outcome as an immutable pass/fail flag, a title and a notification text.
 * Factory methods fix the flag, so callers only supply the texts.
 */
package branora.reports.diagnostic_report;

public class DiagnosticResult {
    private final boolean result;
    private final String notification;
    private final String title;

    public DiagnosticResult(boolean result, String title, String notification) {
        this.result = result;
        this.notification = notification;
        this.title = title;
    }

    public static DiagnosticResult createSuccessDiagnosticResult(String title, String notification) {
        return new DiagnosticResult(true, title, notification);
    }

    /**
     * Supplies "OK" as the notification when a passing check has nothing else to report.
     */
    public static DiagnosticResult createSuccessDiagnosticResult(String title) {
        return new DiagnosticResult(true, title, "OK");
    }

    public static DiagnosticResult createFailDiagnosticResult(String title, String notification) {
        return new DiagnosticResult(false, title, notification);
    }


    /**
     * True for results made by either success factory, false for those made by the fail factory.
     */
    public boolean getResult() {
        return result;
    }

    public String getNotification() {
        return notification;
    }

    public String getTitle() {
        return title;
    }
}
