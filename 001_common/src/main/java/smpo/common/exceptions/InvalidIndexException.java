/*
 * Thrown for a wrong index; toString returns the fixed text, or that text with ": " and the detail
 * appended.
 */
package smpo.common.exceptions;

public class InvalidIndexException extends Exception {
    String exceptionMessage = "Неверный индекс";
    public InvalidIndexException() {
    }

    public InvalidIndexException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
