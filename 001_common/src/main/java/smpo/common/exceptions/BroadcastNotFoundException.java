/*
 * Reports a missing broadcaster; the message is built once in the constructor from fixed text plus
 * optional ": " and detail.
 */
package smpo.common.exceptions;

public class BroadcastNotFoundException extends Exception {
    String exceptionMessage = "Транслятор не найден";
    public BroadcastNotFoundException() {
    }

    public BroadcastNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
