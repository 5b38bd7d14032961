/*
 * Checked exception whose toString reads "control panel not found" in Russian, with ": " and a
 * detail appended by the string constructor.
 */
package smpo.common.exceptions;

public class WatcherNotFoundException extends Exception {
    String exceptionMessage = "Пульт не найден";
    public WatcherNotFoundException() {
    }

    public WatcherNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
