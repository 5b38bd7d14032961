/*
 * Defines the lookup and creation contract that a concrete guard factory must supply for objects,
 * devices, groups, users, responsibles, contracts and related entities, with not-found exceptions
 * for failed lookups by id. Alongside these it keeps process-wide static state: the factory
 * instance returned by getInstance, a shared SSL context, and blocked and ready flags. Two methods
 * are implemented here. createUuid issues random UUIDs under a class-wide lock.
 * getResponsiblesByPhone searches the subclass's responsible list for a phone number.
 */
package smpo.common.prototypes;

import java.sql.SQLException;
import java.util.UUID;

import smpo.common.enums.Protocol;
import smpo.common.exceptions.AlarmNotFoundException;
import smpo.common.exceptions.CategoryNotFoundException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.CustomerNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ExtenderNotFoundException;
import smpo.common.exceptions.FaultNotFoundException;
import smpo.common.exceptions.GroupNotFoundException;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.RoleNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.exceptions.WatchNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.ICategory;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IRole;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatch;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.Descriptor;
import smpo.common.toolbox.Toolbox;

public abstract class GuardFactoryAbstract {
    protected static UUID nest = null;
    /**
     * Holds the UUID most recently returned by createUuid. It starts as a random value so the
     * first call also has something to compare against.
     */
    protected static UUID lastUuid = java.util.UUID.randomUUID();
    protected static javax.net.ssl.SSLContext sslContext = null;
    /**
     * Volatile so a value stored by one thread is seen by others calling getInstance; this class
     * itself never assigns it.
     */
    protected static volatile GuardFactoryAbstract instance = null;

    /**
     * The factory starts out blocked until setBlocked is called. ready starts false and has no
     * setter in this class.
     */
    protected static boolean blocked = true;
    protected static boolean ready = false;

    public static GuardFactoryAbstract getInstance() {
        return instance;
    }

    abstract public java.util.List<IGuardObject> getObjectList();

    abstract public java.util.List<IDevice> getDeviceList();

    abstract public java.util.List<IGuardGroup> getGroupList();

    abstract public java.util.List<IRole> getRolesList();

    abstract public java.util.List<IResponsible> getResponsibleList();

    abstract public Descriptor getObjectCondition(
            long conditionId
    );

    abstract public Descriptor getGroupCondition(
            long conditionId
    );

    abstract public IObjectType getObjectType(long typeId);

    abstract public IGuardObject getObject(long id)
            throws ObjectNotFoundException;

    abstract public IGuardGroup getGroup(long id)
            throws GroupNotFoundException;

    abstract public IDevice getDevice(long id)
            throws DeviceNotFoundException;

    abstract public IDevice getDevice(IChannel channel)
            throws DeviceNotFoundException, ReceiverNotFoundException;

    abstract public ISection getSection(long id)
            throws SectionNotFoundException;

    abstract public IExtender getExtender(long id)
            throws ExtenderNotFoundException;

    abstract public ICustomer getCustomer(long id)
            throws CustomerNotFoundException;

    abstract public java.util.List<ICustomer> getCustomerList();

    abstract public IWatcher getWatcher(long id)
            throws WatcherNotFoundException;

    abstract public IAlarm getAlarm(long id)
            throws AlarmNotFoundException;

    abstract public IFault getFault(long id)
            throws FaultNotFoundException;

    abstract public IUser getUser(long id)
            throws UserNotFoundException;

    abstract public IUser getUser(String login, String password)
            throws UserNotFoundException;

    abstract public IResponsible getResponsible(long id)
            throws ResponsibleNotFoundException;

    abstract public IResponsible getResponsible(
                    String login,
                    String password
            ) throws ResponsibleNotFoundException;

    abstract public ICategory getCategory(long id)
            throws CategoryNotFoundException;

    abstract public ICategory getCategory(String name);

    abstract public IWatcher getWatcherByPort(Protocol protocol, int port)
            throws WatcherNotFoundException;

    abstract public IDevice addDevice(IDevice device)
            throws LicenseErrorException;

    abstract public IDevice createDevice(IChannel channel)
            throws SQLException, ReceiverNotFoundException,
            LicenseErrorException;

    abstract public UUID getNest();

    abstract public IRole getRole(long id)
            throws RoleNotFoundException;

    abstract public IWatch getWatch(long id)
            throws WatchNotFoundException;

    abstract public IContract getContract(
            long id, String guid
    ) throws ContractNotFoundException;

    abstract public IContract getContract(
            long id
    ) throws ContractNotFoundException;

    abstract public java.util.List<IUser> getUserList();

    /**
     * The lock is on the class object, not on the instance, so calls through any factory instance
     * are serialized together. The result is guaranteed to differ only from the UUID returned by
     * the call just before it.
     */
    public java.util.UUID createUuid() {
        synchronized (GuardFactoryAbstract.class) {
            UUID uu = java.util.UUID.randomUUID();
            // Draws again until the value differs from the previous one; a repeat of an older UUID
            // is not checked.
            while (lastUuid.equals(uu)) {
                uu = java.util.UUID.randomUUID();
            }
            lastUuid = uu;
            return uu;
        }
    }

    /**
     * Shared by every factory instance and null until setSslContext is called.
     */
    public static javax.net.ssl.SSLContext getSslContext() {
        return sslContext;
    }

    public static void setSslContext(javax.net.ssl.SSLContext sslContext) {
        GuardFactoryAbstract.sslContext = sslContext;
    }

    abstract public ISection addSection(ISection section);

    public static boolean isBlocked() {
        return blocked;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setBlocked(boolean blocked) {
        GuardFactoryAbstract.blocked = blocked;
    }

    /**
     * Finds the ids of all responsibles that have a phone matching the given number after both
     * sides are normalized by Toolbox.normalizePhoneNumber and trimmed. The method either throws
     * or returns a non-empty set.
     */
    public java.util.Set<Long> getResponsiblesByPhone(String phone)
            throws ResponsibleNotFoundException {
        String num = Toolbox.normalizePhoneNumber(phone).trim();
        if (num.isEmpty()) {
            // An input that normalizes to an empty string is rejected before any scanning, so
            // blank numbers never match blank stored phones.
            throw new ResponsibleNotFoundException("phone " + num);
        }

        java.util.Set<Long> responsibles = new java.util.HashSet<>();
        // Scans every phone of every responsible on each call, so the cost grows with the total
        // number of phones in getResponsibleList.
        for (smpo.common.interfaces.IResponsible r : getResponsibleList()) {
            for (smpo.common.interfaces.IPhone p : r.getPhones()) {
                if (num.equals(Toolbox.normalizePhoneNumber(p.getPhone()).trim())) {
                    // Collecting into a set means a responsible whose number appears on two of its
                    // phones is listed once, while several responsibles sharing one number are all
                    // returned.
                    responsibles.add(r.getId());
                }
            }
        }
        // No match also throws, carrying the normalized number in the message.
        if (responsibles.isEmpty()) {
            throw new ResponsibleNotFoundException("phone " + num);
        }
        return responsibles;
    }

}
