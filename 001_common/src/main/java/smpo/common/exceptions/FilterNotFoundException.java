/*
 * Signals a missing filter; toString returns the fixed text, with ": " and the detail added when
 * the argument is given.
 */
package smpo.common.exceptions;

public class FilterNotFoundException extends Exception {
    String exceptionMessage = "Фильтр не найден";
    public FilterNotFoundException() {
    }

    public FilterNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
