/*
 * Reads and updates a per-connection state map that the EPPS mirror code passes around: boolean
 * flags, a packet counter, ping timing, protocol version, retry count and log labels. Getters for
 * the counter and the ping values write their default back into the map on first use, so later
 * reads see the same value. isTimeToSkipPing combines the ping period and the last ping time to
 * limit how often pings go out. compareFresh looks up the local record for an incoming nest entry
 * and reports which side was updated later, using watcherID and targetUuid from the same map.
 */
package smpo.server.mirror;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.exceptions.EnvelopeNotFoundException;
import smpo.common.exceptions.FiscalNotFoundException;
import smpo.common.exceptions.HistoryNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IConnector;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFiscal;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.INested;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.Settings;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.Fiscal;
import smpo.server.primitives.History;

public class EPPSContextHelper {
    /**
     * Each flag is false when its key is absent; a present key must hold a Boolean, and a null
     * value fails on unboxing.
     */
    public static boolean isMirror(Map<String, Object> context) {
        return context.containsKey("mirror") && (boolean) context.get("mirror");
    }

    public static boolean isBlocked(Map<String, Object> context) {
        return context.containsKey("block") && (boolean) context.get("block");
    }

    public static boolean isReady(Map<String, Object> context) {
        return context.containsKey("ready") && (boolean) context.get("ready");
    }

    public static boolean isPaused(Map<String, Object> context) {
        return context.containsKey("paused") && (boolean) context.get("paused");
    }

    public static boolean isBusy(Map<String, Object> context) {
        return context.containsKey("busy") && (boolean) context.get("busy");
    }

    public static boolean isControlOnly(Map<String, Object> context) {
        return context.containsKey("controlOnly") && (boolean) context.get("controlOnly");
    }

    public static boolean isTerminate(Map<String, Object> context) {
        return context.containsKey("terminate") && (boolean) context.get("terminate");
    }

    /**
     * Each call advances and stores the counter: the first call seeds it from the current time in
     * milliseconds plus 1964, and later calls return the stored value plus one, e.g. a stored 5000
     * gives 5001 and 5001 is stored.
     */
    public static long getPacketID(Map<String, Object> context) {
        long packetID = 1;
        if (!context.containsKey("packetID")) {
            packetID = System.currentTimeMillis() + 1964;
        } else packetID += (long) context.get("packetID");
        context.put("packetID", packetID);
        return packetID;
    }

    /**
     * The period is in seconds, as isTimeToSkipPing multiplies it by 1000; the stored value is
     * parsed from its string form, so an Integer or a numeric String both work, and a missing key
     * stores and returns 5.
     */
    public static int getPingPeriod(Map<String, Object> context) {
        int period = 5;
        if (context.containsKey("pingPeriod"))
            return Integer.parseInt(context.get("pingPeriod") + "");
        else context.put("pingPeriod", period);
        return period;
    }

    /**
     * A missing or null lastPing is stored as 0 and returned; 0 means no ping yet and makes
     * isTimeToSkipPing answer false.
     */
    public static long getLastPring(Map<String, Object> context) {
        long lastPing = 0;
        if (context.containsKey("lastPing") && (context.get("lastPing") != null))
            return Long.parseLong(context.get("lastPing") + "");
        else context.put("lastPing", lastPing);
        return lastPing;
    }

    public static int getPingCounter(Map<String, Object> context) {
        int counter = 0;
        if (context.containsKey("pingCounter"))
            return Integer.parseInt(context.get("pingCounter") + "");
        else context.put("pingCounter", counter);
        return counter;
    }

    /**
     * Falls back to PROTOCOL_VERSION when no peer version was recorded in the context.
     */
    public static String getVersion(Map<String, Object> context) {
        if (context.containsKey("eppsVersion"))
            return (String) context.get("eppsVersion");
        return EPPSToolbox.PROTOCOL_VERSION;
    }

    /**
     * A stored value must be an Integer; an absent key gives MAX_TRIES (30).
     */
    public static int getTriesAmount(Map<String, Object> context) {
        return context.containsKey("tries")
                ? (int) context.get("tries")
                : EPPSToolbox.MAX_TRIES;
    }

    /**
     * A null context, or one without these keys, yields the defaults "localhost:33333/SSL"; with
     * port 4000, ssl false and no address it gives "localhost:4000".
     */
    public static String getLogContext(Map<String, Object> context) {
        String address = EPPSToolbox.DEFAULT_ADDRESS;
        boolean ssl = true;
        int port = EPPSToolbox.DEFAULT_PORT;
        if (context != null) {
            if (context.containsKey("address")) address = (String) context.get("address");
            if (context.containsKey("port")) port = (int) context.get("port");
            if (context.containsKey("ssl")) ssl = (boolean) context.get("ssl");
        }
        return address + ":" + port + (ssl ? "/SSL" : "");
    }

    public static String getLogDesc(IConnector connector) {
        return connector.getAddress().getHostAddress() + ":" + connector.getPort();
    }

    /**
     * Skips when a ping happened within the period: with a 5-second period and lastPing 3000 ms
     * ago, 3000 < 5000 gives true; lastPing 0 always gives false, so the first ping is never
     * skipped.
     */
    public static boolean isTimeToSkipPing(Map<String, Object> context) {
        int pingPeriod = getPingPeriod(context);
        long lastPing = getLastPring(context);
        return lastPing > 0 && AtomTime.currentTime().getTime() - lastPing < pingPeriod * 1000L;
    }

    /**
     * Метод сравнивает времена обновления записей nest
     *
     * @param dataType Тип данных
     * @param x        Запись nest (key = идентификатор, value = дата обновления по nest)
     * @param context  Контекст
     * @return результат сравнения:
     * 1 если наша запись обновлена позже
     * -1 если запись nest позже
     * 0 если время обновления совпадает или запись не найдена
     */
    public static int compareFresh(EPPSObjectType dataType, Map.Entry<String, Date> x, Map<String, Object> context)
            throws WatcherNotFoundException, SQLException {
        // Both keys must be present: a missing watcherID fails on unboxing, and a missing or
        // malformed targetUuid makes UUID.fromString throw.
        long watcherID = (long) context.get("watcherID");
        UUID nest = Settings.getInstance().getNest();
        UUID targetNest = UUID.fromString((String) context.get("targetUuid"));

        switch (dataType) {
            case TABLE:
            case ALARM:
            case FAULT:
            case CONTRACT:
            case OBJECT:
            case DEVICE:
            case GROUP:
            case USER:
            case SECTION:
            case RESPONSIBLE:
            case CUSTOMER:
            case EXECUTOR:
            case OBJECTTYPE:
            case WATCH:
            case REPORT:
            case IMAGE:
            case PLAN:
            case TOKEN:
            case SOUND:
            case ALARM_REPORT:
            case EXTENDER:
                // Directory types are looked up by the entry key within this watcher; the sign of
                // Date.compareTo is positive when the local copy is newer, and an unknown key
                // counts as equal.
                INested nested = (INested) ObjectFactory.getInstance().search(dataType, x.getKey(), watcherID);
                return nested != null ? nested.getUpdated().compareTo(x.getValue()) : 0;
            case FISCAL:
                try {
                    // Journal types compare against the newest record received for the target nest,
                    // not a record keyed by x.getKey(). No record gives 0.
                    IFiscal fiscal = Fiscal.getLastReceivedRecord(targetNest);
                    return fiscal.getUpdated().compareTo(x.getValue());
                } catch (FiscalNotFoundException ex) {
                    return 0;
                }
            case ENVELOPE:
                try {
                    IEnvelope envelope = Envelope.getLastReceivedRecord(targetNest);
                    return envelope.getUpdated().compareTo(x.getValue());
                } catch (EnvelopeNotFoundException ex) {
                    return 0;
                }
            case HISTORY:
                try {
                    IHistory history = History.getLastReceivedRecord(targetNest);
                    return history.getUpdated().compareTo(x.getValue());
                } catch (HistoryNotFoundException ex) {
                    return 0;
                }
            case ROLE: // считаем, что актуальные
                return 1;
            // Types not listed here report equal.
            default:
                return 0;
        }

    }

}
