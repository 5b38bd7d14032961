/*
 * Handles one received UDP datagram on its own thread, started by the constructor. It offers the
 * connector to each active UDP receiver whose listed ports include the datagram's port until one
 * accepts it. It then records the outcome in the address's UdpDDOSFilter, held in the same shared
 * map UDPListener checks before dispatch. Thread-set membership and the per-port thread counter
 * are released in a finally block.
 */
package smpo.server.network;

import smpo.common.enums.Protocol;
import smpo.common.interfaces.IReceiver;
import smpo.common.network.UDPConnector;
import smpo.server.factory.NetFactory;
import smpo.server.factory.Receivers;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.toolbox.ddosfilter.UdpDDOSFilter;

public class UDPThread implements Runnable{
    
    private final UDPConnector sessionConnector;   
    private final Thread thread;    
    
    public UDPThread(UDPConnector c){
        this.sessionConnector = c;
	this.thread = new Thread(this);
        // Added to the shared set before the thread starts, so the listener's limit counts this
        // datagram at once.
        NetFactory.getInstance().getUdpThreads().add(this);
        this.thread.setName("UDPThread-"+sessionConnector.getAddress().getHostAddress()+":"+sessionConnector.getPort());
	this.thread.start();       
    }

    @Override
    public void run() {
        try{
            NetFactory.getInstance().incThreadCounter(Protocol.UDP, sessionConnector.getPort()); 
            boolean success = false;
            for (IReceiver d : Receivers.getInstance().getReceiversList()){
                if (d.isActive()&&(d.getProtocol()==Protocol.UDP)&&(binded(sessionConnector.getPort(), d))){
                    // The first receiver returning true ends the search; one returning false lets
                    // the next bound receiver see the same datagram.
                    if (d.receive(sessionConnector, Receivers.getContext(d.getName()))) {
                        success = true;
                        break;
                    }
                }
            }
            // Skipped if a receiver throws, so an exception neither counts as a failure nor clears
            // earlier ones.
            handleReceiveResult(success);
        }finally{
            NetFactory.getInstance().getUdpThreads().remove(this);
            NetFactory.getInstance().decThreadCounter(Protocol.UDP, sessionConnector.getPort());
        }    
    } 
    
    private void handleReceiveResult(boolean success){
        if (!Settings.getInstance().get("server.blocker.enabled", true)) return;
        String hostAddress = sessionConnector.getAddress().getHostAddress();
        // Using putIfAbsent and then get yields the one filter shared with UDPListener, even when
        // both create an entry for a new address at the same time.
        NetFactory.getInstance().getUdpBlocker().putIfAbsent(hostAddress, new UdpDDOSFilter(hostAddress));
        UdpDDOSFilter filter = NetFactory.getInstance().getUdpBlocker().get(hostAddress);
        if (success) {
            filter.unlock();
        } else {
            int counter = filter.increaseCounter();
            int limit = Settings.getInstance().get("server.blocker.limit", SettingsDefaults.SERVER_BLOCKER_LIMIT);
            // The block starts when the count returned by increaseCounter exceeds the limit and
            // runs to the system clock plus server.blocker.pause; with a limit of 3, a returned
            // count of 4 sets it.
            if (counter > limit){
                long blockedUntil = Settings.getInstance().get("server.blocker.pause", SettingsDefaults.SERVER_BLOCKER_PAUSE) + System.currentTimeMillis();
                filter.setBlockedUntil(blockedUntil);
            }
        }
    }

    /**
     * A port matches only if it is one of the receiver's listed ports; an empty array matches
     * nothing.
     */
    private boolean binded(int port, IReceiver d) {
        int[] ports = d.getPorts();
        for (int p : ports) {
            if (p == port) return true;
        }
        return false;
    }
}
