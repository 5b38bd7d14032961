/*
 * Caches decoded objects and per-receiver delivery state for a process-wide factory whose concrete
 * subclass supplies object creation and direct lookups. Incoming binary frames enter through
 * update. It sends single objects to apply, which merges into an existing object found by search
 * or else creates a new one, and it sends batch types to createList. registerObject caches objects
 * by watcher ID, type and ident, and search's default branch reads them back. Separate maps keyed
 * by receiver UUID hold registered types, posted and condition idents with their dates, queued
 * requests and the current activity, and the drop methods remove a receiver's entry from one of
 * them.
 */
package smpo.common.prototypes;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.frames.EPPSFrameBinary;
import ru.solnovex.epps.frames.EPPSFrameIndex;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.ExtenderType;
import smpo.common.exceptions.WatcherNotFoundException;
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
import smpo.common.interfaces.IFiscal;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.INested;
import smpo.common.interfaces.IObjectImage;
import smpo.common.interfaces.IObjectPlan;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IRole;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISound;
import smpo.common.interfaces.IToken;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatch;
import smpo.common.interfaces.IWatcher;
import smpo.common.interfaces.ReportTemplate;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.primitives.Condition;
import smpo.common.toolbox.Log;

public abstract class ObjectFactoryAbstract {
    /**
     * Set by a subclass; getInstance returns whatever was stored there, or null before that.
     */
    protected static ObjectFactoryAbstract instance;

    protected Map<UUID, Timestamp> anotherActivities = new ConcurrentHashMap();
    /**
     * Cache of watcher ID to object type to ident to object, filled by registerObject and read by
     * search.
     */
    protected Map<Long, Map<EPPSObjectType, Map<String, IEPPSObject>>> objects = new ConcurrentHashMap();
    protected Map<UUID, List<EPPSObjectType>> types = new ConcurrentHashMap();
    /**
     * Maps receiver to type to ident to a date and is filled by post and postObject;
     * conditionOffice has the same shape and is filled by postCondition.
     */
    protected Map<UUID,    Map<EPPSObjectType, Map<String, Date>>> postOffice = new ConcurrentHashMap();
    protected Map<UUID,    Map<EPPSObjectType, Map<String, Date>>> conditionOffice = new ConcurrentHashMap();
    /**
     * Objects queued per receiver by addRequest, including those whose apply returned false;
     * compound updates synchronize on this map.
     */
    protected Map<UUID,    List<IEPPSObject>> requestOffice = new ConcurrentHashMap();
    protected Map<UUID,    IActivity> activities = new ConcurrentHashMap();

    public static ObjectFactoryAbstract getInstance() {
        return instance;
    }

    public Object update(UUID receiver, EPPSFrameBinary o, long watcherID, TimeZone tz)
        throws WatcherNotFoundException
    {
        // Types that carry one object go through apply. FISCAL, ENVELOPE and HISTORY frames carry
        // a run of objects and go through createList. Any other type yields null.
        switch (o.getDataType()) {
        case CONDITION:
        case ALARM:
        case FAULT:
        case CONTRACT:
        case OBJECT:
        case DEVICE:
        case GROUP:
        case USER:
        case RESPONSIBLE:
        case CUSTOMER:
        case EXECUTOR:
        case SECTION:
        case ROLE:
        case TABLE:
        case OBJECTTYPE:
        case COMMAND:
        case IMAGE:
        case PLAN:
        case REPORT:
        case SOUND:
        case TOKEN:
        case WATCH:
        case ALARM_REPORT:
        case EXTENDER:
            return apply(receiver, o.getDataType(), o.getIdent(), watcherID, tz, new EPPSBuffer(o.getData()));
        case FISCAL:
        case ENVELOPE:
        case HISTORY:
            return createList(receiver, o.getDataType(), o.getIdent(), watcherID, tz, new EPPSBuffer(o.getData()));
        default:
            ;
        }
        return null;
    }

    public IEPPSObject search(EPPSObjectType type, String ident, long watcherID) {
        IEPPSObject o = null;
        try {
            // Each case resolves ident in its own way; CONDITION, COMMAND and the batch-only types
            // are never looked up and give null.
            switch (type) {
            case CONDITION:
            case COMMAND:
            case FISCAL:
            case ENVELOPE:
            case HISTORY:
                break;
            case ALARM:
            case FAULT:
            case IMAGE:
            case PLAN:
            case SOUND:
                try {
                    // Delegates to the subclass; a failure here is logged and treated as not
                    // found.
                    o = searchDirect(type, ident, watcherID);
                } catch (Exception ex) {
                    Log.log("objectFactory", "search").error(ex, ex);
                    o = null;
                }
                break;
            case SECTION:
                // ident is "<device>:<section index>"
                IDevice dev = (IDevice)search(EPPSObjectType.DEVICE, ident.split(":")[0], watcherID);
                // For example, ident "12:3" looks up device "12" and then takes its section at
                // index 3; a non-numeric index throws and the outer catch logs it.
                if (dev != null)
                    o = (IEPPSObject)dev.getSectionByIndex(Integer.parseInt(ident.split(":")[1]));
                break;
            case ROLE:
                // Linear scan that compares each role's UUID text with ident; the first match
                // wins.
                for (IRole role : GuardFactoryAbstract.getInstance().getRolesList()) {
                    if (role.getUuid().toString().equals(ident)) {
                        o = (IEPPSObject)role;
                        break;
                    }
                }
                break;
            case TABLE:
                // The ident must be a decimal table number; otherwise parseLong throws and the
                // result is null.
                o = (IEPPSObject)EventConverterAbstract.getInstance().getTable(Long.parseLong(ident));
                break;
            case EXTENDER:
                // ident is "<device>:<extender index>:<extender type ordinal>"
                String[] split = ident.split(":");
                IDevice device = (IDevice)search(EPPSObjectType.DEVICE, split[0], watcherID);
                if (device != null)
                    o = (IEPPSObject)device.getExtenderByIndex(ExtenderType.values()[Integer.parseInt(split[2])], Integer.parseInt(split[1]));
                break;
            default:
                // Any other type is read from this watcher's cache and is null unless
                // registerObject stored that ident for this watcher.
                if (objects.containsKey(watcherID) && objects.get(watcherID).containsKey(type))
                    o = objects.get(watcherID).get(type).get(ident);
            }
        } catch (Exception ex) {
            // Exceptions from parsing idents or from the factories are logged, and o is still null
            // because each branch assigns it last.
            Log.log("objectFactory", "search").error(ex, ex);
        }
        return o;
    }

    /**
     * Maps a wire type to the interface that the subclass's create receives; unlisted types give
     * null, which makes create return null.
     */
    private static Class getEPPSObjectTypesClass(EPPSObjectType type) {
        switch (type) {
        case CONDITION:
            return ICondition.class;
        case ALARM:
            return IAlarm.class;
        case FAULT:
            return IFault.class;
        case CONTRACT:
            return IContract.class;
        case OBJECT:
            return IGuardObject.class;
        case DEVICE:
            return IDevice.class;
        case GROUP:
            return IGuardGroup.class;
        case USER:
            return IUser.class;
        case RESPONSIBLE:
            return IResponsible.class;
        case CUSTOMER:
            return ICustomer.class;
        case EXECUTOR:
            return IWatcher.class;
        case SECTION:
            return ISection.class;
        case ROLE:
            return IRole.class;
        case TABLE:
            return IEventTable.class;
        case OBJECTTYPE:
            return IObjectType.class;
        case COMMAND:
            return CommandDescriptor.class;
        case IMAGE:
            return IObjectImage.class;
        case PLAN:
            return IObjectPlan.class;
        case REPORT:
            return ReportTemplate.class;
        case SOUND:
            return ISound.class;
        case TOKEN:
            return IToken.class;
        case WATCH:
            return IWatch.class;
        case ALARM_REPORT:
            return IAlarmReport.class;
       case EXTENDER:
            return IExtender.class;
        case FISCAL:
            return IFiscal.class;
        case ENVELOPE:
            return IEnvelope.class;
        case HISTORY:
            return IHistory.class;
        default:
            return null;
        }
    }

    public abstract IEPPSObject searchDirect(EPPSObjectType type, String ident, long watcherID) throws Exception;

    public abstract List<IEPPSObject> searchDirect(EPPSObjectType type, Timestamp time, long watcherID) throws Exception;

    public abstract EPPSFrameIndex findAllIndex(EPPSObjectType type, long watcherID) throws Exception;

    public abstract EPPSFrameIndex findMyIndex(EPPSObjectType type, long watcherID) throws Exception;

    public List<IEPPSObject> createList(UUID receiver, EPPSObjectType type, String ident, long watcherID, TimeZone tz, EPPSBuffer packet)
        throws WatcherNotFoundException
    {
        // fails with WatcherNotFoundException for an unknown watcher
        GuardFactoryAbstract.getInstance().getWatcher(watcherID);
        List<IEPPSObject> list = new ArrayList<>();

        try {
            // The mark before reading and the release in finally are paired even when decoding
            // stops early.
            packet.mark();
            // Objects are decoded back to back until the buffer is used up; an
            // OutOfBufferException ends the run, and the objects decoded before it are kept.
            while (packet.rest() > 0) {
                IEPPSObject o = create(receiver, type, watcherID, tz, packet);
                list.add(o);
            }
        } catch (OutOfBufferException e) {
        } finally {
            packet.release();
        }

        return list;
    }

    public IEPPSObject apply(UUID receiver, EPPSObjectType type, String ident, long watcherID, TimeZone tz, EPPSBuffer packet) {
        // When the object is already known, it updates itself from the packet, and a false result
        // queues it as a request for this receiver.
        IEPPSObject o = search(type, ident, watcherID);
        if (o != null) {
            if (!o.apply(receiver, watcherID, tz, packet))
                addRequest(receiver, o);
        } else
            o = create(receiver, type, watcherID, tz, packet);
        return o;
    }

    public IEPPSObject create(UUID receiver, EPPSObjectType type, long originID, TimeZone tz, EPPSBuffer packet) {
        Class classOfType = getEPPSObjectTypesClass(type);
        if (classOfType != null)
            return create(receiver, classOfType, originID, tz, packet);
        return null;
    }

    public abstract IEPPSObject create(UUID receiver, Class classOfType, long originID, TimeZone tz, EPPSBuffer packet);

    public void registerObject(IEPPSObject o) {
        // The watcher ID comes from the object itself, so the object must implement IIdentifiable;
        // a later object with the same type and ident replaces the earlier one.
        long watcherId = ((IIdentifiable)o).getWatcherId();
        EPPSObjectType type = o.type();
        // putIfAbsent keeps any existing inner map, so concurrent callers share one map at each
        // level.
        this.objects.putIfAbsent(watcherId, new ConcurrentHashMap<>());
        this.objects.get(watcherId).putIfAbsent(type, new ConcurrentHashMap<>());
        this.objects.get(watcherId).get(type).put(o.ident(), o);
    }

    public void registerType(UUID receiver, EPPSObjectType type) {
        this.types.putIfAbsent(receiver, new CopyOnWriteArrayList<>());
        // Appended without a duplicate check, so registering the same type twice lists it twice.
        this.types.get(receiver).add(type);
    }

    public List<EPPSObjectType> getTypes(UUID receiver) {
        // The empty default is not stored, so adding to the returned list changes nothing.
        return this.types.getOrDefault(receiver, new ArrayList<>());
    }

    public IActivity getActivity(UUID receiver) {
        return this.activities.get(receiver);
    }

    public Map<String, Date> getPosts(UUID receiver, EPPSObjectType type) {
        // Returns the live inner map, created when absent, so it is never null.
        return this.postOffice.computeIfAbsent(receiver, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(type, k -> new ConcurrentHashMap<>());
    }

    public Map<String, Date> getConditions(UUID receiver, EPPSObjectType type) {
        // Same shape and behaviour as getPosts, but over the condition map.
        return this.conditionOffice.computeIfAbsent(receiver, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(type, k -> new ConcurrentHashMap<>());
    }

    public void post(UUID receiver, EPPSObjectType type, String ident, Date date) {
        // A later date for the same ident overwrites the earlier one.
        getPosts(receiver, type).put(ident, date);
    }

    public void postObject(UUID receiver, IEPPSObject o) {
        // The date recorded is the object's update time, so the object must implement INested.
        post(receiver, o.type(), o.ident(), ((INested)o).getUpdated());
    }

    public void postCondition(UUID receiver, EPPSObjectType type, String ident, Date date) {
        getConditions(receiver, type).put(ident, date);
    }

    public void postCondition(UUID receiver, IEPPSObject o) {
        // Records the object the condition points to, not the condition itself; a condition with
        // no object records nothing.
        IEPPSObject x = (IEPPSObject)((Condition)o).getObject();

        if (x != null)
            postCondition(receiver, x.type(), x.ident(), ((INested)x).getUpdated());
    }

    public void postActivity(UUID receiver, IActivity activity) {
        this.activities.put(receiver, activity);
    }

    public void addRequest(UUID receiver, IEPPSObject o) {
        if (o != null) {
            // Locking the map makes create-then-add atomic with removeRequest's check-then-remove.
            synchronized (requestOffice) {
                this.requestOffice.putIfAbsent(receiver, new CopyOnWriteArrayList<>());
                this.requestOffice.get(receiver).add(o);
            }
        }
    }

    public List<IEPPSObject> getRequests(UUID receiver) {
        // Returns null for a receiver that has never had a request queued or removed.
        return this.requestOffice.get(receiver);
    }

    public void dropActivity(UUID receiver) {
        this.activities.remove(receiver);
    }

    public void dropPosts(UUID receiver) {
        this.postOffice.remove(receiver);
    }

    public void dropTypes(UUID receiver) {
        this.types.remove(receiver);
    }

    public void dropConditions(UUID receiver) {
        this.conditionOffice.remove(receiver);
    }

    public void removePost(UUID receiver, EPPSObjectType type, String ident) {
        // Goes through getPosts, so removing for an unknown receiver first creates its empty maps.
        getPosts(receiver, type).remove(ident);
    }

    public void removePosts(UUID receiver, Iterable<Object> list) {
        // Each element is cast to IEPPSObject, so any other element throws ClassCastException.
        for (Object o : list)
            removePost(receiver, ((IEPPSObject) o).type(), ((IEPPSObject) o).ident());
    }

    public void removeCondition(UUID receiver, EPPSObjectType type, String ident) {
        getConditions(receiver, type).remove(ident);
    }

    public void removeConditions(UUID receiver, Iterable<Object> list) {
        for (Object o : list)
            removeCondition(receiver, ((IEPPSObject) o).type(), ((IEPPSObject) o).ident());
    }

    public boolean removeRequest(UUID receiver, IEPPSObject o) {
        if (o != null) {
            synchronized (requestOffice) {
                // Creates an empty queue for the receiver as a side effect, so getRequests
                // afterwards returns an empty list rather than null.
                this.requestOffice.putIfAbsent(receiver, new CopyOnWriteArrayList<>());
                if (this.requestOffice.get(receiver).contains(o)) {
                    // Removes only the first equal entry; duplicates left by repeated addRequest
                    // calls stay queued.
                    this.requestOffice.get(receiver).remove(o);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public void clearTypes(UUID receiver) {
        // Empties the receiver's list in place but keeps the entry, unlike dropTypes, and does
        // nothing for an unknown receiver.
        types.computeIfPresent(receiver, (key, value) -> {value.clear(); return value;});
    }

    private void fillPostOffice(UUID receiver, EPPSObjectType type) {
        // Prepares the nested maps without returning them, as getPosts does on demand.
        this.postOffice.putIfAbsent(receiver, new ConcurrentHashMap<>());
        this.postOffice.get(receiver).putIfAbsent(type, new ConcurrentHashMap<>());
    }

    private void fillConditionOffice(UUID receiver, EPPSObjectType type) {
        this.conditionOffice.putIfAbsent(receiver, new ConcurrentHashMap<>());
        this.conditionOffice.get(receiver).putIfAbsent(type, new ConcurrentHashMap<>());
    }

    public Map<UUID, Timestamp> getAnotherActivities() {
        // Returns the live map, so callers' changes are shared with this factory.
        return anotherActivities;
    }

    public Map<UUID, List<IEPPSObject>> getRequestOffice() {
        return requestOffice;
    }
}
