/*
 * Exposes a small status site on the JDK's built-in HttpServer: a links page plus five diagnostic
 * endpoints, one of which lists the version files found in the given dist folder. The constructors
 * only store the folder and port, and nothing is bound until start creates the server, binds it,
 * registers every handler and starts it. getPort reports the port actually bound, or -1 while
 * start has not yet run.
 */
package updater.http_server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import updater.http_server.handlers.MainPageEventHandler;
import updater.http_server.handlers.UtilHttpHandlers;

public class UpdaterHttpServer {
    private HttpServer server;
    private File distFolder;
    private int port;
    private static final int DEFAULT_HTTP_PORT = 8828;
    

    public UpdaterHttpServer(File distFolder){
        this(distFolder, DEFAULT_HTTP_PORT);
    }

    public UpdaterHttpServer(File distFolder, int port){
        this.distFolder = distFolder;
        this.port = port;
    }
    
    public int getPort(){
        if(server != null){
            if(server.getAddress() != null){
                return server.getAddress().getPort();
            }
        }
        return -1;
    }
    
    public void	start() throws IOException{
        server = HttpServer.create();
        // A backlog of 0 lets the system choose its default queue length; a port of 0 would bind
        // an ephemeral port, which getPort then reports.
        server.bind(new InetSocketAddress(port), 0);
        // HttpServer picks the longest matching context prefix, so "/" also receives every path
        // not claimed by the contexts below.
        server.createContext("/", new MainPageEventHandler());
        server.createContext("/pid", new UtilHttpHandlers.PidHttpHandler());
        server.createContext("/dist_versions", new UtilHttpHandlers.DistVersionHandler(distFolder));
        server.createContext("/own_version", new UtilHttpHandlers.VersionHttpHandler());
        server.createContext("/memory_info", new UtilHttpHandlers.MemoryInfoHandler());
        server.createContext("/thread_info", new UtilHttpHandlers.ThreadInfoHandler());
        server.start();
    }
}
