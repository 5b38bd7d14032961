/*
 * Builds, starts and stops one shared embedded Jetty server configured from Settings. init must
 * run and return true before start or stop, because init is what creates the server. It wires a
 * thread pool, HTTP and HTTPS connectors when their helpers provide them, an optional request log,
 * a static gzip handler plus driver, web and socket contexts, the token manager bean and the login
 * service. stop first disconnects open websocket sessions and then stops the server.
 */
package smpo.server;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.api.Session;

import smpo.common.toolbox.Log;
import smpo.server.factory.NetFactory;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.factory.Settings;
import smpo.server.network.websocket.WebSocketFactory;
import smpo.server.web.ContextHelper;
import smpo.server.web.ServerConfigurationHelper;

public class AppsWebServer {
    /**
     * Created eagerly; every caller shares this instance and its server.
     */
    private static final AppsWebServer INSTANCE = new AppsWebServer();

    private final List<ServletContextHandler> handlers = new ArrayList<>();

    /**
     * Stays -1 until init gets past its enable checks.
     */
    private int httpPort = -1;

    private int httpsPort = -1;

    private Server server = null;

    private boolean readyForWork = false;

    public static AppsWebServer getInstance() {
        return INSTANCE;
    }

    /**
     * Returns false and builds nothing when server.apps.webserver.enable is off (default false),
     * or when both server.http.enable (default true) and server.https.enable (default false) are
     * off. With default settings it therefore returns false.
     */
    public boolean init(int httpport, int httpsport) throws Exception {
        if (!Settings.getInstance().get("server.apps.webserver.enable", false)
                || !(Settings.getInstance().get("server.http.enable", true)
                || Settings.getInstance().get("server.https.enable", false))) {
            return false;
        }

        httpPort = httpport;
        httpsPort = httpsport;

        int maxThreads = Settings.getInstance().get("server.http.threads.amount.max", SettingsDefaults.HTTP_THREADS_AMOUNT_MAX);
        int minThreads = Settings.getInstance().get("server.http.threads.amount", SettingsDefaults.HTTP_THREADS_AMOUNT);
        // QueuedThreadPool takes the maximum thread count first, then the minimum.
        server = new Server(new QueuedThreadPool(maxThreads, minThreads));
        NetFactory.getInstance().setHttpServer(server);

        List<ServerConnector> connectors = new ArrayList<ServerConnector>();

        // Each helper yields an Optional, and an empty one adds no connector, so the server can
        // end up with two, one or no connectors.
        ServerConfigurationHelper.createHttpConnector(server, httpPort).ifPresent(t -> connectors.add(t));
        ServerConfigurationHelper.createHttpsConnector(server, httpsPort).ifPresent(t -> connectors.add(t));

        server.setConnectors(connectors.toArray(new Connector[connectors.size()]));

        if (Settings.getInstance().get("server.apps.logging.enable", true)) {
            server.setRequestLog(ServerConfigurationHelper.createLog("apps"));
        }

        GzipHandler webLKStatic = ContextHelper.initLKContext();

        ServletContextHandler driversContext = ContextHelper.initDriverHandler();
        ServletContextHandler webLkContext = ContextHelper.initWebLkHandler();
        ServletContextHandler socketContext = ContextHelper.initSocketHandler();

        addTokenManager();
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        // Only the drivers and web contexts go into the handlers list passed to
        // enableLoginService; the static and socket handlers stay out of it.
        addHandler(driversContext);
        addHandler(webLkContext);
        contexts.setHandlers(new Handler[]{webLKStatic, driversContext, webLkContext, socketContext});
        server.setHandler(contexts);

        ServerConfigurationHelper.enableLoginService(server, handlers);
        return true;
    }

    private void addHandler(ServletContextHandler context) {
        handlers.add(context);
    }

    private void addTokenManager() {
        server.addBean(NetFactory.getInstance().getTokenManager());
    }

    /**
     * Throws NullPointerException if init was never called or returned false, since server is
     * still null. Returns this so calls can be chained.
     */
    public AppsWebServer start() throws Exception {
        server.start();
        Log.log("server", "server").info("Apps server started");
        return this;
    }

    public void stop() throws Exception {
        // A failed disconnect is logged and skipped, so the remaining sessions are still
        // disconnected and server.stop still runs.
        for (Session s : WebSocketFactory.getInstance().getSessions()) {
            try {
                s.disconnect();
            } catch (Exception e) {
                Log.log("websocket", "websocket").error(e, e);
            }
        }
        server.stop();
        Log.log("server", "server").info("Apps server stopped");
    }

    public List<ServletContextHandler> getHandlers() {
        return handlers;
    }

    public Server getServer() {
        return server;
    }

    /**
     * Changes only through setReadyForWork; init and start never set it.
     */
    public boolean isReadyForWork() {
        return readyForWork;
    }

    public void setReadyForWork(boolean readyForWork) {
        this.readyForWork = readyForWork;
    }
}
