/*
 * Carries only the caller's text, returned unchanged by toString; a null argument yields the
 * string "null".
 */
package smpo.common.exceptions;

public class EmptyException extends Exception {
    String exceptionMessage = "";
    public EmptyException(String msg) {
        exceptionMessage = exceptionMessage + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
