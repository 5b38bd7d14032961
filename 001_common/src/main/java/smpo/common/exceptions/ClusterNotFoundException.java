/*
 * Reports a missing cluster; its text lives only in its own field, so toString shows it but
 * getMessage returns null.
 */
package smpo.common.exceptions;

public class ClusterNotFoundException extends Exception {
    String exceptionMessage = "Кластер не найден";
    public ClusterNotFoundException() {
    }

    public ClusterNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
