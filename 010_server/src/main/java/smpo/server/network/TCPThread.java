/*
 * Runs one accepted TCP session on its own thread, started from the constructor. It offers the
 * connector to each active TCP receiver bound to the session's port until one reports success. It
 * then updates the per-address failure counter and block timer in the shared blocker map that
 * TCPListener checks. Its place in NetFactory's thread set and thread counter is released in a
 * finally block.
 */
package smpo.server.network;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.enums.Protocol;
import smpo.common.interfaces.IReceiver;
import smpo.common.network.TCPConnector;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.NetFactory;
import smpo.server.factory.Receivers;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;

public class TCPThread implements Runnable{
    
    private TCPConnector sessionConnector = null;
    private final Thread thread; 
    private String contextDesc;
    /**
     * Holds the receiver most recently tried and is volatile so other threads calling
     * getCurrentReceiver() see the update; it is not cleared when the session ends.
     */
    private volatile IReceiver currentReceiver = null;   
    
    public TCPThread(TCPConnector c){
        this.sessionConnector = c;
        // Added to the shared set before the thread starts, so the listener's thread limit counts
        // this session at once.
        NetFactory.getInstance().getTcpThreads().add(this);
        thread = new Thread(this);        
        thread.setName("TCPThread-"+sessionConnector.getAddress().getHostAddress()+":"+sessionConnector.getPort());
        thread.start();              
    }
    
    @Override
    public void run() {
        try{
            NetFactory.getInstance().incThreadCounter(Protocol.TCP, sessionConnector.getPort());  
            boolean success = false;
            for (IReceiver d : Receivers.getInstance().getReceiversList()){
                if (d.isActive()&&(d.getProtocol()==Protocol.TCP)&&(binded(sessionConnector.getPort(), d))){
                    currentReceiver = d;
                    // Receivers are tried in list order: one returning false lets the next bound
                    // receiver try the same connector, and the first true ends the search.
                    if (d.receive(sessionConnector, Receivers.getContext(d.getName()))) {
                        success = true;
                        break;
                    }
                }

            }
            // Synchronizing on the blocker map makes the check-then-create of an address entry
            // atomic with respect to other TCPThreads.
            if (Settings.getInstance().get("server.blocker.enabled", true)) synchronized (NetFactory.getInstance().getTcpBlocker()){
                Map<String, Object> values;
                if (!NetFactory.getInstance().getTcpBlocker().containsKey(sessionConnector.getAddress().getHostAddress())){
                    values = new ConcurrentHashMap<>();
                    NetFactory.getInstance().getTcpBlocker().put(sessionConnector.getAddress().getHostAddress(),values);
                } else values = (Map)NetFactory.getInstance().getTcpBlocker().get(sessionConnector.getAddress().getHostAddress());
                if (!success){
                    if (values.containsKey("counter"))
                        values.put("counter", ((Integer)values.get("counter"))+1);
                    else {
                        // The first failure sets the counter to 1 and the timer to epoch zero,
                        // which is never after the current time, so the address is not blocked
                        // yet.
                        values.put("counter", 1);
                        values.put("timer", new Timestamp(0));
                    }
                    // Once failures exceed server.blocker.limit, the timer moves to now plus
                    // server.blocker.pause; with a limit of 3, the fourth failure in a row starts
                    // the block and each later failure extends it.
                    if (((Integer)values.get("counter"))>Settings.getInstance().get("server.blocker.limit", SettingsDefaults.SERVER_BLOCKER_LIMIT))
                        values.put("timer", new Timestamp(AtomTime.currentTime().getTime()+Settings.getInstance().get("server.blocker.pause", SettingsDefaults.SERVER_BLOCKER_PAUSE)));
                }
                else{
                    // A successful session resets both counter and timer, which lifts any active
                    // block for later connections.
                    values.put("counter", 0);
                    values.put("timer", new Timestamp(0));
                }          
            }
        } finally{
            // Runs even if a receiver throws, so the slot is freed; in that case the blocker entry
            // is left unchanged.
            NetFactory.getInstance().getTcpThreads().remove(this);
            NetFactory.getInstance().decThreadCounter(Protocol.TCP, sessionConnector.getPort());  
        }    
    }  
    
    private boolean binded(int port, IReceiver d) {
        for (int p : d.getActivePorts()) if (port==p) return true;
        return false;
    }

    public TCPConnector getSessionConnector() {
        return sessionConnector;
    }

    public IReceiver getCurrentReceiver() {
        return currentReceiver;
    }
    
}
