/*
 * A separate small Jetty server that serves files from the configured firmware directory under
 * "/firmware" on its own HTTP port. It is one shared instance: init builds the server, and start
 * and stop control it, so init must come first.
 */
package smpo.server;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;

import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;

public class ResourceServer {

    private static final ResourceServer instance = new ResourceServer();

    public static ResourceServer getInstance() {
        return instance;
    }

    private Server server = null;

    public Server getServer() {
        return server;
    }

    /**
     * Each call replaces any earlier Server with a new one that has a single plain HTTP connector.
     */
    public ResourceServer init(int httpPort) {

        server = new Server();
        ServerConnector connector = new ServerConnector(server);

        connector.setPort(httpPort);
        server.addConnector(connector);

        // The ResourceHandler serves files from the surrounding context's resource base, so
        // "/firmware/x" maps to "x" inside the configured directory.
        ResourceHandler firmware = new ResourceHandler();
        ContextHandler firm = new ContextHandler();
        
        firm.setContextPath("/firmware");	
        firm.setResourceBase(Settings.getInstance().get("server.firmware.local.path", SettingsDefaults.SERVER_FIRMWARE_LOCAL_PATH));
        firm.setHandler(firmware);

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.setHandlers(new Handler[]{firm});

        server.setHandler(contexts);

        return this;
    }

    public ResourceServer start() throws Exception {
        server.start();
        return this;
    }

    public void stop() throws Exception {
        server.stop();
    }


}
