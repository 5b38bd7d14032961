/*
 * Immutable record of one driver event: its type, text value, source channel and creation time in
 * epoch milliseconds, read from the clock when constructed.
 */
package dorneza.event;

import java.util.Calendar;

public class Event {
    private final EventType eventType;
    private final String value;
    private final Long createTime;
    private final String channelName;

    public Event(EventType eventType, String value, String channelName) {
        this.eventType = eventType;
        this.value = value;
        this.createTime=Calendar.getInstance().getTime().getTime();
        this.channelName = channelName;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getValue() {
        return value;
    }

    public Long getCreateTime() {
        return createTime;
    }

    /**
     * Tab-separated log line of type, channel and value; toString returns only the value.
     */
    public String getInfo() {
        return "t:\t"+eventType.name()+", channel:"+channelName+":\t"+value;
    }

    @Override
    public String toString() {
        return value;
    }
}
