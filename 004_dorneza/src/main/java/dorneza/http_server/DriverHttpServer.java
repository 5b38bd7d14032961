/*
 * Builds and runs the driver's embedded HTTP server on the JDK com.sun.net.httpserver API. start
 * creates an unbound server and tries up to five consecutive ports beginning at 8818. It then
 * registers one handler per path and starts serving. Each registered context is also kept in a
 * synchronized list, which is handed to the /all handler so it can list every path. getPort and
 * stop read the server field, so they depend on start having run; getPort answers -1 before that.
 */
package dorneza.http_server;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dorneza.channel.channel_controller.ChannelController;
import dorneza.http_server.handlers.ChannelsStateHandler;
import dorneza.http_server.handlers.ConnectionListHandler;
import dorneza.http_server.handlers.DebugCommandHandler;
import dorneza.http_server.handlers.DiagnosticHandler;
import dorneza.http_server.handlers.FavIconHandler;
import dorneza.http_server.handlers.MainPageEventHandler;
import dorneza.http_server.handlers.ProcessedEventsHandler;
import dorneza.http_server.handlers.SMSStorageHandler;
import dorneza.http_server.handlers.ScheduledTaskHandler;
import dorneza.http_server.handlers.SendCommandHandler;
import dorneza.http_server.handlers.SupportedCommandsHandler;
import dorneza.http_server.handlers.TerminalHandler;
import dorneza.http_server.handlers.ThreadInfoHandler;
import dorneza.http_server.handlers.TranslatedCommandsHandler;
import dorneza.http_server.handlers.UnsavedLogHandler;
import dorneza.http_server.handlers.UtilHttpHandlers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DriverHttpServer {

    private HttpServer server;
    private static final int DEFAULT_HTTP_PORT = 8818;
    /**
     * Advanced by one after each failed bind in start, so afterwards it holds the port actually
     * bound: with 8818 and 8819 busy it ends at 8820.
     */
    private int currentHttpPort = DEFAULT_HTTP_PORT;
    /**
     * Filled by addContext in registration order and passed by reference to DebugCommandHandler.
     * That handler reads it on the request threads BaseHttpHandler starts, hence the synchronized
     * wrapper.
     */
    List<HttpContext> allAddedContexts = Collections.synchronizedList(new ArrayList<>());

    /**
     * возвращает порт,на котором работает http сервер, если сервер не запущен или текущий порт не определен, то возвращает -1
     *
     * @return порт, на котором работает http сервер
     */
    public int getPort() {
        // Covers both a server that was never created and one that exists but reports no address;
        // both map to -1.
        if (server == null || server.getAddress() == null) return -1;
        return server.getAddress().getPort();
    }

    /**
     * Registers the handler and records the context for the /all listing. Only non-null contexts
     * are recorded.
     */
    private void addContext(String path, HttpHandler handler) {
        HttpContext context = server.createContext(path, handler);
        if (context != null) allAddedContexts.add(context);
    }

    /**
     * Backlog 0 leaves the queue length to the system default. Any IOException, such as a port
     * already in use, becomes false so start can move on to the next port.
     */
    private boolean tryBind(int port) {
        try {
            server.bind(new InetSocketAddress(port), 0);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public void start() throws IOException {
        // create() without an address yields an unbound server, which is what lets the loop below
        // retry bind on other ports.
        server = HttpServer.create();
        boolean success = false;
        // Five attempts cover currentHttpPort to currentHttpPort+4, i.e. 8818 to 8822 on a first
        // start. The port is advanced only after a failure, so a success leaves the field on the
        // bound port.
        for (int i = 0; i < 5; i++) {
            success = tryBind(currentHttpPort);
            if (success) break;
            currentHttpPort++;
        }
        if (!success) throw new IOException("Unable to bind HTTP server to any port starting from " + DEFAULT_HTTP_PORT);
        // Contexts are created before server.start(); this order is also the order in which the
        // /all page lists them.
        addContext("/", new MainPageEventHandler());
        addContext("/state", new ChannelsStateHandler(ChannelController.getInstance()));
        addContext("/pid", new UtilHttpHandlers.PidHttpHandler());
        addContext("/config", new UtilHttpHandlers.ConfigHttpHandler());
        addContext("/events", new ProcessedEventsHandler());
        addContext("/version", new UtilHttpHandlers.VersionHttpHandler());
        addContext("/memory", new UtilHttpHandlers.MemoryInfoHandler());
        addContext("/threads", new ThreadInfoHandler());
        addContext("/commands", new TranslatedCommandsHandler());
        addContext("/selftest", new DiagnosticHandler());
        addContext("/storage", new SMSStorageHandler());
        addContext("/send", new SendCommandHandler());
        addContext("/terminal", new TerminalHandler());
        addContext("/stop", new UtilHttpHandlers.StopServerHandler());
        addContext("/favicon.ico", new FavIconHandler());


        addContext("/unsaved", new UnsavedLogHandler());
        addContext("/task", new ScheduledTaskHandler());
        addContext("/supported", new SupportedCommandsHandler());
        addContext("/connections", new ConnectionListHandler());
        // Receives the live list rather than a snapshot, so the page also shows this /all context,
        // which is added right after the handler is built.
        addContext("/all", new DebugCommandHandler(allAddedContexts));
        server.start();
    }

    public void stop() {
        // Delay 0 stops at once without waiting for exchanges in progress; it needs the server
        // created by start.
        server.stop(0);
    }
}
