/*
 * Signals a missing archive record; the detail, if supplied, follows ": " in the text that
 * toString returns to callers.
 */
package smpo.common.exceptions;

public class HistoryNotFoundException extends Exception {
    String exceptionMessage = "Архивная запись не найдена";
    public HistoryNotFoundException() {
    }

    public HistoryNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
