/*
 * Builds and runs the main Jetty web server as one shared instance. init reads the enable flags
 * and thread limits from Settings, creates the Server with a QueuedThreadPool, and attaches the
 * HTTP and/or HTTPS connectors, request logging, static and servlet contexts, and a WebSocket
 * upgrade filter for "/arm". It also registers a UserStore of watcher tokens and a TokenManager as
 * server beans, which KrosBasicAuth looks up on each request. init must run first, because
 * initLoginService, start, stop and getServer all use the server and handler list it fills. stop
 * closes every open WebSocket session before Jetty itself is stopped.
 */
package smpo.server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kros.common.toolbox.HttpHelper;

import org.eclipse.jetty.http.pathmap.ServletPathSpec;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.Log;
import smpo.server.factory.NetFactory;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.factory.Settings;
import smpo.server.network.websocket.WebSocketFactory;
import smpo.server.primitives.Watcher;
import smpo.server.toolbox.TokenManager;
import smpo.server.web.ContextHelper;
import smpo.server.web.ServerConfigurationHelper;
import smpo.websocket.WebARMHandler;

/**
 * Класс http- сервера на основе Jetty.
 */
public class HttpServerJetty {

    /**
     * Created eagerly with the default constructor, so it exists before init. Every caller of
     * getInstance shares the same server, handler list and flags.
     */
    private final static HttpServerJetty INSTANCE = new HttpServerJetty();

    /**
     * Largest WebSocket text message in bytes, 1024 * 1024, applied to the socket context in
     * addSocketMessageSizeFilter.
     */
    private final static int MAX_MESSAGE_SIZE = 1048576;

    /**
     * Fixed pool of 12 threads handed out through getExecutor. Jetty's own request threads come
     * from the QueuedThreadPool built in init instead.
     */
    private final static Executor EXECUTOR = Executors.newFixedThreadPool(12);

    /**
     * Holds only the contexts passed to addHandler in init (drivers, webLK, webARM and root), and
     * it is this list that initLoginService hands to enableLoginService.
     */
    private final List<ServletContextHandler> handlers = new ArrayList<>();

    public static HttpServerJetty getInstance() {
        return INSTANCE;
    }

    public Executor getExecutor() {
        return EXECUTOR;
    }

    /**
     * Both stay -1 until init passes the enable check and stores its arguments.
     */
    private int httpPort = -1;
    private int httpsPort = -1;
    private Server server = null;

    /**
     * Changed only through setReadyForWork; neither init nor start touches it.
     */
    private boolean readyForWork = false;

    /**
     * Инициализация класса WEB-сервера
     *
     * @param httpPort  порт HTTP-сервера.
     * @param httpsPort порт HTTPS-сервера.
     * @return <b>true</b>, если сервер инициализирован.
     */
    public boolean init(int httpPort, int httpsPort) {

        // HTTP defaults to enabled and HTTPS to disabled. If both are off, init returns false
        // before creating a Server, so server stays null.
        boolean httpEnabled = Settings.getInstance().get("server.http.enable", true);
        boolean httpsEnabled = Settings.getInstance().get("server.https.enable", false);

        if (!httpEnabled && !httpsEnabled) {
            return false;
        }

        this.httpPort = httpPort;
        this.httpsPort = httpsPort;

        int maxThreads = Settings.getInstance().get("server.http.threads.amount.max", SettingsDefaults.HTTP_THREADS_AMOUNT_MAX);
        int minThreads = Settings.getInstance().get("server.http.threads.amount", SettingsDefaults.HTTP_THREADS_AMOUNT);

        // QueuedThreadPool takes the maximum first and the minimum second.
        server = new Server(new QueuedThreadPool(maxThreads, minThreads));
        // Publishes the server through NetFactory so other components can reach the same instance.
        NetFactory.getInstance().setHttpServer(server);

        List<ServerConnector> connectors = new ArrayList<>();

        // Добавляем HTTP-соединение
        ServerConfigurationHelper.createHttpConnector(server, httpPort).ifPresent(connector -> connectors.add(connector));

        // Добавляем HTTPS-соединение
        ServerConfigurationHelper.createHttpsConnector(server, httpsPort).ifPresent(connector -> connectors.add(connector));

        // Each helper returns an Optional, so the array holds only the connectors actually
        // created, from zero up to two.
        server.setConnectors(connectors.toArray(new Connector[connectors.size()]));

        boolean loggingEnabled = Settings.getInstance().get("server.http.logging.enable", true);

        if (loggingEnabled) {
            server.setRequestLog(ServerConfigurationHelper.createLog("jetty"));
        }

        // Static content contexts are wrapped in gzip handlers, so their responses can be
        // compressed.
        GzipHandler defaultStatic = ContextHelper.initDefaultContext();
        GzipHandler webLKStatic = ContextHelper.initLKContext();
        GzipHandler webARMStatic = ContextHelper.initWebArmContext();

        ServletContextHandler queryContext = ContextHelper.initQueryHandler();

        ServletContextHandler pingContext = ContextHelper.initPingHandler();
        ServletContextHandler uarmContext = ContextHelper.initUarmHandler();
        ServletContextHandler driversContext = ContextHelper.initDriverHandler();
        ServletContextHandler webLKContext = ContextHelper.initWebLkHandler();
        ServletContextHandler webARMContext = ContextHelper.initWebArmHandler();
        ServletContextHandler configuratorContext = ContextHelper.initConfiguratorHandler();
        ServletContextHandler rootContext = ContextHelper.initRootHandler();
        ServletContextHandler krosV1Context = ContextHelper.initKrosApiV1Handler();

        ServletContextHandler socketContext = ContextHelper.initSocketHandler();
        // These steps must come after the Server exists, because the two token methods add beans
        // to it and the filter must be set before start.
        addSocketMessageSizeFilter(socketContext);
        addUarmTokens();
        addTokenManager();

        ContextHandlerCollection contexts = new ContextHandlerCollection();

        // Only these four contexts go into the list used later by initLoginService.
        addHandler(driversContext);
        addHandler(webLKContext);
        addHandler(webARMContext);
        addHandler(rootContext);

        // Every static and servlet context is placed in one collection, which dispatches each
        // request by its context path.
        contexts.setHandlers(new Handler[]{
                defaultStatic,
                webLKStatic,
                webARMStatic,
                queryContext,
                pingContext,
                uarmContext,
                driversContext,
                webLKContext,
                webARMContext,
                configuratorContext,
                socketContext,
                rootContext,
                krosV1Context});

        server.setHandler(contexts);

        return true;
    }

    /**
     * Call after init; before it, the handler list is empty and server is null.
     */
    public void initLoginService() throws Exception {
        ServerConfigurationHelper.enableLoginService(server, handlers);
    }


    /**
     * Старт WEB-сервера.
     */
    public HttpServerJetty start() throws Exception {
        // Returns this so a call can be chained, for example init followed by start.
        server.start();
        Log.log("server", "server").info("Web server started");
        return this;
    }

    /**
     * Остановка WEB-сервера.
     */
    public void stop() throws Exception {

        // A failure to disconnect one session is logged and does not stop the remaining sessions
        // or the server shutdown.
        for (Session s : WebSocketFactory.getInstance()
                .getSessions()) {
            try {
                s.disconnect();
            } catch (Exception ex) {
                Log.log("websocket", "websocket").error(ex, ex);
            }
        }

        server.stop();
        Log.log("server", "server").info("Web server stopped");
    }


    /**
     * Проверка состояния WEB-сервера.
     *
     * @return (<b>true</b> - сервер запущен/ <b>false </b> - сервер остановлен)
     */
    public boolean isStarted() throws Exception {

        // Checks for a live server by sending itself a /ping request rather than asking Jetty for
        // its state. The port comes from Settings, not from the arguments given to init. HTTPS is
        // probed only when HTTP is disabled, and an IOException counts as not started.
        if (Settings.getInstance().get("server.http.enable", true)) {
            int port = Settings.getInstance().get("server.http.port", SettingsDefaults.HTTP_PORT);
            try {
                String result = HttpHelper.httpRequest("http://localhost:" + port + "/ping?op=" + 1 + "&key=12345", null, "UTF-8");
                // The check succeeds only if the reply contains the same key value that was sent
                // in the query string.
                return result.contains("\"key\":12345");
            } catch (IOException e) {
                return false;
            }
        } else if (Settings.getInstance().get("server.https.enable", false)) {
            int port = Settings.getInstance().get("server.https.port", SettingsDefaults.HTTPS_PORT);
            try {
                String result = HttpHelper.httpRequest("https://localhost:" + port + "/ping?op=" + 1 + "&key=12345", null, "UTF-8");
                return result.contains("\"key\":12345");
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }


    private void addSocketMessageSizeFilter(ServletContextHandler servletContextHandler) {

        try {

            // Installs the upgrade filter on the socket context. Sessions idle for 5000 ms are
            // timed out.
            WebSocketUpgradeFilter wsfilter = WebSocketUpgradeFilter.configureContext(servletContextHandler);

            wsfilter.getFactory().getPolicy().setIdleTimeout(5000);

            wsfilter.getFactory().getPolicy().setMaxTextMessageSize(MAX_MESSAGE_SIZE);

            WebSocketCreator webArmCreator = new WebArmSocketCreator();

            // Only the path "/arm" is upgraded, and each upgrade gets a fresh WebARMHandler from
            // WebArmSocketCreator.
            wsfilter.addMapping(new ServletPathSpec("/arm"), webArmCreator);


        } catch (Exception ex) {
            // Any failure is only logged, so init still finishes, just without the "/arm" mapping.
            Log.log("server", "filter").error(ex, ex);
        }

    }

    private void addHandler(ServletContextHandler handler) {
        handlers.add(handler);
    }

    /**
     * The same TokenManager is registered with NetFactory and as a server bean. KrosBasicAuth
     * retrieves it with getBean(TokenManager.class).
     */
    private void addTokenManager() {
        TokenManager tokenManager = new TokenManager();
        NetFactory.getInstance().addTokenManager(tokenManager);
        server.addBean(tokenManager);
    }


    /**
     * Fills a UserStore keyed by token. Each non-blank comma-separated entry in a watcher's
     * "eppsToken" parameter becomes a user named by the token, with the credential "watcherId.N"
     * and role "user". KrosBasicAuth looks up a raw Authorization header value in this store.
     */
    private void addUarmTokens() {

        UserStore store = new UserStore();


        try {
            // The counter is shared across all watchers. For example, watcher 7 with "a,b" and
            // then watcher 9 with "c" give 7.1, 7.2 and 9.3.
            int counter = 0;
            for (IWatcher w : Watcher.list()) {

                try {


                    // A watcher without this parameter throws ParameterNotFoundException, which is
                    // caught below so that watcher is skipped.
                    String token = (String) w.getParam("eppsToken");


                    if (!token.trim().isEmpty()) {
                        for (String t : token.split(",")) {
                            if (!t.trim().isEmpty()) {

                                String userLogin = w.getId() + "." + (++counter);
                                // The entry is not trimmed, so "a, b" stores " b" with its leading
                                // space.
                                String userToken = t;

                                store.addUser(userToken, Credential.getCredential(userLogin),
                                        new String[]{"user"});
                            }
                        }
                    }
                } catch (ParameterNotFoundException e) {
                }

            }
        } catch (SQLException ex) {
            Log.log("server", "uarm tokens").error(ex, ex);
        }

        // The store is added even after an SQLException, holding whatever was collected before the
        // failure.
        server.addBean(store);

    }

    public List<ServletContextHandler> getHandlers() {
        return handlers;
    }

    public Server getServer() {
        return server;
    }


    public boolean isReadyForWork() {
        return readyForWork;
    }

    public void setReadyForWork(boolean readyForWork) {
        this.readyForWork = readyForWork;
    }

    /**
     * Used by the "/arm" mapping so that each WebSocket connection gets its own handler instance.
     */
    private class WebArmSocketCreator implements WebSocketCreator {

        @Override
        public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
            return new WebARMHandler();
        }


    }
}
