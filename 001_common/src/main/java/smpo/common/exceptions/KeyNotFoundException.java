/*
 * Reports a missing key; the message is formed in the constructor from fixed text plus optional ":
 * " and detail.
 */
package smpo.common.exceptions;

public class KeyNotFoundException extends Exception {
    String exceptionMessage = "Ключ не найден";
    public KeyNotFoundException() {
    }

    public KeyNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
