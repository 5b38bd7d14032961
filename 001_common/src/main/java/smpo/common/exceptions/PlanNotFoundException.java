/*
 * An exception whose toString returns a fixed text, with ": " and the detail appended when a
 * detail is passed.
 */
package smpo.common.exceptions;

public class PlanNotFoundException extends Exception {
    String exceptionMessage = "План не найден";
    public PlanNotFoundException() {
    }

    public PlanNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
