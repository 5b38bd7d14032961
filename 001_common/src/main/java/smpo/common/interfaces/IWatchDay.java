/*
 * Describes one weekday of a schedule: a sorted set of WatchRecord entries, a JSON schedule, the
 * owning watch ID and the weekday number, with chainable setters. createPacket turns the day into
 * bytes, optionally for a time zone.
 */
package smpo.common.interfaces;

import com.google.gson.JsonObject;

import java.util.SortedSet;
import java.util.TimeZone;

import smpo.common.primitives.WatchRecord;

public interface IWatchDay {
    
    public SortedSet<WatchRecord> getRecord();

    public IWatchDay setRecord(SortedSet<WatchRecord> record);

    public JsonObject getSchedule();

    public IWatchDay setSchedule(JsonObject schedule);
    
    public long getWatchId();

    public IWatchDay setWatchId(long watchId);
    
    public int getWeekDay();
    
    public IWatchDay setWeekDay(int weekDay);

    public long getId();
    
    public byte[] createPacket();
    
    public byte[] createPacket(TimeZone timeZone);
    
    public int getPackedSize();
}
