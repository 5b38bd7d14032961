/*
 * Checked exception whose fixed Russian message says a CSD package ended unexpectedly.
 */
package garnolor.csd.exception;

public class UnexpectedEndOfCSDPackageException extends Exception {
    public UnexpectedEndOfCSDPackageException() {
        super("Неожиданное окончание пакета CSD");
    }
}
