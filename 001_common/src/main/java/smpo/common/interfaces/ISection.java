/*
 * Describes an alarm section inside a device and object, with index, number, description, delay,
 * and alarm, arm, partial and fault states, each with a status time. Per-kind flags for kts, fire,
 * control, gas, water and tech sit beside isSpecialTypeSection. Setters are mostly void, but
 * setDeleted and setConditionPriority are typed to return ISection. actualize takes another
 * ISection and returns an ISection.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;
import java.util.Set;

import smpo.common.primitives.Descriptor;

public interface ISection extends IConditionSource, IIdentifiable<ISection>, KtsEntity
{
    public Timestamp getAlarmStatusTime();

    /**
     * Returns a Descriptor, the same type ISensor exposes through getCondition. This links section
     * and sensor conditions at the type level.
     */
    Descriptor calcCondition();

    String getDescription();

    long getDeviceID();

    Timestamp getFaultStatusTime();

    Timestamp getGuardStatusTime();

    int getIndex();

    String getNumber();

    long getObjectID();

    boolean isStatusAlarm();

    boolean isStatusArmed();

    boolean isStatusPartial();

    boolean isStatusFault();

    String getTimeZone();

    long getDelay();

    /**
     * Returns the section's sensors as a Set of ISensor, so iteration order is not part of this
     * contract.
     */
    Set<ISensor> getSensors();

    void setAlarmStatusTime(Timestamp alarmStatusTime);

    void setDescription(String description);

    void setDeviceID(long deviceID);

    void setFaultStatusTime(Timestamp faultStatusTime);

    void setGuardStatusTime(Timestamp guardStatusTime);

    void setIndex(int index);

    void setNumber(String number);

    void setObjectID(long objectID);

    void setDelay(long delay);

    String getCustomName();

    void setCustomName(String customName);

    boolean isKts();
    void setKts(boolean kts);
    boolean isFire();
    void setFire(boolean isFire);
    boolean isControl();
    void setControl(boolean isControl);
    boolean isGas();
    void setGas(boolean isGas);
    boolean isWater();
    void setWater(boolean isWater);
    boolean isTech();
    void setTech(boolean isTech);
    /**
     * Reported by its own method beside the six per-kind flag pairs above it. Nothing in this
     * interface ties its result to those flags.
     */
    boolean isSpecialTypeSection();

    boolean isEmpty();

    /**
     * The actualized flag has a void setter and a matching getter, separate from actualize, which
     * takes another section.
     */
    void setActualized(boolean actualized);

    boolean isActualized();
    
    String getArmMessage();
    void setArmMessage(String message);

    ISection actualize(ISection from);
    ISection setDeleted(boolean deleted);
    boolean isDeleted();
    ISection setConditionPriority(boolean conditionPriority);
    boolean isConditionPriority();

}
