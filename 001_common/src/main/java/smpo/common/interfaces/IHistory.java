/*
 * Describes a history entry that ties alarm, fault and reference ids to a comment, location, UTC
 * and local times, and a HistoryType. Every setter is typed to return IHistory, including the
 * inherited ones, so an entry can be built in one chained expression. looksLike compares this
 * entry with another.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;

import smpo.common.enums.HistoryType;
import smpo.common.primitives.Location;

public interface IHistory extends INested<IHistory>, IIdentifiable<IHistory>
{
    long getAlarmID();

    long getFaultID();

    String getComment();

    String getShortComment();

    Location getLocation();

    long getRefID();

    Timestamp getTime();

    Timestamp getLocalTime();

    HistoryType getType();

    IHistory setAlarmID(long alarmID);

    IHistory setFaultID(long fauldID);

    IHistory setComment(String comment);

    IHistory setLocation(Location location);

    IHistory setRefID(long refID);

    IHistory setTime(Timestamp time);

    IHistory setLocalTime(Timestamp localTime);

    IHistory setType(HistoryType type);

    String getTimeZone();

    String getColor();

    String getTitle();

    boolean looksLike(IHistory h);

    IEnvelope getReasonEnvelope();
    IHistory setReasonEnvelope(IEnvelope envelope);
}
