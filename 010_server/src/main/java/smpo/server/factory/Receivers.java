/*
 * Keeps a registry of drivers that receive events from objects, keyed by driver name, along with
 * each driver's settings section, and runs their lifecycle. load() finds driver classes whose
 * names start with "RC", either in the driver library using one thread per class or in the
 * directory named by the modules-path setting. load(String) creates each driver, and
 * load(IReceiver) registers it only if the driver's own load accepts its settings context. start()
 * then opens TCP or UDP listeners through NetFactory, shared per port, and calls init. stop()
 * unregisters a driver and closes a port's listener only once no remaining driver uses that port.
 */
package smpo.server.factory;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.ArrayUtils;

import smpo.common.enums.Protocol;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.DriverLoader;
import smpo.common.toolbox.Log;
import smpo.server.drivers.RCUdpRoot;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.network.TCPListener;
import smpo.server.network.UDPListener;

/**
 * Класс фабрики рецейверов, предназначен для загрузки, запуска, остановки,
 * выгрузки драйверов приема событий от объектов
 */
public class Receivers {

    /**
     * Eager singleton, but every map below is static, so all registry state is class-wide
     * whichever reference is used.
     */
    private static final Receivers instance = new Receivers();

    public static Receivers getInstance() {
        return instance;
    }

    /**
     * Keyed by IReceiver.getName(). It is a concurrent map because load() registers drivers from
     * several threads at once.
     */
    private static final Map<String, IReceiver> receivers = new ConcurrentHashMap<>();

    /**
     * One settings map per registered driver. The same map object is handed to the driver's load,
     * init and unload, and updateContext writes its entries back to Settings under the
     * "receiver.<name>." prefix.
     */
    private static final Map<String, Map<String, Object>> context = new ConcurrentHashMap<>();

    /**
     * An empty value selects library mode, where drivers come from LIBRARY_NAME through Root. Any
     * other value is a directory of driver class files loaded with DriverLoader.
     */
    private static final String PATH = Settings.getInstance().get("DEBUG_1964_MODULES_PATH", "");

    private static final String LIBRARY_NAME = Settings.getInstance().get("root.library.drivers", "smpo-drivers.jar");

    /**
     * Список HTTP-приложений, по которым сделаны драйверы.
     */
    private static final List<String> httpAppsDriversNames = Arrays.asList("AlarmButton", "CustomerAccount", "WebLK");

    /**
     * Драйверы, которые загружаются через classLoader ядра, а не через DriverLoader.
     */
    private static final Map<String, Class> preloaded = new HashMap<String, Class>() {
        {
            // load(String) checks this map first, so UdpRoot is always created from the server's
            // own class, whichever loading mode is in effect.
            put("UdpRoot", RCUdpRoot.class);
        }
    };

    /**
     *
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public void load() throws Exception {
        // Library entries must start with "RC" and contain no '$', which drops nested and
        // anonymous classes compiled alongside a driver.
        if (PATH.isEmpty()) {
            List<String> modules = new ArrayList<>();
            for (String s : Root.getInstance().requestObjectsList(LIBRARY_NAME)) {
                if (s.startsWith("RC") && !s.contains("$")) {
                    modules.add(s);
                }
            }

            // One count per module, released in finally, so await() returns only after every
            // thread has finished, whether it succeeded or failed. With no modules the count is
            // zero and await() returns at once.
            final CountDownLatch latch = new CountDownLatch(modules.size());
            for (final String s : modules) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            // Strips the two-letter "RC" prefix. Example: "RCTcpFoo" becomes the
                            // driver name "TcpFoo".
                            load(s.substring(2));
                        } catch (Exception ex) {
                            // split takes a regular expression, so ".class" matches any character
                            // followed by "class". "RCTcpFoo.class" yields "RCTcpFoo", and the
                            // logger name becomes "rc-TcpFoo".
                            Log.log("rc-" + s.split(".class")[0].substring(2), "receiver").warn(ex, ex);
                        } finally {
                            latch.countDown();
                        }
                    }
                }).start();
            }
            latch.await();

        } else {

            // Directory mode loads the drivers one after another in listing order. Example:
            // "RCTcpFoo.class" gives moduleName "RCTcpFoo" and driverName "TcpFoo". An exception
            // that load(String) does not catch leaves this loop and skips the remaining files.
            for (String s : new File(PATH).list()) {
                if (s.startsWith("RC") && s.endsWith(".class") && !s.contains("$")) {
                    String moduleName = s.split(".class")[0];
                    String driverName = moduleName.substring(2);

                    load(driverName);
                }
            }
        }
    }

    /**
     * Works only on drivers already registered by load(), so load() must run first.
     */
    public void start() throws Exception {

            for (String name : receivers.keySet()) {
                start(name);
            }

    }

    /**
     *
     * @param receiver
     * @return
     */
    public boolean load(IReceiver receiver) {

        Log.log("rc-" + receiver.getName(), "receiver").debug("Loading...");
        
        // The section is read again on every load, so a reloaded driver sees the current settings
        // rather than the map kept in context.
        Map<String, Object> currentContext = Settings.getInstance().getSection("receiver." + receiver.getName() + ".");

        // Replacement happens only when the new driver accepts the context. The old instance of
        // the same name is unloaded with its old context before the new one takes its place. If
        // the driver rejects the context, any existing registration is left untouched.
        if (receiver.load(currentContext)) {
            if (receivers.containsKey(receiver.getName())) {
                receivers.get(receiver.getName()).unload(context.get(receiver.getName()));
            }
            context.put(receiver.getName(), currentContext);
            receivers.put(receiver.getName(), receiver);
            // Persists any values the driver's load wrote into the context map.
            updateContext(receiver.getName(), context.get(receiver.getName()));
            
            return true;
        } else {
            Log.log("rc-" + receiver.getName(), "receiver").warn("Not registered");
        }

        return false; 
    }
    
    /**
     * Загружает драйвер, принимающий данные от объектов.
     *
     * @param driverName название драйвера
     * @throws java.lang.Exception
     */
    public boolean load(String driverName) throws Exception {

        boolean loaded = false;

        try {
            IReceiver receiver = null;
            
            // Lookup order is the preloaded map, then the class directory, then the driver
            // library.
            if (preloaded.containsKey(driverName)){
                receiver = (IReceiver) preloaded.get(driverName).newInstance();
                
            } else if (!PATH.isEmpty() ) {
                // In directory mode the driver named "TcpSurgardDecID" is not created. receiver
                // stays null and the method returns false without logging anything.
                if (!"RCTcpSurgardDecID".equals("RC" + driverName)) {
                    // A new DriverLoader is built for every driver loaded from the directory.
                    DriverLoader loader = new DriverLoader(PATH);
                    Class clazz = loader.loadClass("RC" + driverName);
                    receiver = ((IReceiver) clazz.newInstance());
                }

            } else {
                receiver = (IReceiver) Root.getInstance().requestObject("RC" + driverName, LIBRARY_NAME);
            }

            if (receiver != null) {

                loaded = load(receiver);
                if (loaded) {
                    updateContext(receiver.getName(), context.get(receiver.getName()));
                }

            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            // Only these three reflection exceptions are caught here. Any other exception reaches
            // the caller, where the loader threads in load() log it.
            Log.log("server", driverName).warn("Error loading driver", ex);
        }

        return loaded;
    }

    /**
     * Проверяет запущен ли драйвер, принимающий соединения от объектов
     * @param driverName
     * @return 
     */
    public boolean isStarted(String driverName) {
        // Returns true when the driver is active and either has no active ports or has at least
        // one active port with a listener of its protocol in NetFactory. A protocol other than TCP
        // or UDP gives false.
        boolean started = false;
        IReceiver receiver = receivers.get(driverName);
        if (receiver.isActive()) {
            if (receiver.getActivePorts().length == 0) {
                started = true;
            } else if (receiver.getProtocol() == Protocol.TCP) {
                for (int port : receiver.getActivePorts()) {
                    if (NetFactory.getInstance().getTcpListeners().containsKey(port)) {
                        started = true;
                        break;
                    }
                }
            } else if (receiver.getProtocol() == Protocol.UDP) {

                for (int port : receiver.getActivePorts()) {
                    if (NetFactory.getInstance().getUdpListeners().containsKey(port)) {
                        started = true;
                        break;
                    }
                }
            }
        }
        return started;
    }

    /**
     * Запускает драйвер, принимающий соединения от объектов. Включает
     * дополнительно TCP или UDP слушателя сокетов на порту драйвера, если
     * слушатель не был запущен ранее для другого драйвера.
     *
     * @param driverName
     * @return boolean
     */
    public boolean start(String driverName) {
        // Despite its name, this flag is the return value and means "started".
        boolean loaded = false;
        IReceiver receiver = receivers.get(driverName);
        if (receiver.isActive()) {

            Log.log("rc-" + driverName, "receiver").debug("Enabled. Starting...");

            // A driver with no active ports needs no socket and counts as started straight away.
            if (receiver.getActivePorts().length == 0) {
                loaded = true;
            } else if (receiver.getProtocol() == Protocol.TCP) {
                for (int port : receiver.getActivePorts()) {
                    // Listeners are shared per port. A port that already has a listener is not
                    // reopened, but it counts as served and sets loaded.
                    if (!NetFactory.getInstance().getTcpListeners().containsKey(port)) {
                        try {
                            // The listener is not kept in this class. stop() later finds it
                            // through NetFactory.getTcpListeners() by port.
                            new TCPListener(port, receiver.isSsl());
                            Log.log("rc-" + driverName, "receiver").debug("TCP" + (receiver.isSsl() ? "/SSL" : "") + " Listener started on port " + port);
                            loaded = true;
                        } catch (IOException | SQLException
                                | KeyManagementException | NoSuchAlgorithmException
                                | KeyStoreException | UnrecoverableKeyException
                                | CertificateException ex) {
                            // A failure on one port is logged and the loop goes on. Example: with
                            // ports 5000 and 5001, if 5000 fails and 5001 opens, the result is
                            // still true.
                            Log.log("rc-" + driverName, "receiver").warn(ex, ex);
                        }
                    } else {
                        Log.log("rc-" + driverName, "receiver").debug("TCP" + (receiver.isSsl() ? "/SSL" : "") + " Listener already started on port " + port);
                        loaded = true;
                    }
                }
            } else if (receiver.getProtocol() == Protocol.UDP) {
                for (int port : receiver.getActivePorts()) {
                    if (!NetFactory.getInstance().getUdpListeners().containsKey(port)) {
                        try {
                            // stop() finds this listener later through
                            // NetFactory.getUdpListeners() by port.
                            new UDPListener(port);
                            Log.log("rc-" + driverName, "receiver").debug("UDP Listener started on port " + port);
                            loaded = true;
                        } catch (IOException ex) {
                            Log.log("rc-" + driverName, "receiver").warn(ex + " == > for port " + port);
                            Log.log("rc-" + driverName, "receiver").warn(ex, ex);
                        }
                    } else {
                        Log.log("rc-" + driverName, "receiver").debug("UDP Listener already started on port " + port);
                        loaded = true;
                    }
                }
            }

            // init runs only if at least one port has a listener, opened now or by another
            // receiver, or the receiver has no ports. If no listener could be opened, init is
            // skipped and false is returned.
            if (loaded) {
                // init gets the stored context map. The map is written back to Settings only when
                // init reports success.
                if (receiver.init(context.get(receiver.getName()))) {
                    updateContext(receiver.getName(), context.get(receiver.getName()));
                }
            }
        } else {
            // An inactive driver stays registered, but no listener is opened and the method
            // returns false.
            Log.log("server", driverName).warn("Disabled");
        }

        return loaded;
    }

    public void stop() {
        // Copies the names first because stop(name) removes entries from the map being walked.
        List<String> names = new ArrayList();
        names.addAll(receivers.keySet());
        for (String n : names) {
            stop(n);
        }
    }

    /**
     *
     * @param drverName
     */
    public void stop(String drverName) {
        if (receivers.containsKey(drverName)) {
            IReceiver rc = receivers.get(drverName);

            // удаляем из общего списка
            receivers.remove(drverName);
            Log.log("rc-" + drverName, "receiver").debug("Unregistered ");
            
            
            // проверяем какие порты задействуются еще каким-нибудь драйвером, если ни какие - останавливаем слушатель на этом порту
            for (int port : rc.getActivePorts()) {
                // The driver was removed above, so this count covers only the drivers that remain.
                // Example: if two TCP drivers use port 5000, stopping the first leaves a count of
                // 1 and the listener stays open; stopping the second gives 0 and the listener is
                // stopped.
                if (getDriversCount(rc.getProtocol(), port) == 0) {
                    if (rc.getProtocol() == Protocol.TCP) {
                        TCPListener tcp = NetFactory.getInstance().getTcpListeners().get(port);
                        if (tcp != null) {
                            tcp.stop();
                            Log.log("rc-" + drverName, "receiver").debug("TCP Listener stopped on port " + port);
                        } else {
                            Log.log("rc-" + drverName, "receiver").debug("TCP Listener was not started on port " + port);
                        }

                    } else if (rc.getProtocol() == Protocol.UDP) {

                        UDPListener udp = NetFactory.getInstance().getUdpListeners().get(port);
                        if (udp != null) {
                            udp.stop();
                            Log.log("rc-" + drverName, "receiver").debug("UDP Listener stopped on port " + port);
                        } else {
                            Log.log("rc-" + drverName, "receiver").debug("UDP Listener was not started on port " + port);
                        }
                    }
                }
            }

            // getContext reads the map, so the driver must be unloaded before its context entry is
            // removed.
            rc.unload(getContext(drverName));
            context.remove(drverName);
        }
    }

    /**
     * Считает количество загруженных драйверов для определеного протокола и порта
     * @param pro
     * @param port
     * @return 
     */
    private int getDriversCount(Protocol pro, int port) {
        // Counts each matching port entry, so a driver that lists the same port twice adds 2.
        int count = 0;
        for (IReceiver d : receivers.values()) {
            for (int p : d.getActivePorts()) {
                if (port == p && pro == d.getProtocol()) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     *
     * @param name
     * @return
     * @throws ReceiverNotFoundException
     */
    public IReceiver getReceiver(String name) throws ReceiverNotFoundException {
        if (receivers.containsKey(name)) {
            return receivers.get(name);
        } else {
            throw new ReceiverNotFoundException(name);
        }
    }

    /**
     *
     * @param context
     */
    private void updateContext(String name, Map<String, Object> context) {
        // Keys are prefixed back to their full settings names, and a single save signal is sent
        // after all of them are stored.
        String prefix = "receiver." + name + ".";
        for (Map.Entry<String, Object> e : context.entrySet()) {
            Settings.getInstance().put(prefix + e.getKey(), e.getValue());
        }
        Settings.getInstance().saveSettingsSignal();
    }

    public List<IReceiver> getReceiversList() {
        // A snapshot, so changes to the registry do not affect a list already returned.
        return new ArrayList<>(receivers.values());
    }

    /**
     *
     * @param count
     * @return
     */
    public List<Integer> getFreePorts(IReceiver r, int count) {
        // Picks up to count ports from r.getPorts() that no non-deleted watcher uses. Ports below
        // decIdPort are tried first, and ports at or above it only if the first pass fell short.
        // Example: ports {100, 200, 300}, decIdPort 250, count 2, and 100 is taken: the first pass
        // adds 200, the second adds 300. The result comes from a HashSet, so its order is not
        // kept.
        Map<String, Object> context = Settings.getInstance().getSection("receiver." + r.getName() + ".");
        Set<Integer> list = new HashSet<>();
        int cnt = 0;
        int decIdPort = 0;
        //распределяем динамические порты начиная с заданного
        if (context.containsKey("decIdPort")) {
            // The value is parsed from its string form, so a non-numeric setting throws
            // NumberFormatException.
            decIdPort = Integer.parseInt(context.get("decIdPort") + "");
        }

        int[] ports = r.getPorts();
        for (int i = 0; i < ports.length; i++) {
            // Without a positive decIdPort this single pass covers every port.
            if (decIdPort <= 0 || ports[i] < decIdPort) {
                boolean found = false;
                for (IWatcher w : GuardFactory.getInstance().getWatcherList()) {
                    if (!w.isDeleted() && w.getPorts().contains(ports[i])) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    list.add(ports[i]);
                    if (++cnt >= count) {
                        break;
                    }
                }
            }
        }

        if (decIdPort > 0 && cnt < count) {
            for (int i = 0; i < ports.length; i++) {
                if (ports[i] >= decIdPort) {
                    boolean found = false;
                    for (IWatcher w : GuardFactory.getInstance().getWatcherList()) {
                        if (!w.isDeleted() && w.getPorts().contains(ports[i])) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        list.add(ports[i]);
                        if (++cnt >= count) {
                            break;
                        }
                    }
                }
            }
        }

        return new ArrayList<>(list);
    }

    public List<Integer> getFreePorts(int count) {
        // Joins the results of all active auto receivers, and each one can add up to count ports.
        // Example: two receivers with count 3 can return up to 6 ports.
        Set<Integer> list = new HashSet<>();
        for (IReceiver r : receivers.values()) {
            if (r.isActive() && r.isAuto()) {
                list.addAll(getFreePorts(r, count));
            }
        }
        return new ArrayList<>(list);
    }

    /**
     * Collects the matching drivers first and then stops them, since stop() removes entries from
     * the registry. The returned list is meant for startAutoReceivers.
     */
    public synchronized List<IReceiver> stopAutoReceivers() throws Exception {
        List<IReceiver> todo = new ArrayList<>();
        for (IReceiver r : receivers.values()) {
            if (r.isActive() && r.isAuto()) {
                todo.add(r);
            }
        }
        for (IReceiver r : todo) {
            getInstance().stop(r.getName());
        }
        return todo;
    }

    /**
     * Заново загружает и запускает переданные авторегистрируемые ресиверы
     * после паузы.
     *
     * @throws Exception
     */
    public synchronized void startAutoReceivers(List<IReceiver> todo) throws Exception {

        // Waits for the restore timeout, then reloads each driver by name as a new instance.
        // isActive is asked of the old, stopped object in the list, while start(name) works on the
        // newly registered one.
        Thread.sleep(Settings.getInstance().get("server.receiver.restore.timeout", SettingsDefaults.RECEIVER_RESTORE_TIMEOUT));
        for (IReceiver r : todo) {
            getInstance().load(r.getName());
            if (r.isActive()) {
                getInstance().start(r.getName());
            }
        }
    }

    /**
     * Перезапускает все авторегистрируемые ресиверы.
     *
     * @throws Exception
     */
    public synchronized void restartAutoReceivers() throws Exception {
        // Does the same as stopAutoReceivers followed by startAutoReceivers, but in one
        // synchronized call, so the stop, the wait and the restart cannot interleave with those
        // methods.
        List<IReceiver> todo = new ArrayList<>();
        for (IReceiver r : receivers.values()) {
            if (r.isActive() && r.isAuto()) {
                todo.add(r);
            }
        }

        for (IReceiver r : todo) {
            getInstance().stop(r.getName());
        }

        Thread.sleep(Settings.getInstance().get("server.receiver.restore.timeout", SettingsDefaults.RECEIVER_RESTORE_TIMEOUT));

        for (IReceiver r : todo) {
            getInstance().load(r.getName());
            if (r.isActive()) {
                getInstance().start(r.getName());
            }
        }
    }

    public static Map<String, Object> getContext(String driverName) {
        // Returns the live map stored for the driver, or null when no driver of that name is
        // registered.
        return context.get(driverName);
    }

    /**
     * Отбираем список обработчиков, которые слушают данный протокол и порт
     *
     * @param protocol
     * @param port
     * @return
     */
    public List<IReceiver> getReceiversByPort(Protocol protocol, int port) {

        List<IReceiver> list = new ArrayList<>();
        for (IReceiver r : receivers.values()) {
            // Matches on getPorts(), all configured ports, not getActivePorts() as the listener
            // code does. Only drivers of the given protocol are returned.
            if (r.getProtocol() == protocol && Arrays.asList(ArrayUtils.toObject(r.getPorts())).contains(port)) {
                list.add(r);
            }
        }

        return list;
    }

    public List<IReceiver> getReceiversByPort(int port) {

        List<IReceiver> list = new ArrayList<>();
        for (IReceiver r : receivers.values()) {
            // Same port match, but drivers of any protocol are returned.
            if (Arrays.asList(ArrayUtils.toObject(r.getPorts())).contains(port)) {
                list.add(r);
            }
        }

        return list;
    }

    public static List<String> getHttpAppsDriversNames() {
        return httpAppsDriversNames;
    }
}
