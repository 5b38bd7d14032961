/*
 * Accepts TCP connections on one port, with or without SSL, on a thread started by the
 * constructor. Each accepted socket is wrapped in a TCPConnector. It is refused if the shared
 * blocker map holds a future timer for its address, answered on the spot if it opens with the
 * health-check signature, and otherwise handed to a new TCPThread once the shared thread set is
 * small enough. The listener registers itself in NetFactory under its port, removes itself when
 * the loop ends, and stop() is what ends that loop.
 */
package smpo.server.network;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import smpo.common.network.TCPConnector;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.ByteArray;
import smpo.common.toolbox.Log;
import smpo.server.factory.NetFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;

public class TCPListener implements Runnable{
    private final int port; 
    private final ServerSocket serverSocket;
    private Socket clientSocket;
    private final Thread thread;
    private final boolean ssl;
    /**
     * Volatile because stop() clears it from the caller's thread while run() reads it on the
     * listener thread.
     */
    private volatile boolean running = false;
    
    public TCPListener(int port, boolean ssl) throws IOException, SQLException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException{
        this.ssl = ssl;
        this.port=port;
        if (ssl){
            serverSocket = TCPConnector.createSSLServerSocket(port, 
                    Settings.getInstance().get("server.key.store", SettingsDefaults.KEYSTORE), 
                    Settings.getInstance().get("server.key.password", "password"));
        }else
            serverSocket = new ServerSocket(port);      
        Log.log("server", "TCP:"+port).info("Starting TCP"+(ssl?"/SSL":"")+" listener at port "+port);
        System.out.println("Starting TCP"+(ssl?"/SSL":"")+" listener at port "+port);
        // Registered before the thread starts, so the entry exists before run() can remove it in
        // its finally block.
        NetFactory.getInstance().getTcpListeners().put(port, this);
	this.thread = new Thread(this);
        thread.setName("TCP"+(ssl?"/SSL":"")+"Listener-"+port);
        running = true;
	this.thread.start();
    }
    
    @Override
    public void run() {      
        try{   
            // After stop(), the closed socket makes accept() throw a SocketException, which is
            // logged below; the loop then sees running false and exits.
            while (!thread.isInterrupted()&&running){
                try {
                    clientSocket = serverSocket.accept();                
                    TCPConnector c = new TCPConnector(clientSocket);                
                    if (Settings.getInstance().get("server.blocker.enabled", true)){
                        // The blocker map is keyed by host address, and each value is a map whose
                        // timer entry TCPThread sets; a timer still in the future means the
                        // address passed the failure limit recently, so the connection is closed
                        // without being served.
                        if (NetFactory.getInstance().getTcpBlocker().containsKey(c.getAddress().getHostAddress())
                           &&((Map)NetFactory.getInstance().getTcpBlocker().get(c.getAddress().getHostAddress())).containsKey("timer")
                           &&((Timestamp)((Map)NetFactory.getInstance().getTcpBlocker().get(c.getAddress().getHostAddress())).get("timer")).after(AtomTime.currentTime())) {
                            Log.log("ddos-filter", "TCP"+(ssl?"/SSL":"")+":"+port).warn("Address "+c.getAddress().getHostAddress()+" blocked by DDoS filter");
                            c.close();
                            continue;                    
                        }
                    }
                    boolean ping = false;
                    int tries = 10;
                    // wait briefly for a possible health-check signature
                    while ((c.available()<4)&&(tries--)>0) try {
                        Thread.sleep(10);                     
                    } catch (InterruptedException e) {}
                    if (c.available()>=4){
                        long signature = c.readDWord();
                        // A health check is a four-byte signature, then an op byte, then a
                        // four-byte key for op 1; the reply is a zero byte followed by the same
                        // key, and any other op gets a single 0xFF byte.
                        if (signature==19640702L){
                            ping = true;
                            try {
                            int op = c.readByte();
                            switch (op){
                                case 1:{
                                    long key = c.readDWord();
                                    Log.log("server", "TCP"+(ssl?"/SSL":"")+":"+port).debug("HEALTH PING response, key:"+key);
                                    c.writeData(new ByteArray().packByte(0).packDWord(key).getBytes());
                                } break;
                                default:{
                                    Log.log("server", "TCP"+(ssl?"/SSL":"")+":"+port).warn("HEALTH requets error, op:"+op);
                                    c.writeByte(0xFF);                                    
                                }
                            }
                            } finally {
                                // Health-check connections are closed here whatever the op, so
                                // they never reach a TCPThread or the blocker counters.
                                c.close();
                            }
                        }else c.reset();
                    }
                    if (!ping){
                        while ((NetFactory.getInstance().getTcpThreads().size()>Settings.getInstance().get("server.threads.max.tcp", SettingsDefaults.SERVER_THREADS_MAX_TCP))) Thread.sleep(10);
                        new TCPThread(c);     
                    }
                } catch (SocketTimeoutException | SocketException ex) {
                    Log.log("server", "TCP"+(ssl?"/SSL":"")+":"+port).warn(ex, ex);            
                } catch (InterruptedException ex) {
                    Log.log("server", "TCP"+(ssl?"/SSL":"")+":"+port).warn(ex);              
                    return;
                } catch (Exception ex){
                    Log.log("server", "TCP"+(ssl?"/SSL":"")+":"+port).warn(ex, ex);
                }
            }
        }finally{
            NetFactory.getInstance().getTcpListeners().remove(port);
        }
    }
        
    /**
     * Closing the socket is what unblocks a pending accept(); a failure to close is only logged.
     */
    public void stop(){
        thread.interrupt();
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ex) {
            Log.log("server", "TCP"+(ssl?"/SSL":"")+":"+port).error(ex, ex);
        }        
    }
    
    public boolean isSsl() {
        return ssl;
    }

    public int getPort() {
        return port;
    }
}
