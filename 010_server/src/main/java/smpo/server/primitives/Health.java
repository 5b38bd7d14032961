/*
 * Keeps the result of the last port self-test in a static map from protocol to port to result.
 * testPorts clears it, pings every TCP and UDP listener on its own thread, and waits for all of
 * them. A result counts as a success only if it is a Long of zero or more (the ping time in ms);
 * -1 or an exception string counts as a failure. The getters and checks below all classify entries
 * by that single rule.
 */
package smpo.server.primitives;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import smpo.common.enums.Protocol;
import smpo.common.toolbox.Log;
import smpo.server.factory.NetFactory;
import smpo.server.factory.Root;

public class Health {

    /**
     * TCP and UDP maps are synchronized because ping threads write to them concurrently; the HTTP
     * map is never written in this class.
     */
    private static final Map<Protocol, Map<Integer, Object>> ports = new HashMap<Protocol, Map<Integer, Object>>() {
        {
            put(Protocol.TCP, Collections.synchronizedMap(new HashMap<Integer, Object>()));
            put(Protocol.UDP, Collections.synchronizedMap(new HashMap<Integer, Object>()));
            put(Protocol.HTTP, new HashMap<Integer, Object>());
        }
    };

    /**
     * Returns the shared map itself, so callers see later test results as they arrive.
     */
    public static Map<Protocol, Map<Integer, Object>> getPorts() {
        return ports;
    }

    public static void clearPorts() {
        ports.get(Protocol.TCP).clear();
        ports.get(Protocol.UDP).clear();
        ports.get(Protocol.HTTP).clear();
    }

    /**
     * Builds fresh maps holding only failures. For example, TCP {8080: 12L, 9000: -1L} puts just
     * 9000 -> -1L into the TCP result.
     */
    public static Map<Protocol, Map<Integer, Object>> getFailedPorts() {
        Map<Protocol, Map<Integer, Object>> p = new HashMap<Protocol, Map<Integer, Object>>() {
            {
                put(Protocol.TCP, new HashMap<Integer, Object>());
                put(Protocol.UDP, new HashMap<Integer, Object>());
                put(Protocol.HTTP, new HashMap<Integer, Object>());
            }
        };
        for (Map.Entry e : ports.entrySet()) {
            for (Map.Entry x : (Set<Map.Entry>) ((Map) e.getValue()).entrySet()) {
                // The empty then-branch skips successes; every other value, including non-Long
                // ones, falls into the failure branch.
                if (x.getValue() instanceof Long && (long) x.getValue() >= 0) {
                } else {
                    p.get(e.getKey()).put((int) x.getKey(), x.getValue());
                }
            }
        }
        return p;
    }

    public static Map<Protocol, Map<Integer, Object>> getSuccessPorts() {
        Map<Protocol, Map<Integer, Object>> p = new HashMap<Protocol, Map<Integer, Object>>() {
            {
                put(Protocol.TCP, new HashMap<Integer, Object>());
                put(Protocol.UDP, new HashMap<Integer, Object>());
                put(Protocol.HTTP, new HashMap<Integer, Object>());
            }
        };
        for (Map.Entry e : ports.entrySet()) {
            for (Map.Entry x : (Set<Map.Entry>) ((Map) e.getValue()).entrySet()) {
                if (x.getValue() instanceof Long && (long) x.getValue() >= 0) {

                    p.get(e.getKey()).put((int) x.getKey(), x.getValue());
                }
            }
        }
        return p;
    }

    /**
     * True on the first failed entry found; with no entries at all it returns false.
     */
    public static boolean isFailed() {
        for (Map.Entry e : ports.entrySet()) {
            for (Map.Entry x : (Set<Map.Entry>) ((Map) e.getValue()).entrySet()) {
                if (x.getValue() instanceof Long && (long) x.getValue() >= 0) {
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any port has a non-negative Long result.
     */
    public static boolean isSuccessPresent() {
        for (Map.Entry e : ports.entrySet()) {
            for (Map.Entry x : (Set<Map.Entry>) ((Map) e.getValue()).entrySet()) {
                if (x.getValue() instanceof Long && (long) x.getValue() >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Map<Protocol, Map<Integer, Object>> testPorts() throws InterruptedException {

        // Clearing first stops results from an earlier run from mixing with this one.
        clearPorts();

        // One count for each listener; with no listeners the count is zero and await returns at
        // once.
        final CountDownLatch latch = new CountDownLatch(NetFactory.getInstance().getTcpListeners().size() + NetFactory.getInstance().getUdpListeners().size());

        if (NetFactory.getInstance().getTcpListeners().isEmpty() == false) {
            for (Integer integer : NetFactory.getInstance().getTcpListeners().keySet()) {
                final int port = integer;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each TCP check waits one second before pinging; UDP checks start
                            // immediately.
                            Thread.sleep(1000);
                            long tm = Root.getInstance().ping(Protocol.TCP, NetFactory.getInstance().getTcpListeners().get(port).isSsl(), port);
                            ports.get(Protocol.TCP).put(port, tm);
                            if (tm != -1) {
                                Log.log("health", "TCP").debug("Port " + port + ": Success (" + tm + " ms)");
                            } else {
                                Log.log("health", "TCP").warn("Port " + port + ": Ureachable");
                            }
                        } catch (Exception ex) {
                            // An exception is stored as its text, which the rule above treats as a
                            // failure.
                            ports.get(Protocol.TCP).put(port, ex.toString());
                            Log.log("health", "TCP").error("Port " + port + ": " + ex, ex);
                        } finally {
                            // Counting down in finally ensures the latch reaches zero even when a
                            // ping throws, so await cannot hang on a failed port.
                            latch.countDown();
                        }
                    }
                }).start();
            }
        }

        if (NetFactory.getInstance().getUdpListeners().isEmpty() == false) {
            for (Integer integer : NetFactory.getInstance().getUdpListeners().keySet()) {
                final int port = integer;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long tm = Root.getInstance().ping(Protocol.UDP, false, port);
                            ports.get(Protocol.UDP).put(port, tm);
                            if (tm != -1) {
                                Log.log("health", "UDP").debug("Port " + port + ": Success (" + tm + " ms)");
                            } else {
                                Log.log("health", "UDP").warn("Port " + port + ": Ureachable");
                            }
                        } catch (Exception ex) {
                            ports.get(Protocol.UDP).put(port, ex.toString());
                            Log.log("health", "UDP").error("Port " + port + ": " + ex, ex);
                        } finally {
                            latch.countDown();
                        }
                    }
                }).start();
            }
        }

        latch.await();

        return ports;

    }
}
