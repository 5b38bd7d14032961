/*
 * Holds caller-supplied text returned verbatim by toString; the no-argument form leaves it empty,
 * and getMessage stays null.
 */
package smpo.common.exceptions;

public class ManualException extends Exception {
    String exceptionMessage = "";

    public ManualException() {
    }

    public ManualException(String message) {
        exceptionMessage = exceptionMessage + message;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
