/*
 * Mutable holder of one broadcast's identifiers and runtime figures: its name and date, flags,
 * transmitter, watcher, queue size, traffic, last send time and event filters. It has only getters
 * and setters, so any consistency between fields is left to the callers that fill it in.
 */
package smpo.server.primitives;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import smpo.common.interfaces.ITransmitter;
import smpo.common.toolbox.AtomTime;

public class BroadcastShort {

    /**
     * Both broadcastID and watcherID start at -1 until a setter assigns them.
     */
    private long            broadcastID          = -1;
    private               String  name           = "";
    /**
     * date and lastPacketSent are set from AtomTime.currentTime() at construction, so neither is
     * null before its setter runs.
     */
    private            Timestamp  date           = AtomTime.currentTime();
    /**
     * flags, queueSize and traffic start at 0.
     */
    private                  int  flags;
    private        ITransmitter     transmitter   = null;
    private                 long  watcherID      = -1;
    private               String  watcherName;
    private                  int  queueSize       = 0;
    private                  int  traffic         = 0;
    private            Timestamp  lastPacketSent = AtomTime.currentTime();
    /**
     * A CopyOnWriteArrayList can be iterated while another thread changes it without throwing
     * ConcurrentModificationException. getFilters hands out this live list, so a caller's edits
     * change this object. setFilters replaces the list itself, so a list passed in only behaves
     * this way if it is already copy-on-write.
     */
    private List<EventFilter>     filters         = new CopyOnWriteArrayList<>();

    public long getBroadcastID() {
        return broadcastID;
    }

    public void setBroadcastID(long broadcastID) {
        this.broadcastID = broadcastID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Timestamp getDate() {
        return date;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public ITransmitter getTransmitter() {
        return transmitter;
    }

    public void setTransmitter(ITransmitter transmitter) {
        this.transmitter = transmitter;
    }

    public long getWatcherId() {
        return watcherID;
    }

    public void setWatcherID(long watcherID) {
        this.watcherID = watcherID;
    }

    public String getWatcherName() {
        return watcherName;
    }

    public void setWatcherName(String watcherName) {
        this.watcherName = watcherName;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public int getTraffic() {
        return traffic;
    }

    public void setTraffic(int traffic) {
        this.traffic = traffic;
    }

    public Timestamp getLastPacketSent() {
        return lastPacketSent;
    }

    public void setLastPacketSent(Timestamp lastPacketSent) {
        this.lastPacketSent = lastPacketSent;
    }

    public List<EventFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<EventFilter> filters) {
        this.filters = filters;
    }
}
