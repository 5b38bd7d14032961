/*
 * Checked exception whose toString reads "duty shift not found" in Russian, with ": " and a detail
 * appended by the string constructor.
 */
package smpo.common.exceptions;

public class WatchNotFoundException extends Exception {
    String exceptionMessage = "Дежурство не найдено";
    public WatchNotFoundException() {
    }

    public WatchNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
