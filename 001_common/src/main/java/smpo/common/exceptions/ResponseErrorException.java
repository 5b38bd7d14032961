/*
 * toString returns a fixed text, or that text plus ": " and the detail passed to the constructor.
 */
package smpo.common.exceptions;

public class ResponseErrorException extends Exception {
    String exceptionMessage = "Ошибка ответа";
    public ResponseErrorException() {
    }

    public ResponseErrorException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
