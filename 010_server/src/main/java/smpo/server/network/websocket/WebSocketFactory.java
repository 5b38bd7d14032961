/*
 * Pushes monitoring changes to connected websocket clients through a single shared instance, whose
 * constructor starts a watcher thread running run(). Every 100 ms the watcher checks four timers
 * and starts a worker thread for each one that has expired and has no worker still running. Every
 * 3 s the workers drain the envelopes, changed objects and changed device IDs queued by
 * addEnvelope, addObject and addDevice, and send them to the sessions whose user or SessionData
 * covers them. Every 60 s a worker empties the blocked-section set that checkPosibility fills.
 * Sessions, users, tokens and session data live in concurrent collections that other code fills
 * through the getters.
 */
package smpo.server.network.websocket;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Session;

import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.RequestErrorException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IResponsible;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.UmkaAllSettings;
import smpo.server.toolbox.HttpHelper;

/**
 * Socket factory for responsibles connection
 */
public class WebSocketFactory implements Runnable {
    
    /** Period of watching in miliseconds */
    private static final long WATCH_PERIOD = 100;
    /** Period in miliseconds to get envelopes */
    private static final long CHECK_ENVELOPES_PERIOD = 1_000 * 3;
    /** Period in miliseconds to get objects */
    private static final long CHECK_OBJECTS_PERIOD = 1_000 * 3;
    /** Period in miliseconds to get devices*/
    private static final long CHECK_DEVICES_PERIOD = 1_000 * 3;
    /** Period in miliseconds to clean blocked section list */
    private static final long CLEAN_BLOCKED_SECTIONS_PERIOD = 1_000 * 60;
    /**
     * Watcher thread assigned by the constructor; the run loop ends once this thread is
     * interrupted.
     */
    private static Thread thread;
    /**
     * Eager instance, so loading the class starts the watcher; thread has no initializer above, so
     * the constructor's assignment to it is not overwritten later in static initialization.
     */
    private static final WebSocketFactory instance = new WebSocketFactory();
    
    /** Get factory instance */
    public static WebSocketFactory getInstance() { return instance; }

    /** Last check time of new envelops */
    private long lastCheckEnvelopes = 0;
    /** Last check time of new objects */
    private long lastCheckObjects = 0;
    /** Last check time of new devices */
    private long lastCheckDevices = 0;
    /** Last cleaning time of blocked sections */
    private long lastCheckBlockedSections = 0;
    /** Messages sending thread */
    private volatile Thread envelopesThread = null;
    /** Objects sending thread */
    private volatile Thread objectsThread = null;
    /** Devices sending thread */
    private volatile Thread devicesThread = null;
    /** Blocked sections cleaning thread */
    private volatile Thread cleanBlockedSectionsThread = null;
    
    /**
     * Live set iterated by every sender while other threads add or remove sessions;
     * ConcurrentHashMap key-set iteration does not throw ConcurrentModificationException.
     */
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    /**
     * A session receives envelopes and objects only while it has an entry here; the user's object
     * list decides which ones it gets.
     */
    private final Map<Session, IResponsible> sessionUser = new ConcurrentHashMap<>();
    /**
     * Only exposed through getTokens; nothing in this class reads it.
     */
    private final Map<String,IResponsible> tokens = new ConcurrentHashMap<>();
    /**
     * Per-session locks and registered devices, read by sendEnvelopes and sendDevices.
     */
    private final Map<Session, SessionData> sessionData = new ConcurrentHashMap<>();
    
    /** Envelopes for sending */
    private final Set<IEnvelope> envelopes = ConcurrentHashMap.newKeySet();
    
    /** Objects list for sending */
    private final Set<IGuardObject> changedObjects = ConcurrentHashMap.newKeySet();
    
    /** Devices for sending */
    private final Set<Long> changedDevices = ConcurrentHashMap.newKeySet();
    /** Blocked sections */
    private volatile Set<Long> blockedSections = ConcurrentHashMap.newKeySet();
    @Override
    /** Define main methods of thread */
    public void run() {
        // Each pass starts at most one worker of each kind and then sleeps, so workers of
        // different kinds can run in parallel but never two of the same kind.
        do {
            try {

                // A null field means the previous envelope worker has finished; the timestamp test
                // passes once last + period is not after now, e.g. last 10 000 ms gives a start at
                // 13 000 ms or later, and the initial 0 starts every worker on the first pass.
                if (envelopesThread == null &&
                        !new Timestamp(lastCheckEnvelopes+CHECK_ENVELOPES_PERIOD).after(AtomTime.currentTime())) {

                    envelopesThread = new Thread(new Runnable() {
                        @Override
                        public void run() {                       
                            sendEnvelopes();
                            // Reached only when sendEnvelopes returns normally; it lets the
                            // watcher start the next run.
                            envelopesThread = null;
                        }
                    });
                    envelopesThread.start();

                }

                // Same gating as for envelopes, using the objects timer and worker field.
                if (objectsThread == null &&
                        !new Timestamp(lastCheckObjects+CHECK_OBJECTS_PERIOD).after(AtomTime.currentTime())) {

                    objectsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {                       
                            sendObjects();
                            objectsThread = null;
                        }
                    });
                    objectsThread.start();

                }

                // Same gating for changed devices.
                if (devicesThread == null &&
                        !new Timestamp(lastCheckDevices+CHECK_DEVICES_PERIOD).after(AtomTime.currentTime())) {

                    devicesThread = new Thread(new Runnable() {
                        @Override
                        public void run() {                       
                            sendDevices();
                            devicesThread = null;
                        }
                    });
                    devicesThread.start();
                }

                // Uses the 60 s period, so a section added to blockedSections stays blocked at
                // most until the next clear, e.g. blocked at 59 s after a clear, it is released
                // about 1 s later.
                if (cleanBlockedSectionsThread == null &&
                        !new Timestamp(lastCheckBlockedSections+CLEAN_BLOCKED_SECTIONS_PERIOD).after(AtomTime.currentTime())) {

                    cleanBlockedSectionsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {   
                            // The timestamp is taken inside the worker, so the 60 s period is
                            // counted from when the clearing run starts.
                            lastCheckBlockedSections = AtomTime.currentTime().getTime();
                            // Removes every block at once, including blocks for sections still
                            // waiting for a device answer.
                            blockedSections.clear();
                            cleanBlockedSectionsThread = null;
                        }
                    });
                    cleanBlockedSectionsThread.start();
                }
                
                // The 100 ms sleep bounds how late a worker starts after its period expires.
                Thread.sleep(WATCH_PERIOD);
            } catch (Exception ex) {
                // Any exception in a pass is logged and the loop goes on to the next pass.
                Log.log("HTTP", "WebsocketFactory").error("Ошибка "+ex);
            }
        } while (!thread.isInterrupted());
    }
   
    
    /** Get factory with run thread */
    public WebSocketFactory(){
        //run watch websocketfactory thread           
        thread = new Thread ( this );
        // The name carries the thread ID to tell watcher threads apart in logs and dumps.
        thread.setName("WebSocket-"+thread.getId());
        thread.start();
    }
    
    /** Add session to WebsocketFactory 
     * @param session session to add
     */
    public void addSession (Session session){
        // Locking on the set serializes this check-then-add with removeSession.
        synchronized (sessions) {
            if (!sessions.contains(session)) 
                sessions.add(session);
        }
    }
    
    /**
     * Get Map tokens to IResponsible
     * @return tokens map
     */
    public Map<String,IResponsible> getTokens() {
        // Returns the live map, so callers add and remove token entries directly.
        return tokens;
    }
    
    /** 
     * Remove session from WebsocketFactory 
     * @param session session to remove
     */
    public void removeSession (Session session){
        synchronized (sessions) {
            // Removes only from the session set; entries in sessionUser and sessionData for this
            // session stay in place.
            sessions.remove(session);
        }
    }
    
    /**
     * Get set of sessions
     * @return sessions set
     */
    public Set<Session> getSessions (){
        // Live set, not a copy.
        return sessions;
    }
    
    /**
     * Get map of session data
     * @return session data map
     */
    public Map<Session, SessionData> getSessionData(){
        // Live map that callers fill; sendEnvelopes reads the session's entry when an envelope
        // matches, and a missing entry ends up in its logged exception handler.
        return sessionData;
    }
    
    /**
     * Add envelope for sending
     * @param envelope envelope to send
     */
    public void addEnvelope(IEnvelope envelope){
        // Taking the same monitor as getEnvelopesSetWithClear keeps an envelope from being added
        // between that method's copy and clear, where it would be dropped unsent.
        synchronized(envelopes){
            envelopes.add(envelope);
        }
    }
    
        
    /**
     * Get envelope set and clear in one atomic operation
     * @return copy of pending envelopes
     */
    public Set<IEnvelope> getEnvelopesSetWithClear (){

        Set<IEnvelope> newEnvelopes;

        // Copy and clear happen under one lock, so each queued envelope goes into exactly one
        // drained set.
        synchronized(envelopes){
            newEnvelopes = ConcurrentHashMap.newKeySet();
            newEnvelopes.addAll(envelopes);
            envelopes.clear();
        }
        return newEnvelopes;
    }

    /** Get objects set and clear in one atomic operation 
     * @return copy of pending objects
     */
    private Set<IGuardObject> getObjectsSetWithClear () {
        Set<IGuardObject> objects;
        
        // Same drain pattern as for envelopes, paired with the lock in addObject.
        synchronized(changedObjects) {
            objects = ConcurrentHashMap.newKeySet();
            objects.addAll(changedObjects);
            changedObjects.clear();
        }
        return objects;
    }
    
    /**
     * Get devices set and clear in one atomic operation
     * @return copy of pending device IDs
     */
    private Set<Long> getDevicesSetWithClear () {
        Set<Long> devices;
        
        // Same drain pattern, paired with the lock in addDevice; duplicate IDs collapse into one
        // entry.
        synchronized (changedDevices) {
            devices = ConcurrentHashMap.newKeySet();
            devices.addAll(changedDevices);
            changedDevices.clear();
        }
        return devices;
    }
    
    /** Add object to list for sending 
     * @param object changed object
     */
    public void addObject (IGuardObject object) {
        // Objects go into a set, so one object queued several times within a 3 s period is sent
        // once by the next sendObjects run.
        synchronized(changedObjects) {
            changedObjects.add(object);
        }
    }
    
    /** Add device to list for sending 
     * @param deviceID changed device ID
     */
    public void addDevice (long deviceID) {
        synchronized(changedDevices) {
            changedDevices.add(deviceID);
        }
    }

    /** Get linked users
     * @return map of sessions to users
     */
    public Map<Session, IResponsible> getSessionUsers (){
        // Live map; callers link a session to its user here.
        return sessionUser;
    }
    
    /** Get blocked sections 
     * @return blocked section IDs
     */
    public Set<Long> getBlockedSections (){
       // Returns the current set; sendEnvelopes releases sections through this getter.
       return blockedSections; 
    }
    
    /**
     * Send all envelopes in envelopes set
     */
    private void sendEnvelopes() {
        // Recorded at the start, so the 3 s period runs start to start; a run longer than 3 s is
        // followed by the next one about as soon as it ends.
        lastCheckEnvelopes = AtomTime.currentTime().getTime();
        
        // Works on a drained copy, so envelopes added during sending wait for the next run.
        Set<IEnvelope> workEnvelopes = getEnvelopesSetWithClear();
        
        for (IEnvelope e: workEnvelopes) {
            for (Session s: sessions){
                try {
                    // Both lookups run on every envelope and session pair, so cost grows with
                    // envelopes times sessions.
                    if (sessionUser.containsKey(s) && sessionUser.get(s).getObjects().contains(e.getObjectID()) ){
                        try {
                            // The event is converted with the user's table ID; a
                            // BlockedByFilterException from this chain skips the section handling
                            // and goes to the handler below, which still queues the object.
                            s.getRemote().sendString(
                                    HttpHelper.sendEvent(
                                            EventConverter.getInstance().passThrow(sessionUser.get(s).getTableID(), e),
                                            sessionUser.get(s)
                                    )
                            );
                             // Looks for the object's section whose index equals the envelope's
                             // section and that belongs to the envelope's device.
                             for ( Long sectionID : GuardFactory.getInstance().getObject(e.getObjectID()).getSectionList()) {
                                 try {
                                     if ((GuardFactory.getInstance().getSection(sectionID).getIndex() == e.getSection()) 
                                             && (GuardFactory.getInstance().getDevice(e.getDeviceID()).getSectionByID(sectionID) != null)) {
                                         // A section this session locked is unlocked in the
                                         // session and globally, its spinner is turned off and its
                                         // new state is sent.
                                         if (sessionData.get(s).getLockedSections().contains(sectionID)) {
                                             sessionData.get(s).getLockedSections().remove(sectionID);
                                             WebSocketFactory.getInstance().getBlockedSections().remove(sectionID);
                                             s.getRemote().sendStringByFuture(HttpHelper.sendSpinnerState(sectionID, false));
                                             s.getRemote().sendStringByFuture(HttpHelper.sendSection(GuardFactory.getInstance().getSection(sectionID)));
                                         } else if (sessionData.get(s).getLockedObjects().contains(e.getObjectID())) {
                                             s.getRemote().sendStringByFuture(HttpHelper.sendSection(GuardFactory.getInstance().getSection(sectionID)));
                                             WebSocketFactory.getInstance().getBlockedSections().remove(sectionID);
                                         } else continue;
                                         break;
                                     }
                                 } catch (SectionNotFoundException ex) {}
                            }
                            // Queues the object so its new state reaches clients on the next
                            // sendObjects run.
                            addObject(GuardFactory.getInstance().getObject(e.getObjectID()));                           
                        } catch (BlockedByFilterException ex) {
                            // A filtered event sends nothing but still queues the object.
                            addObject(GuardFactory.getInstance().getObject(e.getObjectID()));
                        } catch (Exception ex) {
                            Log.log("HTTP", "websocket").error(ex.toString());
                        }
                    }
                } catch (Exception ex) {
                    Log.log("HTTP","Websocket sections exception").error(ex,ex);
                }
            }
        }
        
        // The local copy is no longer used; clearing it leaves the queue itself untouched.
        workEnvelopes.clear();
    }
    
    /** Send all objects in object set */
    private void sendObjects() {
        lastCheckObjects = AtomTime.currentTime().getTime();
        
        
        // Drained copy; objects changed during sending wait for the next run.
        Set<IGuardObject> workObjects = getObjectsSetWithClear();
        
        for (IGuardObject go : workObjects){
            for (Session s: sessions){
                try { 
                    if (sessionUser.containsKey(s) && sessionUser.get(s).getObjects().contains(go.getId()) ){
                       
                        // Object IDs of the user's device, filled only when the user has a umka
                        // ID.
                        List<Long> umkas = new ArrayList<>();

                        try {
                            // A umka ID of -1 leaves the list empty, so the object takes the plain
                            // branch below.
                            if (sessionUser.get(s).getUmkaID() != -1){
                                IDevice device = GuardFactory.getInstance().getDevice(sessionUser.get(s).getUmkaID());
                                umkas.addAll(device.getObjects());  
                            }
                        } catch (Exception ex) {Log.log("HTTP","Umka").error(ex,ex);}
                        
                        try {
                            if (umkas.contains(go.getId())){
                                
                                boolean found = false;
                                try {
                                    // Keys longer than 10 characters pass through
                                    // HttpHelper.decode first; shorter keys are used as they are.
                                    for ( UmkaAllSettings u: UmkaAllSettings.list(sessionUser.get(s).getUmkaKey().length()>10?HttpHelper.decode(sessionUser.get(s).getUmkaKey()):sessionUser.get(s).getUmkaKey())){
                                        // Only settings of this user are sent, and each matching
                                        // entry sends its own message, so several may go out for
                                        // one object.
                                        if (u.getIdResponsible() == sessionUser.get(s).getId()){
                                            s.getRemote().sendStringByFuture(HttpHelper.sendUmka(go, u, sessionUser.get(s).getTimeZone()));
                                            found = true; 
                                        }
                                    }
                                } catch (Exception ex) {Log.log("HTTP","Umka").error(ex,ex);}
                                // Falls back to the plain object message when no settings matched
                                // or listing them failed.
                                if (!found) s.getRemote().sendStringByFuture(HttpHelper.sendObject(go, sessionUser.get(s)));
                                
                            } else {
                                s.getRemote().sendStringByFuture(HttpHelper.sendObject(go, sessionUser.get(s)));
                            }
                        } catch (Exception ex) {
                            // The client gets an error message in place of the object, and the
                            // failure is logged.
                            s.getRemote().sendStringByFuture(HttpHelper.sendError("Ошибка отправки объектов", ""));
                            Log.log("HTTP","Websocket sections exception").error(ex,ex);
                        }
                    }
                } catch (Exception ex) {
                    Log.log("HTTP","Websocket sections exception").error(ex,ex);
                }
            }
        }
        workObjects.clear();
    }
    
    /**
     * Send all devices in device set
     */
    private void sendDevices() {
        
        // Timestamp first, like the other workers, so the period runs start to start.
        lastCheckDevices = AtomTime.currentTime().getTime();
        // Забираем список изменённых устройств у фабрики и чистим его
        Set<Long> devices = getDevicesSetWithClear();
        
        // With no changed devices the sessions are not visited at all.
        if (!devices.isEmpty()){
                
            for (Session s: sessions){
                try {
                    // Only sessions with SessionData and at least one registered device are
                    // considered.
                    if (sessionData.containsKey(s) && !sessionData.get(s).getDevices().isEmpty()){
                        // A changed device reaches every session that registered it; changed
                        // devices no session registered are dropped with the drained set.
                        for (long deviceID: sessionData.get(s).getDevices()){
                            // Определяем есть ли такой идентификатор устройства
                            if (devices.contains(deviceID)){
                                // отправляем состояние устройства клиенту
                                try {
                                    // Sends the current device state from GuardFactory, with an
                                    // empty second argument.
                                    s.getRemote().sendStringByFuture(
                                                HttpHelper.sendDevice(
                                                        GuardFactory.getInstance().getDevice(deviceID), ""
                                                )
                                        );
                                } catch (Exception ex) {
                                    Log.log("Selfguard","Websocket sending device exception").error(ex,ex);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.log("Selfguard","Websocket getSessionData device exception").error(ex,ex);
                }
            }

            // Clears the local copy only; the queue was already emptied when it was drained.
            devices.clear();         
        }
    }
    
    /** Check and add section ID to blockSections 
     * @param sectionID section to block
     * @return false if the section is already blocked
     * @throws RequestErrorException
     */
    public synchronized boolean checkPosibility (Long sectionID) 
            throws RequestErrorException {
        
        // Being synchronized, two concurrent calls for the same ID cannot both get true; true
        // means the caller now holds the block until sendEnvelopes lifts it or the 60 s clear
        // removes it, e.g. a second call for section 7 before either returns false.
        if (blockedSections.contains(sectionID)) return false;
        blockedSections.add(sectionID);
        return true;
    }
}
