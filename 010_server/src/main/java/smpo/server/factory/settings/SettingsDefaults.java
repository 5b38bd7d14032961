/*
 * Default values for the server's settings, one public static final field per setting, all fixed
 * when the class is initialised. Each field shares its name with the constant in SettingsKeys that
 * holds the setting's key string, so a key and its fallback value can be found by the same name.
 * The one exception is INCONFIGURABLE_DEVICES, whose key constant is
 * SettingsKeys.SERVER_DEVICES_INCONFIGURABLE. Several fields call Toolbox.getWorkingDir() or
 * System.currentTimeMillis() in their initialisers, so those values depend on the process that
 * loads the class rather than being compile-time constants.
 */
package smpo.server.factory.settings;

import java.io.File;
import java.sql.Timestamp;

import smpo.common.toolbox.Toolbox;

/**
 * Holds only static fields and declares no constructor or methods; values that mix units
 * (milliseconds, seconds, days) are marked by trailing comments, and fields without one carry no
 * unit in this class.
 */
public class SettingsDefaults {
    public static final String  SERVER_DEBUG_DIR                = ""                                                    ;
    public static final String  ROOT_LIBRARY_DRIVERS            = "smpo-drivers.jar"                                    ;
    public static final String  SERVER_ADDRESS                  = ""                                                    ;
    public static final String  SERVER_CLOUD_ADDRESS            = "vendor.example:10244"                                ;
    public static final String  SERVER_PIN                      = ""                                                    ;
    public static final String  SERVER_TIMEZONE                 = ""                                                    ;
    public static final boolean SERVER_ROOT_UDP_MODE            = true                                                  ;
    public static final boolean ROOT_SSL                        = false                                                 ;
    public static final int     ROOT_TRIES                      = 3                                                     ;
    /**
     * Hosts and ports are each held as one comma-separated String; this class does not split them
     * or check that the three plain ports and the three SSL ports line up with each other or with
     * the two hosts.
     */
    public static final String  ROOT_ADDRESS                    = "srv1.vendor.example,srv2.vendor.example"             ;
    public static final String  ROOT_SSL_PORTS                  = "3120,3121,3122"                                      ;
    public static final String  ROOT_PORTS                      = "2120,2121,2122"                                      ;
    public static final int     ROOT_CONNECT_TIMEOUT            = 10 * 1000                                             ; /* 10 seconds        */
    /**
     * The product 2 * 60 * 1000 is evaluated in int arithmetic and gives 120,000.
     */
    public static final int     ROOT_TIMEOUT                    = 2 * 60 * 1000                                         ; /* 2  minutes        */
    public static final int     ROOT_SLEEP                      = 1000                                                  ; /* 1 second          */
    /**
     * Unlike its neighbours, this is a boxed Long set from the clock at class initialisation, so
     * it holds the moment this class was loaded, not a fixed value, and differs between runs.
     */
    public static final Long    ROOT_CHECK_TIME                 = System.currentTimeMillis()                            ;
    /**
     * 8192 is 8 * 1024.
     */
    public static final int     SERVER_UDP_BUFFER_SIZE          = 8192                                                  ; /* 8K byte buffer    */
    public static final int     SERVER_THREADS_MAX_TCP          = 1000                                                  ; /* 1000 threads      */
    public static final int     SERVER_THREADS_MAX_UDP          = 1000                                                  ; /* 1000 threads      */
    /**
     * The UDP delay, sleep and fail-timeout values below have no unit comment; 60000 in
     * SERVER_UDP_FAIL_TIMEOUT is 60 * 1000.
     */
    public static final int     SERVER_THREADS_MAX_UDP_DELAY    = 500                                                   ;
    public static final int     SERVER_THREADS_MAX_UDP_SLEEP    = 3                                                     ;
    public static final int     SERVER_UDP_FAIL_TIMEOUT         = 60000                                                 ;
    public static final int     SERVER_EVENTS_MAX_THREADS       = 1000                                                  ;
    /**
     * Zero here sits next to a scan period of 100; neither value is bounded by this class.
     */
    public static final int     SERVER_EVENTS_FACTORY_SLEEP     = 0                                                     ; /*0     second          */
    public static final int     SERVER_EVENTS_FACTORY_SCAN_PERIOD= 100                                                  ; 
    public static final String  SMTP_FROM_ADDRESS               = "you@example.com"                                     ;
    public static final String  SMTP_CODEPAGE                   = "UTF-8"                                               ;
    public static final String  SMTP_HOST                       = ""                                                    ;
    /**
     * 465 is the port conventionally used for SMTP over implicit TLS, and it pairs with an empty
     * SMTP_HOST, login and password.
     */
    public static final int     SMTP_PORT                       = 465                                                   ;
    public static final String  SMTP_LOGIN                      = ""                                                    ;
    public static final String  SMTP_PASSWORD                   = ""                                                    ;
    public static final boolean HTTP_APPS_WEBSERVER_ENABLE      = false                                                 ;
    public static final boolean HTTP_ENABLE                     = true                                                  ;
    public static final boolean HTTPS_ENABLE                    = false                                                 ;
    /**
     * Plain and apps web ports come in adjacent pairs, 9900/9901 for HTTP and 9800/9801 for HTTPS,
     * with HTTPS disabled and HTTP enabled.
     */
    public static final int     HTTP_PORT                       = 9900                                                  ;
    public static final int     HTTP_APPS_PORT                  = 9901                                                  ;
    public static final int     HTTPS_PORT                      = 9800                                                  ;
    public static final int     HTTPS_APPS_PORT                 = 9801                                                  ;
    /**
     * HTTP_THREADS_AMOUNT (20) is below HTTP_THREADS_AMOUNT_MAX (200); this class does not enforce
     * that ordering if either is changed.
     */
    public static final int     HTTP_THREADS_AMOUNT             = 20                                                    ; /* number in round   */
    public static final int     HTTP_THREADS_AMOUNT_MAX         = 200                                                   ; /* max number        */
    public static final boolean WEB_SERVER_LOGGING_ENABLE       = true                                                  ;
    public static final boolean WEB_APPS_LOGGING_ENABLE         = true                                                  ;
    public static final int     HTTP_RETAIN_DAYS                = 31                                                    ;
    public static final boolean SERVER_DEBUG_MODE               = true                                                  ;
    /**
     * 64000000L is written in decimal, so it is 64 million and not 64 * 1024 * 1024 (67,108,864).
     */
    public static final long    SERVER_DEBUG_MAX_SIZE           = 64000000L                                             ;
    public static final int     SERVER_DEBUG_MAX_LOGS_AMOUNT    = 3                                                     ;
    /**
     * Built when the class loads, by joining the working directory and "logs" with the platform
     * separator character.
     */
    public static final String  SERVER_DEBUG_LOGS_PATH          = Toolbox.getWorkingDir() + File.separatorChar + "logs";
    public static final String  SERVER_DEBUG_LOGS_PATTERN       = "%d [%5p] %X{context}: %m %n"                         ;
    public static final boolean SERVER_TIMESYNC_ENABLE          = true                                                  ;
    public static final boolean SERVER_TIMESYNC_ON_START        = true                                                  ;
    /**
     * The L suffix makes the product long; it equals 600,000, matching the 10 minutes noted.
     */
    public static final long    SERVER_TIMESYNC_PERIOD          = 10 * 60 * 1000L                                       ; /* 10 minutes in ms  */
    /**
     * The host names are joined into one comma-separated string at compile time; the trailing
     * comma on the first part is what separates the two halves.
     */
    public static final String  SERVER_TIMESYNC_SERVERS         = "time.nist.gov,time-nw.nist.gov,time-a.nist.gov,"+
                                                                  "time-b.nist.gov,time.windows.com"                    ;
    public static final boolean SERVER_FIRMWARE_LOCAL_ENABLE    = false                                                 ; 
    /**
     * Built like SERVER_DEBUG_LOGS_PATH, with "firmware" as the last path element under the
     * working directory.
     */
    public static final String  SERVER_FIRMWARE_LOCAL_PATH      = Toolbox.getWorkingDir() + File.separatorChar+"firmware";
    public static final String  SERVER_FIRMWARE_LOCAL_ADDRESS   = ""                                                    ; 
    public static final int     SERVER_FIRMWARE_LOCAL_PORT      = 9990                                                  ; 
    public static final String  SERVER_FIRMWARE_URL             = "http://www.download.vendor.example/firmware/"        ;
    public static final boolean SERVER_BLOCKER_ENABLE           = true                                                  ;
    /**
     * The underscore in 10_000 is only a digit separator; the value is 10000.
     */
    public static final int     SERVER_BLOCKER_LIMIT            = 10_000                                                ;
    /**
     * 60 * 60 * 1000L gives 3,600,000, computed in long because of the L suffix.
     */
    public static final long    SERVER_BLOCKER_PAUSE            = 60*60*1000L                                           ;
    /**
     * Comma-separated model list; its key constant is named SERVER_DEVICES_INCONFIGURABLE in
     * SettingsKeys, so it cannot be found there by this field's name.
     */
    public static final String  INCONFIGURABLE_DEVICES          = "J2420,J2422,J2426,J2427,J2428,J2429"                 ;
    public static final boolean SERVER_BALANCE_CONTROL_DISARM   = false                                                 ;    	
    public static final long    SERVER_KTS_CHECK_PERIOD         = 120000L                                               ;    	
    /**
     * 24 * 60 * 60 * 1000L gives 86,400,000, one day when counted in milliseconds, while the depth
     * settings further down are counted in days.
     */
    public static final long    SERVER_HISTORY_DEPTH            = 24 * 60 * 60 * 1000L                                  ;

    public static final int     WATCHER_PORTS_COUNT             = 1                                                     ;
    
    public static final boolean PRODUCTION_SERVER               = false                                                 ;
    /**
     * Stored as a long even though it counts days, so it can be combined with millisecond values
     * without narrowing.
     */
    public static final long    PRODUCTION_SERVER_DEPTH         = 30                                                    ; // days 

    public static final boolean SERVER_MIRROR_MYSELF            = false                                                 ;
    public static final long    SERVER_MIRROR_DEPTH             = 3                                                     ; // days 
    
    public static final long    SERVER_EPPS_DUTY_PERIOD         = 10                                                    ; // second
    /**
     * Equal to HTTP_PORT (9900); this class does not keep the two values apart.
     */
    public static final int     WEBARM_MIRROR_PORT              = 9900                                                  ;

    public static final int     CONFIG_INVALIDATE_TIMEOUT       = 10                                                    ;
    /**
     * 5 * 60 is 300 seconds.
     */
    public static final long    SERVER_FAULT_QUERY_PERIOD       = 5 * 60                                                ; // seconds    // 5 minutes
    /**
     * The product is computed in int (60,000) and then widened to long; an int product larger than
     * 2,147,483,647 would overflow before the widening, which is why the other long fields
     * multiply with an L literal.
     */
    public static final long    WATCHDOG_CHECK_ONLINE_TIMEOUT   = 1 * 60 * 1000                                         ; // milliseconds

    public static final int     WATCHDOG_CHECK_ONLINE_THREADS   = 100                                                   ; 
    /**
     * Also int arithmetic widened to long: 10 * 60 * 1000 gives 600,000.
     */
    public static final long    WATCHDOG_GRAPH_CONTROL_PERIOD   = 10 * 60 * 1000                                        ; // milliseconds // 10 minutes

    public static final int     BILLING_COLLECT_LEVEL           = 1                                                     ; 

    public static final long    SERVER_SURVEY_PERIOD            = 10                                                    ; 
    public static final long    SERVER_SURVEY_TIMEOUT           = 60                                                    ; 
    public static final int     SERVER_SURVEY_LIMIT             = 10                                                    ; 
    
    public static final String  RECEIVER_GSMMODEM_PORTS         = "7101,7102"                                           ; 
    public static final String  RECEIVER_DELTA_GSMMODEM_PORTS   = "7103,7104"                                           ; 
    /**
     * Written as a hyphenated range, while the two GSM modem entries above are comma-separated
     * lists of two ports.
     */
    public static final String  RECEIVER_UDPPK4_PORTS           = "10000-19999"                                         ;
    /**
     * 10 * 60 * 1000 + 33000 gives 600,000 + 33,000 = 633,000, computed in int and widened to
     * long.
     */
    public static final long    RECEIVER_GSMMODEM_CHANNEL_TIMEOUT = 10*60*1000+33000                                     ; // 10 minutes + 33 sec's
    /**
     * The three receiver preset IDs all default to 1.
     */
    public static final long    RECEIVER_SURGARD_PRESET_ID      = 1                                                     ;   
    public static final long    RECEIVER_EPPS_PRESET_ID         = 1                                                     ;   
    public static final long    RECEIVER_ARM7_PRESET_ID         = 1                                                     ;   
    public static final int     RECEIVER_RESTORE_TIMEOUT        = 3000                                                  ; // 3 seconds

    public static final boolean DB_KILLER_ENABLED               = true                                                  ;
    /**
     * The Unix epoch written as text in "yyyy-MM-dd HH:mm:ss" form, the same instant that
     * BACKUP_LAST and BACKUP_SYSTEM_LAST hold as Timestamp(0).
     */
    public static final String  DB_KILLER_LAST_SCAN             = "1970-01-01 00:00:00"                                 ;
    /**
     * Both killer periods are doubles; 1440.0 and 525600.0 carry no unit comment here.
     */
    public static final double  DB_KILLER_START_PERIOD          = 1440.0                                                ;
    /**
     * Times of day are held as "HH:mm" strings here and in DAILY_TIME and DAILY_SYSTEM_TIME; this
     * class does not check their format.
     */
    public static final String  DB_KILLER_START_TIME            = "19:30"                                               ;
    public static final int     DB_KILLER_STORAGE_LIMIT         = 1000                                                  ;
    public static final double  DB_KILLER_STORAGE_PERIOD        = 525600.0                                              ;
    public static final String  DB_HOST                         = "localhost"                                           ;
    public static final String  DB_NAME                         = "jupiter"                                             ;
    public static final String  DB_SCHEMA                       = ""                                                    ;
    public static final String  DB_USERNAME                     = "postgres"                                            ;
    public static final String  DB_PASSWORD                     = "postgres"                                            ;
    public static final boolean DB_SQL_PRINT                    = false                                                 ;
    /**
     * The data-ring limits are 10 for general entries and 30 for events.
     */
    public static final int     DB_DATARING_MAX                 = 10                                                    ;
    public static final int     DB_DATARING_EVENTS_MAX          = 30                                                    ;
    public static final boolean DAILY_BACKUPS                   = false                                                 ;
    public static final String  DAILY_TIME                      = "03:00"                                               ;
    public static final int     BACKUP_PERIOD                   = 30                                                    ;
    /**
     * System backups default to on while DAILY_BACKUPS defaults to off, both scheduled for "03:00"
     * with a period of 30.
     */
    public static final boolean DAILY_SYSTEM_BACKUPS            = true                                                 ;
    public static final String  DAILY_SYSTEM_TIME               = "03:00"                                               ;
    public static final int     BACKUP_SYSTEM_PERIOD            = 30                                                    ;
    /**
     * Joined with a literal "/" rather than File.separatorChar as the log and firmware paths are.
     */
    public static final String  BACKUP_PATH                     = Toolbox.getWorkingDir()+"/backup"                     ;
    /**
     * Assigned from BACKUP_PATH, so both fields refer to the same String built at class
     * initialisation.
     */
    public static final String  BACKUP_SYSTEM_PATH              = BACKUP_PATH                                           ;
    /**
     * Timestamp(0) is the epoch instant, matching the text value of DB_KILLER_LAST_SCAN.
     */
    public static final Timestamp BACKUP_SYSTEM_LAST            = new Timestamp(0)                                      ;
    public static final Timestamp BACKUP_LAST                   = new Timestamp(0)                                      ;
    /**
     * An empty array rather than null, so code that loops over it runs zero times.
     */
    public static final int[]   BACKUP_EXCLUDE_WATCHERS         = new int[] {}                                          ;
    /**
     * The PostgreSQL dump and restore programs named without a directory.
     */
    public static final String  BACKUP_TOOL                     = "pg_dump"                                             ;
    public static final String  RESTORE_TOOL                    = "pg_restore"                                          ;
    
    /**
     * Built from the working directory, a "conf" folder and the keystore file name, joined with
     * the platform separator.
     */
    public static final String  KEYSTORE                        = Toolbox.getWorkingDir() + 
                                                                  File.separatorChar + "conf"+ File.separatorChar+
                                                                  "smpo-keystore.jks"                                   ;
    public static final String  KEYSTORE_PASSWORD               = "password"                                            ;
    public static final String  KEYSTORE_KEY_PASSWORD           = "password"                                            ;
    public static final boolean SERVER_LOADING_WATCHES_SHOW     = true                                                  ;
    /**
     * The last two flags both default to true and have keys in SettingsKeys but none in
     * SettingsTemplateKeys.
     */
    public static final boolean SERVER_FIX_OBJECT_BILLINGS      = true                                                  ;    
}
