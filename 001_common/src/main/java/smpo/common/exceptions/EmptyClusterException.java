/*
 * Thrown for an empty cluster; the one-argument form joins the detail to the fixed text with ": "
 * for toString.
 */
package smpo.common.exceptions;

public class EmptyClusterException extends Exception {
    String exceptionMessage = "Пустой кластер";
    public EmptyClusterException() {
    }

    public EmptyClusterException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
