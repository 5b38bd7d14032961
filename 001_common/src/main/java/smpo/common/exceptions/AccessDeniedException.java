/*
 * Checked exception for refused access; toString returns the fixed text, or that text followed by
 * ": " and the detail, while getMessage stays null.
 */
package smpo.common.exceptions;

public class AccessDeniedException extends Exception {
    String exceptionMessage = "Доступ запрещен";
    public AccessDeniedException() {
    }

    public AccessDeniedException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
