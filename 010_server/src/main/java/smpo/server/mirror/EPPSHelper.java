/*
 * Turns incoming EPPS packets from one remote peer into local device, sensor, object and event
 * state, and builds the reply packet sent back. analize first checks the peer address against the
 * watcher's enabled and disabled lists, then walks every nested frame list. For each list,
 * processMessage resolves the origin watcher and device and runs the activity, object, binary,
 * sensor-status, status and envelope handlers in a fixed order, each reporting whether it consumed
 * anything. Command answers, queued device commands and a default OK result are all appended to
 * one shared reply packet, whose ID is kept in the packetID field.
 */
package smpo.server.mirror;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import ru.solnovex.epps.EPPSPacket;
import ru.solnovex.epps.exceptions.CrcErrorException;
import ru.solnovex.epps.exceptions.EPPSException;
import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.exceptions.WrongPacketSignatureException;
import ru.solnovex.epps.frames.EPPSFrameBinary;
import ru.solnovex.epps.frames.EPPSFrameIndex;
import ru.solnovex.epps.frames.EPPSFrameList;
import ru.solnovex.epps.frames.EPPSFrameMessage;
import ru.solnovex.epps.frames.EPPSFrameObject;
import ru.solnovex.epps.frames.EPPSFrameOrigin;
import ru.solnovex.epps.frames.EPPSFrameParameter;
import ru.solnovex.epps.frames.EPPSFrameReceived;
import ru.solnovex.epps.frames.EPPSFrameSensorsStatus;
import ru.solnovex.epps.frames.EPPSFrameStatus;
import ru.solnovex.epps.frames.EPPSFrameValue;
import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.interfaces.IEPPSFrameOrigin;
import ru.solnovex.epps.interfaces.IEPPSList;
import ru.solnovex.epps.interfaces.IEPPSLogger;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSCommand;
import ru.solnovex.epps.toolbox.EPPSObjectType;
import ru.solnovex.epps.toolbox.EPPSResult;
import ru.solnovex.epps.toolbox.EPPSSensorStatus;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Event;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.LinkStatus;
import smpo.common.enums.Protocol;
import smpo.common.enums.SensorState;
import smpo.common.exceptions.AccessDeniedException;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.CommandDoesNotAcceptedException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.EnvelopeNotFoundException;
import smpo.common.exceptions.FiscalNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.ICondition;
import smpo.common.interfaces.IConditionSource;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.INested;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.Broadcast;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Watcher;
import smpo.server.toolbox.XmlProcessor;

/**
 * One instance is bound to a single peer address, port and protocol, which are stamped on every
 * channel it creates and on every log line it writes.
 */
public class EPPSHelper {
    /**
     * Serves as the import flag for XML objects, as the index of the only section (FLAGEPPS+1 = 1
     * section), and, as FLAGEPPS-1 = -1, as the "no section / no sensor" value in envelopes.
     */
    private static final int FLAGEPPS = 0;
    /**
     * Names both the log4j logger used by log() and the packet dump logger, so both kinds of
     * output land under one name.
     */
    private static final String LOG_NAME = "rc-TcpEPPS";
    /**
     * Holds the ID of the packet most recently passed to analize; makeKostilGreatAgain and
     * handleGetConfigCommand read it later to stamp reply packets.
     */
    private long packetID;
    private final int port;
    private final String address;
    private final String logDesc;
    private final Protocol protocol;
    /**
     * Receives packet dumps from logPacket, which renders a packet through this logger rather than
     * through log().
     */
    private final IEPPSLogger eppsLogger;
    /**
     * logDesc joins address and port as "address:port" and tags every log message, so messages
     * from different peers can be told apart.
     */
    public EPPSHelper(Protocol protocol, String address, int port){
        this.protocol = protocol;
        this.address = address;
        this.port = port;
        this.logDesc = address + ":" + port;
        this.eppsLogger = new EPPSLogger(LOG_NAME, logDesc);
    }
    /**
     * The reply starts empty but carries the incoming packet ID. The permission check runs before
     * any frame is looked at; if the peer address is not enabled it throws EPPSException, so
     * nothing is processed and no reply is built.
     */
    public EPPSPacket analize(EPPSPacket epps) throws EPPSException {
        this.packetID = epps.getPacketId();
        EPPSPacket packet = new EPPSPacket().setPacketId(this.packetID);
        updateWatcherEnableDisableParams(epps);
        analizeRecurse(epps, packet);
        return packet;
    }
    /**
     * A list with no origin frame, or a processMessage that ends in "Packet ignored", surfaces
     * here as FrameNotFoundException and is silently skipped. An EPPSException aborts the whole
     * analysis, and anything else is logged as a warning. In every case except EPPSException, the
     * child frames are still visited.
     */
    private void analizeRecurse(IEPPSList epps, EPPSPacket packet) throws EPPSException {
        try{
            processMessage(epps, packet);
        }catch (FrameNotFoundException e){
            //Ignored;
        }catch (EPPSException ex){
            throw ex;
        }catch (Exception ex){
            log().warn(ex,ex);
        }
        if(!epps.getFrames().isEmpty()){
            // Every child frame is treated as a nested frame list. All levels share the same reply
            // packet, so answers from all depths end up in one response.
            for (Object o : epps.getFrames()) {
                analizeRecurse((IEPPSList)o,packet);
            }
        }
    }
    /**
     * A list counts as an activity message only when it holds no message frame; getMessageFrames
     * signals that case by throwing. The remote nest comes from the value frame and the timestamp
     * from the received frame.
     */
    private boolean processActivity(IEPPSList epps, IDevice dev, IChannel channel) throws SQLException {
        boolean processed = false;
        try{
            EPPSToolbox.getMessageFrames(epps);
        }catch(FrameNotFoundException ex1){
            final UUID remoteNest = getRemoteNest(epps);
            final Timestamp lastActivity = getLastActivity(epps);
            // A valid nest marks the list as processed even without a timestamp. The device update
            // and the anotherActivities entry (nest to last time) happen only when both are
            // present.
            if(remoteNest != null){
                if(lastActivity != null){
                    updateDeviceActivity(dev, remoteNest, channel);
                    ObjectFactory.getInstance().getAnotherActivities().put(remoteNest, lastActivity);
                    log().info("activity message processed");
                }
                processed = true;
            }
        }
        return processed;
    }
    /**
     * Each object frame's XML is imported for the watcher with flag FLAGEPPS. The message frame is
     * looked up afterwards, so a missing message frame keeps the result of the imports.
     */
    private boolean processObject(IEPPSList epps, long watcherID, IDevice dev) throws SQLException, ParserConfigurationException, SAXException, IOException {
        boolean processed = false;
        try{
            for(IEPPSFrame msg : EPPSToolbox.getObjectFrames(epps)){
                XmlProcessor.importStringXml(watcherID, ((EPPSFrameObject)msg).getXml(), FLAGEPPS);
                processed = true;
            }
            final EPPSFrameMessage message = EPPSToolbox.getMessageFrame(epps);
            makeXmlConfigMessage(dev, message);
        }catch(FrameNotFoundException e){}
        return processed;
    }
    /**
     * Returns true whenever a binary frame exists, even if ObjectFactory.update yields null and
     * nothing is dispatched. Returns false only when there is no binary frame or when a watcher or
     * access failure is logged.
     */
    private boolean processBinary(IEPPSList epps, Long watcherID, IDevice dev, UUID remoteNest) throws SQLException, ReceiverNotFoundException {
        boolean processed = false;
        try{
            final EPPSFrameBinary msg = EPPSToolbox.getBinaryFrame(epps);
            final List<Object> dataCollection = new ArrayList<>();
            final Object updateData = ObjectFactory.getInstance().update(remoteNest, msg, watcherID, null);
            if (updateData != null){
                EPPSToolbox.addDataToCollection(dataCollection,updateData);
                // Pending requests stored for this remote nest are re-applied before the received
                // data is dispatched, so objects they depend on are in the cache first.
                deleteRequestsFromFactory(watcherID, remoteNest);
                for(Object data : dataCollection){
                    log().debug("Updating object, type: " + msg.getDataType() + " " + data.toString());
                    // CONDITION and COMMAND re-create their own object from the raw frame data
                    // instead of using the collected item; the other types use the item itself.
                    switch (msg.getDataType()){
                        case ENVELOPE:
                            handleBinaryEnvelope(dev, (IEnvelope)data);
                            break;
                        case CONDITION:
                            handleBinaryCondition(dev, remoteNest, watcherID, msg);
                            break;
                        case DEVICE:
                            handleBinaryDevice((IDevice)data, watcherID);
                            break;
                        case COMMAND:
                            handleBinaryCommand(remoteNest, watcherID, msg);
                            break;
                        default:
                            handleBinaryDefault(data);
                            break;
                    }
                }
            }
            processed =  true;
        }catch(FrameNotFoundException e){}
        catch(WatcherNotFoundException | AccessDeniedException ex){
            log().warn(ex,ex);
        }
        return processed;
    }
    /**
     * A null device ends the method with false. A missing sensor-status frame also returns false,
     * and so does any other exception, which is logged as an error.
     */
    private boolean processSensorsStatus(IEPPSList epps, int groupNumber, IDevice device) throws SQLException {
        if (device == null){
            return false;
        }
        boolean processed = false;
        try{
            final EPPSFrameSensorsStatus msg = EPPSToolbox.getSensorStatusFrame(epps);
            for (final Map.Entry<Integer, EPPSSensorStatus> entry: msg.getStatus().entrySet()) {
                final EPPSSensorStatus value = entry.getValue();
                // UNUSED and NORMA entries are skipped, so only sensors reported in some other
                // state change here.
                if(value != EPPSSensorStatus.UNUSED
                        && value != EPPSSensorStatus.NORMA){
                    // The state name is the text after "=" in the entry's string form; for
                    // example, an entry printed as "3=ALERT" gives SensorState.ALERT. A name with
                    // no matching SensorState constant throws IllegalArgumentException, which ends
                    // the loop through the outer catch.
                    final SensorState state = SensorState.valueOf(entry.toString().split("=")[1]);
                    try {
                        ISensor s = device.getSensorByIndex(entry.getKey());
                        // A group number of 0 or less applies the state to the indexed sensor in
                        // any section; a positive group restricts it to sensors of that section.
                        // Indices with no sensor are skipped.
                        if(groupNumber <= 0 || (groupNumber > 0 && s.getSectionIndex() == groupNumber)) {
                            s.setState(state);
                        }
                    }catch (SensorNotFoundException e){}
                }
            }
            log().debug("Status for sensors " + device.getNumber() + ": " + msg.toString());
            ((Device)device).updateCondition();
            broadcastNotForMyself(device.getCondition());
            for(long id : device.getObjects()){
                final IGuardObject o = GuardFactory.getInstance().getObject(id);
                ((GuardObject)o).calcCondition(null);
            }
            processed = true;
        }
        catch(FrameNotFoundException e){}catch (Exception ex){
                log().error(ex,ex);
            }
        return processed;
    }
    /**
     * The status frame carries alarm, fault and guard status together. A positive group number
     * updates only that section and its sensors; otherwise the whole device is updated.
     */
    private boolean processStatus(IEPPSList epps, int groupNumber, IDevice device) throws SQLException, SectionNotFoundException {
        if (device == null) {
            return false;
        }
        boolean processed = false;
        try {
            final EPPSFrameStatus msg = EPPSToolbox.getStatusFrame(epps);
            final AlarmStatus alarmStatus = EPPSToolbox.readAlarmStatusFromPacket(msg);
            final FaultStatus faultStatus = EPPSToolbox.readFaultStatusFromPacket(msg);
            final GuardStatus guardStatus = EPPSToolbox.readGuardStatusFromPacket(msg);
            if (groupNumber > 0) {
                // An unknown group index throws SectionNotFoundException out of processMessage.
                // That skips the envelope handler and the reply for this list, and the error is
                // logged by analizeRecurse.
                final ISection section = device.getSectionByIndex(groupNumber);
                calcSectionStatuses(section, alarmStatus, faultStatus, guardStatus);
                log().debug("Status for section " + section.getIndex() + ": " + msg.toString());
            } else {
                updateSingleSectionDevice(device, alarmStatus, faultStatus, guardStatus);
                calcDeviceStatuses(device, alarmStatus, faultStatus, guardStatus);
                log().debug("Status for device " + device.getNumber() + ": " + msg.toString());
            }
            addDeviceToGuardFactory(device);
            ((Device) device).update();
            broadcastNotForMyself(device.getCondition());
            if (!device.getObjects().isEmpty()) {
                // Guard objects never receive NonApplicable; it is turned into NotAlarm for them,
                // while the device and sections keep the value as sent.
                final AlarmStatus status = alarmStatus == AlarmStatus.NonApplicable ? AlarmStatus.NotAlarm : alarmStatus;
                calcObjectStatuses(device, status, faultStatus, guardStatus, groupNumber);
                log().debug("Status for objects: " + msg.toString());
            }
            processed = true;
        } catch (FrameNotFoundException e) {
        }
        return processed;
    }
    /**
     * A command message is answered through processCommand and builds no envelope. Any other
     * message becomes an Envelope stamped with the EPPS channel type, this helper's protocol and
     * port, and the message time.
     */
    private boolean processEnvelope(IEPPSList epps, EPPSPacket packet, IEPPSFrameOrigin originFrame, IWatcher w, IDevice dev, String info0) throws SQLException, EPPSException, TableNotFoundException, WatcherNotFoundException {
        boolean processed = false;
        try{
            final EPPSFrameMessage msg = EPPSToolbox.getMessageFrame(epps);
            if(EPPSToolbox.isCommand(msg)){
                return processCommand(epps, packet, originFrame.getOriginId(), msg, w);
            }
            // The message time is read as local time in the watcher's time zone and converted to
            // UTC. TimeZone.getTimeZone falls back to GMT for an unknown zone ID.
            final TimeZone tz = TimeZone.getTimeZone(w.getTimeZone());
            final long presetID = EPPSToolbox.getPresetID();
            final IEnvelope env = new Envelope();
            env.setChannelType(ChannelType.EPPS);
            env.setProtocol(protocol);
            env.setPort(port);
            env.setTime(AtomTime.toUTC(tz, new Timestamp(msg.getTime().getTime())));
            addDeviceInfoToEnvelope(env, dev, originFrame);
            addFramesInfoToEnvelope(env, epps, originFrame, info0);

            // Without a group but with a sensor point, the event is put in section 1. For example,
            // section -1 with sensor 4 becomes section 1, sensor 4.
            if(env.getSection() == -1 && env.getSensor() > 0){
                env.setSection(1);
            }
            // The message counts as processed once its envelope is built, even if code conversion
            // fails below.
            processed = true;
            try{
                ((Envelope)env).updateCode(presetID, msg.getCode());
                // This check runs after updateCode, because the type that triggers it (4) is only
                // known once the code has been converted.
                if(env.getSection() == -1 && env.getType() == 4){
                    env.setSection(1);
                }
                // STANDBY events are not dispatched. Instead, they clear a Fault status on the
                // device, so a heartbeat from the device ends a fault state.
                if(env.getCode() != Event.STANDBY.getCode()) {
                    final List<IEnvelope> envelopes = makeEnvelopesForHandleList(env, dev);
                    handleEnvelopes(envelopes);
                    logReceivedEnvelope(env, w.getId(), originFrame);
                }else if(dev != null && dev.getFaultStatus() == FaultStatus.Fault){
                    dev.setFaultStatus(FaultStatus.NotFault);
                }
            }catch (ConvertNotFoundException ex){
                log().error(ex, ex);
                handleConvertNotFoundException(env, msg, presetID);
            }
        }catch(FrameNotFoundException e){}
        return processed;
    }
    /**
     * Only synchronize, get-index and get-config add to the reply. Any other command still returns
     * true and so gets the default OK result later. Frame and watcher errors propagate to
     * processMessage.
     */
    private boolean processCommand(IEPPSList epps, EPPSPacket packet, long originID, EPPSFrameMessage msg, IWatcher w) throws SQLException, EPPSException, FrameNotFoundException, WatcherNotFoundException {
        final EPPSCommand cmd = EPPSToolbox.getCommand(msg);
        log().debug("<<< Received command packet " + cmd.name());
        switch (cmd){
            case CMD_SYNCHRONIZE: handleSynchonizeCommand(epps, w, packet, msg);break;
            case CMD_GET_INDEX:	handleIndexCommand(epps, w, packet, msg);break;
            case CMD_GET_CONFIG: handleGetConfigCommand(epps, w.getId(), packet, msg, originID);break;
        }
        return true;
    }
    /**
     * An origin frame is required; without one, FrameNotFoundException ends processing of this
     * list silently. The watcher is looked up by origin ID, and the channel built from watcher,
     * device ID and preset is used for both device lookup and channel attachment.
     */
    private void processMessage(IEPPSList epps, EPPSPacket packet) throws SQLException, ReceiverNotFoundException, FrameNotFoundException, SectionNotFoundException, ObjectNotFoundException, ParserConfigurationException, SAXException, IOException, TableNotFoundException, OutOfBufferException, WrongPacketSignatureException, CrcErrorException, FiscalNotFoundException, EnvelopeNotFoundException, EPPSException, WatcherNotFoundException {
        final IEPPSFrameOrigin adr = EPPSToolbox.getOriginFrame(epps);
        final IWatcher w = GuardFactory.getInstance().getWatcher(adr.getOriginId());
        String info0 = "";
        final String deviceID = adr.getDeviceId();
        final long watcherID = w.getId();
        final int groupNumber = adr.getGroupNumber();
        boolean processed = false;
        final IChannel channel = createEppsChannel(watcherID, deviceID, EPPSToolbox.getPresetID());
        IDevice dev = updateDeviceData(w, channel, deviceID, info0);
        // When the resolved device has a different number than the frame's device ID, for example
        // a match by remark, the frame's ID is kept in info0 to be quoted in the envelope info.
        if(dev != null && !deviceID.equals(dev.getNumber())){
            info0 = deviceID;
        }
        // Each call is placed before "|| processed", so every handler runs even after an earlier
        // one returned true.
        processed = processActivity(epps, dev, channel) || processed;
        processed = processObject(epps, watcherID, dev) || processed;
        processed = processBinary(epps, watcherID, dev, getRemoteNest(adr)) || processed;
        processed = processSensorsStatus(epps, groupNumber, dev) || processed;
        processed = processStatus(epps, groupNumber, dev) || processed;
        processed = processEnvelope(epps, packet, adr, w, dev, info0) || processed;
        // Commands queued on the device are sent back in this reply, so a device only receives
        // commands when it sends something.
        addDeviceCommands(dev, packet);
        // Runs last, after every handler had the chance to add its own result frame to the reply.
        makeKostilGreatAgain(packet, processed);
    }
    /**
     * Builds the frame list for one outgoing command: optional parameter frames, then a message
     * frame with the current time and the command's code, then the user ID if there is a user.
     */
    private EPPSFrameList createCommand(CommandDescriptor cmd) throws CommandDoesNotAcceptedException {
        final EPPSFrameList packet = new EPPSFrameList();
        // A descriptor without a parameter gives an empty Optional.
        final Optional<Object> optional = Optional.ofNullable(cmd.getParameter());
        switch (cmd.getCommand()){
            case Check:
                break;
            case Arm:
            case Disarm:
            case GetConfig:
            // The parameter is turned into text and parsed as the group number; for example,
            // Integer 2 gives group 2. A non-numeric parameter throws NumberFormatException.
            case GetCondition: optional.ifPresent(parameter -> packet.append(new EPPSFrameOrigin().setGroupNumber(Integer.parseInt(parameter + ""))));
                break;
            case GetEvents: optional.ifPresent(parameter -> packet.append(new EPPSFrameValue().setValue(parameter + "")));
                break;
            default: throw new CommandDoesNotAcceptedException(cmd.toString());
        }
        packet.append(EPPSToolbox.makeMessageFrame(AtomTime.currentTime().getTime(),EPPSToolbox.findCodeByCommand(cmd.getCommand())));
        // The user ID goes into the origin frame already added for the group number, or into a new
        // origin frame, so the list never carries two origin frames.
        if (cmd.getUser() != null){
            EPPSFrameOrigin o;
            try{
                o = EPPSToolbox.getOriginFrame(packet);
            }catch (FrameNotFoundException ex){
                o = new EPPSFrameOrigin();
                packet.append(o);
            }
            o.setUserId(((IEPPSObject) cmd.getUser()).ident());
        }
        return packet;
    }
    private List<EPPSPacket> preparePackets(EPPSObjectType type, Timestamp start, long watcherID, long packetID, long messageID, long originID) throws Exception {
        // Defaults to 64 KiB. The first broadcast whose transmitter is named TcpEPPS overrides it
        // with its "blockSize" context value, and that value must parse as an int.
        int blockSize = 64*1024;
        for(Broadcast b : BroadcastFactory.getInstance().getBroadcasts()){
            if("TcpEPPS".equals(b.getTransmitter().getName())){
                blockSize = Integer.parseInt(b.getContextValue("blockSize")+"");
                break;
            }
        }
        final List<EPPSPacket> packets = new ArrayList<>();
        Timestamp fStart = start;
        final long limit = EPPSToolbox.getDepthLimit();
        // The start is clamped to the depth limit. For example, with a limit of 86,400,000 ms and
        // a start two days back, the search begins exactly one day before now. A limit of 0 or
        // less disables the clamp.
        if(limit > 0 && (AtomTime.currentTime().getTime() - fStart.getTime()) > limit){
            fStart = new Timestamp(AtomTime.currentTime().getTime() - limit);
        }
        List<IEPPSObject> list = ObjectFactory.getInstance().searchDirect(type, fStart, watcherID);
        // Both times are formatted in the JVM's default time zone.
        log().debug("Records " + type + " from " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fStart) + " to " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(AtomTime.currentTime()));
        EPPSBuffer p = new EPPSBuffer();
        for(Object one : list){
            log().debug("Pack " + one.toString());
            p.append(((IEPPSObject)one).pack(null).getBuffer());
            // The size is checked after each append, so a block can exceed blockSize. For example,
            // with 65,536 bytes and objects of 40,000 bytes each, the first flush holds two
            // objects, 80,000 bytes.
            if(p.getBuffer().length >= blockSize){
                final EPPSPacket packet = new EPPSPacket().setPacketId(packetID)
                        .append(EPPSToolbox.makeBinaryFrame("", type, p.createMarked().getBuffer()))
                        .append(EPPSToolbox.makeResultFrame(messageID, EPPSResult.TODO))
                        .append(EPPSToolbox.makeOriginFrame(originID));
                logPacket(packet);
                packets.add(packet);
                p = new EPPSBuffer();
            }
        }
        // Whatever remains after the loop goes into a final packet with an OK result. An empty
        // list produces no packets at all.
        if((p.getBuffer().length) > 0){
            final EPPSPacket packet = new EPPSPacket().setPacketId(packetID)
                    .append(EPPSToolbox.makeBinaryFrame("", type, p.createMarked().getBuffer()))
                    .append(EPPSToolbox.makeOKResultFrame(messageID))
                    .append(EPPSToolbox.makeOriginFrame(originID));
            logPacket(packet);
            packets.add(packet);
        }
        return packets;
    }
    /**
     * A null device is ignored. A device without a TcpEPPS channel gets the given channel, is
     * persisted and registered before its host and last packet time are refreshed and the device
     * is broadcast.
     */
    private void updateDeviceActivity(IDevice dev, UUID remoteNest, IChannel channel) throws SQLException {
        if(dev != null){
            try{
                dev.getChannel("TcpEPPS");
            }catch (ChannelNotFoundException ex1){
                dev.addChannel(channel);
                ((Device)dev).update();
                addDeviceToGuardFactory(dev);
            }
            dev.setHost(remoteNest);
            ((Device)dev).rawUpdateLastPacketTime("TcpEPPS", AtomTime.currentTime());
            broadcastNotForMyself(dev);
        }
    }
    /**
     * Only message code 4 on a known device produces an event: a raw UNKNOWN_MESSAGE envelope with
     * a fixed text, addressed to the device's host nest, or to its own nest when no host is set.
     */
    private void makeXmlConfigMessage(IDevice dev, EPPSFrameMessage message) throws SQLException {
        if(message.getCode() == 4 && dev != null){
            final IEnvelope env = new Envelope();
            env.setDeviceID(dev.getId());
            env.setNest(dev.getHost() == null ? dev.getNest() : dev.getHost());
            env.setRaw(true);
            env.setSourceMessage("Получена xml конфигурация");
            env.setCode(Event.UNKNOWN_MESSAGE.getCode());
            EventFactory.getInstance().handle((Envelope)env);
        }
    }
    /**
     * An envelope naming a device (ID other than -1) refreshes that device's host and last packet
     * time, except for channel-fail and link-fail events. Types 2 and 11 also refresh the last
     * alarm time.
     */
    private void handleBinaryEnvelope(IDevice device, IEnvelope data) throws SQLException {
        try{
            if(data.getDeviceID() != -1){
                device = GuardFactory.getInstance().getDevice(data.getDeviceID());
                if(data.getCode() != Event.CHANNEL_FAIL.getCode() && data.getCode() != Event.DEVICE_LINK_FAIL.getCode()) {
                    device.setHost(data.getNest());
                    ((Device)device).rawUpdateLastPacketTime("TcpEPPS", AtomTime.currentTime());
                    if(data.getType() == 2 || data.getType() == 11){
                        ((Device)device).updateLastAlarmTime(AtomTime.currentTime());
                    }
                }
            }
        }catch(Exception ex){log().warn(ex,ex);}
        // Lookup or update failures are only logged; the envelope is handed to EventFactory in
        // every case.
        EventFactory.getInstance().handle(data);
    }

    /**
     * The condition object is rebuilt from the raw frame bytes. apply and rawUpdateCondition
     * return its source, whose condition is broadcast.
     */
    private void handleBinaryCondition(IDevice dev, UUID remoteNest, Long watcherID, EPPSFrameBinary msg) throws SQLException {
        final ICondition tmp = (ICondition)ObjectFactory.getInstance().create(remoteNest, EPPSObjectType.CONDITION, watcherID, null, new EPPSBuffer(msg.getData()));
        if (tmp != null) {
            tmp.apply();
            final IConditionSource p = tmp.rawUpdateCondition();
            if (p != null) {
                // When the source is a device, it also gets the condition's nest as host and a
                // fresh last packet time. Failures there are logged and do not stop the broadcast.
                if (p instanceof IDevice) {
                    try {
                        dev = (IDevice) p;
                        dev.setHost(tmp.getNest());
                        ((Device)dev).rawUpdateLastPacketTime("TcpEPPS", AtomTime.currentTime());
                    }catch(Exception ex){log().warn(ex,ex);}
                }
                BroadcastFactory.getInstance().broadcast(p.getCondition());
                log().debug("Condition applied: " + tmp);
            }else{
                log().warn("Condition source unknown: " + msg);
            }
        }
        else {
            log().warn("Condition object unknown: " + msg);
        }
    }
    /**
     * A device arriving with a PK4 channel that is already bound to a cached device with another
     * ident is treated as a duplicate. The cached device is removed instead only when it is in
     * engineer mode.
     */
    private void handleBinaryDevice(IDevice data, Long watcherID) throws SQLException, AccessDeniedException, ReceiverNotFoundException {
        boolean duplicated = false;
        try{
            final IChannel pk4 = data.getChannel(ChannelType.PK4);
            final IDevice cachedDevice = GuardFactory.getInstance().getDevice(pk4);
            final String ident = ((IEPPSObject) data).ident();
            if(cachedDevice != null && !((IEPPSObject) cachedDevice).ident().equals(ident)){
                if(cachedDevice.isEngineerMode()){
                    log().info("Удаление прибора : " + cachedDevice.toString());
                    GuardFactory.getInstance().rawRemoveDevice(cachedDevice);
                }else{
                    duplicated = true;
                    log().warn("Дублируются приборы: " + pk4.getKeyIdent() + ", Пришел " + ident);
                }
            }
        }catch(ChannelNotFoundException ex) {
        }catch(DeviceNotFoundException ex){
        }catch (ReceiverNotFoundException ex){
        }catch(SQLException ex){
            log().warn(ex,ex);
        }
        // A duplicate still gets persisted, cached and broadcast below, but no TcpEPPS channel is
        // added to it.
        if (!duplicated){
            try{
                data.getChannel("TcpEPPS");
            }catch (ChannelNotFoundException ex1){
                data.rawUpdate();
                // The preset ID comes from the receiver.TcpEPPS.presetID setting, with the default
                // from SettingsDefaults.
                data.addChannel(createEppsChannel(watcherID, data.getNumber(), Settings.getInstance().get("receiver.TcpEPPS.presetID", SettingsDefaults.RECEIVER_EPPS_PRESET_ID)));
            }
        }
        data.rawUpdate();
        ObjectFactory.getInstance().addToCache(data);
        BroadcastFactory.getInstance().broadcast(data);
    }
    /**
     * The command is queued on its target device only when the target is a device; other targets
     * and failed decodes are dropped. addDeviceCommands drains the queue when a message for that
     * device is processed.
     */
    private void handleBinaryCommand(UUID remoteNest, Long watcherID, EPPSFrameBinary msg) {
        final CommandDescriptor tmp = (CommandDescriptor)ObjectFactory.getInstance().create(remoteNest, msg.getDataType(), watcherID, null, new EPPSBuffer(msg.getData()));
        if (tmp != null) {
            if(tmp.getTarget() != null && (tmp.getTarget() instanceof IDevice)){
                log().debug("Command received: " + tmp);
                ((IDevice)tmp.getTarget()).addCommand(tmp);
            }
        }
    }
    /**
     * Nested objects are saved with rawUpdate, everything else with update, as IDBObject. A
     * SQLException is logged and skips caching and broadcasting.
     */
    private void handleBinaryDefault(Object data) throws AccessDeniedException {
        try{
            if(data instanceof INested){
                ((INested)data).rawUpdate();
            }else{
                ((IDBObject)data).update();
            }
            log().info("data updated " + data.toString());
            ObjectFactory.getInstance().addToCache(data);
            BroadcastFactory.getInstance().broadcast(data);
        }catch(SQLException ex){
            log().warn(ex,ex);
        }
    }
    /**
     * The section takes the three statuses as given. Each sensor state follows a fixed precedence:
     * Alarm gives ALERT; otherwise Fault gives FAULT; otherwise NotGuard gives UNLOCK (except for
     * special-type sensors) and Guard gives NORMA. Any other guard status leaves the sensor as it
     * is.
     */
    private void calcSectionStatuses(ISection section, AlarmStatus alarmStatus, FaultStatus faultStatus, GuardStatus guardStatus) {
        section.setAlarmStatus(alarmStatus);
        section.setFaultStatus(faultStatus);
        section.setGuardStatus(guardStatus);
        section.getSensors().forEach(sensor -> {
            if(alarmStatus == AlarmStatus.Alarm){
                sensor.setState(SensorState.ALERT);
            }if(alarmStatus != AlarmStatus.Alarm && faultStatus == FaultStatus.Fault){
                sensor.setState(SensorState.FAULT);
            }if(alarmStatus != AlarmStatus.Alarm && faultStatus != FaultStatus.Fault){
                if(guardStatus == GuardStatus.NotGuard && !sensor.isSpecialTypeSensor()){
                    sensor.setState(SensorState.UNLOCK);
                }if(guardStatus == GuardStatus.Guard){
                    sensor.setState(SensorState.NORMA);
                }
            }
        });
    }
    private void calcDeviceStatuses(IDevice device, AlarmStatus alarmStatus, FaultStatus faultStatus, GuardStatus guardStatus){
        device.setAlarmStatus(alarmStatus);
        device.setFaultStatus(faultStatus);
        device.setGuardStatus(guardStatus);
        // Without an alarm, all auxiliary alarm flags (box opened, cold, external, hot, reserved
        // power) are cleared. An Alarm leaves them as they were.
        if(alarmStatus == AlarmStatus.NotAlarm || alarmStatus == AlarmStatus.NonApplicable){
            device.setBoxOpened(false);
            device.setCold(false);
            device.setExtAlarm(false);
            device.setHot(false);
            device.setReservedPowerAlarm(false);
        }if(faultStatus == FaultStatus.Fault){
            device.setFault(true);
        }else if(faultStatus == FaultStatus.NotFault || faultStatus == FaultStatus.NonApplicable){
            device.setFault(false);
        }
        if(guardStatus == GuardStatus.Guard){
            device.getSensors().forEach(sensor -> {
                // Arming resets to NORMA only sensors that are active and carry no alarm or fault
                // status of their own, so excluded, blocked, test, alarm and fault sensors keep
                // their state.
                if (!sensor.isExcluded() && !sensor.isBlocked() && !sensor.isTest() && !sensor.isStatusAlarm() && !sensor.isStatusFault()) {
                    if(sensor.getState() != SensorState.NORMA){
                        sensor.setState(SensorState.NORMA);
                    }
                }
            });
        }else if(guardStatus == GuardStatus.NotGuard){
            device.getSensors().forEach(sensor -> {
                // Disarming unlocks sensors even if they are in alarm, but not special-type,
                // excluded, blocked, test or faulty ones.
                if(!sensor.isSpecialTypeSensor() && !sensor.isExcluded() && !sensor.isBlocked() && !sensor.isTest() && !sensor.isStatusFault()) {
                    sensor.setState(SensorState.UNLOCK);
                }
            });
        }
    }
    private void calcObjectStatuses(IDevice device, AlarmStatus alarmStatus, FaultStatus faultStatus, GuardStatus guardStatus, long groupNumber){
        device.getSections().forEach(section -> {
            // Group 0 updates the objects of all sections, a positive group only the object of
            // that section, and a negative group none.
            if(groupNumber >= 0 && (section.getIndex() == groupNumber || groupNumber == 0)) {
                try{
                    // Sections whose object is not found are skipped silently. After the statuses
                    // are set, the object recalculates its condition and is stored back in
                    // GuardFactory.
                    final GuardObject tempGobj = (GuardObject) GuardFactory.getInstance().getObject(section.getObjectID());
                    GuardFactory.getInstance().getObject(tempGobj.getId()).setAlarmStatus(alarmStatus);
                    GuardFactory.getInstance().getObject(tempGobj.getId()).setFaultStatus(faultStatus);
                    GuardFactory.getInstance().getObject(tempGobj.getId()).setGuardStatus(guardStatus);
                    ((GuardObject) GuardFactory.getInstance().getObject(tempGobj.getId())).updateCondition();
                    tempGobj.calcCondition(null);
                    GuardFactory.getInstance().addObject(tempGobj);
                } catch (ObjectNotFoundException ex) {
                } catch (SQLException ex) {
                    log().error(ex, ex);
                }
            }
        });
    }
    private void updateSingleSectionDevice(IDevice device, AlarmStatus alarmStatus, FaultStatus faultStatus, GuardStatus guardStatus){
        // Applies only to devices with exactly one section (FLAGEPPS+1 = 1), which then mirrors
        // the device status at section index FLAGEPPS, 0.
        if (device.getSections().size() == FLAGEPPS+1) {
            final ISection sec = device.getSections().get(FLAGEPPS);
            sec.setAlarmStatus(alarmStatus);
            sec.setFaultStatus(faultStatus);
            sec.setGuardStatus(guardStatus);
        }
    }
    /**
     * Returns the instance GuardFactory keeps; updateDeviceData continues with that instance
     * rather than with the one passed in.
     */
    private IDevice addDeviceToGuardFactory(IDevice dev){
        return GuardFactory.getInstance().addDevice(dev);
    }
    /**
     * The request office is locked so requests for the nest are not changed while they are
     * applied. Applied requests are gathered first and removed afterwards, because removing them
     * during the loop would break the iteration.
     */
    private void deleteRequestsFromFactory(Long watcherID, UUID remoteNest) throws SQLException, AccessDeniedException {
        synchronized (ObjectFactory.getInstance().getRequestOffice()) {
            final List<IEPPSObject> requests = ObjectFactory.getInstance().getRequests(remoteNest);
            if (requests == null) {
                return;
            }
            final Set<IEPPSObject> toDelete = new HashSet();
            for (IEPPSObject o : requests) {
                if (o.apply(remoteNest, watcherID, null)) {
                    toDelete.add(o);
                    ObjectFactory.getInstance().addToCache(o);
                }
            }
            for (IEPPSObject o : toDelete) {
                requests.remove(o);
            }
        }
    }
    /**
     * A null device leaves the envelope without device data. Otherwise the section and sensor come
     * from the origin frame, with -1 (FLAGEPPS-1) when the frame gives 0 or less.
     */
    private void addDeviceInfoToEnvelope(IEnvelope env, IDevice dev, IEPPSFrameOrigin originFrame){
        if(dev == null){
            return;
        }
        final int groupNumber = originFrame.getGroupNumber();
        env.setDeviceID(dev.getId());
        env.setNest(dev.getHost() == null ? dev.getNest() : dev.getHost());
        env.setSection(groupNumber > 0 ? groupNumber : FLAGEPPS - 1);
        env.setSensor(originFrame.getPointNumber() > 0 ? originFrame.getPointNumber() : FLAGEPPS - 1);
        try {
            // The user ID is turned into text for the lookup, so a missing user ID is looked up as
            // "null". A failed lookup is logged, and the responsible stays unset.
            final IResponsible usr = GuardFactory.getInstance().getResponsible(dev.getResponsibleID(originFrame.getUserId() + ""));
            env.setResponsibleID(usr.getId());
        }catch (Exception ex) {
            log().error(ex, ex);
        }
        final Set<Long> objects = dev.getObjects();
        if(!objects.isEmpty()){
            dev.getSections().forEach(sections->{
                sections.getSensors();
            });
            // One object on the device is used directly. With several objects, the object comes
            // from the section named by the group number, and an unknown section is logged and
            // leaves the object unset.
            if (objects.size() == 1){
                env.setObjectID(objects.iterator().next());
            }
            else if (objects.size() > 1){
                try{
                    env.setObjectID(dev.getSectionByIndex(groupNumber).getObjectID());
                }catch (SectionNotFoundException ex){
                    log().error(ex, ex);
                }
            }
        }
    }
    /**
     * Every frame read here is optional: the source text, and the info from the value frame or,
     * failing that, the origin's user ID. The receive time falls back to the current time when the
     * frame is missing.
     */
    private void addFramesInfoToEnvelope(IEnvelope env, IEPPSList epps, IEPPSFrameOrigin originFrame, String info0){
        try{
            env.setSourceMessage(EPPSToolbox.getSourceFrame(epps).getSource());
        }catch (FrameNotFoundException e){}
        try{
            env.setInfo(EPPSToolbox.getValueFrame(epps).getValue());
        }catch (FrameNotFoundException ignored){
            try {
                if (originFrame.getUserId() != null) {
                    // When the device was matched under another number, info quotes that number
                    // after a fixed phrase. Otherwise, the raw user ID is shown only when no
                    // responsible was resolved (ID -1).
                    if (!info0.isEmpty()) {
                        env.setInfo(" по пультовому номеру " + info0);
                    } else if (env.getResponsibleID() == -1) {
                        env.setInfo(originFrame.getUserId());
                    }
                }
            }catch (Exception ex) {
                log().error(ex, ex);
            }
        }
        try{
            env.setReceiveTime(new Timestamp(EPPSToolbox.getReceivedFrame(epps).getReceived().getTime()));
        }catch (FrameNotFoundException ignored){
            env.setReceiveTime(AtomTime.currentTime());
        }
    }
    /**
     * When the envelope's section exists, it takes that section's object and stays a single event.
     * When the lookup fails, one clone is made per device object; for example, objects 7 and 9
     * give two envelopes with object IDs 7 and 9.
     */
    private List<IEnvelope> makeEnvelopesForHandleList(IEnvelope env, IDevice dev) {
        final List<IEnvelope> envelopes = new ArrayList<>();
        if(dev != null) {
            try {
                final ISection sc = dev.getSectionByIndex(env.getSection());
                env.setObjectID(sc.getObjectID());
            } catch (SectionNotFoundException ex) {
                for (long id : dev.getObjects()) {
                    final Envelope ec = ((Envelope) env).clone();
                    ec.setObjectID(id);
                    envelopes.add(ec);
                }
            }
        }
        // A null device, or a device with no objects and no matching section, falls back to the
        // original envelope alone, so at least one event is always returned.
        if(envelopes.isEmpty()){
            envelopes.add(env);
        }
        return  envelopes;
    }

    /**
     * Envelopes are handled in list order; a SQLException stops the remaining ones.
     */
    private void handleEnvelopes(List<IEnvelope> envelopes) throws SQLException {
        for (IEnvelope envelope: envelopes) {
            EventFactory.getInstance().handle(envelope);
        }
    }
    private void logReceivedEnvelope(IEnvelope env, long watcherID, IEPPSFrameOrigin originFrame){
        log().debug(
                "Message from " + watcherID + ":" + originFrame.getDeviceId() +
                        ", tail=" + env.getSensor() + ", section=" + env.getSection() + ", ext=" + env.getExt() +
                        ", id=" + env.getId() + ", type=" + env.getType() + ", code=" + env.getCode());
    }
    /**
     * A message whose code has no conversion is treated as a reply to a command. It is recorded as
     * UNKNOWN_MESSAGE, with a source text naming the command. If the message is not a command
     * either, the failure is logged and the message dropped.
     */
    private void handleConvertNotFoundException(IEnvelope env, EPPSFrameMessage msg, long presetID){
        try{
            final EPPSCommand cmd = EPPSToolbox.getCommand(msg);
            ((Envelope)env).updateCode(presetID, Event.UNKNOWN_MESSAGE.getCode());
            env.setSourceMessage("РЕЗУЛЬТАТ ОБРАБОТКИ КОМАНДЫ [" + cmd.name() + "]");
            EventFactory.getInstance().handle((Envelope)env);
            log().debug("Received response for command " + cmd);
        }catch(Exception ex){
            log().warn("Message frame ignored: " + ex,ex);
        }
    }
    /**
     * The watcher may be swapped for another one that already owns the peer's UUID, and the
     * handshake reply then reports that watcher's ID.
     */
    private void handleSynchonizeCommand(IEPPSList epps, IWatcher w, EPPSPacket packet, EPPSFrameMessage msg) throws SQLException, EPPSException {
        w = updateWatcherFromValue(epps, w);
        fillSynchronizePacket(packet, w, msg);
        log().debug("HANDSHAKE START");
        logCommandResult(packet, EPPSCommand.CMD_SYNCHRONIZE);
    }
    /**
     * eppsEnabled and eppsDisabled are comma-separated address lists, and blank entries are
     * dropped. An address not in the enabled list is added to the disabled list, which is saved,
     * and the packet is refused. An address that is enabled again is removed from the disabled
     * list.
     */
    private void updateWatcherEnableDisableParams(IEPPSList epps) throws EPPSException {
        try{
            final IWatcher w = GuardFactory.getInstance().getWatcher(EPPSToolbox.getOriginFrame(epps).getOriginId());
            List<String> enabled = Arrays.asList(((String) w.getParam("eppsEnabled")).split(",")).stream().filter(addr -> !addr.trim().isEmpty()).collect(Collectors.toList());
            List<String> disabled = Arrays.asList(((String) w.getParam("eppsDisabled")).split(",")).stream().filter(addr -> !addr.trim().isEmpty()).collect(Collectors.toList());
            if(!enabled.contains(this.address)){
                if(!disabled.contains(this.address)){
                    disabled.add(this.address);
                    w.setParam("eppsDisabled", Toolbox.joinObjects(disabled));
                    ((Watcher)w).update();
                }
                throw new EPPSException("Соединение ЕППС не разрешено с адреса " + this.address);
            }
            if(disabled.contains(this.address)){
                disabled.remove(this.address);
                w.setParam("eppsDisabled", Toolbox.joinObjects(disabled));
                ((Watcher)w).update();
                log().debug("Соединение ЕППС разрешено с адреса " + this.address);
            }
        }catch (EPPSException ex){
            throw ex;
        }catch (Exception ex){
            log().error(ex, ex);
        }
    }
    /**
     * A valid UUID in the value frame selects the watcher that already carries it. If none does,
     * the current watcher takes that UUID and is saved. Without a value frame, the watcher is
     * returned unchanged; a malformed UUID throws IllegalArgumentException.
     */
    private IWatcher updateWatcherFromValue(IEPPSList epps, IWatcher w) throws SQLException {
        try{
            final UUID uuid = UUID.fromString(EPPSToolbox.getValueFrame(epps).getValue());
            IWatcher found = GuardFactory.getInstance().getWatcherList().stream().filter(watcher -> {return watcher.getUuid().equals(uuid);}).findFirst().orElse(null);
            if(found == null){
                w.setUuid(uuid);
                w.rawUpdate();
            }else{
                w = found;
            }
        }catch (FrameNotFoundException e){}
        return w;
    }
    /**
     * The handshake reply holds an OK result for the request's message ID, then this server's nest
     * UUID, then the watcher ID, both as value frames, then a version parameter with type 83. The
     * supported object types are appended last.
     */
    private void fillSynchronizePacket(EPPSPacket packet, IWatcher w, EPPSFrameMessage msg) {
        packet.append(EPPSToolbox.makeOKResultFrame(msg.getMessageId()))
                                    .append(EPPSToolbox.makeValueFrame(Settings.getInstance().getNest().toString()))
                                    .append(EPPSToolbox.makeValueFrame(w.getId()+""))
                                    .append(new EPPSFrameParameter().setParamName("mirror.epps.version").setParamType(83).setParamValue("1.3.929"));
        EPPSToolbox.addSynchronizeTypes(packet);
    }
    /**
     * Drains the whole command queue of the device; each command becomes its own frame list in the
     * reply.
     */
    private void addDeviceCommands(IDevice dev, EPPSPacket packet) {
        if(dev != null){
            CommandDescriptor cmd;
            while((cmd = dev.pollCommand()) != null){
                fillPacketWithCommands(cmd, dev, packet);
            }
        }
    }
    /**
     * If any handler, at any depth, already put a result frame in the shared reply, nothing is
     * added. Otherwise a processed list gets an OK result with message ID 0. An unprocessed one
     * throws FrameNotFoundException, which analizeRecurse swallows, so the reply stays without a
     * result.
     */
    private void makeKostilGreatAgain(EPPSPacket packet, boolean processed) throws FrameNotFoundException {
        try{
            EPPSToolbox.getResultFrame(packet);
        }catch(FrameNotFoundException ex){
            if(processed){
                packet.setPacketId(this.packetID).append(EPPSToolbox.makeOKResultFrame(0L));
            }else{
                throw new FrameNotFoundException("Packet ignored");
            }
        }
    }

    /**
     * Addresses the command frame list with the device's watcher ID and number and this server's
     * nest. When a group is set, the number of the section's guard object is added. A command that
     * createCommand rejects is logged and left out of the reply.
     */
    private void fillPacketWithCommands(CommandDescriptor cmd, IDevice dev, EPPSPacket packet) {
        try{
            EPPSFrameList commandFrame = createCommand(cmd);
            EPPSFrameOrigin origin;
            try{
                origin = EPPSToolbox.getOriginFrame(commandFrame);
            }catch (FrameNotFoundException ex){
                origin = new EPPSFrameOrigin();
                commandFrame.append(origin);
            }
            origin.setOriginId(dev.getWatcherId());
            origin.setDeviceId(dev.getNumber());
            origin.setSourceId(Settings.getInstance().getNest().toString());
            if(origin.getGroupNumber() > 0){
                try {
                    final ISection sec = dev.getSectionByIndex(origin.getGroupNumber());
                    final IGuardObject o = GuardFactory.getInstance().getObject(sec.getObjectID());
                    origin.setObjectId(o.getNumber());
                } catch (SectionNotFoundException | ObjectNotFoundException e) {
                }
            }
            packet.append(commandFrame);
        }catch (CommandDoesNotAcceptedException ex){
            log().warn(ex,ex);
        }
    }
    private void logCommandResult(EPPSPacket packet, EPPSCommand cmd) {
        log().debug(">>> Prepare response for command " + cmd.name());
        logPacket(packet);
    }
    private void handleIndexCommand(IEPPSList epps, IWatcher w, EPPSPacket packet, EPPSFrameMessage msg) throws SQLException, WatcherNotFoundException, FrameNotFoundException {
        // The value frame holds the numeric object type code, and a non-numeric value throws
        // NumberFormatException. The reply carries an OK result followed by the watcher's full
        // index for that type.
        EPPSObjectType type = EPPSToolbox.getObjectType(Integer.parseInt(EPPSToolbox.getValueFrame(epps).getValue()));
        packet.append(EPPSToolbox.makeOKResultFrame(msg.getMessageId()))
                .append(ObjectFactory.getInstance().findAllIndex(type, w.getId()));
        logCommandResult(packet, EPPSCommand.CMD_GET_INDEX);
    }
    /**
     * Only the first entry of the index frame is used: its key is the object ident, and its date
     * is the start time for time-based types. An empty index, or any other failure, is logged, and
     * the reply may then hold only part of the answer.
     */
    private void handleGetConfigCommand(IEPPSList epps, long watcherID, EPPSPacket packet, EPPSFrameMessage msg, long originID){
        try {
            final EPPSFrameIndex index = EPPSToolbox.getIndexFrame(epps);
            final long messageID = msg.getMessageId();
            final EPPSObjectType type = index.getDataType();
            final Map.Entry<String,Date> entry = index.getIndex().entrySet().iterator().next();
            switch(type){
                // Envelope, fiscal and history data are sent as all records since the index date,
                // split into blocks, with a closing OK result after the blocks.
                case ENVELOPE:
                case FISCAL:
                case HISTORY:{
                    // Each block built there goes into the reply as a list of its own frames.
                    for(EPPSPacket p : preparePackets(type, new Timestamp(entry.getValue().getTime()), watcherID, packetID, messageID, originID)){
                        packet.append(new EPPSFrameList()
                                .append(EPPSToolbox.getBinaryFrame(p))
                                .append(EPPSToolbox.getResultFrame(p))
                                .append(EPPSToolbox.getOriginFrame(p)));
                    }
                    packet.append(EPPSToolbox.makeOKResultFrame(messageID));
                    break;
                }
                default: {
                    // Other types are looked up by ident. A hit is sent back packed as a binary
                    // frame behind an OK result; a miss gets a fail result.
                    final IEPPSObject o = ObjectFactory.getInstance().search(type, entry.getKey(), watcherID);
                    if(o != null){
                        packet.append(EPPSToolbox.makeOKResultFrame(messageID))
                                .append(EPPSToolbox.makeBinaryFrame(o.ident(), o.type(), o.pack(null).getBuffer()))
                                .append(EPPSToolbox.makeOriginFrame(originID));
                    }else{
                        packet.append(EPPSToolbox.makeFailResultFrame(messageID));
                    }
                }
            }
            logCommandResult(packet, EPPSCommand.CMD_GET_CONFIG);
        } catch (Exception ex){
            log().error(ex,ex);
        }
    }
    /**
     * An empty device ID or "0" means the message has no device, and null is returned. Otherwise
     * lookup tries the factory by channel, then the watcher's device numbers, then the first
     * device with a matching remark.
     */
    private IDevice updateDeviceData(IWatcher w, IChannel channel, String deviceID, String info0) throws ReceiverNotFoundException, SQLException {
        IDevice dev = null;
        if(!deviceID.isEmpty() && !deviceID.equals("0")){
            try{
                // A blocked or license-blocked device comes back as null, not as an exception, so
                // the other lookups are not tried and the message stays without a device.
                dev = findDeviceInGuardFactory(channel);
            }catch(DeviceNotFoundException ex){
                try {
                    dev = findDeviceInWatchersNumbers(w, channel, deviceID);
                }catch(DeviceNotFoundException ex1){
                    try {
                        dev = w.getDeviceByRemark(deviceID).get(0);
                        info0 = deviceID;
                    }catch(DeviceNotFoundException ex2){
                        log().warn("DEVICE NOT FOUND " + channel.toString());
                    }
                }
            }
            // A found device gets its EPPS channel and link status updated and is registered, and
            // the registered instance is returned.
            if(dev != null){
                updateDeviceChannelData(dev, channel);
                dev = addDeviceToGuardFactory(dev);
            }
        }
        return dev;
    }
    /**
     * The device is saved only if something changed: the TcpEPPS port differs from this helper's
     * port (for example, stored 5000 and current 5001), the channel was missing, or the link
     * status was not EPPS.
     */
    private void updateDeviceChannelData(IDevice dev, IChannel channel) throws SQLException {
        boolean updated = false;
        try{
            final IChannel currentChannel = dev.getChannel("TcpEPPS");
            // The parameter is unboxed, so the ports are compared by value; a missing port
            // parameter would throw NullPointerException.
            if((Integer) currentChannel.getParameter("port") != this.port){
                dev.getChannel("TcpEPPS").setParameter("port", this.port);
                updated = true;
            }
        }catch(ChannelNotFoundException ex){
            dev.addChannel(channel);
            updated = true;
        }
        if(dev.getLinkStatus() != LinkStatus.EPPS){
            dev.setLinkStatus(LinkStatus.EPPS);
            updated = true;
        }
        if(updated){
            ((Device)dev).update();
        }
    }
    /**
     * The channel records everything needed to find the device again: watcher, device number,
     * port, protocol and preset.
     */
    private IChannel createEppsChannel(Long watcherID, String number, Long presetID) throws ReceiverNotFoundException {
        return new Channel("TcpEPPS").setParameter("watcherID", watcherID).setParameter("number", number)
                .setParameter("port", port).setParameter("protocol", protocol).setParameter("presetID", presetID);
    }
    /**
     * Returns null when the received frame is missing or unreadable; the second case is logged.
     */
    private Timestamp getLastActivity(IEPPSList epps){
        try{
            final EPPSFrameReceived rec = EPPSToolbox.getReceivedFrame(epps);
            return new Timestamp(rec.getReceived().getTime());
        }catch (FrameNotFoundException e){
        }catch (Exception exx){
            log().warn(exx, exx);
        }
        return null;
    }
    /**
     * The value frame is parsed as the remote nest UUID. Null means no value frame or text that is
     * not a UUID, and the latter is logged.
     */
    private UUID getRemoteNest(IEPPSList epps){
        try{
            final EPPSFrameValue msg = EPPSToolbox.getValueFrame(epps);
            return UUID.fromString(msg.getValue());
        }catch (FrameNotFoundException e){
        }catch (Exception exx){
            log().warn(exx,exx);
        }
        return null;
    }
    /**
     * Reads the nest from the origin's source ID; any failure, including a missing source ID, is
     * logged as an error and gives null.
     */
    private UUID getRemoteNest(IEPPSFrameOrigin adr){
        try{
            return UUID.fromString(adr.getSourceId().toString());
        }catch (Exception ex){
            log().error(ex, ex);
            return null;
        }
    }
    private IDevice findDeviceInGuardFactory(IChannel channel) throws DeviceNotFoundException, ReceiverNotFoundException {
        IDevice device = null;
        device = GuardFactory.getInstance().getDevice(channel);
        if(device.isBlocked() || device.isBlockedByLicense()){
            device = null;
        }
        return device;
    }
    /**
     * A device found by number in the watcher gets the EPPS channel attached and saved, so the
     * next message finds it by channel in the factory.
     */
    private IDevice findDeviceInWatchersNumbers(IWatcher w, IChannel channel, String deviceID) throws DeviceNotFoundException, SQLException {
        IDevice dev;
        dev = w.getDevice(deviceID);
        dev.addChannel(channel);
        ((Device)dev).update();
        return addDeviceToGuardFactory(dev);
    }
    /**
     * Looks up the object by ID in the watcher. If that fails and a group is given, it falls back
     * to the object of that section. It returns null when no device is given or nothing matches.
     */
    private IGuardObject findObject(IDevice dev, IWatcher w, String objectID, int groupNumber)  throws SectionNotFoundException, ObjectNotFoundException {
        if(dev != null) {
            try {
                return w.getObject(objectID);
            } catch (ObjectNotFoundException ex) {
                if (groupNumber > 0) {
                    final ISection s = dev.getSectionByIndex(groupNumber);
                    if (s.getObjectID() != -1) {
                        return GuardFactory.getInstance().getObject(s.getObjectID());
                    }
                }
            }
        }
        return null;
    }
    private void broadcastNotForMyself(Object envelope) throws SQLException {
        // Broadcasting is suppressed only when server.mirror.myself is set to true; when the
        // setting is absent, it defaults to false and the broadcast happens.
        if(!Settings.getInstance().<Boolean>get("server.mirror.myself", false)){
            BroadcastFactory.getInstance().broadcast(envelope);
        }
    }
    private Logger log(){
        return Log.log(LOG_NAME, this.logDesc);
    }
    /**
     * The packet renders itself through eppsLogger, so dumps go to the same log name and peer tag
     * as other messages.
     */
    private void logPacket(EPPSPacket epps){
        epps.toString(this.eppsLogger);
    }
}
