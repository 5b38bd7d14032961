/*
 * Reports a missing fault record; the text is built in the constructor and toString returns it,
 * while getMessage stays null.
 */
package smpo.common.exceptions;

public class FaultNotFoundException extends Exception {
    String exceptionMessage = "Неисправность не найдена";
    public FaultNotFoundException() {
    }

    public FaultNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
