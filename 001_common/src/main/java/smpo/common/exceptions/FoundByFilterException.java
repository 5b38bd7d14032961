/*
 * Marks a match found by a filter; toString returns the fixed text, optionally followed by ": "
 * and the detail.
 */
package smpo.common.exceptions;

public class FoundByFilterException extends Exception {
    String exceptionMessage = "Найдено фильтром";
    public FoundByFilterException() {
    }

    public FoundByFilterException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
