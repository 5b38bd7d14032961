/*
 * Groups small handlers that each answer one diagnostic request about the running JVM or the dist
 * folder. Formats differ by handler: the process name is plain text, the server version is HTML,
 * the dist list uses the createResponse envelope, and memory and thread replies are bare JSON
 * objects. Only DistVersionHandler holds state, the folder handed over by the server, which it
 * rescans on every request.
 */
package updater.http_server.handlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import updater.ArmUpdaterServer;
import updater.VersionFile;
import updater.VersionsFileScanner;

public class UtilHttpHandlers {
    /**
     * The runtime name is returned whole; on common JVMs it has the form pid@hostname.
     */
    private static String getPID() throws Exception {
        return ManagementFactory.getRuntimeMXBean().getName();
    }
    
    public static class PidHttpHandler extends BaseHttpHandler{
        @Override
        public void handle(HttpExchange httpExchange) throws IOException {	
            // If reading the name fails, the trace is printed and an empty body is still sent with
            // status 200.
            String pid = "";
            try {
                pid = getPID();
            } catch (Exception e) {
                e.printStackTrace();
            }

            writeAnswer(httpExchange, pid);
        }
    }
    
    public static class VersionHttpHandler extends BaseHttpHandler{
        @Override
        public void handle(HttpExchange httpExchange) throws IOException {	
            writeAnswer(httpExchange, wrapPlainTextToHtml(ArmUpdaterServer.getVersion()));
        }
    }
    
    public static class DistVersionHandler extends BaseHttpHandler{
        File distFolder;
        public DistVersionHandler(File distFolder){
            this.distFolder = distFolder;
        }
        
        @Override
        public void handle(HttpExchange httpExchange) throws IOException {	
            // The folder is scanned afresh per request and each VersionFile is rendered by its
            // toString, so the reply's text is only as detailed as that method.
            VersionFile[] files = VersionsFileScanner.get_all_version_files(distFolder);
            String[] infoFilesInfo = Stream.of(files).map(file -> {
               return file.toString(); 
            }).toArray(String[]::new);
            writeAnswer(httpExchange, createResponse(infoFilesInfo));
        }
    }
    
    public static class MemoryInfoHandler extends BaseHttpHandler{
        /**
         * Thresholds are strictly greater-than, so exactly 1024 prints "1024 b", 1536 prints "1.5
         * Kb" and 1048576 prints "1024.0 Kb"; values are float quotients, not rounded.
         */
        public static String calcMemoryInfo(long memoryBytes){
            long oneKb = 1024;
            long oneMb = oneKb * oneKb;
            long oneGB = oneMb * oneKb;
            
            if(memoryBytes > oneGB){
                return  ((float) memoryBytes / oneGB) +  " Gb";
            }
            if(memoryBytes > oneMb){
                return  ((float) memoryBytes / oneMb) +  " Mb";
            }
            if(memoryBytes > oneKb){
                return  ((float) memoryBytes / oneKb) + " Kb";
            }
            return memoryBytes + " b";
        }
        
        private String getMemoryInfo(){
            // Free and total describe the heap as currently allocated, while max is the ceiling
            // the heap may grow to.
            long freeMemory = Runtime.getRuntime().freeMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
            long maxMemory = Runtime.getRuntime().maxMemory();
            
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("maxHeap", calcMemoryInfo(maxMemory));
            jsonObject.addProperty("totalHeap", calcMemoryInfo(totalMemory));
            jsonObject.addProperty("freeHeap", calcMemoryInfo(freeMemory));
            
            return jsonObject.toString();
        }

        @Override
        public void handle(HttpExchange httpExchange) throws IOException {
            writeAnswer(httpExchange, getMemoryInfo());
        }
    
    }
    
    public static class ThreadInfoHandler extends BaseHttpHandler{
        private Thread[] getThreads(){
            // getAllStackTraces takes a snapshot of every live thread, so threads that start or
            // end afterwards are not reflected.
            Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
            return threadSet.toArray(new Thread[threadSet.size()]);
        }
        
        private JsonObject getThreadJson(Thread thread){
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", thread.getId());
            jsonObject.addProperty("name", thread.getName());
            jsonObject.addProperty("state", thread.getState().name());
            return jsonObject;
        }
        
        private String getThreadsInfo(){

            Thread[] threads = getThreads();

            JsonObject jsonObject = new JsonObject();
            // The total is the snapshot size, taken before null entries are filtered out below.
            jsonObject.addProperty("total", threads.length);
            
            JsonArray threadsJsonArray = new JsonArray();
            Arrays.stream(threads)
            .filter(Objects::nonNull)
            .map(this::getThreadJson)
            .forEach(threadsJsonArray::add);
            
            jsonObject.add("threads", threadsJsonArray);
            
            return jsonObject.toString();
        }

        @Override
        public void handle(HttpExchange httpExchange) throws IOException {
            writeAnswer(httpExchange, getThreadsInfo());
        }
        
    }
}
