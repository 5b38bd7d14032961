/*
 * Describes a user notification with title, message, NotificationType, time, expiry and read
 * state, plus recipient and creator ids. Every setter is typed to return INotification, so a
 * notification can be assembled in one chain.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;
import java.util.Set;
import java.util.UUID;

import smpo.common.enums.NotificationType;

public interface INotification extends IIdentifiable<INotification>
{
    Timestamp getExpired();

    String getMessage();

    UUID getNest();

    Timestamp getTime();

    String getTitle();

    NotificationType getType();

    Timestamp getUpdated();

    long getUserID();

    long getCreatorID();

    boolean isExpirable();

    boolean isRead();

    INotification setExpirable(boolean expirable);

    INotification setExpired(Timestamp expired);

    INotification setMessage(String message);

    INotification setNest(UUID nest);

    INotification setRead(boolean isRead);

    INotification setTime(Timestamp time);

    INotification setTitle(String title);

    INotification setType(NotificationType type);

    INotification setUpdated(Timestamp updated);

    INotification setUserID(long userID);

    INotification setCreatorID(long creatorID);

    /**
     * Separate from the single boolean given by isRead, this returns a Set of Long values.
     * Changing one member says nothing about the other.
     */
    Set<Long> getRead();
}
