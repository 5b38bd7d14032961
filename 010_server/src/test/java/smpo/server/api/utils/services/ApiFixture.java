package smpo.server.api.utils.services;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import smpo.common.enums.SensorType;
import smpo.common.interfaces.IChannel;
import smpo.common.toolbox.Enums;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Receivers;
import smpo.server.factory.Root;
import smpo.server.factory.Settings;
import smpo.server.primitives.Device;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Section;
import smpo.server.primitives.Sensor;
import smpo.server.primitives.User;
import smpo.server.primitives.Watcher;
import smpo.server.toolbox.DB;

/**
 * Starts the server's model on a fresh PostgreSQL database (localhost:5432, postgres/postgres)
 * created from the schema the server ships, and hands the tests a watcher and an API user.
 * The database is dropped when the test JVM ends.
 */
public final class ApiFixture {

    private static final String DB_NAME = "smpo_api_test_" + ProcessHandle.current().pid();
    private static Watcher watcher;
    private static User user;
    private static Path dir;

    private ApiFixture() {
    }

    public static synchronized void start() throws Exception {
        if (watcher != null) {
            return;
        }
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        // the licence server is looked for on this machine, where nothing answers
        startDatabase("root.server.address=127.0.0.1\nroot.server.port=" + closedPort
                + "\nroot.server.tries=1\nroot.server.connect.timeout=2000\n");
        // the licence check refuses, so the server's own fallback tariff applies; the local core
        // (011_core) is not on this module's class path, which only ends the fallback early
        try {
            Root.getInstance().init(33947649L, 0);
        } catch (Exception ex) {
            System.err.println("licence: " + ex);
        }
        // as at the server's start: the model loads once the database is ready
        GuardFactory.setBlocked(false);
        GuardFactory.getInstance();

        watcher = new Watcher().initParameters();
        watcher.setName("ОО Тест");
        watcher.update();
        GuardFactory.getInstance().addWatcher(watcher);

        user = new User().initParameters();
        user.setLogin("api-test");
        user.setName("Тест API");
        user.setMd5Password(Toolbox.getMD5("api-test"));
        user.setWatcherId(watcher.getId());
        user.setApiAccess(true);
        user.update();
        GuardFactory.getInstance().addUser(user);
    }

    /**
     * The server's settings file (the test database and the given lines) in a working folder of
     * its own, and the database made from the schema the server ships; the tests of the driver
     * parts start here too. Receivers, database and folder go when the test JVM ends.
     */
    public static void startDatabase(String settings) throws Exception {
        dir = Files.createTempDirectory("smpo-test");
        Path conf = Path.of(dir + Enums.CONF_FILE_NAME);
        Files.createDirectories(conf.getParent());
        Files.writeString(conf, "db.host=localhost\ndb.name=" + DB_NAME + "\ndb.username=postgres\ndb.password=postgres\n"
                + "server.timesync.enable=false\n" + settings, StandardCharsets.UTF_8);
        Settings.getInstance().init(dir.toString());
        DB.check("/conf/db-schema.xml");
        Settings.getInstance().initNest();
        Runtime.getRuntime().addShutdownHook(new Thread(ApiFixture::dropDatabase));
    }

    public static Watcher watcher() {
        return watcher;
    }

    public static User user() {
        return user;
    }

    /** A device of the object's watcher: section 1 of the object with one sensor, and the channels; stored and in the model. */
    public static Device device(GuardObject object, String number, int sensor, SensorType type, IChannel... channels) throws Exception {
        Device d = new Device();
        d.setWatcherId(object.getWatcherId());
        d.setNumber(number);
        Section s = new Section();
        s.setIndex(1);
        s.setObjectID(object.getId());
        d.addSection(s);
        Sensor z = new Sensor();
        z.setIndex(sensor);
        z.setSectionIndex(1);
        z.setType(type);
        d.addSensor(z);
        for (IChannel c : channels) {
            d.addChannel(c);
        }
        d.update();
        GuardFactory.getInstance().addDevice(d);
        return d;
    }

    /** One value of a row read back from the database. */
    public static String queryString(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Stops the receivers, closes the server's connections, drops the test database and removes the working folder. */
    private static void dropDatabase() {
        Receivers.getInstance().stop();
        try {
            for (Connection c : DB.getSessions().values()) {
                c.close();
            }
            for (Connection c : DB.getDataSessions()) {
                c.close();
            }
        } catch (Exception ignore) {
        }
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost/postgres", "postgres", "postgres");
             Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + DB_NAME + " WITH (FORCE)");
        } catch (Exception ex) {
            System.err.println("drop " + DB_NAME + ": " + ex);
        }
        Toolbox.removeFolder(dir.toFile());
    }

    public static void waitFor(BooleanSupplier c, String what) throws InterruptedException {
        long until = System.currentTimeMillis() + 30000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A request whose body is the given JSON. */
    public static HttpServletRequest request(String body) {
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        ServletInputStream sin = new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(ApiFixture.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getInputStream":
                            return sin;
                        case "getRemoteAddr":
                            return "127.0.0.1";
                        default:
                            return method.getReturnType() == boolean.class ? false
                                    : method.getReturnType() == int.class ? 0 : null;
                    }
                });
    }

    /** A response that keeps its status and body. */
    public static class Response {
        private final StringWriter body = new StringWriter();
        private int status = 200;
        public final HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(
                ApiFixture.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getWriter":
                            return new PrintWriter(body, true);
                        case "setStatus":
                            status = (Integer) args[0];
                            return null;
                        case "getStatus":
                            return status;
                        default:
                            return method.getReturnType() == boolean.class ? false
                                    : method.getReturnType() == int.class ? 0 : null;
                    }
                });

        public int status() {
            return status;
        }

        public String body() {
            return body.toString();
        }

        public JsonObject json() throws IOException {
            return JsonParser.parseString(body.toString()).getAsJsonObject();
        }
    }
}
