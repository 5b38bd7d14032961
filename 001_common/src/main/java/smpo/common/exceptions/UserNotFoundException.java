/*
 * Checked exception whose toString reads "user not found" in Russian, with ": " and a detail
 * appended by the string constructor.
 */
package smpo.common.exceptions;

public class UserNotFoundException extends Exception {
    String exceptionMessage = "Пользователь не найден";
    public UserNotFoundException() {
    }

    public UserNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
