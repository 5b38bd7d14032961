/*
 * Specialises the string-queue worker for one connection. Cycles act only while the connection
 * exists and reports connected, and passes are spaced one second apart.
 */
package dorneza.channel.raw_at.cyclable;

import dorneza.channel.connection.IConnection;

public abstract class NetworkCyclable extends DequeCyclable<String> {

    protected static final long CYCLE_DELAY = 1000;

    protected IConnection connection;

    public NetworkCyclable(IConnection connection) {
        super();
        this.connection = connection;
        // The thread name comes from the subclass's getThreadName override.
        updateThreadName();
    }

    protected final void updateThreadName() {
        setName(getThreadName());
    }

    @Override
    public boolean cycleCheck() {
        return connection != null && connection.isConnected();
    }

    @Override
    public long getCycleDelay() {
        return CYCLE_DELAY;
    }

}
