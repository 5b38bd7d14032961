package smpo.server.network.websocket;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Special data for each session 
 */
public class SessionData {
    /** Locked sections for session */
    private final Set<Long> lockedSections = ConcurrentHashMap.newKeySet();
    /** Locked objects for session */
    private final Set<Long> lockedObjects = ConcurrentHashMap.newKeySet();
    /** Devices registered for session */
    private final Set<Long> devices = ConcurrentHashMap.newKeySet();
    /** Flag of self guard mode */
    private boolean flagSelfGuard = false;
    /** Token */
    private String token = "";

    /**
     * Get locked sections for session
     * @return locked sections list
     */
    public synchronized Set<Long> getLockedSections() {
        // Returns the live concurrent set rather than a copy. sendEnvelopes removes a section ID
        // from it directly once a matching event arrives.
        return lockedSections;
    }
    
    /**
     * Get locked objects for session 
     * @return locked objects set
     */
    public synchronized Set<Long> getLockedObjects() {
        return lockedObjects;
    }

    public boolean isSelfGuard() {
        return flagSelfGuard;
    }

    public void setFlagSelfGuard(boolean bool) {
        this.flagSelfGuard = bool;
    }

    /**
     * sendDevices iterates this live set while other threads may change it. A concurrent key set
     * allows that without ConcurrentModificationException.
     */
    public synchronized Set<Long> getDevices() {
        return devices;
    }
    
    public String getToken() {
        return token;
    }
    
    public void setToken (String token) {
        this.token = token;
    }
}
