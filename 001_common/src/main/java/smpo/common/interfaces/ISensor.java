/*
 * Describes a sensor with an index inside a section and device, a SensorType and SensorState, a
 * condition Descriptor, and alarm, arm and fault status. Delays come in three forms: general, day
 * and night. It also holds per-kind checks, blocking with a blocked time, extender linkage, and
 * int coordinates with a plan index. Most setters are typed to return ISensor. setX, setY,
 * setPlanIndex, setActualized and setRadioSensor return void.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;

import smpo.common.enums.ExtenderType;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.primitives.Descriptor;

public interface ISensor extends IIdentifiable<ISensor>, KtsEntity
{
    Timestamp getBeginTime();

    Descriptor getCondition();

    /**
     * Three separate delay values are exposed, each with its own setter: setDelay, setDayDelay and
     * setNightDelay.
     */
    long getDelay();
    long getDayDelay();
    long getNightDelay();

    String getDescription();

    long getDeviceID();

    int getIndex();

    long getSectionID();

    int getSectionIndex();

    SensorState getState();

    SensorType getType();

    boolean isStatusAlarm();

    boolean isStatusArmed();

    boolean isStatusFault();

    boolean isFireSensor();

    boolean isKtsSensor();
    boolean isControlSensor();
    boolean isGasSensor();
    boolean isWaterSensor();
    boolean isTechSensor();
    boolean isSpecialTypeSensor();

    public boolean isExcluded();
    boolean isBlocked(); 
    ISensor setBeginTime(Timestamp beginTime);

    ISensor setDelay(long sensorDelay);

    ISensor setDescription(String description);

    ISensor setDeviceID(long deviceID);

    ISensor setIndex(int index);

    ISensor setSectionID(long sectionID);

    ISensor setSectionIndex(int sectionIndex);

    ISensor setState(SensorState state);

    ISensor setType(SensorType type);

    ISensor setDayDelay(long delay);

    ISensor setNightDelay(long delay);

    void setX(int x);
    void setY(int y);
    void setPlanIndex(int planIndex);
    int getX();
    int getY();
    int getPlanIndex();
    int getEventCode();

    int getExtenderIndex();

    /**
     * The setter takes an ExtenderType together with the index, while getExtenderIndex returns
     * only the int. The type is not read back through this pair.
     */
    ISensor setExtenderIndex(ExtenderType type, int index);

    long getExtenderID();

    ISensor setExtenderID(long extenderID);

    void setActualized(boolean actualized);
    ISensor setBlocked(boolean blocked);

    boolean isActualized();


    long getBlockedTime();
    ISensor setBlockedTime(long blockedTime);
    /**
     * Takes another ISensor and returns an ISensor; it is distinct from setActualized, which only
     * sets the flag.
     */
    ISensor actualize(ISensor from);
    void setRadioSensor(boolean radioSensor);
    boolean isRadioSensor();
    /**
     * Both getter and setter use a boxed Long, so null can be passed in and returned.
     */
    Long getPin();
    ISensor setPin(Long pin);
}
