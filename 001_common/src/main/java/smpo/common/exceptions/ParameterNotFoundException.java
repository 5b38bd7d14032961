/*
 * toString returns a fixed text, extended by ": " and the detail when one is given, e.g. ": rate"
 * for detail rate.
 */
package smpo.common.exceptions;

public class ParameterNotFoundException extends Exception {
    String exceptionMessage = "Параметр не найден";
    public ParameterNotFoundException() {
    }

    public ParameterNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
