/*
 * Describes a nested, identifiable schedule tied to an object ID, with a deadline, a deleted flag,
 * a configuration and a table of per-weekday IWatchDay entries. check yields a GuardType for a
 * watch ID and moment, getWatchGraph builds WatchGraph entries for an interval string, and apply
 * takes a UUID, watch ID, time zone and EPPSBuffer and reports success.
 */
package smpo.common.interfaces;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ru.solnovex.epps.toolbox.EPPSBuffer;

import smpo.common.enums.GuardType;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.primitives.WatchGraph;

public interface IWatch extends IIdentifiable<IWatch>, INested<IWatch> {
    
    public boolean isDeleted();
    
    public IWatch setDeleted(boolean deleted);
    
    public GuardType check(long watchId, Date time);
    
    public List<WatchGraph> getWatchGraph(String interval, Date time);
    
    public Map<String, Object> toMap();
    
    public String getCopyTags();
    
    public long getObjectId();
    
    public IWatch setObjectId(long objectId);
    
    public java.sql.Timestamp getDeadline();
    
    public IWatch setDeadline(java.sql.Timestamp deadline);
    
    public ConfigDescriptor getConfig();
    
    /**
     * Unlike the other setters it declares Exception, so callers must be ready for a configuration
     * to be refused.
     */
    public void setConfig(ConfigDescriptor config) throws Exception;
    
    public boolean apply(java.util.UUID id, long watch, TimeZone timeZone, EPPSBuffer buffer);
    
    public java.util.List<IWatchDay> getTable();
    
    public IWatch setTable(java.util.List<IWatchDay> table);
    
    public IWatchDay getWatchDay(int dayOfWeek);
}
