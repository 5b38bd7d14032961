/*
 * Signals a missing code; toString returns the fixed text, or that text plus ": " and the detail
 * passed to the constructor.
 */
package smpo.common.exceptions;

public class CodeNotFoundException extends Exception {
    String exceptionMessage = "Код не найден";
    public CodeNotFoundException() {
    }

    public CodeNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
