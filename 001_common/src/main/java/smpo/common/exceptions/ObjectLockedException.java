/*
 * Thrown when changes are forbidden; toString returns the fixed text, or that text followed by ":
 * " and the detail.
 */
package smpo.common.exceptions;

public class ObjectLockedException extends Exception {
    String exceptionMessage = "Изменения запрещены";
    public ObjectLockedException() {
    }

    public ObjectLockedException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
