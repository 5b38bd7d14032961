/*
 * Represents one UDP peer: a datagram socket plus the remote address and port that send targets.
 * The server-side constructor wraps a socket that has already received a datagram and keeps a copy
 * of that datagram's payload. The client-side constructor opens a new socket toward a host name.
 * The last payload received or set is held in data, which getDataPacket and getDataLength read.
 */
package smpo.common.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

import smpo.common.enums.Protocol;
import smpo.common.interfaces.IConnector;
import smpo.common.toolbox.Toolbox;

public class UDPConnector implements IConnector, AutoCloseable {

    private final DatagramSocket datagramSocket;
    
    private byte[] data = null;

    private final int portRemote;

    private final int port;
    
    private final InetAddress address;

    private Object resource;

    private long timeout = 10000;
    
    /**
     * The remote port and address come from the received packet, and only the packet's valid
     * length is copied out of its buffer. Closing this connector closes s itself.
     */
    public UDPConnector(DatagramSocket s, DatagramPacket p) throws IOException
    {

        datagramSocket=s;
        port=s.getLocalPort();
        this.portRemote=p.getPort();
        this.address = p.getAddress();
        this.data = Toolbox.copy(p.getData(), 0, p.getLength());
        this.resource = null;
    }

    /**
     * Binds a new socket to an ephemeral local port. Both port and portRemote hold the remote port
     * given, so getPort here reports the peer's port. A timeout of 0 or less turns off recv's
     * timer.
     */
    public UDPConnector(String addr, int port, int timeout) throws IOException
    {
        datagramSocket = new DatagramSocket();
        this.port=port;
        this.portRemote=port;
        this.address = InetAddress.getByName(addr);        
        this.data = null;
        this.resource = null;
        this.timeout = timeout;
    }

    public void send(byte[] sendData, int len) throws IOException
    {
        // Отправляем пакет клиенту
        DatagramPacket sendPacket = new DatagramPacket(sendData, len, address, portRemote);
        datagramSocket.send(sendPacket);
    }
    
    public byte[] recv(int len) throws IOException
    {
        Timer t = null;
        // The timer closes the socket itself, so after a timeout receive throws SocketException
        // and the socket stays closed for all later use. The timeout defaults to 10000 ms.
        if(timeout>0)
        {
            // По истечении таймаута закрываем сокет, чтобы прервать ожидание receive
            t = new Timer();
            t.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    UDPConnector.this.datagramSocket.close();
                }
            },timeout);
        }

        // receive cuts a datagram longer than len down to len bytes.
        data = new byte[len];
        DatagramPacket receivePacket = new DatagramPacket(data, data.length);
        try
        {
            datagramSocket.receive(receivePacket);
        }
        finally
        {
            if(t!=null)
            {
                // Cancelling in finally stops the timer thread whether receive returned or threw.
                t.cancel();
            }
        }
        byte[] d = Toolbox.copy(receivePacket.getData(), 0, receivePacket.getLength());
        this.data = d;
        return this.data;
    }    

    public byte[] getDataPacket()
    {
        return this.data;
    }
    
    public void setDataPacket(byte[] packet)
    {
        this.data = packet;
    }

    public int getDataLength()
    {
        return this.data.length;
    }

    @Override
    public void setSoTimeout(int t) throws SocketException
    {
        // This receive timeout works alongside recv's timer, and whichever fires first ends a
        // waiting recv.
        this.datagramSocket.setSoTimeout(t);
    }    
    
    @Override
    public int getPort()
    {
        return this.port;
    }

    @Override
    public Protocol getProtocol()
    {
        return Protocol.UDP;
    }

    @Override
    public InetAddress getAddress()
    {
        return this.address;
    }

    @Override
    public void close()
    {
        datagramSocket.close();
    }

    @Override
    public Object getResource() {
        return this.resource;
    }

    @Override
    public void setResource(Object resource) 
    {
        this.resource = resource;
    }
}
