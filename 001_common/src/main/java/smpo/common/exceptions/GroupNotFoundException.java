/*
 * Reports a missing group; with detail "3", toString returns "Группа не найдена: 3"; getMessage is
 * not set.
 */
package smpo.common.exceptions;

public class GroupNotFoundException extends Exception {
    String exceptionMessage = "Группа не найдена";
    public GroupNotFoundException() {
    }

    public GroupNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
