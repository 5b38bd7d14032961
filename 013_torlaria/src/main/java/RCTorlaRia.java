/*
 * Receiver that accepts TCP connections from a voice modem and hands each one to a worker thread,
 * picking a service thread or a channel thread by the connection's port. Channel threads get a
 * context map holding the shared states map, and wakeUp scans that map to run the result check for
 * each started check. Connections are tracked per port, so a newer one closes the older one, and
 * unload closes whatever is left. load must run first for servicePorts and timeout to take their
 * configured values.
 */
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kros.common.toolbox.Interval;

import org.apache.commons.lang3.ArrayUtils;

import smpo.common.enums.ChannelType;
import smpo.common.enums.ITState;
import smpo.common.enums.ModemState;
import smpo.common.enums.Protocol;
import smpo.common.interfaces.IConnector;
import smpo.common.interfaces.IReceiver;
import smpo.common.network.TCPConnector;
import smpo.common.primitives.ModemStateObject;
import smpo.common.toolbox.Log;
import smpo.server.prototypes.RCPrototype;

import torlaria.KtsCheckData;
import torlaria.ModemChThread;
import torlaria.ModemServThread;

/**
 * Приемник голосового модема для сквозной проверки КТС.
 * Канальное соединение модема обслуживает ModemChThread, соединение на служебный порт
 * (servicePorts) - ModemServThread. Состояния проверок общие для всех каналов (ключ - порт канала),
 * результат запущенных проверок вычисляется в wakeUp (раз в секунду).
 */
public class RCTorlaRia extends RCPrototype implements IReceiver {

    /**
     * A concurrent map, since wakeUp iterates it while channel threads, which reach it through
     * threadContext, may run at the same time.
     */
    private final Map<Integer, KtsCheckData> states = new ConcurrentHashMap<>();

    private final Map<String, Object> threadContext = new HashMap<>();

    // одно соединение на порт: новое соединение закрывает прежнее, и его поток завершается
    private final Map<Integer, TCPConnector> connections = new ConcurrentHashMap<>();

    /**
     * Ports listed here get a service thread; every other accepted port gets a channel thread.
     */
    private int[] servicePorts = new int[]{7106};

    private int timeout = 1000; // таймаут чтения сокета, мс

    private String logName = "unknown";

    public RCTorlaRia() {
        name = "TorlaRia";
        protocol = Protocol.TCP;
        description = "Проверка КТС через голосовой модем";
        version = "1.0";
        ports = new int[]{7105, 7106};
        ssl = false;
        protect = false;
        active = true;
        channelType = ChannelType.TCP;
        logName = "rc-" + name;
        // The same map instance is shared, so every channel thread works on the states that wakeUp
        // checks.
        threadContext.put("states", states);
    }

    @Override
    public boolean load(Map<String, Object> context) {
        if (super.load(context)) {
            if (context.containsKey("servicePorts")) {
                // The setting is expanded from interval text into an int array, and it replaces
                // the default port list.
                servicePorts = ArrayUtils.toPrimitive(Interval.expandInterval(context.get("servicePorts") + "").toArray(new Integer[0]));
            }
            // Written back in collapsed form, so the context holds the value in effect even when
            // nothing was configured; timeout below is handled the same way.
            context.put("servicePorts", Interval.collapseInterval(servicePorts));

            if (context.containsKey("timeout")) {
                timeout = Integer.parseInt(context.get("timeout") + "");
            }
            context.put("timeout", timeout);
            return true;
        }
        return false;
    }

    @Override
    public boolean receive(IConnector c, Map<String, Object> context) {
        if (c.getProtocol() != Protocol.TCP) {
            return false;
        }
        TCPConnector tcp = (TCPConnector) c;
        String logDesc = c.getAddress().getHostAddress() + ":" + c.getPort();
        try {
            // If the read timeout cannot be set, the connection is refused before it is registered
            // or given a thread.
            tcp.setSoTimeout(timeout);
        } catch (SocketException ex) {
            Log.log(logName, logDesc).warn(ex, ex);
            return false;
        }

        TCPConnector old = connections.put(c.getPort(), tcp);
        if (old != null) {
            old.close();
        }

        if (ArrayUtils.contains(servicePorts, c.getPort())) {
            Log.log(logName, logDesc).debug("Service connection");
            new ModemServThread(tcp);
        } else {
            Log.log(logName, logDesc).debug("Channel connection");
            new ModemChThread(tcp, threadContext, new ModemStateObject(ModemState.STATE_NOT_DEFINED));
        }
        return true;
    }

    @Override
    public boolean wakeUp(Map<String, Object> context) {
        for (KtsCheckData data : states.values()) {
            // A check is evaluated only when it has a start time and is still in the started
            // state.
            if (data.getStarted() != null && data.getItState() == ITState.IT_STATE_STARTED) {
                ModemChThread.krosTestCheck(data);
            }
        }
        return true;
    }

    @Override
    public void unload(Map<String, Object> context) {
        super.unload(context);
        // The connections are closed after the parent's unload and the map is emptied, so a later
        // load starts with no stale entries.
        for (TCPConnector c : connections.values()) {
            c.close();
        }
        connections.clear();
    }
}
