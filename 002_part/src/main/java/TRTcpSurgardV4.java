/*
 * Encodes server event envelopes as Surgard-style text packets and sends them over a plain or SSL
 * TCP connection, optionally waiting for a one-byte acknowledgement after each packet. All
 * per-broadcast state lives in the caller's context map. init seeds defaults and gives each
 * watcher device a distinct test-slot offset within testPeriod. connect creates the "connector"
 * entry on demand and reuses it while connected. transmit encodes and sends incoming envelopes;
 * ping sends a fixed keepalive at most once per pingPeriod; wakeUp sends synthetic STANDBY
 * messages for devices whose slot has come due. When a send fails, the cached connector is removed
 * from the context, so the next call builds a new one.
 */
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.enums.BroadcastType;
import smpo.common.enums.Event;
import smpo.common.enums.LinkStatus;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.ITCPConnector;
import smpo.common.interfaces.IWatcher;
import smpo.common.network.TCPConnector;
import smpo.common.prototypes.EnvelopePrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.data.convert.ContactIdRec;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.GuardFactory;
import smpo.server.network.SSLConnector;
import smpo.server.primitives.Envelope;
import smpo.server.prototypes.TRPrototype;

/**
 * Протокол Surgard для передачи событий через TCP сокеты V4
 */
public class TRTcpSurgardV4 extends TRPrototype {
    
    /**
     * Fixed keepalive frame that ping sends as is, followed by the delimiter like any other
     * packet.
     */
    private final static String PING_PACKET = "1011           @    ";
    /**
     * Every data, test and ping packet is terminated with this character when written to the
     * socket.
     */
    private final static char PACKET_DELIMITER = (char) 0x14;
    /**
     * Acknowledgement byte expected from the receiver when acknowledgements are enabled; any other
     * byte read counts as a failed delivery.
     */
    private final static byte PACKET_ACK = (byte) 0x06;
    
    /**
     * logName becomes "tr-TcpSurgardV4" and is the log category for every message this translator
     * writes; protect and active both start false.
     */
    public TRTcpSurgardV4() {
        name = "TcpSurgardV4";
        description = "Трансляция данных по протоколу TCP Surgard V4";
        version = "2.7.7"; 
        logName = "tr-"+name;
        protect = false;
        active = false;
    }
    
    /**
     * Renders the object id as exactly eight characters: decimal when context "decimal" is the
     * string "true" or Boolean.TRUE, otherwise upper-case hex. Larger ids keep only their last
     * eight digits, and the truncated value is written back into r.oid. Example: decimal 123456789
     * becomes 23456789 and returns "23456789"; hex 0x1ABCDEF01 becomes "ABCDEF01"; decimal 42
     * returns "00000042".
     */
    private String oidToStr(Object context, ContactIdRec r) {
        if ("true".equals(((Map) context).get("decimal")) || ((Map) context).get("decimal") == Boolean.TRUE) {
            if (r.oid > 99999999) {
                Log.log(logName, "oidToStr").warn("Потеря разрядности! " + r.oid + " > " + 99999999);
                String sid = String.format("%d", r.oid);
                // Keeps the rightmost eight decimal digits of the oversized id.
                r.oid = Long.parseLong(sid.substring(sid.length()-8));
            }
            return String.format("%08d", r.oid);
        } else {
            if (r.oid > 0xFFFFFFFFL) {
                Log.log(logName, "oidToStr").warn("Потеря разрядности! " + r.oid + " > 0xFFFFFFFF");
                String sid = String.format("%X", r.oid);
                // Keeps the rightmost eight hex digits and parses them back in base 16, so the
                // value stays at most 0xFFFFFFFF.
                r.oid = Long.parseLong(sid.substring(sid.length()-8), 16);
            }
            return String.format("%08X", r.oid);
        }
    }
    
    /**
     * Forces blockMode off, drops any earlier testDelays so the schedule is rebuilt, and stores a
     * 120000 ms timeout when "timeout" is absent or unparseable. When testPeriod (seconds) is
     * positive, it records coreStart and coreStep and gives every device of the watcher its own
     * offset inside the period. A missing watcher is only logged. Returns true on every normal
     * exit.
     */
    @Override
    @SuppressWarnings(value = "unchecked")
    public boolean init(Map<String, Object> context) {
        context.put("blockMode", false);
        long presetID=1;
        if (context.containsKey("presetID")) {
            presetID = (context.get("presetID") instanceof String)? Long.parseLong((String) context.get("presetID")):(Long) context.get("presetID");
        }
        context.remove("testDelays");
        
        int timeout = 120000;
        try {
            // A missing key throws NullPointerException and a bad value throws
            // NumberFormatException; both are caught, and the default is stored so that connect
            // can read "timeout" later.
            timeout = Integer.parseInt(context.get("timeout").toString());
        } catch (Exception ex) {
            context.put("timeout", timeout);
        }
        
        long testPeriod = 0;
        if (context.containsKey("testPeriod")) {
            // The configured value is in seconds and is converted to milliseconds here; transmit
            // and wakeUp repeat the same conversion.
            testPeriod = Long.parseLong(context.get("testPeriod")+"")*1000;
        }
        
        if(testPeriod > 0){
            long coreStart = AtomTime.currentTime().getTime();    
            context.put("coreStart", AtomTime.currentTime().getTime());
            
            // Initial spacing between slots is the period divided by coreCount (default 2).
            // Example: testPeriod 600 s gives coreStep 300000 ms.
            int coreCount = 2;
            if (context.containsKey("coreCount")) {
                coreCount = (Integer) context.get("coreCount");
            }
            long coreStep = testPeriod / coreCount;
            context.put("coreStep", coreStep);
            
            Map<Long, long[]> testDelays = null;
            if (context.containsKey("testDelays")) {
                testDelays = (Map<Long, long[]>) context.get("testDelays");
            }
            
            if (testDelays == null) {
                testDelays = new ConcurrentHashMap<>();
                context.put("testDelays", testDelays);
            }
            
            try {
                IWatcher w = GuardFactory.getInstance().getWatcher(Long.parseLong(context.get("watcherID")+""));
                // Slot search for each unscheduled device: walk the candidate times coreStart,
                // coreStart+coreStep, … while below coreStart+testPeriod, and take the first whose
                // offset no other device holds in steps[1]. If every candidate is taken, coreStep
                // is halved, stored, and the walk restarts. Example with 600000/300000: the first
                // device gets 0 and the second 300000. The third finds both taken, so the step
                // halves to 150000 and it gets 150000. The fourth gets 450000.
                for (IDevice dev : w.getDeviceList()) {
                    if (!testDelays.containsKey(dev.getId())) {
                        boolean success = false;
                        do {
                            long cur = coreStart;
                            while (cur < coreStart + testPeriod) {
                                boolean failed = false;
                                for (long[] steps : testDelays.values()) {
                                    if (coreStart + steps[1] == cur) {
                                        failed = true;
                                        break;
                                    }
                                }
                                if (!failed) {
                                    // Value layout: [0] is the absolute time of the last or
                                    // planned test send, which wakeUp moves forward; [1] is the
                                    // fixed offset from coreStart that the collision check
                                    // compares.
                                    testDelays.put(dev.getId(), new long[]{cur, (cur-coreStart)});
                                    success = true;
                                    Log.log(logName, "init").debug("Scheduled device ID: " + dev.getId() + " for " + ((cur-coreStart)/1000) + " sec");
                                    break;
                                }
                                cur = cur + coreStep;
                            }
                            if (!success) {
                                coreStep = coreStep / 2L;
                                context.put("coreStep", coreStep);
                            }
                        } while (!success);
                    }
                }
            } catch (WatcherNotFoundException ex) {
                Log.log(logName, "init").warn(ex, ex);
            }
        }
        // Clears the wakeUp re-entrancy flag so that a value left in the context cannot make
        // wakeUp skip every run.
        context.put("wakeUpBusy", false);
        return true;
    }
    
    @Override
    public boolean load(Map<String, Object> context) {
        return true;
    }
    
    /**
     * Closes the cached connector only when it is connected; the "connector" entry itself stays in
     * the context.
     */
    @Override
    public void unload(Map<String, Object> context) {
        TCPConnector tcp = (TCPConnector) context.get("connector");
        if (tcp != null) {
            if (tcp.isConnected()) {
                tcp.close();
            }
        }
    }
    
    /**
     * Returns the cached "connector" while it reports connected. Otherwise it builds a
     * TCPConnector, or an SSLConnector when "ssl" is true, from address, port and timeout, and
     * caches it. A missing or empty address or port throws IOException before any socket is
     * created.
     */
    private ITCPConnector connect(Map<String, Object> context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
            CertificateException, UnrecoverableKeyException, UnrecoverableKeyException, KeyManagementException {
        Object o = context.get("connector");
        if (o == null || !((ITCPConnector) o).isConnected()) {
            boolean ssl = false;
            if (context.containsKey("ssl")) {
                ssl = (Boolean) context.get("ssl");
            }
            String address = (String) context.get("address");
            Object sport = context.get("port");
            if (address == null || address.isEmpty()) {
                throw new IOException("Адрес не указан");
            }
            if (sport == null || sport.toString().isEmpty()) {
                throw new IOException("Порт не указан");
            }
            int port = Integer.parseInt(sport.toString());
            // Relies on "timeout" being present, which init guarantees by storing its default.
            int timeout = Integer.parseInt(context.get("timeout").toString());

            if (!ssl) {
                o = new TCPConnector(address, port, timeout);
            } else {
                o = new SSLConnector(address, port, timeout);
            }
            context.put("connector", o);
        }
        return (ITCPConnector) o;
    }
    
    /**
     * Returns true when "block" is set without sending anything. An absent "ackpacket" defaults to
     * true and is stored, with "changed" set so the caller can see that the context gained a key.
     * Accepts a collection of envelopes or a single envelope; any other data leaves the list
     * empty, so it only opens the connection and returns true.
     */
    @Override
    @SuppressWarnings(value = "unchecked")
    public boolean transmit(Object data, Map<String, Object> context) {
        context.put("changed", false);
        if (context.containsKey("block") && (Boolean) context.get("block")) {
            return true;
        }
        long testPeriod = 0;
        Map<Long, long[]> testDelays = null;
        long coreStart = 0;
        long coreStep = 0;
        if (context.containsKey("testPeriod")) {
            testPeriod = Long.parseLong(context.get("testPeriod")+"")*1000;
        }
        if(testPeriod > 0){
            testDelays = (Map<Long, long[]>) context.get("testDelays");
            coreStart = (Long) context.get("coreStart");
            coreStep = (Long) context.get("coreStep");
        }
        boolean needAck = true;
        if (context.containsKey("ackpacket")) {
            needAck = (Boolean) context.get("ackpacket");
        } else {
            context.put("ackpacket", needAck);
            context.put("changed", true);
        }
        
        List<IEnvelope> env = new ArrayList<>();
        
        if(data instanceof Collection){
            // Raw cast: the elements of the collection are used as IEnvelope in the loop below.
            env.addAll((Collection) data);
        } else if (data instanceof IEnvelope) {
            env.add((IEnvelope) data);
        }
        
        try {
            // The connection is opened once for the whole batch; a failure here lands in the outer
            // catch, which drops the cached connector without closing it.
            ITCPConnector tcp = connect(context);
            
            String name = context.containsKey("broadcastName")? context.get("broadcastName")+":":"";
            String logContext = name+tcp.getAddress().getHostAddress()+":"+context.get("port");
            
            for (IEnvelope envelope : env){
                // Port 0 is replaced by the first active port of the device's UdpPK4Jupiter
                // receiver for its watcher. When any lookup fails, the port stays 0, and
                // createHeader then encodes it as 00.
                if (envelope.getPort() == 0) {
                    try {
                        IDevice dev = GuardFactory.getInstance().getDevice(envelope.getDeviceID());
                        envelope.setPort(dev.getChannel("UdpPK4Jupiter").getReceiver().getActivePorts(dev.getWatcherId())[0]);
                    } catch (ChannelNotFoundException | ReceiverNotFoundException | DeviceNotFoundException ex) {
                    }
                }
                try {
                    // Devices first seen after init are placed in the schedule with the same slot
                    // search used there. Their STANDBY and PERIODICAL_TEST envelopes are then
                    // dropped, because wakeUp emits those on the schedule.
                    if(testPeriod > 0 && coreStep > 0){
                        if(!testDelays.containsKey(envelope.getDeviceID())){
                            boolean success = false;
                            do {
                                long cur = coreStart;
                                while (cur < coreStart + testPeriod) {
                                    boolean failed = false;
                                    for (long[] steps : testDelays.values()) {
                                        if (coreStart + steps[1] == cur) {
                                            failed = true;
                                            break;
                                        }
                                    }
                                    if (!failed) {
                                        testDelays.put(envelope.getDeviceID(), new long[]{cur, (cur-coreStart)});
                                        success = true;
                                        Log.log(logName, logContext).debug("Scheduled device ID: " + envelope.getDeviceID() + " for " + ((cur-coreStart)/1000) + " sec");                                        
                                        break;
                                    }
                                    cur = cur + coreStep;
                                }
                                if (!success) {
                                    coreStep = coreStep / 2L;
                                    context.put("coreStep", coreStep);
                                }
                            } while (!success);
                        }
                        
                        if((envelope.getCode() == Event.STANDBY.getCode())||(envelope.getCode() == Event.PERIODICAL_TEST.getCode())) {
                            Log.log(logName, logContext).debug("Skip scheduled message: " + envelope.toString());
                            continue;
                        }
                    }
                    Log.log(logName, logContext).debug("Preparing: " + envelope.toString());
                    String packet = envelopeToSurgard(envelope, context);
                    // A null packet means conversion failed; only this envelope is skipped and the
                    // batch continues.
                    if (null == packet) {
                        Log.log(logName, logContext).debug("Skipping blocked or invalid packet with id: " + envelope.getDeviceID());
                        continue;
                    }
                    Log.log(logName, logContext).debug("Sending packet: " + packet);
                    tcp.writeString(packet + PACKET_DELIMITER);
                    if(needAck){
                        boolean ack = tcp.readByte() == PACKET_ACK;
                        Log.log(logName, logContext).debug((ack ? "Packet delivered" : "Packet delivery failed"));
                        // The first unacknowledged packet ends the batch with false, leaving later
                        // envelopes unsent; the connector stays cached on this path.
                        if (!ack) {
                            return false;
                        }
                    }
                    else{
                        Log.log(logName, logContext).debug("Packet sent without confirmation");
                    }
                } catch (Exception ex) {
                    // Any exception while preparing or sending one envelope, runtime ones
                    // included, closes and removes the connector, so the next call reconnects, and
                    // the batch returns false.
                    Log.log(logName, logContext).debug(ex, ex);
                    Object old = context.remove("connector");
                    if (old instanceof TCPConnector) {
                        ((TCPConnector) old).close();
                    }
                    return false;
                }
            }
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyManagementException ex) {
            // Reached only from connect or from building logContext; the address is taken straight
            // from the context because no connector is available.
            Log.log(logName, getHostFromContext(context)).warn("SEND: Sending error");
            Log.log(logName, getHostFromContext(context)).warn(ex, ex);
            context.remove("connector");
            return false;
        }
        return true;
    }
    
    /**
     * Returns true when "block" is set. Defaults are ackping true and pingPeriod 5 seconds, and
     * both are written back. A ping is skipped, still returning true, while less than pingPeriod
     * has passed since lastPing. Example: pingPeriod 5 and a lastPing 3000 ms ago means nothing is
     * sent.
     */
    @Override
    public boolean ping(Map<String, Object> context) {
        if (context.containsKey("block") && (Boolean) context.get("block")) {
            return true;
        }
        
        boolean needAck = true;
        if(context.containsKey("ackping")){
            needAck = (Boolean) context.get("ackping");
        }
        context.put("ackping", needAck);
        
        int pingPeriod = 5;
        if (context.containsKey("pingPeriod")) {
            pingPeriod = Integer.parseInt(context.get("pingPeriod")+"");
        }
        long lastPing = 0;
        if (context.containsKey("lastPing")) {
            if (context.get("lastPing") != null) {
                lastPing = Long.parseLong(context.get("lastPing")+"");
            }
        }
        context.put("lastPing", lastPing);
        context.put("pingPeriod", pingPeriod);
        if (lastPing > 0) {
            if (AtomTime.currentTime().getTime() - lastPing < (pingPeriod * 1000L)) {
                return true;
            }
        }
        // lastPing is updated before the attempt, so a failed ping is not retried until another
        // full period has passed.
        context.put("lastPing", AtomTime.currentTime().getTime());
        
        try {
            ITCPConnector tcp = connect(context);
            
            String name = context.containsKey("broadcastName")? context.get("broadcastName")+":":"";
            String logContext = name+tcp.getAddress().getHostAddress()+":"+context.get("port");
            
            Log.log(logName, logContext).debug("Sending ping packet: " + PING_PACKET);
            tcp.writeString(PING_PACKET + PACKET_DELIMITER);
            // With acknowledgement, the result is whether the reply byte matches; without it, the
            // result is only the connector's connected state after the write.
            if(needAck){
                boolean ack = tcp.readByte() == PACKET_ACK;
                Log.log(logName, logContext).debug((ack ? "Packet delivered" : "Packet delivery failed"));
                return ack;
            }
            else{
                Log.log(logName, logContext).debug("Packet sent");
                return tcp.isConnected();
            }
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyManagementException ex) {
            Log.log(logName, getHostFromContext(context)).warn("PING: Sending error");
            Log.log(logName, getHostFromContext(context)).warn(ex, ex);
            // Closing the old connector and removing it makes the next ping or transmit open a
            // fresh connection.
            Object old = context.remove("connector");
            if (old instanceof TCPConnector) {
                ((TCPConnector) old).close();
            }
            return false;
        }
    }
    
    /**
     * Only envelope broadcasts are accepted. With blockSuspended true, envelopes from suspended
     * devices are refused; an unknown device id is still accepted.
     */
    @Override
    public boolean isAccepted(IPackable data, Map<String, Object> context) {
        if (BroadcastType.Envelope == BroadcastType.getBroadcastType(data)) {
            if (context.containsKey("blockSuspended") &&
                    Boolean.parseBoolean(context.get("blockSuspended") + "")) {
                try {
                    IDevice dev = GuardFactory.getInstance().getDevice(((IEnvelope) data).getDeviceID());
                    return !dev.isSuspended();
                } catch (DeviceNotFoundException ex) {
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Codes below 1000 are used as they are; larger codes lose their last digit. Output has at
     * least three digits. Example: 45 gives "045" and 1302 gives "130".
     */
    private String eventToStr(int eventCode) {
        int code = eventCode < 1000 ? eventCode : eventCode / 10;
        return String.format("%03d", code);
    }
    
    /**
     * Area field, zero-padded to at least two digits, e.g. 3 gives "03".
     */
    private String areaToStr(int area) {
        return String.format("%02d", area);
    }
    
    /**
     * Zone field, zero-padded to at least three digits, e.g. 7 gives "007".
     */
    private String zoneToStr(int zone) {
        return String.format("%03d", zone);
    }
    
    /**
     * Заголовок пакета; при encodeSource в него кодируются порт приёмника и номер активной SIM-карты
     */
    private String createHeader(IEnvelope envelope, Map<String, Object> context) {
        // With encodeSource, the header is "5", the last two digits of the envelope port, one SIM
        // digit, then " 18". The SIM digit is the SIM number of the first active phone for CSD or
        // SMS links, and 0 otherwise or when the device is unknown. Example: port 10002 with
        // active SIM 2 gives "5022 18"; a negative port counts as 0.
        if (context.containsKey("encodeSource") && (Boolean) context.get("encodeSource")) {
            int chNumber = 0;
            try {
                IDevice dev = GuardFactory.getInstance().getDevice(envelope.getDeviceID());
                if (dev.getLinkStatus() == LinkStatus.CSD || dev.getLinkStatus() == LinkStatus.SMS) {
                    for (IPhone p : dev.getPhones()){
                        if (p.isActive()) {
                            chNumber = p.getSimNumber();
                            break;
                        }
                    }
                }
            } catch (DeviceNotFoundException ex) {
            }
            String sp = "000" + (envelope.getPort() < 0 ? 0 : envelope.getPort());
            // Prefixing "000" guarantees at least two characters before taking the last two digits
            // of the port.
            int pNumber = Integer.parseInt(sp.substring(sp.length() - 2));
            return String.format("5%02d%1d 18", pNumber, chNumber);
        }
        return "5011 18";
    }
    
    /**
     * Reads presetID (default 1), extPrefix, ustPrefix and autoCreate (default true), then
     * converts the envelope to a ContactIdRec. Returns null when conversion yields nothing, and
     * both callers skip such packets. The packet is the header, eight-character id, qualifier and
     * three-digit event, then a five-character tail chosen by event type.
     */
    private String envelopeToSurgard(IEnvelope envelope, Map<String, Object> context) {
        long presetID=1;
        int extPrefix = 0;
        int ustPrefix = 0;
        if (context.containsKey("presetID")) {
            presetID = (context.get("presetID") instanceof String)? Long.parseLong((String) context.get("presetID")):(Long) context.get("presetID");
        }
        if (context.containsKey("extPrefix")) {
            extPrefix = Integer.parseInt(context.get("extPrefix")+"");
        }
        if (context.containsKey("ustPrefix")) {
            ustPrefix = Integer.parseInt(context.get("ustPrefix")+"");
        }
        boolean autoCreate = !context.containsKey("autoCreate") || (Boolean)context.get("autoCreate");
        ContactIdRec r = (ContactIdRec) EventConverter.getInstance().fromEnvelope(presetID, autoCreate, envelope);
        if (null == r) {
            Log.log("event-conv", "envelopeToSurgard").warn("ContactIdRec == null");
            return null;
        }
        if (null == r.imei || r.imei.length() <1) {
            // A record without imei gets the decimal id as its imei.
            r.imei = r.oid+"";
            Log.log("event-conv", "envelopeToSurgard").warn("Genetrate imei from oid "+r.imei);
        }
        if (0 == r.eventCode) {
            // An event code of 0 from conversion falls back to the envelope's own code.
            r.eventCode = envelope.getCode();
        }
        String header = createHeader(envelope, context), packet;
        if (envelope.getCode() == Event.SIM_CARD.getCode()
                && (envelope.getInfo().length() >= 4) && (envelope.getInfo().startsWith("SIM"))) {
            // SIM card events with info like "SIM2" put the fourth character into the tail, giving
            // "00002".
            packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + "0000" + envelope.getInfo().substring(3, 4);
        } else if ((envelope.getCode() == Event.COLLECTOR_ON.getCode() || envelope.getCode() == Event.COLLECTOR_OFF.getCode())
                && envelope.getInfo().length() >= 1) {
            // Collector on/off events put the first character of info after "0000".
            packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + "0000" + envelope.getInfo().substring(0, 1);
        } else if (envelope.getCode() == Event.GSM_SIGNAL_LEVEL.getCode()
                && !envelope.getInfo().isEmpty() && envelope.getInfo().split(" ").length > 1) {
            try {
                // GSM level needs at least two space-separated tokens; the first is printed as
                // five digits, e.g. "17 dBm" gives "00017". A non-numeric token returns null.
                packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + String.format("%05d", Integer.parseInt(envelope.getInfo().split(" ")[0]+""));
            } catch (NumberFormatException ex) {
                Log.log("event-conv", "envelopeToSurgard").warn(ex, ex);
                return null;
            }
        } else {
            // Radio-extender HACK and CASE_CLOSED events are converted again from a clone recoded
            // as TAIL_HACK, leaving the caller's envelope unchanged; CASE_CLOSED also forces
            // qualifier "R".
            if (envelope.getCode() == Event.HACK.getCode() && envelope.isRadioExtender()) {
                IEnvelope ee = ((EnvelopePrototype)envelope).clone();
                ee.setCode(Event.TAIL_HACK.getCode());
                r = (ContactIdRec) EventConverter.getInstance().fromEnvelope(presetID, autoCreate, ee);
            } else if (envelope.getCode() == Event.CASE_CLOSED.getCode() && envelope.isRadioExtender()) {
                IEnvelope ee = ((EnvelopePrototype)envelope).clone();
                ee.setCode(Event.TAIL_HACK.getCode());
                r = (ContactIdRec) EventConverter.getInstance().fromEnvelope(presetID, autoCreate, ee);
                r.qualifier = "R";
            }
            // Tail priority: sensor gives area and zone; a user code of 1–999 gives area and user;
            // an extension of 1–99 with a positive prefix for its kind gives the extension form;
            // anything else gives area and zone.
            if (envelope.getSensor() > 0) {
                packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + areaToStr(r.area) + zoneToStr(r.zone);
            } else if (envelope.getUserCode() > 0 && envelope.getUserCode() <= 999) {
                packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + areaToStr(r.area) + String.format("%03d", envelope.getUserCode());
            } else if ((envelope.getExt() > 0 && envelope.getExt() <= 99)
                    && ((ustPrefix > 0 && envelope.isRadioExtender()) || (extPrefix > 0 && !envelope.isRadioExtender()))) {
                if (envelope.isRadioExtender()) {
                    // Only the first digit of the prefix is used. Example: ext 5 with ustPrefix 7
                    // gives the tail "00705".
                    packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + "00" + (ustPrefix +"").substring(0,1) + String.format("%02d", envelope.getExt());
                } else {
                    packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + "00" + (extPrefix + "").substring(0,1) + String.format("%02d", envelope.getExt());
                }
            } else {
                packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + areaToStr(r.area) + zoneToStr(r.zone);
            }
        }
        return packet;
    }
    
    /**
     * Used for error logs, where the connector may not exist to supply the host address.
     */
    private String getHostFromContext(Object context) {
        return (String) ((Map)context).get("address");
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public String getVersion() {
        return version;
    }
    
    @Override
    public boolean isProtected() {
        return protect;
    }
    
    @Override
    public void setActive(boolean active) {
        this.active = active;
    }
    
    @Override
    public boolean isActive() {
        return active;
    }
    
    /**
     * Re-entrancy guard: while wakeUpBusy is true, a second call returns at once. The finally
     * block clears the flag even on the block return and after send errors. Each scheduled, online
     * device whose last send [0] plus testPeriod is before now gets a STANDBY packet. Device and
     * conversion errors are logged per entry; connection errors end the loop. Returns true
     * whenever it exits normally.
     */
    @Override
    @SuppressWarnings(value = "unchecked")
    public boolean wakeUp(Map<String, Object> context) {
        context.put("changed", false);
        if(context.containsKey("wakeUpBusy") && (Boolean) context.get("wakeUpBusy")){
            return true;
        }
        try{
            if (context.containsKey("block") && (Boolean) context.get("block")) {
                return true;
            }
            context.put("wakeUpBusy", true);
            long presetID=1;
            if (context.containsKey("presetID")) {
                presetID = (context.get("presetID") instanceof String)? Long.parseLong((String) context.get("presetID")):(Long) context.get("presetID");
            }
            long testPeriod = 0;
            Map<Long, long[]> testDelays = null;
            long coreStart = 0;
            long coreStep = 0;
            if (context.containsKey("testPeriod")) {
                testPeriod = Long.parseLong(context.get("testPeriod")+"")*1000;
            }
            if(testPeriod > 0){
                testDelays = (Map<Long, long[]>) context.get("testDelays");
                coreStart = (Long) context.get("coreStart");
                coreStep = (Long) context.get("coreStep");
            }        
            // Runs only when init or transmit has built a schedule with a positive step.
            if(testPeriod > 0 && coreStep > 0)if(testDelays != null){
                if (!testDelays.isEmpty()) {
                    boolean needAck = true;
                    if(context.containsKey("ackpacket")){
                        needAck = (Boolean) context.get("ackpacket");
                    }
                    else{
                        context.put("ackpacket", needAck);
                        context.put("changed", true);
                    }
                    
                    // One connection serves every due device in this run; a connection failure
                    // jumps to the outer catch.
                    ITCPConnector tcp = connect(context);
                    
                    String name = context.containsKey("broadcastName")? context.get("broadcastName")+":":"";
                    String logContext = name+tcp.getAddress().getHostAddress()+":"+context.get("port");
                    
                    long next;
                    long now = AtomTime.currentTime().getTime();
                    String packet;
                    
                    for(Map.Entry<Long, long[]> e : testDelays.entrySet()){
                        // The comparison is strict, so a device is first tested only after a full
                        // period beyond its initial slot time.
                        if(e.getValue()[0] + testPeriod < now){
                            next = e.getValue()[0];
                            // Finds the latest slot time before now that keeps the device's phase.
                            // Example: [0]=1000, period 600000, now 1500000: next climbs to
                            // 1801000, then drops back to 1201000.
                            while(next < now){
                                next = next + testPeriod;
                            }
                            next = next - testPeriod; 
                            try {
                                IDevice dev = GuardFactory.getInstance().getDevice(e.getKey());
                                // Offline devices are not sent to and keep their old [0], so they
                                // are still due on the next run.
                                if (dev.isOnline()) {
                                    Envelope envelope = new Envelope(presetID, Event.STANDBY.getCode());
                                    envelope.setDeviceID(dev.getId());
                                    try {
                                        // Same port fallback as transmit; a failed lookup leaves
                                        // the envelope's default port.
                                        envelope.setPort(dev.getChannel("UdpPK4Jupiter").getReceiver().getActivePorts(dev.getWatcherId())[0]);
                                    } catch (ChannelNotFoundException | ReceiverNotFoundException ex) {
                                    }
                                    Log.log(logName, logContext).debug("QUEUED: Preparing: " + envelope.toString());
                                    Log.log(logName, logContext).debug("QUEUED: Last sent set to: " + new Date(next));
                                    Log.log(logName, logContext).debug("QUEUED: Next sent set to: " + new Date(next+testPeriod));
                                    packet = envelopeToSurgard(envelope, context);
                                    if (null == packet) {
                                        Log.log(logName, logContext).debug("QUEUED: Skipping blocked or invalid packet with id: " + envelope.getDeviceID());
                                        continue;
                                    }
                                    
                                    Log.log(logName, logContext).debug("QUEUED: Sending packet: " + packet);
                                    tcp.writeString(packet + PACKET_DELIMITER);
                                    
                                    boolean success = true;
                                    if(needAck){
                                        success = tcp.readByte() == PACKET_ACK;
                                        Log.log(logName, logContext).debug(success ? "QUEUED: Packet delivered" : "QUEUED: Packet delivery failed");
                                    }
                                    else{
                                        Log.log(logName, logContext).debug("QUEUED: Packet sent");
                                    }
                                    
                                    // [0] moves forward only after a successful delivery; on a
                                    // failed acknowledgement it stays unchanged, so the device is
                                    // retried on the next wakeUp.
                                    if(success){
                                        e.getValue()[0] = next;
                                    }
                                }
                            }  catch (DeviceNotFoundException | TableNotFoundException | ConvertNotFoundException | SQLException ex) {
                                Log.log(logName, logContext).warn(ex, ex);
                            }
                        }
                    }
                }
            }
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyManagementException ex) {
            Log.log(logName, getHostFromContext(context)).warn("SEND: QUEUED: Sending error");
            Log.log(logName, getHostFromContext(context)).warn(ex, ex);
            Object old = context.remove("connector");
            if (old instanceof TCPConnector) {
                ((TCPConnector) old).close();
            }
        }
        finally {
            // The busy flag is released however the try block ends, so the next wakeUp can run.
            context.put("wakeUpBusy", false);
        }
        return true;
    }
}
