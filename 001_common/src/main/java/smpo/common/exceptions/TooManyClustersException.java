/*
 * Checked exception whose toString reads "too many clusters" in Russian, with ": " and a detail
 * appended by the string constructor.
 */
package smpo.common.exceptions;

public class TooManyClustersException extends Exception {
    String exceptionMessage = "Слишком много кластеров";
    public TooManyClustersException() {
    }

    public TooManyClustersException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
