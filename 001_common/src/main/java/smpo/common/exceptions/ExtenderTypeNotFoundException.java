/*
 * Raised when an extender type is not found; toString yields the fixed text, or "fixed text:
 * detail" with the one-argument constructor.
 */
package smpo.common.exceptions;

public class ExtenderTypeNotFoundException extends Exception {
    String exceptionMessage = "Тип расширителя не найден";
    public ExtenderTypeNotFoundException() {
    }

    public ExtenderTypeNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
