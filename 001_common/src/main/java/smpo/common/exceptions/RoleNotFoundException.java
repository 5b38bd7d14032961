/*
 * toString returns the fixed prefix, or the prefix followed by ": " and whatever detail was
 * passed.
 */
package smpo.common.exceptions;

public class RoleNotFoundException extends Exception {
    String exceptionMessage = "Роль не найдена";
    public RoleNotFoundException() {
    }

    public RoleNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
