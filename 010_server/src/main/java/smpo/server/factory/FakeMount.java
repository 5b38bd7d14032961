/*
 * Builds a demo event script and a set of emulated devices, then hands them to FakeThread workers
 * that replay the script. run waits for the shared context to report "ready", then calls mount.
 * mount first refills the shared envelope queue with the script. It then reads the settings from
 * the context, creates or reuses objects and devices under watcher 1, and adds each device to the
 * newest worker, starting another worker when that one is full. The context map, device list,
 * thread list and queue are all supplied by the caller and shared with the workers.
 */
package smpo.server.factory;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import smpo.common.enums.ChannelType;
import smpo.common.enums.Event;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.Protocol;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Section;
import smpo.server.primitives.Sensor;

public class FakeMount implements Runnable {

    /**
     * Compared with ">" when picking a worker, so a new worker starts only once the newest one
     * holds more than 100 devices; each worker therefore ends up with up to 101.
     */
    private static final int DEVS_PER_THREAD = 100;

    /**
     * Passed as the "keyCipher" channel parameter to every device created in start.
     */
    private static final byte[] DEFAULT_BYTES = {0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01,
            0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01,
            0x01, 0x01};

    private String logName = "rc-Fake";

    private String name = "Fake";

    /**
     * Settings map shared with the workers. Keys read here are "ready", "power", "count", "armed",
     * "activate" and "devcount"; FakeThread reads "period".
     */
    private Map<String, Object> context;

    private List<IDevice> devices = new CopyOnWriteArrayList<>();

    private List<FakeThread> threads = new CopyOnWriteArrayList<>();

    private List<IEnvelope> queue = new CopyOnWriteArrayList<>();

    /**
     * Keeps the caller's lists rather than the field initializers, so the caller sees every device
     * and worker added here, and workers replay the queue filled by mount.
     */
    public FakeMount(Map<String, Object> context, List<FakeThread> threads, List<IDevice> devices, List<IEnvelope> queue) {
        this.context = context;
        this.threads = threads;
        this.devices = devices;
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            // The key must be present and Boolean before the thread starts, because the cast
            // unboxes it. It is polled every 200 ms.
            while (!(Boolean) context.get("ready")) {
                Thread.sleep(200);
            }
            mount(context);
        } catch (InterruptedException ex) {
            Log.log(logName, name).error(ex, ex);
        }
    }

    /**
     * Always returns true once it finishes; run ignores the result.
     */
    private boolean mount(Map<String, Object> context) {
        // создание шаблонного скрипта
        try {
            // Workers iterate this same list, so they replay the rebuilt script on their next
            // pass.
            queue.clear();
            IEnvelope e;
            // Script order: Ethernet channel, 5 standby, alarm in section 1 sensor 1, 2 standby,
            // alarm in section 3 sensor 3, 5 standby, GPRS channel, restore of 3/3, 2 standby,
            // restore of 1/1. That is 20 entries, or 28 with the power block; at the default 3 s
            // period, one pass of 20 takes about 61 s.
            e = env(Event.CHANNEL_ETHERNET);
            queue.add(e);
            for (int i = 0; i < 5; i++) {
                e = env(Event.STANDBY);
                queue.add(e);
            }
            e = env(Event.ALARM);
            e.setSection(1);
            e.setSensor(1);
            queue.add(e);
            for (int i = 0; i < 2; i++) {
                e = env(Event.STANDBY);
                queue.add(e);
            }
            e = env(Event.ALARM);
            e.setSection(3);
            e.setSensor(3);
            queue.add(e);
            for (int i = 0; i < 5; i++) {
                e = env(Event.STANDBY);
                queue.add(e);
            }
            e = env(Event.CHANNEL_GPRS);
            queue.add(e);
            e = env(Event.ZONE_RESTORE);
            e.setSection(3);
            e.setSensor(3);
            queue.add(e);
            for (int i = 0; i < 2; i++) {
                e = env(Event.STANDBY);
                queue.add(e);
            }
            e = env(Event.ZONE_RESTORE);
            e.setSection(1);
            e.setSensor(1);
            queue.add(e);
            // The value is parsed from its string form, so either Boolean true or the text "true"
            // (any case) enables the reserve-power and restore entries.
            if (context.containsKey("power") && Boolean.parseBoolean(context.get("power") + "")) {
                for (int i = 0; i < 2; i++) {
                    e = env(Event.STANDBY);
                    queue.add(e);
                }
                e = env(Event.RESERVE_POWER);
                queue.add(e);
                for (int i = 0; i < 4; i++) {
                    e = env(Event.STANDBY);
                    queue.add(e);
                }
                e = env(Event.POWER_RESTORED);
                queue.add(e);
            }
        } catch (Exception ex) {
            Log.log(logName, name).error(ex, ex);
        }
        // установка настроечных параметров
        int count = 1;
        if (context.containsKey("count")) {
            count = Integer.parseInt(context.get("count") + "");
        }
        context.put("count", count);
        boolean armed = true;
        if (context.containsKey("armed")) {
            armed = Boolean.parseBoolean(context.get("armed") + "");
        }
        context.put("armed", armed);
        boolean activate = true;
        if (context.containsKey("activate")) {
            activate = Boolean.parseBoolean(context.get("activate") + "");
        }
        context.put("activate", activate);
        int devcount = 10;
        if (context.containsKey("devcount")) {
            devcount = Integer.parseInt(context.get("devcount") + "");
        }
        context.put("devcount", devcount);
        IWatcher w = null;
        try {
            // Every object and device is attached to watcher 1. If that watcher is missing, the
            // failure is logged and no devices are created.
            w = GuardFactory.getInstance().getWatcher(1L);
            IGuardObject object = null;
            // x persists across devices, so objects fill in order. With devcount 10 and count 25
            // on an empty watcher, devices 1–10 go to FAKE_OBJECT_0001, 11–20 to 0002 and 21–25 to
            // 0003.
            int x = 1;
            try {
                // запуск эмуляции устройств
                for (int i = 0; i < count; i++) {
                    if (activate) {
                        do {
                            try {
                                // Object numbers use four uppercase hex digits, so x = 10 gives
                                // FAKE_OBJECT_000A. A missing object is created, saved, registered
                                // and broadcast.
                                object = w.getObject("FAKE_OBJECT_" + String.format("%04X", x));
                            } catch (ObjectNotFoundException ex) {
                                object = new GuardObject();
                                object.setNumber("FAKE_OBJECT_" + String.format("%04X", x));
                                object.setDescription("Имитация объекта");
                                object.setWatcherId(w.getId());
                                ((GuardObject) object).update();
                                GuardFactory.getInstance().addObject((GuardObject) object);
                                BroadcastFactory.getInstance().broadcast(object);
                            }
                            // The count is checked before this device is added, so an object is
                            // accepted while it has fewer than devcount devices.
                            if (object.getDeviceList().size() < devcount) {
                                break;
                            } else {
                                x++;
                            }
                        } while (true);
                    }
                    IDevice dev = null;
                    // Numbers come from i + 1 (FAKE_0001, FAKE_0002, …). A repeated mount
                    // therefore finds the same devices through start instead of creating new ones.
                    dev = start(w, "FAKE_" + String.format("%04X", i + 1));
                    // null means start logged a receiver or SQL failure; the device is skipped but
                    // the loop goes on.
                    if (dev == null) {
                        continue;
                    }
                    // Sections are linked to the object before update, so the saved device carries
                    // the object IDs.
                    if (activate) {
                        if (object != null) {
                            for (ISection s : dev.getSections()) {
                                s.setObjectID(object.getId());
                                object.getSectionList().add(s.getId());
                            }
                        }
                    }
                    ((Device) dev).update();
                    // The instance returned by addDevice replaces dev. Its ID is what gets
                    // recorded on the object and what the worker uses.
                    dev = GuardFactory.getInstance().addDevice(dev);
                    if (activate) {
                        if (object != null) {
                            object.getDeviceList().add(dev.getId());
                        }
                    }
                    // установка настроек эмуляции
                    if (armed) {
                        // все датчики устройства переводятся в нормальное состояние
                        for (ISensor sensor : dev.getSensors()) {
                            sensor.setState(SensorState.NORMA);
                        }
                    }
                    devices.add(dev);
                    FakeThread f;
                    // Either reuses the newest worker or starts a new one with an empty device
                    // list, sharing the same queue and context.
                    if (threads.isEmpty() || threads.get(threads.size() - 1).getDevices().size() > DEVS_PER_THREAD) {
                        f = new FakeThread(new CopyOnWriteArrayList<>(), queue, context);
                        threads.add(f);
                        Thread t = new Thread(f);
                        // The name uses the list size after adding, so the first worker is
                        // "FakeDevice 1".
                        t.setName("FakeDevice " + threads.size());
                        t.start();
                    } else {
                        f = threads.get(threads.size() - 1);
                    }
                    // Fault flags are cleared before the broadcast, so listeners receive the
                    // device without faults.
                    dev.setChanFault(false);
                    dev.setNestFault(false);
                    dev.setFaultStatus(FaultStatus.NotFault);
                    // The worker is already running and picks up the device when it next walks its
                    // list.
                    f.getDevices().add(dev);
                    BroadcastFactory.getInstance().broadcast(dev);
                }
            } catch (LicenseErrorException ex) {
                Log.log(logName, name).warn(ex, ex);
            }
        } catch (WatcherNotFoundException | SQLException ex) {
            Log.log(logName, name).error(ex, ex);
        }
        return true;
    }

    /**
     * Looks up watcher 1 so that a missing watcher aborts script building. The device and object
     * are left unset; each worker fills them in per device.
     */
    private IEnvelope env(Event e) throws WatcherNotFoundException, DeviceNotFoundException, TableNotFoundException,
            ConvertNotFoundException, SQLException {
        GuardFactory.getInstance().getWatcher(1L);
        IEnvelope envelope = new Envelope(1L, e.getCode());
        envelope.setChannelType(ChannelType.PK4);
        envelope.setProtocol(Protocol.UDP);
        envelope.setTime(AtomTime.currentTime());
        envelope.setReceiveTime(AtomTime.currentTime());
        return envelope;
    }

    /**
     * Returns the existing device with this number or creates one. On a logged receiver or SQL
     * failure it returns null; license errors propagate to the caller.
     */
    private IDevice start(IWatcher w, String number) throws LicenseErrorException {
        IDevice dev = null;
        try {
            try {
                dev = w.getDevice(number);
                Log.log(logName, name).debug("Device " + dev + " already exists. Starting...");
            } catch (DeviceNotFoundException ex) {
                // The last six characters of the number, as bytes, give one value used for both
                // "id6" and "sn6".
                long id = Toolbox.unpack6Word(number.substring(number.length() - 6).getBytes(), 0);
                IChannel channel = new Channel("Fake")
                        .setParameter("id6", id)
                        .setParameter("sn6", id)
                        .setParameter("keyCipher", DEFAULT_BYTES)
                        .setParameter("watcherID", 1L);
                dev = GuardFactory.getInstance().createDevice(channel);
                dev.setNumber(number);
                ISection sec;
                // Section 1 is added only if createDevice did not already supply it; sections 2
                // and 3 are always added.
                try {
                    dev.getSectionByIndex(1);
                } catch (SectionNotFoundException sectionEx) {
                    sec = new Section();
                    sec.setIndex(1);
                    dev.addSection(sec);
                }
                sec = new Section();
                sec.setIndex(2);
                dev.addSection(sec);
                sec = new Section();
                sec.setIndex(3);
                dev.addSection(sec);
                // Three pass-type sensors, each in the section with the same index, starting as
                // UNLOCK.
                ISensor sen = new Sensor();
                sen.setIndex(1);
                sen.setSectionIndex(1);
                sen.setType(SensorType.TYPE_PASS);
                sen.setState(SensorState.UNLOCK);
                dev.addSensor(sen);
                sen = new Sensor();
                sen.setIndex(2);
                sen.setSectionIndex(2);
                sen.setType(SensorType.TYPE_PASS);
                sen.setState(SensorState.UNLOCK);
                dev.addSensor(sen);
                sen = new Sensor();
                sen.setIndex(3);
                sen.setSectionIndex(3);
                sen.setType(SensorType.TYPE_PASS);
                sen.setState(SensorState.UNLOCK);
                dev.addSensor(sen);
                // The condition is computed after the sensors exist and before the device is saved
                // and its condition broadcast.
                dev.calcCondition();
                ((Device) dev).update();
                BroadcastFactory.getInstance().broadcast(dev.getCondition());
                Log.log(logName, name).debug("Device " + dev + " created. Starting...");
            }
        } catch (ReceiverNotFoundException | SQLException ex) {
            Log.log(logName, name).error(ex, ex);
        }
        return dev;
    }

}
