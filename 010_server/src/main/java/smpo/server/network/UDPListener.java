/*
 * Receives UDP datagrams on one port in a thread started by the constructor and wraps each
 * non-empty datagram in a UDPConnector. Datagrams from an address whose UdpDDOSFilter reports
 * blocked are dropped, those that start with the health-check signature are answered on the spot,
 * and the rest start a new UDPThread once the shared thread set is under its limit. The listener
 * registers itself in NetFactory by port and unregisters when the loop ends. The per-address
 * filter map read here is the one UDPThread updates.
 */
package smpo.server.network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import smpo.common.network.UDPConnector;
import smpo.common.toolbox.ByteArray;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.NetFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.toolbox.ddosfilter.UdpDDOSFilter;

public class UDPListener implements Runnable{
    public int port;   
    public DatagramSocket serverSocket = null;
    private final Thread thread;
    private volatile boolean running = false;
        
    public UDPListener(int port) throws SocketException{
        this.port=port;
        serverSocket = new DatagramSocket(port);                
        Log.log("server", "UDP:"+port).info("Starting UDP listener at port "+port);
        System.out.println("Starting UDP listener at port "+port);
        NetFactory.getInstance().getUdpListeners().put(port, this);
	this.thread = new Thread(this); 
        this.thread.setName("UDPListener-"+port);
        running=true;
	this.thread.start();
    }

    @Override
    public void run() {
        try{
            while (!thread.isInterrupted()&&running) {
                try { 
                    // Allocating a fresh buffer for each datagram means the next receive never
                    // writes into the array behind a packet already given to a connector; its size
                    // caps the datagram, since DatagramSocket truncates longer ones.
                    byte[] dataBuffer = new byte[Settings.getInstance().get("server.udp.buffersize", SettingsDefaults.SERVER_UDP_BUFFER_SIZE)];
                    DatagramPacket receivePacket = new DatagramPacket(dataBuffer, dataBuffer.length);            
                    serverSocket.receive(receivePacket); 
                    // Zero-length datagrams are ignored without touching the filter or the
                    // threads.
                    if (receivePacket.getLength()>0) {
                        UDPConnector c = new UDPConnector(serverSocket, receivePacket);
                        if (passThrowDDOSFilter(c)) {
                            boolean ping = false;
                            byte[] packet = c.getDataPacket();
                            if (packet.length>=4){
                                long signature = Toolbox.unpackDWord(packet);
                                if (signature==19640702L){                            
                                    ping = true;
                                    // The layout matches the TCP health check: four signature
                                    // bytes, an op byte at index 4, and for op 1 a key at index 5;
                                    // a packet of exactly four bytes gets op 0.
                                    int op = packet.length>4 ? packet[4]&0xFF : 0;
                                    // Op 1 needs 9 bytes to hold its key, so a shorter op 1 packet
                                    // takes the error branch; for example, 8 bytes with op 1 get
                                    // 0xFF back while the log still reports op 1.
                                    switch (op==1 && packet.length<9 ? 0 : op){
                                        case 1:{
                                            long key = Toolbox.unpackDWord(packet, 5);
                                            Log.log("server", "UDP:"+port).debug("HEALTH PING response, key:"+key);
                                            ByteArray response = new ByteArray().packByte(0).packDWord(key);
                                            c.send(response.getBytes(), response.length());
                                        } break;
                                        default:{
                                            Log.log("server", "UDP:"+port).warn("HEALTH requets error, op:"+op);
                                            c.send(new byte[]{(byte)0xFF}, 1);
                                        }
                                    }
                                }
                            }
                            // Health-check datagrams never reach a UDPThread or the filter
                            // counters, whether or not they are answered; a datagram whose first
                            // four bytes do not match falls through to normal dispatch.
                            if (!ping){                                
                                // While the thread set exceeds server.threads.max.udp, the
                                // listener waits in steps of the configured delay and reads no
                                // datagrams in the meantime.
                                while ((NetFactory.getInstance().getUdpThreads().size()>Settings.getInstance().get("server.threads.max.udp", SettingsDefaults.SERVER_THREADS_MAX_UDP)))
                                    Thread.sleep(Settings.getInstance().get("server.threads.max.udp.delay", SettingsDefaults.SERVER_THREADS_MAX_UDP_DELAY));
                                new UDPThread(c);
                                // An optional pause after each dispatch further limits how fast
                                // new threads start; a value of zero or less skips it.
                                int sleep = Settings.getInstance().get("server.threads.max.udp.sleep", SettingsDefaults.SERVER_THREADS_MAX_UDP_SLEEP);
                                if (sleep>0) Thread.sleep(sleep);
                            }
                        }
                    }
                } catch (SocketTimeoutException | SocketException ex) {
                    Log.log("server", "UDP:"+port).warn(ex, ex);
                    try {
                        // After a socket error the listener waits for the fail timeout and opens a
                        // new socket on the same port; if that fails, the next iteration goes on
                        // with the existing socket.
                        Thread.sleep(Settings.getInstance().get("server.udp.fail.timeout", SettingsDefaults.SERVER_UDP_FAIL_TIMEOUT));
                        serverSocket = new DatagramSocket(port);
                    } catch (InterruptedException | SocketException ex1){
                        Log.log("server", "UDP:"+port).warn(ex1, ex1);
                    }
                } catch (Exception ex){
                    Log.log("server", "UDP:"+port).warn(ex, ex);
                }  
            }
        }finally{
            // Unregisters by port however the loop ends.
            NetFactory.getInstance().getUdpListeners().remove(port);
        }
    }
    
    /**
     * Returns true when blocking is disabled or the address's filter is not blocked. Using
     * putIfAbsent and then get means concurrent callers for a new address share one filter,
     * although a filter object is built on every call.
     */
    public boolean passThrowDDOSFilter(UDPConnector c){
        String hostAddress = c.getAddress().getHostAddress();
        if (!Settings.getInstance().get("server.blocker.enabled", true)) {
            return true;
        }
        NetFactory.getInstance().getUdpBlocker().putIfAbsent(hostAddress, new UdpDDOSFilter(hostAddress));
        UdpDDOSFilter filter = NetFactory.getInstance().getUdpBlocker().get(hostAddress);
        if (!filter.isBlocked()) {
            return true;
        } else {
            Log.log("ddos-filter", "UDP:"+port).warn("Address "+hostAddress+" blocked by DDoS filter");
            return false;
        }
    }

    
    public DatagramSocket getServerSocket() {
        return serverSocket;
    }

    /**
     * Closing the socket makes a pending receive() throw, and with running false the loop ends at
     * its next check.
     */
    public void stop(){
        thread.interrupt();
        running = false;
        serverSocket.close();        
    }
    
    public int getPort(){
        return this.port;
    }

    
    
}
