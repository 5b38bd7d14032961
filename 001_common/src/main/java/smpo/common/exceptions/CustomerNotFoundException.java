/*
 * Raised when customer details are not found; toString returns the fixed text, optionally extended
 * by ": " and the constructor argument.
 */
package smpo.common.exceptions;

public class CustomerNotFoundException extends Exception {
    String exceptionMessage = "Реквизиты не найдены";
    public CustomerNotFoundException() {
    }

    public CustomerNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
