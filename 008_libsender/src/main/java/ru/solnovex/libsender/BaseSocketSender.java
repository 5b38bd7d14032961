/*
 * Sends a byte array through the supplied connector, choosing the UDP or TCP write call by the
 * connector's runtime type, and turns any thrown exception into a false result passed to an
 * optional notifier.
 */
package ru.solnovex.libsender;

import ru.solnovex.libpk4.IPK4AbstractSender;

import smpo.common.interfaces.IConnector;
import smpo.common.network.TCPConnector;
import smpo.common.network.UDPConnector;

public class BaseSocketSender implements IPK4AbstractSender {

    public interface IErrorNotifier {

        void notify(Exception ex);

    }

    private final IConnector connector;
    private final IErrorNotifier notifier;
    private final int delay;

    public BaseSocketSender(IConnector connector, int delay, IErrorNotifier notifier) {
        this.connector = connector;
        this.delay = delay;
        this.notifier = notifier;
    }

    @Override
    public boolean send(byte[] data) {
        try {
            if (connector instanceof UDPConnector) {
                ((UDPConnector) connector).send(data, data.length);
            } else if (connector instanceof TCPConnector) {
                ((TCPConnector) connector).writeData(data, data.length);
            } else {
                // Any other connector type, or a null connector, sends nothing and returns false
                // without calling the notifier.
                return false;
            }

            return true;
        } catch (Exception ex) {
            // With a null notifier the exception is dropped and only the false return signals the
            // failure.
            if (null != notifier) {
                notifier.notify(ex);
            }
            return false;
        }
    }

}
