package ru.solnovex.libpk4driver;

import smpo.server.api.utils.services.ApiFixture;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import smpo.common.enums.Protocol;
import smpo.common.enums.SensorType;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Receivers;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Watcher;

/**
 * The server's model as the server sets it up, on a fresh PostgreSQL database (localhost:5432,
 * postgres/postgres) made from the schema the server ships; a watcher owning the drivers' ports;
 * the PK4 drivers registered and listening on free loopback ports, TCP and UDP, through the
 * server's own listeners. The database is dropped when the test JVM ends.
 */
final class PK4Server {

    static final String TCP = "TcpPK4Jupiter";
    static final String UDP = "UdpPK4Jupiter";

    static int tcpPort;
    static int udpPort;
    static Watcher watcher;
    static PK4BaseDriver tcp;
    static PK4BaseDriver udp;

    /** The driver under the name and protocol the server's receivers give it. */
    static class Driver extends PK4BaseDriver {
        Driver(String name, Protocol protocol) {
            this.name = name;
            this.protocol = protocol;
            this.active = true;
        }
    }

    private PK4Server() {
    }

    static synchronized void start() throws Exception {
        if (watcher != null) {
            return;
        }
        try (ServerSocket s = new ServerSocket(0); DatagramSocket u = new DatagramSocket(0)) {
            tcpPort = s.getLocalPort();
            udpPort = u.getLocalPort();
        }
        ApiFixture.startDatabase("receiver." + TCP + ".ports=" + tcpPort + "\n"
                + "receiver." + UDP + ".ports=" + udpPort + "\n");
        // as at the server's start, once the database is ready (the licence check before it is not run here)
        GuardFactory.setBlocked(false);
        GuardFactory.getInstance();
        EventConverter.getInstance().init();
        EventFactory.getInstance();

        watcher = new Watcher().initParameters();
        watcher.setName("ПЦН ПК4");
        watcher.setPorts(List.of(tcpPort, udpPort));
        watcher.update();
        GuardFactory.getInstance().addWatcher(watcher);

        tcp = new Driver(TCP, Protocol.TCP);
        udp = new Driver(UDP, Protocol.UDP);
        Receivers.getInstance().load(tcp);
        Receivers.getInstance().load(udp);
        Receivers.getInstance().start(TCP);
        Receivers.getInstance().start(UDP);
    }

    /**
     * A device as an operator registers it: a PK4 channel of the driver with the panel's id6, sn6
     * and key; section 1 of a guarded object, with sensor 1.
     */
    static Device device(String driver, long id6, long sn6, byte[] keyCipher) throws Exception {
        GuardObject object = new GuardObject();
        object.setWatcherId(watcher.getId());
        object.setName("Объект " + id6);
        object.update();
        GuardFactory.getInstance().addObject(object);

        return ApiFixture.device(object, Long.toHexString(id6).toUpperCase(), 1, SensorType.TYPE_SECURITY, new Channel(driver)
                .setParameter("id6", id6)
                .setParameter("sn6", sn6)
                .setParameter("keyCipher", keyCipher)
                .setParameter("PK5", false));
    }

    /** Runs the driver's timers now, as the server's watchdog does every second. */
    static void wakeUp(PK4BaseDriver driver) {
        Map<String, Object> context = Receivers.getContext(driver.getName());
        context.put("lastCheck", new Timestamp(0));
        driver.wakeUp(context);
    }

    static Map<String, Object> context(PK4BaseDriver driver) {
        return Receivers.getContext(driver.getName());
    }

    static int events(Device d, int code) {
        try {
            return Integer.parseInt(ApiFixture.queryString("SELECT count(*) FROM events WHERE id_device = ? AND id_code = ?", d.getId(), code));
        } catch (Exception ex) {
            return 0;
        }
    }
}
