/*
 * Default receiver driver that takes its settings from a string-keyed context map in load, which
 * reads each known setting, converts it from a String or its stored type, and writes the resolved
 * value back so the map ends up holding every setting. Ports are kept as an array of single port
 * numbers, and getPorts and getActivePorts both return an empty array while the receiver is
 * inactive. In auto mode getActivePorts narrows the ports to those also claimed by watchers from
 * the guard factory. Most other interface methods return fixed answers (true, false, null or an
 * empty string), so a subclass overrides only what its protocol needs.
 */
package smpo.server.prototypes;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kros.common.toolbox.Interval;

import org.apache.commons.lang3.ArrayUtils;

import smpo.common.enums.ChannelType;
import smpo.common.enums.Protocol;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IConnector;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.GuardFactory;

/**
 * <p>Прототип драйвера ресивера</p>
 * 
 */
public class RCPrototype implements IReceiver {

    protected String name = "Prototype";
    protected Protocol protocol = Protocol.UDP;
    protected String description = "Прототип драйвера ресивера";
    protected String version = "1.0.0";
    /**
     * Port numbers served by the receiver. When the context gives no ports, load reads a
     * two-element default as a range start and end and passes it to Toolbox.expandInterval as a
     * "start-end" string.
     */
    protected int[] ports = new int[0];
    protected boolean ssl = false;
    protected boolean protect = false;  /* defines is receiver can be removed or changes */
    protected boolean active = true;
    /**
     * When true, getActivePorts keeps only the ports that some watcher also uses, instead of all
     * configured ports.
     */
    protected boolean auto = false;
    protected boolean preloaded = false;
    protected ChannelType channelType = ChannelType.UNKNOWN;

    // time
    protected long faultTimeout = 120 * 1000; // 2 min
    /**
     * Milliseconds, like faultTimeout: 8 * 60 * 1000 = 480000.
     */
    protected long faultLinkTimeout = 8 * 60 * 1000; // 8 min
    /**
     * Zero unless load or the setter supplies another value.
     */
    protected long faultMessagePeriod = 0;
    /**
     * 30 * 1000 = 30000, in the same millisecond unit as the fault timeouts.
     */
    protected long commandTimeout = 30 * 1000;

    /**
     * Result of the most recent getActivePorts call; every call overwrites it.
     */
    protected int[] activePorts = new int[0];

    //<editor-fold defaultstate="collapsed" desc="load/unload">
    @Override
    public boolean load(Map<String, Object> context) {
        // With a null context every field keeps its default and load still returns true.
        if (context != null) {
            //NOTE Hack for TCP surgard receiver
            if ("TcpSurgard".equals(name)) {
                // For this one receiver name, only the exact stored string "20000-24999" is
                // widened to end at 29999, and this happens before the ports are parsed below; any
                // other range is left as given.
                if (context.containsKey("ports") && "20000-24999".equals(context.get("ports"))) {
                    context.put("ports", "20000-29999");
                }
                // If decIdPort is missing, 25000 is written into the context. A present value is
                // parsed with Integer.parseInt, which throws NumberFormatException if it is not
                // numeric.
                int decIdPort = 25000;
                if (context.containsKey("decIdPort")) {
                    decIdPort = Integer.parseInt(context.get("decIdPort") + "");
                } else {
                    context.put("decIdPort", decIdPort);
                }
            }
            if (context.containsKey("ports")) {
                // The ports value is cast to String, so any other stored type throws
                // ClassCastException.
                int[] tmpPorts = ArrayUtils.toPrimitive(Toolbox.expandInterval((String) context.get("ports")).toArray(new Integer[0]));
                this.ports = tmpPorts;
            } else if (this.ports.length == 2) {
                this.ports = ArrayUtils.toPrimitive(Toolbox.expandInterval(this.ports[0] + "-" + this.ports[1]).toArray(new Integer[0]));
            }
            // The ports are written back through getPorts before active is read from the context
            // below, so they reflect the value active held before this call. If that value is
            // false, an empty port set is written.
            context.put("ports", Interval.collapseInterval(this.getPorts()));

            if (context.containsKey("active")) {
                // Takes either a String, where anything other than "true" in any letter case gives
                // false, or a Boolean. A null value throws NullPointerException on unboxing, and
                // any other type throws ClassCastException. The auto and ssl blocks below follow
                // the same rule.
                this.active = context.get("active") instanceof String
                              ? Boolean.parseBoolean((String) context.get("active"))
                              : ((Boolean) context.get("active"));
            }
            context.put("active", this.active);

            if (context.containsKey("auto")) {
                auto = context.get("auto") instanceof String
                       ? Boolean.parseBoolean((String) context.get("auto"))
                       : ((Boolean) context.get("auto"));
            }
            context.put("auto", auto);

            if (context.containsKey("ssl")) {
                this.ssl = context.get("ssl") instanceof String
                           ? Boolean.parseBoolean((String) context.get("ssl"))
                           : ((Boolean) context.get("ssl"));
            }
            context.put("ssl", this.ssl);

            if (context.containsKey("faultTimeout")) {
                // Appending "" lets a Number or a String be parsed alike: Integer 60000 becomes
                // "60000" and then 60000L. A null value becomes "null" and throws
                // NumberFormatException. The three timeout blocks below do the same.
                this.faultTimeout = Long.parseLong(context.get("faultTimeout") + "");
            }
            context.put("faultTimeout", this.faultTimeout);

            if (context.containsKey("faultLinkTimeout")) {
                this.faultLinkTimeout = Long.parseLong(context.get("faultLinkTimeout") + "");
            }
            context.put("faultLinkTimeout", this.faultLinkTimeout);

            if (context.containsKey("faultMessagePeriod")) {
                this.faultMessagePeriod = Long.parseLong(context.get("faultMessagePeriod") + "");
            }
            context.put("faultMessagePeriod", this.faultMessagePeriod);

            if (context.containsKey("commandTimeout")) {
                this.commandTimeout = Long.parseLong(context.get("commandTimeout") + "");
            }
            context.put("commandTimeout", this.commandTimeout);
        }
        return true;
    }

    @Override
    public void unload(Map<String, Object> context) {
    }
    //</editor-fold>

    @Override
    public boolean receive(IConnector c, Map<String, Object> context) {
        return true;
    }

    public boolean receive(IConnector c, String username, String password, Map<String, Object> context) {
        return true;
    }

    @Override
    public int[] getPorts() {
        // Returns a fresh empty array and leaves the ports field unchanged, so turning the
        // receiver back on restores the configured ports.
        if (!this.active) {
            return new int[0];
        }
        // Returns the field's own array, so a caller that writes into it changes the receiver's
        // ports.
        return this.ports;
    }

    @Override
    public int[] getActivePorts() {
        // -1 means "any watcher" in the overload below.
        return getActivePorts(-1);
    }

    @Override
    public int[] getActivePorts(long watcherID) {
        if (!this.active) {
            this.activePorts = new int[0];
        } else if (!auto) {
            // Without auto, activePorts is the same array object as ports.
            this.activePorts = this.ports;
        } else {
            // The Set drops a port that several watchers share. The resulting array follows
            // HashSet order, not port order. Example: ports {5000,5001,5002}, watcher A
            // {5001,6000}, watcher B {5001,5002} gives 5001 and 5002 in some order.
            Set<Integer> list = new HashSet();
            for (IWatcher w : GuardFactory.getInstance().getWatcherList()) {
                // Deleted watchers are skipped; watcherID -1 matches every watcher, and any other
                // value matches only the watcher with that id.
                if (!w.isDeleted() && (watcherID == -1 || w.getId() == watcherID)) {
                    for (int port : w.getPorts()) {
                        if (ArrayUtils.contains(this.ports, port)) {
                            list.add(port);
                        }
                    }
                }
            }
            this.activePorts = ArrayUtils.toPrimitive(list.toArray(new Integer[0]));
        }
        return this.activePorts;
    }

    @Override
    public Protocol getProtocol() {
        return this.protocol;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    @Override
    public boolean isSsl() {
        return this.ssl;
    }

    @Override
    public boolean isProtected() {
        return protect;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public Object getKeyIdent(IChannel channel) {
        // No key identity by default, for every channel.
        return null;
    }

    /**
     * Gets type of channel for store channels to watcher dump
     */
    public ChannelType getChannelType() {
        return channelType;
    }

    /**
     * Gets  value of auto param
     */
    @Override
    public boolean isAuto() {
        return this.auto;
    }

    @Override
    public Object getComparableIdent(IChannel chnnel) {
        return null;
    }

    @Override
    public Object getHardwareIdent(IChannel chnnel) {
        return null;
    }

    @Override
    public void unregister(IDevice dev) {
    }

    @Override
    public boolean isRegistered(IDevice dev) {
        // Reports every device as unregistered.
        return false;
    }

    public boolean checkCommandResult(CommandDescriptor cmd, IEnvelope envelope) {
        // Accepts every command result.
        return true;
    }

    @Override
    public boolean wakeUp(Map<String, Object> context) {
        return true;
    }

    @Override
    public boolean isCommandSupport() {
        // Reports no command support, so the command timeout has no effect here.
        return false;
    }

    public String getAvailableVersion(String deviceType) {
        // Empty string for any device type; getTypeDescription behaves the same way.
        return "";
    }

    @Override
    public void checkAvailableVersions() {
    }

    public String getTypeDescription(String deviceType) {
        return "";
    }

    @Override
    public long getFaultTimeout() {
        return faultTimeout;
    }

    public void setFaultTimeout(long faultTimeout) {
        this.faultTimeout = faultTimeout;
    }

    @Override
    public long getFaultLinkTimeout() {
        return faultLinkTimeout;
    }

    public void setFaultLinkTimeout(long faultLinkTimeout) {
        this.faultLinkTimeout = faultLinkTimeout;
    }

    @Override
    public long getFaultMessagePeriod() {
        return faultMessagePeriod;
    }

    public void setFaultMessagePeriod(long faultMessagePeriod) {
        this.faultMessagePeriod = faultMessagePeriod;
    }

    @Override
    public long getCommandTimeout() {
        return commandTimeout;
    }

    public void setCommandTimeout(long commandTimeout) {
        this.commandTimeout = commandTimeout;
    }

    @Override
    public boolean init(Map<String, Object> context) {
        return true;
    }
}
