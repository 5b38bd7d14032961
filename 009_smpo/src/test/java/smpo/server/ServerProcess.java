/*
 * Runs the server program as a child JVM for tests. The constructor makes a temporary working
 * folder with a hosts file and fills the settings map with a fresh database name and free ports.
 * Each launch writes those settings to conf/smpo.properties before it starts the child, so changes
 * to the map must come first. start waits until the flag file exists and the web server answers,
 * and stop deletes that flag. get, post and send share one cookie-keeping HTTP client, so a login
 * holds for the requests after it. close kills a running child, drops the database and deletes the
 * folder.
 */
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
import java.net.http.WebSocket;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The server program as a child process: its own working folder with a settings file, its own
 * database on the local PostgreSQL (localhost:5432, postgres/postgres) and free ports. The
 * licence-server names resolve to this machine, where no licence server listens.
 */
public class ServerProcess implements AutoCloseable {

    /** The rows a new database needs before anyone can log in (the README's seed.sql). */
    public void seed() throws Exception {
        // The path is relative to the test JVM's working directory, not to this process's folder.
        sql(Files.readString(Path.of("seed.sql")));
    }

    /** One run of the program and what it printed. */
    public static class Run {
        public final Process process;
        /**
         * StringBuffer is synchronized, since the reader thread appends while the test reads.
         */
        public final StringBuffer output = new StringBuffer();

        Run(Process process) {
            this.process = process;
            // The child's merged output is drained all the time, so a full pipe can never block
            // it.
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    byte[] b = new byte[4096];
                    int r;
                    while ((r = in.read(b)) > 0) {
                        output.append(new String(b, 0, r, StandardCharsets.UTF_8));
                    }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread, so a reader still blocked on a live child does not keep the test
            // JVM running.
            reader.setDaemon(true);
            reader.start();
        }

        /** The exit code, after waiting for the end and the last output. */
        public int waitFor(long seconds) throws Exception {
            if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
                // On a timeout the child is killed and the error carries everything it printed so
                // far.
                process.destroyForcibly();
                throw new IllegalStateException("No end in " + seconds + " s:\n" + output);
            }
            // Gives the reader thread a moment to append the last output after the exit; this is a
            // pause, not a join.
            Thread.sleep(200);
            return process.exitValue();
        }
    }

    public final Path dir;
    /**
     * The hex of nanoTime makes each instance's database name distinct, so runs do not share data.
     */
    public final String dbName = "smpo_test_" + Long.toHexString(System.nanoTime());
    /**
     * freePort closes its socket before returning. The port was free at that moment but is not
     * held.
     */
    public final int httpPort = freePort();
    public final Map<String, String> settings = new LinkedHashMap<>();
    public final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(5)).build();
    /** The running server, after {@link #start()}. */
    public Run server;

    public ServerProcess() throws IOException {
        dir = Files.createTempDirectory("smpo-server");
        Files.createDirectories(dir.resolve("conf"));
        Files.writeString(dir.resolve("conf/hosts"), "127.0.0.1 localhost " + hostName() + " srv1.license.example srv2.license.example license.example\n");
        // Nothing listens on this port, so connections to the root server address are refused.
        int closed = freePort();
        // The TcpSurgard receiver gets four ports from this one on. For example, 50000 gives
        // "50000-50003".
        int range = freePort();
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
        settings.put("receiver.UdpRoot.ports", "" + freePort());
        settings.put("receiver.GsmModem.ports", freePort() + "," + freePort());
        settings.put("receiver.DeltaGSMModem.ports", freePort() + "," + freePort());
        settings.put("receiver.TcpSurgard.ports", range + "-" + (range + 3));
        settings.put("receiver.TcpSurgard.decIdPort", "" + freePort());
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

    public void writeSettings() throws IOException {
        StringBuilder sb = new StringBuilder();
        // The LinkedHashMap keeps the order of insertion, so lines are written in the order they
        // were put.
        settings.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
        Files.writeString(dir.resolve("conf/smpo.properties"), sb.toString());
    }

    /** The command that starts the program from the test class path (the README's, with these options). */
    public List<String> command(String... args) {
        // The child uses the test JVM's class path and gets the hosts file of this folder.
        List<String> cmd = new ArrayList<>(List.of("java", "--add-opens", "java.base/java.nio.charset=ALL-UNNAMED",
                "-Djdk.net.hosts.file=" + dir.resolve("conf/hosts"), "-cp", System.getProperty("java.class.path"), "smpo.server.SmpoServer"));
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    /** Starts the program with these arguments in its working folder. */
    public Run launch(String... args) throws IOException {
        writeSettings();
        // stderr is merged into stdout, so output holds both. The working folder makes the conf/
        // paths resolve inside dir.
        return new Run(new ProcessBuilder(command(args)).directory(dir.toFile()).redirectErrorStream(true).start());
    }

    /** Runs the program to its end. */
    public Run run(String... args) throws Exception {
        Run r = launch(args);
        // A run may take up to 120 s. Calling waitFor again later returns the exit code after the
        // short pause.
        r.waitFor(120);
        return r;
    }

    /** A normal start, waiting until the flag file is written and the web server answers. */
    public void start() throws Exception {
        server = launch();
        long end = System.currentTimeMillis() + 120_000;
        // Polls every 200 ms. It fails early if the child has died, or after 120 s, with the
        // output so far.
        while (!(Files.exists(flag()) && answers())) {
            if (!server.process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("The server did not start:\n" + server.output);
            }
            Thread.sleep(200);
        }
    }

    private boolean answers() {
        try {
            // A refused connection or any other failure counts as not answering yet.
            return get("/query/version").statusCode() == 200;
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
        // Waits up to 60 s for the child to end, and returns its exit code.
        return server.waitFor(60);
    }

    public HttpResponse<String> get(String path, String... headers) throws Exception {
        return send("GET", httpPort, path, null, headers);
    }

    public HttpResponse<String> post(String path, String body, String... headers) throws Exception {
        return send("POST", httpPort, path, body, headers);
    }

    public HttpResponse<String> send(String method, int port, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).timeout(Duration.ofSeconds(30));
        // Headers come as name, value pairs. HttpRequest.Builder.headers rejects an empty array,
        // so it is skipped when there are none.
        if (headers.length > 0) {
            b.headers(headers);
        }
        // A null body is sent as no body, as GET and DELETE need.
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // The shared client's CookieManager sends the session cookie from an earlier login.
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Opens a websocket and sends each message; the answer to a message is all that comes until a
     * text holding its "id" (the first text, for a message without one), joined by new lines.
     */
    public static List<String> websocket(String url, String... messages) throws Exception {
        BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url), new WebSocket.Listener() {
            final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                // Fragments build up until the last one, so each queued string is one whole
                // message.
                text.append(data);
                if (last) {
                    texts.add(text.toString());
                    text.setLength(0);
                }
                // Asks for the next message; without this call the listener would receive nothing
                // more.
                w.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        List<String> ret = new ArrayList<>();
        try {
            for (String m : messages) {
                ws.sendText(m, true).get(10, TimeUnit.SECONDS);
                java.util.regex.Matcher id = java.util.regex.Pattern.compile("\"id\":\"[^\"]*\"").matcher(m);
                // With no id, end is "", which every text contains, so the first text alone is the
                // answer. With "id":"4", texts are collected until one holds "id":"4".
                String end = id.find() ? id.group() : "";
                StringBuilder answer = new StringBuilder();
                String t;
                // If no text comes within 20 s, the answer is whatever arrived, possibly empty.
                while ((t = texts.poll(20, TimeUnit.SECONDS)) != null) {
                    answer.append(answer.length() == 0 ? "" : "\n").append(t);
                    if (t.contains(end)) {
                        break;
                    }
                }
                ret.add(answer.toString());
            }
        } finally {
            // The socket is always aborted, even when a send or a wait fails.
            ws.abort();
        }
        return ret;
    }

    public Connection db() throws Exception {
        // Each call opens a new connection, and closing it is up to the caller.
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + dbName, "postgres", "postgres");
    }

    public void sql(String... statements) throws Exception {
        try (Connection c = db(); Statement st = c.createStatement()) {
            for (String s : statements) {
                // Statements run in the given order on one connection, with the driver's default
                // auto-commit.
                st.execute(s);
            }
        }
    }

    @Override
    public void close() throws Exception {
        if (server != null && server.process.isAlive()) {
            server.process.destroyForcibly();
            server.process.waitFor(30, TimeUnit.SECONDS);
        }
        // Connects to the postgres database, since the test database cannot be dropped while
        // connected to it. WITH (FORCE) ends the server's open connections.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres");
                Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + dbName + " WITH (FORCE)");
        }
        try (var files = Files.walk(dir)) {
            // The walk is sorted in reverse, so a folder's contents come before the folder itself
            // and each delete finds it empty.
            files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }
}
