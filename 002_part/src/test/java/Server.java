import smpo.server.api.utils.services.ApiFixture;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import smpo.common.enums.Event;
import smpo.common.enums.SensorType;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IReceiver;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Receivers;
import smpo.server.factory.Settings;
import smpo.server.primitives.Device;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Watcher;
import smpo.server.toolbox.DB;

/**
 * The server's model as the server sets it up, on a fresh PostgreSQL database (localhost:5432,
 * postgres/postgres) made from the schema the server ships, with the reference rows the drivers'
 * events need and a watcher; drivers are loaded and started by Receivers on free loopback ports.
 * The database is dropped when the test JVM ends.
 */
final class Server {

    /** Codes of the base conversion table: event, category, Contact ID code and qualifier. */
    static final Object[][] CODES = {
            {Event.ALARM, 2, 130, "E"},
            {Event.STANDBY, 10, 602, "E"},
            {Event.POWER_RESTORED, 6, 301, "R"},
            {Event.AREA_ARMED, 4, 401, "R"},
            {Event.CHANNEL_SMS, 10, 351, "E"},
            {Event.CHANNEL_CSD, 10, 352, "E"},
    };

    static Watcher watcher;
    private static final List<Integer> ports = new ArrayList<>();

    private Server() {
    }

    static void start() throws Exception {
        start("");
    }

    /** As start(), with more lines for the server's settings file. */
    static synchronized void start(String settings) throws Exception {
        if (watcher != null) {
            return;
        }
        ApiFixture.startDatabase(settings);
        // the Contact ID codes of the events that the tests send and expect
        for (Object[] c : CODES) {
            sql("DELETE FROM event_layers WHERE id_table = 1 AND id_code = ?", ((Event) c[0]).getCode());
            sql("INSERT INTO event_layers (id_table, id_code, id_category, message, cid_code, cid_qualifier) VALUES (1, ?, ?, ?, ?, ?)",
                    ((Event) c[0]).getCode(), c[1], ((Event) c[0]).name(), c[2], c[3]);
        }
        // as at the server's start, once the database is ready
        GuardFactory.setBlocked(false);
        GuardFactory.getInstance();
        EventConverter.getInstance().init();
        EventFactory.getInstance();

        watcher = new Watcher().initParameters();
        watcher.setName("ПЦН");
        watcher.update();
        GuardFactory.getInstance().addWatcher(watcher);
    }

    /** A free TCP and UDP port of this machine, now owned by the watcher. */
    static synchronized int port() throws Exception {
        int p;
        try (ServerSocket s = new ServerSocket(0); DatagramSocket u = new DatagramSocket(s.getLocalPort())) {
            p = s.getLocalPort();
        }
        ports.add(p);
        watcher.setPorts(new ArrayList<>(ports));
        watcher.update();
        return p;
    }

    /** The driver registered and started by the server's Receivers on the given ports. */
    static <R extends IReceiver> R receiver(R r, int... driverPorts) {
        StringBuilder s = new StringBuilder();
        for (int p : driverPorts) {
            s.append(s.length() > 0 ? "," : "").append(p);
        }
        Settings.getInstance().put("receiver." + r.getName() + ".ports", s.toString());
        if (!Receivers.getInstance().load(r) || (driverPorts.length > 0 && !Receivers.getInstance().start(r.getName()))) {
            throw new AssertionError("driver " + r.getName() + " not started");
        }
        return r;
    }

    private static int surgardPort = 0;

    /** The Contact ID receiver, started once; its channels mark the devices' Contact ID accounts. */
    static synchronized int surgardPort() throws Exception {
        if (surgardPort == 0) {
            surgardPort = port();
            receiver(new RCTcpSurgard(), surgardPort);
        }
        return surgardPort;
    }

    private static int pk4Port = 0;

    /** The PK4 receivers (TCP and UDP, the TCP one switched on), started once on one port. */
    static synchronized int pk4Port() throws Exception {
        if (pk4Port == 0) {
            pk4Port = port();
            Settings.getInstance().put("receiver.TcpPK4Jupiter.active", "true");
            receiver(new RCTcpPK4Jupiter(), pk4Port);
            receiver(new RCUdpPK4Jupiter(), pk4Port);
        }
        return pk4Port;
    }

    /** An object of the watcher with a device: section 1 with sensor 1, and the given channels. */
    static Device device(String number, IChannel... channels) throws Exception {
        GuardObject object = new GuardObject();
        object.setWatcherId(watcher.getId());
        object.setName("Объект " + number);
        object.setNumber(number);
        object.update();
        GuardFactory.getInstance().addObject(object);

        return ApiFixture.device(object, number, 1, SensorType.TYPE_SECURITY, channels);
    }

    static String query(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static void sql(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    /** Stored events of the device with the code. */
    static int events(Device d, Event e) {
        try {
            return Integer.parseInt(query("SELECT count(*) FROM events WHERE id_device = ? AND id_code = ?", d.getId(), e.getCode()));
        } catch (Exception ex) {
            return 0;
        }
    }
}
