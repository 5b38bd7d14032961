/*
 * Signals a missing order; toString gives the fixed text, plus ": " and the detail when supplied;
 * getMessage stays null.
 */
package smpo.common.exceptions;

public class OrderNotFoundException extends Exception {
    String exceptionMessage = "Заявка не найдена";
    public OrderNotFoundException() {
    }

    public OrderNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
