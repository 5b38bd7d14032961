/*
 * Builds the Jetty handlers the server is assembled from: three static-content contexts and a set
 * of servlet contexts, one per URL prefix. Each static context serves one classpath directory
 * through a ResourceHandler with a one-day cache header, and is wrapped in a GzipHandler. Each
 * servlet context is created with session support and maps one or more servlet instances under its
 * context path. Every call builds new handler and servlet objects, so the caller decides which
 * contexts go into the server and in what order.
 */
package smpo.server.web;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import smpo.server.HttpServerJetty;
import smpo.servlets.ConfiguratorServlet;
import smpo.servlets.HandlerHost;
import smpo.servlets.HandlerHttpDrivers;
import smpo.servlets.HandlerNewOrder;
import smpo.servlets.HandlerUser;
import smpo.servlets.HandlerUsers;
import smpo.servlets.HandlerVersion;
import smpo.servlets.ServletKrosV1;
import smpo.servlets.ServletLogin;
import smpo.servlets.ServletOldServer;
import smpo.servlets.ServletPing;
import smpo.servlets.ServletRoot;
import smpo.servlets.ServletWebSocket;
import smpo.servlets.UarmHandlerServlet;

/**
 * Сборка джетти хэндлеров
 */
public class ContextHelper {

    /**
     * Serves the classpath directory "html" at the root path "/", compressed through the returned
     * GzipHandler.
     */
    public static GzipHandler initDefaultContext() {
        ResourceHandler resHandler = new ResourceHandler();
        // 86400 seconds is 24 * 3600, so clients and proxies may reuse a static file for one day
        // without asking again.
        resHandler.setCacheControl("public, max-age=86400");

        ContextHandler context = new ContextHandler();
        context.setContextPath("/");
        // ClassLoader.getResource returns null when the directory is not on the classpath, so a
        // missing "html" folder makes toExternalForm throw here and this method fails.
        context.setResourceBase(HttpServerJetty.class.getClassLoader().getResource("html").toExternalForm());
        context.setHandler(resHandler);

        // The gzip handler is the outermost wrapper, so the caller must register the returned
        // GzipHandler; registering the inner context instead would serve files without
        // compression.
        GzipHandler gzipHandler = new GzipHandler();
        gzipHandler.setHandler(context);

        return gzipHandler;
    }
    

    /**
     * Same construction as initDefaultContext, but serves the classpath directory "htmlLK" under
     * "/weblk".
     */
    public static GzipHandler initLKContext() {
        ResourceHandler resHandler = new ResourceHandler();
        resHandler.setCacheControl("public, max-age=86400");

        ContextHandler context = new ContextHandler();
        context.setContextPath("/weblk");
        context.setResourceBase(HttpServerJetty.class.getClassLoader().getResource("htmlLK").toExternalForm());
        context.setHandler(resHandler);

        GzipHandler gzipHandler = new GzipHandler();
        gzipHandler.setHandler(context);

        return gzipHandler;
    }


    /**
     * Same construction as initDefaultContext, but serves the classpath directory "htmlARM" under
     * "/webarm".
     */
    public static GzipHandler initWebArmContext() {
        ResourceHandler resHandler = new ResourceHandler();
        resHandler.setCacheControl("public, max-age=86400");

        ContextHandler context = new ContextHandler();
        context.setContextPath("/webarm");
        context.setResourceBase(HttpServerJetty.class.getClassLoader().getResource("htmlARM").toExternalForm());
        context.setHandler(resHandler);

        GzipHandler gzipHandler = new GzipHandler();
        gzipHandler.setHandler(context);

        return gzipHandler;
    }

    public static ServletContextHandler initQueryHandler() {
        // SESSIONS turns on HttpSession support for the servlets in this context.
        ServletContextHandler smsQuery = new ServletContextHandler(ServletContextHandler.SESSIONS);
        smsQuery.setContextPath("/query");

        smsQuery.addServlet(new ServletHolder(new ServletLogin()), "/login");
        smsQuery.addServlet(new ServletHolder(new HandlerVersion()), "/version");
        smsQuery.addServlet(new ServletHolder(new HandlerNewOrder()), "/neworder");
        smsQuery.addServlet(new ServletHolder(new HandlerUser()), "/user");
        smsQuery.addServlet(new ServletHolder(new HandlerUsers()), "/users");
        smsQuery.addServlet(new ServletHolder(new HandlerHost()), "/host");

        // Catch-all for this context: any /query path not matched exactly above, for example
        // /query/other, goes to ServletOldServer.
        smsQuery.addServlet(new ServletHolder(new ServletOldServer()), "/*");

        return smsQuery;
    }

    public static ServletContextHandler initPingHandler() {
        ServletContextHandler ping = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ping.setContextPath("/ping");
        ping.addServlet(new ServletHolder(new ServletPing()), "/*");

        return ping;
    }

    public static ServletContextHandler initUarmHandler() {
        ServletContextHandler contextUarm = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextUarm.setContextPath("/uarm");
        contextUarm.addServlet(new ServletHolder(new UarmHandlerServlet()), "/*");

        return contextUarm;
    }

    public static ServletContextHandler initDriverHandler() {
        ServletContextHandler contextDriver = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextDriver.setContextPath("/driver");
        contextDriver.addServlet(new ServletHolder(new HandlerHttpDrivers()), "/*");

        return contextDriver;
    }
    /**
     * Uses the same servlet as initDriverHandler; HandlerHttpDrivers chooses a receiver by
     * searching the request URI for a receiver name, so the context path does not change which
     * receiver answers.
     */
    public static ServletContextHandler initWebLkHandler() {
        ServletContextHandler contextDriver = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextDriver.setContextPath("/weblk");
        contextDriver.addServlet(new ServletHolder(new HandlerHttpDrivers()), "/*");

        return contextDriver;
    }

    public static ServletContextHandler initWebArmHandler() {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/webarm");
        context.addServlet(new ServletHolder(new HandlerHttpDrivers()), "/*");

        return context;
    }

    public static ServletContextHandler initConfiguratorHandler() {
        ServletContextHandler tuning = new ServletContextHandler(ServletContextHandler.SESSIONS);
        tuning.setContextPath("/tuning");
        tuning.addServlet(new ServletHolder(new ConfiguratorServlet()), "/*");

        return tuning;
    }

    public static ServletContextHandler initRootHandler() {
        ServletContextHandler rootServ = new ServletContextHandler(ServletContextHandler.SESSIONS);
        rootServ.setContextPath("/root");
        rootServ.addServlet(new ServletHolder(new ServletRoot()), "/*");

        return rootServ;
    }

    public static ServletContextHandler initKrosApiV1Handler() {
        ServletContextHandler krosApi = new ServletContextHandler(ServletContextHandler.SESSIONS);
        krosApi.setContextPath("/kros");
        // Only paths under /kros/api/v1/ reach ServletKrosV1; any other path under /kros matches
        // no servlet in this context.
        krosApi.addServlet(new ServletHolder(new ServletKrosV1()), "/api/v1/*");

        return krosApi;
    }

    public static ServletContextHandler initSocketHandler() {
        ServletContextHandler contextsocket = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextsocket.setContextPath("/*");  // websocket
        contextsocket.addServlet(new ServletHolder(new ServletWebSocket()), "/*");

        return contextsocket;
    }
}
