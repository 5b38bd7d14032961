/*
 * Builds and reads EPPS protocol packets and frames for the mirror link and maps between protocol
 * codes and local enums. Outgoing packets are assembled by chaining frames onto an EPPSPacket,
 * usually an origin frame carrying this server's nest UUID followed by the payload; incoming
 * packets are read by pulling frames of a given type out of an IEPPSList. Command and object-type
 * codes travel as enum ordinals, so both ends must share the same enum order. isMirrorSlave and
 * isMirrorMaster decide the mirror role from watcher receive times and active mirror broadcasts.
 */
package smpo.server.mirror;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ru.solnovex.epps.EPPSPacket;
import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.frames.EPPSFrameBinary;
import ru.solnovex.epps.frames.EPPSFrameIdent;
import ru.solnovex.epps.frames.EPPSFrameIndex;
import ru.solnovex.epps.frames.EPPSFrameMessage;
import ru.solnovex.epps.frames.EPPSFrameOrigin;
import ru.solnovex.epps.frames.EPPSFrameReceived;
import ru.solnovex.epps.frames.EPPSFrameResult;
import ru.solnovex.epps.frames.EPPSFrameSensorsStatus;
import ru.solnovex.epps.frames.EPPSFrameSource;
import ru.solnovex.epps.frames.EPPSFrameStatus;
import ru.solnovex.epps.frames.EPPSFrameValue;
import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.interfaces.IEPPSList;
import ru.solnovex.epps.toolbox.EPPSCommand;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSObjectType;
import ru.solnovex.epps.toolbox.EPPSResult;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.Command;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.exceptions.CommandDoesNotAcceptedException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;

public class EPPSToolbox {
    /**
     * Default retry count returned by EPPSContextHelper.getTriesAmount when the context has none.
     */
    public static final int MAX_TRIES = 30;
    public static final int PING_INDEX = 3;
    /**
     * DEFAULT_PORT and DEFAULT_ADDRESS are the fallbacks EPPSContextHelper.getLogContext uses when
     * the context lacks them.
     */
    public static final int DEFAULT_PORT = 33333;
    public static final int MAX_ID_HISTORY = 10000;
    public static final int DEFAULT_TIMEOUT = 120000;
    public static final int DEFAULT_CONNECT_TIMEOUT = 5000;
    public static final boolean DEFAULT_SSL = true;
    public static final String DEFAULT_ADDRESS = "localhost";
    /**
     * Version reported by EPPSContextHelper.getVersion when the peer did not supply one.
     */
    public static final String PROTOCOL_VERSION = "1.3.929";
    /**
     * Fixed-size list whose order decides the order of ident frames appended by
     * addSynchronizeTypes; it holds 22 types, and FISCAL, SECTION and EXTENDER, which compareFresh
     * handles, are not in it.
     */
    public static final List<EPPSObjectType> SYNCHRONIZE_TYPES = Arrays.asList(
            EPPSObjectType.TABLE,
            EPPSObjectType.ROLE,
            EPPSObjectType.OBJECTTYPE,
            EPPSObjectType.CUSTOMER,
            EPPSObjectType.CONTRACT,
            EPPSObjectType.OBJECT,
            EPPSObjectType.WATCH,
            EPPSObjectType.DEVICE,
            EPPSObjectType.RESPONSIBLE,
            EPPSObjectType.GROUP,
            EPPSObjectType.USER,
            EPPSObjectType.TOKEN,
            EPPSObjectType.ALARM,
            EPPSObjectType.FAULT,
            EPPSObjectType.IMAGE,
            EPPSObjectType.PLAN,
            EPPSObjectType.EXECUTOR,
            EPPSObjectType.ENVELOPE,
            EPPSObjectType.HISTORY,
            EPPSObjectType.REPORT,
            EPPSObjectType.SOUND,
            EPPSObjectType.ALARM_REPORT
    );
    private static final String LOG_NAME = "rc-TcpEpps";

    /**
     * The origin frame goes first, then the caller's payload frame; makeSynchronizePacket and
     * makeTypePacket also put the origin frame first.
     */
    public static EPPSPacket makePacket(IEPPSFrame packet, long packetID, long originID) {
        return new EPPSPacket()
                .setPacketId(packetID)
                .append(makeOriginFrame(originID))
                .append(packet);
    }

    /**
     * Reply carrying only a FAIL result frame with message ID 0, and no origin frame.
     */
    public static EPPSPacket makeFailPacket(long packetID) {
        return new EPPSPacket()
                .setPacketId(packetID)
                .append(makeFailResultFrame(0L));
    }

    /**
     * OK counterpart of makeFailPacket, also with message ID 0.
     */
    public static EPPSPacket makeOKPacket(long packetID) {
        return new EPPSPacket()
                .setPacketId(packetID)
                .append(makeOKResultFrame(0L));
    }

    /**
     * Takes the next packet ID from the context, so each call advances the counter stored there;
     * the context must hold an originID of type Long, and the value frame carries the watcher's
     * UUID as text.
     */
    public static EPPSPacket makeSynchronizePacket(IWatcher watcher, Map<String, Object> context) {
        return new EPPSPacket()
                .setPacketId(EPPSContextHelper.getPacketID(context))
                .append(makeOriginFrame((long) context.get("originID")))
                .append(makeValueFrame(watcher.getUuid().toString()))
                .append(new EPPSFrameMessage()
                        .setCode(EPPSCommand.CMD_SYNCHRONIZE.ordinal())
                        .setTime(AtomTime.currentTime()));
    }

    /**
     * Requests the index for one object type: the command code and the type both travel as
     * ordinals, the type as a decimal string inside a value frame.
     */
    public static EPPSPacket makeTypePacket(long packetID, long originID, EPPSObjectType type) {
        return new EPPSPacket()
                .setPacketId(packetID)
                .append(makeOriginFrame(originID))
                .append(new EPPSFrameMessage()
                        .setCode(EPPSCommand.CMD_GET_INDEX.ordinal()))
                .append(makeValueFrame(type.ordinal() + ""));
    }

    public static EPPSFrameValue makeValueFrame(String value) {
        return new EPPSFrameValue().setValue(value);
    }

    public static EPPSFrameResult makeOKResultFrame(long messageID) {
        return makeResultFrame(messageID, EPPSResult.OK);
    }

    public static EPPSFrameResult makeFailResultFrame(long messageID) {
        return makeResultFrame(messageID, EPPSResult.FAIL);
    }

    public static EPPSFrameResult makeResultFrame(long messageID, EPPSResult result) {
        return new EPPSFrameResult().setMessageId(messageID).setResult(result);
    }

    public static EPPSFrameIdent makeIdentFrame(EPPSObjectType type) {
        return new EPPSFrameIdent().setObjectType(type);
    }

    /**
     * Every packet built here with an origin frame therefore names this server's nest UUID from
     * Settings as its source.
     */
    public static EPPSFrameOrigin makeOriginFrame(long originID) {
        return new EPPSFrameOrigin()
                .setOriginId(originID)
                .setSourceId(Settings.getInstance().getNest().toString());
    }

    public static EPPSFrameBinary makeBinaryFrame(String ident, EPPSObjectType type, byte[] data) {
        return new EPPSFrameBinary()
                .setIdent(ident)
                .setDataType(type)
                .setData(data);
    }

    public static EPPSFrameMessage makeMessageFrame(long messageID, int code) {
        return new EPPSFrameMessage()
                .setCode(code)
                .setMessageId(messageID);
    }

    /**
     * Single-frame getters return the first frame of the requested type, cast to its concrete
     * class; further frames of that type are ignored.
     */
    public static EPPSFrameOrigin getOriginFrame(IEPPSList epps) throws FrameNotFoundException {
        return (EPPSFrameOrigin) epps.getFrames(EPPSFrameType.FRAME_TYPE_ORIGIN).get(0);
    }

    public static EPPSFrameResult getResultFrame(IEPPSList response) throws FrameNotFoundException {
        return (EPPSFrameResult) response.getFrames(EPPSFrameType.FRAME_TYPE_RESULT).get(0);
    }

    public static EPPSFrameMessage getMessageFrame(IEPPSList epps) throws FrameNotFoundException {
        return (EPPSFrameMessage) epps.getFrames(EPPSFrameType.FRAME_TYPE_MESSAGE).get(0);
    }

    public static EPPSFrameIndex getIndexFrame(IEPPSList response) throws FrameNotFoundException {
        return (EPPSFrameIndex) response.getFrames(EPPSFrameType.FRAME_TYPE_INDEX).get(0);
    }

    public static EPPSFrameValue getValueFrame(IEPPSList epps) throws FrameNotFoundException {
        return (EPPSFrameValue) epps.getFrames(EPPSFrameType.FRAME_TYPE_VALUE).get(0);
    }

    public static EPPSFrameReceived getReceivedFrame(IEPPSList epps) throws FrameNotFoundException {
        return (EPPSFrameReceived) epps.getFrames(EPPSFrameType.FRAME_TYPE_RECEIVED).get(0);
    }

    public static EPPSFrameBinary getBinaryFrame(IEPPSList epps) throws FrameNotFoundException {
        return (EPPSFrameBinary) epps.getFrames(EPPSFrameType.FRAME_TYPE_BINARY).get(0);
    }

    public static EPPSFrameSensorsStatus getSensorStatusFrame(IEPPSList epps) throws FrameNotFoundException {
        return (EPPSFrameSensorsStatus) epps.getFrames(EPPSFrameType.FRAME_TYPE_SENSORS_STATUS).get(0);
    }

    public static EPPSFrameStatus getStatusFrame(IEPPSList epps) throws FrameNotFoundException {
        return (EPPSFrameStatus) epps.getFrames(EPPSFrameType.FRAME_TYPE_STATUS).get(0);
    }

    public static EPPSFrameSource getSourceFrame(IEPPSList epps) throws FrameNotFoundException {
        return (EPPSFrameSource) epps.getFrames(EPPSFrameType.FRAME_TYPE_SOURCE).get(0);
    }

    /**
     * List getters return every frame of the type, for packets that repeat it, such as the ident
     * list added by addSynchronizeTypes.
     */
    public static List<IEPPSFrame> getIdentFrames(IEPPSList epps) throws FrameNotFoundException {
        return epps.getFrames(EPPSFrameType.FRAME_TYPE_IDENT);
    }

    public static List<IEPPSFrame> getParameterFrames(IEPPSList epps) throws FrameNotFoundException {
        return epps.getFrames(EPPSFrameType.FRAME_TYPE_PARAMETER);
    }

    public static List<IEPPSFrame> getValueFrames(IEPPSList epps) throws FrameNotFoundException {
        return epps.getFrames(EPPSFrameType.FRAME_TYPE_VALUE);
    }

    public static List<IEPPSFrame> getListFrames(IEPPSList epps) throws FrameNotFoundException {
        return epps.getFrames(EPPSFrameType.FRAME_TYPE_LIST);
    }

    public static List<IEPPSFrame> getObjectFrames(IEPPSList epps) throws FrameNotFoundException {
        return epps.getFrames(EPPSFrameType.FRAME_TYPE_OBJECT);
    }

    public static List<IEPPSFrame> getMessageFrames(IEPPSList epps) throws FrameNotFoundException {
        return epps.getFrames(EPPSFrameType.FRAME_TYPE_MESSAGE);
    }

    /**
     * Scanning all commands is equivalent to checking that the code lies from 0 up to the number
     * of commands minus one.
     */
    public static boolean isCommand(EPPSFrameMessage msg) {
        for (EPPSCommand command : EPPSCommand.values())
            if (msg.getCode() == command.ordinal())
                return true;
        return false;
    }

    /**
     * No range check here: an unknown code throws ArrayIndexOutOfBoundsException, so callers check
     * with isCommand first.
     */
    public static EPPSCommand getCommand(EPPSFrameMessage msg) {
        return EPPSCommand.values()[msg.getCode()];
    }

    /**
     * Same ordinal lookup for object types; an ordinal outside the enum throws
     * ArrayIndexOutOfBoundsException.
     */
    public static EPPSObjectType getObjectType(int ordinal) {
        return EPPSObjectType.values()[ordinal];
    }

    /**
     * Метод проверяет, получали ли мы недавно пакеты EPPS от наблюдателей
     *
     * @return true если хотя бы от одного наблюдателя пакет пришёл не позже трёх периодов дежурства назад
     */
    public static boolean isMirrorSlave() {
        // With a duty period of 10 seconds the window is 30000 ms, so a watcher whose last packet
        // arrived 20000 ms ago makes this true; watchers without the parameter are logged and
        // skipped.
        for (IWatcher watcher : GuardFactory.getInstance().getWatcherList()) {
            try {
                long lastReceived = (long) watcher.getParam("lastReceivedEppsPacket");
                if (AtomTime.currentTime().getTime() - lastReceived < 1000L * Settings.getInstance().get("server.epps.duty.period", SettingsDefaults.SERVER_EPPS_DUTY_PERIOD) * 3)
                    return true;

            } catch (ParameterNotFoundException ex) {
                smpo.common.toolbox.Log.log(LOG_NAME, "isMirrorSlave").warn(ex, ex);
            }
        }
        return false;
    }

    /**
     * True when at least one broadcast is both active and marked as mirror; with no broadcasts it
     * is false.
     */
    public static boolean isMirrorMaster() {
        return BroadcastFactory.getInstance().getBroadcasts().stream()
                .anyMatch(b -> b.isActive() && b.isMirror());
    }

    /**
     * Flattens one level: a collection argument has its elements added, and any other object,
     * including null, is added as one element.
     */
    public static void addDataToCollection(List<Object> collection, Object data) {
        if (data instanceof Collection)
            collection.addAll((Collection) data);
        else collection.add(data);
    }

    /**
     * Status codes map as -1 to NonApplicable, 1 to Alarm and any other value to NotAlarm.
     */
    public static AlarmStatus readAlarmStatusFromPacket(EPPSFrameStatus msg) {
        if (msg.getAlarmStatus() != -1)
            return msg.getAlarmStatus() == 1
                    ? AlarmStatus.Alarm
                    : AlarmStatus.NotAlarm;
        return AlarmStatus.NonApplicable;
    }

    /**
     * Same mapping for faults: -1 NonApplicable, 1 Fault, anything else NotFault.
     */
    public static FaultStatus readFaultStatusFromPacket(EPPSFrameStatus msg) {
        if (msg.getFaultStatus() != -1)
            return msg.getFaultStatus() == 1
                    ? FaultStatus.Fault
                    : FaultStatus.NotFault;
        return FaultStatus.NonApplicable;
    }

    /**
     * Guard status adds a partial state: -1 NonApplicable, 1 Guard, 2 Partial, any other value
     * NotGuard.
     */
    public static GuardStatus readGuardStatusFromPacket(EPPSFrameStatus msg) {
        if (msg.getGuardStatus() != -1)
            return msg.getGuardStatus() == 1
                    ? GuardStatus.Guard
                    : msg.getGuardStatus() == 2
                    ? GuardStatus.Partial
                    : GuardStatus.NotGuard;
        return GuardStatus.NonApplicable;
    }

    /**
     * Returns the receiver.TcpEPPS.presetID setting, or 1 when it is not set.
     */
    public static long getPresetID() {
        return Settings.getInstance().get(
                "receiver.TcpEPPS.presetID",
                1L
        );
    }

    /**
     * The server.mirror.depth setting is in days; the default 3 gives 3 × 86,400,000 = 259,200,000
     * ms.
     */
    public static long getDepthLimit() {
        return 24 * 60 * 60 * 1000L // всегда переводим в милисекунды
                * Settings.getInstance().get(
                "server.mirror.depth",
                3L
        );
    }

    /**
     * Appends one ident frame per type in SYNCHRONIZE_TYPES order, 22 frames in all.
     */
    public static void addSynchronizeTypes(EPPSPacket packet) {
        SYNCHRONIZE_TYPES.forEach(type -> packet.append(makeIdentFrame(type)));
    }

    /**
     * Only six local commands have EPPS codes, with Check sent as a ping; any other command throws
     * CommandDoesNotAcceptedException carrying the command name.
     */
    public static int findCodeByCommand(Command command) throws CommandDoesNotAcceptedException {
        switch (command) {
            case Check:
                return EPPSCommand.CMD_PING.ordinal();

            case Arm:
                return EPPSCommand.CMD_ARM.ordinal();

            case Disarm:
                return EPPSCommand.CMD_DISARM.ordinal();

            case GetConfig:
                return EPPSCommand.CMD_GET_CONFIG.ordinal();

            case GetCondition:
                return EPPSCommand.CMD_GET_CONDITION.ordinal();

            case GetEvents:
                return EPPSCommand.CMD_GET_EVENTS.ordinal();

            default:
                throw new CommandDoesNotAcceptedException(command.toString());
        }
    }
}
