/*
 * Replays the shared envelope script for one group of emulated devices. For each script entry, it
 * sends a stamped copy to EventFactory for every device and target object, then drains that
 * device's command queue, answering Arm and Disarm with armed or disarmed events. After each entry
 * it waits the context "period" in seconds, and after each full pass one more second. This repeats
 * until terminate is set or the thread is interrupted.
 */
package smpo.server.factory;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import smpo.common.enums.ChannelType;
import smpo.common.enums.Event;
import smpo.common.enums.Protocol;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.ISection;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;

public class FakeThread implements Runnable {

    private Map<String, Object> context;

    private List<IDevice> devices;

    private List<IEnvelope> queue;

    /**
     * volatile so a call from another thread is seen. It is checked only between full passes, so
     * stopping can take a whole script pass.
     */
    private volatile boolean terminate = false;

    private String logName = "rc-Fake";

    private String name = "Fake";

    /**
     * The device list is appended to by FakeMount while this worker runs.
     */
    public FakeThread(List<IDevice> devs, List<IEnvelope> queue, Map<String, Object> context) {
        this.devices = devs;
        this.context = context;
        this.queue = queue;
    }

    public void terminate() {
        terminate = true;
    }

    @Override
    public void run() {
        try {
            while (!terminate) {
                for (IEnvelope ez : queue) {
                    for (IDevice dev : devices) {
                        try {
                            Set<Long> objects = new HashSet<>();
                            // With a section set and linked to an object, only that object is
                            // targeted; otherwise all of the device's objects are. An alarm in
                            // section 3 linked to object 5 gives one envelope, while a standby on
                            // a device with objects {5, 7} gives two. An unknown section index
                            // throws SectionNotFoundException and skips the device.
                            if (ez.getSection() > 0 && dev.getSectionByIndex(ez.getSection()).getObjectID() > 0) {
                                objects.add(dev.getSectionByIndex(ez.getSection()).getObjectID());
                            } else {
                                objects.addAll(dev.getObjects());
                            }
                            if (objects.isEmpty()) {
                                // A device with no objects still gets one envelope, with object ID
                                // -1.
                                objects.add(-1L);
                            }
                            for (long oid : objects) {
                                // Each send uses a copy, so the template in the shared queue is
                                // never stamped by any worker.
                                IEnvelope e = new Envelope(ez);
                                e.setTime(AtomTime.currentTime());
                                e.setReceiveTime(AtomTime.currentTime());
                                e.setDeviceID(dev.getId());
                                e.setObjectID(oid);
                                ((Device) dev).updateLastPacketTime(ChannelType.PK4, AtomTime.currentTime());
                                dev.setHost(Settings.getInstance().getNest());
                                dev.setEPPSDevice(false);
                                EventFactory.getInstance().handle((Envelope) e);
                                Log.log(logName, dev.getNumber()).debug("Sent: " + e.getKey() + " " + e.getFormattedMessage());
                            }
                            CommandDescriptor cmd;
                            // Commands queued by the server since the last entry are answered now,
                            // so replies lag by up to one period.
                            while ((cmd = dev.getCommandQueue().poll()) != null) {
                                switch (cmd.getCommand()) {
                                    case Arm:
                                        // Only the first comma-separated value is used, so "2,3"
                                        // affects section 2 alone. A non-numeric value throws
                                        // NumberFormatException, which skips this device for the entry.
                                        if (cmd.getParameter() != null && !(cmd.getParameter() + "").isEmpty()) {
                                            msg(dev, Event.AREA_ARMED_BY_USER, Integer.parseInt((cmd.getParameter() + "").split(",")[0]), 0);
                                        } else {
                                            for (ISection s : dev.getSections()) {
                                                msg(dev, Event.AREA_ARMED_BY_USER, s.getIndex(), 0);
                                            }
                                        }
                                        break;
                                    case Disarm:
                                        // Parsed the same way as Arm: only the first
                                        // comma-separated section is used.
                                        if (cmd.getParameter() != null && !(cmd.getParameter() + "").isEmpty()) {
                                            msg(dev, Event.AREA_DISARMED_BY_USER, Integer.parseInt((cmd.getParameter() + "").split(",")[0]), 0);
                                        } else {
                                            for (ISection s : dev.getSections()) {
                                                msg(dev, Event.AREA_DISARMED_BY_USER, s.getIndex(), 0);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (SQLException ex) {
                            Log.log(logName, name).warn(ex, ex);
                        } catch (SectionNotFoundException ex) {
                            Log.log(logName, name).warn(ex, ex);
                        } catch (TableNotFoundException ex) {
                            Log.log(logName, name).warn(ex, ex);
                        } catch (ConvertNotFoundException ex) {
                            Log.log(logName, name).warn(ex, ex);
                        } catch (NumberFormatException ex) {
                            Log.log(logName, name).warn(ex, ex);
                        }
                    }
                        // Re-read for every entry, so a changed "period" takes effect on the next
                        // wait; the resolved default is written back. A non-numeric value throws
                        // out of run and ends the worker.
                        int period = 3;
                        if (context.containsKey("period")) {
                            period = Integer.parseInt(context.get("period") + "");
                        }
                        context.put("period", period);
                        synchronized (devices) {
                            // Timed wait on the device list; nothing in the shown code notifies
                            // it, so it lasts the full period.
                            devices.wait(period * 1000);
                        }
                }
                synchronized (devices) {
                    // Pause between passes; it also keeps the loop from spinning when the queue is
                    // empty.
                    devices.wait(1000);
                }
            }
        } catch (InterruptedException ex) {
            // Interruption ends the worker and is logged at debug level only.
            Log.log(logName, name).debug(ex, ex);
        }
    }

    /**
     * The object ID comes from the given section, so an unknown section index throws
     * SectionNotFoundException to run.
     */
    private void msg(IDevice dev, Event event, int section, int zone) throws TableNotFoundException,
            ConvertNotFoundException, SQLException, SectionNotFoundException {
        IEnvelope e = env(dev, event);
        e.setSection(section);
        e.setSensor(zone);
        e.setObjectID(dev.getSectionByIndex(e.getSection()).getObjectID());
        EventFactory.getInstance().handle((Envelope) e);
        Log.log(logName, dev.getNumber()).debug("Sent: " + e.getKey() + " " + e.getFormattedMessage());
    }

    /**
     * Like FakeMount's template builder, but stamped with this device's ID.
     */
    private IEnvelope env(IDevice dev, Event e) throws TableNotFoundException, ConvertNotFoundException,
            SQLException, SectionNotFoundException {
        IEnvelope envelope = new Envelope(1L, e.getCode());
        envelope.setChannelType(ChannelType.PK4);
        envelope.setProtocol(Protocol.UDP);
        envelope.setTime(AtomTime.currentTime());
        envelope.setReceiveTime(AtomTime.currentTime());
        envelope.setDeviceID(dev.getId());
        return envelope;
    }

    /**
     * Returns the live list; FakeMount reads its size to choose a worker and appends devices to
     * it.
     */
    public List<IDevice> getDevices() {
        return devices;
    }

}
