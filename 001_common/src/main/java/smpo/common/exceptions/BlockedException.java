/*
 * Thrown when a service is blocked; toString gives the fixed text, and a null detail would appear
 * as ": null" after it.
 */
package smpo.common.exceptions;

public class BlockedException extends Exception {
    String exceptionMessage = "Сервис заблокирован";
    public BlockedException() {
    }

    public BlockedException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
