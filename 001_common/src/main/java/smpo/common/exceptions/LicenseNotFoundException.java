/*
 * Raised when no license is found; the detail constructor builds "fixed text: detail", which only
 * toString exposes, not getMessage.
 */
package smpo.common.exceptions;

public class LicenseNotFoundException extends Exception {
    String exceptionMessage = "Лицензия не найдена";
    public LicenseNotFoundException() {
    }

    public LicenseNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
