/*
 * Reports a missing alarm; the one-argument constructor appends ": " and the detail to the fixed
 * text, and toString returns the result.
 */
package smpo.common.exceptions;

public class AlarmNotFoundException extends Exception {
    String exceptionMessage = "Тревога не найдена";
    public AlarmNotFoundException() {
    }

    public AlarmNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
