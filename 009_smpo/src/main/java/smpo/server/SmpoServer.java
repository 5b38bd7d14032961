/*
 * Starts the server process from main, which picks a mode from command-line flags: a status probe,
 * a data-purge run, a supervising wrapper, or the server itself. In server mode, main loads
 * Settings, logging and the database check, then initialises licensing through Root. It then
 * starts the web servers, drivers and factories, repairs duplicate devices and contracts, and
 * blocks while a flag file exists. A normal stop, a repair run and a startup failure all end by
 * printing "FORCE REBOOT Server" and exiting. The wrapper (start and launch) runs the server jar
 * as a child process, watches its output for that marker and relaunches it, while stop() deletes
 * the flag file to end both the child and the loop.
 */
package smpo.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import kros.common.toolbox.HttpHelper;

import smpo.common.enums.ChannelType;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IReactor;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Enums;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.data.convert.EventConverter;
import smpo.server.drivers.RCUdpRoot;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Killer;
import smpo.server.factory.Receivers;
import smpo.server.factory.Root;
import smpo.server.factory.Settings;
import smpo.server.factory.TimeSync;
import smpo.server.factory.Transmitters;
import smpo.server.factory.Watchdog;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.mirror.ObjectFactory;
import smpo.server.network.websocket.WebSocketFactory;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Contract;
import smpo.server.primitives.Customer;
import smpo.server.primitives.Device;
import smpo.server.primitives.Health;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.DmcUtils;

/**
 * Holds only static state, shared between main, the wrapper methods, the shutdown hook thread and
 * the timer threads that retry web-server starts.
 */
public class SmpoServer {
    
    // Константы для сборки версии
    private final static boolean STABLE = false;
    private final static boolean CERT = false;
    private final static int VERSION = 2;
    private final static int SUBVERSION = 6;
    private final static int RELEASE = 1;
    /**
     * Parsed with Integer.parseInt and passed to Root.init during startup, so it must stay a plain
     * decimal number.
     */
    public final static String REVISION = "9613";
    /**
     * Must match the pattern yyyy-MM-dd_HH:mm:ss that main parses first; a mismatch throws into
     * main's outer catch and the process exits with -1 before any mode runs.
     */
    public final static String DATE = "2025-06-30_12:39:19";
    /**
     * Built when the class initialises, before main runs, so Root's singleton is already created
     * at that point. The suffix is appended only when getVersionExt() equals "EP" exactly, giving
     * either 2.6.1.9613 or 2.6.1.9613EP.
     */
    private static final String VERSION_STR = VERSION + "." + SUBVERSION + "." + RELEASE + "." + REVISION + ( "EP".equals(Root.getInstance().getVersionExt()) ? Root.getInstance().getVersionExt() : "" );
    private static Date COMPILED;
    /**
     * Mode flags set by the argument loop in main. When several are given, main tests check first,
     * then killer, then wrapper, and runs the server otherwise; the ports and fix flags only
     * matter in server mode.
     */
    private static boolean wrapperMode = false;
    private static boolean checkMode = false;
    private static boolean killerMode = false;
    private static boolean portsMode = false;
    /**
     * Each repair flag replaces the normal post-startup path with fixTroubles(true) or
     * fixDeviceTroubles2. Control then goes straight to the shutdown block and the reboot marker.
     */
    private static boolean fixMode = false;
    private static boolean fixMode2 = false;
    private final static Object locker = new Object();
    /**
     * Child server process started by launch in wrapper mode. It is replaced on each relaunch, and
     * stop() waits on whichever child is current.
     */
    private static Process serviceDescriptor = null;
    /**
     * Ends the relaunch loop in start. It is reset when start begins and set either when a child
     * exits without the reboot marker or when stop() runs.
     */
    private static boolean serviceTerminate = false;
    /**
     * Assigned in startMainWebServer or later from its retry timer thread. It stays null while
     * init fails or no start has succeeded yet, and both setReadyForWork and stopWebServers check
     * for that.
     */
    private static HttpServerJetty webServer = null;
    /**
     * Apps web server handle, assigned in the same way as webServer and stopped by stopWebServers
     * only when non-null.
     */
    private static AppsWebServer appsServer = null;
    
    /**
     * Last progress text shown by the forced-restore reactor in main, so a repeated text is not
     * printed or logged again.
     */
    private static String msg = "";
    
    /**
     * @param args the command line arguments
     */
    @SuppressWarnings({"CallToThreadDumpStack","SleepWhileInLoop"})
    public static void main(String[] args) {
        try{
            
            // A parse failure throws into the outer catch below, ending the process with exit code
            // -1.
            COMPILED = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").parse(DATE);
            
            //========= Переопределение ключа "user.dir" на текущую рабочую папку
            String cd = getModuleWorkingDir();
            // All later paths are built from cd, so conf, logs and the flag file sit next to the
            // jar whatever directory the process was launched from.
            System.setProperty("user.dir", cd);
            
            /*
             * Кодировка файлов
             */
            System.setProperty("file.encoding", "UTF-8");
            System.setProperty("illegal-access", "warn");
            
            /*
             * Перегрузка кодировки, если вдруг задана неправильно
             */
            Field charset = Charset.class.getDeclaredField("defaultCharset");
            // Setting the JDK's private cached default charset to null makes the next
            // Charset.defaultCharset() call compute it again. file.encoding is set to UTF-8 just
            // before, so where the JDK derives the charset from that property, the recomputed
            // value is UTF-8.
            charset.setAccessible(true);
            charset.set(null, null);
            
            /**
             * Подготовка инфраструктуры
             */
            try{
                // createDirectories succeeds when a folder already exists. Any other failure is
                // swallowed, so startup goes on and a later file access is what reports a missing
                // folder.
                Files.createDirectories(Paths.get(cd
                        + File.separatorChar + "conf"));
                Files.createDirectories(Paths.get(cd
                        + File.separatorChar + "logs"));
                Files.createDirectories(Paths.get(cd
                        + File.separatorChar + "templates"));
                Files.createDirectories(Paths.get(cd
                        + File.separatorChar + "firmware"));
                Files.createDirectories(Paths.get(cd + File.separatorChar + "logs" + File.separatorChar + "jetty"));
            }catch(Exception ex){}
            
            /**
             * Парсим аргументы
             */
            for(String param : args){
                // Flags match case-insensitively by prefix, so -Wrapper or -versionx also match.
                // -fixdevices2 must be tested before -fixdevices, because the shorter flag is a
                // prefix of the longer one and would otherwise claim it.
                if(param.toLowerCase().startsWith("-wrapper") ){
                    wrapperMode = true;
                }else
                if(param.toLowerCase().startsWith("-fixdevices2") ){
                    fixMode2 = true;
                }else
                if(param.toLowerCase().startsWith("-fixdevices") ){
                    fixMode = true;
                }else
                if(param.toLowerCase().startsWith("-stamp")){
                    // Prints the same constant that main later passes to Root.init, as eight
                    // uppercase hex digits, and exits at once; arguments after it are never read.
                    System.out.printf("%08X\n", 33947649);
                    System.exit(0);
                }else
                if(param.toLowerCase().startsWith("-version")){
                    // Exits immediately with the version string, so flags after it are ignored.
                    System.out.println(VERSION_STR);
                    System.exit(0);
                }else
                if(param.toLowerCase().startsWith("-status")){
                    checkMode = true;
                }else
                if(param.toLowerCase().startsWith("-ports")){
                    portsMode = true;
                }else
                if(param.toLowerCase().startsWith("-killer")){
                    killerMode = true;
                }
            }
            
            // Status probe. Any reply to /query/version on the local HTTP port means a server is
            // already running, and the exit code is 0; HTTPS is tried only when HTTP is disabled.
            // Any failure, including both protocols being disabled, gives exit code 7.
            if(checkMode){
                try{
                    Settings.getInstance().init(cd);
                    String ver;
                    if(Settings.getInstance().get("server.http.enable", true)){
                        ver = HttpHelper.httpRequest("http://localhost:"
                                + Settings.getInstance().get("server.http.port", SettingsDefaults.HTTP_PORT) + "/query/version", null, "utf-8");
                    }else
                    if(Settings.getInstance().get("server.https.enable", false)){
                        ver = HttpHelper.httpRequest("https://localhost:"
                                + Settings.getInstance().get("server.https.port", SettingsDefaults.HTTPS_PORT) + "/query/version", null, "utf-8");
                    }else{
                        // Thrown only to reach the catch below and its exit code 7.
                        throw new IllegalStateException("Neither HTTP nor HTTPS is enabled");
                    }
                    System.out.println("\nThe server is already started");
                    System.exit(0);
                }catch(Exception ex){
                    System.out.println("\nThe server was not started");
                    System.exit(7);
                }
            }else
            if(killerMode){
                // Data-purge run: records the current time as the last scan in Settings before
                // Killer.killData runs, then exits with 0, or with 7 on any exception.
                try{
                    Settings.getInstance().init(cd);
                    Settings.getInstance().put("db.killer.last.scan", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(AtomTime.currentTime()));
                    Killer.getInstance().killData();
                    System.exit(0);
                }catch(Exception ex){
                    System.exit(7);
                }
            }else
            if(wrapperMode){
                // The hook calls stop() when this JVM ends, so the child server gets its flag file
                // deleted and is waited for rather than left running. start then keeps relaunching
                // the jar until the child exits without the reboot marker.
                registerShutdownHook();
                start(new String[0]);
            //start server mode
            }else{
                
                /**
                 * Загружаем параметры сервера
                 */
                try{
                    // Any exception from here to the end of startup lands in the catch below. The
                    // shutdown block still runs after it and prints the reboot marker, so under
                    // the wrapper a failed start is retried.
                    Settings.getInstance().init(cd);
                    /**
                     * Установка часового пояса сервера
                     */
                    String tz = System.getProperty("user.timezone");
                    tz = Settings.getInstance().get("server.default.timezone", tz == null ? "" : tz);
                    if(tz != null && !tz.isEmpty()){
                        TimeZone dtz = TimeZone.getTimeZone(tz);
                        TimeZone.setDefault(dtz);
                    }else{
                        tz = Tz.getDefaultID();
                    }
                    // The chosen ID is written back, so later starts find the key set.
                    Settings.getInstance().put("server.default.timezone", tz);
                    Settings.getInstance().saveSettingsSignal();
                    
                    // Rewrites outdated settings values before the rest of startup reads them.
                    updates(); 
                    
                    System.out.println("Copyright (c) 2015-" + getYear(COMPILED) + ", Example Co. LTD., Sample City");
                    System.out.println("OS:  " + DmcUtils.getOSName());
                    System.out.println("CPU: " + DmcUtils.getCPUID());
                    System.out.println("MAC: " + DmcUtils.getMAC());
                    System.out.println("MB:  " + DmcUtils.getMainBordId());

                    /**
                     * Инициализируем логгирование
                     */
                    Log.setServerDebugMode(Settings.getInstance().get("server.debug.mode", true));
                    // These setters must all run before Log.initLogger. The jetty subfolder is
                    // created under the configured log path, which may differ from the logs folder
                    // made at the top of main.
                    Log.setServerDebugLogPattern(Settings.getInstance().get("server.debug.log.pattern", "%d [%5p] %X{context}: %m %n"));
                    Log.setServerDebugLogPath(Settings.getInstance().get("server.debug.log.path", SettingsDefaults.SERVER_DEBUG_LOGS_PATH));
                    Files.createDirectories(Paths.get(Settings.getInstance().get("server.debug.log.path", SettingsDefaults.SERVER_DEBUG_LOGS_PATH) + File.separatorChar + "jetty"));
                    Log.setServerDebugMaxSize(Settings.getInstance().get("server.debug.max.size", SettingsDefaults.SERVER_DEBUG_MAX_SIZE));
                    Log.setServerDebugMaxIndex(Settings.getInstance().get("server.debug.max.index", SettingsDefaults.SERVER_DEBUG_MAX_LOGS_AMOUNT));
                    Log.initLogger();
                    // From here System.err appends to errors.log in the debug log folder, so later
                    // stack traces, including those from the startup catch, go to that file. The
                    // dashed header with the current date separates one run from the next.
                    PrintStream err = new PrintStream(new FileOutputStream(Settings.getInstance().get("server.debug.log.path", SettingsDefaults.SERVER_DEBUG_LOGS_PATH) + File.separatorChar + "errors.log", true));
                    System.setErr(err);
                    System.err.println("");
                    System.err.println("------------------------------- " + new java.util.Date() + " -------------------------------");

                    /**
                     * Загружаем драйвер БД
                     */
                    Class.forName("org.postgresql.Driver");
                    // The PostgreSQL JDBC driver is loaded by name just above; if it is missing,
                    // the ClassNotFoundException aborts startup through the catch below. DB.check
                    // is given the schema resource path before any other database use here.
                    System.out.println("Check database condition... ");
                    DB.check("/conf/db-schema.xml");
                    System.out.println("Database OK");

                    Settings.getInstance().initNest();

                    try{
                        System.out.print("Инициализация системы лицензирования...");
                        // Cleared before Root.init, so the address printed afterwards is only what
                        // later code stores there, or empty.
                        Settings.getInstance().put("server.address", "");
                        // Licensing failures do not stop startup. A LicenseErrorException only
                        // prints warnings, and an IOException does too, except in ports mode,
                        // which prints the license-server settings and exits with code 4.
                        Root.getInstance().init(33947649L, Integer.parseInt(REVISION));
                        System.out.println(" OK");
                        TimeSync.getInstance();

                        System.out.println("\n" + Root.getInstance().getInfo());
                        System.out.println("UUID Сервера: " + Settings.getInstance().getNest().toString());
                        System.out.println("ПИН Сервера: " + Root.getInstance().getLicensePin());

                        Log.log("server","server").debug("Подключение к серверу лицензирования: " + Settings.getInstance().get("server.address", "") + " -> " + Root.getInstance().getAddress() + ":" +Root.getInstance().getPort() + ( Root.getInstance().isSsl() ? "/SSL" : "") );
                    }catch (LicenseErrorException ex){
                        System.out.println(" Ошибка лицензии");
                        System.out.println("\tВнешний адрес: " + Settings.getInstance().get("server.address", ""));
                        System.out.println("\tСервер лицензирования: " + Root.getInstance().getAddress() + ":" +Root.getInstance().getPort() + (Root.getInstance().isSsl() ? "/SSL" : ""));
                        Log.log("server","server").warn("ВНИМАНИЕ: Сервер работает без подключения к серверу лицензирования");
                        System.out.println("ВНИМАНИЕ: Сервер работает без подключения к серверу лицензирования");
                    }catch (IOException ex){
                        System.out.println(" Ошибка связи");
                        Log.log("server","server").warn("ВНИМАНИЕ: Отсутствует доступ к серверу лицензирования");
                        System.out.println("ВНИМАНИЕ: Отсутствует доступ к серверу лицензирования");
                        
                        if(portsMode){
                            
                            Log.log("server","server").error("Отсутствует доступ к серверу лицензирования");
                            System.out.println("\nРЕЖИМ ДИАГНОСТИКИ СИСТЕМЫ");
                            System.out.println("\n[" + AtomTime.localTime() + "] Отсутствует доступ к серверу лицензирования");
                            System.out.println("[" + AtomTime.localTime() + "] Настройки сервера лицензирования следующие:");
                            System.out.println("[" + AtomTime.localTime() + "]   Адреса: " + Settings.getInstance().get("root.server.address", "srv1.license.example,srv2.license.example"));
                            System.out.println("[" + AtomTime.localTime() + "]   Протокол: " + ( Settings.getInstance().get("root.server.ssl", false) ? "TCP/SSL" : "TCP" ));
                            if(Settings.getInstance().get("root.server.ssl", false)){
                                System.out.println("[" + AtomTime.localTime() + "]   Порты: " + Settings.getInstance().get("root.server.ssl.port", "3120,3121,3122"));
                            }else{
                                System.out.println("[" + AtomTime.localTime() + "]   Порты: " + Settings.getInstance().get("root.server.port", "2120,2121,2122"));
                            }
                            System.out.println("[" + AtomTime.localTime() + "]   Таймаут: " + Settings.getInstance().get("root.server.timeout", 120000) + " мс");
                            System.out.println("\n[" + AtomTime.localTime() + "] Результат: Имеются проблемы");
                            System.out.println();
                            System.exit(4);
                            
                        }
                    }

                    System.out.println("KROS Server, version " + Root.getInstance().getCurrentServerRelease());    

                    Log.log("server","server").debug("KROS Server, version " + Root.getInstance().getCurrentServerRelease());    

                    Root.getInstance().setServerStatus("");

                    // Normal startup. The else branch at the end runs the port diagnostic instead
                    // and never returns.
                    if(!portsMode){

                        // Started before data initialisation, so the web server is already running
                        // while the status texts below report progress. It is marked ready for
                        // work only after the whole startup succeeds.
                        startMainWebServer();

                        Root.getInstance().setServerStatus("Сервер перезагружен. Инициализация данных...");            

                        /**
                         * Синхронизация текущего времени
                         */
                        if(Settings.getInstance().get("server.timesync.enable", true) && Settings.getInstance().get("server.timesync.onstart", true)){
                            // Runs only when both timesync.enable and timesync.onstart are true,
                            // and both default to true. Servers are tried in list order, and the
                            // first that syncs without an IOException wins; its offset is also
                            // copied into the AtomTime class of the shared toolbox package. If all
                            // fail, startup continues after a warning.
                            System.out.println("Synchronizing time... ");
                            boolean success = false;
                        
                            Log.log("server", "timesync").debug("Synchronize time..");
                            
                            String[] servers = Settings.getInstance().get("server.timesync.server", "time.nist.gov,time-nw.nist.gov,time-a.nist.gov,time-b.nist.gov,time.windows.com").split(",");
                            
                            for(String srv : servers){
                                try {
                                    AtomTime.sync(Log.log("server", "timesync"), srv);
                                    kros.common.toolbox.AtomTime.setOffset(AtomTime.getOffset());
                                    success = true;
                                    break;
                                } catch (IOException ex) {
                                    Log.log("server", "timesync").warn("TimeSync failed for " + srv);
                                }
                            }
                            
                            if(!success){
                                System.out.println("WARNING! Time synchronization failed!");
                            }
                            
                        }                                                
                        // Printed whether or not a sync ran or succeeded.
                        System.out.println("Server time set to " + AtomTime.currentTime().toString());
                        Log.log("server","server").debug("*** UTC Server time " + AtomTime.currentTime().toString());
                        Log.log("server","server").debug("*** Local Server time " + AtomTime.localTime().toString());
                        Log.log("server","server").debug("*** UTC Server offset " + AtomTime.getOffset());
                        Log.log("server","server").debug("*** UTC Server offset " + Double.valueOf(AtomTime.getOffset()).longValue());
                        Log.log("server","server").debug("*** System time " + System.currentTimeMillis());
                        Log.log("server","server").debug("*** System tz " + TimeZone.getDefault().getID());
                        

                        /**
                         * Проверка восстановления работы сервера из резерва
                         */
                        if(new File(cd + "/conf/smpo.restore").exists()){
                            // conf/smpo.restore holds a one-line restore source that is passed to
                            // DB.systemRestore. The file is deleted afterwards so the restore runs
                            // once, and an empty file is simply deleted. The nest UUID is read
                            // before and written back after, so the server keeps its UUID whatever
                            // the restored data contains.
                            Log.log("server", "server").debug("Restore database from system backup...");
                            System.out.println("Restoration database from system backup...");
                            Scanner sc = new Scanner(new File(cd + "/conf/smpo.restore"));
                            if(sc.hasNext()){
                                Root.getInstance().setServerStatus("Восстановление базы данных из резервной копии...");
                                UUID saveNest = Settings.getInstance().getNest();
                                DB.systemRestore(sc.nextLine());
                                Settings.getInstance().updateNest(saveNest);                                
                                System.out.println("Restoration done.");
                                Root.getInstance().setServerStatus("");
                            }
                            sc.close();
                            new File(cd + "/conf/smpo.restore").delete();
                        /**
                         * Принудительное восстановление базы данных из резервной копии
                         */
                        }else if(new File(cd + "/db_backup_force").exists()){
                            // Forced restore: the db_backup_force folder is renamed to db_backup
                            // before DB.restoreDatabase runs. The finally block removes db_backup
                            // and posts the done message even if the restore throws; in that case
                            // the exception then ends startup through the catch below.
                            try{
                                new File(cd + "/db_backup_force").renameTo(new File(cd + "/db_backup"));
                                Root.getInstance().setServerStatus("Восстановление..."); 
                                UUID saveNest = Settings.getInstance().getNest();
                                DB.restoreDatabase(new IReactor<String>(){
                                    @Override
                                    public boolean handle(String text) {
                                        // Only changed progress texts reach the status, console
                                        // and log, because msg keeps the last one shown. The
                                        // handler always returns true.
                                        if(!msg.equals(text)){
                                            Root.getInstance().setServerStatus(text);                            
                                            System.out.println(new SimpleDateFormat("dd.MM.yyyy HH.mm.ss ").format(new Date())+ (msg = text));
                                            Log.log("server","server").debug(text);                                            
                                        }
                                        return true;
                                    }
                                });
                                Settings.getInstance().updateNest(saveNest);                            
                                System.out.println("Восстановление: OK");
                                Log.log("server","server").debug("Восстановление: OK");
                            }finally{
                                Toolbox.removeFolder(new File(cd + "/db_backup"));
                                Root.getInstance().setServerStatus("msg:База данных восстановлена из резервной копии");
                            }
                        }

                        /**
                         * Запускаем драйвера
                         */
                        Transmitters.getInstance().start();

                        // Receivers first load the RCUdpRoot driver instance, then the rest
                        // through load(). They are started only later, in startServer, after the
                        // integrity check passes.
                        Receivers.getInstance().load(new RCUdpRoot());
                        Receivers.getInstance().load();
                        
                        GuardFactory.setBlocked(false);
                 
                        GuardFactory.getInstance();

                        // Called even when the main web server failed to start and is still being
                        // retried by its timer.
                        HttpServerJetty.getInstance().initLoginService();
                        startAppsServer();
                        
                        startFirmwareServer();
                        
                        // Repair runs replace the rest of startup. After fixDeviceTroubles2 or
                        // fixTroubles(true), whose results are not checked, control goes to the
                        // shutdown block and the reboot marker.
                        if(fixMode2){
                            fixDeviceTroubles2();
                        }else{
                        
                            if(fixMode){
                                fixTroubles(true);
                            }else{

                                Log.log("server","server").info("Database Integrity Control started...");
                                System.out.println("Database Integrity Control started...");
                                Root.getInstance().setServerStatus("Контроль целостности базы данных...");
                                // fixTroubles(false) logs without console detail. A true result
                                // means devices were changed or removed, so startup stops and the
                                // process exits with the reboot marker to come back up on the
                                // repaired data. A false result means the remaining services
                                // start.
                                if(fixTroubles(false)){
                                    Log.log("server","server").info("Server will be restarted after Database Integrity Control changes");
                                    System.out.println("Server will be restarted after Database Integrity Control changes");
                                    Root.getInstance().setServerStatus("Перезагрузка сервера после проверки целостности Базы Данных...");
                                }else{
                                    Log.log("server","server").info("Database Integrity Control OK");
                                    System.out.println("Database Integrity Control OK");
                                    Root.getInstance().setServerStatus("Проверка целостности Базы Данных прошла успешно");

                                    // Created in this order only after the integrity check passes;
                                    // EventConverter also needs an explicit init().
                                    ObjectFactory.getInstance();
                                    BroadcastFactory.getInstance();
                                    EventFactory.getInstance();
                                    Killer.getInstance();
                                    EventConverter.getInstance().init();
                                    WebSocketFactory.getInstance();

                                    /**
                                     * Создаем файл флага запуска сервера
                                     */
                                    File f = new File(cd + Enums.FLAG_FILE_NAME);
                                    // The flag file is the run signal, and its content is just the
                                    // start time. deleteOnExit removes it when the JVM exits, and
                                    // the loop below keeps the main thread alive until stop() or
                                    // reboot() deletes it.
                                    f.deleteOnExit();
                                    try(FileWriter fw = new FileWriter(f)){
                                        fw.write(new java.util.Date().toString());
                                    }

                                    // Loads broadcasts and starts receivers and the watchdog. If
                                    // it throws, the catch below logs the error and the process
                                    // goes on to shutdown.
                                    startServer();                            

                                    // Used heap and maximum heap in MiB. For example, a 512 MiB
                                    // heap with 128 MiB free and a 2048 MiB maximum prints "Memory
                                    // 384 / 2048".
                                    System.out.println("Memory " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024 + " / " + Runtime.getRuntime().maxMemory()  / 1024 / 1024);
                                    Log.log("server","server").info("Memory " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024 + " / " + Runtime.getRuntime().maxMemory()  / 1024 / 1024);

                                    // Both stamps are cut to whole seconds, so 1234567 ms becomes
                                    // 1234000. cal is the synchronised current time converted to
                                    // the default zone, which makes any clock drift visible next
                                    // to the system time.
                                    Timestamp sys = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
                                    Timestamp cal = new Timestamp(AtomTime.toLocal(TimeZone.getDefault(), AtomTime.currentTime()).getTime() / 1000 * 1000);
                                    
                                    Log.log("server","server").info("System time " + sys);
                                    Log.log("server","server").info("Atom time   " + cal);
                                    System.out.println("System time " + sys);
                                    System.out.println("Atom time   " + cal);

                                    Log.log("server","server").info("Default TZ is " + Tz.getDefaultID() + ", " + TimeZone.getDefault().getID());
                                    System.out.println("Default TZ is " + Tz.getDefaultID() + ", " + TimeZone.getDefault().getID());
                                    Log.log("server","server").info("Server started at " + AtomTime.localTime() + " ("+ AtomTime.currentTime() +" UTC)");
                                    System.out.println("Server started at " + AtomTime.localTime() + " ("+ AtomTime.currentTime() +" UTC)");

                                    // Null when the main web server has not started yet. If its
                                    // retry timer starts it later, this code does not mark it
                                    // ready.
                                    if(webServer != null){
                                        webServer.setReadyForWork(true);
                                    }
                                    Root.getInstance().setServerStatus("");

                                    //Работаем, пока существует файл флага запуска
                                    try{
                                        // Polls the flag file once a second. Deleting the file, or
                                        // an interrupt, ends the loop and falls through to the
                                        // shutdown block.
                                        do{
                                            Thread.sleep(1000);
                                        }while(new File(cd + Enums.FLAG_FILE_NAME).exists());
                                    }catch(InterruptedException ex){}
                                    
                                }

                            }

                        }

                    }else{
                        // Port diagnostic exit codes: 3 when Root.isDebugMoode() is true, 5 when
                        // the main web server reports it is started, 0 when every port works, 1
                        // when any port failed, and 2 on any exception.
                        try{
                            System.out.println("\nРЕЖИМ ДИАГНОСТИКИ СИСТЕМЫ");
                            if(Root.getInstance().isDebugMoode()){
                                System.out.println("[" + AtomTime.localTime() + "] Файл лицензии отсутствует или лицензия истекла");
                                System.out.println("\n[" + AtomTime.localTime() + "] Результат: Имеются проблемы. Сервер переведен в режим Шлюза");
                                System.out.println();
                                System.exit(3);
                            }else{
                                if(HttpServerJetty.getInstance().isStarted()){
                                    System.out.println("[" + AtomTime.localTime() + "] Сервер запущен. Остановите сервер перед началом теста");
                                    System.out.println("\n[" + AtomTime.localTime() + "] Результат: Неопределен");
                                    System.out.println();
                                    System.exit(5);
                                }
                                System.out.println("\n[" + AtomTime.localTime() + "] Инициализация системы...");
                                // Receivers are loaded and started without Transmitters.start or
                                // the main web server, then stopped after Health.testPorts. A
                                // stopServer failure is logged but does not change the result.
                                Receivers.getInstance().load();
                                GuardFactory.setBlocked(false);
                                Receivers.getInstance().start();
                                System.out.print("\n[" + AtomTime.localTime() + "] Тестирование доступности портов...");
                                Health.testPorts();
                                System.out.println(" Готово");
                                Receivers.getInstance().stop();
                                Transmitters.getInstance().stop();
                                try{
                                    stopServer();
                                }catch(Exception ex){
                                    Log.log("server","server").error(ex,ex);
                                }
                                if(!Health.isFailed()){
                                    System.out.println("[" + AtomTime.localTime() + "] В Вашей системе всё работает правильно");
                                    System.out.println("[" + AtomTime.localTime() + "] Результат тестирования:");
                                    // Health.getPorts maps each protocol to a map of port to ping
                                    // time in milliseconds; protocols with no ports are skipped.
                                    for(Map.Entry<?, ?> m : Health.getPorts().entrySet()){
                                        if(!((Map<?, ?>) m.getValue()).isEmpty()){
                                            System.out.println("\n[" + AtomTime.localTime() + "] Протокол " + m.getKey());
                                            for(Map.Entry<?, ?> n : ((Map<?, ?>) m.getValue()).entrySet()){
                                                System.out.println("[" + AtomTime.localTime() + "] Порт " + n.getKey() + ", пинг: " + n.getValue() + " мс");
                                            }
                                        }
                                    }
                                    System.out.println("\n[" + AtomTime.localTime() + "] Результат: Успешно");
                                    System.out.println();
                                    System.exit(0);
                                }else{
                                    // When some ports failed, any working ports are listed first,
                                    // followed by the failed ones.
                                    if(Health.isSuccessPresent()){
                                        System.out.println("[" + AtomTime.localTime() + "] Работоспособные порты:");
                                        for(Map.Entry<?, ?> m : Health.getSuccessPorts().entrySet()){
                                            if(!((Map<?, ?>) m.getValue()).isEmpty()){
                                                System.out.println("\n[" + AtomTime.localTime() + "] Протокол " + m.getKey());
                                                for(Map.Entry<?, ?> n : ((Map<?, ?>) m.getValue()).entrySet()){
                                                    System.out.println("[" + AtomTime.localTime() + "] Порт " + n.getKey() + ", пинг: " + n.getValue() + " мс");
                                                }
                                            }
                                        }
                                    }
                                    System.out.println("\n[" + AtomTime.localTime() + "] В Вашей системе существуют проблемы с доступом к портам");
                                    for(Map.Entry<?, ?> m : Health.getFailedPorts().entrySet()){
                                        if(!((Map<?, ?>) m.getValue()).isEmpty()){
                                            System.out.println("\n[" + AtomTime.localTime() + "] Протокол " + m.getKey());
                                            for(Map.Entry<?, ?> n : ((Map<?, ?>) m.getValue()).entrySet()){
                                                // A failed port's value is printed as the reason
                                                // only when it is a String; otherwise a generic
                                                // "port not available" text is shown.
                                                System.out.println("[" + AtomTime.localTime() + "] Порт " + n.getKey() + ", причина: " + (n.getValue() instanceof String ? n.getValue() : "Порт недоступен"));
                                            }
                                        }
                                    }
                                    System.out.println("\n[" + AtomTime.localTime() + "] Результат: Имеются проблемы");
                                    System.out.println();
                                    System.exit(1);
                                }
                            }
                        }catch(Exception ex){
                            // The stack trace goes to errors.log through the redirected System.err
                            // before exit code 2.
                            ex.printStackTrace(System.err);
                            System.exit(2);
                        }
                    }
                    
                }catch (Exception ex){
                    // Startup failure: the trace goes to errors.log and the server log, and
                    // execution continues to the shutdown block rather than exiting here.
                    System.err.println("Error starting server");
                    ex.printStackTrace(System.err);

                    Log.log("server","server").error("Error starting server");
                    Log.log("server","server").error(ex,ex);
                    System.err.println("Memory " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024 + " / " + Runtime.getRuntime().maxMemory()  / 1024 / 1024);
                    Log.log("server","server").info("Memory " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024 + " / " + Runtime.getRuntime().maxMemory()  / 1024 / 1024);
                }

                // Reached when the flag loop ends, after a repair run, after fixTroubles reports
                // changes, or after a startup failure. The ResourceServer is stopped under the
                // same setting that started it in startFirmwareServer. Errors here are only
                // logged.
                try{

                    stopServer();

                    if(Settings.getInstance().get("server.firmware.option.local", false)){
                        ResourceServer.getInstance().stop();
                    }   
                    
                }catch (Exception ex){
                    Log.log("server","server").error(ex,ex);
                    System.err.println("Memory " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024 + " / " + Runtime.getRuntime().maxMemory()  / 1024 / 1024);
                    Log.log("server","server").info("Memory " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024 + " / " + Runtime.getRuntime().maxMemory()  / 1024 / 1024);
                }

                // launch() in the wrapper looks for this exact text in the child's output; finding
                // it makes start() run the jar again, so exit code 0 here still leads to a
                // restart.
                Log.log("server","server").warn("FORCE REBOOT Server");
                System.out.println("FORCE REBOOT Server");
                System.exit(0);
                
            }

        }catch(Exception ex){
            // Reached for failures outside the mode branches, such as an unparsable DATE or a
            // failure of the charset reflection. The reboot marker is not printed, so a wrapper
            // running this process stops instead of relaunching it.
            ex.printStackTrace(System.err);
            Log.log("server","server").error(ex,ex);
            System.err.println("Memory " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024 + " / " + Runtime.getRuntime().maxMemory()  / 1024 / 1024);
            Log.log("server","server").info("Memory " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024 + " / " + Runtime.getRuntime().maxMemory()  / 1024 / 1024);
            System.exit(-1);
        }

    }

    /**
     * Starts the main HTTP/HTTPS server only when init reports success; otherwise webServer stays
     * null. A failed start is logged and retried every 180 seconds, the first retry after 180
     * seconds, by a Timer that cancels itself after the first successful start. webServer may
     * therefore be assigned later from the timer thread.
     */
    private static void startMainWebServer() {
        boolean init = HttpServerJetty.getInstance().init(Settings.getInstance().get("server.http.port", SettingsDefaults.HTTP_PORT),
                Settings.getInstance().get("server.https.port", SettingsDefaults.HTTPS_PORT));
        if (init) {
            try {
                webServer = HttpServerJetty.getInstance().start();
            } catch (Exception ex) {
                // The Timer's thread keeps retrying until a start succeeds; process exit still
                // happens through System.exit.
                Timer repeat = new Timer();
                repeat.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        try {
                            webServer = HttpServerJetty.getInstance().start();
                            // Reached only when start returned without throwing; purge and cancel
                            // stop any further runs of this task.
                            repeat.purge();
                            repeat.cancel();
                        } catch (Exception ex) {
                            Log.log("server","server").warn(ex, ex);
                        }
                    }
                }, 180 * 1000, 180 * 1000);
                Log.log("server","server").warn(ex, ex);
            }
        }
    }

    /**
     * Runs a local firmware ResourceServer only when server.firmware.option.local is true, on
     * server.firmware.local.port. A failed start is retried every 180 seconds until one succeeds,
     * and each retry calls init(port) again before start.
     */
    private static void startFirmwareServer() {
        if (Settings.getInstance().get("server.firmware.option.local", false)) {
            final int port = Settings.getInstance().get("server.firmware.local.port", SettingsDefaults.SERVER_FIRMWARE_LOCAL_PORT);
            try {
                ResourceServer.getInstance().init(port).start();
            } catch (Exception ex) {
                Timer repeat = new Timer();
                repeat.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        try {
                            ResourceServer.getInstance().init(port).start();
                            repeat.purge();
                            repeat.cancel();
                        } catch (Exception ex) {
                            Log.log("server","server").warn(ex, ex);
                        }
                    }
                }, 180 * 1000, 180 * 1000);
                Log.log("server","server").warn(ex, ex);
            }
        }
    }

    /**
     * Same start-and-retry pattern for the apps web server on its own HTTP and HTTPS ports. Start
     * failures are caught here, while an exception from init propagates to main's startup catch.
     * appsServer stays null until a start succeeds.
     */
    private static void startAppsServer() throws Exception {
        boolean isReady = AppsWebServer.getInstance()
                .init(Settings.getInstance().get("server.apps.http.port", SettingsDefaults.HTTP_APPS_PORT),
                        Settings.getInstance().get("server.apps.https.port", SettingsDefaults.HTTPS_APPS_PORT));
        if (isReady) {
            try {
                appsServer = AppsWebServer.getInstance().start();
            } catch (Exception ex) {
                Timer repeat = new Timer();
                repeat.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        try {
                            appsServer = AppsWebServer.getInstance().start();
                            repeat.purge();
                            repeat.cancel();
                        } catch (Exception ex) {
                            Log.log("server","server").warn(ex, ex);
                        }
                    }
                }, 180 * 1000, 180 * 1000);
                Log.log("server","server").warn(ex, ex);
            }
        }
    }

    /**
     * Formats the date with pattern yyyy in the default time zone set earlier in main and parses
     * the result back to an int.
     */
    private static int getYear(Date date){
        return Integer.parseInt(new SimpleDateFormat("yyyy").format(date));
    }
    
    /**
     * Loads broadcasts first, then starts receivers and the watchdog. A failure is logged and
     * rethrown, so main's startup catch and shutdown block handle it.
     */
    private static void startServer() throws Exception{
            Log.log("server","server").info("Starting server...");
            try{

                BroadcastFactory.getInstance().load();
                Receivers.getInstance().start();
                Watchdog.getInstance().start();
                
            }catch (Exception ex){
                Log.log("root","server").error(ex,ex);
                throw ex;
            }
    }
    
    /**
     * Releases Root first, then stops receivers, transmitters and both web servers. An exception
     * at any step skips the remaining steps and reaches the caller, which logs it.
     */
    private static void stopServer() throws Exception{
        Root.getInstance().release();
        Receivers.getInstance().stop();
        Transmitters.getInstance().stop();
        stopWebServers();
    }

    private static void stopWebServers() throws Exception {
        if (webServer != null) {
            webServer.stop();
        }
        if (appsServer != null) {
            appsServer.stop();
        }
    }

    //==================== WRAPPER ====================
    
    public static void start(String[] args){
        // Wrapper loop. Each pass rereads conf/wrapper.conf, so option changes apply on the next
        // relaunch, then builds "java -jar options dir/smpo-server.jar". It runs that command with
        // launch until the child exits without the reboot marker or stop() sets serviceTerminate.
        String cd = getModuleWorkingDir();
        System.setProperty("user.dir", cd);
        System.out.println("WRAPPER: Used working dir " + cd);
        serviceTerminate = false;
        try{
            Properties prop;
            do{
                prop = new Properties();
                // Reset on every pass, so options do not pile up across relaunches.
                String options = "";
                try{
                    try(FileInputStream confIn = new FileInputStream(cd + "/conf/wrapper.conf")){
                        prop.load(confIn);
                    }
                    // Collects wrapper.java.additional.1, .2 and so on, stopping at the first
                    // missing index, and joins them with spaces. With keys 1, 2 and 4 set, only 1
                    // and 2 are used. The joined string is later split on single spaces, so a
                    // value containing spaces becomes several arguments.
                    int index = 0;
                    while(prop.containsKey("wrapper.java.additional." + (++index))){
                        if(!options.isEmpty()){
                            options += " ";
                        }
                        options += prop.getProperty("wrapper.java.additional." + index);
                    }
                }catch (IOException ex){
                    System.out.println("WRAPPER: " + "No conf file found: " + cd + "/conf/wrapper.conf");
                    System.out.println("WRAPPER: " + "Using default options");
                }
                List<String> cmd = new ArrayList<>();
                // Runs java found on the PATH; the jar name is fixed and is resolved in the module
                // directory.
                cmd.add("java");
                cmd.add("-jar");
                if(!options.isEmpty()){
                    cmd.addAll(Arrays.asList(options.split(" ")));
                }
                cmd.add( cd + "/smpo-server.jar" );
                System.out.println("WRAPPER: Executing: " + cmd);

                // Blocks until the child exits. stop() may set serviceTerminate meanwhile from the
                // shutdown hook, which ends the loop even when the marker was seen.
                boolean reboot = launch(cmd.toArray(new String[0]));
                if(!reboot){
                    System.out.println("WRAPPER: Stop server");
                    serviceTerminate = true;
                }
                
                if(!serviceTerminate){
                    System.out.println("WRAPPER: Restart server");
                }
                
            }while(!serviceTerminate);
                
        }catch(IOException | InterruptedException ex){
            ex.printStackTrace(System.err);
        }
    }
        
    /**
     * Called by the shutdown hook. It sets serviceTerminate before deleting the flag file, so
     * start's loop does not launch a new child when the current one exits, then waits for that
     * child. The child builds the same flag path from its jar's directory, which is this user.dir.
     */
    public static void stop(String[] args){
        try{
            String cd = System.getProperty("user.dir");
            System.setProperty("user.dir", cd);
            System.out.println("WRAPPER: Used working dir " + cd);
            System.out.println("WRAPPER: Stop server");
            serviceTerminate = true;
            String flag = cd + Enums.FLAG_FILE_NAME;
            System.out.println("WRAPPER: Delete " + flag);
            File f = new File(flag);
            f.delete();
            if(serviceDescriptor != null){
                serviceDescriptor.waitFor();
            }
        }catch(InterruptedException ex){
            ex.printStackTrace(System.err);
        }
    }
    
    /**
     * The hook runs stop() when the wrapper JVM shuts down, for example on Ctrl-C or a service
     * stop, so the child server is shut down through its flag file.
     */
    private static void registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                SmpoServer.stop(new String[0]);
            } 
        });
    }
    
	/**
	 * Runs the command with stderr merged into stdout and echoes every byte to this process's
	 * System.out. It keeps the last 4096 characters, so the reboot marker is found even when it is
	 * split across two 256-byte reads. After the stream ends and the child has exited, it returns
	 * whether the marker appeared anywhere in the output.
	 */
	public static boolean launch(String[] cmdarray) throws IOException, InterruptedException{
        
        boolean reboot = false;
        StringBuilder history = new StringBuilder(4096);
        
        byte [] buffer = new byte[256];
        ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
        processBuilder.redirectErrorStream(true);
        // Stored in the static field so stop(), running on the hook thread, can wait for this
        // child.
        serviceDescriptor = processBuilder.start();
        try (InputStream in = serviceDescriptor.getInputStream()) {
            int r;
            while((r = in.read(buffer)) > 0){
                // Decodes each chunk with the default charset only for the marker search; the echo
                // below writes the raw bytes.
                history.append(new String(buffer, 0, r));
                // 1. Определяем, если строка  содержит "FORCE REBOOT Server"
                if(!reboot){
                    // Once found, reboot stays true and the search is skipped.
                    reboot = history.indexOf("FORCE REBOOT Server") != -1;
                }
                // Trims from the front. At 4300 characters, for example, the first 204 are
                // dropped, leaving the newest 4096.
                if(history.length() > 4096){
                    history.delete(0, history.length() - 4096);
                }
                System.out.write(buffer, 0, r);
            }
        }
        // The stream ends when the child closes its output; waitFor makes sure the child has
        // exited before the result is returned.
        serviceDescriptor.waitFor();
        
        return reboot;
	}
    
    /**
     * Derives the running jar's directory from the class's code-source URL. A Windows path looks
     * like /C:/dir/app.jar, so the leading slash is dropped when the third character is a colon.
     * '+' is escaped to %2B before URL-decoding so a literal plus is not turned into a space.
     * Without ".jar" in the path, as when running from a classes folder, the current directory is
     * returned.
     */
    public static String getModuleWorkingDir(){
        URL location = SmpoServer.class.getProtectionDomain().getCodeSource().getLocation();
        try {
            String sub = location.getFile().substring(2,3).equals(":") && location.getFile().substring(0,1).equals("/") ? location.getFile().substring(1) : location.getFile();
            String classLocation = URLDecoder.decode( sub.replace('/', File.separatorChar).replace("+", "%2B"), Charset.defaultCharset().name());
            int pos = classLocation.indexOf(".jar");
            if(pos != -1){
                return classLocation.substring(0, classLocation.lastIndexOf(File.separatorChar));
            }
        } catch (UnsupportedEncodingException ex) {}
        return new File("").getAbsolutePath();
    }

    /**
     * Normalises the license-server list: entries are lowercased, blank ones dropped, both srv1
     * and srv2 hosts added when missing, and the bare license.example host removed. For example,
     * "SRV1.license.example,license.example" becomes srv1 plus srv2. Entries are not trimmed, so
     * one with surrounding spaces does not count as present. The list is saved only when something
     * changed.
     */
    private static void updates() {
        //ROOT
        List<String> list = new ArrayList<>();
        for(String s : Settings.getInstance().get("root.server.address", "srv1.license.example,srv2.license.example").split(",")){
            if(!s.trim().isEmpty()){
                list.add(s.toLowerCase());
            }
        }
        boolean changes = false;
        if(!list.contains("srv1.license.example")){
            list.add("srv1.license.example");
            changes = true;
        }
        if(!list.contains("srv2.license.example")){
            list.add("srv2.license.example");
            changes = true;
        }
        if(list.contains("license.example")){
            list.remove("license.example");
            changes = true;
        }
        if(changes){
            Settings.getInstance().put("root.server.address", Toolbox.joinObjects(list));
            Settings.getInstance().saveSettingsSignal();
        }
        //KILLER
        double storagePeriod = Settings.getInstance().get("db.killer.storage.period", SettingsDefaults.DB_KILLER_STORAGE_PERIOD);
        // Either of the two listed old values is replaced by the current default; any other stored
        // value is kept.
        if(storagePeriod == 1440D || storagePeriod == 259200D){
            Settings.getInstance().put("db.killer.storage.period", SettingsDefaults.DB_KILLER_STORAGE_PERIOD);
            Settings.getInstance().saveSettingsSignal();
        }
        // Same migration rule: only the old value 100 is replaced by the current default.
        if(Settings.getInstance().get("server.blocker.limit", SettingsDefaults.SERVER_BLOCKER_LIMIT) == 100){
            Settings.getInstance().put("server.blocker.limit", SettingsDefaults.SERVER_BLOCKER_LIMIT);
            Settings.getInstance().saveSettingsSignal();
        }
        if(Settings.getInstance().get("server.kts.ckeck.period", SettingsDefaults.SERVER_KTS_CHECK_PERIOD) == 600000L){
            Settings.getInstance().put("server.kts.ckeck.period", SettingsDefaults.SERVER_KTS_CHECK_PERIOD);
            Settings.getInstance().saveSettingsSignal();
        }
    }
    
    /**
     * Merges device pairs where one device has a CID channel but no PK4 and another has a PK4
     * channel but no CID, matched when the CID oid string equals the key derived from the PK4 id6.
     * The PK4 channel moves to the CID device, and the PK4-only device is removed through
     * GuardFactory. Devices with both channels or neither take no part.
     */
    public static boolean fixDeviceTroubles2() throws SQLException {
        
        boolean was = false;
        
        // PK4-only devices keyed by the derived id6 hex, and CID-only devices keyed by oid. A
        // later device with the same key replaces an earlier one in its map.
        Map<String,IDevice> tpk4 = new HashMap<>();
        Map<String,IDevice> tcid = new HashMap<>();
        
        for(IDevice d : Device.list()){
            try{
                // getChannel reports absence by throwing ChannelNotFoundException, so each try
                // block here works as a "has no such channel" test.
                d.getChannel(ChannelType.PK4);
            }catch(ChannelNotFoundException ex){
                try{

                    IChannel cid = d.getChannel(ChannelType.CID);

                    // Concatenating with "" turns the parameter into a string, so a null oid
                    // becomes the key "null".
                    String k = cid.getParameter("oid") + "";

                    tcid.put(k, d);

                }catch(ChannelNotFoundException ex1){}
            }
            
            try{
                d.getChannel(ChannelType.CID);
            }catch(ChannelNotFoundException ex){
                try{

                    IChannel pk4 = d.getChannel(ChannelType.PK4);

                    // id6 is cast to Long, packed by Toolbox.packId6 and hex-encoded.
                    // substring(10) keeps everything from index 10 on and throws if the hex is
                    // shorter than 10 characters.
                    String k = Toolbox.toHex(Toolbox.packId6((Long)pk4.getParameter("id6"))).substring(10);

                    tpk4.put(k, d);

                }catch(ChannelNotFoundException ex1){}
            }
        }
        
        for(String id : tcid.keySet()){
            if(tpk4.containsKey(id)){
                try{
                    IDevice dpk4 = tpk4.get(id);
                    IDevice dcid = tcid.get(id);
                    
                    Log.log("dupes", id).warn("PK4 device found: " + dpk4);
                    Log.log("dupes", id).warn("CID device found: " + dcid);
                    System.err.println(id + ": PK4 device found: " + dpk4);
                    System.err.println(id + ": CID device found: " + dcid);
                    
                    // The PK4 channel is detached from its own device before being added to the
                    // CID device; the PK4-only device is then removed.
                    IChannel pk4 = tpk4.get(id).getChannel(ChannelType.PK4);
                    
                    dpk4.removeChannel(pk4);
                    
                    dcid.addChannel(pk4);
                    
                    GuardFactory.getInstance().removeDevice(dpk4);
                    
                    System.err.println(id + ": MERGE TO: " + dcid);
                    
                }catch(ChannelNotFoundException ex){}
            }
        }

        
        return was;
        
    }    
    
    /**
     * Groups devices by their PK4 channel's id6:sn6 and merges each group of two or more into the
     * member with the lowest id, then repairs contracts sharing a UUID or customer. Every step is
     * logged under the dupes context and, when show is true, also printed to System.err. Returns
     * true only when devices were changed or removed; contract repairs are saved but do not affect
     * the result.
     */
    public static boolean fixTroubles(boolean show) throws SQLException {
        boolean was = false;
        //Fix device duplicates
        Map<String,List<IDevice>> tmp = new HashMap<>();
        for(IDevice d : Device.list()){
            try{
                IChannel pk4 = d.getChannel(ChannelType.PK4);
                // Devices without a PK4 channel are skipped and never treated as duplicates; a
                // null parameter appears as "null" in the key.
                String k = pk4.getParameter("id6") + ":" + pk4.getParameter("sn6");
                if(!tmp.containsKey(k)){
                    tmp.put(k, new ArrayList<IDevice>());
                }
                tmp.get(k).add(d);
            }catch(ChannelNotFoundException ex){}
        }

        for(String key : tmp.keySet()){
            if(tmp.get(key).size() > 1){
                Log.log("dupes", key).warn("Duplicates found: " + tmp.get(key).size());
                if(show) System.err.println(key + ": Duplicates found: " +tmp.get(key).size());
                Map<String,IChannel> actual = new HashMap<>();
                long id = -1L;
                for(IDevice d : tmp.get(key)){
                    Log.log("dupes", key).warn("Analize device "+d.getId()+" "+d);
                    if(show) System.err.println(key + ": Analize device "+d.getId()+" "+d);
                    // For each driver name, keeps the channel with the latest last-packet time
                    // across the whole group; on a tie, the channel seen first stays.
                    for(IChannel c : d.getChannels()){
                        if(!actual.containsKey(c.getDriverName()) || c.getLastPacketTime().after(actual.get(c.getDriverName()).getLastPacketTime())){
                            actual.put(c.getDriverName(), c);
                        }
                    }
                    // id ends as the smallest device id in the group; for example, devices 12 and
                    // 7 give 7.
                    if(id == -1){
                        id = d.getId();
                    }else{
                        if(id > d.getId()){
                            id = d.getId();
                        }
                    }
                }
                if(id != -1){
                    Log.log("dupes", key).warn("Actual device " + id);
                    if(show) System.err.println(key + ": Actual device " + id);

                    Set<IDevice> toDelete = new HashSet<>();

                    // Worked example: devices 7 and 12 share a key, and 12 has the newer PK4
                    // channel. 7's PK4 channel is actualized from 12's and device 7 is saved,
                    // while 12 goes to toDelete. A winning channel already on the survivor changes
                    // nothing. toDelete is a set because each other device is added once per
                    // driver entry.
                    for(Map.Entry<String,IChannel> e : actual.entrySet()){
                        Log.log("dupes", key).warn("Actual channel " + e.getValue());
                        if(show) System.err.println(key + ": Actual channel " + e.getValue());
                        for(IDevice d : tmp.get(key)){
                            if(d.getId() == id){

                                // The winning channel's device id shows whether it already belongs
                                // to the survivor.
                                if(e.getValue().getDeviceID() != id){

                                    try {
                                        IChannel x = d.getChannel(e.getValue().getDriverName());
                                        ((Channel)x).actualize((Channel)e.getValue());
                                    }catch (ChannelNotFoundException ex) {
                                        // A clone is added when the survivor has no channel for
                                        // that driver, so the survivor does not take the instance
                                        // held by the device about to be removed.
                                        d.addChannel(((Channel)e.getValue()).clone());
                                    }
                                    ((Device)d).update();

                                    was = true;
                                    Log.log("dupes", key).warn("Channel updated " + d.getId() + " " + e.getValue());
                                    if(show) System.err.println(key + ": Channel updated " + d.getId() + " " + e.getValue());

                                }

                            }else{

                                toDelete.add(d);

                            }
                        }
                    }

                    // Removal runs after all channels are copied, so channels taken from these
                    // devices are already on the survivor.
                    for(IDevice d : toDelete){
                        GuardFactory.getInstance().removeDevice(d);
                        was = true;
                        Log.log("dupes", key).warn("Device removed " + d.getId() + " " + d);
                        if(show) System.err.println(key + ": Device removed " + d.getId() + " " + d);
                    }

                    
                }else{
                    // Reached only when every device in the group reports id -1.
                    Log.log("dupes", key).warn("No candidates");
                    if(show) System.err.println(key + ": No candidates");
                }
            }
            
        }
        
        //Fix contracts
        List<Contract> cList = Contract.list();
        // Compares every ordered pair of non-deleted contracts. For two contracts sharing a UUID,
        // the one earlier in the list keeps it and the other gets GuardFactory.createUuid(); when
        // the pair comes up reversed they no longer match. The same order decides which contract
        // keeps a shared customer.
        for(Contract c : cList){
            if(!c.isDeleted()){
                for(Contract x : cList){
                    if(!x.isDeleted() && x.getId() != c.getId()){
                        boolean changed = false;
                        if(x.getUuid().equals(c.getUuid())){
                            x.setUuid(GuardFactory.getInstance().createUuid());
                            Log.log("dupes", c.getNumber()).warn("Duplicated UUID " + c.getUuid() + " with " + x.getNumber());
                            if(show) System.err.println(c.getNumber() + ": Duplicated UUID " + c.getUuid() + " with " + x.getNumber());
                            changed = true;
                        }
                        // -1 means no customer, so such contracts never count as sharing. The
                        // later contract is detached to customer -1 with a new Customer that
                        // carries the first contract's time zone.
                        if(x.getCustomerID() != -1 && x.getCustomerID() == c.getCustomerID()){
                            x.setCustomerID(-1L);
                            x.setCustomer(new Customer().setTimeZone(c.getTimeZone()));
                            x.update();
                            Log.log("dupes", c.getNumber()).warn("Duplicated customer " + c.getCustomerID() + " with " + x.getNumber());
                            if(show) System.err.println(c.getNumber() + ": Duplicated customer " + c.getCustomerID() + " with " + x.getNumber());
                            changed = true;
                        }
                        if(changed){
                            x.update();
                        }
                    }
                }
            }
        }

        return was;
    }


    public static class Fake {
    }
    
    /**
     * Параллельная проверка запросов драйвера к списку серверов
     */
    public static class TestDriver {
        /**
         * Number of rounds. test() starts one thread per list entry per round, so with three
         * entries it starts 300 threads and the latch counts 300.
         */
        static int passes = 100;
        /**
         * Replies whose result number differs from the requested contract. Worker threads update
         * it only while holding the lock on list.
         */
        static int errors = 0;
        
        /**
         * Parsed once when the class initialises, from an inline JSON array; each map gives host,
         * port, contract number, login and password for one request target.
         */
        static List<Map<String, String>> list = Toolbox.parseJsonPacket("GMT-3", 
                "[" +
                    "{\"host\": \"license.example\",\"port\": \"9900\",\"number\": \"contract1\",\"login\": \"<LOGIN_1>\",\"password\": \"<PASSWORD_1>\"}," +
                    "{\"host\": \"license.example\",\"port\": \"9900\",\"number\": \"100500\",\"login\": \"<LOGIN_2>\",\"password\": \"<PASSWORD_2>\"}," +
                    "{\"host\": \"203.0.113.10\",\"port\": \"9900\",\"number\": \"contract3\",\"login\": \"<LOGIN_3>\",\"password\": \"<PASSWORD_3>\"}" +
                "]", List.class);
        
        /**
         * One thread is started per request, but every run() holds the lock on list for its whole
         * HTTP call, so the requests execute one at a time. The latch counts down in finally, so
         * await returns even when requests fail. Exceptions, including a reply without a result
         * map, are logged but not counted in errors. The method prints elapsed time and error
         * count, then exits the JVM.
         */
        public static void test() throws InterruptedException{
            CountDownLatch latch = new CountDownLatch(passes * list.size());
            long t = System.currentTimeMillis();
            errors = 0;
            for(int i = 0; i < passes; i++){
                for(Map<String, String> map : list){
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            synchronized(list){
                                try {
                                    String url = "http://"+map.get("host")+":"+map.get("port")+"/driver/customeraccount?contract=" + map.get("number");
                                    // The Authorization header is "Basic " followed by the Base64
                                    // of login:password, taken as bytes in the platform default
                                    // encoding; the request times out after 10000.
                                    String ret = HttpHelper.httpRequest(url, null, "utf-8", 10000, new HashMap<String,String>(){{put("Authorization", "Basic " + new String(Base64.getEncoder().encode((map.get("login") + ":" + map.get("password")).getBytes())));}});
                                    Map r = Toolbox.parseJsonPacket("GMT-3", ret, Map.class);
                                    boolean error = !((Map)r.get("result")).get("number").equals(map.get("number"));
                                    System.out.println((error ? "### " : "... ") + url + " ---> " + ((Map)r.get("result")).get("number"));
                                    if(error) errors++;
                                } catch (Exception ex) {
                                    Logger.getLogger(SmpoServer.class.getName()).log(Level.SEVERE, null, ex);
                                } finally {
                                    latch.countDown();
                                }
                            }
                        }
                    }).start();
                }
            }
            latch.await();
            t = System.currentTimeMillis() - t;
            System.out.println("Time " + t + " ms");
            System.out.println("Errors " + errors);
            System.exit(0);
        }
        
    }    
    
    /**
     * Deletes the flag file to end main's wait loop, checking every 100 ms while it still exists.
     * tries counts down from 100 and the exit is taken once it is already below zero: on the 102nd
     * check, after 101 delete attempts, about ten seconds. The exit prints the reboot marker
     * first, so a wrapper restarts the server, and ends with code 3.
     */
    private static void reboot(){
        String path = Toolbox.getWorkingDir() + Enums.FLAG_FILE_NAME;
        // Даем возможность завершить все операции по возможности
        int tries = 100;
        while(new File(path).exists()){
            if(tries-- < 0){
                Log.log("server","server").warn("FORCE REBOOT Server");
                System.out.println("FORCE REBOOT Server");
                System.exit(3);
                break;
            }else{
                new File(path).delete();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            
        }
        
    }    
}
