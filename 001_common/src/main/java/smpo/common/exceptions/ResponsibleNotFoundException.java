/*
 * An exception whose toString gives a fixed prefix, joined with ": " and the detail when the
 * detail constructor is used.
 */
package smpo.common.exceptions;

public class ResponsibleNotFoundException extends Exception {
    String exceptionMessage = "Ответственный не найден";
    public ResponsibleNotFoundException() {
    }

    public ResponsibleNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
