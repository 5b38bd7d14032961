/*
 * Raised when a channel is not found; the detail constructor appends ": " and the argument, and
 * getMessage is never set.
 */
package smpo.common.exceptions;

public class ChannelNotFoundException extends Exception {
    String exceptionMessage = "Канал не найден";
    public ChannelNotFoundException() {
    }

    public ChannelNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
