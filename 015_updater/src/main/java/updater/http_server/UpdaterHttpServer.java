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
    private static final int DEFAULT_HTTP_PORT = 8828;
    

    public UpdaterHttpServer(File distFolder){
        this.distFolder = distFolder;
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
        server.bind(new InetSocketAddress(DEFAULT_HTTP_PORT), 0);
        server.createContext("/", new MainPageEventHandler());
        server.createContext("/pid", new UtilHttpHandlers.PidHttpHandler());
        server.createContext("/dist_versions", new UtilHttpHandlers.DistVersionHandler(distFolder));
        server.createContext("/own_version", new UtilHttpHandlers.VersionHttpHandler());
        server.start();
    }
}
