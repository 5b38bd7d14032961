/*
 * Thrown when a command is not accepted; the one-argument constructor builds "fixed text: detail",
 * which toString returns; getMessage stays null.
 */
package smpo.common.exceptions;

public class CommandDoesNotAcceptedException extends Exception {
    String exceptionMessage = "Команда не принята";
    public CommandDoesNotAcceptedException() {
    }

    public CommandDoesNotAcceptedException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
