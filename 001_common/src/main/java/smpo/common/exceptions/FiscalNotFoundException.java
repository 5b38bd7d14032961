/*
 * Thrown when a log record is not found; the one-argument form appends ": " and the detail to the
 * fixed text.
 */
package smpo.common.exceptions;

public class FiscalNotFoundException extends Exception {
    String exceptionMessage = "Запись протокола не найдена";
    public FiscalNotFoundException() {
    }

    public FiscalNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
