/*
 * Command-line entry point that loads a JSON configuration, handles keyword arguments and then
 * registers one channel per configured ChannelInfo with the ChannelController singleton. Static
 * fields hold the active configuration, a readable driver state string updated at each stage, the
 * KROS service flag and the HTTP server instance. start loads the configuration and processes
 * arguments. Unless help, version or config was given, it calls startWithConfig, which wires one
 * KROSDriverEventSender into a DeltaModemEventHandler and the controller before registering
 * channels. The HTTP server is started and stopped separately, and can also be started from an
 * argument.
 */
package dorneza;

import dorneza.channel.Channel;
import dorneza.channel.IChannel;
import dorneza.channel.channel_controller.ChannelController;
import dorneza.channel.channel_controller.exception.ChannelAlreadyRegisterException;
import dorneza.configuration.ChannelInfo;
import dorneza.configuration.Configuration;
import dorneza.configuration.JsonConfigurationParser;
import dorneza.configuration.ServerInfo;
import dorneza.event_handlers.DeltaModemEventHandler;
import dorneza.http_server.DriverHttpServer;
import dorneza.interfaces.IEventHandler;
import dorneza.io.FileLoader;
import dorneza.prototypes.KROSDriverEventSender;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import smpo.common.toolbox.Log;

/**
 * Класс запуска функционала драйвера
 *
 */
public class GsmModemDriver {

    /**
     * Set by start and by every startWithConfig call; while it is null, getConfig reads
     * settings.json instead.
     */
    private static Configuration activeConfiguration;
    private static boolean runAsKROSService = false;
    /**
     * Changed only through setCurrentDriverState, which also logs each new value.
     */
    private static String currentDriverState = "Остановлен";
    private static DriverHttpServer driverHttpServer;

    /**
     * Each keyword is accepted bare or with a leading dash, e.g. both "version" and "-version"
     * print the version.
     */
    private static final String VERSION_KEYWORD = "version";
    private static final String CONFIG_KEYWORD = "config";
    private static final String PID_KEYWORD = "pid";
    private static final String HELP_KEYWORD = "help";
    private static final String HTTP_KEYWORD = "http";
    private static final String PRELOAD_KEYWORD = "preload";


    /**
     * The instance only serves to call start; all state is in static fields and the returned code
     * is ignored.
     */
    public static void main(String[] args) {

        new GsmModemDriver().start(args);
    }

    /**
     * Загрузка конфигурации из settings.json
     */
    public static Configuration loadConfiguration() {

        // The default is returned when settings.json does not exist or when loading or parsing
        // throws; the exception is logged, not rethrown, so a broken file falls back to defaults
        // instead of stopping startup.
        Configuration configuration = Configuration.getDefaultConfiguration();

        try {

            // A relative path, so it resolves against the process working directory.
            File file = new File("settings.json");

            if (file.exists()) {

                String loadFile = FileLoader.loadFile(file);
                configuration = new JsonConfigurationParser().parseConfigurationFromJSON(loadFile);
            }

        } catch (Exception ex) {
            Log.log("GSMModemDriver", "GsmModemDriver").error(ex, ex);
        }

        return configuration;
    }

    public Integer start(String[] args) {

        setCurrentDriverState("Инициализация параметров запуска");

        Configuration configuration = loadConfiguration();
        // Stored before arguments are handled, so getConfig returns this configuration even when
        // start exits early.
        activeConfiguration = configuration;

        // No argument changes this value, so start always passes true to startWithConfig.
        boolean usePreload = true;

        boolean needExit = false;

        // Arguments run in order and unknown ones match no case and are ignored; needExit only
        // skips channel startup after the loop, so "version http" prints the version, starts the
        // HTTP server and then returns without registering channels.
        for (String arg : args) {

            switch (arg){
                case (HELP_KEYWORD):
                case ("-" + HELP_KEYWORD):
                    System.out.println(HELP_KEYWORD + "\t\t" + "print help info(Отобразить справочную информацию)");
                    System.out.println(VERSION_KEYWORD + "\t\t" + "get driver version(Получить версию драйвера)");
                    System.out.println(PID_KEYWORD + "\t\t\t" + "get process ID and run driver(Получить идентификатор процесса и запустить драйвер)");
                    System.out.println(CONFIG_KEYWORD + "\t\t" + "get active config(Получить информацию о конфигурации)");
                    System.out.println(HTTP_KEYWORD + "\t\t" + " run http server (Запустить http сервер)");
                    needExit = true;
                    break;
                case (VERSION_KEYWORD):
                case ("-" + VERSION_KEYWORD):
                    System.out.println(VersionController.getBuildVersion());
                    needExit = true;
                    break;
                case (PID_KEYWORD):
                case ("-" + PID_KEYWORD):
                    try {
                        // Unlike help, version and config, pid does not set needExit, so the
                        // driver goes on to start after printing.
                        System.out.println("pid:" + GsmModemDriver.getPID());
                    } catch (Exception ex) {
                        Log.log("GSMModemDriver", "GsmModemDriver").error(ex, ex);
                    }
                    break;
                case (CONFIG_KEYWORD):
                case ("-" + CONFIG_KEYWORD):
                    System.out.println(configuration.getInfo());
                    needExit = true;
                    break;
                case (HTTP_KEYWORD):
                case ("-" + HTTP_KEYWORD):
                    // The boolean result is ignored; a failure is only logged inside
                    // startHtppServer.
                    startHtppServer();
                    break;
            }
        }

        if (needExit) {
            return 0;
        }

        startWithConfig(configuration, usePreload);
        return 0;
    }

    /**
     * Функция получения PID процесса драйвера
     */
    public static String getPID() throws Exception{

        // Returns the runtime MXBean name unchanged, without extracting a number from it.
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    /**
     * Запуск драйвера на основе предзагруженной конфигурации
     * @param configuration - конфигурация
     */
    public static void startWithConfig(Configuration configuration){

        // Delegates with preload set to true.
        startWithConfig(configuration, true);
    }

    /**
     * Запуск драйвера на основе предзагруженной конфигурации
     * @param configuration - конфигурация
     * @param preload - признак, что требуется подготовка к запуску
     */
    public static void startWithConfig(Configuration configuration, boolean preload){

        Log.log("GSMModemDriver", "GsmModemDriver").info("start GSMModemDriver");
        setCurrentDriverState("Инициализация каналов");

        // Overwrites the field, so a configuration passed in directly becomes what getConfig
        // returns.
        activeConfiguration = configuration;

        ChannelInfo[] channelInfos = configuration.getChannelInfo();
        ServerInfo serverInfo = configuration.getServerInfo();

        // A single sender instance is used twice: wrapped by the Delta event handler and also set
        // directly on the controller.
        KROSDriverEventSender krosDriverEventSender =
                new KROSDriverEventSender(
                        serverInfo.getServerAddress(),
                        serverInfo.getServerPort());

        krosDriverEventSender.setAlternativePort(serverInfo.getServerAlternativePort());

        IEventHandler eventHandlerDelta = new DeltaModemEventHandler(krosDriverEventSender);

        // Both are set before the loop, so they are already on the controller when registerChannel
        // runs.
        ChannelController.getInstance().setEventHandler(eventHandlerDelta);
        ChannelController.getInstance().setEventSender(krosDriverEventSender);

        for (ChannelInfo channelInfo : channelInfos) {

            // The channel starts with only its configuration; connection, AT sender and receiver
            // are attached later through the IChannel init methods.
            IChannel channel = new Channel(channelInfo);

            try {

                // A duplicate registration is logged and skipped so the remaining channels still
                // register; any other exception leaves the loop and the state is not set to
                // running.
                ChannelController.getInstance().registerChannel(channel);

                // Logs the channel type and only whether service channel info is present, not its
                // contents.
                Log.log("GSMModemDriver","registered channel")
                        .info(channel.getChannelInfo().getChannelType().toString()+
                        ", serviceChannelInfo" + (channel.getChannelInfo().getServiceChannelInfo() == null ? "null" : "notNull"));
            } catch (ChannelAlreadyRegisterException ex) {
                Log.log("GSMModemDriver", "GsmModemDriver").error(ex, ex);
            }
        }

        setCurrentDriverState("Работает");
    }

    /**
     * Запуск HTTP сервера
     * @return - результат выполнения операции
     */
    public static boolean startHtppServer() {

        try {

            // Each call creates a new server and overwrites the field, so stopHttpServer reaches
            // only the most recent one.
            driverHttpServer = new DriverHttpServer();
            driverHttpServer.start();

            int port = driverHttpServer.getPort();

            Log.log("GSMModemDriver", "GsmModemDriver").info("start http server on port: " + port);

            try(FileWriter fileWriter = new FileWriter("http.txt")){

                fileWriter.write("http://localhost:"+ port);
            }

            return true;

        } catch (IOException ex) {

            Log.log("GSMModemDriver", "GsmModemDriver").error(ex, ex);
        }

        return false;
    }

    /**
     * Остановка HTTP сервера
     * @return всегда true
     */
    public static boolean stopHttpServer(){

        // Does nothing when no server was created; the field is not cleared, so a repeated call
        // calls stop again on the same instance.
        if (driverHttpServer != null) {

            Log.log("GSMModemDriver", "GsmModemDriver").info("stop http server on port: " + driverHttpServer.getPort());
            driverHttpServer.stop();
        }

        return true;
    }

    /**
     * Получение текущей конфигурации экземпляра драйвера
     */
    public static Configuration getConfig(){

        // The loaded configuration is not stored, so each call made before start or
        // startWithConfig reads settings.json again.
        if (activeConfiguration == null){
            return loadConfiguration();
        }

        return activeConfiguration;
    }

    /**
     * Отметка подключения к драйверу с использованием режима обобщеной системы управления
     */
    public static void setIsRunAsKROSService(){
        // Nothing in this class resets the flag to false.
        runAsKROSService = true;
    }

    /**
     * Возвращает признак возможности подключения к драйверу с использованием режима обобщеной системы управления
     * @return признак возможности подключения к драйверу с использованием режима обобщеной системы управления
     */
    public static boolean isRunAsKROSService() {
        return runAsKROSService;
    }

    /**
     * Установка текущего состояния контроллера
     * @param state - новое состояние
     */
    public static void setCurrentDriverState(String state){

        // Every change is logged, so the log keeps a trace of the startup stages.
        currentDriverState = state;

        Log.log("GSMModemDriver", "GsmModemDriver").info("current controller state: " + state);
    }

    /**
     * Возвращает текущее состояние контроллера
     * @return текущее состояние контроллера
     */
    public static String getCurrentDriverState() {
        return currentDriverState;
    }

    /**
     * Остановка драйвера
     */
    public static void stopDriver(){

    }
}
