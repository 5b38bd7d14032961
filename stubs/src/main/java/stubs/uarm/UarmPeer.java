// Stands in for the remote Uarm REST service that the server's TRUarm transmitter pushes to:
// POST /configuration (the service waits for it: before it every other call gets
// {"error":"Waiting for configuration"}), GET /objects (the stored objects as a JSON array),
// GET/POST/PATCH/DELETE /objects[/NUMBER] (objects kept by their "number"; a PATCH or DELETE of an
// unknown number gets {"error":"Object not found"}), POST /message (events, kept in order). With a
// token, requests whose Authorization header differs get 401.
// Console: java -cp stubs/target/classes stubs.uarm.UarmPeer PORT [TOKEN]   (prints each request)
package stubs.uarm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UarmPeer implements AutoCloseable {

    // the object's own number is its first "number" (trusted persons carry numbers too, later)
    private static final Pattern NUMBER = Pattern.compile("\"number\"\\s*:\\s*\"?([^\",}]*)\"?");

    private final HttpServer server;
    private final String token;
    private volatile String configuration = null;
    private final Map<String, String> objects = new ConcurrentHashMap<>();
    private final Map<String, List<String>> patches = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean print = false;

    public UarmPeer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getConfiguration() {
        return configuration;
    }

    /** Stored objects by number (the body of their last POST). */
    public Map<String, String> getObjects() {
        return objects;
    }

    /** PATCH bodies by object number, in order. */
    public Map<String, List<String>> getPatches() {
        return patches;
    }

    /** Bodies of POST /message, in order. */
    public List<String> getMessages() {
        return messages;
    }

    /** "METHOD PATH" of every request, in order. */
    public List<String> getRequests() {
        return requests;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + path);
        if (print) {
            System.out.println(method + " " + path + (body.isEmpty() ? "" : " " + body));
        }
        if (token != null && !token.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, "{\"error\":\"Unauthorized\"}");
            return;
        }
        if (path.endsWith("/configuration") && "POST".equals(method)) {
            configuration = body;
            reply(ex, 200, "{\"result\":\"ok\"}");
            return;
        }
        if (configuration == null) {
            reply(ex, 503, "{\"error\":\"Waiting for configuration\"}");
            return;
        }
        int o = path.indexOf("/objects");
        if (o >= 0) {
            String number = path.length() > o + 9 ? path.substring(o + 9) : "";
            objects(ex, method, number, body);
        } else if (path.endsWith("/message") && "POST".equals(method)) {
            messages.add(body);
            reply(ex, 200, "{\"result\":\"ok\"}");
        } else {
            reply(ex, 404, "{\"error\":\"Not found\"}");
        }
    }

    private void objects(HttpExchange ex, String method, String number, String body) throws IOException {
        switch (method) {
            case "GET":
                if (number.isEmpty()) {
                    reply(ex, 200, "[" + String.join(",", objects.values()) + "]");
                } else if (objects.containsKey(number)) {
                    reply(ex, 200, objects.get(number));
                } else {
                    reply(ex, 404, "{\"error\":\"Object not found\"}");
                }
                return;
            case "POST":
                Matcher m = NUMBER.matcher(body);
                if (!m.find() || m.group(1).isEmpty()) {
                    reply(ex, 400, "{\"error\":\"number required\"}");
                    return;
                }
                objects.put(m.group(1), body);
                reply(ex, 200, "{\"result\":\"ok\"}");
                return;
            case "PATCH":
                if (!objects.containsKey(number)) {
                    reply(ex, 404, "{\"error\":\"Object not found\"}");
                    return;
                }
                patches.computeIfAbsent(number, k -> new CopyOnWriteArrayList<>()).add(body);
                reply(ex, 200, "{\"result\":\"ok\"}");
                return;
            case "DELETE":
                if (objects.remove(number) != null) {
                    patches.remove(number);
                    reply(ex, 200, "{\"result\":\"ok\"}");
                } else {
                    reply(ex, 404, "{\"error\":\"Object not found\"}");
                }
                return;
            default:
                reply(ex, 405, "{\"error\":\"Method not allowed\"}");
        }
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: UarmPeer PORT [TOKEN]");
            System.exit(2);
        }
        UarmPeer p = new UarmPeer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        p.print = true;
        System.out.println("listening on http://127.0.0.1:" + p.getPort());
        Thread.currentThread().join();
    }
}
