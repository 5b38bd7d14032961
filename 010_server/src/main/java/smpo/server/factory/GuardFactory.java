/*
 * Keeps the server's domain records in memory and builds that cache at startup. The constructor
 * reads each kind of record from the database in dependency order into concurrent maps keyed by
 * id, plus secondary keys such as INN, a lowercased login joined to an MD5 password, and
 * per-driver device idents. It then runs one-time data migrations. Lookups either throw a NotFound
 * exception or return a "-" placeholder. The add methods index a record and register it with
 * ObjectFactory. Most remove methods stamp nest and update time, then call a raw variant that
 * unlinks related records, saves the deleted flag and broadcasts the change.
 */
package smpo.server.factory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.poi.util.IOUtils;

import ru.solnovex.epps.interfaces.IEPPSObject;

import smpo.common.enums.BillingEvent;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.enums.Event;
import smpo.common.enums.J7SoundNames;
import smpo.common.enums.KrosSoundNames;
import smpo.common.enums.LinkStatus;
import smpo.common.enums.Protocol;
import smpo.common.exceptions.AccessDeniedException;
import smpo.common.exceptions.AlarmNotFoundException;
import smpo.common.exceptions.AlarmReportNotFoundException;
import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.CategoryNotFoundException;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.CommandDoesNotAcceptedException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.CustomerNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ExtenderNotFoundException;
import smpo.common.exceptions.FaultNotFoundException;
import smpo.common.exceptions.GroupNotFoundException;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.PermissionNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.ReportTemplateNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.RoleNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SoundNotFoundException;
import smpo.common.exceptions.TariffNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.exceptions.WatchNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.ICategory;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IEventTable;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IFilter;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IModem;
import smpo.common.interfaces.IObjectImage;
import smpo.common.interfaces.IObjectPlan;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.IParameter;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IPushDevice;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IRole;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.ISound;
import smpo.common.interfaces.ISoundName;
import smpo.common.interfaces.IToken;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatch;
import smpo.common.interfaces.IWatcher;
import smpo.common.interfaces.ReportTemplate;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.prototypes.GuardFactoryAbstract;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.api.utils.services.ApiRefreshService;
import smpo.server.data.AlarmReport;
import smpo.server.data.DeviceType;
import smpo.server.data.EquipmentType;
import smpo.server.data.GroupCondition;
import smpo.server.data.ObjectCondition;
import smpo.server.data.ObjectType;
import smpo.server.data.PhoneType;
import smpo.server.data.convert.EventConverter;
import smpo.server.data.convert.EventTable;
import smpo.server.mirror.ObjectFactory;
import smpo.server.primitives.Alarm;
import smpo.server.primitives.Category;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Contract;
import smpo.server.primitives.Customer;
import smpo.server.primitives.Device;
import smpo.server.primitives.DevicePhone;
import smpo.server.primitives.Extender;
import smpo.server.primitives.Fault;
import smpo.server.primitives.GuardGroup;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.ObjectImage;
import smpo.server.primitives.ObjectPlan;
import smpo.server.primitives.ObjectWatch;
import smpo.server.primitives.PassKey;
import smpo.server.primitives.Permission;
import smpo.server.primitives.PushDevice;
import smpo.server.primitives.ReportTemplateImpl;
import smpo.server.primitives.Request;
import smpo.server.primitives.Responsible;
import smpo.server.primitives.ResponsiblePhone;
import smpo.server.primitives.Role;
import smpo.server.primitives.Route;
import smpo.server.primitives.Section;
import smpo.server.primitives.Sensor;
import smpo.server.primitives.User;
import smpo.server.primitives.UserSound;
import smpo.server.primitives.UserToken;
import smpo.server.primitives.Watcher;
import smpo.server.primitives.responsible.ResponsibleContract;
import smpo.server.primitives.responsible.ResponsibleObject;
import smpo.server.statistic.StatisticOfUpdates;
import smpo.server.statistic.StatisticType;
import smpo.server.toolbox.BurnVCKey;
import smpo.server.toolbox.eventsstat.EventsStatCounter;
import smpo.server.toolbox.notification.NotificationHelper;
import smpo.server.toolbox.webarm.WebArmTokenManager;

/**
 * A single instance is shared through getInstance. Every collection is a concurrent map or set,
 * and compound updates are additionally guarded by synchronizing on the map being changed
 * (objects, sectionList, deviceCache, contractNumberList and others).
 */
public class GuardFactory extends GuardFactoryAbstract {

    private final Map<Long, IGuardGroup> groupList = new ConcurrentHashMap<>();
    private final Map<Long, ICustomer> customerIdList = new ConcurrentHashMap<>();
    /**
     * Secondary customer index by INN. Only customers with a non-empty INN are put here, so a
     * customer with an empty INN can only be found by id.
     */
    private final Map<String, ICustomer> customerInnList = new ConcurrentHashMap<>();
    private final Map<Long, IWatcher> watcherIdList = new ConcurrentHashMap<>();
    private final Map<String, IWatcher> watcherInnList = new ConcurrentHashMap<>();
    private final Map<Long, IContract> contractNumberList = new ConcurrentHashMap<>();
    private final Map<Long, ISection> sectionList = new ConcurrentHashMap<>();
    /**
     * Object id to its sections. Lists are CopyOnWriteArrayList, created on first access by
     * getSectionsByObject or addSection, so readers can iterate while sections are added or
     * removed.
     */
    private final Map<Long, List<ISection>> sectionsObject = new ConcurrentHashMap<>();
    private final Map<Long, List<ISection>> sectionsDevice = new ConcurrentHashMap<>();
    private final Map<Long, IUser> userIdList = new ConcurrentHashMap<>();
    /**
     * Login index keyed by the lowercased login, a colon, and the stored MD5 password. Only
     * non-deleted users are entered, so deleted users are invisible to both getUser(login,
     * password) and getUser(login).
     */
    private final Map<String, IUser> userPassList = new ConcurrentHashMap<>();
    private final Map<Long, List<ISensor>> sensors = new ConcurrentHashMap<>();
    private final Map<Long, List<IExtender>> extenders = new ConcurrentHashMap<>();
    private final Map<Long, List<IPhone>> devicePhones = new ConcurrentHashMap<>();
    /**
     * Device registry with two levels. The "" key maps device id to device for every loaded
     * device. Every other key is a driver name that maps each receiver key ident of a channel to
     * the owning device. A device with several channels, or whose channel yields a set of idents,
     * appears under several keys.
     */
    private final Map<String, Map<Object, IDevice>> deviceCache = new ConcurrentHashMap<>();
    private final Map<Long, Permission> permissions = new ConcurrentHashMap<>();
    private final Map<Long, IRole> roles = new ConcurrentHashMap<>();
    private final Map<Long, Request> requests = new ConcurrentHashMap<>();
    private final Map<Long, ReportTemplate> reports = new ConcurrentHashMap<>();
    /**
     * Idents currently blocked through deviceBlock. Only this set is consulted by isDeviceBlocked;
     * device records themselves are not changed.
     */
    private final Set<String> devicesBlocked = ConcurrentHashMap.newKeySet();
    private final Set<BurnVCKey> burnVCKeys = ConcurrentHashMap.newKeySet();

    private final Map<Long, IGuardObject> objects = new ConcurrentHashMap<>();
    private final Map<Long, DeviceType> deviceTypes = new ConcurrentHashMap<>();
    /**
     * A skip-list map, so iterating object types runs in ascending id order, unlike the hash maps
     * around it.
     */
    private final Map<Long, IObjectType> objectTypes = new ConcurrentSkipListMap<>();
    private final Map<Long, EquipmentType> equipmentTypes = new ConcurrentHashMap<>();
    private final Map<Long, GroupCondition> groupConditions = new ConcurrentHashMap<>();
    private final Map<Long, ObjectCondition> objectConditions = new ConcurrentHashMap<>();
    private final Map<Long, PhoneType> phoneTypes = new ConcurrentHashMap<>();
    private final Map<Long, AlarmReport> alarmReports = new ConcurrentHashMap<>();
    private final Map<Long, ICategory> categories = new ConcurrentHashMap<>();
    private final Map<Long, Set<IChannel>> channels = new ConcurrentHashMap<>();
    private final Map<Long, List<IPhone>> responsiblePhones = new ConcurrentHashMap<>();
    private final Map<Long, List<ResponsibleObject>> responsibleObjects = new ConcurrentHashMap<>();
    private final Map<Long, List<ResponsibleContract>> responsibleContracts = new ConcurrentHashMap<>();
    private final Map<Long, List<IPassKey>> responsibleKeys = new ConcurrentHashMap<>();

    private final Map<Long, Route> routes = new ConcurrentHashMap<>();
    private final Map<Long, List<Map<Long, Timestamp>>> routeObjects = new ConcurrentHashMap<>();

    private final Map<String, Boolean> importProcessStatus = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> importedDevices = new ConcurrentHashMap<>();
    private final Map<Long, IResponsible> responsibles = new ConcurrentHashMap<>();
    private final Map<Long, IWatch> watches = new ConcurrentHashMap<>();
    /**
     * Object id to the id of its watch. Each addWatch overwrites the entry, so an object maps to
     * at most one watch id.
     */
    private final Map<Long, Long> objectsWatches = new ConcurrentHashMap<>();
    private final Map<String, IToken> userTokens = new ConcurrentHashMap<>();

    /**
     * Taken once when the instance is constructed and exposed through getServerStartTime.
     */
    private final Timestamp serverStartTime = AtomTime.currentTime();

    /**
     * Double-checked creation of the singleton. While the inherited blocked flag is set, the
     * caller sleeps in 100 ms steps until it clears. An interrupt is swallowed and the wait
     * continues.
     */
    public static GuardFactory getInstance() {
        if (instance == null) {
            synchronized (GuardFactory.class) {
                if (instance == null) {
                    while (blocked) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignore) {

                        }
                    }
                    instance = new GuardFactory();
                }
            }
        }
        return (GuardFactory) instance;
    }

    /**
     * Loads the whole cache synchronously. The inherited blocked flag must be clear, or
     * construction fails immediately.
     */
    public GuardFactory() {
        if (blocked) {
            throw new RuntimeException("GuardFactory blocked");
        }
        // The "" device map must exist before addDevice, getDevice(long) and checkTariff run,
        // because they read deviceCache.get("") without checking for null.
        deviceCache.put("", new ConcurrentHashMap<>());
        // The instance is published before loading begins, so getInstance() calls made from inside
        // the loaders (for example loadTokens and rawRemoveResponsible) return this partly filled
        // factory instead of constructing another.
        instance = this;
        Statement st = null;
        Instant starttime = null;
        Instant startTimeServer = null;
        long duration;
        try {
            System.out.print("Loading Object Conditions...");
            starttime = Instant.now();
            startTimeServer = Instant.now();
            for (ObjectCondition c : ObjectCondition.list()) {
                objectConditions.put(c.getId(), c);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(objectConditions.size());
            System.out.println(" (" + duration + " seconds)");

            System.out.print("Loading Object Types...");
            starttime = Instant.now();
            for (ObjectType type : ObjectType.list()) {
                // Records with a null uuid are saved once through update() before they are
                // indexed; the type with id -1 is excluded. The same null-uuid check precedes
                // indexing for most record kinds below.
                if (type.getId() != -1 && type.getUuid() == null) {
                    type.update();
                }
                addObjectType(type);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(objectTypes.size());
            System.out.println(" (" + duration + " seconds)");

            // These owner-keyed maps are filled wholesale from static list calls before devices,
            // responsibles and routes are loaded.
            sensors.putAll(Sensor.list());
            extenders.putAll(Extender.list());
            devicePhones.putAll(DevicePhone.list());
            channels.putAll(Channel.list());
            responsiblePhones.putAll(ResponsiblePhone.list());
            responsibleObjects.putAll(ResponsibleObject.findAll());
            responsibleContracts.putAll(ResponsibleContract.findAll());
            routeObjects.putAll(Route.listRoutesObject());
            responsibleKeys.putAll(PassKey.findResponsiblesKeys());

            Root.getInstance().setServerStatus("Инициализация справочников...");

            System.out.print("Loading Object Categories...");
            starttime = Instant.now();
            for (ICategory c : Category.list()) {
                // The cast means every category returned by Category.list() must actually be a
                // Category, or startup fails with a ClassCastException.
                categories.put(c.getId(), (Category) c);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(categories.size());
            System.out.println(" (" + duration + " seconds)");

            System.out.print("Loading Group Conditions...");
            starttime = Instant.now();
            for (GroupCondition c : GroupCondition.list()) {
                groupConditions.put(c.getId(), c);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(groupConditions.size());
            System.out.println(" (" + duration + " seconds)");

            System.out.print("Loading Equipment types...");
            starttime = Instant.now();
            for (EquipmentType t : EquipmentType.list()) {
                equipmentTypes.put(t.getId(), t);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(equipmentTypes.size());
            System.out.println(" (" + duration + " seconds)");

            System.out.print("Loading Phone types...");
            starttime = Instant.now();
            for (PhoneType t : PhoneType.list()) {
                phoneTypes.put(t.getId(), t);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(phoneTypes.size());
            System.out.println(" (" + duration + " seconds)");

            System.out.print("Loading Device Types...");
            starttime = Instant.now();
            for (DeviceType c : DeviceType.list()) {
                deviceTypes.put(c.getId(), c);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(deviceTypes.size());
            System.out.println(" (" + duration + " seconds)");

            System.out.print("Loading Alarm Reports...");
            starttime = Instant.now();
            for (AlarmReport r : AlarmReport.findAll()) {
                if (r.getUuid() == null) {
                    r.update();
                }
                addAlarmPeport(r);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(alarmReports.size());
            System.out.println(" (" + duration + " seconds)");

            System.out.print("Loading Requests...");
            for (Request r : Request.list()) {
                requests.put(r.getId(), r);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(requests.size());
            System.out.println(" (" + duration + " seconds)");

            // Permissions are keyed by getPermissionID, which getPermission(long) uses as its
            // lookup key.
            for (Permission p : Permission.list()) {
                permissions.put(p.getPermissionID(), p);
            }
            starttime = Instant.now();
            System.out.print("Loading Roles...");
            for (IRole r : Role.list()) {
                if (r.getUuid() == null) {
                    ((Role) r).update();
                }
                addRole(r);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(roles.size());
            System.out.println(" (" + duration + " seconds)");

            System.out.print("Loading Routes...");
            for (Route r : Route.list()) {
                // Deleted routes are left out of the cache, so getRoutes() never contains them
                // after startup.
                if (!r.isDeleted()) {
                    routes.put(r.getId(), r);
                }
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(routes.size());
            System.out.println(" (" + duration + " seconds)");

            System.out.print("Loading Customers...");
            starttime = Instant.now();
            for (ICustomer c : Customer.list()) {
                if (c.getUuid() == null) {
                    ((Customer) c).update();
                }
                addCustomer(c);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(customerIdList.size());
            System.out.println(" (" + duration + " seconds)");

            Root.getInstance().setServerStatus("Инициализация базы данных Охранных Организаций...");

            System.out.print("Loading Watchers...");
            starttime = Instant.now();
            for (Watcher c : Watcher.list()) {
                if (c.getUuid() == null) {
                    c.update();
                }
                watcherIdList.put(c.getId(), c);
                // Only a non-empty INN goes into the INN index, mirroring addWatcher and
                // addCustomer.
                if (!c.getInn().isEmpty()) {
                    watcherInnList.put(c.getInn(), c);
                }
            }
            // initParameters runs in a second pass, once every watcher is in watcherIdList, rather
            // than inside the loading loop.
            for (IWatcher w : watcherIdList.values()) {
                ((Watcher) w).initParameters();
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(watcherIdList.size());
            System.out.println(" (" + duration + " seconds)");

            Root.getInstance().setServerStatus("Инициализация базы данных Приборов...");

            System.out.print("Loading Devices...");
            starttime = Instant.now();
            for (IDevice d : Device.list()) {
                if (d.getUuid() == null) {
                    ((Device) d).update();
                }
                // Runtime flags are cleared on load, so every device starts with no external
                // alarm, no configuring or burn state, no reserved channel, and an Unknown link
                // status.
                d.setExtAlarm(false);
                d.setConfiguring(false);
                d.setBurnFlow(false);
                d.setBurnReady(false);
                d.setReservedChannel(false);
                d.setLinkStatus(LinkStatus.Unknown);
                // Burn VC keys are collected into a set deduplicated by value, so devices sharing
                // a key add it only once.
                if (!d.getBurnVCKey().isEmpty()) {
                    updateBurnVCKeys(d.getBurnVCKey());
                }
                // addDevice indexes the device by id and by every channel ident, indexes its
                // sections, and sets its blocked-by-license flag.
                d = addDevice((Device) d);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(deviceCache.get("").size());
            System.out.println(" (" + duration + " seconds)");

            System.out.print("Loading Sections...");
            starttime = Instant.now();
            for (ISection s : Section.list()) {
                try {
                    // The device must already be cached. If getDevice throws, addSection is
                    // skipped and the exception is swallowed, so a section whose device is not
                    // loaded is not indexed at all.
                    IDevice dev = getDevice(s.getDeviceID());
                    addSection(s);
                    dev.addSection(s);
                } catch (Exception ex) {

                }
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(sectionList.size());
            System.out.println(" (" + duration + " seconds)");

            Root.getInstance().setServerStatus("Инициализация базы данных Ответственных лиц...");
            System.out.print("Loading Responsibles...");
            starttime = Instant.now();
            for (IResponsible r : Responsible.list()) {
                if (r.getUuid() == null) {
                    ((Responsible) r).update();
                }
                addResponsible(r);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(responsibles.size());
            System.out.println(" (" + duration + " seconds)");

            // These maps were filled from the database before responsibles were loaded; from here
            // on they start empty.
            responsibleObjects.clear();
            responsibleContracts.clear();

            System.out.print("Loading Push Devices...");
            starttime = Instant.now();
            int size = 0;
            // Only non-deleted push devices are considered. A device whose responsible is not
            // cached is skipped without a log entry, and any exception is logged per device.
            for (IPushDevice pd : PushDevice.list()) {
                if (!pd.isDeleted()) {
                    boolean alreadyExists = false;
                    try {
                        if (responsibles.containsKey(pd.getResponsibleID())) {
                            for (IPushDevice ipd : responsibles.get(pd.getResponsibleID()).getPushDevices()) {
                                // A token already attached to the same responsible marks the new
                                // record deleted and saves it. Otherwise the device is appended to
                                // the responsible's list and counted. For example, two records
                                // with token T for responsible 7 leave one attached and one
                                // flagged deleted.
                                if (ipd.getToken().equals(pd.getToken())) {
                                    alreadyExists = true;
                                    pd.setDeleted(true);
                                    ((PushDevice) pd).update();
                                }
                            }
                            if (!alreadyExists) {
                                responsibles.get(pd.getResponsibleID()).getPushDevices().add(pd);
                                size++;
                            }
                        }
                    } catch (Exception ex) {
                        Log.log("push-devices", "factory").error("Push device: " + pd.getID() + " " + pd.getResponsibleID() + " is not loaded", ex);
                    }
                }
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(size);
            System.out.println(" (" + duration + " seconds)");

            // Watches are loaded before objects. Watches whose object never loads are removed
            // later by fixWatches.
            loadWatches();

            Root.getInstance().setServerStatus("Инициализация базы данных Объектов...");
            System.out.print("Loading Objects...");
            starttime = Instant.now();
            for (GuardObject o : GuardObject.list()) {
                if (o.getUuid() == null) {
                    o.update();
                }
                // Low-battery and test flags are reset on every start, like the device flags
                // above.
                o.setLowBattery(false);
                o.setTest(false);
                addObject(o);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(objects.size());
            System.out.println(" (" + duration + " seconds)");

            Root.getInstance().setServerStatus("Инициализация базы данных Договоров...");
            int sz = 0;
            System.out.print("Loading Contracts...");
            starttime = Instant.now();
            for (Contract c : Contract.list()) {
                if (c.getUuid() == null) {
                    c.update();
                }
                addContract(c);
                sz++;
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(sz);
            System.out.println(" (" + duration + " seconds)");

            // The refresh passes run only after objects, contracts and responsibles are all
            // indexed, so each object and contract can resolve its links against the full cache.
            System.out.print("Refresh Objects...");
            starttime = Instant.now();
            for (IGuardObject o : objects.values()) {
                ((GuardObject) o).refreshResponsibles();
                ((GuardObject) o).refreshSectionsList();
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(objects.size());
            System.out.println(" (" + duration + " seconds)");

            System.out.print("Refresh Contracts...");
            starttime = Instant.now();
            for (IContract c : contractNumberList.values()) {
                ((Contract) c).refreshResponsibles();
                ((Contract) c).refreshObjectList();
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(sz);
            System.out.println(" (" + duration + " seconds)");

            Root.getInstance().setServerStatus("Инициализация базы данных ГЗ...");
            System.out.print("Loading Groups...");
            starttime = Instant.now();
            for (GuardGroup o : GuardGroup.list()) {
                if (o.getUuid() == null) {
                    o.update();
                }
                addGroup(o);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(groupList.size());
            System.out.println(" (" + duration + " seconds)");

            Root.getInstance().setServerStatus("Инициализация базы данных Сотрудников...");
            System.out.print("Loading Users...");
            starttime = Instant.now();
            for (User u : User.list()) {
                if (u.getUuid() == null) {
                    u.update();
                }
                // A last ARM activity newer than the record's update time is reset to the epoch
                // and saved.
                if (u.getUpdated().before(u.getLastArmActivity())) {
                    u.setLastArmActivity(new Timestamp(0));
                    u.update();
                }
                // Append a numeric suffix until the login/password pair is unique
                String login = u.getLogin();
                int appender = 0;
                try {
                    // getUser returning normally means the candidate login and password pair is
                    // taken, so a suffix is tried next. The loop ends only when
                    // UserNotFoundException is thrown. For example, if "op" with this password is
                    // already indexed, "op-1" is tried, then "op-2". getUser also tries the MD5 of
                    // the given value.
                    while (true) {
                        getUser(login, u.getMd5Password());
                        login = u.getLogin() + "-" + ++appender;
                    }
                } catch (UserNotFoundException ex) {

                }
                // Only a changed login is logged and saved; addUser then indexes the user under
                // the final login.
                if (appender > 0) {
                    Log.log("server", "factory").warn("LOGIN CHANGED for " + u.toString() + " FROM " + u.getLogin() + " TO " + login);
                    u.setLogin(login);
                    u.update();
                }
                addUser(u);
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(userIdList.size());
            System.out.println(" (" + duration + " seconds)");

            // Tokens are loaded after users, because a token whose user is not in userIdList is
            // deleted.
            loadTokens();

            // Each receiver's active ports are queried once; the returned value is not kept.
            for (IReceiver receiver : Receivers.getInstance().getReceiversList()) {
                receiver.getActivePorts();
            }

            Root.getInstance().setServerStatus("Инициализация состояний объектов...");
            System.out.print("Recalculating objects status...");
            starttime = Instant.now();
            int cnt = 0;
            // Conditions are recalculated only for non-deleted objects, but cnt counts every
            // cached object.
            for (IGuardObject o : objects.values()) {
                if (!o.isDeleted()) {
                    ((GuardObject) o).calcCondition(null);
                }
                cnt++;
            }
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(cnt);
            System.out.println(" (" + duration + " seconds)");

            Root.getInstance().setServerStatus("Инициализация звуков...");
            System.out.print("Adding new sounds...");
            starttime = Instant.now();
            cnt = loadSounds();
            duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.print(cnt);
            System.out.println(" (" + duration + " seconds)");

            // A one-time pass, gated by a setting that defaults to true. It is set to false and
            // saved right after, so later starts skip it.
            if (Settings.getInstance().get("server.fix.object.billings", true)) {
                System.out.print("Fix Objects staus...");
                starttime = Instant.now();
                int count = fixObjectBillings();
                duration = Duration.between(starttime, Instant.now()).getSeconds();
                System.out.print(count);
                System.out.println(" (" + duration + " seconds)");
                Settings.getInstance().put("server.fix.object.billings", false);
                Settings.getInstance().saveSettingsSignal();
            }

            // Post-load migrations. They need the watcher, object, user and watch caches already
            // filled, because they clone or rewrite records per watcher or per object.
            loadReportsToCache();
            updateOldAlarmReports();
            updateOldObjectTypes();

            fixUserWebArmSettingsJsons();
            fixWatches();
            addObjectWatchShowStatus();

            EventsStatCounter.load();
            NetFactory.getInstance().init();

            // toMinutes truncates, so a load shorter than one minute prints 0.
            long durationDone = Duration.between(startTimeServer, Instant.now()).toMinutes();

            System.out.println("Total server load time " + durationDone + " min");

        } catch (Exception ex) {
            // Any exception escaping the loaders aborts the process with exit status 1, so the
            // server never runs on a half-filled cache.
            ex.printStackTrace(System.err);
            System.exit(1);
        } finally {
            ready = true;
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException ex) {
                    ex.printStackTrace(System.err);
                    System.exit(0);
                }
            }
        }
    }

    /**
     * The list getters return fresh ArrayList snapshots. Changing a returned list does not touch
     * the cache, and later cache changes do not show in it.
     */
    public List<ICustomer> getCustomerList() {
        return new ArrayList<>(customerIdList.values());
    }

    public List<IDevice> getDeviceList() {
        return new ArrayList<>(deviceCache.get("").values());
    }

    public List<IGuardGroup> getGroupList() {
        return new ArrayList<>(groupList.values());
    }

    /**
     * Synchronizes on objects to match addObject and rawRemoveObject, which change the map under
     * the same lock.
     */
    public List<IGuardObject> getObjectList() {
        synchronized (objects) {
            return new ArrayList<>(objects.values());
        }
    }

    public List<IResponsible> getResponsibleList() {
        return new ArrayList<>(responsibles.values());
    }

    public List<IRole> getRolesList() {
        return new ArrayList<>(roles.values());
    }

    public List<IUser> getUserList() {
        return new ArrayList<>(userIdList.values());
    }

    /**
     * The check and the read happen under the objects lock, so a concurrent rawRemoveObject cannot
     * drop the entry between them.
     */
    public IGuardObject getObject(long id) throws ObjectNotFoundException {
        synchronized (objects) {
            if (objects.containsKey(id)) {
                return objects.get(id);
            }
        }
        throw new ObjectNotFoundException(id + "");
    }

    public IGuardGroup getGroup(long id) throws GroupNotFoundException {
        if (groupList.containsKey(id)) {
            return groupList.get(id);
        }
        throw new GroupNotFoundException();
    }

    /**
     * Resolves the device for an incoming channel. First it tries the driver's cache by the
     * receiver key ident, where a Set key is walked and the first cached ident wins. If that
     * fails, it matches by channel type. Throws when the driver has no cache map at all.
     */
    public IDevice getDevice(IChannel channel) throws DeviceNotFoundException, ReceiverNotFoundException {
        Object key = channel.getReceiver().getKeyIdent(channel);
        IDevice device = null;
        if (!deviceCache.containsKey(channel.getDriverName())) {
            throw new DeviceNotFoundException(channel.toString());
        }
        if (key instanceof Set) {
            for (Object id : (Set) key) {
                if (deviceCache.get(channel.getDriverName()).containsKey(id)) {
                    device = (Device) deviceCache.get(channel.getDriverName()).get(id);
                    break;
                }
            }
        } else if (key != null && deviceCache.get(channel.getDriverName()).containsKey(key)) {
            device = (Device) deviceCache.get(channel.getDriverName()).get(key);
        }

        if (device == null) {
            // A channel without a type goes straight to generic parameter matching.
            if (null == channel.getChannelType()) {
                device = findDeviceByChannelParams(channel);
            } else {
                switch (channel.getChannelType()) {
                    case PK4: {

                        // PK4 scans every device and matches on equal id6 and sn6 parameters of
                        // its PK4 channel. Any exception, such as a missing channel or a null
                        // parameter, skips that device. No match leaves device null.
                        for (IDevice dev : deviceCache.get("").values()) {
                            try {
                                if (!dev.isDeleted()) {
                                    IChannel c = dev.getChannel(ChannelType.PK4);
                                    if (((Long) c.getParameter("id6")).longValue() == ((Long) channel.getParameter("id6")).longValue()
                                            && ((Long) c.getParameter("sn6")).longValue() == ((Long) channel.getParameter("sn6")).longValue()) {
                                        device = dev;
                                        break;
                                    }
                                }
                            } catch (Exception ex) {

                            }
                        }
                        break;
                    }
                    case CID: {
                        // CID needs either an explicit watcherID or protocol plus port to pick the
                        // owning watcher. It then looks for that watcher's device whose CID
                        // channel has the same oid.
                        if (channel.getParameter("watcherID") != null
                                || (channel.getParameter("protocol") != null && channel.getParameter("port") != null)) {
                            try {
                                IWatcher w = channel.getParameter("watcherID") == null
                                        ? getWatcherByPort((Protocol) channel.getParameter("protocol"), (int) channel.getParameter("port"))
                                        : getWatcher((long) channel.getParameter("watcherID"));

                                for (IDevice de : getDeviceList(channel.getDriverName()).values()) {
                                    try {

                                        IChannel dc = de.getChannel(channel.getChannelType());
                                        if (de.getWatcherId() == w.getId()
                                                && (long) dc.getParameter("oid") == (long) channel.getParameter("oid")) {
                                            device = de;
                                            // On a match, the cache is re-keyed: the incoming
                                            // channel's ident is put, and the stored channel's
                                            // ident is removed, so the next packet hits the cache
                                            // directly.
                                            deviceCache.get(channel.getDriverName()).put(channel.getReceiver().getKeyIdent(channel), device);
                                            deviceCache.get(channel.getDriverName()).remove(dc.getReceiver().getKeyIdent(dc));
                                            break;
                                        }
                                    } catch (ChannelNotFoundException ex) {

                                    }
                                }
                            } catch (WatcherNotFoundException ex) {

                            }
                        }
                        break;
                    }
                    case CSD: {

                        // CSD requires every channel parameter to match. watcherID is compared
                        // with the device's owner, and other parameters with the same-named
                        // parameter of the device's channel of this type. Numbers are compared as
                        // doubles, so an Integer 5 equals a Long 5. A device lacking that channel
                        // fails the match.
                        Set<IDevice> devs = new HashSet<>();
                        for (IDevice de : getDeviceList(channel.getDriverName()).values()) {
                            List<IParameter> list = channel.getParameters();
                            boolean ok = !list.isEmpty();
                            for (IParameter p : list) {
                                if ("watcherID".equals(p.getName())) {
                                    if (de.getWatcherId() == (long) p.get()) {
                                        continue;
                                    }
                                } else {
                                    try {
                                        Object x = de.getChannel(channel.getChannelType()).getParameter(p.getName());

                                        if (p.get() instanceof Number && x instanceof Number) {
                                            if (((Number) p.get()).doubleValue() == ((Number) x).doubleValue()) {
                                                continue;
                                            }
                                        } else if (p.get().equals(x)) {
                                            continue;
                                        }

                                    } catch (ChannelNotFoundException ex) {

                                    }
                                }
                                ok = false;
                                break;
                            }
                            if (ok) {
                                devs.add(de);
                            }
                        }
                        // Exactly one distinct device must match. Zero or several matches throw
                        // DeviceNotFoundException here, instead of returning null as the PK4 and
                        // CID branches do.
                        if (devs.size() == 1) {
                            device = devs.iterator().next();
                            break;
                        }
                        throw new DeviceNotFoundException(channel.toString());

                    }
                    default: {
                        device = findDeviceByChannelParams(channel);
                        break;
                    }
                }
            }
        }
        // In engineer mode, the watcher listening on the channel's port becomes the device's
        // owner. The change is saved, broadcast and logged. If no watcher has that port the owner
        // stays; SQL errors are only logged.
        if (device != null && device.isEngineerMode() && channel.getParameter("protocol") != null && channel.getParameter("port") != null) {
            try {
                IWatcher watcher = getWatcherByPort((Protocol) channel.getParameter("protocol"), (int) channel.getParameter("port"));
                if (device.getWatcherId() != watcher.getId()) {
                    device.setWatcherId(watcher.getId());
                    ((Device) device).update();
                    BroadcastFactory.getInstance().broadcast(device);
                    Log.log("rc-" + channel.getDriverName(), channel.toString()).warn("Change owner to ID " + watcher.getId()
                            + " (" + watcher.toString() + ")");
                }
            } catch (WatcherNotFoundException ex) {
            } catch (SQLException ex) {
                Log.log("rc-" + channel.getDriverName(), channel.toString()).warn(ex, ex);
            }
        }
        // May return null, for example after an unmatched PK4 or CID lookup. createDevice relies
        // on that null to find a free oid.
        return device;
    }

    /**
     * Returns the first non-deleted device whose PK4 channel has an equal id6 and a keyCipher
     * equal byte by byte. keyHex is used only in the exception text.
     */
    public IDevice findDeviceById6AndKeyCipher(Long id6, byte[] keyCipher, String keyHex) throws DeviceNotFoundException {
        for (IDevice device : getDeviceList()) {
            try {
                if (device.isDeleted()) {
                    continue;
                }

                IChannel channel = device.getChannel(ChannelType.PK4);
                if (channel.getParameter("id6") == null || !((Long) channel.getParameter("id6")).equals(id6)) {
                    continue;
                }

                // Devices without a stored cipher key are never returned, even if id6 matches.
                if (channel.getParameter("keyCipher") == null) {
                    continue;
                }

                byte[] channelKey = (byte[]) channel.getParameter("keyCipher");
                if (!Arrays.equals(channelKey, keyCipher)) {
                    continue;
                }

                return device;
            } catch (ChannelNotFoundException ignored) {
            }
        }

        throw new DeviceNotFoundException("с данным id6: " + id6 + " и ключом шифрования: " + keyHex);
    }

    /**
     * Generic parameter match. A watcherID parameter must equal the device owner; other parameters
     * must equal the device's same-named channel parameter, with numbers compared as doubles.
     * Exactly one matching device must result.
     */
    private IDevice findDeviceByChannelParams(IChannel givenChannel) throws DeviceNotFoundException {
        Set<IDevice> devices = new HashSet<>();

        for (IDevice device : getDeviceList(givenChannel.getDriverName()).values()) {
            List<IParameter> parameters = givenChannel.getParameters();
            // An empty parameter list starts ok as false, so no device can match and the method
            // throws.
            boolean ok = !parameters.isEmpty();

            for (IParameter givenChannelParameter : parameters) {
                if ("watcherID".equals(givenChannelParameter.getName())) {
                    if (device.getWatcherId() != (long) givenChannelParameter.get()) {
                        ok = false;
                        break;
                    }
                } else {
                    Object deviceChannelParameter;
                    try {
                        deviceChannelParameter = device.getChannel(givenChannel.getChannelType()).getParameter(givenChannelParameter.getName());
                    } catch (ChannelNotFoundException ex) {
                        // Unlike the CSD branch, a device without a channel of this type skips the
                        // parameter instead of failing. So with given parameters {watcherID=5,
                        // oid=100}, a device owned by watcher 5 with no such channel still
                        // matches.
                        continue;
                    }

                    if (givenChannelParameter.get() instanceof Number && deviceChannelParameter instanceof Number) {
                        double givenChannelParamNumber = ((Number) givenChannelParameter.get()).doubleValue();
                        double deviceChannelParamNumber = ((Number) deviceChannelParameter).doubleValue();

                        if (givenChannelParamNumber != deviceChannelParamNumber) {
                            ok = false;
                            break;
                        }
                    } else if (!givenChannelParameter.get().equals(deviceChannelParameter)) {
                        ok = false;
                        break;
                    }
                }
            }

            if (ok) {
                devices.add(device);
            }
        }

        if (devices.size() == 1) {
            return devices.iterator().next();
        } else {
            throw new DeviceNotFoundException(givenChannel.toString());
        }
    }

    @Override
    public IDevice getDevice(long id) throws DeviceNotFoundException {
        // Looks only in the "" map. Lookups by id never consult the per-driver maps.
        if (deviceCache.get("").containsKey(id)) {
            return deviceCache.get("").get(id);
        }
        throw new DeviceNotFoundException(id + "");
    }

    @Override
    public ObjectCondition getObjectCondition(long id) {
        // Unknown ids get a fresh "-" placeholder that is not stored, so each miss builds a new
        // object. getGroupCondition and getObjectType below behave the same way.
        if (objectConditions.containsKey(id)) {
            return objectConditions.get(id);
        }
        return new ObjectCondition("-");
    }

    @Override
    public GroupCondition getGroupCondition(long id) {
        if (groupConditions.containsKey(id)) {
            return groupConditions.get(id);
        }
        return new GroupCondition("-");
    }

    public IObjectType getObjectType(long id) {
        if (objectTypes.containsKey(id)) {
            return objectTypes.get(id);
        }
        return new ObjectType("-");
    }

    /**
     * Matches categories case-insensitively after trimming both sides. On a miss, a category named
     * exactly as passed (untrimmed) is created, saved and cached, so this lookup never fails.
     */
    public ICategory getCategory(String desc) {
        for (ICategory c : categories.values()) {
            if (c.getName().toLowerCase().trim().equals(desc.toLowerCase().trim())) {
                return c;
            }
        }
        Category c = new Category();
        c.setName(desc);
        c.update();
        categories.put(c.getId(), c);
        return c;
    }

    public ICustomer getCustomer(long id) throws CustomerNotFoundException {
        if (customerIdList.containsKey(id)) {
            return customerIdList.get(id);
        }
        throw new CustomerNotFoundException();
    }

    public IWatcher getWatcher(long id) throws WatcherNotFoundException {
        if (watcherIdList.containsKey(id)) {
            return watcherIdList.get(id);
        }
        throw new WatcherNotFoundException(String.valueOf(id));
    }

    public IRole getRole(long id) throws RoleNotFoundException {
        if (roles.containsKey(id)) {
            return roles.get(id);
        }
        throw new RoleNotFoundException(id + "");
    }

    public ISection getSection(long id) throws SectionNotFoundException {
        synchronized (sectionList) {
            if (!sectionList.containsKey(id)) {
                throw new SectionNotFoundException(String.valueOf(id));
            }
            return sectionList.get(id);
        }
    }

    public IAlarm getAlarm(long id) throws AlarmNotFoundException {
        try {
            // Alarms and faults are not cached; each call builds a new instance from the database.
            // An SQL failure is reported as not found.
            return new Alarm(id);
        } catch (SQLException ex) {
            throw new AlarmNotFoundException("Ошибка SQL");
        }
    }

    public IFault getFault(long id) throws FaultNotFoundException {
        try {
            return new Fault(id);
        } catch (SQLException ex) {
            throw new FaultNotFoundException("Ошибка SQL");
        }
    }

    public IResponsible getResponsible(long responsibleID) throws ResponsibleNotFoundException {
        if (responsibles.containsKey(responsibleID)) {
            return responsibles.get(responsibleID);
        }
        throw new ResponsibleNotFoundException();
    }

    /**
     * Returns the first non-deleted watcher whose port list contains the port. The map iterates in
     * no set order, so if two watchers list the same port, either may be returned.
     */
    public IWatcher getWatcherByPort(Protocol prot, int port) throws WatcherNotFoundException {
        for (IWatcher w : watcherIdList.values()) {
            if (!w.isDeleted() && w.getPorts().contains(port)) {
                return w;
            }
        }
        throw new WatcherNotFoundException();
    }

    public IUser getUser(long id) throws UserNotFoundException {
        if (userIdList.containsKey(id)) {
            return userIdList.get(id);
        }
        throw new UserNotFoundException();
    }

    /**
     * The key is the lowercased login plus the password as given (already an MD5), then the MD5 of
     * the given value. For example, stored "admin:<md5 of x>" is found whether the caller passes x
     * or its MD5.
     */
    public IUser getUser(String login, String password) throws UserNotFoundException {
        if (userPassList.containsKey(login.toLowerCase() + ":" + password)) {
            return userPassList.get(login.toLowerCase() + ":" + password);
        } else if (userPassList.containsKey(login.toLowerCase() + ":" + Toolbox.getMD5(password))) {
            return userPassList.get(login.toLowerCase() + ":" + Toolbox.getMD5(password));
        }
        throw new UserNotFoundException(login);
    }

    /**
     * Linear scan over non-deleted responsibles with a non-empty login matched case-insensitively.
     * The stored MD5 must be non-empty and equal either the given password or its MD5. A null
     * login or password always ends in the exception.
     */
    public IResponsible getResponsible(String login, String password) throws ResponsibleNotFoundException {
        if (login != null) {
            for (IResponsible r : responsibles.values()) {
                if (!r.isDeleted() && !r.getLogin().isEmpty()
                        && r.getLogin().toLowerCase().equals(login.toLowerCase())) {
                    if (password != null && !r.getMd5Password().isEmpty()
                            && (r.getMd5Password().equals(password) || r.getMd5Password().equals(Toolbox.getMD5(password)))) {
                        return r;
                    }
                }
            }
        }
        throw new ResponsibleNotFoundException();
    }

    /**
     * Returns the first contract whose number and executor both match. Contract numbers are only
     * unique per executor in this lookup.
     */
    public IContract getContract(long watcherID, String number) throws ContractNotFoundException {
        return contractNumberList.values().stream()
                .filter(c -> c.getNumber().equals(number) && c.getExecutorID() == watcherID)
                .findFirst()
                .orElseThrow(() -> new ContractNotFoundException(watcherID + ":" + number));
    }

    public IContract getContract(long id) throws ContractNotFoundException {
        if (contractNumberList.containsKey(id)) {
            return contractNumberList.get(id);
        }
        throw new ContractNotFoundException(String.valueOf(id));
    }

    public ICategory getCategory(long id) throws CategoryNotFoundException {
        if (categories.containsKey(id)) {
            return categories.get(id);
        }
        throw new CategoryNotFoundException();
    }

    /**
     * Extenders are grouped by device, so finding one by its own id scans every group.
     */
    public IExtender getExtender(long id) throws ExtenderNotFoundException {
        for (List<IExtender> x : extenders.values()) {
            for (IExtender e : x) {
                if (e.getId() == id) {
                    return e;
                }
            }
        }
        throw new ExtenderNotFoundException("ID=" + id);
    }

    public UUID getNest() {
        return Settings.getInstance().getNest();
    }

    public IWatch getWatch(long watchId) throws WatchNotFoundException {
        if (watches.containsKey(watchId)) {
            return watches.get(watchId);
        }
        throw new WatchNotFoundException();
    }

    /**
     * Creates and registers a device for a channel no cached device claimed. The whole sequence
     * runs under the deviceCache lock, the same lock rawRemoveDevice uses. If checkTariff throws
     * LicenseErrorException, it does so before the first update() call here.
     */
    public IDevice createDevice(IChannel channel) throws SQLException, ReceiverNotFoundException,
            LicenseErrorException {
        synchronized (deviceCache) {
            deviceCache.putIfAbsent(channel.getDriverName(), new ConcurrentHashMap<>());
            IDevice d = new Device();
            if (channel.getParameter("number") != null) {
                d.setNumber((String) channel.getParameter("number"));
            }
            IWatcher w = null;
            // The owner comes from an explicit watcherID parameter. Failing that, it comes from
            // the port, with the protocol taken from the parameter or from the driver's receiver.
            // An unknown watcher is logged and the device stays ownerless.
            if (channel.getParameter("watcherID") != null) {
                long watcherID = (long) channel.getParameter("watcherID");
                try {
                    w = getWatcher(watcherID);
                    d.setWatcherId(w.getId());
                } catch (WatcherNotFoundException ex) {
                    Log.log("rc-" + channel.getDriverName(), "create").warn(ex, ex);
                }
            }
            if (w == null && channel.getParameter("port") != null) {
                int port = (int) channel.getParameter("port");
                Protocol prot = (Protocol) channel.getParameter("protocol");
                if (prot == null) {
                    IReceiver rc = Receivers.getInstance().getReceiver(channel.getDriverName());
                    prot = rc.getProtocol();
                }
                try {
                    w = getWatcherByPort(prot, port);
                    d.setWatcherId(w.getId());
                } catch (WatcherNotFoundException ex) {
                    Log.log("rc-" + channel.getDriverName(), "create").warn(ex, ex);
                }
            }

            d.setDescription("Новый прибор");
            // The remark records the creation time in the device's own time zone, using the
            // channel's zone to get local time.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone(d.getTimeZone()));
            d.setRemark(format.format(AtomTime.localTime(TimeZone.getTimeZone(channel.getTimeZone())))
                    + " Автоматическая регистрация в инженерном режиме");
            d.addChannel(channel);
            checkTariff(d);
            try {
                if (w != null) {
                    // When the owner has autoCreateCID set and the channel is not already CID, a
                    // companion channel on the TcpSurgard receiver is added, using the watcher's
                    // first active port there.
                    if ((boolean) w.getParam("autoCreateCID") && channel.getChannelType() != ChannelType.CID) {
                        int port = Receivers.getInstance().getReceiver("TcpSurgard").getActivePorts(d.getWatcherId())[0];
                        IChannel c = (new smpo.server.primitives.Channel("TcpSurgard"))
                                .setParameter("presetID", (long) 1)
                                .setParameter("port", port);
                        if (channel.getChannelType() == ChannelType.PK4) {
                            c.setParameter("oid", (long) channel.getParameter("id6"))
                                    .setParameter("imei", channel.getParameter("id6") + "");
                        } else {
                            ((Device) d).update();
                            long oid = d.getId();
                            try {
                                // The oid is increased until no device claims it. For example,
                                // device id 120 with oid 120 taken tries 121; if that is free,
                                // imei becomes "121". The loop also ends when getDevice throws
                                // because the driver has no cache map.
                                while (true) {
                                    c.setParameter("oid", oid);
                                    if (getDevice(c) == null) {
                                        break;
                                    } else {
                                        oid += 1;
                                    }
                                }
                            } catch (DeviceNotFoundException e) {

                            }
                            c.setParameter("imei", oid + "");
                        }
                        d.addChannel(c);
                        Log.log("rc-" + channel.getDriverName(), channel.toString()).debug("Channel added: " + c.toString());
                    }
                }
            } catch (ReceiverNotFoundException ex) {
                // Any failure while adding the companion channel is logged, and creation continues
                // without it.
                Log.log("rc-" + channel.getDriverName(), channel.toString()).warn(ex);
            } catch (Exception ex) {
                Log.log("rc-" + channel.getDriverName(), channel.toString()).warn(ex, ex);
            }
            // Every new device gets exactly one section, with index 1.
            Section sec = new Section();
            sec.setIndex(1);
            d.addSection(sec);
            ((Device) d).update();
            d = addDevice(d);
            // A production server sends the configuration, condition and balance requests
            // immediately without waiting. Otherwise the device is queued for the watchdog survey.
            if (Settings.getInstance().get("productionserver", false)) {
                try {
                    Log.log("rc-" + channel.getDriverName(), channel.toString()).debug("Try to survey device: " + d.toString());
                    ((Device) d).sendCommandNowait(new CommandDescriptor(Command.GetConfig));
                    ((Device) d).sendCommandNowait(new CommandDescriptor(Command.GetCondition));
                    ((Device) d).sendCommandNowait(new CommandDescriptor(Command.GetBalance));
                } catch (CommandDoesNotAcceptedException ignore) {
                }
            } else {
                Watchdog.getInstance().addToSurvey(d);
            }
            Log.log("rc-" + channel.getDriverName(), channel.toString()).debug("New device record created");
            BroadcastFactory.getInstance().broadcast(d);
            if (w != null) {
                NotificationHelper.sendNotificationRegistratedDevice(w, d);
            }
            ((Device) d).bill(BillingEvent.CREATED);
            return d;
        }
    }

    /**
     * Indexes a device in the "" map and under every non-null ident of each channel. Any error on
     * one channel is logged and does not stop the others.
     */
    public IDevice addDevice(IDevice dev) {
        try {
            ((Device) dev).checkNumber();
        } catch (SQLException ex) {
            Log.log("server", "factory").warn(ex, ex);
        }
        deviceCache.get("").put(dev.getId(), dev);
        for (IChannel c : dev.getChannels()) {
            try {
                deviceCache.putIfAbsent(c.getDriverName(), new ConcurrentHashMap<>());
                Object key = c.getReceiver().getKeyIdent(c);
                Set<Object> set = new HashSet<>();
                if (key instanceof Set) {
                    for (Object idd : (Set) key) {
                        set.add(idd);
                    }
                } else {
                    set.add(key);
                }
                for (Object o : set) {
                    if (o != null) {
                        deviceCache.get(c.getDriverName()).put(o, dev);
                    }
                }
                // A last packet time in the future is reset to the epoch for that channel type.
                if (c.getLastPacketTime().after(AtomTime.currentTime())) {
                    dev.updateLastPacketTime(c.getChannelType(), new Timestamp(0L));
                }
            } catch (Exception ex) {
                Log.log("server", "factory").warn(ex, ex);
            }
        }
        for (ISection s : dev.getSections()) {
            addSection((Section) s);
        }
        // The device is already in the "" map at this point, so checkTariff skips its total-count
        // branches unless its id is -1. Only the PK4/PK5 option limits can block it here. The
        // outcome is recorded in the blocked-by-license flag; nothing is thrown.
        try {
            checkTariff(dev);
            dev.setBlockedByLicense(false);
        } catch (LicenseErrorException ex) {
            Log.log("server", "factory-add-device").warn(ex);
            dev.setBlockedByLicense(true);
        }
        ObjectFactory.getInstance().registerObject((IEPPSObject) dev);
        return dev;
    }

    /**
     * Indexes a section by id, then in its device list and, if it is linked to an object (objectID
     * not -1), in that object's list. Entries are deduplicated by section id, so calling this
     * twice adds nothing.
     */
    public ISection addSection(ISection s) {
        synchronized (sectionList) {
            sectionList.put(s.getId(), s);

            sectionsDevice.putIfAbsent(s.getDeviceID(), new CopyOnWriteArrayList<>());
            boolean found = false;
            for (ISection x : sectionsDevice.get(s.getDeviceID())) {
                if (x.getId() == s.getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                sectionsDevice.get(s.getDeviceID()).add(s);
            }

            if (s.getObjectID() != -1) {
                sectionsObject.putIfAbsent(s.getObjectID(), new CopyOnWriteArrayList<>());
                found = false;
                for (ISection x : sectionsObject.get(s.getObjectID())) {
                    if (x.getId() == s.getId()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    sectionsObject.get(s.getObjectID()).add(s);
                }
            }
            ObjectFactory.getInstance().registerObject((IEPPSObject) s);
            return s;

        }
    }

    public List<IWatcher> getWatcherList() {
        return new ArrayList<>(watcherIdList.values());
    }

    public List<Permission> getPermissionList() {
        List<Permission> list = new ArrayList<>(permissions.values());
        // Orders permissions by section id, then by permission id within a section.
        Collections.sort(list, (Permission o1, Permission o2) -> {
            if (o1.getSectionID() == o2.getSectionID()) {
                return (int) (o1.getPermissionID() - o2.getPermissionID());
            }
            return (int) (o1.getSectionID() - o2.getSectionID());
        });
        return list;
    }

    public List<IContract> getContractList() {
        return new ArrayList<>(contractNumberList.values());
    }

    /**
     * Creates and stores an empty list on first access and returns the live list, so callers'
     * additions go straight into the cache. The three getters below work the same way.
     */
    public List<ISection> getSectionsByDevice(long deviceID) {
        sectionsDevice.putIfAbsent(deviceID, new CopyOnWriteArrayList<>());
        return sectionsDevice.get(deviceID);
    }

    public List<ISection> getSectionsByObject(long objectID) {
        sectionsObject.putIfAbsent(objectID, new CopyOnWriteArrayList<>());
        return sectionsObject.get(objectID);
    }

    public List<ISensor> getSensorsByDevice(long deviceID) {
        sensors.putIfAbsent(deviceID, new CopyOnWriteArrayList<>());
        return sensors.get(deviceID);
    }

    public List<IExtender> getExtendersByDevice(long deviceID) {
        extenders.putIfAbsent(deviceID, new CopyOnWriteArrayList<>());
        return extenders.get(deviceID);
    }

    public List<IPhone> getPhonesByDevice(long deviceID) {
        devicePhones.putIfAbsent(deviceID, new CopyOnWriteArrayList<>());
        return devicePhones.get(deviceID);
    }

    public List<AlarmReport> gerAlarmReportList() {
        return new ArrayList<>(alarmReports.values());
    }

    /**
     * Returns non-deleted devices that pass the filter and still have at least one section not
     * linked to an object. The filter's returned instance is what gets added; blocked devices are
     * skipped silently.
     */
    public List<IDevice> getPretendentDevices(IFilter f) {
        List<IDevice> list = new ArrayList<>();
        for (IDevice dev : getDeviceList()) {
            if (!dev.isDeleted()) {
                try {
                    dev = (IDevice) f.applyFilters(dev);
                    for (ISection s : dev.getSections()) {
                        if (s.getObjectID() == -1) {
                            list.add(dev);
                            break;
                        }
                    }
                } catch (BlockedByFilterException ignore) {
                }
            }
        }
        return list;
    }

    public List<ReportTemplate> getReportTemplatesList() {
        return new ArrayList<>(reports.values());
    }

    public ReportTemplate getReportTemplate(long id) throws ReportTemplateNotFoundException {
        if (reports.containsKey(id)) {
            return reports.get(id);
        }
        throw new ReportTemplateNotFoundException();
    }

    /**
     * Returns the first active alarm found for the object, or throws when there is none.
     */
    public IAlarm getAlarmByObjectId(Long objectId) throws ObjectNotFoundException, SQLException, AlarmNotFoundException {
        for (IAlarm a : Alarm.findActiveByObjectID(objectId)) {
            return a;
        }
        throw new AlarmNotFoundException();
    }

    public AlarmReport getAlarmReport(long id) throws AlarmReportNotFoundException {
        if (alarmReports.containsKey(id)) {
            return alarmReports.get(id);
        }
        throw new AlarmReportNotFoundException();
    }

    public ICustomer getCustomer(String inn) throws CustomerNotFoundException {
        if (customerInnList.containsKey(inn)) {
            return customerInnList.get(inn);
        }
        throw new CustomerNotFoundException();
    }

    /**
     * Groups with an empty password never match, even when an empty string is passed.
     */
    public IGuardGroup getGroupByPassword(String password) throws GroupNotFoundException {
        for (IGuardGroup g : groupList.values()) {
            if (password.equals(g.getPassword()) && !g.getPassword().isEmpty()) {
                return g;
            }
        }
        throw new GroupNotFoundException("Passw: " + password);
    }

    public EquipmentType getEquipmentType(long id) {
        if (equipmentTypes.containsKey(id)) {
            return equipmentTypes.get(id);
        }
        return new EquipmentType(-1L, "-");
    }

    public IWatcher getWatcher(String inn) throws WatcherNotFoundException {
        if (watcherInnList.containsKey(inn)) {
            return watcherInnList.get(inn);
        }
        throw new WatcherNotFoundException();
    }

    /**
     * Compares with w.getUuid().equals, so every cached watcher needs a non-null uuid.
     */
    public IWatcher getWatcher(UUID uuid) throws WatcherNotFoundException {
        for (IWatcher w : watcherIdList.values()) {
            if (w.getUuid().equals(uuid)) {
                return w;
            }
        }
        throw new WatcherNotFoundException();
    }

    public Permission getPermission(long id) throws PermissionNotFoundException {
        if (permissions.containsKey(id)) {
            return permissions.get(id);
        }
        throw new PermissionNotFoundException();
    }

    public PhoneType getPhoneType(long id) {
        if (phoneTypes.containsKey(id)) {
            return phoneTypes.get(id);
        }
        return new PhoneType("-");
    }

    /**
     * Scans userPassList, so only non-deleted users are found. The match ignores case.
     */
    public IUser getUser(String login) throws UserNotFoundException {
        if (login != null && login.length() > 0) {
            for (IUser u : userPassList.values()) {
                if (login.equalsIgnoreCase(u.getLogin())) {
                    return u;
                }
            }
        }
        throw new UserNotFoundException("Логин " + login);
    }

    /**
     * The server administrator is the user with watcher id -1 and no API access; getApiUser picks
     * the watcher -1 user that has API access.
     */
    public User getSuperUser() throws UserNotFoundException {
        for (IUser u : userIdList.values()) {
            if (u.getWatcherId() == -1 && !u.isApiAccess()) {
                return (User) u;
            }
        }
        throw new UserNotFoundException();
    }

    public User getApiUser() throws UserNotFoundException {
        for (IUser u : userIdList.values()) {
            if (u.getWatcherId() == -1 && u.isApiAccess()) {
                return (User) u;
            }
        }
        throw new UserNotFoundException();
    }

    public IResponsible getResponsibleByLogin(String login) throws ResponsibleNotFoundException {
        if (login != null) {
            for (IResponsible r : responsibles.values()) {
                if (!r.isDeleted() && r.getLogin().compareToIgnoreCase(login) == 0) {
                    return r;
                }
            }
        }
        throw new ResponsibleNotFoundException();
    }

    public IResponsible getResponsible(UUID uuid) throws ResponsibleNotFoundException {
        for (IResponsible r : responsibles.values()) {
            if (!r.isDeleted() && uuid.equals(r.getUuid())) {
                return r;
            }
        }
        throw new ResponsibleNotFoundException();
    }

    /**
     * Keys longer than 10 characters are compared through decode. The lookup value is decoded too
     * when longer than 10, otherwise used as is. A 10-character stored key is compared exactly. A
     * key too short for decode throws an exception that is ignored, and the exact check still
     * runs.
     */
    public IResponsible getResponsible(String umkaKey) throws ResponsibleNotFoundException {
        for (IResponsible r : responsibles.values()) {
            if (!r.isDeleted() && !r.getUmkaKey().isEmpty()) {
                String key = r.getUmkaKey();
                try {
                    if (key.length() > 10 && decode(key).equals(umkaKey.length() > 10 ? decode(umkaKey) : umkaKey)) {
                        return r;
                    }
                } catch (java.lang.StringIndexOutOfBoundsException ignore) {

                }
                if (key.length() == 10 && key.equals(umkaKey)) {
                    return r;
                }
            }
        }
        throw new ResponsibleNotFoundException();
    }

    /**
     * Returns the first of the responsible's contract ids that is still cached; ids of removed
     * contracts are skipped.
     */
    public IContract getContract(IResponsible user) throws ContractNotFoundException {
        for (Long contractId : user.getContracts()) {
            try {
                return getContract(contractId);
            } catch (ContractNotFoundException ex) {

            }
        }
        throw new ContractNotFoundException();
    }

    public IWatcher getWatcherByName(String name) throws WatcherNotFoundException {
        for (IWatcher watcher : watcherIdList.values()) {
            if (watcher.getName().equals(name)) {
                return watcher;
            }
        }
        throw new WatcherNotFoundException();
    }

    /**
     * Both sides are normalized before comparison. null is returned, not thrown, when no modem
     * matches.
     */
    public IModem getIpModemByPhone(String phone) {
        String p = Toolbox.normalizePhoneNumber(phone);
        for (IWatcher w : getWatcherList()) {
            for (IModem m : w.getIpmodem()) {
                if (p.equals(Toolbox.normalizePhoneNumber(m.getPhone()))) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live per-driver map, or null for a driver that never had a device indexed.
     */
    public Map<Object, IDevice> getDeviceList(String driverName) {
        return deviceCache.get(driverName);
    }

    public Long getWatchIDByObjectID(Long objectID) throws WatchNotFoundException {
        if (objectsWatches.containsKey(objectID)) {
            return objectsWatches.get(objectID);
        }
        throw new WatchNotFoundException();
    }

    public AlarmReport addAlarmPeport(AlarmReport r) {
        synchronized (alarmReports) {
            alarmReports.put(r.getId(), r);
            ObjectFactory.getInstance().registerObject(r);
        }
        return r;
    }

    /**
     * Drops any other cached contract with the same uuid but a different id, keeping at most one
     * contract per uuid. Objects.equals also treats two null uuids as equal. Removing while
     * iterating keySet is allowed on a ConcurrentHashMap.
     */
    public void addContract(IContract c) {
        synchronized (contractNumberList) {
            for (Long id : contractNumberList.keySet()) {
                IContract co = contractNumberList.get(id);
                if (Objects.equals(co.getUuid(), c.getUuid()) && co.getId() != c.getId()) {
                    contractNumberList.remove(id);
                }
            }
            contractNumberList.put(c.getId(), c);
            ObjectFactory.getInstance().registerObject((IEPPSObject) c);
        }
    }

    public void addCustomer(ICustomer w) {
        synchronized (customerIdList) {
            customerIdList.put(w.getId(), w);
            if (!w.getInn().isEmpty()) {
                customerInnList.put(w.getInn(), w);
            }
            ObjectFactory.getInstance().registerObject((IEPPSObject) w);
        }
    }

    public void addGroup(IGuardGroup grp) {
        synchronized (groupList) {
            groupList.put(grp.getId(), grp);
            ObjectFactory.getInstance().registerObject((IEPPSObject) grp);
        }
    }

    public void addResponsible(IResponsible r) {
        synchronized (responsibles) {
            responsibles.put(r.getId(), r);
            ObjectFactory.getInstance().registerObject((IEPPSObject) r);
        }
    }

    public IRole addRole(IRole r) {
        synchronized (roles) {
            roles.put(r.getId(), r);
            ObjectFactory.getInstance().registerObject((IEPPSObject) r);
        }
        return r;
    }

    public void addObject(IGuardObject o) {
        synchronized (objects) {
            objects.put(o.getId(), o);
            ObjectFactory.getInstance().registerObject((IEPPSObject) o);
        }
    }

    /**
     * Unlike the other add methods, takes no lock and does not register with ObjectFactory.
     */
    public void addWatcher(IWatcher w) {
        watcherIdList.put(w.getId(), w);
        if (!w.getInn().isEmpty()) {
            watcherInnList.put(w.getInn(), w);
        }
    }

    /**
     * Every user is indexed by id, but only non-deleted users get a login and password entry.
     */
    public void addUser(IUser u) throws SQLException {
        synchronized (userIdList) {
            userIdList.put(u.getId(), u);
            if (!u.isDeleted()) {
                userPassList.put(u.getLogin().toLowerCase() + ":" + u.getMd5Password(), u);
            }
            ObjectFactory.getInstance().registerObject((IEPPSObject) u);
        }
    }

    public void addRoute(Route o) {
        synchronized (routes) {
            routes.put(o.getId(), o);
        }
    }

    public IObjectType addObjectType(IObjectType objectType) {
        synchronized (objectTypes) {
            objectTypes.put(objectType.getId(), objectType);
            ObjectFactory.getInstance().registerObject((IEPPSObject) objectType);

        }
        return objectType;
    }

    public ReportTemplate addReport(ReportTemplate reportTemplate) {
        synchronized (reports) {
            reports.put(reportTemplate.getId(), reportTemplate);
            ObjectFactory.getInstance().registerObject((IEPPSObject) reportTemplate);
        }
        return reportTemplate;
    }

    /**
     * Indexes the watch and points its object at it. A second watch for the same object replaces
     * the mapping.
     */
    public void addWatch(IWatch watch) {
        synchronized (watches) {
            watches.put(watch.getId(), watch);
            objectsWatches.put(watch.getObjectId(), watch.getId());
            ObjectFactory.getInstance().registerObject((IEPPSObject) watch);
        }
    }

    public void addUserToken(IToken userToken) {
        synchronized (userTokens) {
            userTokens.put(userToken.getValue(), userToken);
            ObjectFactory.getInstance().registerObject((IEPPSObject) userToken);
        }
    }

    /**
     * Replaces only the "" entry. The per-driver ident entries keep whatever instance they held.
     */
    public IDevice fixDevice(IDevice dev) {
        deviceCache.get("").put(dev.getId(), dev);
        return dev;
    }

    /**
     * The nest and update time are stamped before the raw removal, so the broadcast carries them.
     * The other public remove methods follow this pattern.
     */
    public IObjectType removeObjectType(IObjectType objectType) throws SQLException {
        objectType.setNest(Settings.getInstance().getNest());
        objectType.setUpdated(AtomTime.currentTime());
        return rawRemoveObjectType(objectType);
    }

    public IObjectType rawRemoveObjectType(IObjectType objectType) throws SQLException {
        objectTypes.remove(objectType.getId());
        ((ObjectType) objectType).delete();
        BroadcastFactory.getInstance().broadcast(objectType);
        return objectType;
    }

    public void removeCustomer(ICustomer cust) throws SQLException {
        cust.setNest(Settings.getInstance().getNest());
        cust.setUpdated(AtomTime.currentTime());
    }

    /**
     * The record is flagged deleted and saved before it leaves the id and INN indexes. The INN
     * removed is taken from the cached copy.
     */
    public void rawRemoveCustomer(ICustomer cust) throws SQLException {
        cust.setDeleted(true);
        ((Customer) cust).rawUpdate();
        if (customerIdList.containsKey(cust.getId())) {
            Customer w = (Customer) customerIdList.get(cust.getId());
            customerIdList.remove(w.getId());
            customerInnList.remove(w.getInn());
        }
    }

    /**
     * Cascades the removal with record deletion, deletes the watcher itself, then restarts the
     * auto receivers once the watcher's ports have been cleared.
     */
    public void deleteWatcher(long id) throws SQLException, WatcherNotFoundException, Exception {
        Watcher w = (Watcher) getWatcher(id);
        removeWatcher(w, true);
        w.delete();
        Receivers.getInstance().restartAutoReceivers();
    }

    /**
     * Takes down everything the watcher owns, in a fixed order: objects, contracts, event tables,
     * broadcasts, devices, groups, users, then sounds. Each kind is collected into a list first,
     * so removal does not disturb the collection being scanned. With delete true, the records are
     * also deleted.
     */
    public void removeWatcher(IWatcher w, boolean delete) throws SQLException, Exception {
        if (watcherIdList.containsKey(w.getId())) {
            watcherIdList.remove(w.getId());
            watcherInnList.remove(w.getInn());
            List<Object> list = new ArrayList<>();

            list.clear();
            for (IGuardObject o : this.getObjectList()) {
                if (!o.isDeleted() && o.getWatcherId() == w.getId()) {
                    list.add(o);
                }
            }
            for (Object o : list) {
                this.removeObject(((IGuardObject) o));
                if (delete) {
                    ((GuardObject) o).delete();
                }
            }

            list.clear();
            for (IContract c : this.getContractList()) {
                if (!c.isDeleted() && c.getExecutorID() == w.getId()) {
                    list.add(c);
                }
            }
            for (Object o : list) {
                this.removeContract(((IContract) o));
                if (delete) {
                    ((Contract) o).delete();
                }
            }

            list.clear();
            for (IEventTable t : EventConverter.getInstance().getTableList()) {
                if (t.getWatcherId() == w.getId()) {
                    list.add(t);
                }
            }
            for (Object o : list) {
                EventConverter.getInstance().removeTable((EventTable) o);
                if (delete) {
                    ((EventTable) o).delete();
                }
            }

            list.clear();
            for (Broadcast b : BroadcastFactory.getInstance().getBroadcasts()) {
                if (b.getWatcherId() == w.getId()) {
                    list.add(b);
                }
            }
            for (Object o : list) {
                ((Broadcast) o).stop();
                if (delete) {
                    ((Broadcast) o).delete();
                }
            }

            list.clear();
            for (IDevice d : getDeviceList()) {
                if (!d.isDeleted() && d.getWatcherId() == w.getId()) {
                    list.add(d);
                }
            }
            for (Object o : list) {
                removeDevice((Device) o);
                if (delete) {
                    ((Device) o).delete();
                }
            }

            list.clear();
            for (IGuardGroup g : getGroupList()) {
                if (g.getWatcherId() == w.getId()) {
                    list.add(g);
                }
            }
            for (Object o : list) {
                removeGroup(((IGuardGroup) o));
                if (delete) {
                    ((GuardGroup) o).delete();
                }
            }

            list.clear();
            for (IUser u : getUserList()) {
                if (u.getWatcherId() == w.getId()) {
                    list.add(u);
                }
            }
            // Users are removed with force set, which skips the last-admin check; rawRemoveUser
            // still refuses only the server administrator.
            for (Object o : list) {
                removeUser(((User) o), true);
            }

            for (ISound sound : UserSound.findByWatcherID(w.getId())) {
                removeSound(sound);
            }

            // Even without delete, the watcher loses its ports and is saved as deleted, so
            // getWatcherByPort no longer returns it.
            w.setPorts(new ArrayList<>());
            w.setDeleted(true);
            ((Watcher) w).update();
            BroadcastFactory.getInstance().broadcast(w);

        } else {
            throw new WatcherNotFoundException();
        }
    }

    public void removeResponsible(IResponsible r) throws SQLException {
        r.setNest(Settings.getInstance().getNest());
        r.setUpdated(AtomTime.currentTime());
        rawRemoveResponsible(r);
    }

    /**
     * Detaches a responsible from every cached contract and object, broadcasting each change. It
     * deletes the responsible's pass keys, drops its phone and key entries, then flags it deleted,
     * saves it and broadcasts it. Contracts or objects that are no longer cached are skipped.
     */
    public void rawRemoveResponsible(IResponsible r) throws SQLException {
        if (responsibles.containsKey(r.getId())) {
            responsibles.remove(r.getId());
        }
        for (Long contractId : r.getContracts()) {
            try {
                IContract c = getContract(contractId);
                c.getResponsibles().remove(r);
                BroadcastFactory.getInstance().broadcast(c);
            } catch (ContractNotFoundException ignore) {
            }
        }
        for (Long l : (Set<Long>) (Set) r.getObjects()) {
            long id = l;
            try {
                IGuardObject o = getInstance().getObject(id);
                o.getResponsibles().remove(r);
                BroadcastFactory.getInstance().broadcast(o);
            } catch (ObjectNotFoundException e) {
            }
        }

        List<IPassKey> keys = PassKey.findByResponsibleId(r.getId());
        for (IPassKey key : keys) {
            ((PassKey) key).delete();
        }

        responsiblePhones.remove(r.getId());
        responsibleKeys.remove(r.getId());
        r.setDeleted(true);

        // A missing receiver here is logged, and the save still happens.
        try {
            ((smpo.server.primitives.Responsible) r).manageAbnObject();
        } catch (ReceiverNotFoundException ex) {
            Log.log("server", "rawRemoveResponsible").error(ex, ex);
        }

        ((Responsible) r).rawUpdate();
        BroadcastFactory.getInstance().broadcast(r);

    }

    public void removeGroup(IGuardGroup g) throws SQLException {
        g.setNest(Settings.getInstance().getNest());
        g.setUpdated(AtomTime.currentTime());
        rawRemoveGroup(g);
    }

    public void rawRemoveGroup(IGuardGroup g) throws SQLException {
        groupList.remove(g.getId());
        g.setDeleted(true);
        ((GuardGroup) g).rawUpdate();
        BroadcastFactory.getInstance().broadcast(g);
    }

    public void removeObject(IGuardObject o) throws SQLException {
        o.setNest(Settings.getInstance().getNest());
        o.setUpdated(AtomTime.currentTime());
        rawRemoveObject(o);
    }

    /**
     * Removes an object under the objects lock: it bills the deletion, unlinks the object from
     * devices, contracts and responsibles, drops its watch and files, then saves it as deleted.
     */
    public void rawRemoveObject(IGuardObject o) throws SQLException {
        synchronized (objects) {
            ((GuardObject) o).bill(BillingEvent.DELETED);
            for (IDevice d : getDeviceList()) {
                // Only devices that actually held a link, as reported by unlink, take the object's
                // nest and update time and are saved.
                if (!d.isDeleted() && d.unlink(o.getId())) {
                    d.setNest(o.getNest());
                    d.setUpdated(o.getUpdated());
                    ((Device) d).rawUpdate();
                }
            }

            // Contracts are changed in memory only; they are not saved here.
            for (IContract c : contractNumberList.values()) {
                if (c.getObjects().contains(o.getId())) {
                    c.getObjects().remove(o.getId());
                }
            }

            for (IResponsible r : responsibles.values()) {
                if (!r.isDeleted() && r.getObjects().contains(o.getId())) {
                    r.getObjects().remove(o.getId());
                    r.setNest(o.getNest());
                    r.setUpdated(o.getUpdated());
                    // Each responsible's pass keys are refreshed for every device of the object
                    // before the responsible is saved.
                    o.getDeviceList().forEach(deviceId -> ApiRefreshService.refreshPassKeysIfGuardObjectChanged(r.getPassKeys(), deviceId));
                    ((Responsible) r).rawUpdate();
                    BroadcastFactory.getInstance().broadcast(r);
                }
            }

            if (objects.containsKey(o.getId())) {
                objects.remove(o.getId());
            }

            // An object without a watch gives a null watch. removeWatch then throws
            // NullPointerException, which is logged, and the removal continues.
            try {
                removeWatch(watches.get(o.getWatchID()));
            } catch (NullPointerException ex) {
                Log.log("server", "removeWatch").error(ex, ex);
            }

            try {
                // Deletes the plans/<id> and images/<id> folders under the working directory,
                // ignoring any error.
                Toolbox.removeFolder(new File(Toolbox.getWorkingDir() + File.separatorChar + "plans" + File.separatorChar + o.getId()));
                Toolbox.removeFolder(new File(Toolbox.getWorkingDir() + File.separatorChar + "images" + File.separatorChar + o.getId()));
            } catch (Exception ignore) {
            }

            try {
                ObjectImage.delete(o.getId());
            } catch (Exception ex) {
                Log.log("server", "ObjectImage").error(ex, ex);
            }

            try {
                ObjectPlan.delete(o.getId());
            } catch (Exception ex) {
                Log.log("server", "ObjectPlan").error(ex, ex);
            }
            o.setDeleted(true);
            o.setResponsibleID(-1);
            ((GuardObject) o).rawUpdate();
            BroadcastFactory.getInstance().broadcast(o);

        }
    }

    /**
     * Removes a section from the cache only; nothing is written to the database. Removal from each
     * object's list uses the boxed id, so the element equal to the id is removed, not a list
     * position.
     */
    public void unregisterSection(ISection s) {
        if (s != null) {
            synchronized (sectionList) {
                sectionList.remove(s.getId());
                if (sectionsDevice.containsKey(s.getDeviceID())) {
                    sectionsDevice.get(s.getDeviceID()).remove(s);
                }
                if (s.getObjectID() != -1) {
                    if (sectionsObject.containsKey(s.getObjectID())) {
                        sectionsObject.get(s.getObjectID()).remove(s);
                    }
                }
            }

            for (IGuardObject o : objects.values()) {
                o.getSectionList().remove((Object) s.getId());
            }
        }
    }

    /**
     * Unregisters the section, then flags it deleted and persists that through updateCondition.
     */
    public void removeSection(ISection s) throws SQLException {
        if (s != null) {
            unregisterSection(s);
            s.setDeleted(true);
            s.updateCondition();
        }
    }

    /**
     * Removes the device from the "" map and every channel ident map, then unregisters its
     * sections. The sections are copied first, so removals during the loop do not touch the list
     * being iterated.
     */
    public void unregisterDevice(IDevice dev) {
        if (dev != null) {

            deviceCache.get("").remove((Object) dev.getId());
            for (IChannel c : dev.getChannels()) {
                unregisterChannel(dev, c);
            }
            List<ISection> list = new ArrayList<>();
            list.addAll(dev.getSections());
            for (ISection s : list) {
                unregisterSection(s);
            }
        }
    }

    public void unregisterChannel(IDevice device, IChannel channel) {
        try {
            // Idents come from the receiver registered for the driver. A missing receiver or a
            // failing unregister is logged, not thrown, so the device still leaves the other maps.
            Object oid = Receivers.getInstance().getReceiver(channel.getDriverName()).getKeyIdent(channel);
            if (oid != null) {
                Set<Object> set = new HashSet<>();
                if (oid instanceof Set) {
                    set.addAll((Set) oid);
                } else {
                    set.add(oid);
                }
                for (Object id : set) {
                    if (deviceCache.containsKey(channel.getDriverName()) && deviceCache.get(channel.getDriverName()).containsKey(id)) {
                        deviceCache.get(channel.getDriverName()).remove(id);
                    }
                }
            }
        } catch (ReceiverNotFoundException ex) {
            Log.log("server", "unregisterChannel").error(ex, ex);
        }
        try {
            channel.unregister(device);
        } catch (Exception ex) {
            Log.log("server", "unregisterChannel").error(ex, ex);
        }
    }

    /**
     * Sends a password reset command before removal; a failure there is only logged. Afterwards
     * every device's license state is rechecked. With a PK5 limit of 5 and five unblocked PK5
     * devices left, the count 5 is not over 5, so a blocked PK5 device becomes unblocked. The next
     * blocked one then counts 6 and stays blocked.
     */
    public void removeDevice(IDevice dev) throws SQLException {
        dev.setNest(Settings.getInstance().getNest());
        dev.setUpdated(AtomTime.currentTime());
        try {
            ((Device) dev).sendCommandNowait(new CommandDescriptor(Command.ConfPassword, "0"));
        } catch (Exception ex) {
            Log.log("server", "removeDevice").error(ex, ex);
        }
        rawRemoveDevice(dev);
        for (IDevice d : getDeviceList()) {
            try {
                checkTariff(d);
                if (d.isBlockedByLicense()) {
                    d.setBlockedByLicense(false);
                    ((Device) d).updateCondition();
                    BroadcastFactory.getInstance().broadcast(d);
                }
            } catch (LicenseErrorException ex) {
                if (!d.isBlockedByLicense()) {
                    d.setBlockedByLicense(true);
                    ((Device) d).updateCondition();
                    BroadcastFactory.getInstance().broadcast(d);
                }
            }
        }
    }

    /**
     * Runs under the deviceCache lock so it cannot interleave with createDevice. It bills the
     * deletion, unregisters the device, flags its sections and the device deleted, saves and
     * broadcasts. Then it deletes the device's pass keys. Keys whose responsible is not cached are
     * left untouched.
     */
    public void rawRemoveDevice(IDevice dev) throws SQLException {
        if (dev != null) {
            synchronized (deviceCache) {
                ((Device) dev).bill(BillingEvent.DELETED);
                unregisterDevice(dev);
                List<ISection> list = new ArrayList<>();
                list.addAll(dev.getSections());
                for (ISection s : list) {
                    s.setDeleted(true);
                    s.updateCondition();
                }
                dev.setDeleted(true);
                ((Device) dev).rawUpdate();
                BroadcastFactory.getInstance().broadcast(dev);

                List<IPassKey> keys = PassKey.findByDeviceId(dev.getId());
                for (IPassKey key : keys) {
                    try {
                        IResponsible r = getResponsible(key.getResponsibleID());
                        r.getPassKeys().remove(key);
                        ((PassKey) key).delete();
                    } catch (ResponsibleNotFoundException ignore) {

                    }
                }
            }
        }
    }

    public IRole removeRole(IRole role) throws SQLException {
        role.setNest(Settings.getInstance().getNest());
        role.setUpdated(AtomTime.currentTime());
        return rawRemoveRole(role);
    }

    public IRole rawRemoveRole(IRole role) throws SQLException {
        roles.remove(role.getId());
        ((Role) role).delete();
        BroadcastFactory.getInstance().broadcast(role);
        return role;
    }

    public void removeUser(IUser u, boolean force) throws SQLException, AccessDeniedException {
        u.setNest(Settings.getInstance().getNest());
        u.setUpdated(AtomTime.currentTime());
        rawRemoveUser(u, force);
    }

    /**
     * Drops only the login index entry; the user stays in userIdList.
     */
    public void removeUserFromCache(User u) {
        userPassList.remove(u.getLogin().toLowerCase() + ":" + u.getMd5Password());
    }

    /**
     * The server administrator can never be removed. Without force, an admin can be removed only
     * if another admin exists for the same watcher. With two admins for watcher 4, the first
     * removal succeeds and the second is refused.
     */
    public void rawRemoveUser(IUser u, boolean force) throws SQLException, AccessDeniedException {
        if (u.getWatcherId() == -1 && !u.isApiAccess()) {
            throw new AccessDeniedException("Вы не можете удалить учетную запись Администратора Сервера");
        }

        if (!force) {
            if (u.isAdmin()) {   // Удаление администратора
                boolean allow = false;
                for (IUser uu : getUserList()) {
                    if (uu.getWatcherId() == u.getWatcherId() && uu.getId() != u.getId() && uu.isAdmin()) {
                        allow = true;
                        break;
                    }
                }
                if (!allow) {
                    throw new AccessDeniedException("Вы не можете удалить единственную учетную запись администратора Охранного Предприятия");
                }
            }
        }

        userIdList.remove(u.getId());
        userPassList.remove(u.getLogin().toLowerCase() + ":" + u.getMd5Password());
        u.setDeleted(true);
        ((User) u).rawUpdate();
        BroadcastFactory.getInstance().broadcast(u);
    }

    /**
     * Returns null when no API user exists instead of throwing.
     */
    public User removeApiUser() throws SQLException, AccessDeniedException {
        try {
            User u = getApiUser();
            removeUser(u, true);
            return u;
        } catch (UserNotFoundException ex) {
            return null;
        }

    }

    public void removeContract(IContract c) throws SQLException {
        c.setNest(Settings.getInstance().getNest());
        c.setUpdated(AtomTime.currentTime());
        rawRemoveContract(c);
    }

    /**
     * Acts only on a cached, non-deleted contract. Links are refreshed first, so the cascade sees
     * current objects and responsibles. Objects lose their contract number and id, responsibles
     * lose the contract id, and the user store is refreshed. The contract is broadcast as deleted
     * before it leaves the cache and is saved.
     */
    public void rawRemoveContract(IContract c) throws SQLException {
        if (c != null && !c.isDeleted() && contractNumberList.containsKey(c.getId())) {
            c.refreshObjectList();
            c.refreshResponsibles();
            for (Long l : (Set<Long>) (Set) c.getObjects()) {
                long id = l;
                try {
                    IGuardObject o = getObject(id);
                    if (!o.isDeleted()) {
                        o.setnContract("");
                        o.setContractId(-1);
                        o.setNest(c.getNest());
                        o.setUpdated(c.getUpdated());
                        ((GuardObject) o).rawUpdate();
                        BroadcastFactory.getInstance().broadcast(o);
                    }
                } catch (ObjectNotFoundException ex) {
                    Log.log("server", "removeContract").error(ex, ex);
                }
            }
            List<IResponsible> list = new ArrayList<>();
            list.addAll(c.getResponsibles());
            for (IResponsible r : list) {
                if (!r.isDeleted()) {
                    r.setNest(c.getNest());
                    r.setUpdated(c.getUpdated());
                    r.getContracts().remove(c.getId());
                    ((Responsible) r).rawUpdate();
                    BroadcastFactory.getInstance().broadcast(r);
                }
            }
            NetFactory.getInstance().refreshUserStore();
            c.setDeleted(true);
            BroadcastFactory.getInstance().broadcast(c);
            contractNumberList.remove(c.getId());
            ((Contract) c).rawUpdate();
        }
    }

    public void removeAlarmReport(AlarmReport alarmReport) throws SQLException {
        alarmReport.setNest(Settings.getInstance().getNest());
        alarmReport.setUpdated(AtomTime.currentTime());
        rawRemoveAlarmReport(alarmReport);
    }

    public AlarmReport rawRemoveAlarmReport(AlarmReport alarmReport) throws SQLException {
        alarmReports.remove(alarmReport.getId());
        alarmReport.delete();
        BroadcastFactory.getInstance().broadcast(alarmReport);
        return alarmReport;
    }

    public ReportTemplate removeReport(ReportTemplate reportTemplate) throws SQLException {
        reportTemplate.setNest(Settings.getInstance().getNest());
        reportTemplate.setUpdated(AtomTime.currentTime());
        return rawRemoveReport(reportTemplate);
    }

    public ReportTemplate rawRemoveReport(ReportTemplate reportTemplate) throws SQLException {
        reports.remove(reportTemplate.getId());
        ((ReportTemplateImpl) reportTemplate).delete();
        BroadcastFactory.getInstance().broadcast(reportTemplate);
        return reportTemplate;
    }

    /**
     * Each image goes through removeObjectImage, so each gets its own stamp and broadcast.
     */
    public void removeObjectImages(Long objectID) throws SQLException {
        for (IObjectImage objectImage : ObjectImage.listByObjectID(objectID)) {
            removeObjectImage(objectImage);
        }
    }

    public IObjectImage removeObjectImage(IObjectImage objectImage) throws SQLException {
        objectImage.setNest(Settings.getInstance().getNest());
        objectImage.setUpdated(AtomTime.currentTime());
        return rawRemoveObjectImage(objectImage);
    }

    public IObjectImage rawRemoveObjectImage(IObjectImage objectImage) throws SQLException {
        ((ObjectImage) objectImage).delete();
        BroadcastFactory.getInstance().broadcast(objectImage);
        return objectImage;
    }

    public void removeObjectPlan(Long objectID) throws SQLException {
        removeObjectPlan(ObjectPlan.findByObjectID(objectID));
    }

    public IObjectPlan removeObjectPlan(IObjectPlan objectPlan) throws SQLException {
        objectPlan.setNest(Settings.getInstance().getNest());
        objectPlan.setUpdated(AtomTime.currentTime());
        return rawRemoveObjectPlan(objectPlan);
    }

    public IObjectPlan rawRemoveObjectPlan(IObjectPlan objectPlan) throws SQLException {
        ((ObjectPlan) objectPlan).delete();
        BroadcastFactory.getInstance().broadcast(objectPlan);
        return objectPlan;
    }

    public ISound removeSound(ISound sound) throws SQLException {
        sound.setNest(Settings.getInstance().getNest());
        sound.setUpdated(AtomTime.currentTime());
        return rawRemoveSound(sound);
    }

    public ISound rawRemoveSound(ISound sound) throws SQLException {
        ((UserSound) sound).delete();
        BroadcastFactory.getInstance().broadcast(sound);
        return sound;
    }

    public IWatch removeWatch(IWatch watch) throws SQLException {
        watch.setNest(Settings.getInstance().getNest());
        watch.setUpdated(AtomTime.currentTime());
        return rawRemoveWatch(watch);
    }

    /**
     * The watch is flagged deleted and saved through update() rather than deleted. Nothing is
     * broadcast here.
     */
    public IWatch rawRemoveWatch(IWatch watch) throws SQLException {
        watches.remove(watch.getId());
        objectsWatches.remove(watch.getObjectId());
        watch.setDeleted(true);
        ((smpo.server.primitives.ObjectWatch) watch).update();
        return watch;
    }

    /**
     * Both entries are rebuilt from the user's current login and MD5 password. A deleted user
     * keeps the id entry but gets no login entry.
     */
    public void reindexUser(IUser u) {
        userIdList.remove(u.getId());
        userPassList.remove(u.getLogin().toLowerCase() + ":" + u.getMd5Password());
        userIdList.put(u.getId(), u);

        if (!u.isDeleted()) {
            userPassList.put(u.getLogin().toLowerCase() + ":" + u.getMd5Password(), u);
        }
    }

    // Picks the significant characters out of a formatted key
    private String decode(String c) {
        // Takes ten characters, at positions 1, 2, 4, 5, 7, 8, 9, 11, 12 and 13. For example,
        // "abcdefghijklmn" becomes "bcefhijlmn". Input shorter than 14 characters throws
        // StringIndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder();
        sb.append(c.charAt(1));
        sb.append(c.charAt(2));
        sb.append(c.charAt(4));
        sb.append(c.charAt(5));
        sb.append(c.charAt(7));
        sb.append(c.charAt(8));
        sb.append(c.charAt(9));
        sb.append(c.charAt(11));
        sb.append(c.charAt(12));
        sb.append(c.charAt(13));
        return sb.toString();
    }

    public void deviceBlock(String ident) {
        devicesBlocked.add(ident);
    }

    public void deviceUnblock(String ident) {
        devicesBlocked.remove(ident);
    }

    public boolean isDeviceBlocked(String ident) {
        return devicesBlocked.contains(ident);
    }

    /**
     * -1 never counts as an existing type, even if such an entry is cached.
     */
    public boolean isObjectTypeExists(long id) {
        return id != -1 && objectTypes.containsKey(id);
    }

    /**
     * Matches the description exactly, within the same watcher. A created type is put into the map
     * directly, without the ObjectFactory registration that addObjectType performs.
     */
    public IObjectType getOrCreateObjectType(long watcherId, String desc) throws SQLException {
        for (IObjectType t : objectTypes.values()) {
            if (t.getDescription().equals(desc) && t.getWatcherId() == watcherId) {
                return t;
            }
        }
        IObjectType objectType = createObjectType(watcherId, desc);
        objectTypes.put(objectType.getId(), objectType);
        return objectType;
    }

    /**
     * The image is the first character and the description gets a capitalized first letter:
     * "warehouse" gives image "w" and description "Warehouse". An empty description throws
     * StringIndexOutOfBoundsException.
     */
    private IObjectType createObjectType(long watcherId, String desc) throws SQLException {
        ObjectType objectType = new ObjectType();
        objectType.setImage(desc.substring(0, 1));
        objectType.setDescription(desc.substring(0, 1).toUpperCase() + desc.substring(1));
        objectType.setPriority(0);
        objectType.setWatcherId(watcherId);
        objectType.update();
        return objectType;
    }

    /**
     * Adds a key only if no stored key has the same value. Errors are logged against the key.
     */
    public void updateBurnVCKeys(String key) {
        try {
            for (BurnVCKey vcKey : burnVCKeys) {
                if (vcKey.getValue().equals(key)) {
                    return;
                }
            }
            getBurnVCKeys().add(new BurnVCKey(key));
        } catch (Exception ex) {
            Log.log("server", key).error(ex, ex);
        }
    }

    /**
     * Checks two layers: the server tariff, then the owner's tariff if it is tarificated. A
     * total-count limit applies only to a device not yet in the "" map, or with id -1, and throws
     * when the current live count exceeds it: a limit of 10 with 12 counted throws. A limit of 0
     * or less means unlimited.
     */
    public void checkTariff(IDevice dev) throws LicenseErrorException {
        if (Root.getInstance().getTariff() != null) {
            int limit = Root.getInstance().getTariff().getDevices();
            if (limit > 0) {
                if (dev == null || dev.getId() == -1 || !deviceCache.get("").containsKey(dev.getId())) {
                    if (getDevicesCount(-1) > limit) {
                        throw new LicenseErrorException("Devices count limited by " + limit);
                    }
                }
            }
            try {
                IChannel c = dev.getChannel(ChannelType.PK4);
                // On a PK4 channel, PK5 true is governed by tariff option 7 and PK5 false by
                // option 6. A non-empty option parameter is parsed as a per-kind count limit. A
                // device without a PK4 channel, or without the PK5 parameter, skips these checks.
                if (c.getParameter("PK5") != null && (boolean) c.getParameter("PK5") == true) {
                    if (!Root.getInstance().isTariffOptionIncluded(7)) {
                        throw new LicenseErrorException("Devices PK5 not allowed");
                    }
                    if (!Root.getInstance().getTariffOption(7).getParameter().isEmpty()) {
                        int lim = Integer.parseInt(Root.getInstance().getTariffOption(7).getParameter());
                        if (lim > 0) {
                            if (getDevicesCount(-1, true) > lim) {
                                throw new LicenseErrorException("Devices PK5 count limited by " + lim);
                            }
                        }
                    }
                } else if (c.getParameter("PK5") != null && (boolean) c.getParameter("PK5") == false) {
                    if (!Root.getInstance().isTariffOptionIncluded(6)) {
                        throw new LicenseErrorException("Devices PK4 not allowed");
                    }
                    if (!Root.getInstance().getTariffOption(6).getParameter().isEmpty()) {
                        int lim = Integer.parseInt(Root.getInstance().getTariffOption(6).getParameter());
                        if (lim > 0) {
                            if (getDevicesCount(-1, false) > lim) {
                                throw new LicenseErrorException("Devices PK4 count limited by " + lim);
                            }
                        }
                    }
                }
            } catch (ChannelNotFoundException e) {

            }
        }

        // A missing watcher or tariff, an SQL error, or a missing PK4 channel is swallowed, so the
        // device passes the owner layer. The count check runs before the channel lookup, so it
        // still applies.
        try {
            IWatcher w = getWatcher(dev.getWatcherId());
            if (w.isTarificated()) {
                int limit = ((Watcher) w).getTariff().getDevices();
                if (limit > 0) {
                    if (dev.getId() == -1 || !deviceCache.get("").containsKey(dev.getId())) {
                        if (getDevicesCount(w.getId()) > limit) {
                            throw new LicenseErrorException("Devices count for watcher limited by " + limit);
                        }
                    }
                }
                IChannel c = dev.getChannel(ChannelType.PK4);
                if (c.getParameter("PK5") != null && (boolean) c.getParameter("PK5") == true) {
                    if (!((Watcher) w).isTariffOptionIncluded(7L)) {
                        throw new LicenseErrorException("Devices PK5 not allowed for watcher");
                    }
                    if (!((Watcher) w).getTariffOption(7L).getParameter().isEmpty()) {
                        int lim = Integer.parseInt(((Watcher) w).getTariffOption(7L).getParameter());
                        if (lim > 0) {
                            if (getDevicesCount(w.getId(), true) > lim) {
                                throw new LicenseErrorException("Devices PK5 count for watcher limited by " + lim);
                            }
                        }
                    }
                } else if (c.getParameter("PK5") != null && (boolean) c.getParameter("PK5") == false) {
                    if (!((Watcher) w).isTariffOptionIncluded(6L)) {
                        throw new LicenseErrorException("Devices PK4 not allowed for watcher");
                    }
                    if (!((Watcher) w).getTariffOption(6L).getParameter().isEmpty()) {
                        int lim = Integer.parseInt(((Watcher) w).getTariffOption(6L).getParameter());
                        if (lim > 0) {
                            if (getDevicesCount(w.getId(), false) > lim) {
                                throw new LicenseErrorException("Devices PK4 count for watcher limited by " + lim);
                            }
                        }
                    }
                }
            }
        } catch (WatcherNotFoundException e) {

        } catch (SQLException e) {

        } catch (TariffNotFoundException e) {

        } catch (ChannelNotFoundException e) {

        }

    }

    /**
     * Counts live devices, meaning not deleted, not temporary and not license-blocked, for one
     * owner or for all when watcherID is -1. Only devices whose PK4 channel has a PK5 value equal
     * to pk5 are counted, so a device without that parameter is counted in neither kind.
     */
    public int getDevicesCount(long watcherID, boolean pk5) {
        int cnt = 0;
        for (IDevice dev : getDeviceList()) {
            if (!dev.isDeleted() && !dev.isTemporary() && !dev.isBlockedByLicense()) {
                if (watcherID == -1 || watcherID == dev.getWatcherId()) {
                    try {
                        IChannel c = dev.getChannel(ChannelType.PK4);
                        if (c.getParameter("PK5") != null && (boolean) c.getParameter("PK5") == pk5) {
                            cnt++;
                        }
                    } catch (ChannelNotFoundException e) {

                    }
                }
            }
        }
        return cnt;
    }

    /**
     * Uses the same live-device rule as above, without the channel filter. Because blocked devices
     * are excluded, blocking a device lowers the count the next check sees.
     */
    public int getDevicesCount(long watcherID) {
        int cnt = 0;
        for (IDevice dev : getDeviceList()) {
            if (!dev.isDeleted() && !dev.isTemporary() && !dev.isBlockedByLicense()) {
                if (watcherID == -1 || watcherID == dev.getWatcherId()) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    public ObjectCondition getObjectCondition(IEnvelope e) {
        // Maps envelope types to object condition ids
        switch (e.getType()) {
            // Types 2 and 11 map to condition 2 and type 6 to condition 6. Type 4 maps to 11 for
            // partial arming, 4 for other arming codes, and 5 otherwise. These direct map reads
            // return null if that id was not loaded. The default returns the entry for -1 or a "-"
            // placeholder.
            case 2:
            case 11:
                return objectConditions.get(2L);
            case 4:
                if (e.getCode() == Event.AREA_ARMED_PARTIALLY.getCode()) {
                    return objectConditions.get(11L);
                }
                if (Event.getValue(e.getCode()).isArm()) {
                    return objectConditions.get(4L);
                }
                return objectConditions.get(5L);
            case 6:
                return objectConditions.get(6L);
            default:
                return getObjectCondition(-1L);
        }
    }

    /**
     * Makes sure each built-in sound exists among the default sounds (owner -1), then gives sounds
     * without a uuid their owner's watcher id. Sounds whose owner user is missing are deleted. The
     * return value counts built-in sounds created or updated; any other exception stops the pass
     * and is logged.
     */
    private int loadSounds() {
        int count = 0;
        try {
            String j7Path = "/sounds/7/";
            String j8Path = "/sounds/8/";
            List<ISound> allSounds = UserSound.list();
            List<ISound> defaultSounds = allSounds.stream().filter(sound -> sound.getOwnerID() == -1L).collect(Collectors.toList());
            for (J7SoundNames enumValue : Arrays.asList(J7SoundNames.values())) {
                if (updateSound(enumValue, defaultSounds, j7Path))
                    count++;
            }
            for (KrosSoundNames enumValue : Arrays.asList(KrosSoundNames.values())) {
                if (updateSound(enumValue, defaultSounds, j8Path))
                    count++;
            }
            // After removing the defaults, only user-owned sounds are left for the watcher id
            // pass.
            allSounds.removeAll(defaultSounds);
            for (ISound sound : allSounds) {
                try {
                    if (sound.getUuid() == null) {
                        sound.setWatcherId(User.findByID(sound.getOwnerID()).getWatcherId());
                        ((UserSound) sound).update();
                    }
                } catch (UserNotFoundException ex) {
                    ((UserSound) sound).delete();
                    Log.log("server", "removed user sound: " + sound.toString()).error(ex);
                }
            }
        } catch (Exception ex) {
            Log.log("server", "sounds").error(ex, ex);
        }
        return count;
    }

    /**
     * Finds a default sound by file name. An existing one without a uuid gets the enum's UUID and
     * watcher -1. A missing one is read from the classpath at path plus file name, Base64-encoded
     * and saved. An existing sound that already has a uuid is left as is and false is returned.
     */
    private boolean updateSound(ISoundName enumValue, List<ISound> defaultSounds, String path) throws SQLException, IOException {
        String fileName = enumValue.getFileName();
        Optional<ISound> foundSound = defaultSounds.stream()
                .filter(sound1 -> sound1.getName().equals(fileName))
                .findFirst();

        if (foundSound.isPresent()) {
            ISound us = foundSound.get();
            if (us.getUuid() == null) {
                us.setUuid(UUID.fromString(enumValue.getUUID())).setWatcherId(-1L);
                ((UserSound) us).update();
                return true;
            }
        } else {
            String data;
            try (InputStream is = GuardFactory.class.getResourceAsStream(path + fileName)) {
                data = Base64.getEncoder().encodeToString(IOUtils.toByteArray(is));
            }
            ISound us = new UserSound().setName(fileName)
                    .setData(data)
                    .setOwnerID(-1L)
                    .setWatcherId(-1L)
                    .setOwnerType("")
                    .setUuid(UUID.fromString(enumValue.getUUID()));
            ((UserSound) us).update();
            return true;
        }
        return false;
    }

    /**
     * Report templates are loaded late in startup and indexed through addReport, so they are
     * registered like other records.
     */
    private void loadReportsToCache() throws SQLException {
        Root.getInstance().setServerStatus("Инициализация шаблонов отчётов...");
        System.out.print("Adding reports to cache...");
        Instant startTime = Instant.now();
        for (ReportTemplate reportTemplate : ReportTemplateImpl.list()) {
            if (reportTemplate.getUuid() == null) {
                ((ReportTemplateImpl) reportTemplate).update();
            }
            addReport(reportTemplate);
        }
        long duration = Duration.between(startTime, Instant.now()).getSeconds();
        System.out.print(reports.size());
        System.out.println(" (" + duration + " seconds)");
    }

    /**
     * Each global report (watcher -1) is copied once per watcher, saved and cached, then the
     * original is removed. With 3 watchers, one global report becomes 3. The copies carry a real
     * watcher id, so if the map iterator meets them, the -1 check skips them.
     */
    private void updateOldAlarmReports() throws SQLException {
        for (AlarmReport alarmReport : alarmReports.values()) {
            if (alarmReport.getWatcherId() == -1) {
                for (Long watcherId : watcherIdList.keySet()) {
                    AlarmReport newAlarmReport = new AlarmReport(alarmReport);
                    newAlarmReport.setWatcherId(watcherId);
                    newAlarmReport.update();
                    addAlarmPeport(newAlarmReport);
                }
                removeAlarmReport(alarmReport);
            }
        }
    }

    private void updateOldObjectTypes() throws SQLException {
        int countUpdated = 0;
        int countTotal = 0;
        List<StatisticOfUpdates> statistics = new ArrayList<>();
        for (IObjectType objectType : objectTypes.values()) {
            // Only global types with id over 13 are split per watcher; types with ids up to 13
            // stay shared.
            if (objectType.getWatcherId() == -1 && objectType.getId() > 13) {
                // The objects using the old type are collected once, before any clone is made.
                // Each watcher's clone then retypes only that watcher's objects.
                List<IGuardObject> objectsWithOldId = getObjectList()
                        .stream()
                        .filter(object -> object.getTypeID() == objectType.getId())
                        .collect(Collectors.toList());
                for (Long watcherId : watcherIdList.keySet()) {
                    IObjectType newObjectType = new ObjectType(objectType);
                    newObjectType.setWatcherId(watcherId);
                    try {
                        // countTotal counts attempted clones and countUpdated counts saved ones.
                        // Failures are collected and written as statistics after the loop.
                        countTotal++;
                        ((ObjectType) newObjectType).update();
                        addObjectType(newObjectType);
                        countUpdated++;
                    } catch (SQLException ex) {
                        Log.log("server", "failed to update object type in database").error(ex, ex);
                        statistics.add(StatisticOfUpdates.createFailedStatistic(
                                StatisticType.OBJECT_TYPE, newObjectType.getDescription(), watcherId));
                    }
                    AtomicInteger countTypeUpdatedInObjects = new AtomicInteger(0);
                    AtomicInteger countAllTypeUpdatedInObjects = new AtomicInteger(0);
                    objectsWithOldId
                            .stream()
                            .filter(object -> object.getWatcherId() == watcherId)
                            .forEach(object -> {
                                try {
                                    countAllTypeUpdatedInObjects.getAndIncrement();
                                    ((GuardObject) object).setTypeID(newObjectType.getId());
                                    ((GuardObject) object).update();
                                    countTypeUpdatedInObjects.getAndIncrement();
                                    Log.log("server", "ObjectID " + object.getId() + " type updated")
                                            .info("ОО: " + newObjectType.getWatcherId() + " " + newObjectType.getDescription());
                                } catch (Exception ex) {
                                    Log.log("server", "ObjectID " + object.getId() + " has troubles with object type update").error(ex, ex);
                                    statistics.add(StatisticOfUpdates.createFailedStatistic(
                                            StatisticType.OBJECT_TYPE, newObjectType.getDescription(), object));
                                }
                            });
                    StatisticOfUpdates.updateSuccessStatisticForWatcher(StatisticType.OBJECT_TYPE,
                            countTypeUpdatedInObjects.get(), countAllTypeUpdatedInObjects.get(), watcherId);
                }
                // The original global type is removed only after every watcher has its clone.
                removeObjectType(objectType);
            }
        }
        statistics.forEach(StatisticOfUpdates::update);
        StatisticOfUpdates.updateSuccessStatistic(
                StatisticType.OBJECT_TYPE, countUpdated, countTotal);
    }

    /**
     * Rewrites a numeric alarmSound setting in a user's web ARM config into a sound UUID. An
     * unknown id or an SQL error falls back to the default ALARM sound UUID. A non-numeric,
     * non-UUID value is left as is. Users with no config or malformed JSON are skipped silently.
     */
    private void fixUserWebArmSettingsJsons() {
        Root.getInstance().setServerStatus("Исправление формата настроек пользователей ...");
        System.out.println("Updating Web Arm settings json...");
        getUserList().forEach(u -> {
            try {
                User user = (User) u;
                String config = (String) user.getParam("webArmConfig");

                if (!config.isEmpty()) {
                    JsonObject configJson = JsonParser.parseString(config).getAsJsonObject();
                    JsonObject settings = configJson.get("settings").getAsJsonObject();

                    boolean updated = false;
                    try {
                        // A value that parses as a UUID needs no change, and updated stays false.
                        UUID.fromString(settings.get("alarmSound").getAsString());
                    } catch (IllegalArgumentException ex) {
                        try {
                            String uuid = UserSound.findByID(settings.get("alarmSound").getAsLong()).getUuid().toString();
                            settings.addProperty("alarmSound", uuid);
                            updated = true;
                        } catch (SQLException | SoundNotFoundException ex1) {
                            settings.addProperty("alarmSound", J7SoundNames.ALARM.getUUID());
                            updated = true;
                        } catch (NumberFormatException ignore) { }
                    }

                    // The config is saved only when alarmSound was rewritten.
                    if (updated) {
                        configJson.add("settings", settings);
                        user.setParam("webArmConfig", configJson.toString());
                        user.updateParameters();
                    }
                }
            } catch (JsonSyntaxException | ParameterNotFoundException | NullPointerException ignore) {

            } catch (SQLException ex) {
                Log.log("server", "webArmJsons").error(ex, ex);
            }
        });
    }

    private void loadWatches() throws SQLException {
        Root.getInstance().setServerStatus("Инициализация расписания охраны объектов...");
        System.out.print("Loading Object watches...");
        Instant starttime = Instant.now();
        for (ObjectWatch o : ObjectWatch.findAll()) {
            if (o.getUuid() == null) {
                o.update();
            }
            addWatch(o);
        }
        long duration = Duration.between(starttime, Instant.now()).getSeconds();
        System.out.print(watches.size());
        System.out.println(" (" + duration + " seconds)");
    }

    /**
     * Tokens whose user is not cached are deleted from the database. The token manager is started
     * only after the cache is filled.
     */
    private void loadTokens() throws SQLException {
        Root.getInstance().setServerStatus("Инициализация загрузки токенов доступа...");
        System.out.print("Loading user tokens...");
        Instant starttime = Instant.now();
        for (IToken userToken : UserToken.findAll()) {
            try {
                if (getInstance().getUser(userToken.getUserId()) != null) {
                    addUserToken(userToken);
                }
            } catch (UserNotFoundException ex) {
                ((smpo.server.primitives.UserToken) userToken).delete();
            }
        }
        long duration = Duration.between(starttime, Instant.now()).getSeconds();
        System.out.print(userTokens.size());
        System.out.println(" (" + duration + " seconds)");

        WebArmTokenManager.getInstance().start();
    }

    /**
     * Watches whose object is not in the objects map are flagged deleted and dropped from the
     * cache. Removing entries while streaming over a ConcurrentHashMap is allowed.
     */
    private void fixWatches() throws SQLException {
        System.out.println("Fix Object watches...");
        watches.values().stream()
                .filter(watch -> !objects.containsKey(watch.getObjectId()))
                .forEach(watch -> {
                    try {
                        removeWatch(watch);
                        Log.log("server", "fixWatch").info(watch.getId() + " deleted");
                    } catch (Exception ex) {
                        Log.log("server", "fixWatch").error(ex, ex);
                    }
                });
    }

    /**
     * Counts the objects for which fixObjectStatus reports a change. A failure on one object is
     * logged and the others continue.
     */
    private int fixObjectBillings() {
        int count = 0;
        for(IGuardObject guardObject : objects.values()) {
            try {
                if (((GuardObject)guardObject).fixObjectStatus()) {
                    count++;
                }
            } catch (Exception ex) {
                Log.log("server", "fixObjectsBilling").error(ex, ex);
            }
        }
        return count;
    }

    /**
     * One-time pass, gated by a setting that defaults to true. It turns on the watch graph for
     * every object, persists it through updateCondition, then sets the flag to false and saves it.
     */
    private void addObjectWatchShowStatus() {
        if (Settings.getInstance().get("server.loading.watches.show", true)){
            Root.getInstance().setServerStatus("Отображение расписаний охраны...");
            System.out.print("Guard watch show status update...");
            Instant starttime = Instant.now();
            getObjectList().forEach(object -> {
                try {
                    object.setShowGraph(true);
                    ((GuardObject) object).updateCondition();
                } catch (Exception ex) {
                    Log.log("server", "fixShowWatches").error(ex, ex);
                }
            });
            long duration = Duration.between(starttime, Instant.now()).getSeconds();
            System.out.println(" (" + duration + " seconds)");
            Settings.getInstance().put("server.loading.watches.show", false);
            Settings.getInstance().saveSettingsSignal();
        }
    }

    /**
     * Returns the live set, so additions by callers go straight into the shared cache.
     */
    public Set<BurnVCKey> getBurnVCKeys() {
        return burnVCKeys;
    }

    /**
     * This getter and those below return the live maps, not copies. Callers that change them
     * change the shared cache, without the locks the add and remove methods take.
     */
    public Map<Long, IGuardObject> getObjects() {
        return objects;
    }

    public Map<Long, DeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    public Map<Long, IObjectType> getObjectTypes() {
        return objectTypes;
    }

    public Map<Long, EquipmentType> getEquipmentTypes() {
        return equipmentTypes;
    }

    public Map<Long, GroupCondition> getGroupConditions() {
        return groupConditions;
    }

    public Map<Long, ObjectCondition> getObjectConditions() {
        return objectConditions;
    }

    public Map<Long, PhoneType> getPhoneTypes() {
        return phoneTypes;
    }

    public Map<Long, AlarmReport> getAlarmReports() {
        return alarmReports;
    }

    public Map<Long, ICategory> getCategories() {
        return categories;
    }

    public Map<Long, Set<IChannel>> getChannels() {
        return channels;
    }

    public Map<Long, List<IPhone>> getResponsiblePhones() {
        return responsiblePhones;
    }

    public Map<Long, List<ResponsibleObject>> getResponsibleObjects() {
        return responsibleObjects;
    }

    public Map<Long, List<ResponsibleContract>> getResponsibleContracts() {
        return responsibleContracts;
    }

    public Map<Long, List<IPassKey>> getResponsibleKeys() {
        return responsibleKeys;
    }

    public Map<Long, Route> getRoutes() {
        return routes;
    }

    public Map<Long, List<Map<Long, Timestamp>>> getRouteObjects() {
        return routeObjects;
    }

    public Map<String, Boolean> getImportProcessStatus() {
        return importProcessStatus;
    }

    public Map<String, Set<String>> getImportedDevices() {
        return importedDevices;
    }

    public Map<Long, IResponsible> getResponsibles() {
        return responsibles;
    }

    public Map<Long, IWatch> getWatches() {
        return watches;
    }

    public Map<Long, Long> getObjectsWatches() {
        return objectsWatches;
    }

    public Map<String, IToken> getUserTokens() {
        return userTokens;
    }

    public Timestamp getServerStartTime() {
        return serverStartTime;
    }
}
