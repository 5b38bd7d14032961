package dorneza.channel.connection.exception;

/**
 * A connection to a modem could not be opened or closed.
 */
public class ConnectException extends Exception {

    public ConnectException(Throwable cause) {
        super(cause);
    }
}
