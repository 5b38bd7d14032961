/*
 * Runs a GSM modem driver and its HTTP server as a receiver controller inside the server process.
 * On load it reads its ports from settings and starts two background threads. The threads are held
 * in static fields, so all instances share them, and a new thread starts only when the previous
 * one is absent or no longer alive. The driver thread uses settings.json if it exists; otherwise
 * it uses a configuration built by getConfiguration from the controller or GsmModem ports and the
 * modem channels loaded from the database. Unload stops the HTTP server and interrupts both
 * threads.
 */
import dorneza.GsmModemDriver;
import dorneza.VersionController;
import dorneza.configuration.Configuration;
import dorneza.configuration.ServerInfo;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

import kros.common.toolbox.Interval;

import org.apache.commons.lang3.ArrayUtils;

import smpo.common.enums.ChannelType;
import smpo.common.enums.Protocol;
import smpo.common.interfaces.IReceiver;
import smpo.common.toolbox.Log;
import smpo.server.factory.Settings;
import smpo.server.primitives.IpModem;
import smpo.server.prototypes.RCPrototype;

public class RCDeltaGSMModem extends RCPrototype implements IReceiver {

    /**
     * Static, so one HTTP server thread is shared by every instance of this controller; load
     * checks isAlive before starting another.
     */
    private static transient Thread startHttpServerThread          = null;
    private static transient Thread deltaGSMModemDriverThread      = null;
    /**
     * Log category used by every Log.log call here; the constructor sets it to "rc-DeltaGSMModem".
     */
    private                  String logName                        = "unknown";

    public RCDeltaGSMModem() {
        name            = "DeltaGSMModem";
        protocol        = Protocol.TCP;
        description     = "Контроллер модема для Дельты";
        version         = VersionController.getVersion();
        ssl             = false;
        protect         = true;
        active          = false;
        channelType     = ChannelType.TCP;

        logName         = "rc-" + name;
        faultTimeout    = 86400; // 24 CHASA
        faultLinkTimeout = 0;
        // Defaults only: load replaces these with the expanded "receiver.DeltaGSMModem.ports"
        // setting before the driver thread calls getConfiguration.
        ports           = new int[]{7103, 7104};
    }

    /**
     * The modem driver gets its own ports while this controller is active. Otherwise it uses the
     * "receiver.GsmModem.ports" setting. The first port is the main one, the second is the
     * alternative, and any further ports are ignored.
     */
    private Configuration getConfiguration(){
        Configuration configuration = new Configuration();

        // узнаем диапазон портов для контроллера модема на КРОС
        String gsmPorts = Settings.getInstance().get("receiver.GsmModem.ports", "7101,7102");
        // Expands the setting through Interval.expandInterval into an int array; with the default
        // "7101,7102" the main port is 7101 and the alternative is 7102.
        int[] gsmPortsArray = ArrayUtils.toPrimitive(Interval.expandInterval(gsmPorts).toArray(new Integer[0]));

        // добавить порты для контроллера модема на КРОС
        if (active && ports.length > 0) {
            ServerInfo serverInfo = new ServerInfo("localhost", ports[0]);

            if (ports.length > 1) {
                serverInfo.setServerAlternativePort(ports[1]);
            }

            configuration.setServerInfo(serverInfo);
        } else if (gsmPortsArray.length > 0) {
            ServerInfo serverInfo = new ServerInfo("localhost", gsmPortsArray[0]);

            if (gsmPortsArray.length > 1) {
                serverInfo.setServerAlternativePort(gsmPortsArray[1]);
            }

            configuration.setServerInfo(serverInfo);
        } else {
            Log.log(logName, "RCDeltaGSMModem").info("Не найдены порты для старта драйвера модема. " +
                    "Драйвер модема на стороне КРОС не будет запущен");
        }

        // добавить модемы подключенные к дельте
        try {
            Log.log(logName, "RCDeltaGSMModem").info("Загрузка конфигурации из базы");
            // Each listed modem becomes a channel of the configuration; if listing throws
            // SQLException the error is logged and the configuration is returned without channels.
            IpModem.list().forEach(channelInfo -> {
                configuration.addChannel(channelInfo);
            });
        } catch (SQLException ex) {
            Log.log(logName, "RCDeltaGSMModem").error(ex, ex);
        }

        return configuration;
    }

    @Override
    public boolean load(Map<String, Object> context) {
        if (super.load(context)) {

            String p = Settings.getInstance().get("receiver.DeltaGSMModem.ports", "7103,7104");
            ports = ArrayUtils.toPrimitive(Interval.expandInterval(p).toArray(new Integer[0]));

            // While a thread from an earlier load is still alive it is kept, so repeated loads do
            // not start a second driver.
            if ((deltaGSMModemDriverThread == null) || !deltaGSMModemDriverThread.isAlive()) {
                deltaGSMModemDriverThread = new Thread(() -> {

                    File file = new File("settings.json");

                    // settings.json, resolved against the working directory, takes precedence over
                    // the database-built configuration; only the database path marks the driver as
                    // a KROS service, after startWithConfig returns.
                    if (file.exists()) {
                        Log.log(logName, "RCDeltaGSMModem").debug("Загрузка конфигурации из settings.json");
                        Configuration loadConfiguration = GsmModemDriver.loadConfiguration();
                        GsmModemDriver.startWithConfig(loadConfiguration);
                    } else {
                        Configuration configuration = getConfiguration();
                        GsmModemDriver.startWithConfig(configuration);
                        GsmModemDriver.setIsRunAsKROSService();
                    }

                });

                Log.log(logName, "RCDeltaGSMModem").debug("Запуск Delta GSM Modem driver thread");
                deltaGSMModemDriverThread.setName("Delta GSM Modem driver thread");
                deltaGSMModemDriverThread.start();
            }

            // The HTTP server gets its own thread with the same alive check, independent of which
            // configuration the driver uses.
            if ((startHttpServerThread == null) || !startHttpServerThread.isAlive()) {
                Log.log(logName, "RCDeltaGSMModem").debug("Запуск http server for modem controller");
                startHttpServerThread = new Thread(() -> {
                    GsmModemDriver.startHtppServer();
                });

                startHttpServerThread.setName("start http server for modem controller");
                startHttpServerThread.start();
            }

            return true;
        }

        return false;
    }

    @Override
    public void unload(Map<String, Object> context) {
        super.unload(context);

        // The server is told to stop before its thread is interrupted; the fields keep the old
        // thread objects, and load replaces them once they are no longer alive.
        GsmModemDriver.stopHttpServer();

        if (startHttpServerThread != null) {
            startHttpServerThread.interrupt();
        }

        if (deltaGSMModemDriverThread != null) {
            deltaGSMModemDriverThread.interrupt();
        }
    }

}
