/*
 * Checked exception whose toString reads "transmitter not found" in Russian, with ": " and a
 * detail appended by the string constructor.
 */
package smpo.common.exceptions;

public class TransmitterNotFoundException extends Exception {
    String exceptionMessage = "Передатчик не найден";
    public TransmitterNotFoundException() {
    }

    public TransmitterNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
