/*
 * Raised for a missing bank; new BankNotFoundException("42").toString() returns "Банк не найден:
 * 42", while getMessage remains null.
 */
package smpo.common.exceptions;

public class BankNotFoundException extends Exception {
    String exceptionMessage = "Банк не найден";
    public BankNotFoundException() {
    }

    public BankNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
