/*
 * Checked exception whose toString reads "token not found" in Russian, with ": " and a detail
 * appended by the string constructor.
 */
package smpo.common.exceptions;

public class TokenNotFoundException extends Exception {
    String exceptionMessage = "Токен не найден";
    public TokenNotFoundException() {
    }

    public TokenNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
