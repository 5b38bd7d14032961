/*
 * Groups small HTTP handlers for driver diagnostics and control, each a BaseHttpHandler subclass
 * that answers through writeAnswer. They serve the process id, the configuration's info text, the
 * build version wrapped as HTML, heap figures as JSON, and a stop command. The stop handler
 * answers before shutting down the HTTP server and the driver and exiting the JVM.
 */
package dorneza.http_server.handlers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import dorneza.GsmModemDriver;
import dorneza.VersionController;
import dorneza.configuration.Configuration;

import java.io.IOException;

public class UtilHttpHandlers {

    public static class PidHttpHandler extends BaseHttpHandler {
        @Override
        public void myHandle(HttpExchange httpExchange) throws IOException {
            // On any exception from getPID the stack trace is printed and the answer is an empty
            // string, so the request still gets a response.
            String pid = "";
            try {
                pid = GsmModemDriver.getPID();
            } catch (Exception e) {
                e.printStackTrace();
            }
            writeAnswer(httpExchange, pid);
        }
    }

    public static class ConfigHttpHandler extends BaseHttpHandler {
        @Override
        public void myHandle(HttpExchange httpExchange) throws IOException {
            Configuration configuration = GsmModemDriver.getConfig();
            writeAnswer(httpExchange, configuration.getInfo());
        }
    }

    public static class VersionHttpHandler extends BaseHttpHandler {
        @Override
        public void myHandle(HttpExchange httpExchange) throws IOException {
            writeAnswer(httpExchange, wrapPlainTextToHtml(VersionController.getBuildVersion()));
        }
    }

    public static class MemoryInfoHandler extends BaseHttpHandler {
        /**
         * Picks the largest unit the value strictly exceeds and divides as a float, with units as
         * powers of 1024. For example 1536 gives "1.5 Kb", while exactly 1024 is not above one Kb
         * and gives "1024 b".
         */
        public static String calcMemoryInfo(long memoryBytes) {
            long oneKb = 1024L;
            long oneMb = oneKb * oneKb;
            long oneGB = oneMb * oneKb;

            if (memoryBytes > oneGB) {
                float mem = ((float) memoryBytes / oneGB);
                return mem + " Gb";
            } else if (memoryBytes > oneMb) {
                float mem = ((float) memoryBytes / oneMb);
                return mem + " Mb";
            } else if (memoryBytes > oneKb) {
                float mem = ((float) memoryBytes / oneKb);
                return mem + " Kb";
            } else {
                return memoryBytes + " b";
            }
        }


        private String getMemoryInfo() {
            // maxMemory is the heap ceiling, totalMemory the heap currently reserved and
            // freeMemory the unused part of totalMemory, so free is measured against total, not
            // max.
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
        public void myHandle(HttpExchange httpExchange) throws IOException {
            writeAnswer(httpExchange, getMemoryInfo());
        }
    }

    public static class StopServerHandler extends BaseHttpHandler {
        @Override
        public void myHandle(HttpExchange httpExchange) throws IOException {
            // When isRunAsKROSService reports true the request is refused with a message and
            // nothing is stopped.
            if (GsmModemDriver.isRunAsKROSService()) {
                writeAnswer(httpExchange, createResponse("Операция недопустима для драйвера в составе КРОС"));
                return;
            }

            // The OK answer is written first because the System.exit calls below end the process.
            writeAnswer(httpExchange, createOKResponse());

            // Starts a watchdog that forces an exit after 5000 ms in case the stop calls below do
            // not return; an interrupt during the sleep ends it without exiting.
            Thread forceCloseAppThread = new Thread(() -> {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    return;
                }
                System.out.println("force close app");
                System.exit(0);
            });

            forceCloseAppThread.setName("forceCloseAppThread");
            forceCloseAppThread.start();

            GsmModemDriver.stopHttpServer();
            GsmModemDriver.stopDriver();
            System.exit(0);
        }
    }
}
