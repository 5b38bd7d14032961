/*
 * Reports a missing message envelope; toString gives the fixed text, extended by ": " and the
 * detail when one is passed.
 */
package smpo.common.exceptions;

public class EnvelopeNotFoundException extends Exception {
    String exceptionMessage = "Сообщение не найдено";
    public EnvelopeNotFoundException() {
    }

    public EnvelopeNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
