/*
 * Names each kind of object that can be broadcast and converts between that kind, the EPPS object
 * type, a runtime object and a packed byte form. toEpps and fromEpps translate 26 kinds one to one
 * in both directions. getBroadcastType classifies a runtime object by the interface it implements.
 * unpackObject picks the constructor that rebuilds an object of a given kind from bytes at an
 * offset, so a kind found by getBroadcastType can later be passed with the bytes to unpackObject.
 * The enum holds no state of its own, and no method depends on another being called first.
 */
package smpo.common.enums;

import java.util.Collection;
import java.util.TimeZone;

import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.interfaces.IActivity;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IAlarmReport;
import smpo.common.interfaces.ICondition;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IEventTable;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.IObjectImage;
import smpo.common.interfaces.IObjectPlan;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IRole;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.ISound;
import smpo.common.interfaces.IToken;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatch;
import smpo.common.interfaces.IWatcher;
import smpo.common.interfaces.ReportTemplate;
import smpo.common.primitives.Activity;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.primitives.Condition;
import smpo.common.primitives.WatchPrototype;
import smpo.common.prototypes.AlarmPrototype;
import smpo.common.prototypes.AlarmReportPrototype;
import smpo.common.prototypes.ContractPrototype;
import smpo.common.prototypes.CustomerPrototype;
import smpo.common.prototypes.DevicePrototype;
import smpo.common.prototypes.EnvelopePrototype;
import smpo.common.prototypes.EventTablePrototype;
import smpo.common.prototypes.ExtenderPrototype;
import smpo.common.prototypes.FaultPrototype;
import smpo.common.prototypes.GuardGroupPrototype;
import smpo.common.prototypes.GuardObjectPrototype;
import smpo.common.prototypes.HistoryPrototype;
import smpo.common.prototypes.ObjectImagePrototype;
import smpo.common.prototypes.ObjectPlanPrototype;
import smpo.common.prototypes.ObjectTypePrototype;
import smpo.common.prototypes.ReportTemplatePrototype;
import smpo.common.prototypes.ResponsiblePrototype;
import smpo.common.prototypes.RolePrototype;
import smpo.common.prototypes.SectionPrototype;
import smpo.common.prototypes.SensorPrototype;
import smpo.common.prototypes.SoundPrototype;
import smpo.common.prototypes.TokenPrototype;
import smpo.common.prototypes.UserPrototype;
import smpo.common.prototypes.WatcherPrototype;

/**
 * Thirty-one constants; Unknown is the fallback of fromEpps and getBroadcastType, while Personal,
 * Collection, Activity and Sensor have no EPPS counterpart in toEpps.
 */
public enum BroadcastType {
    Unknown, Envelope, Alarm, Object, Group, Command, Contract, Device, Section, Customer, Watcher,
    User, Fault, History, Personal, Condition, Extender, Activity, Sensor, Collection, Responsible, Image,
    Plan, Table, ObjectType, Report, Role, Sound, Watch, Token, AlarmReport;

    /**
     * Maps a constant to its EPPS type through a switch, where 26 constants have a case. Unknown,
     * Personal, Collection, Activity and Sensor fall to default and yield UNDEFINED. For example,
     * Watcher becomes EXECUTOR, but Sensor becomes UNDEFINED even though unpackObject can still
     * rebuild a Sensor.
     */
    public EPPSObjectType toEpps() {
        switch (this) {
            case Envelope:
                return EPPSObjectType.ENVELOPE;
            case Alarm:
                return EPPSObjectType.ALARM;
            case Fault:
                return EPPSObjectType.FAULT;
            case Contract:
                return EPPSObjectType.CONTRACT;
            case Object:
                return EPPSObjectType.OBJECT;
            case Device:
                return EPPSObjectType.DEVICE;
            case Group:
                return EPPSObjectType.GROUP;
            case User:
                return EPPSObjectType.USER;
            case Condition:
                return EPPSObjectType.CONDITION;
            case Command:
                return EPPSObjectType.COMMAND;
            case History:
                return EPPSObjectType.HISTORY;
            case Responsible:
                return EPPSObjectType.RESPONSIBLE;
            case Customer:
                return EPPSObjectType.CUSTOMER;
            // Only pair whose names differ: Watcher goes out as EXECUTOR, and fromEpps maps
            // EXECUTOR back to Watcher.
            case Watcher:
                return EPPSObjectType.EXECUTOR;
            case Section:
                return EPPSObjectType.SECTION;
            case Image:
                return EPPSObjectType.IMAGE;
            case Plan:
                return EPPSObjectType.PLAN;
            case Table:
                return EPPSObjectType.TABLE;
            case ObjectType:
                return EPPSObjectType.OBJECTTYPE;
            case Report:
                return EPPSObjectType.REPORT;
            case Role:
                return EPPSObjectType.ROLE;
            case Sound:
                return EPPSObjectType.SOUND;
            case Watch:
                return EPPSObjectType.WATCH;
            case Token:
                return EPPSObjectType.TOKEN;
            case AlarmReport:
                return EPPSObjectType.ALARM_REPORT;
            case Extender:
                return EPPSObjectType.EXTENDER;
            // A constant added to the enum without its own case lands here and converts to
            // UNDEFINED.
            default:
                return EPPSObjectType.UNDEFINED;
        }
    }

    /**
     * Inverse of toEpps for the same 26 pairs, so fromEpps(x.toEpps()) gives x back for each of
     * them. UNDEFINED and any other EPPS type return Unknown. A null type throws
     * NullPointerException at the switch.
     */
    public static BroadcastType fromEpps(EPPSObjectType type) {
        switch (type) {
            case ENVELOPE:
                return Envelope;
            case ALARM:
                return Alarm;
            case FAULT:
                return Fault;
            case CONTRACT:
                return Contract;
            case OBJECT:
                return Object;
            case DEVICE:
                return Device;
            case GROUP:
                return Group;
            case USER:
                return User;
            case CONDITION:
                return Condition;
            case COMMAND:
                return Command;
            case HISTORY:
                return History;
            case RESPONSIBLE:
                return Responsible;
            case CUSTOMER:
                return Customer;
            case EXECUTOR:
                return Watcher;
            case SECTION:
                return Section;
            case IMAGE:
                return Image;
            case PLAN:
                return Plan;
            case TABLE:
                return Table;
            case OBJECTTYPE:
                return ObjectType;
            case REPORT:
                return Report;
            case ROLE:
                return Role;
            case SOUND:
                return Sound;
            case WATCH:
                return Watch;
            case TOKEN:
                return Token;
            case ALARM_REPORT:
                return AlarmReport;
            case EXTENDER:
                return Extender;
            default:
                return Unknown;
        }
    }

    /**
     * Tests instanceof in a fixed order and returns the first match, so an object implementing
     * several of these interfaces gets the earliest kind listed. For example, one that is both
     * IAlarm and IFault yields Alarm, so reordering the tests changes results. Personal is never
     * returned here.
     */
    public static BroadcastType getBroadcastType(Object data) {
        // Collection is tested first, so any collection is classified as Collection whatever its
        // elements are, an empty one included.
        if (data instanceof Collection)
            return BroadcastType.Collection;
        else if (data instanceof IEnvelope)
            return Envelope;
        else if (data instanceof IAlarm)
            return Alarm;
        else if (data instanceof IGuardObject)
            return Object;
        else if (data instanceof IGuardGroup)
            return Group;
        else if (data instanceof IResponsible)
            return Responsible;
        else if (data instanceof IContract)
            return Contract;
        else if (data instanceof IDevice)
            return Device;
        else if (data instanceof ISection)
            return Section;
        else if (data instanceof ISensor)
            return Sensor;
        else if (data instanceof ICustomer)
            return Customer;
        else if (data instanceof IWatcher)
            return Watcher;
        else if (data instanceof IUser)
            return User;
        else if (data instanceof IFault)
            return Fault;
        else if (data instanceof IHistory)
            return History;
        else if (data instanceof ICondition)
            return Condition;
        else if (data instanceof IActivity)
            return Activity;
        else if (data instanceof IExtender)
            return Extender;
        else if (data instanceof IObjectImage)
            return Image;
        else if (data instanceof IObjectPlan)
            return Plan;
        else if (data instanceof IEventTable)
            return Table;
        else if (data instanceof CommandDescriptor)
            return Command;
        else if (data instanceof IObjectType)
            return ObjectType;
        else if (data instanceof ReportTemplate)
            return Report;
        else if (data instanceof IRole)
            return Role;
        else if (data instanceof ISound)
            return Sound;
        else if (data instanceof IWatch)
            return Watch;
        else if (data instanceof IToken)
            return Token;
        else if (data instanceof IAlarmReport)
            return AlarmReport;
        // Reached by null, which matches no instanceof test, and by objects implementing none of
        // the tested types.
        return Unknown;
    }

    /**
     * Rebuilds an object by calling the constructor for the given kind, passing the packet, the
     * start offset and the time zone tz. The constructor does all the reading, so offset has to
     * point at the start of that kind's packed form. Unlike toEpps, Sensor and Activity have cases
     * here.
     */
    public static IPackable unpackObject(TimeZone tz, BroadcastType broadcastType, byte[] packet, int offset) {
        // A null broadcastType throws NullPointerException at this switch.
        switch (broadcastType) {
            case Envelope:
                return new EnvelopePrototype(packet, offset, tz);
            case Alarm:
                return new AlarmPrototype(packet, offset, tz);
            case Fault:
                return new FaultPrototype(packet, offset, tz);
            case Contract:
                return new ContractPrototype(packet, offset, tz);
            case Object:
                return new GuardObjectPrototype(packet, offset, tz);
            case Device:
                return new DevicePrototype(packet, offset, tz);
            case Group:
                return new GuardGroupPrototype(packet, offset, tz);
            case User:
                return new UserPrototype(packet, offset, tz);
            // Condition, CommandDescriptor, WatchPrototype and Activity come from the primitives
            // package rather than the prototypes package.
            case Condition:
                return new Condition(packet, offset, tz);
            case Command:
                return new CommandDescriptor(packet, offset, tz);
            case History:
                return new HistoryPrototype(packet, offset, tz);
            case Responsible:
                return new ResponsiblePrototype(packet, offset, tz);
            case Customer:
                return new CustomerPrototype(packet, offset, tz);
            case Watcher:
                return new WatcherPrototype(packet, offset, tz);
            case Section:
                return new SectionPrototype(packet, offset, tz);
            case Image:
                return new ObjectImagePrototype(packet, offset, tz);
            case Plan:
                return new ObjectPlanPrototype(packet, offset, tz);
            case Table:
                return new EventTablePrototype(packet, offset, tz);
            case ObjectType:
                return new ObjectTypePrototype(packet, offset, tz);
            case Report:
                return new ReportTemplatePrototype(packet, offset, tz);
            case Role:
                return new RolePrototype(packet, offset, tz);
            case Sound:
                return new SoundPrototype(packet, offset, tz);
            case Watch:
                return new WatchPrototype(packet, offset, tz);
            case Token:
                return new TokenPrototype(packet, offset, tz);
            case AlarmReport:
                return new AlarmReportPrototype(packet, offset, tz);
            case Extender:
                return new ExtenderPrototype(packet, offset, tz);
            case Sensor:
                return new SensorPrototype(packet, offset, tz);
            case Activity:
                return new Activity(packet, offset, tz);
        }
        // Unknown, Personal and Collection have no case and end here, so the result can be null.
        return null;
    }
}
