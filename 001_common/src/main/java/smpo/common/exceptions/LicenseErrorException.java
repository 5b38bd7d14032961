/*
 * Signals a license error; toString yields the fixed text, extended by ": " and the detail with
 * the one-argument constructor.
 */
package smpo.common.exceptions;

public class LicenseErrorException extends Exception {
    String exceptionMessage = "Ошибка лицензии";
    public LicenseErrorException() {
    }

    public LicenseErrorException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
