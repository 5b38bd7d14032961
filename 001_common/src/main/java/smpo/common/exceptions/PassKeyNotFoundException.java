/*
 * An exception keeping its text in a field; the detail constructor appends ": " and the detail to
 * the fixed prefix for toString.
 */
package smpo.common.exceptions;

public class PassKeyNotFoundException extends Exception {
    String exceptionMessage = "Ключ доступа не найден";
    public PassKeyNotFoundException() {
    }

    public PassKeyNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
