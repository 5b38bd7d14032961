/*
 * Timer-based counterpart of the connection worker. Its scheduled action runs only while the
 * connection exists and reports connected, after a fixed one-second delay.
 */
package dorneza.channel.raw_at.taskable;

import dorneza.channel.connection.IConnection;

public abstract class NetworkTaskable extends Taskable {

    protected static final long CYCLE_DELAY = 1000;

    protected IConnection connection;

    public NetworkTaskable(IConnection connection) {
        this.connection = connection;
        updateThreadName();
    }

    protected final void updateThreadName() {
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
