/*
 * Reports a missing object; the detail, when passed, is appended after ": ", and toString returns
 * the combined text.
 */
package smpo.common.exceptions;

public class ObjectNotFoundException extends Exception {
    String exceptionMessage = "Объект не найден";
    public ObjectNotFoundException() {
    }

    public ObjectNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
