package smpo.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The server program as a child process: its own working folder with a settings file, its own
 * database on the local PostgreSQL (localhost:5432, postgres/postgres) and free ports. The
 * licence-server names resolve to this machine, where no licence server listens.
 */
public class ServerProcess implements AutoCloseable {

    public final Path dir;
    public final String dbName = "smpo_test_" + Long.toHexString(System.nanoTime());
    public final int httpPort = freePort();
    public final Map<String, String> settings = new LinkedHashMap<>();
    public final StringBuffer output = new StringBuffer();
    public final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(5)).build();
    private Process process;

    public ServerProcess() throws IOException {
        dir = Files.createTempDirectory("smpo-server");
        Files.createDirectories(dir.resolve("conf"));
        Files.writeString(dir.resolve("conf/hosts"), "127.0.0.1 localhost " + hostName() + " srv1.license.example srv2.license.example license.example\n");
        int closed = freePort();
        settings.put("db.host", "localhost");
        settings.put("db.name", dbName);
        settings.put("db.username", "postgres");
        settings.put("db.password", "postgres");
        settings.put("server.http.port", "" + httpPort);
        settings.put("server.timesync.enable", "false");
        settings.put("root.server.address", "127.0.0.1");
        settings.put("root.server.port", "" + closed);
        settings.put("root.server.ssl.port", "" + closed);
        settings.put("root.server.tries", "1");
        settings.put("root.server.sleep", "0");
        settings.put("receiver.UdpPK4Jupiter.ports", "" + freePort());
        settings.put("receiver.GSMModem.ports", freePort() + "," + freePort());
        settings.put("receiver.DeltaGSMModem.ports", freePort() + "," + freePort());
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException ex) {
            return "";
        }
    }

    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void writeSettings() throws IOException {
        StringBuilder sb = new StringBuilder();
        settings.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
        Files.writeString(dir.resolve("conf/smpo.properties"), sb.toString());
    }

    /** Starts the program with these arguments; its output gathers in {@link #output}. */
    public Process launch(String... args) throws IOException {
        writeSettings();
        List<String> cmd = new ArrayList<>(List.of("java", "--add-opens", "java.base/java.nio.charset=ALL-UNNAMED", "-Djdk.net.hosts.file=" + dir.resolve("conf/hosts"),
                "-cp", System.getProperty("java.class.path"), "smpo.server.SmpoServer"));
        cmd.addAll(Arrays.asList(args));
        output.setLength(0);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                byte[] b = new byte[4096];
                int r;
                while ((r = in.read(b)) > 0) {
                    output.append(new String(b, 0, r, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return p;
    }

    /** Runs the program to its end and returns the exit code. */
    public int run(long timeoutSeconds, String... args) throws Exception {
        Process p = launch(args);
        if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("No end in " + timeoutSeconds + " s:\n" + output);
        }
        Thread.sleep(100);
        return p.exitValue();
    }

    /** A normal start, waiting until the flag file is written and the web server answers. */
    public void start() throws Exception {
        process = launch();
        long end = System.currentTimeMillis() + 120_000;
        while (!(Files.exists(flag()) && ping())) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("The server did not start:\n" + output);
            }
            Thread.sleep(200);
        }
    }

    private boolean ping() {
        try {
            return get("/ping?op=1&key=1").statusCode() == 200;
        } catch (Exception ex) {
            return false;
        }
    }

    public Path flag() {
        return dir.resolve("smpo.run");
    }

    /** Stops the server the way its supervisor does, by deleting the flag file. */
    public int stop() throws Exception {
        Files.deleteIfExists(flag());
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("The server did not stop:\n" + output);
        }
        return process.exitValue();
    }

    public HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path)).timeout(Duration.ofSeconds(30));
        if (headers.length > 0) {
            b.headers(headers);
        }
        return http.send(b.GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path)).timeout(Duration.ofSeconds(30));
        if (headers.length > 0) {
            b.headers(headers);
        }
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    public Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + dbName, "postgres", "postgres");
    }

    public void sql(String... statements) throws Exception {
        try (Connection c = db(); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    @Override
    public void close() throws Exception {
        if (process != null && process.isAlive()) {
            process.destroyForcibly();
            process.waitFor(30, TimeUnit.SECONDS);
        }
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres");
                Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + dbName + " WITH (FORCE)");
        }
        try (var files = Files.walk(dir)) {
            files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }
}
