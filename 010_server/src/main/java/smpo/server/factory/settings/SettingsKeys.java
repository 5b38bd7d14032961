/*
 * Key strings for the server's settings, one public static final field per setting, named like the
 * matching default in SettingsDefaults so the key and its default share a field name. Keys are
 * mostly dotted lower-case paths grouped by prefix: "server.", "root.", "watchdog.", "receiver.",
 * "db." and "productionserver". No two constants here share the same key string, so each setting
 * has its own key. Where the field name and the key text differ, the key text is what this class
 * provides.
 */
package smpo.server.factory.settings;

/**
 * Only static fields, no constructor or methods; SettingsDefaults lists a value under each field
 * name here except SERVER_DEVICES_INCONFIGURABLE, whose default there is INCONFIGURABLE_DEVICES.
 */
public class SettingsKeys {
    /**
     * The one key here in upper-case underscore form rather than the dotted lower-case style used
     * by the rest.
     */
    public static final String  SERVER_DEBUG_DIR                = "DEBUG_1964_MODULES_PATH"                 ;
    public static final String  ROOT_LIBRARY_DRIVERS            = "root.library.drivers"                    ;
    public static final String  SERVER_ADDRESS                  = "server.address"                          ;
    public static final String  SERVER_CLOUD_ADDRESS            = "server.cloud.address"                    ;
    public static final String  SERVER_PIN                      = "server.pin"                              ;
    /**
     * The key text includes "default", which the field name does not.
     */
    public static final String  SERVER_TIMEZONE                 = "server.default.timezone"                 ;
    public static final String  SERVER_ROOT_UDP_MODE            = "server.root.udpmode"                     ;
    /**
     * The root group uses the prefix "root.server." for most entries; ROOT_LIBRARY_DRIVERS and
     * ROOT_CHECK_TIME use only "root.".
     */
    public static final String  ROOT_SSL                        = "root.server.ssl"                         ;
    public static final String  ROOT_TRIES                      = "root.server.tries"                       ;
    public static final String  ROOT_ADDRESS                    = "root.server.address"                     ;
    /**
     * Both port keys end in the singular "port", though their defaults in SettingsDefaults are
     * comma-separated lists of three ports.
     */
    public static final String  ROOT_SSL_PORTS                  = "root.server.ssl.port"                    ;
    public static final String  ROOT_PORTS                      = "root.server.port"                        ;
    public static final String  ROOT_CONNECT_TIMEOUT            = "root.server.connect.timeout"             ;
    public static final String  ROOT_TIMEOUT                    = "root.server.timeout"                     ;
    public static final String  ROOT_SLEEP                      = "root.server.sleep"                       ;
    /**
     * Pairs with SettingsDefaults.ROOT_CHECK_TIME, which is the class-load time rather than a
     * fixed value.
     */
    public static final String  ROOT_CHECK_TIME                 = "root.check.time"                         ;
    /**
     * The thread and buffer keys collapse words ("buffersize", "maxthreads" below) where the field
     * names use underscores.
     */
    public static final String  SERVER_UDP_BUFFER_SIZE          = "server.udp.buffersize"                   ;
    public static final String  SERVER_THREADS_MAX_TCP          = "server.threads.max.tcp"                  ;
    public static final String  SERVER_THREADS_MAX_UDP          = "server.threads.max.udp"                  ;
    public static final String  SERVER_THREADS_MAX_UDP_DELAY    = "server.threads.max.udp.delay"            ;
    public static final String  SERVER_THREADS_MAX_UDP_SLEEP    = "server.threads.max.udp.sleep"            ;
    public static final String  SERVER_UDP_FAIL_TIMEOUT         = "server.udp.fail.timeout"                 ;
    public static final String  SERVER_EVENTS_MAX_THREADS       = "server.events.maxthreads"                ;
    public static final String  SERVER_EVENTS_FACTORY_SLEEP     = "server.events.factory.sleep"             ;
    public static final String  SERVER_EVENTS_FACTORY_SCAN_PERIOD= "server.events.factory.scan.period"      ;
    /**
     * The SMTP keys sit under "server.smtp."; SettingsTemplateKeys carries a separate underscore
     * form of the same six settings.
     */
    public static final String  SMTP_FROM_ADDRESS               = "server.smtp.from"                        ;
    public static final String  SMTP_CODEPAGE                   = "server.smtp.codepage"                    ;
    public static final String  SMTP_HOST                       = "server.smtp.host"                        ;
    public static final String  SMTP_PORT                       = "server.smtp.port"                        ;
    public static final String  SMTP_LOGIN                      = "server.smtp.login"                       ;
    public static final String  SMTP_PASSWORD                   = "server.smtp.password"                    ;
    /**
     * The apps web server keys use "server.apps." while the main web server keys use
     * "server.http." or "server.https.".
     */
    public static final String  HTTP_APPS_WEBSERVER_ENABLE      = "server.apps.webserver.enable"            ;
    public static final String  HTTP_ENABLE                     = "server.http.enable"                      ;
    public static final String  HTTPS_ENABLE                    = "server.https.enable"                     ;
    public static final String  HTTP_PORT                       = "server.http.port"                        ;
    public static final String  HTTP_APPS_PORT                  = "server.apps.http.port"                   ;
    public static final String  HTTPS_PORT                      = "server.https.port"                       ;
    public static final String  HTTPS_APPS_PORT                 = "server.apps.https.port"                  ;
    public static final String  HTTP_THREADS_AMOUNT             = "server.http.threads.amount"              ;
    public static final String  HTTP_THREADS_AMOUNT_MAX         = "server.http.threads.amount.max"          ;
    /**
     * The logging flags for the main and apps servers differ only in the "http" and "apps"
     * segments.
     */
    public static final String  WEB_SERVER_LOGGING_ENABLE       = "server.http.logging.enable"              ;
    public static final String  WEB_APPS_LOGGING_ENABLE         = "server.apps.logging.enable"              ;
    public static final String  HTTP_RETAIN_DAYS                = "server.http.retain.days"                 ;
    public static final String  SERVER_DEBUG_MODE               = "server.debug.mode"                       ;
    public static final String  SERVER_DEBUG_MAX_SIZE           = "server.debug.max.size"                   ;
    /**
     * The field says LOGS_AMOUNT but the key text ends in "index"; SettingsTemplateKeys uses the
     * matching "debug_max_index".
     */
    public static final String  SERVER_DEBUG_MAX_LOGS_AMOUNT    = "server.debug.max.index"                  ;
    public static final String  SERVER_DEBUG_LOGS_PATH          = "server.debug.log.path"                   ;
    /**
     * Has no counterpart in SettingsTemplateKeys, unlike the other debug keys.
     */
    public static final String  SERVER_DEBUG_LOGS_PATTERN       = "server.debug.log.pattern"                ;
    public static final String  SERVER_TIMESYNC_ENABLE          = "server.timesync.enable"                  ;
    public static final String  SERVER_TIMESYNC_ON_START        = "server.timesync.onstart"                 ;
    public static final String  SERVER_TIMESYNC_PERIOD          = "server.timesync.period"                  ;
    public static final String  SERVER_TIMESYNC_SERVERS         = "server.timesync.server"                  ;
    /**
     * The enable flag's key reads "option.local" rather than "local.enable".
     */
    public static final String  SERVER_FIRMWARE_LOCAL_ENABLE    = "server.firmware.option.local"            ;
    public static final String  SERVER_FIRMWARE_LOCAL_PATH      = "server.firmware.local.path"              ;
    public static final String  SERVER_FIRMWARE_LOCAL_ADDRESS   = "server.firmware.local.address"           ;
    public static final String  SERVER_FIRMWARE_LOCAL_PORT      = "server.firmware.local.port"              ;
    /**
     * The firmware URL key has no counterpart in SettingsTemplateKeys, unlike the four local
     * firmware keys above it.
     */
    public static final String  SERVER_FIRMWARE_URL             = "server.firmware.url"                     ;
    /**
     * The key says "enabled" while most other enable flags here end in "enable".
     */
    public static final String  SERVER_BLOCKER_ENABLE           = "server.blocker.enabled"                  ;
    public static final String  SERVER_BLOCKER_LIMIT            = "server.blocker.limit"                    ;
    public static final String  SERVER_BLOCKER_PAUSE            = "server.blocker.pause"                    ;
    /**
     * Field name differs from SettingsDefaults.INCONFIGURABLE_DEVICES; the default is reached by
     * that other name.
     */
    public static final String  SERVER_DEVICES_INCONFIGURABLE   = "server.devices.inconfigurable"           ;
    public static final String  SERVER_BALANCE_CONTROL_DISARM   = "server.balance.control.disarm"           ;
    /**
     * The key text is kept exactly as written, including its spelling of "ckeck", since this
     * string is the key itself.
     */
    public static final String  SERVER_KTS_CHECK_PERIOD         = "server.kts.ckeck.period"                 ;
    /**
     * Its default in SettingsDefaults is counted in milliseconds, while the mirror and production
     * depths are counted in days.
     */
    public static final String  SERVER_HISTORY_DEPTH            = "server.history.depth"                    ;

    /**
     * The only key under the "watcher." prefix.
     */
    public static final String  WATCHER_PORTS_COUNT             = "watcher.ports.count"                     ;

    /**
     * The production-server pair have no "server." prefix; the depth key extends the flag key with
     * ".depth".
     */
    public static final String  PRODUCTION_SERVER               = "productionserver"                        ;
    public static final String  PRODUCTION_SERVER_DEPTH         = "productionserver.depth"                  ;

    /**
     * The mirror pair both sit under "server.mirror."; the default depth is in days.
     */
    public static final String  SERVER_MIRROR_MYSELF            = "server.mirror.myself"                    ;
    public static final String  SERVER_MIRROR_DEPTH             = "server.mirror.depth"                     ;
    
    /**
     * Key text names an HTTP port under "server.webarm.mirror."; its default equals the main HTTP
     * port.
     */
    public static final String  WEBARM_MIRROR_PORT              = "server.webarm.mirror.http.port"          ;
    
    /**
     * Default is in seconds, per SettingsDefaults.
     */
    public static final String  SERVER_EPPS_DUTY_PERIOD         = "server.epps.duty.period" ;

    /**
     * The config timeout key has no unit in its text or in its default's comment.
     */
    public static final String  CONFIG_INVALIDATE_TIMEOUT       = "server.config.invalidate.timeout"        ;
    public static final String  SERVER_FAULT_QUERY_PERIOD       = "server.fault.query.period"               ;
    /**
     * The watchdog keys share the "watchdog." prefix; the online-check timeout default is in
     * milliseconds.
     */
    public static final String  WATCHDOG_CHECK_ONLINE_TIMEOUT   = "watchdog.check.online.timeout"           ;

    /**
     * The key adds ".max" to "threads", which the field name does not show.
     */
    public static final String  WATCHDOG_CHECK_ONLINE_THREADS   = "watchdog.check.online.threads.max"       ;
    public static final String  WATCHDOG_GRAPH_CONTROL_PERIOD   = "watchdog.graph.control.period"           ;

    /**
     * Filed under the "watchdog." prefix although the field name starts with BILLING; the key
     * keeps its spelling "biling".
     */
    public static final String  BILLING_COLLECT_LEVEL           = "watchdog.biling.collect.level"           ;

    /**
     * The survey keys give period, timeout and limit; their defaults carry no unit comment.
     */
    public static final String  SERVER_SURVEY_PERIOD            = "server.survey.period"                    ;
    public static final String  SERVER_SURVEY_TIMEOUT           = "server.survey.timeout"                   ;
    public static final String  SERVER_SURVEY_LIMIT             = "server.survey.limit"                     ;
    
    /**
     * Receiver keys embed mixed-case receiver names such as "GSMModem" and "UdpPK4Jupiter"; the
     * channel-timeout key writes "GsmModem" in a different case.
     */
    public static final String  RECEIVER_GSMMODEM_PORTS         = "receiver.GSMModem.ports"                 ;
    public static final String  RECEIVER_DELTA_GSMMODEM_PORTS   = "receiver.DeltaGSMModem.ports"            ;
    public static final String  RECEIVER_UDPPK4_PORTS           = "receiver.UdpPK4Jupiter.ports"            ;
    /**
     * The last segment is camel-case "channelFaultTimeout" rather than dotted words.
     */
    public static final String  RECEIVER_GSMMODEM_CHANNEL_TIMEOUT= "receiver.GsmModem.channelFaultTimeout"   ;
    /**
     * The three preset-ID keys share the form "receiver.Tcp<Name>.presetID".
     */
    public static final String  RECEIVER_SURGARD_PRESET_ID      = "receiver.TcpSurgard.presetID"            ;
    public static final String  RECEIVER_EPPS_PRESET_ID         = "receiver.TcpEPPS.presetID"               ;
    public static final String  RECEIVER_ARM7_PRESET_ID         = "receiver.TcpARM7.presetID"               ;
    /**
     * Starts with "server.receiver." rather than "receiver." like the other receiver keys.
     */
    public static final String  RECEIVER_RESTORE_TIMEOUT        = "server.receiver.restore.timeout"         ;

    /**
     * The killer keys share "db.killer."; the enable key ends in "enable" while the field ends in
     * ENABLED.
     */
    public static final String  DB_KILLER_ENABLED               = "db.killer.enable"                        ;
    public static final String  DB_KILLER_LAST_SCAN             = "db.killer.last.scan"                     ;
    public static final String  DB_KILLER_START_PERIOD          = "db.killer.start.period"                  ;
    public static final String  DB_KILLER_START_TIME            = "db.killer.start.time"                    ;
    public static final String  DB_KILLER_STORAGE_LIMIT         = "db.killer.storage.limit"                 ;
    public static final String  DB_KILLER_STORAGE_PERIOD        = "db.killer.storage.period"                ;
    /**
     * The connection keys map one to one onto the DB_ defaults in SettingsDefaults.
     */
    public static final String  DB_HOST                         = "db.host"                                 ;
    public static final String  DB_NAME                         = "db.name"                                 ;
    public static final String  DB_SCHEMA                       = "db.schema"                               ;
    public static final String  DB_USERNAME                     = "db.username"                             ;
    public static final String  DB_PASSWORD                     = "db.password"                             ;
    public static final String  DB_SQL_PRINT                    = "db.sql.print"                            ;
    public static final String  DB_DATARING_MAX                 = "db.dataring.max"                         ;
    public static final String  DB_DATARING_EVENTS_MAX          = "db.dataring.events.max"                  ;
    /**
     * The field names start with DAILY_ or BACKUP_ but every backup key sits under "db.backup.".
     */
    public static final String  DAILY_BACKUPS                   = "db.backup.daily.enable"                  ;
    public static final String  DAILY_TIME                      = "db.backup.daily.time"                    ;
    /**
     * The storage period key adds ".storage.period" to the daily prefix; the system variant
     * inserts ".system" before it.
     */
    public static final String  BACKUP_PERIOD                   = "db.backup.daily.storage.period"          ;
    public static final String  DAILY_SYSTEM_BACKUPS            = "db.backup.daily.system.enable"           ;
    public static final String  DAILY_SYSTEM_TIME               = "db.backup.daily.system.time"             ;
    public static final String  BACKUP_SYSTEM_PERIOD            = "db.backup.daily.system.storage.period"   ;
    public static final String  BACKUP_PATH                     = "db.backup.path"                          ;
    /**
     * Has its own key although its default in SettingsDefaults is the same string as BACKUP_PATH.
     */
    public static final String  BACKUP_SYSTEM_PATH              = "db.backup.system.path"                   ;
    /**
     * The two "last" keys pair with Timestamp(0) defaults in SettingsDefaults.
     */
    public static final String  BACKUP_SYSTEM_LAST              = "db.backup.daily.system.last"             ;
    public static final String  BACKUP_LAST                     = "db.backup.daily.last"                    ;
    /**
     * Pairs with an int array default, the only array among the defaults.
     */
    public static final String  BACKUP_EXCLUDE_WATCHERS         = "db.backup.exclude.watchers"              ;
    /**
     * The tool keys use "db.tools." rather than "db.backup.".
     */
    public static final String  BACKUP_TOOL                     = "db.tools.backup"                         ;
    public static final String  RESTORE_TOOL                    = "db.tools.restore"                        ;
    /**
     * The keystore keys sit under "server.key."; the key password key repeats "key" in
     * "server.key.key.password".
     */
    public static final String  KEYSTORE                        = "server.key.store"                        ;
    public static final String  KEYSTORE_PASSWORD               = "server.key.password"                     ;
    public static final String  KEYSTORE_KEY_PASSWORD           = "server.key.key.password"                 ;
    /**
     * The last two keys have defaults in SettingsDefaults but no counterpart in
     * SettingsTemplateKeys.
     */
    public static final String  SERVER_LOADING_WATCHES_SHOW     = "server.loading.watches.show"             ;
    public static final String  SERVER_FIX_OBJECT_BILLINGS      = "server.fix.object.billings"              ;
}
