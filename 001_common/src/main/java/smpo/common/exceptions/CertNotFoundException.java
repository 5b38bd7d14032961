/*
 * Signals a missing certificate; toString returns the fixed text, extended by ": " and the detail
 * when the one-argument constructor is used.
 */
package smpo.common.exceptions;

public class CertNotFoundException extends Exception {
    String exceptionMessage = "Сертификат не найден";
    public CertNotFoundException() {
    }

    public CertNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
