package dorneza.channel.connection;

import dorneza.channel.connection.exception.ConnectException;

public interface IConnection {
    
    boolean connect() throws ConnectException;
    
    boolean isConnected();
    
    boolean disconnect() throws ConnectException;
    
    boolean send(byte[] data) throws Exception;

    boolean send(char[] data) throws Exception;

    /**
     *
     * @return read data, empty if no data
     * @throws Exception
     */
    String[] read() throws Exception;

    /**
     * Epoch milliseconds of the last packet; ChannelStateController subtracts it from the current
     * time to pick Working, Warning or Fault.
     */
    long getLastPacketTime();
    
    void setLastPacketTime(long lastPaketTime);

    /**
     * @return timeout in milliseconds
     */
    int getTimeout();

}
