/*
 * Signals a missing extender; the detail constructor appends ": " and its argument, and only
 * toString shows the resulting text.
 */
package smpo.common.exceptions;

public class ExtenderNotFoundException extends Exception {
    String exceptionMessage = "Расширитель не найден";
    public ExtenderNotFoundException() {
    }

    public ExtenderNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
