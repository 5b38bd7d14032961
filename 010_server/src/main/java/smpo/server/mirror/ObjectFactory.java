/*
 * Turns incoming packets into server objects, answers direct lookups by ident or time range,
 * applies received objects to the in-memory caches, and builds per-watcher change indexes. create
 * matches the requested class to a concrete server object and fills it from the packet.
 * searchDirect loads single records or time-ranged lists and keeps only those of one watcher id.
 * addToCache routes an already built object to GuardFactory, EventConverter or NetFactory
 * according to its type and deleted flag. findAllIndex and findMyIndex both go through getIndex,
 * which maps each selected object's ident to its update time. The singleton lives in the inherited
 * instance field, and the local nest from Settings decides which objects count as this server's
 * own.
 */
package smpo.server.mirror;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.frames.EPPSFrameIndex;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.exceptions.AccessDeniedException;
import smpo.common.exceptions.AlarmNotFoundException;
import smpo.common.exceptions.EnvelopeNotFoundException;
import smpo.common.exceptions.FaultNotFoundException;
import smpo.common.exceptions.FiscalNotFoundException;
import smpo.common.exceptions.HistoryNotFoundException;
import smpo.common.exceptions.ImageNotFoundException;
import smpo.common.exceptions.PlanNotFoundException;
import smpo.common.exceptions.SoundNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IAlarmReport;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IChannelParameter;
import smpo.common.interfaces.ICondition;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.ICustomerPhone;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IDevicePhone;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IEventTable;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IFiscal;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.IObjectImage;
import smpo.common.interfaces.IObjectPhone;
import smpo.common.interfaces.IObjectPlan;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IPhoneAction;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IResponsiblePhone;
import smpo.common.interfaces.IRole;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.ISound;
import smpo.common.interfaces.IToken;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IUserParameter;
import smpo.common.interfaces.IWatch;
import smpo.common.interfaces.IWatchDay;
import smpo.common.interfaces.IWatcher;
import smpo.common.interfaces.IWatcherPhone;
import smpo.common.interfaces.ReportTemplate;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.primitives.Condition;
import smpo.common.primitives.DutyModData;
import smpo.common.prototypes.ObjectFactoryAbstract;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.data.AlarmReport;
import smpo.server.data.ObjectType;
import smpo.server.data.convert.EventConverter;
import smpo.server.data.convert.EventTable;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.NetFactory;
import smpo.server.factory.Settings;
import smpo.server.primitives.Alarm;
import smpo.server.primitives.Channel;
import smpo.server.primitives.ChannelParameter;
import smpo.server.primitives.Contract;
import smpo.server.primitives.Customer;
import smpo.server.primitives.CustomerPhone;
import smpo.server.primitives.Device;
import smpo.server.primitives.DevicePhone;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.Extender;
import smpo.server.primitives.Fault;
import smpo.server.primitives.Fiscal;
import smpo.server.primitives.GuardGroup;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.History;
import smpo.server.primitives.ObjectImage;
import smpo.server.primitives.ObjectPhone;
import smpo.server.primitives.ObjectPlan;
import smpo.server.primitives.ObjectWatch;
import smpo.server.primitives.ObjectWatchDay;
import smpo.server.primitives.PassKey;
import smpo.server.primitives.PhoneAction;
import smpo.server.primitives.ReportTemplateImpl;
import smpo.server.primitives.Responsible;
import smpo.server.primitives.ResponsiblePhone;
import smpo.server.primitives.Role;
import smpo.server.primitives.Section;
import smpo.server.primitives.Sensor;
import smpo.server.primitives.User;
import smpo.server.primitives.UserParameter;
import smpo.server.primitives.UserSound;
import smpo.server.primitives.UserToken;
import smpo.server.primitives.Watcher;
import smpo.server.primitives.WatcherPhone;

/**
 * Специфическая фабрика заданных примитивов
 */
public class ObjectFactory extends ObjectFactoryAbstract {

    // Название журнала
    private static final String LOG_NAME = "objectFactory";

    static {
        // Class initialisation stores the factory in the inherited instance field, so getInstance
        // can return it as soon as ObjectFactory is loaded.
        instance = new ObjectFactory();
    }

    /**
     * Returns the inherited instance cast to this class; the cast relies on instance holding the
     * ObjectFactory that the static block put there.
     */
    public static ObjectFactory getInstance() {
        return (ObjectFactory) instance;
    }

    /**
     * Возвращает сконструированного импортёра или добавляет в список тех что
     * ждут своей очереди
     */
    @Override
    public IEPPSObject create(UUID receiver, Class c, long originID, TimeZone tz, EPPSBuffer packet) {
        // o stays null until a branch below matches. The branches are tested top to bottom and the
        // first match wins, so a class implementing both IAlarm and IFault produces an Alarm,
        // never a Fault.
        Object o = null;
        try {
            // isAssignableFrom accepts c when it is the interface itself or any type implementing
            // or extending it, so callers may pass either an interface or a concrete class.
            if (IAlarm.class.isAssignableFrom(c)) {
                o = new Alarm();
            } else if (IFault.class.isAssignableFrom(c)) {
                o = new Fault();
            } else if (IEnvelope.class.isAssignableFrom(c)) {
                o = new Envelope();
            } else if (IContract.class.isAssignableFrom(c)) {
                o = new Contract();
            } else if (IDevice.class.isAssignableFrom(c)) {
                o = new Device();
            } else if (IGuardObject.class.isAssignableFrom(c)) {
                o = new GuardObject();
            } else if (IGuardGroup.class.isAssignableFrom(c)) {
                o = new GuardGroup();
            } else if (ICondition.class.isAssignableFrom(c)) {
                o = new Condition();
            } else if (IUser.class.isAssignableFrom(c)) {
                o = new User();
            } else if (IFiscal.class.isAssignableFrom(c)) {
                o = new Fiscal();
            } else if (IHistory.class.isAssignableFrom(c)) {
                o = new History();
            } else if (IChannel.class.isAssignableFrom(c)) {
                o = new Channel();
            } else if (ICustomer.class.isAssignableFrom(c)) {
                o = new Customer();
            } else if (IWatcher.class.isAssignableFrom(c)) {
                o = new Watcher();
            } else if (IUserParameter.class.isAssignableFrom(c)) {
                o = new UserParameter();
            } else if (IChannelParameter.class.isAssignableFrom(c)) {
                o = new ChannelParameter();
            } else if (IPhoneAction.class.isAssignableFrom(c)) {
                o = new PhoneAction();
            } else if (IResponsiblePhone.class.isAssignableFrom(c)) {
                o = new ResponsiblePhone();
            } else if (IWatcherPhone.class.isAssignableFrom(c)) {
                o = new WatcherPhone();
            } else if (ICustomerPhone.class.isAssignableFrom(c)) {
                o = new CustomerPhone();
            } else if (IDevicePhone.class.isAssignableFrom(c)) {
                o = new DevicePhone();
            } else if (IObjectPhone.class.isAssignableFrom(c)) {
                o = new ObjectPhone();
            } else if (IResponsible.class.isAssignableFrom(c)) {
                o = new Responsible();
            } else if (ISection.class.isAssignableFrom(c)) {
                o = new Section();
            } else if (IExtender.class.isAssignableFrom(c)) {
                o = new Extender();
            } else if (ISensor.class.isAssignableFrom(c)) {
                o = new Sensor();
            } else if (IPassKey.class.isAssignableFrom(c)) {
                o = new PassKey();
            } else if (IRole.class.isAssignableFrom(c)) {
                o = new Role();
            } else if (IEventTable.class.isAssignableFrom(c)) {
                o = new EventTable();
            } else if (IObjectType.class.isAssignableFrom(c)) {
                o = new ObjectType();
            } else if (CommandDescriptor.class.equals(c)) {
                o = new CommandDescriptor();
            } else if (IObjectImage.class.isAssignableFrom(c)) {
                o = new ObjectImage();
            } else if (IObjectPlan.class.isAssignableFrom(c)) {
                o = new ObjectPlan();
            } else if (ReportTemplate.class.isAssignableFrom(c)) {
                // The type matched and the object built can differ: ReportTemplate gives
                // ReportTemplateImpl, ISound gives UserSound, IWatch gives ObjectWatch and IToken
                // gives UserToken.
                o = new ReportTemplateImpl();
            } else if (ISound.class.isAssignableFrom(c)) {
                o = new UserSound();
            } else if (IWatch.class.isAssignableFrom(c)) {
                o = new ObjectWatch();
            } else if (IToken.class.isAssignableFrom(c)) {
                o = new UserToken();
            } else if (IAlarmReport.class.isAssignableFrom(c)) {
                o = new AlarmReport();
            } else if (IWatchDay.class.isAssignableFrom(c)) {
                o = new ObjectWatchDay();
            } else if (DutyModData.class.isAssignableFrom(c)) {
                o = new DutyModData();
            }
            // apply fills the new object from packet for receiver, using originID and tz. A false
            // result passes the same object to addRequest under receiver. Either way the object is
            // returned below, so the caller may get one that was also handed to addRequest.
            if (!((IEPPSObject) o).apply(receiver, originID, tz, packet)) {
                addRequest(receiver, (IEPPSObject) o);
            }
        } catch (SQLException ex) {
            // An SQLException is logged and the caller gets null instead of a partly filled object.
            Log.log(LOG_NAME, "search").error(ex, ex);
            o = null;
        }
        // Returns the built object, or null when any step in the try block threw an SQLException.
        return (IEPPSObject) o;
    }

    /**
     * Loads one record of the given type by ident and returns it only if its watcher id equals
     * watcherID. On a mismatch, or for any type outside the eight handled cases, it returns null.
     * ENVELOPE, FISCAL, HISTORY, ALARM and FAULT need the ident to be a UUID string, and
     * UUID.fromString throws IllegalArgumentException on anything else. Example: an ALARM ident
     * whose record belongs to watcher 5 yields null when watcherID is 7.
     */
    @Override
    public IEPPSObject searchDirect(EPPSObjectType type, String ident, long watcherID)
            throws SQLException,
            EnvelopeNotFoundException,
            FiscalNotFoundException,
            HistoryNotFoundException,
            AlarmNotFoundException,
            FaultNotFoundException,
            ImageNotFoundException,
            PlanNotFoundException,
            SoundNotFoundException {
        switch (type) {
            case ENVELOPE:
                // Not-found exceptions from this lookup are not caught. A missing record therefore
                // reaches the caller as an exception, while a record of another watcher gives
                // null.
                Envelope envelope = new Envelope(UUID.fromString(ident));
                if (envelope.getWatcherId() == watcherID) {
                    return envelope;
                }
                // break leads to the shared return null below, which is the result for a watcher
                // mismatch in every case.
                break;
            case FISCAL:
                Fiscal fiscal = new Fiscal(UUID.fromString(ident));
                if (fiscal.getWatcherId() == watcherID) {
                    return fiscal;
                }
                break;
            case HISTORY:
                History history = new History(UUID.fromString(ident));
                if (history.getWatcherId() == watcherID) {
                    return history;
                }
                break;
            case ALARM:
                Alarm alarm = new Alarm(UUID.fromString(ident));
                if (alarm.getWatcherId() == watcherID) {
                    return alarm;
                }
                break;
            case FAULT:
                Fault fault = new Fault(UUID.fromString(ident));
                if (fault.getWatcherId() == watcherID) {
                    return fault;
                }
                break;
            case IMAGE:
                // Images, plans and sounds are looked up by the raw ident string, not by a parsed
                // UUID.
                ObjectImage image = new ObjectImage(ident);
                if (image.getWatcherId() == watcherID) {
                    return image;
                }
                break;
            case PLAN:
                ObjectPlan plan = new ObjectPlan(ident);
                if (plan.getWatcherId() == watcherID) {
                    return plan;
                }
                break;
            case SOUND:
                UserSound sound = new UserSound(ident);
                if (sound.getWatcherId() == watcherID) {
                    return sound;
                }
                break;
        }
        return null;
    }

    /**
     * Lists records of the given type between start and the current AtomTime, limited to
     * watcherID. Only FISCAL, HISTORY and ENVELOPE are handled; every other type gives an empty
     * list. stop is read once when the call begins, so records stamped later are left for a
     * following request. The raw List lets each typed result be returned as List<IEPPSObject>.
     */
    @Override
    public List<IEPPSObject> searchDirect(EPPSObjectType type, Timestamp start, long watcherID) throws Exception {
        Timestamp stop = AtomTime.currentTime();
        List list;
        // Switching on the name string matches constants by their exact spelling, so renaming a
        // constant moves it into the default branch without a compile error.
        switch (type.name()) {
            case "FISCAL":
                // Fiscal and history lists take the watcher id directly, so they need no filtering
                // afterwards.
                list = Fiscal.list(watcherID, start, stop);
                break;
            case "HISTORY":
                list = History.list(watcherID, start, stop);
                break;
            case "ENVELOPE":
                // removeIf below needs the list returned by Envelope.list to be modifiable; an
                // unmodifiable list would throw UnsupportedOperationException.
                list = Envelope.list(null, start, stop, 0, 0L);
                // Events carry no watcher column, so those of other watchers are dropped here.
                list.removeIf(e -> ((IEnvelope) e).getWatcherId() != watcherID);
                break;
            default:
                // The fallback is a fresh ArrayList, so callers receive a modifiable empty list
                // rather than null.
                list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Applies an object received from elsewhere to the server caches. Each branch tests one type,
     * in order, and the first match wins, so an object implementing several of these interfaces is
     * handled only by the earliest. For most types, a set deleted flag calls the matching
     * rawRemove method on GuardFactory and a clear flag calls the matching add method. Objects
     * matching no branch are ignored without a log line. SQLException and AccessDeniedException
     * from the called caches propagate.
     */
    public void addToCache(Object o) throws SQLException, AccessDeniedException {
        if (o instanceof IContract) {
            if (((IContract) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete contract: " + o.toString());
                GuardFactory.getInstance().rawRemoveContract((IContract) o);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update contract: " + o.toString());
                GuardFactory.getInstance().addContract((IContract) o);
            }
        } else if (o instanceof IGuardObject) {
            if (((IGuardObject) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete object: " + o.toString());
                // The object, group, user-update and alarm report calls cast to the concrete
                // server classes. They therefore need those exact implementations, and another
                // implementation of the interface would fail with ClassCastException.
                GuardFactory.getInstance().rawRemoveObject((GuardObject) o);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update object: " + o.toString());
                GuardFactory.getInstance().addObject((GuardObject) o);
            }
        } else if (o instanceof IWatch) {
            if (((IWatch) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete watch: " + o.toString());
                GuardFactory.getInstance().rawRemoveWatch((IWatch) o);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update watch: " + o.toString());
                GuardFactory.getInstance().addWatch((IWatch) o);
            }
        } else if (o instanceof IDevice) {
            if (((IDevice) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete device: " + o.toString());
                GuardFactory.getInstance().rawRemoveDevice((IDevice) o);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update device: " + o.toString());
                GuardFactory.getInstance().addDevice((IDevice) o);
            }
        } else if (o instanceof IGuardGroup) {
            if (((IGuardGroup) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete guard group: " + o.toString());
                GuardFactory.getInstance().rawRemoveGroup((GuardGroup) o);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update guard group: " + o.toString());
                GuardFactory.getInstance().addGroup((GuardGroup) o);
            }
        } else if (o instanceof IUser) {
            if (((IUser) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete user: " + o.toString());
                GuardFactory.getInstance().rawRemoveUser((IUser) o, true);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update user: " + o.toString());
                GuardFactory.getInstance().addUser((User) o);
            }
        } else if (o instanceof IResponsible) {
            if (((IResponsible) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete responsible: " + o.toString());
                GuardFactory.getInstance().rawRemoveResponsible((IResponsible) o);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update responsible: " + o.toString());
                GuardFactory.getInstance().addResponsible((IResponsible) o);
            }
            // This runs after either branch, so the NetFactory user store is refreshed on both
            // removal and update of a responsible. It is the only branch that touches NetFactory.
            NetFactory.getInstance().refreshUserStore();
        } else if (o instanceof ICustomer) {
            if (((ICustomer) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete customer: " + o.toString());
                GuardFactory.getInstance().rawRemoveCustomer((ICustomer) o);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update customer: " + o.toString());
                GuardFactory.getInstance().addCustomer((ICustomer) o);
            }
        } else if (o instanceof IObjectImage) {
            if (((IObjectImage) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete image: " + o.toString());
                GuardFactory.getInstance().rawRemoveObjectImage((IObjectImage) o);
            } else {
                // An image update is only logged; the cache changes only when the image is
                // deleted. Plans and sounds below follow the same pattern.
                Log.log(LOG_NAME, "addToCache").info("Update image: " + o.toString());
            }
        } else if (o instanceof IObjectPlan) {
            if (((IObjectPlan) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete plan: " + o.toString());
                GuardFactory.getInstance().rawRemoveObjectPlan((IObjectPlan) o);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update plan: " + o.toString());
            }
        } else if (o instanceof ISection) {
            // Sections are added without any deleted check, and extenders below are only logged.
            Log.log(LOG_NAME, "addToCache").info("Add section: " + o.toString());
            GuardFactory.getInstance().addSection((ISection) o);
        } else if (o instanceof IExtender) {
            Log.log(LOG_NAME, "addToCache").info("Add extender: " + o.toString());
        } else if (o instanceof IRole) {
            if (((IRole) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete role: " + o.toString());
                GuardFactory.getInstance().rawRemoveRole((IRole) o);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update role: " + o.toString());
                GuardFactory.getInstance().addRole((IRole) o);
            }
        } else if (o instanceof IEventTable) {
            if (((IEventTable) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete event table: " + o.toString());
                // The table leaves the converter first, and then its own record is deleted through
                // IDBObject. An SQLException from delete propagates after the converter has
                // already dropped the table.
                EventConverter.getInstance().removeTable((IEventTable) o);
                ((IDBObject) o).delete();
            } else {
                // updateLayer runs before addTable, so if it throws TableNotFoundException the
                // table is not added to the converter; the error is logged and addToCache returns
                // normally. An SQLException is not caught here and propagates.
                try {
                    Log.log(LOG_NAME, "addToCache").info("Update event table: " + o.toString());
                    ((EventTable) o).updateLayer();
                    EventConverter.getInstance().addTable((IEventTable) o);
                } catch (TableNotFoundException ex) {
                    Log.log(LOG_NAME, "addToCache").error(ex, ex);
                }
            }
        } else if (o instanceof IObjectType) {
            if (((IObjectType) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete object type: " + o.toString());
                GuardFactory.getInstance().rawRemoveObjectType((IObjectType) o);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update object type: " + o.toString());
                GuardFactory.getInstance().addObjectType((IObjectType) o);
            }
        } else if (o instanceof ReportTemplate) {
            if (((ReportTemplate) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete report template: " + o.toString());
                GuardFactory.getInstance().rawRemoveReport((ReportTemplate) o);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update report template: " + o.toString());
                GuardFactory.getInstance().addReport((ReportTemplate) o);
            }
        } else if (o instanceof ISound) {
            if (((ISound) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete sound: " + o.toString());
                GuardFactory.getInstance().rawRemoveSound((ISound) o);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update sound: " + o.toString());
            }
        } else if (o instanceof IToken) {
            // Tokens have no deleted branch, so every token that reaches here is added.
            Log.log(LOG_NAME, "addToCache").info("Update token: " + o.toString());
            GuardFactory.getInstance().addUserToken((IToken) o);
        } else if (o instanceof IAlarmReport) {
            if (((IAlarmReport) o).isDeleted()) {
                Log.log(LOG_NAME, "addToCache").info("Delete alarm report: " + o.toString());
                GuardFactory.getInstance().rawRemoveAlarmReport((AlarmReport) o);
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update alarm report: " + o.toString());
                GuardFactory.getInstance().addAlarmPeport((AlarmReport) o);
            }
        } else if (o instanceof IFault) {
            // Faults, alarms and history records are only logged; no cache changes for them. The
            // inactive test comes first, so a fault that is both inactive and just created logs as
            // done.
            if (!((IFault) o).isActive()) {
                Log.log(LOG_NAME, "addToCache").info("Fault done: " + o.toString());
            } else if (((IFault) o).isJustCreated()) {
                Log.log(LOG_NAME, "addToCache").info("Create fault: " + o.toString());
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update fault: " + o.toString());
            }
        } else if (o instanceof IAlarm) {
            if (!((IAlarm) o).isActive()) {
                Log.log(LOG_NAME, "addToCache").info("Alarm done: " + o.toString());
            } else {
                Log.log(LOG_NAME, "addToCache").info("Update/create alarm: " + o.toString());
            }
        } else if (o instanceof IHistory) {
            Log.log(LOG_NAME, "addToCache").info("Update history: " + o.toString());
        }
    }

    /**
     * Index of the watcher's objects that also includes those whose nest differs from this
     * server's, for the types where getIndex honours cookAll.
     */
    @Override
    public EPPSFrameIndex findAllIndex(EPPSObjectType type, long watcherID)
            throws SQLException,
            WatcherNotFoundException {
        return getIndex(type, watcherID, true);
    }

    /**
     * Index limited to objects whose nest equals this server's nest, for every type that checks
     * nest.
     */
    @Override
    public EPPSFrameIndex findMyIndex(EPPSObjectType type, long watcherID)
            throws SQLException,
            WatcherNotFoundException {
        return getIndex(type, watcherID, false);
    }

    /**
     * Builds an index of the given type for the watcher, mapping each selected object's ident to
     * its update time. Deleted objects are skipped wherever a deleted flag is checked; tokens are
     * not checked. cookAll relaxes the nest test for IMAGE, PLAN, SOUND, OBJECTTYPE, CONTRACT,
     * OBJECT, WATCH, DEVICE, RESPONSIBLE, GROUP, USER, CUSTOMER, ALARM_REPORT, REPORT and TOKEN.
     * ALARM, FAULT, TABLE and ROLE always require the local nest. A type with no case returns an
     * index that holds only its data type.
     */
    private EPPSFrameIndex getIndex(EPPSObjectType type, long watcherID, boolean cookAll)
            throws SQLException,
            WatcherNotFoundException {
        EPPSFrameIndex index = new EPPSFrameIndex().setDataType(type);
        // The cases below compare against w.getId() rather than watcherID, so the watcher must
        // resolve here before any case runs.
        IWatcher w = GuardFactory.getInstance().getWatcher(watcherID);
        // Calling equals on nest, not on the object's value, means an object with no nest fails
        // the test instead of throwing.
        UUID nest = Settings.getInstance().getNest();
        switch (type) {
            case ENVELOPE:
                try {
                    // ENVELOPE, FISCAL and HISTORY each get a single entry under the fixed key
                    // shown. That entry is the update time of the last received record for the
                    // watcher, whatever cookAll is. When no record exists, the exception is logged
                    // and the index stays empty.
                    IEnvelope c = Envelope.getLastReceivedRecord(w.getId());
                    index.getIndex().put("", c.getUpdated());
                } catch (EnvelopeNotFoundException ex) {
                    Log.log(LOG_NAME, "ENVELOPE: ").error(ex, ex);
                }
                break;
            case FISCAL:
                try {
                    IFiscal c = Fiscal.getLastReceivedRecord(w.getId());
                    index.getIndex().put("", c.getUpdated());
                } catch (FiscalNotFoundException ex) {
                    Log.log(LOG_NAME, "Fiscal: ").error(ex, ex);
                }
                break;
            case HISTORY:
                try {
                    IHistory c = History.getLastReceivedRecord(w.getId());
                    index.getIndex().put("", c.getUpdated());
                } catch (HistoryNotFoundException ex) {
                    Log.log(LOG_NAME, "HISTORY: ").error(ex, ex);
                }
                break;
            case ALARM:
                // Alarms and faults come from the watcher's own lists, so they need no watcher id
                // test. They are kept only when their nest is the local one.
                for (IAlarm c : w.getAlarmList()) {
                    if (!c.isDeleted() && nest.equals(c.getNest())) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case FAULT:
                for (IFault c : w.getFaultList()) {
                    if (!c.isDeleted() && nest.equals(c.getNest())) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case IMAGE:
                // ObjectImage.list, ObjectPlan.list and UserSound.list are checked here against
                // the watcher id as well as the nest-or-cookAll test. Example: for watcher 7, an
                // image of watcher 7 from another nest is left out when cookAll is false and
                // included when it is true.
                for (IObjectImage c : ObjectImage.list()) {
                    if (!c.isDeleted() && (nest.equals(c.getNest()) || cookAll)
                            && c.getWatcherId() == w.getId()) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case PLAN:
                for (IObjectPlan c : ObjectPlan.list()) {
                    if (!c.isDeleted() && (nest.equals(c.getNest()) || cookAll)
                            && c.getWatcherId() == w.getId()) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case SOUND:
                for (ISound c : UserSound.list()) {
                    if (!c.isDeleted() && (nest.equals(c.getNest()) || cookAll)
                            && c.getWatcherId() == w.getId()) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case TABLE:
                // Tables require both the watcher match and the local nest; cookAll has no effect
                // here.
                for (IEventTable c : EventConverter.getInstance().getTableList()) {
                    if (!c.isDeleted() && c.getWatcherId() == w.getId() && nest.equals(c.getNest())) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case ROLE:
                // Roles are filtered only by the deleted flag and the local nest. With no watcher
                // test, every watcher gets the same role entries.
                for (IRole c : GuardFactory.getInstance().getRolesList()) {
                    if (!c.isDeleted() && nest.equals(c.getNest())) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case OBJECTTYPE:
                // This case and those that follow read from the GuardFactory caches that
                // addToCache fills. They use the same three-part test: not deleted, same watcher,
                // and local nest unless cookAll is set.
                for (IObjectType c : GuardFactory.getInstance().getObjectTypes().values()) {
                    if (!c.isDeleted() && c.getWatcherId() == w.getId()
                            && (nest.equals(c.getNest()) || cookAll)) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case CONTRACT:
                for (IContract c : GuardFactory.getInstance().getContractList()) {
                    if (!c.isDeleted() && c.getWatcherId() == w.getId()
                            && (nest.equals(c.getNest()) || cookAll)) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case OBJECT:
                for (IGuardObject c : GuardFactory.getInstance().getObjectList()) {
                    if (!c.isDeleted() && c.getWatcherId() == w.getId()
                            && (nest.equals(c.getNest()) || cookAll)) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case WATCH:
                for (IWatch c : GuardFactory.getInstance().getWatches().values()) {
                    if (!c.isDeleted() && c.getWatcherId() == w.getId()
                            && (nest.equals(c.getNest()) || cookAll)) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case DEVICE:
                for (IDevice c : GuardFactory.getInstance().getDeviceList()) {
                    if (!c.isDeleted() && c.getWatcherId() == w.getId()
                            && (nest.equals(c.getNest()) || cookAll)) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case RESPONSIBLE:
                for (IResponsible c : GuardFactory.getInstance().getResponsibleList()) {
                    if (!c.isDeleted() && c.getWatcherId() == w.getId()
                            && (nest.equals(c.getNest()) || cookAll)) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case GROUP:
                for (IGuardGroup c : GuardFactory.getInstance().getGroupList()) {
                    if (!c.isDeleted() && c.getWatcherId() == w.getId()
                            && (nest.equals(c.getNest()) || cookAll)) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case USER:
                for (IUser c : GuardFactory.getInstance().getUserList()) {
                    if (!c.isDeleted() && c.getWatcherId() == w.getId()
                            && (nest.equals(c.getNest()) || cookAll)) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case CUSTOMER:
                for (ICustomer c : GuardFactory.getInstance().getCustomerList()) {
                    if (!c.isDeleted() && c.getWatcherId() == w.getId()
                            && (nest.equals(c.getNest()) || cookAll)) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case ALARM_REPORT:
                for (AlarmReport c : GuardFactory.getInstance().getAlarmReports().values()) {
                    if (!c.isDeleted() && c.getWatcherId() == w.getId()
                            && (nest.equals(c.getNest()) || cookAll)) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case REPORT:
                for (ReportTemplate c : GuardFactory.getInstance().getReportTemplatesList()) {
                    if (!c.isDeleted() && c.getWatcherId() == w.getId()
                            && (nest.equals(c.getNest()) || cookAll)) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case TOKEN:
                // Tokens are not tested for deletion, only for nest-or-cookAll and watcher.
                for (IToken c : GuardFactory.getInstance().getUserTokens().values()) {
                    if ((nest.equals(c.getNest()) || cookAll) && c.getWatcherId() == w.getId()) {
                        index.getIndex().put(((IEPPSObject) c).ident(), c.getUpdated());
                    }
                }
                break;
            case EXECUTOR:
                // EXECUTOR yields one entry for the watcher itself, keyed by its ident and stamped
                // with its update time.
                index.getIndex().put(((IEPPSObject) w).ident(), w.getUpdated());
                break;
        }
        // The index is returned even when a record lookup above failed. For ENVELOPE, FISCAL or
        // HISTORY the caller then sees an empty map rather than an exception.
        return index;
    }
}
