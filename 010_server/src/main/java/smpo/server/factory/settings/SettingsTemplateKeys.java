/*
 * A second, underscore-style set of key strings for part of the settings: SMTP, web servers, debug
 * logging, time sync, local firmware, blocker, database, backups, the database killer and the
 * keystore. Field names match those in SettingsKeys and SettingsDefaults, so one name reaches all
 * three forms. DB_KILLER_START_WEEKDAY is the exception: it has no field of that name in either of
 * the other classes.
 */
package smpo.server.factory.settings;

/**
 * Only static String fields with lower-case underscore values, no constructor or methods; no two
 * constants share a value.
 */
public class SettingsTemplateKeys {
    /**
     * The SMTP keys drop the "smtp" prefix, so "server_host" and "server_port" here are the SMTP
     * host and port, not the web server's.
     */
    public static final String SMTP_FROM_ADDRESS     = "from_address"          ;
    public static final String SMTP_CODEPAGE         = "codepage"              ;
    public static final String SMTP_HOST             = "server_host"           ;
    public static final String SMTP_PORT             = "server_port"           ;
    public static final String SMTP_LOGIN            = "server_login"          ;
    public static final String SMTP_PASSWORD         = "server_password"       ;
    
    /**
     * The web group adds "apps_" to mark the apps server, as SettingsKeys does with ".apps.".
     */
    public static final String HTTP_APPS_WEBSERVER_ENABLE = "apps_webserver_enable" ;
    public static final String HTTP_ENABLE           = "http_enable"           ;
    public static final String HTTPS_ENABLE          = "https_enable"          ;
    public static final String HTTP_PORT             = "http_port"             ;
    public static final String HTTP_APPS_PORT        = "apps_http_port"        ;
    public static final String HTTPS_PORT            = "https_port"            ;
    public static final String HTTPS_APPS_PORT       = "apps_https_port"       ;
    /**
     * The thread count keys have no "http" in their text, unlike their field names.
     */
    public static final String HTTP_THREADS_AMOUNT   = "threads_amount"        ;
    public static final String HTTP_THREADS_AMOUNT_MAX  = "threads_amount_max" ;
    /**
     * The logging and retain keys keep the "server_" prefix that the other web keys here drop.
     */
    public static final String WEB_SERVER_LOGGING_ENABLE= "server_http_logging_enable";
    public static final String WEB_APPS_LOGGING_ENABLE= "server_apps_logging_enable";
    public static final String HTTP_RETAIN_DAYS      = "server_http_retain_days";
    
    /**
     * The debug group has no SERVER_DEBUG_LOGS_PATTERN or SERVER_DEBUG_DIR entry.
     */
    public static final String SERVER_DEBUG_MODE     = "debug_mode"            ;
    public static final String SERVER_DEBUG_MAX_SIZE = "debug_max_size"        ;
    /**
     * Ends in "index" to match "server.debug.max.index" in SettingsKeys, not the field's AMOUNT.
     */
    public static final String SERVER_DEBUG_MAX_LOGS_AMOUNT="debug_max_index"  ;
    public static final String SERVER_DEBUG_LOGS_PATH= "debug_log_path"        ;
    
    /**
     * The time sync keys follow the dotted keys with dots replaced by underscores and "server"
     * dropped.
     */
    public static final String SERVER_TIMESYNC_ENABLE= "timesync_enable"       ;
    public static final String SERVER_TIMESYNC_ON_START= "timesync_onstart"    ;
    public static final String SERVER_TIMESYNC_PERIOD= "timesync_period"       ;
    public static final String SERVER_TIMESYNC_SERVERS="timesync_server"       ;
    /**
     * The firmware and blocker keys keep the "server_" prefix, unlike the time sync and debug
     * keys.
     */
    public static final String SERVER_FIRMWARE_LOCAL_ENABLE = "server_firmware_option_local";
    public static final String SERVER_FIRMWARE_LOCAL_PATH   = "server_firmware_local_path" ;
    public static final String SERVER_FIRMWARE_LOCAL_ADDRESS= "server_firmware_local_address"; 
    public static final String SERVER_FIRMWARE_LOCAL_PORT   = "server_firmware_local_port" ; 
    public static final String SERVER_BLOCKER_ENABLE        = "server_blocker_enabled" ;
    public static final String SERVER_BLOCKER_LIMIT         = "server_blocker_limit" ;
    public static final String SERVER_BLOCKER_PAUSE         = "server_blocker_pause" ;
    
    /**
     * The DB keys are the dotted SettingsKeys forms with the dot turned into an underscore.
     */
    public static final String DB_HOST                      = "db_host"               ;
    public static final String DB_NAME                      = "db_name"               ;
    public static final String DB_SCHEMA                    = "db_schema"             ;
    public static final String DB_USERNAME                  = "db_username"           ;
    public static final String DB_PASSWORD                  = "db_password"           ;
    public static final String DB_SQL_PRINT                 = "db_sql_print"          ;
    /**
     * The backup keys differ from the dotted ones, for example "daily_backups" against
     * "db.backup.daily.enable".
     */
    public static final String DAILY_BACKUPS                = "daily_backups"         ;
    public static final String DAILY_TIME                   = "daily_time"            ;
    public static final String BACKUP_PERIOD                = "backup_period"         ;
    public static final String DAILY_SYSTEM_BACKUPS         = "daily_system_backups"  ;
    public static final String DAILY_SYSTEM_TIME            = "daily_system_time"     ;
    public static final String BACKUP_SYSTEM_PERIOD         = "backup_system_period"  ;
    public static final String BACKUP_PATH                  = "backup_path"           ;
    /**
     * Puts "system" after "path", the reverse of the dotted "db.backup.system.path".
     */
    public static final String BACKUP_SYSTEM_PATH           = "backup_path_system"    ;
    public static final String DB_KILLER_ENABLED            = "db_killer_enable"      ;
    public static final String DB_KILLER_STORAGE_PERIOD     = "db_killer_storage_period";
    /**
     * DB_KILLER_LAST_SCAN and DB_KILLER_STORAGE_LIMIT have no entry in this group.
     */
    public static final String DB_KILLER_START_PERIOD       = "db_killer_start_period";
    public static final String DB_KILLER_START_TIME         = "db_killer_start_time"  ;    
    /**
     * The only constant in this class with no field of the same name in SettingsKeys or
     * SettingsDefaults.
     */
    public static final String DB_KILLER_START_WEEKDAY      = "db_killer_start_weekday";
    
    /**
     * The keystore keys mirror the three "server.key." keys with a "keystore" prefix.
     */
    public static final String KEYSTORE                     = "keystore"              ;
    public static final String KEYSTORE_PASSWORD            = "keystore_password"     ;
    public static final String KEYSTORE_KEY_PASSWORD        = "keystore_key_password" ;
}
