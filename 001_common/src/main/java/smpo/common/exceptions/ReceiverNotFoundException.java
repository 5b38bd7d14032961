/*
 * The text toString returns lives in a field: a fixed prefix, plus ": " and the detail from the
 * second constructor.
 */
package smpo.common.exceptions;

public class ReceiverNotFoundException extends Exception {
    String exceptionMessage = "Приемник не найден";
    public ReceiverNotFoundException() {
    }

    public ReceiverNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
