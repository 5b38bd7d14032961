/*
 * Signals a missing notification; the one-argument constructor joins the detail to the fixed text
 * with ": " for toString.
 */
package smpo.common.exceptions;

public class NotificationNotFoundException extends Exception {
    String exceptionMessage = "Оповещение не найдено";
    public NotificationNotFoundException() {
    }

    public NotificationNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
