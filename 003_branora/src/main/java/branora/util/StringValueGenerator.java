/*
 * Turns guard objects, sections, envelopes, devices and sensors into display strings, mostly for
 * table cells. Each method is static and stateless. Missing data gives the empty string from
 * getEmptyValue rather than null, and several methods check the passed object for null first.
 * Lookups resolve ids or enum names through caller-supplied maps or prototype arrays and fall back
 * to an empty or raw value when nothing matches.
 */
package branora.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.FaultStatus;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.primitives.Descriptor;
import smpo.common.prototypes.EventCategoryPrototype;
import smpo.common.prototypes.GuardObjectPrototype;
import smpo.common.prototypes.SensorTypePrototype;

public class StringValueGenerator {

    /**
     * Builds a fresh cutoff on each call. Calendar months are zero-based, so the month argument 1
     * is the second month, and the time of day keeps the current clock's fields from getInstance.
     */
    private static Timestamp getIgnoreDatesBeforeTimeStamp ()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(1990, 1, 1);
        return new Timestamp(calendar.getTime().getTime());
    }

    public static String getObjectId(IGuardObject guardObject) {
        return Long.toString(guardObject.getId());
    }

    public static String getObjectUIN(IGuardObject guardObject)
    {
        return guardObject.getNumber();
    }

    /**
     * Gives an empty string when there is no last packet time or when it lies before the cutoff,
     * so placeholder timestamps are not shown. Otherwise it formats the time through
     * DateTimeFormatUtil.timeFirstFormat.
     */
    public static String getLastChangeTime(IGuardObject guardObject) {
        Timestamp lastPacketTime =  guardObject.getLastPacketTime();
        if(lastPacketTime == null) {
            return "";
        }

        if(lastPacketTime.getTime() < getIgnoreDatesBeforeTimeStamp().getTime()) {
            return "";
        }
        return DateTimeFormatUtil.timeFirstFormat(guardObject.getLastPacketTime());
    }

    /**
     * Only GuardObjectPrototype instances expose a name here; any other implementation falls back
     * to its number.
     */
    public static String getObjectName(IGuardObject guardObject) {
        if (guardObject instanceof GuardObjectPrototype) {
            GuardObjectPrototype obj = (GuardObjectPrototype)guardObject;
            return obj.getName();
        }
        return guardObject.getNumber();
    }

    public static String getObjectAddress(IGuardObject guardObject) {
        if(guardObject == null) {
            return "";
        }

        if(guardObject.getAddress() == null) {
            return "";
        }

        return guardObject.getAddress().toString();
    }

    /**
     * Key and name are joined by a newline, so key "A1" and name "Store" give "A1\nStore". With no
     * envelope key but a name, the result starts with the newline.
     */
    public static String getEnvelopeUINWithObjectName(IEnvelope envelope, IGuardObject guardObject) {
        String uin = "";
        if(envelope != null && envelope.getKey() != null) {
            uin = envelope.getKey();
        }

        if(guardObject != null) {
            String name = guardObject.getName();
            if(name != null && !name.isEmpty()) {
                uin += "\n" + name;
            }
        }
        return uin;
    }

    public static String getUndefinedValue() {
        return "???";
    }

    public static String getEmptyValue() {
        return "";
    }

    /**
     * Looks up the object's type id in the given map and returns that entry's description, or the
     * empty value when the id is absent.
     */
    public static String getObjectType(IGuardObject guardObject, Map<Long, IObjectType> objectTypesMap)
    {
        long typeID = guardObject.getTypeID();
        if(objectTypesMap.containsKey(typeID))
            return objectTypesMap.get(typeID).getDescription();
        else
            return getEmptyValue();
    }

    public static String getObjectCondition(IGuardObject guardObject, Map<Long, Descriptor> objectConditionMap)
    {
        long conditionID = guardObject.getConditionID();
        if(objectConditionMap.containsKey(conditionID))
            return objectConditionMap.get(conditionID).getDescription();
        else
            return getEmptyValue();
    }

    /**
     * Labels are added in a fixed order: alarm, then fault, then guard state, and joined by a
     * comma with no space. An object in alarm and guarded yields two labels. Guard states outside
     * the three cases add nothing.
     */
    public static String getAllObjectConditions(IGuardObject guardObject, Map<Long, Descriptor> objectConditionMap)
    {
        List<String> allConditions = new ArrayList<String>();

        if(guardObject.getAlarmStatus() == AlarmStatus.Alarm){
            allConditions.add("Тревога");
        }

        if(guardObject.getFaultStatus() == FaultStatus.Fault){
            allConditions.add("Неисправность");
        }

        switch (guardObject.getGuardStatus())
        {
            case Guard:
                allConditions.add("Взят");
                break;
            case Partial:
                allConditions.add("Взят частично");
                break;
            case NotGuard:
                allConditions.add("Снят");
                break;
        }

        // The condition-map description is used only when no status label was produced.
        if(allConditions.isEmpty()) {
            allConditions.add(getObjectCondition(guardObject, objectConditionMap));
        }

        return allConditions.stream().collect(Collectors.joining(","));
    }

    /**
     * Same labelling as getAllObjectConditions but without the condition-map fallback, so a
     * section with no matching status returns the empty string.
     */
    public static String getAllSectionConditions(ISection section)
    {
        List<String> allConditions = new ArrayList<String>();

        if(section.getAlarmStatus() == AlarmStatus.Alarm){
            allConditions.add("Тревога");
        }

        if(section.getFaultStatus() == FaultStatus.Fault){
            allConditions.add("Неисправность");
        }

        switch (section.getGuardStatus())
        {
            case Guard:
                allConditions.add("Взят");
                break;
            case Partial:
                allConditions.add("Взят частично");
                break;
            case NotGuard:
                allConditions.add("Снят");
                break;
        }

        return allConditions.stream().collect(Collectors.joining(","));
    }

    public static String getShortEnvObjectDescription(IEnvelope envelope)
    {
        return envelope.getKey();
    }

    /**
     * Joins the driver name of every channel with commas in the order the device returns them.
     */
    public static String getDeviceChannels(IDevice device)
    {
        return device.getChannels().stream().map(IChannel::getDriverName).collect(Collectors.joining(","));
    }

    /**
     * No range check here, so a negative sensor index is shown as is.
     */
    public static String getZoneIndex(IEnvelope envelope)
    {
        return String.valueOf(envelope.getSensor());
    }

    public static String getZoneAndSectionIndexIfExist(IEnvelope envelope)
    {
        int sensorIndex = envelope.getSensor();
        int sectionIndex = envelope.getSection();

        // Empty only when both indexes are non-positive. Section 0 and sensor 5 give "0/5", and
        // section 2 with sensor -1 gives "2/-1".
        if(sectionIndex <= 0 && sensorIndex <= 0)
        {
            return getEmptyValue();
        }

        return  sectionIndex + "/" + sensorIndex;
    }

    public static String getZoneIndexIfExist(IEnvelope envelope)
    {
        int sensorIndex = envelope.getSensor();

        // Unlike the pair version, zero is kept, so sensor 0 gives "0" and only negatives are
        // blanked.
        if(sensorIndex < 0)
        {
            return getEmptyValue();
        }

        return  String.valueOf(sensorIndex);
    }

    public static String getZoneType(ISensor sensor)
    {
        if(sensor == null)
        {
            return getEmptyValue();
        }

        return sensor.getType().name();
    }

    public static String getZoneTypeIfExist(ISensor sensor, SensorTypePrototype[] sensorTypePrototypes)
    {
        if(sensor == null)
        {
            return getEmptyValue();
        }

        // Matches a prototype whose English name equals the sensor type's enum constant name. The
        // first match wins, and its Russian name is returned. Without a match the raw constant
        // name is shown.
        SensorTypePrototype sensorTypePrototype = Arrays.stream(sensorTypePrototypes).filter(sensorType -> sensorType.getNameEng().equals(sensor.getType().name())).findFirst().orElse(null);
        if(sensorTypePrototype != null)
        {
            return sensorTypePrototype.getNameRus();
        }

        return sensor.getType().name();
    }

    public static String getZoneName(ISensor sensor)
    {
        if(sensor == null)
        {
            return getEmptyValue();
        }

        return sensor.getDescription();
    }

    public static String getEnvelopeTypeIfExist(IEnvelope envelope, EventCategoryPrototype[] envelopedTypes)
    {
        // The first category whose id equals the envelope's type supplies the description. An
        // unknown type gives the empty value.
        EventCategoryPrototype eventCategoryPrototype = Arrays.stream(envelopedTypes).filter(eventCategory -> eventCategory.getId() == envelope.getType()).findFirst().orElse(null);
        if(eventCategoryPrototype != null)
        {
            return eventCategoryPrototype.getDescription();
        }

        return getEmptyValue();
    }

    public static String getZoneNameIfExist(ISensor sensor)
    {
        if(sensor == null)
        {
            return getEmptyValue();
        }

        return sensor.getDescription();
    }
}
