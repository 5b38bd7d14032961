/*
 * Signals that an alarm report type was not found; toString yields the fixed text, suffixed with
 * ": " and the detail when one is given.
 */
package smpo.common.exceptions;

public class AlarmReportNotFoundException extends Exception {
    String exceptionMessage = "Вид отчета по тревоге не найден";
    public AlarmReportNotFoundException() {
    }

    public AlarmReportNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
