/*
 * Keeps a registry of drivers that send data to objects, keyed by driver name. start() finds
 * classes starting with "TR" in the driver library, using one thread per class, or in the
 * modules-path directory, and start(String) creates each one. A driver that accepts its
 * "transmitter.<name>." settings section is registered, and its "active" setting, true by default,
 * decides whether it is switched on. getTransmitters(watcherID) returns a copy of the registry.
 * For a tarificated watcher, the copy drops the drivers tied to tariff options that watcher lacks.
 */
package smpo.server.factory;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.TariffNotFoundException;
import smpo.common.exceptions.TransmitterNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.ITransmitter;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.DriverLoader;
import smpo.common.toolbox.Log;
import smpo.server.primitives.Watcher;

/**
 * Класс фабрики трансмиттеров, предназначен для загрузки, запуска, остановки,
 * выгрузки драйверов посылающих данные на объекты
 */
public class Transmitters {

    private static final Transmitters instance = new Transmitters();

    public static Transmitters getInstance() {
        return instance;
    }

    private static final Map<String, ITransmitter> transmitters = new ConcurrentHashMap<>();

    private static final String PATH = Settings.getInstance().get("DEBUG_1964_MODULES_PATH", "");

    private static final String LIBRARY_NAME = Settings.getInstance().get("root.library.drivers", "smpo-drivers.jar");

    /**
     * Стартовать все передатчики
     *
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public void start() throws Exception {

        // Library entries must start with "TR" and contain no '$', which drops nested and
        // anonymous classes.
        if (PATH.isEmpty()) {
            List<String> modules = new ArrayList<>();
            for (String s : Root.getInstance().requestObjectsList(LIBRARY_NAME)) {
                if (s.startsWith("TR") && !s.contains("$")) {
                    modules.add(s);
                }
            }

            // One count per module, released in finally, so start() returns only after every
            // loader thread has finished. With no modules it returns at once.
            final CountDownLatch latch = new CountDownLatch(modules.size());
            for (final String s : modules) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            // Strips the two-letter "TR" prefix. Example: "TRSmsFoo" becomes
                            // "SmsFoo".
                            start(s.substring(2));
                        } catch (Exception ex) {
                            Log.log("tr-" + s.split(".class")[0].substring(2), "transmitter").warn(ex, ex);
                        } finally {
                            latch.countDown();
                        }
                    }
                }).start();
            }
            latch.await();

        } else {
            // Directory mode starts the drivers one after another in listing order. Example:
            // "TRSmsFoo.class" gives driverName "SmsFoo".
            for (String s : new File(PATH).list()) {
                if (s.startsWith("TR") && s.endsWith(".class") && !s.contains("$")) {
                    String moduleName = s.split(".class")[0];
                    String driverName = moduleName.substring(2);

                    start(driverName);
                }
            }
        }

    }

    /**
     * Стартовать определенный передатчик
     *
     * @param driverName
     * @return
     * @throws java.io.IOException
     * @throws smpo.common.exceptions.LicenseErrorException
     */
    public boolean start(String driverName) throws IOException, LicenseErrorException {
        boolean loaded = false;

        try {
            
            ITransmitter transmitter;
            // A new DriverLoader is built for every driver in directory mode.
            if (!PATH.isEmpty()) {
                DriverLoader loader = new DriverLoader(PATH);
                Class clazz = loader.loadClass("TR" + driverName);
                transmitter = (ITransmitter) clazz.newInstance();
            } else {
                transmitter = (ITransmitter) Root.getInstance().requestObject("TR" + driverName, LIBRARY_NAME);
            }

            if (transmitter != null) {

                Map<String, Object> context = Settings.getInstance().getSection("transmitter." + driverName + ".");
                // Registration happens only when the driver accepts its context. If it rejects the
                // context, any instance already registered under that name stays.
                if (transmitter.load(context)) {
                    Log.log("tr-" + driverName, "transmitter").debug("Enabled. Loading...");
                    if (transmitters.containsKey(driverName)) {
                        // The instance being replaced is unloaded with the newly read context
                        // before the new one is put in its place.
                        transmitters.get(driverName).unload(context);
                    }
                    transmitters.put(driverName, transmitter);
                    
                    
                    
                    // The driver is registered whether active or not. Only an active driver makes
                    // start return true, and an inactive one is kept with setActive(false).
                    if (Settings.getInstance().get("transmitter." + driverName + ".active", true)) 
                    {
                        loaded = true;
                        transmitter.setActive(true);
                        Log.log("tr-" + driverName, "transmitter").debug("Registered ");
                    } 
                    else 
                    {
                        transmitter.setActive(false);
                        Log.log("tr-" + driverName, "transmitter").warn("Disabled");
                    }

                } else {
                    Log.log("tr-" + driverName, "transmitter").warn("Not registered");
                }

            }
        } catch (Exception ex) {
            // Every exception is caught and logged here, and the method then returns false.
            Log.log("server", driverName).warn("Error loading driver", ex);
        }

        return loaded;
    }

    /**
     * Остановить определенный передатчик
     *
     * @param driverName
     */
    public void stop(String driverName) {
        if (transmitters.containsKey(driverName)) {
            // unload gets a freshly read settings section, because this class stores no context
            // per driver.
            transmitters.get(driverName).unload(Settings.getInstance().getSection("transmitter." + driverName + "."));
            transmitters.remove(driverName);
        }

    }

    /**
     * Остановить все передатчики
     */
    public void stop() {
        // Copies the names first because stop(name) removes entries during the loop.
        List<String> names = new ArrayList();
        names.addAll(transmitters.keySet());
        for (String n : names) {
            stop(n);
        }
    }

    /**
     *
     * @param name
     * @return
     * @throws TransmitterNotFoundException
     */
    public ITransmitter getTransmitter(String name) throws TransmitterNotFoundException {
        if (transmitters.containsKey(name)) {
            return transmitters.get(name);
        } else {
            throw new TransmitterNotFoundException(name);
        }
    }

    /**
     * Выбрать определенный передатчик
     *
     * @param watcherID
     * @param name
     * @return
     * @throws TransmitterNotFoundException
     */
    public ITransmitter getTransmitter(long watcherID, String name) throws TransmitterNotFoundException {
        // Membership is checked against the map filtered for this watcher, but the instance is
        // taken from the full registry.
        if (getTransmitters(watcherID).containsKey(name)) {
            return transmitters.get(name);
        } else {
            throw new TransmitterNotFoundException(name);
        }
    }

    /**
     *
     * @param watcherID
     * @return
     */
    public Map<String, ITransmitter> getTransmitters(long watcherID) {
        // A copy, so removing entries for one watcher never changes the registry.
        Map<String, ITransmitter> map = new ConcurrentHashMap<>();
        map.putAll(transmitters);
        
            // A watcherID of -1 skips filtering and returns every registered driver.
            if (watcherID != -1) {
                try {
                    // If the watcher lookup or a tariff check throws, the exception is ignored and
                    // the map is returned with no drivers removed.
                    IWatcher w = GuardFactory.getInstance().getWatcher(watcherID);
                    // Only tarificated watchers are filtered. The cast assumes GuardFactory
                    // returns a Watcher instance.
                    if (w.isTarificated()) {
                        // смотрим опцию, если выключена - то убираем Surgard-драйверы
                        if (!((Watcher) w).isTariffOptionIncluded(1L)) {
                            map.remove("TcpSurgard");
                            map.remove("TcpSurgardV4");
                        }
                        // смотрим опцию, если выключена - то убираем SMPP
                        if (!((Watcher) w).isTariffOptionIncluded(4L)) {
                            map.remove("SmsSMPP");
                        }
                        // смотрим опцию, если выключена - то убираем uarm
                        if (!((Watcher) w).isTariffOptionIncluded(12L)) {
                            map.remove("Uarm");
                        }
                        // смотрим опцию, если выключена - то убираем web-uarm
                        if (!((Watcher) w).isTariffOptionIncluded(13L)) {
                            map.remove("WebARM");
                        }
                    }
                } catch (WatcherNotFoundException | SQLException | TariffNotFoundException e) {
                }

            }
        return map;
    }

    public List<ITransmitter> getTransmittersList(long watcherID) {
        return new ArrayList<>(getTransmitters(watcherID).values());
    }
}
