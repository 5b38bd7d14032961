/*
 * Answers with a plain-text self-test report, one "key:     value" line per item, with blank lines
 * and bare headings between groups. It gathers Java, uptime, OS and user details, memory, log
 * folder size and access, build version, configuration, and event counts with queue status. It
 * then probes the configured server with five TCP connects and appends the success percentage, a
 * service flag and SMS storage usage for each channel. The watchdog timeout is set to
 * INFINITE_TIMEOUT, so BaseHttpHandler never cuts off the report however long the probes take.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.GsmModemDriver;
import dorneza.VersionController;
import dorneza.configuration.ServerInfo;
import dorneza.event_handlers.SendingEventsQueueController;
import dorneza.util.JavaUtil;
import dorneza.util.LogInfoUtil;
import dorneza.util.MemoryUtil;
import dorneza.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import garnolor.sms.SMSStorageInfo;

public class DiagnosticHandler extends BaseHttpHandler {


    private List<String> getDiagnosticInfoAsList() {
        List<String> infoList = new ArrayList<>();
        //1  Версия java, версия OS
        infoList.add(concat("java", JavaUtil.getJavaVersionText()));
        //время жизни процесса драйвера
        infoList.add(concat("uptime", JavaUtil.getProcessUptime()));
        infoList.add(concat("OS", SystemUtil.getSystemInfo()));
        infoList.add(concat("user", SystemUtil.getUserInfo()));
        //2 инфоормация о памяти
        infoList.add("");
        infoList.add(concat("memory", MemoryUtil.getMemoryInfo()));
        //3  размер папки logs
        File file = new File(".");
        infoList.add("LOGS");
        infoList.add(concat("location", file.getAbsolutePath()));
        infoList.add(concat("logs", LogInfoUtil.getLogFolderSize()));
        infoList.add(concat("access to common log folder", LogInfoUtil.hasAccessToCommonLogFolder() + ""));
        infoList.add(concat("access to modem  log folder", LogInfoUtil.hasAccessToReceiveDataLogFolder() + ""));
        infoList.add("");
        //версия драйвера,
        infoList.add(concat("version", VersionController.getBuildVersion()));
        //  в какой конфиг грузимся
        infoList.add(concat("config", GsmModemDriver.loadConfiguration().getInfo()));
        //5 информация о событиях
        infoList.add("processed events");
        // Reports the size of the list returned for the last 100 events, not a running total.
        infoList.add(concat("send_events_count", ProcessedEventsHandler.getLastEvents(100).size() + ""));
        infoList.add(concat("queue_events_count", ProcessedEventsHandler.getSendQueueSize() + ""));
        infoList.add(concat("queue_event_alive", SendingEventsQueueController.getInstance().isRunning() + ""));

        // Fetched before the server probes but appended at the end of the report.
        Map<String, SMSStorageInfo> allChannelsSmsStorageInfoMap = SMSStorageHandler.getAllChannelsSmsStorageInfoMap();
        //7 соединение с сервером
        ServerInfo serverInfo = GsmModemDriver.loadConfiguration().getServerInfo();
        int connectCount = 0;
        int connectTry = 5;
        // Five sequential attempts with a 200 ms connect timeout each, so an unreachable server
        // adds up to about a second of connect waits alone.
        for (int i = 0; i < connectTry; i++) {
            boolean serverAvailable = serverAvailable(serverInfo);
            if (serverAvailable) connectCount++;
        }
        // Three successes, for example, give 3.0 / 5 * 100 = 60.0, printed as "60.0%".
        double connectPercent = ((double) connectCount) / connectTry * 100;

        infoList.add(concat("server_connection_percent", connectPercent + "%"));
        infoList.add(concat("is KROS service", Boolean.toString(GsmModemDriver.isRunAsKROSService())));
        // One line per channel, in the map's iteration order.
        allChannelsSmsStorageInfoMap.entrySet().forEach(
                entry ->
                        infoList.add(concat("smsUse_" + entry.getKey(), entry.getValue().getShortMemoryUsageTextInfo()))
        );
        return infoList;
    }

    /**
     * Any failure, including an unresolvable host or a null serverInfo, yields false instead of an
     * exception.
     */
    public boolean serverAvailable(ServerInfo serverInfo) {
        Socket socket = null;
        try {
            String serverAddress = serverInfo.getServerAddress();
            int serverPort = serverInfo.getServerPort();
            InetSocketAddress sa = new InetSocketAddress(serverAddress, serverPort);
            socket = new Socket();
            socket.connect(sa, 200);
            // After a connect that did not throw, isConnected is true, so reaching this line means
            // success.
            return socket.isConnected();
        } catch (Exception ex) {
            return false;
        } finally {
            // The socket is closed on every path, and an error during close is ignored.
            if (socket != null)
                try {
                    socket.close();
                } catch (IOException e) {
                }
        }
    }

    private String getDiagnosticInfo() {
        // Lines are joined with "\n" and the text has no trailing newline.
        return getDiagnosticInfoAsList().stream().collect(Collectors.joining("\n"));
    }

    private static String concat(String key, String value) {
        // The key is followed by a colon and five spaces.
        return key + ":     " + value;
    }

    @Override
    public void myHandle(HttpExchange he) throws IOException {
        writeAnswer(he, getDiagnosticInfo());
    }

    @Override
    protected long getInterruptTimeout() {
        // Disables the watchdog for this handler because the probes and data collection can run
        // long.
        return INFINITE_TIMEOUT;
    }
}
