/*
 * Creates the connectors, request log and authentication setup for a Jetty Server from values in
 * Settings. HTTP and HTTPS connectors each come back as an Optional that is empty when their
 * setting turns them off, and HTTPS is also dropped when the keystore cannot be loaded.
 * enableLoginService fills one HashLoginService from NetFactory, registers and starts it on the
 * server, then gives every listed servlet context its own security handler that requires login on
 * all paths. The handlers passed to it are stopped and restarted, so it is meant to run after they
 * have been started.
 */
package smpo.server.web;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import smpo.common.toolbox.Log;
import smpo.server.KrosBasicAuth;
import smpo.server.factory.NetFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;

public class ServerConfigurationHelper {

    public static Optional<ServerConnector> createHttpsConnector(Server server, int port) {
        // HTTPS is off by default; when it is enabled, validateSslContext first proves the
        // keystore opens, so a bad keystore leaves only the HTTP connector instead of a connector
        // that fails at startup.
        if (Settings.getInstance().get("server.https.enable", false) && validateSslContext()) {
            SslContextFactory context = new SslContextFactory();

            // These three settings must match the ones read in validateSslContext, or the check
            // proves a different keystore than the one that is used.
            context.setKeyStorePath(Settings.getInstance().get("server.key.store", SettingsDefaults.KEYSTORE));
            context.setKeyStorePassword(Settings.getInstance().get("server.key.password", "password"));
            context.setKeyManagerPassword(Settings.getInstance().get("server.key.key.password", "password"));

            HttpConfiguration https = new HttpConfiguration();
            // SecureRequestCustomizer marks requests arriving here as secure, so
            // request.isSecure() and the scheme report https.
            https.addCustomizer(new SecureRequestCustomizer());
            // Connection factories form a chain: TLS is handled first, and its next protocol
            // "http/1.1" must match the protocol of the HttpConnectionFactory that follows.
            ServerConnector sslConnector = new ServerConnector(server,
                    new ConnectionFactory[]{new SslConnectionFactory(context, "http/1.1"),
                    new HttpConnectionFactory(https)});
            sslConnector.setPort(port);
            return Optional.of(sslConnector);
        }
        return Optional.empty();
    }

    public static Optional<ServerConnector> createHttpConnector(Server server, int port) {
        // HTTP is on by default; setting server.http.enable to false returns an empty Optional.
        if (Settings.getInstance().get("server.http.enable", true)) {
            ServerConnector httpConnector = new ServerConnector(server);
            httpConnector.setPort(port);
            return Optional.of(httpConnector);
        }
        return Optional.empty();
    }

    public static NCSARequestLog createLog(String name) {
        // For name "main" the file is <log path>/jetty/main-yyyy_mm_dd.request.log; NCSARequestLog
        // replaces yyyy_mm_dd with the current date, which gives one file per day.
        NCSARequestLog requestLog = new NCSARequestLog(
                Settings.getInstance().get("server.debug.log.path", SettingsDefaults.SERVER_DEBUG_LOGS_PATH) + File.separatorChar + "jetty" + File.separatorChar + name + "-yyyy_mm_dd.request.log");
        requestLog.setAppend(true);
        requestLog.setExtended(false);
        requestLog.setLogTimeZone("GMT");
        requestLog.setLogLatency(true);

        int retainDays = Settings.getInstance().get("server.http.retain.days", SettingsDefaults.HTTP_RETAIN_DAYS);
        // A retention of zero or less would be rejected as meaningless, so it is raised to 1; for
        // example 0 keeps one day of files.
        requestLog.setRetainDays(retainDays > 0 ? retainDays : 1);
        return requestLog;
    }

    /**
     * The login service must be added to the server and started before it is attached, because
     * each handler is restarted with it right away.
     */
    public static void enableLoginService(Server server, List<ServletContextHandler> handlers) throws Exception {
        HashLoginService loginService = getLoginService();
        server.addBean(loginService);
        loginService.start();
        handlers.forEach(handler -> {
            try {
                // The context is stopped before its security handler is replaced and started again
                // afterwards; a failure for one handler is logged and the loop goes on with the
                // rest.
                handler.stop();
                ConstraintSecurityHandler securityHandler = getSecurityHandler();
                securityHandler.setLoginService(loginService);
                handler.setSecurityHandler(securityHandler);
                handler.start();
            } catch (Exception ex) {
                Log.log("server", "loginService").error(ex, ex);
            }
        });

    }

    /**
     * Builds a new handler for each context, since one security handler cannot be shared; all of
     * them use the same login service.
     */
    private static ConstraintSecurityHandler getSecurityHandler() {
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();

        Constraint constraint = new Constraint();
        constraint.setName("auth");
        constraint.setAuthenticate(true);
        // Any authenticated user with one of these three roles may access the paths; a user who
        // has none of them is refused.
        constraint.setRoles(new String[]{"user", "admin", "root"});

        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/*");
        mapping.setConstraint(constraint);

        security.setConstraintMappings(Collections.singletonList(mapping));
        security.setAuthenticator(new KrosBasicAuth());
        return security;
    }

    /**
     * The user store holds the responsibles and the root password added by NetFactory, and it is
     * filled once, when enableLoginService runs.
     */
    private static HashLoginService getLoginService() {
        UserStore userstore = new UserStore();
        NetFactory.getInstance().addResponsibles(userstore);
        NetFactory.getInstance().addRootPassword(userstore);
        HashLoginService loginService = new HashLoginService("MyRealm");
        loginService.setUserStore(userstore);
        return loginService;
    }

    /**
     * Starting and stopping a throwaway SslContextFactory loads the keystore and key with the
     * configured passwords; any exception is logged and gives false.
     */
    private static boolean validateSslContext() {
        SslContextFactory context = new SslContextFactory();
        context.setKeyStorePath(Settings.getInstance().get("server.key.store", SettingsDefaults.KEYSTORE));
        context.setKeyStorePassword(Settings.getInstance().get("server.key.password", "password"));
        context.setKeyManagerPassword(Settings.getInstance().get("server.key.key.password", "password"));

        try {
            context.start();
            context.stop();
            Log.log("server", "ssl").info("SSL validation done");
            return true;
        } catch (Exception ex) {
            Log.log("server", "ssl").error(ex, ex);
        }
        return false;
    }
}
