/*
 * toString gives the fixed prefix alone from the empty constructor, or the prefix followed by ": "
 * and the given detail.
 */
package smpo.common.exceptions;

public class PermissionNotFoundException extends Exception {
    String exceptionMessage = "Право доступа не найдено";
    public PermissionNotFoundException() {
    }

    public PermissionNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
