/*
 * An exception keeping its own text; toString returns the fixed prefix, extended by ": " and any
 * detail given.
 */
package smpo.common.exceptions;

public class RequestErrorException extends Exception {
    String exceptionMessage = "Ошибка запроса";
    public RequestErrorException() {
    }

    public RequestErrorException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
