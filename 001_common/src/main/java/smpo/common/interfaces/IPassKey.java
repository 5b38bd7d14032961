/*
 * Describes a pass key linked to a responsible id and a device id, with a key string, a pin and an
 * Integer section list.
 */
package smpo.common.interfaces;

import java.util.List;

public interface IPassKey extends IIdentifiable<IPassKey>
{
    long getResponsibleID();

    IPassKey setResponsibleID(long responsibleID);

    long getDeviceID();

    IPassKey setDeviceID(long deviceID);

    String getKey();

    IPassKey setKey(String key);

    /**
     * The getter returns a boxed Long, so null is representable, while setPin accepts only a
     * primitive long.
     */
    Long getPin();

    IPassKey setPin(long pin);

    List<Integer> getSections();

    boolean isKts();

    void setKts(boolean kts);
}
