/*
 * Holds the server settings as key/value text, loaded from a properties file in the working
 * directory and written back by a background thread. Typed getters return a stored value or, for
 * an absent key, store the default and raise a save flag that run checks under saveLocker about
 * every ten seconds before calling update. Static methods turn groups of settings into
 * ConfigDescriptor pages for the system, data, catalog, security, receiver and transmitter
 * screens, and apply edited pages back; several read the JSON page from the first line of an HTTP
 * request. init must run first, because it records the file path and starts the saver thread.
 */
package smpo.server.factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import kros.common.tariff.interfaces.ITariffOption;

import org.apache.commons.lang3.ArrayUtils;

import smpo.common.enums.ConfigType;
import smpo.common.exceptions.AlarmReportNotFoundException;
import smpo.common.exceptions.BlockSizeDoesntMatchException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.RoleNotFoundException;
import smpo.common.exceptions.TransmitterNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.IRole;
import smpo.common.interfaces.ITransmitter;
import smpo.common.interfaces.IUser;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Enums;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.SortedProperties;
import smpo.common.toolbox.Toolbox;
import smpo.server.data.AlarmReport;
import smpo.server.data.ObjectType;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.primitives.Global;
import smpo.server.primitives.Role;
import smpo.server.primitives.User;
import smpo.server.toolbox.DataValidator;

/**
 * Singleton: the only instance is created eagerly in a static field and reached through
 * getInstance. It is also the Runnable that the saver thread runs.
 */
public class Settings implements Runnable {

	/**
	 * Milliseconds run waits between checks of the save flag, so a flagged change reaches disk
	 * roughly ten seconds later at most, plus the time of the write.
	 */
	private final static int FLUSH_PERIOD = 10000;			//период сохранения настроек на диск 

	/**
	 * In-memory settings. put turns every value into a string before storing it, so the typed
	 * getters parse text back into their own type.
	 */
	private final Properties serverSettings=new SortedProperties(); 			//настройки сервера
	/**
	 * Created with the implicit no-argument constructor, which loads nothing; init has to be
	 * called to read the file and start saving.
	 */
	private final static Settings instance=new Settings();
	
	/**
	 * Set by saveSettingsSignal and cleared by run after a write. It is read and written only
	 * inside saveLocker blocks.
	 */
	private volatile static boolean needSaveSettings = false;
	/**
	 * Monitor that guards the save flag; run also waits on it between passes.
	 */
	private final static Object saveLocker = new Object();	
	
	/**
	 * Saver thread started by init; it runs the loop in run until it is interrupted.
	 */
	private Thread thread;
	
	/**
	 * Server UUID. It stays null until initNest loads it from the database or generates and stores
	 * it.
	 */
	private UUID nest = null;

	/**
	 * Path used by init, kept so update writes back to the same file. While it is null, update
	 * falls back to the working directory plus the configured file name.
	 */
	private String fileName = null;			//файл настроек, прочитанный в init
	
	public static Settings getInstance(){
		return instance;
	}
	
	/**
	 * The path is built by plain concatenation, so workingDir must end with a separator unless the
	 * file name constant starts with one. If the file cannot be opened or read, the error is
	 * printed and update writes the current, possibly empty, map to create the file. Each call
	 * starts another saver thread, so call init only once.
	 */
	public void init(String workingDir){
		String name=workingDir+Enums.CONF_FILE_NAME;
		fileName=name;
		// Reads as UTF-8 instead of the ISO 8859-1 that Properties uses for streams. load adds to
		// the entries already in the map and does not clear them first.
		try(InputStreamReader reader=new InputStreamReader(new FileInputStream(name),"UTF-8")){
			serverSettings.load(reader);
		}catch(IOException e){
			System.err.println(e);
			System.err.println("Создание файла конфигурации : "+name);
			update();
		}
		thread=new Thread(this);
		thread.setName("Settings");
		thread.start();
	}
	
	/**
	 * Rebuilds the UUID from its two 64-bit halves, stored as Global parameters. A missing half
	 * throws ParameterNotFoundException, which initNest treats as a first start. The casts require
	 * get to return Long values.
	 */
	public UUID loadNest() throws ParameterNotFoundException, SQLException {
		long mostSigBits = (long)new Global("mostSigBits").get();
		long leastSigBits = (long)new Global("leastSigBits").get();
		UUID nest = new UUID(mostSigBits,leastSigBits);
    	return nest;
	}
	
	/**
	 * Writes the high half and then the low half as two separate updates, under the same names
	 * loadNest reads back.
	 */
	public void updateNest(UUID nest) throws SQLException {
		(new Global("mostSigBits", nest.getMostSignificantBits())).update();
		(new Global("leastSigBits", nest.getLeastSignificantBits())).update();
	}
	
	/**
	 * Does nothing once nest is set. Otherwise it loads the stored UUID. Only when a half is
	 * missing does it derive a name-based UUID from a seed string and store it, so later starts
	 * load the same value. SQLException from loading or storing is passed on to the caller.
	 */
	public void initNest() throws SQLException {
    	if (nest == null){
    		try {
    			nest = loadNest();
			} catch (ParameterNotFoundException ex) {
				// The seed starts with the low 16 bits of the current time in milliseconds. For
				// example, a time of 1000000 gives 1000000 & 0xffff = 16960.
				String base = (AtomTime.currentTime().getTime() & 0xffff)+"";
				try {
					// The configured server.address is preferred. Calling get with an empty
					// default also records the key in the settings if it was absent.
					String addr = getInstance().get("server.address", "");
					if (addr.isEmpty()){
						addr = InetAddress.getLocalHost().getHostAddress();
					}
					base += addr+"!";
				} catch (UnknownHostException ex1) {
					// Fixed fallback text used when the local host cannot be resolved. Unlike the
					// resolved path, no '!' is appended after it.
					base += "203.0.113.1";
				}
				// The full millisecond time is appended, so starts at different times give
				// different seeds. nameUUIDFromBytes hashes the string's bytes, taken in the
				// platform default charset, into a version 3 UUID.
				base += AtomTime.currentTime().getTime()+"";
				nest = UUID.nameUUIDFromBytes(base.getBytes());				
				updateNest(nest);
			}
    	}		
    }
	
	/**
	 * Every value is converted to text: String arrays are joined with commas, int arrays go
	 * through Toolbox.collapseInterval, Timestamps use yyyy-MM-dd HH:mm:ss in the default time
	 * zone, and anything else uses toString. A null val throws NullPointerException at getClass;
	 * this applies to the defaults the typed getters pass here. put does not raise the save flag,
	 * so callers must call saveSettingsSignal themselves.
	 */
	public void put(String key,Object val){
		if (val.getClass().isArray()){
			// Array types other than String[] and int[] leave v empty and store an empty string.
			String v="";
			if (val instanceof String[]){
				for(String vv : (String[])val){
					if (v.length()>0) v+=",";
					v+=vv;
				}
			}else if (val instanceof int[]){
				// The ints are copied into a list by the initializer block of an anonymous
				// ArrayList subclass, because collapseInterval takes a list of Integer.
				v=Toolbox.collapseInterval(new ArrayList<Integer>(){
					{
						for (int i:(int[])val){
							add(i);
						}
					}
				});
			}
			serverSettings.put(key,v);			
		}else if (val instanceof Timestamp){
			String v=(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(val);
			serverSettings.put(key,v);			
		}else serverSettings.put(key,val.toString());
	}
	
	/**
	 * Returns the stored text. If the key is absent, it records def and raises the save flag, so
	 * reading a setting also adds it to the file with its default.
	 */
	public String get(String key,String def){
		if (serverSettings.containsKey(key)) return serverSettings.getProperty(key);
		put(key,def);
		saveSettingsSignal();
		return def;
	}
	
	/**
	 * A present key is parsed. Text that is not an integer returns def and leaves the stored value
	 * in place: for example, stored 'abc' gives def on every call while the file keeps 'abc'.
	 */
	public int get(String key,int def){
		if (serverSettings.containsKey(key)) {
			if (serverSettings.get(key) instanceof Integer) return (int) serverSettings.get(key);
			try {
				return Integer.parseInt(serverSettings.get(key).toString());
			} catch (NumberFormatException ex) {
				return def;
			}
		}
		put(key,def);
		saveSettingsSignal();
		return def;
	}
	
	/**
	 * Works like the int variant but uses Long.parseLong, so stored text such as '3.5' returns
	 * def.
	 */
	public long get(String key,long def){
		if (serverSettings.containsKey(key)) {
			if (serverSettings.get(key) instanceof Long) return (long) serverSettings.get(key);
			try {
				return Long.parseLong(serverSettings.get(key).toString());
			} catch (NumberFormatException ex) {
				return def;
			}
		}
		put(key,def);
		saveSettingsSignal();
		return def;
	}
	
	/**
	 * Double.parseDouble also accepts forms such as '1e3' (1000.0) and 'NaN'. Unparseable text
	 * returns def without changing the stored value.
	 */
	public double get(String key, double def){
		if (serverSettings.containsKey(key)) {
			if (serverSettings.get(key) instanceof Double) return (double) serverSettings.get(key);
			try {
				return Double.parseDouble(serverSettings.get(key).toString());
			} catch (NumberFormatException ex) {
				return def;
			}
		}
		put(key,def);
		saveSettingsSignal();
		return def;
	}
	
	/**
	 * Any stored text other than exactly 'true', including 'True' or 'yes', reads as false. def is
	 * used only when the key is absent.
	 */
	public boolean get(String key,boolean def){
		if (serverSettings.containsKey(key)) {
			if (serverSettings.get(key) instanceof Boolean) return (boolean) serverSettings.get(key);
			return serverSettings.get(key).equals("true");
		}
		put(key,def);
        saveSettingsSignal();
		return def;		
	}
	
	public InetAddress get(String key, InetAddress def){
		if (serverSettings.containsKey(key)) {
			if (serverSettings.get(key) instanceof InetAddress) return (InetAddress) serverSettings.get(key);
			try {
				String[] parts = serverSettings.get(key).toString().split("/");
				return InetAddress.getByName(parts[parts.length-1]); 
			} catch (UnknownHostException ex) {
				return null;
			}
		}
		put(key,def);
		saveSettingsSignal();
		return def;
	}
	
	/**
	 * Parses yyyy-MM-dd HH:mm:ss with SimpleDateFormat in the JVM default zone. The UTC Calendar
	 * only passes the millisecond value through and does not shift it. Unparseable text returns
	 * null, not def.
	 */
	public Timestamp get(String key, Timestamp def){
		if (serverSettings.containsKey(key)) {
			if (serverSettings.get(key) instanceof Timestamp) return (Timestamp) serverSettings.get(key);
			try{			
				Calendar ret=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				ret.setTimeInMillis((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(serverSettings.get(key).toString()).getTime());
				return new Timestamp(ret.getTimeInMillis());
			}catch (ParseException ex) {
				return null;
			}
		}
		put(key, def);
		saveSettingsSignal();
		return def;
	}
	
	/**
	 * put stores int arrays in the form produced by Toolbox.collapseInterval. This getter reads
	 * them back through Toolbox.expandInterval and unboxes the result. Parse errors are not caught
	 * here.
	 */
	public int[] get(String key,int[] def){
		if (serverSettings.containsKey(key)){
			if (serverSettings.get(key) instanceof int[]) return (int[]) serverSettings.get(key);
			return ArrayUtils.toPrimitive(Toolbox.expandInterval(serverSettings.get(key).toString()).toArray(new Integer[0]));
		} else {
			put(key,def);
			saveSettingsSignal();
			return def;
		}
	}
	
	/**
	 * Removes every key that starts with prefix and raises the save flag only if at least one key
	 * was removed. A null or empty prefix matches every key through getNamesList, so clear("")
	 * empties all settings.
	 */
	public void clear(String prefix){
		boolean found=false;
		// The names are collected into a separate list first, so removing entries does not change
		// the enumeration being walked.
		for(String s:getNamesList(prefix)){
			serverSettings.remove(s);
			found=true;
		}
		if (found) saveSettingsSignal();
	}
	
 	synchronized public void update() {
		try (FileOutputStream out = new FileOutputStream(fileName!=null?fileName:Toolbox.getWorkingDir()+Enums.CONF_FILE_NAME)) {
			serverSettings.store(out,null);
		}catch(IOException e){
			Log.log("server", "settings").error(e, e);
		}
	}
	
	/**
	 * A null or empty prefix returns every key. Otherwise only keys starting with the prefix are
	 * returned, in the order the property names are enumerated.
	 */
	public List<String> getNamesList(String pre){
		List<String> ret=new ArrayList<String>();
		Enumeration list=serverSettings.propertyNames();
		while(list.hasMoreElements()){
			String s=(String)list.nextElement();
			if ((pre!=null)&&(!pre.isEmpty())&&(!s.startsWith(pre))) continue;
			ret.add(s);
		}
		return ret;
	}

	/**
	 * Keys are returned with the prefix cut off and values as stored. For example, prefix
	 * 'receiver.X.' and key 'receiver.X.ports' give 'ports'. pre must not be null, because
	 * substring uses pre.length().
	 */
	public Map<String,Object> getSection(String pre){
		Map<String,Object> ret=new HashMap<String,Object>();
		for(String key:getNamesList(pre)){
			ret.put(key.substring(pre.length()),serverSettings.get(key));
		}
		return ret;
	}

	// Сохранение параметров сервера
    public void saveSettingsSignal() {
        // This only sets the flag; the saver thread writes the file on its next pass, so several
        // changes made within one period end in a single write.
        synchronized (saveLocker) {
            if (!needSaveSettings) {
                needSaveSettings = true;
            }
        }
    }

	/**
	 * Each pass checks the flag, writes the file and clears the flag inside one saveLocker block.
	 * A signal raised during the write waits for the lock and sets the flag again afterwards, so
	 * it is not lost. Nothing in this class calls notify on saveLocker, so each wait lasts the
	 * full period. An interrupt ends the loop silently, and no further saves happen after that.
	 */
	@Override
	public void run() {
		try{
			while(true){
				synchronized (saveLocker){
					if (needSaveSettings) {
						update();
						needSaveSettings=false;
					}
				}
				synchronized (saveLocker){
					// wait releases saveLocker, so saveSettingsSignal can set the flag while the
					// thread is waiting.
					saveLocker.wait(FLUSH_PERIOD);
				}
			}
		}catch(InterruptedException e){}
	}
	
	// Конфигурация параметров системы
	public static void setConfigValue(ConfigDescriptor config,String key,Object val,ConfigType type,String title){
		// Sets the value of an existing entry. If config.get throws KeyNotFoundException, or the
		// lookup raises NullPointerException, a new entry is added instead. title and type are
		// used only in that second case.
		try {
			config.get(key).setValue(val);
		}catch(NullPointerException| KeyNotFoundException ex){
			config.addValue(title, key, type, val);
		}
	}

	/**
	 * Copies a page value into the settings under skey through put, so it is stored as text. A
	 * missing ckey is logged and the setting is left unchanged. A null value makes put throw. The
	 * save flag is not raised here; callers raise it at the end.
	 */
	public static void updateConfigValue(ConfigDescriptor config,String ckey,String skey){
		try {
			getInstance().put(skey, config.get(ckey).getValue());
		} catch (KeyNotFoundException ex) {
			Log.log("server", "settings").warn(ex, ex);
		}
	}
	
	/**
	 * Starts from templates/ConfigSystem.json and falls back to a bare page, then fills each field
	 * from the current settings. Each get records an absent key with its default, so opening this
	 * page also adds all these settings to the file. Durations are shown in larger units than they
	 * are stored in.
	 */
	public static ConfigDescriptor getConfigSystem() throws IOException{
		ConfigDescriptor config;
		// Only FileNotFoundException falls back to the bare page. Other IO errors while reading
		// the template propagate to the caller.
		try{
			String cfn=Toolbox.getWorkingDir()+File.separatorChar+"templates"+File.separatorChar+"ConfigSystem.json";
			try(FileReader r=new FileReader(cfn)){config=Toolbox.parseJsonPacket(Tz.getDefaultID(), r, ConfigDescriptor.class);}
		}catch(FileNotFoundException ex){
			config=new ConfigDescriptor("Система", "system_settings", ConfigType.PAGE, null);
		}
		setConfigValue(config,"from_address",getInstance().get("server.smtp.from","you@example.com"),ConfigType.STRING,"Адрес отправителя");
		setConfigValue(config,"codepage",getInstance().get("server.smtp.codepage","UTF-8"),ConfigType.STRING,"Кодировка");
		setConfigValue(config,"server_host",getInstance().get("server.smtp.host",""),ConfigType.LONGSTRING,"Адрес сервера");
		setConfigValue(config,"server_port",getInstance().get("server.smtp.port",SettingsDefaults.SMTP_PORT),ConfigType.STRING,"Порт");
		setConfigValue(config,"server_login",getInstance().get("server.smtp.login",""),ConfigType.STRING,"Логин");
		setConfigValue(config,"server_password",getInstance().get("server.smtp.password",""),ConfigType.STRING,"Пароль");
		setConfigValue(config,"apps_webserver_enable",getInstance().get("server.apps.webserver.enable",false),ConfigType.BOOLEAN,"Использовать отдельный порт для мобильных приложений (требуется перезагрузка сервера)");
		setConfigValue(config,"http_enable",getInstance().get("server.http.enable",true),ConfigType.BOOLEAN,"Разрешить HTTP сервер");
		setConfigValue(config,"https_enable",getInstance().get("server.https.enable",false),ConfigType.BOOLEAN,"Разрешить HTTPS сервер");
		setConfigValue(config,"http_port",getInstance().get("server.http.port",SettingsDefaults.HTTP_PORT),ConfigType.STRING,"HTTP порт");
		setConfigValue(config,"apps_http_port",getInstance().get("server.apps.http.port",SettingsDefaults.HTTP_APPS_PORT),ConfigType.STRING,"HTTP порт для мобильных приложений");
		setConfigValue(config,"https_port",getInstance().get("server.https.port",SettingsDefaults.HTTPS_PORT),ConfigType.STRING,"HTTPS порт");
		setConfigValue(config,"apps_https_port",getInstance().get("server.apps.https.port",SettingsDefaults.HTTPS_APPS_PORT),ConfigType.STRING,"HTTPS порт для мобильных приложений");
		setConfigValue(config,"threads_amount",getInstance().get("server.http.threads.amount",SettingsDefaults.HTTP_THREADS_AMOUNT),ConfigType.INTEGER,"Начальное количество потоков");
		setConfigValue(config,"threads_amount_max",getInstance().get("server.http.threads.amount.max",SettingsDefaults.HTTP_THREADS_AMOUNT_MAX),ConfigType.INTEGER,"Максимальное количество потоков");
		setConfigValue(config,"server_http_logging_enable",getInstance().get("server.http.logging.enable",true),ConfigType.BOOLEAN,"Включить логирование запросов Веб Сервера");
		setConfigValue(config,"server_apps_logging_enable",getInstance().get("server.apps.logging.enable",true),ConfigType.BOOLEAN,"Включить логирование запросов Веб Сервера Приложений");
		setConfigValue(config,"server_http_retain_days",getInstance().get("server.http.retain.days",SettingsDefaults.HTTP_RETAIN_DAYS),ConfigType.INTEGER,"Время хранения лог файлов до перезаписи (дней)");
		
		
		setConfigValue(config,"debug_mode",getInstance().get("server.debug.mode",true),ConfigType.BOOLEAN,"Разрешить протоколирование");
		setConfigValue(config,"debug_max_size",getInstance().get("server.debug.max.size",SettingsDefaults.SERVER_DEBUG_MAX_SIZE),ConfigType.LONG,"Максимальный размер файла протокола (байт)");
		setConfigValue(config,"debug_max_index",getInstance().get("server.debug.max.index",SettingsDefaults.SERVER_DEBUG_MAX_LOGS_AMOUNT),ConfigType.INTEGER,"Ограничение количества файлов протокола");
		setConfigValue(config,"debug_log_path",getInstance().get("server.debug.log.path",SettingsDefaults.SERVER_DEBUG_LOGS_PATH),ConfigType.LONGSTRING,"Путь для хранения файлов протокола");
		
		setConfigValue(config,"timesync_enable",getInstance().get("server.timesync.enable",true),ConfigType.BOOLEAN,"Разрешить синхронизацию времени");
		setConfigValue(config,"timesync_onstart",getInstance().get("server.timesync.onstart",true),ConfigType.BOOLEAN,"Синхронизировать часы сервера перед стартом");
		// server.timesync.period is kept in milliseconds and shown in seconds, so 600000 shows as
		// 600. setConfigSystem multiplies the value back.
		setConfigValue(config,"timesync_period",getInstance().get("server.timesync.period", SettingsDefaults.SERVER_TIMESYNC_PERIOD)/1000,ConfigType.LONG,"Период синхронизации (сек)");
		setConfigValue(config,"timesync_server",getInstance().get("server.timesync.server", "time.nist.gov,time-nw.nist.gov,time-a.nist.gov,time-b.nist.gov,time.windows.com"),ConfigType.LONGSTRING, "Список серверов времени");
		
		setConfigValue(config,"server_firmware_option_local",getInstance().get("server.firmware.option.local",false),ConfigType.BOOLEAN, "Использовать локальный репозиторий");
		setConfigValue(config,"server_firmware_local_path",getInstance().get("server.firmware.local.path",SettingsDefaults.SERVER_FIRMWARE_LOCAL_PATH),ConfigType.LONGSTRING, "Путь к каталогу содержащему репозиторий прошивок");
		setConfigValue(config,"server_firmware_local_address",getInstance().get("server.firmware.local.address",""),ConfigType.LONGSTRING, "IP адрес сервера для локальных обновлений");
		setConfigValue(config,"server_firmware_local_port",getInstance().get("server.firmware.local.port",SettingsDefaults.SERVER_FIRMWARE_LOCAL_PORT),ConfigType.LONGSTRING, "Порт сервера для локальных обновлений");
		
	    // server.blocker.pause is kept in milliseconds and divided by 60 and by 1000 for display
	    // in minutes, so 300000 shows as 5. setConfigSystem scales it back.
	    setConfigValue(config, "server_blocker_enabled", getInstance().get("server.blocker.enabled", true), ConfigType.BOOLEAN, "Разрешить обнаружение DDoS атак и блокировку их источников");
	    setConfigValue(config, "server_blocker_limit", getInstance().get("server.blocker.limit", SettingsDefaults.SERVER_BLOCKER_LIMIT), ConfigType.INTEGER, "Количество подозрительных соединений до момента блокировки адреса источника");
	    setConfigValue(config, "server_blocker_pause", getInstance().get("server.blocker.pause", SettingsDefaults.SERVER_BLOCKER_PAUSE) / 60 / 1000, ConfigType.INTEGER, "Продолжительность блокировки адреса источника атаки (мин)");

		// The page_beta entry stays only when the tariff options from Root include one with id 10.
		// Otherwise it is removed from the page.
		boolean betaEnable = false;
		for (ITariffOption o:Root.getInstance().getTariffOptions()){
			if (o.getId()==10){
				betaEnable=true;
				break;
			}
		}
		if (!betaEnable) config.remove("page_beta");
				
		return config;
	}
	
	/**
	 * Validation runs first, so invalid input throws before any setting changes. Each field is
	 * then copied into the settings as text. The two duration fields arrive in display units and
	 * are scaled back afterwards. Finally the save flag is raised once.
	 */
	public static void setConfigSystem(ConfigDescriptor config){
        validateConfigData(config);
		updateConfigValue(config,"from_address","server.smtp.from");
		updateConfigValue(config,"codepage","server.smtp.codepage");
		updateConfigValue(config,"server_host","server.smtp.host");
		updateConfigValue(config,"server_port","server.smtp.port");
		updateConfigValue(config,"server_login","server.smtp.login");
		updateConfigValue(config,"server_password","server.smtp.password");
		updateConfigValue(config, "apps_webserver_enable","server.apps.webserver.enable");
		updateConfigValue(config, "http_enable", "server.http.enable");
		updateConfigValue(config, "https_enable", "server.https.enable");
		updateConfigValue(config, "http_port", "server.http.port");
		updateConfigValue(config, "apps_http_port", "server.apps.http.port");
		updateConfigValue(config, "https_port", "server.https.port");
		updateConfigValue(config, "apps_https_port", "server.apps.https.port");
		updateConfigValue(config, "server_http_logging_enable", "server.http.logging.enable");
		updateConfigValue(config, "server_apps_logging_enable", "server.apps.logging.enable");
		updateConfigValue(config, "server_http_retain_days", "server.http.retain.days");
		updateConfigValue(config, "threads_amount", "server.http.threads.amount");
		updateConfigValue(config, "threads_amount_max", "server.http.threads.amount.max");
		updateConfigValue(config, "debug_mode", "server.debug.mode");
		updateConfigValue(config, "debug_max_size", "server.debug.max.size");
		updateConfigValue(config, "debug_max_index", "server.debug.max.index");
		updateConfigValue(config, "debug_log_path", "server.debug.log.path");
		updateConfigValue(config,"timesync_enable","server.timesync.enable");
		updateConfigValue(config,"timesync_onstart","server.timesync.onstart");
		updateConfigValue(config,"timesync_period","server.timesync.period");
		updateConfigValue(config,"timesync_server","server.timesync.server");
		updateConfigValue(config,"server_firmware_option_local", "server.firmware.option.local");
		updateConfigValue(config,"server_firmware_local_path","server.firmware.local.path");
		updateConfigValue(config,"server_firmware_local_address","server.firmware.local.address");
		updateConfigValue(config,"server_firmware_local_port","server.firmware.local.port");
		updateConfigValue(config, "server_blocker_enabled", "server.blocker.enabled");
		updateConfigValue(config, "server_blocker_limit", "server.blocker.limit");
		updateConfigValue(config, "server_blocker_pause", "server.blocker.pause");
		// This must follow the copy above. It reads the minutes just stored and rewrites them as
		// milliseconds, so 5 becomes 5 * 1000 * 60 = 300000.
		getInstance().put("server.blocker.pause", getInstance().get("server.blocker.pause", SettingsDefaults.SERVER_BLOCKER_PAUSE) * 1000 * 60);
        // In the same way, the seconds copied above become milliseconds, so 600 becomes 600000.
        // The 600L default applies only if the key is absent.
        getInstance().put("server.timesync.period", getInstance().get("server.timesync.period", 600L) * 1000);
		getInstance().saveSettingsSignal();
	}
    
    /**
     * Requires at least one of HTTP and HTTPS to be enabled, four different ports, and each port
     * accepted by DataValidator.validatePort; the message names the range 1 to 65535. Ports are
     * checked even when their server is disabled. A missing key becomes a RuntimeException, and
     * the casts require Boolean and Long values on the page.
     */
    private static void validateConfigData(ConfigDescriptor config) {
        try {
            boolean httpEnable = (boolean) config.get("http_enable").getValue();
            boolean httpsEnable = (boolean) config.get("https_enable").getValue();
            Long httpPort = (Long) config.get("http_port").getValue();
            Long httpsPort = (Long) config.get("https_port").getValue();
            Long appsHttpPort = (Long) config.get("apps_http_port").getValue();
            Long appsHttpsPort = (Long) config.get("apps_https_port").getValue();
            if (!httpEnable && !httpsEnable) {
                throw new RuntimeException("Для работы сервера необходимо установить активным один из http/https серверов");
            }
            // A set drops duplicates, so ports 80, 443, 80 and 8443 give a size of 3 and are
            // rejected.
            Long[] ports = new Long[]{httpPort, httpsPort, appsHttpPort, appsHttpsPort};
            Set<Long> setOfPorts = new HashSet<Long>(Arrays.asList(ports));
            if (setOfPorts.size() != 4) {
                throw new RuntimeException("Для работы сервера необходимо установить различные порты web серверов");
            } else if (setOfPorts.stream().filter(port -> (DataValidator.validatePort((long)port))).count() != 4) {
                throw new RuntimeException("Один или несколько портов имеют находятся вне диапазона 1...65535");
            }
        } catch (KeyNotFoundException ex) {
            throw new RuntimeException("Настройки не валидны");
        }
    }
    
    /**
     * Reads only the first line of the request body as the JSON page, applies it, then rewrites
     * the port lists of the app receiver drivers. A null request throws
     * BlockSizeDoesntMatchException. Validation failures propagate as RuntimeException before
     * anything is stored.
     */
    public static String updateConfigSystem(String tz,HttpServletRequest req) throws BlockSizeDoesntMatchException, DeviceNotFoundException, SQLException, IOException{
		if (req!=null) {
			String json=req.getReader().readLine();
			ConfigDescriptor config=Toolbox.parseJsonPacket(tz,json, ConfigDescriptor.class);
			setConfigSystem(config);

			// This must run after setConfigSystem, so that it reads the new port and enable
			// settings.
			getInstance().updateAppReceiversData();
			
			return "OK";
		} else {
		    throw new BlockSizeDoesntMatchException();
		}
	}

    /**
     * The recipient string is split on commas into separate addresses. The SMTP parameters are
     * read from the settings on every call, so edits apply to the next message. Any failure from
     * Toolbox.sendEmail propagates, and the success text is then not returned.
     */
    public static Object sendEmailMessage(String to,String subject,String text) throws Exception {
    	Toolbox.sendEmail(to.split(","), subject, text,
				getInstance().get("server.smtp.from", "you@example.com"),
				getInstance().get("server.smtp.codepage", "UTF-8"),
				getInstance().get("server.smtp.login", ""),
				getInstance().get("server.smtp.password", ""),
				getInstance().get("server.smtp.host", ""),
				getInstance().get("server.smtp.port", SettingsDefaults.SMTP_PORT));
		return "Cообщение успешно отправлено по адресу "+to;
	}

	/**
	 * Builds the catalog page for one watcher: object types and two lists of alarm reports. Each
	 * list entry carries two options, a template taken from the config of a fresh object and the
	 * class name. The template file must already hold object_types, reports_inspect and
	 * reports_result, because setOption is called on each of them before it is filled.
	 */
	public static ConfigDescriptor getConfigCatalog(Long watcherId) throws IOException, KeyNotFoundException {
		ConfigDescriptor config;
		try{
			String cfn=Toolbox.getWorkingDir()+File.separatorChar+"templates"+File.separatorChar+"ConfigCatalog.json";
			try(FileReader r=new FileReader(cfn)){config=Toolbox.parseJsonPacket(Tz.getDefaultID(), r, ConfigDescriptor.class);}
		}catch(FileNotFoundException ex){
			config = new ConfigDescriptor("Справочники","catalog_settings",ConfigType.PAGE,null);
		}
	
		config.get("object_types").setOption("template", ConfigType.PAGE, (new ObjectType()).getConfig().getValue())
			.setOption("class", ConfigType.STRING, ObjectType.class.getName());
		List<ConfigDescriptor> sList=new ArrayList();
		for (IObjectType r:GuardFactory.getInstance().getObjectTypes().values()) {
			// Keeps types shared by all watchers (watcher id -1) and the types of this watcher.
			// Types whose own id is -1 are skipped.
			if ((r.getWatcherId() != -1) && ((r.getWatcherId() != watcherId))) continue;
			if (r.getId() == -1) continue;
			ConfigDescriptor v=((ObjectType)r).getConfig();
			sList.add(v);				
		}
		setConfigValue(config,"object_types",sList,ConfigType.APPENDABLE,"Список типов объектов");

		config.get("reports_inspect").setOption("template", ConfigType.PAGE, (new AlarmReport()).getConfig().getValue())
			.setOption("class", ConfigType.STRING, AlarmReport.class.getName());
		sList=new ArrayList();
		for (AlarmReport r:GuardFactory.getInstance().getAlarmReports().values()) {
			// Reports of type 2 fill the inspection list, and the loop below puts type 1 into the
			// result list. Only this watcher's reports are included.
			if ((r.getType()==2)&&(r.getWatcherId() == watcherId)) {
				ConfigDescriptor v=r.getConfig();
				sList.add(v);				
			}
		}
		setConfigValue(config,"reports_inspect",sList,ConfigType.APPENDABLE,"Варианты докладов ГЗ об осмотре тревожного объекта");

	
		config.get("reports_result").setOption("template", ConfigType.PAGE, (new AlarmReport()).getConfig().getValue())
			.setOption("class", ConfigType.STRING, AlarmReport.class.getName());
		sList=new ArrayList();
		for (AlarmReport r:GuardFactory.getInstance().getAlarmReports().values()) {
			if ((r.getType()==1)&&(r.getWatcherId()==watcherId)) {
				ConfigDescriptor v=r.getConfig();
				sList.add(v);				
			}
		}		
		setConfigValue(config,"reports_result",sList,ConfigType.APPENDABLE,"Варианты отчетов о причинах тревоги");
		
		return config;
	}

	/**
	 * Follows the same pattern as getConfigSystem for the database, backup and data-cleanup
	 * settings. Reading each field records absent keys with their defaults.
	 */
	public static ConfigDescriptor getConfigData() throws IOException {
		ConfigDescriptor config;
		try{
			String cfn=Toolbox.getWorkingDir()+File.separatorChar+"templates"+File.separatorChar+"ConfigData.json";
			try(FileReader r=new FileReader(cfn)){config=Toolbox.parseJsonPacket(Tz.getDefaultID(), r, ConfigDescriptor.class);}
		}catch(FileNotFoundException ex){
			config = new ConfigDescriptor("Данные","data_settings",ConfigType.PAGE,null);
		}
		setConfigValue(config,"db_host",getInstance().get("db.host", "localhost"),ConfigType.STRING,"Адрес сервера");
		setConfigValue(config,"db_name",getInstance().get("db.name", "jupiter"),ConfigType.STRING,"Имя базы данных");
		setConfigValue(config,"db_schema",getInstance().get("db.schema", ""),ConfigType.STRING,"Имя схемы");
		setConfigValue(config,"db_username",getInstance().get("db.username", "postgres"),ConfigType.STRING,"Имя пользователя");
		setConfigValue(config,"db_password",getInstance().get("db.password", "postgres"),ConfigType.STRING,"Пароль");
		setConfigValue(config,"db_sql_print",getInstance().get("db.sql.print", false),ConfigType.STRING,"Включить логирование SQL запросов");
		setConfigValue(config,"daily_backups",getInstance().get("db.backup.daily.enable", false),ConfigType.BOOLEAN,"Включить ежедневное резервирование");
		setConfigValue(config,"daily_time",getInstance().get("db.backup.daily.time", "03:00"),ConfigType.STRING,"Время начала резервирования");
		setConfigValue(config,"backup_period",getInstance().get("db.backup.daily.storage.period", SettingsDefaults.BACKUP_PERIOD),ConfigType.INTEGER,"Продолжительность хранения резервной копии (дней)");
		setConfigValue(config,"daily_system_backups",getInstance().get("db.backup.daily.system.enable", true),ConfigType.BOOLEAN,"Включить ежедневное резервирование");
		setConfigValue(config,"daily_system_time",getInstance().get("db.backup.daily.system.time", "03:00"),ConfigType.STRING,"Время начала резервирования");
		setConfigValue(config,"backup_system_period",getInstance().get("db.backup.daily.system.storage.period", SettingsDefaults.BACKUP_SYSTEM_PERIOD),ConfigType.INTEGER,"Продолжительность хранения резервной копии (дней)");
		setConfigValue(config,"backup_path",getInstance().get("db.backup.path",SettingsDefaults.BACKUP_PATH),ConfigType.LONGSTRING,"Путь для хранения резервных копий");
		setConfigValue(config,"backup_path_system",getInstance().get("db.backup.system.path",SettingsDefaults.BACKUP_SYSTEM_PATH),ConfigType.LONGSTRING,"Путь для хранения резервных копий");
		
		setConfigValue(config,"db_killer_enable",getInstance().get("db.killer.enable", true),ConfigType.BOOLEAN,"Разрешить периодическую очистку данных");
		setConfigValue(config,"db_killer_storage_period",getInstance().get("db.killer.storage.period", SettingsDefaults.DB_KILLER_STORAGE_PERIOD),ConfigType.DOUBLE,"Период хранения оперативных данных (минут)");
		setConfigValue(config,"db_killer_start_period",getInstance().get("db.killer.start.period",SettingsDefaults.DB_KILLER_START_PERIOD),ConfigType.DOUBLE,"Периодичность запуска системы очистки (минут)");		
		setConfigValue(config,"db_killer_start_time",getInstance().get("db.killer.start.time","19:30"),ConfigType.STRING,"Время запуска (ЧЧ:ММ)");

		try {
			// The weekday shown is derived from the last cleanup scan time. The time is parsed in
			// the default zone and the day is taken from a UTC calendar, where Sunday is 1 and
			// Saturday is 7. A parse failure prints the stack trace and leaves the weekday entry
			// unset.
			Date t=(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(getInstance().get("db.killer.last.scan","1970-01-01 00:00:00"));
			Calendar c=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTime(t);
			setConfigValue(config,"db_killer_start_weekday",c.get(Calendar.DAY_OF_WEEK),ConfigType.INTEGER,"День недели");
		} catch (ParseException ex) {	
			ex.printStackTrace(System.err);
		}
		
		return config;
	}

	/**
	 * Copies the fields back as text without validation. Only when the cleanup period is weekly
	 * does it also rewrite db.killer.last.scan, so that the next run falls on the chosen weekday
	 * and time. The save flag is raised at the end.
	 */
	public static void setConfigData(ConfigDescriptor config){
		updateConfigValue(config,"db_host","db.host");
		updateConfigValue(config,"db_name","db.name");
		updateConfigValue(config,"db_schema","db.schema");
		updateConfigValue(config,"db_username","db.username");
		updateConfigValue(config,"db_password","db.password");
		updateConfigValue(config,"db_sql_print","db.sql.print");
		updateConfigValue(config,"daily_backups","db.backup.daily.enable");
		updateConfigValue(config,"daily_time","db.backup.daily.time");
		updateConfigValue(config,"backup_period","db.backup.daily.storage.period");
		updateConfigValue(config,"daily_system_backups","db.backup.daily.system.enable");
		updateConfigValue(config,"daily_system_time","db.backup.daily.system.time");
		updateConfigValue(config,"backup_system_period","db.backup.daily.system.storage.period");
		updateConfigValue(config,"backup_path","db.backup.path");
		updateConfigValue(config,"backup_path_system","db.backup.system.path");
		updateConfigValue(config,"db_killer_enable","db.killer.enable");
		updateConfigValue(config,"db_killer_storage_period","db.killer.storage.period");
		updateConfigValue(config,"db_killer_start_period","db.killer.start.period");
		updateConfigValue(config,"db_killer_start_time","db.killer.start.time");

		// 7*24*60 = 10080 minutes, which is one week. The comparison uses the stored period after
		// the copy above.
		if (instance.get("db.killer.start.period",SettingsDefaults.DB_KILLER_START_PERIOD)==7*24*60) try {
			int wd=Integer.parseInt(config.get("db_killer_start_weekday").getValue()+"");
			Calendar c=Calendar.getInstance();
			// The code treats the parsed time as milliseconds since midnight and splits it into
			// hours and minutes. For 19:30, 70200000 ms gives hour 19 and (70200000 % 3600000) /
			// 60000 = 30.
			long tm=Toolbox.parseTime(getInstance().get("db.killer.start.time","19:30"));
			long hour=tm/(60*60*1000);
			long mins=tm%(60*60*1000);
			mins /=(60*1000);
			c.set(Calendar.HOUR_OF_DAY, (int)hour);
			c.set(Calendar.MINUTE, (int) mins);

			// Steps back at least one day from today until the weekday matches, so the stored time
			// lies one to seven days in the past. Choosing today's weekday gives exactly one week
			// ago. The seconds of the current time are kept. wd must be 1 to 7, because any other
			// value never matches and the loop never ends.
			do{
				c.add(Calendar.DAY_OF_MONTH,-1);
			}while(c.get(Calendar.DAY_OF_WEEK)!=wd);
			// Stored as formatted text in the default zone. getConfigData reads this key back to
			// show the weekday.
			getInstance().put("db.killer.last.scan",(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(c.getTime()));
		} catch (KeyNotFoundException ex) {
			ex.printStackTrace(System.err);
		}
		getInstance().saveSettingsSignal();
	}
	
	/**
	 * The first line of the request holds the JSON page. A null request throws
	 * BlockSizeDoesntMatchException before anything is read.
	 */
	public static String updateConfigCatalog(Long watcherId, String tz,HttpServletRequest req) throws BlockSizeDoesntMatchException, DeviceNotFoundException, SQLException, IOException{
		if (req!=null) {
			String json=req.getReader().readLine();
			ConfigDescriptor config=Toolbox.parseJsonPacket(tz,json, ConfigDescriptor.class);
			setConfigCatalog(watcherId,config);
			return "OK";
		} else throw new BlockSizeDoesntMatchException();
	}

	/**
	 * Handles the request the same way as updateConfigCatalog and applies the page through
	 * setConfigData.
	 */
	public static String updateConfigData(String tz, HttpServletRequest req) throws BlockSizeDoesntMatchException, DeviceNotFoundException, SQLException, IOException{
		if (req!=null) {
			String json=req.getReader().readLine();
			ConfigDescriptor config=Toolbox.parseJsonPacket(tz,json, ConfigDescriptor.class);
			setConfigData(config);
		} else throw new BlockSizeDoesntMatchException();
		return "OK";
	}

	/**
	 * Builds the roles list, the superuser page and the API user page, plus the keystore settings.
	 * If no API user exists yet, a new user is built only to show default values and is not saved.
	 * apiAccessEnable is then shown as false.
	 */
	public static ConfigDescriptor getConfigSecurity() throws IOException, KeyNotFoundException, UserNotFoundException {
		ConfigDescriptor config;
		try{
			String cfn=Toolbox.getWorkingDir()+File.separatorChar+"templates"+File.separatorChar+"ConfigSecurity.json";
			try(FileReader r=new FileReader(cfn)){config=Toolbox.parseJsonPacket(Tz.getDefaultID(), r, ConfigDescriptor.class);}
		}catch(FileNotFoundException ex){
			config = new ConfigDescriptor("Безопасность","security_settings",ConfigType.PAGE,null);
			config.addPage("Роли", "roles");
		}

		List<ConfigDescriptor> sList=new ArrayList();
		
		config.get("roles").setOption("template", ConfigType.PAGE, (new Role()).getConfig().getValue())
			.setOption("class", ConfigType.STRING, Role.class.getName());
		for (IRole r:GuardFactory.getInstance().getRolesList()){
			ConfigDescriptor v=((Role)r).getConfig();
			sList.add(v);
		}
		setConfigValue(config,"roles",sList,ConfigType.APPENDABLE,"Список ролей");

		// The superuser's user_main section is shown as page_superuser; setConfigSecurity reads
		// page_superuser back.
		ConfigDescriptor su = GuardFactory.getInstance().getSuperUser().getConfig().get("user_main");
		config.get("page_superuser").setValue(su.getValue());

		User user = null;
		boolean apiAccessEnable = true;
		try{
			user = GuardFactory.getInstance().getApiUser();
		} catch (UserNotFoundException ex) {
			try {
				user = initApiUser();
			} catch (RoleNotFoundException ex1) {
				Log.log("server", "settings").warn(ex1, ex1);
			}
			apiAccessEnable = false;
		}
		config.get("apiAccessEnable").setValue(apiAccessEnable);
		config.get("user_main").setValue(user.getConfig().get("user_main").getValue());

		setConfigValue(config,"keystore",getInstance().get("server.key.store",SettingsDefaults.KEYSTORE),ConfigType.LONGSTRING,"Путь к хранилищу ключей");
		setConfigValue(config,"keystore_password",getInstance().get("server.key.password","password"),ConfigType.STRING,"Пароль хранилища");
		setConfigValue(config,"keystore_key_password",getInstance().get("server.key.key.password","password"),ConfigType.STRING,"Пароль ключа");

		return config;
	}

	/**
	 * Same request handling as the other update methods, applying the page through
	 * setConfigSecurity.
	 */
	public static Object updateConfigSecurity(String tz, HttpServletRequest req) throws BlockSizeDoesntMatchException, DeviceNotFoundException, SQLException, IOException {
		if (req!=null) {
			String json=req.getReader().readLine();
			ConfigDescriptor config=Toolbox.parseJsonPacket(tz,json, ConfigDescriptor.class);
			setConfigSecurity(config);
		} else throw new BlockSizeDoesntMatchException();
		return "OK";
	}

	/**
	 * Syncs one watcher's object types and alarm reports with the submitted lists. Each submitted
	 * entry is saved and its id collected, then cached items of this watcher whose id was not
	 * submitted are removed. Any failure is logged and rethrown as RuntimeException, and changes
	 * already saved stay in place.
	 */
	private static void setConfigCatalog(Long watcherId,ConfigDescriptor config) throws SQLException  {
		try{

			List<Long> exists=new ArrayList();

			for(Object cc:(List)config.get("object_types").getValue()){
				if (cc!=null) exists.add(loadObjectsTypeFromConfig(cc, watcherId));
			}

			// Candidates are gathered first and removed afterwards, so the cached map is not
			// changed while it is being iterated.
			List<IObjectType> toDelete = new ArrayList();
			for (IObjectType objectType: GuardFactory.getInstance().getObjectTypes().values()) {
				if (!exists.contains(objectType.getId()) && objectType.getWatcherId() == watcherId) {
					toDelete.add(objectType);
				}
			}
			for (IObjectType objectType:toDelete) {
				// Types with an id of 13 or lower are never removed here.
				if (objectType.getId()>13)	GuardFactory.getInstance().removeObjectType(objectType);
			}

			// One id list serves both report lists, so a report kept in either list survives the
			// deletion pass.
			exists.clear();

			for(Object cc:(List)config.get("reports_inspect").getValue()){
				if (cc!=null) exists.add(loadReportsFromConfig(cc, watcherId, 2));
			}

			for(Object cc:(List)config.get("reports_result").getValue()){
				if (cc!=null) exists.add(loadReportsFromConfig(cc, watcherId, 1));
			}

			List<AlarmReport> toDeleteA = new ArrayList();
			for (AlarmReport alarmReport: GuardFactory.getInstance().getAlarmReports().values()) {
				if (alarmReport.getWatcherId() == watcherId && !exists.contains(alarmReport.getId())) {
					toDeleteA.add(alarmReport);
				}
			}
			for (AlarmReport alarmReport:toDeleteA) {
				GuardFactory.getInstance().removeAlarmReport(alarmReport);
			}
		} catch (Exception ex) {
			Log.log("server", "settings").error(ex, ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Accepts an entry either as a ConfigDescriptor or as a raw map from the JSON. The id may be
	 * text or a Long; empty text becomes -1, so an id of '' creates a new ObjectType for this
	 * watcher. Existing types with an id of 13 or lower are updated and broadcast but keep their
	 * config. The id is read after update and addObjectType.
	 */
	private static Long loadObjectsTypeFromConfig(Object cc, Long watcherId) throws KeyNotFoundException, SQLException {
		ConfigDescriptor cd=(cc instanceof ConfigDescriptor)?(ConfigDescriptor)cc:new ConfigDescriptor((Map)cc);
		long id = cd.get("id").getValue() instanceof String?(((String)cd.get("id").getValue()).isEmpty()?-1:Long.parseLong((String)cd.get("id").getValue())):(Long)cd.get("id").getValue();
		IObjectType objectType;
		if (GuardFactory.getInstance().isObjectTypeExists(id))
			objectType = GuardFactory.getInstance().getObjectType(id);
		else {
			objectType = new ObjectType();
			objectType.setWatcherId(watcherId);
		}
		if (objectType.getId() > 13 || objectType.getId() == -1){
			((ObjectType)objectType).setConfig(cd);
		}
		((ObjectType)objectType).update();
		GuardFactory.getInstance().addObjectType(objectType);
		BroadcastFactory.getInstance().broadcast(objectType);
		return objectType.getId();
	}

	/**
	 * Uses the same id handling as for object types. An id not found by getAlarmReport, such as
	 * -1, creates a new report for this watcher. The type argument overwrites the stored type, so
	 * the list an entry arrives in decides its type.
	 */
	private static Long loadReportsFromConfig(Object cc, Long watcherId, int type) throws KeyNotFoundException, SQLException {
		ConfigDescriptor cd=(cc instanceof ConfigDescriptor)?(ConfigDescriptor)cc:new ConfigDescriptor((Map)cc);
		long id=cd.get("id").getValue() instanceof String ?(((String)cd.get("id").getValue()).isEmpty()?-1:Long.parseLong((String)cd.get("id").getValue())):(Long)cd.get("id").getValue();
		AlarmReport alarmReport;
		try {
			alarmReport = GuardFactory.getInstance().getAlarmReport(id);
		} catch (AlarmReportNotFoundException ee) {
			alarmReport = new AlarmReport();
			alarmReport.setWatcherId(watcherId);
		}
		alarmReport.setConfig(cd);
		alarmReport.setType(type);
		alarmReport.update();
		GuardFactory.getInstance().addAlarmPeport(alarmReport);
		BroadcastFactory.getInstance().broadcast(alarmReport);
		return alarmReport.getId();
	}

	/**
	 * The keystore settings are copied and the save flag raised first, so they persist even if the
	 * role or user part fails. Roles are then synced like catalog entries, except that ids of 4 or
	 * lower are never removed. Every cached user then refreshes its roles. Failures are logged and
	 * rethrown as RuntimeException.
	 */
	private static void setConfigSecurity(ConfigDescriptor config) throws SQLException {
		updateConfigValue(config,"keystore","server.key.store");
		updateConfigValue(config,"keystore_password","server.key.password");
		updateConfigValue(config,"keystore_key_password","server.key.key.password");

		getInstance().saveSettingsSignal();

		try{

			List<Long> exists=new ArrayList();

			for (Object cc: (List)config.get("roles").getValue()) {
				if (cc==null) continue;
				ConfigDescriptor cd=(cc instanceof ConfigDescriptor)?(ConfigDescriptor)cc:new ConfigDescriptor((Map)cc);
				// The roleID may be text or a Long, with empty text giving -1. An id that getRole
				// cannot find makes a new Role.
				long id=cd.get("roleID").getValue() instanceof String ?(((String)cd.get("roleID").getValue()).isEmpty()?-1:Long.parseLong((String)cd.get("roleID").getValue())):(Long)cd.get("roleID").getValue();
				Role r;
				try{
					r=(Role)GuardFactory.getInstance().getRole(id);
				}catch(RoleNotFoundException ex){
					r=new Role();
				}
				r.setConfig(cd);
				r.update();
				GuardFactory.getInstance().addRole(r);
				BroadcastFactory.getInstance().broadcast(r);
				exists.add(r.getId());
			}

			List<IRole> toDelete = new ArrayList();
			for (IRole r: GuardFactory.getInstance().getRolesList()) {
				if (!exists.contains(r.getId())){
					toDelete.add(r);
				}
			}
			for (IRole r:toDelete){
				if (r.getId()>4) GuardFactory.getInstance().removeRole(r);
			}
			//Обновление ролей в кэше
			for (IUser u: GuardFactory.getInstance().getUserList()) {
				((User)u).refreshRoles();
			}

			// The superuser is taken out of the cache while its config changes, then added back
			// after update.
			User su=GuardFactory.getInstance().getSuperUser();
			GuardFactory.getInstance().removeUserFromCache(su);
			su.setConfig(config.get("page_superuser"));
			su.update();
			GuardFactory.getInstance().addUser(su);

			// With API access on, the existing API user, or a newly built one, is updated from
			// page_api. With it off, the API user is removed from the factory and deleted if one
			// was there.
			if ((boolean)config.get("apiAccessEnable").getValue()){
				User u;
				try{
					u = GuardFactory.getInstance().getApiUser();
					GuardFactory.getInstance().removeUserFromCache(u);
				}catch(UserNotFoundException ex){
					u = initApiUser();
				}
				u.setConfig(config.get("page_api"));
				u.update();
				GuardFactory.getInstance().addUser(u);
			} else{
				User u=GuardFactory.getInstance().removeApiUser();
				if (u!=null) u.delete();
			}
		} catch(Exception ex){
			Log.log("server", "settings").warn(ex, ex);
			throw new RuntimeException(ex);
		}
	}

	// Установка параметров драйвера
	public static void setReceiverConfig(ConfigDescriptor config) throws Exception {
		// Order of steps: stop the driver, clear its receiver.<name>. keys, write the four timers
		// converted from seconds to milliseconds, drop the display-only X entries so
		// setDriverConfig does not store them, store the rest, then reload. The driver is started
		// again only if active is true. A missing timer key, as with protected drivers, ends the
		// timer block at the first absent entry.
		String name=(String)config.get("name").getValue();
		Receivers.getInstance().stop(name);
		getInstance().clear("receiver."+name+".");
		try{
			// Seconds from the page become milliseconds, so 30 becomes 30000.
			instance.put("receiver."+name+".faultTimeout",(Long)config.get("faultTimeoutX").getValue()*1000);
			instance.put("receiver."+name+".faultLinkTimeout",(Long)config.get("faultLinkTimeoutX").getValue()*1000);
			instance.put("receiver."+name+".faultMessagePeriod",(Long)config.get("faultMessagePeriodX").getValue()*1000);
			instance.put("receiver."+name+".commandTimeout",(Long)config.get("commandTimeoutX").getValue()*1000);
			config.remove("faultTimeoutX");
			config.remove("faultLinkTimeoutX");
			config.remove("faultMessagePeriodX");
			config.remove("commandTimeoutX");
		}catch(KeyNotFoundException e){}
		setDriverConfig("receiver."+name+".",config);
		Receivers.getInstance().load(name);
		if ((Boolean)config.get("active").getValue()){
			getInstance().get("server.receiver.restore.timeout",SettingsDefaults.RECEIVER_RESTORE_TIMEOUT);
			Receivers.getInstance().start(name);
		}
	}

	/**
	 * Flattens the descriptor tree into settings keys. Ignored entries and their children are
	 * skipped, and PAGE entries add no key part. Each child of an APPENDABLE entry adds its own
	 * key and a dot, and leaf values are stored under the prefix plus their key. For example,
	 * prefix 'receiver.R.' and an appendable child 'l1' holding leaf 'port' = 5000 give
	 * 'receiver.R.l1.port' = '5000'.
	 */
	public static void setDriverConfig(String prefix,ConfigDescriptor config) throws KeyNotFoundException, ReceiverNotFoundException{
		if (config.isIgnored()) return;
		if (config.getType()==ConfigType.PAGE){
			// Raw maps from the JSON are wrapped in a ConfigDescriptor before the recursive call.
			for(Object o:(List)config.getValue()){
				if (o instanceof Map) o=new ConfigDescriptor((Map)o);
				setDriverConfig(prefix,(ConfigDescriptor)o);
			}
		}else if (config.getType()==ConfigType.APPENDABLE){
			// A null APPENDABLE value, or a null child, adds nothing.
			if (config.getValue()!=null) for(Object o:(List)config.getValue()){
				if (o!=null){
					if (o instanceof Map) o=new ConfigDescriptor((Map)o);
					setDriverConfig(prefix+((ConfigDescriptor)o).getKey()+".",(ConfigDescriptor)o);
				}
			}
		}else{
 			// A null leaf value stores nothing, so after clear the key stays absent and the
 			// getters fall back to their defaults.
 			if (config.getValue()!=null) {
				getInstance().put(prefix+config.getKey(),config.getValue());
			}
		}
	}

	/**
	 * Assembles the page in this order: an info page from the driver, then a timers page in
	 * seconds for unprotected drivers, then entries from templates/RC<name>.json if readable.
	 * After that, values from the receiver.<name>. settings are applied, then loadValues reads
	 * from the driver object. Read-only info entries are marked ignored so that setDriverConfig
	 * skips them on save.
	 */
	public static ConfigDescriptor getReceiverConfig(String name) throws ReceiverNotFoundException, IllegalArgumentException, IllegalAccessException{
		IReceiver rc=Receivers.getInstance().getReceiver(name);
		ConfigDescriptor config = new ConfigDescriptor("Параметры приемника "+rc.getName(),"params_"+rc.getName(),ConfigType.PAGE,null);
		ConfigDescriptor page = config.addPage("Информация", "info_"+rc.getName());
		page.addValue("Драйвер активен", "active", ConfigType.BOOLEAN, rc.isActive());
		page.addValue("Шифрование SSL", "ssl", ConfigType.BOOLEAN, rc.isSsl());
		page.addValue("Наименование драйвера", "name", ConfigType.STRING, rc.getName()).setReadonly(true).setIgnored(true);
		page.addValue("Краткое описание", "description", ConfigType.LONGSTRING, rc.getDescription()).setReadonly(true).setIgnored(true);
		page.addValue("Версия", "version", ConfigType.STRING, rc.getVersion()).setReadonly(true).setIgnored(true);
		page.addValue("Сетевой протокол", "protocol", ConfigType.STRING, rc.getProtocol().name()).setReadonly(true).setIgnored(true);
		page.addValue("Служебный драйвер", "protect", ConfigType.BOOLEAN, rc.isProtected()).setReadonly(true).setIgnored(true);
		if (!rc.isProtected()) {
			page = config.addPage("Таймеры","timers_"+rc.getName());
			// Timers are shown in seconds, and setReceiverConfig multiplies them back by 1000.
			page.addValue("Время до вывода сообщения о неисправности канала связи (сек)", "faultTimeoutX", ConfigType.LONG, rc.getFaultTimeout() / 1000);
			page.addValue("Время до вывода сообщения о потере связи с устройством (сек)", "faultLinkTimeoutX", ConfigType.LONG, rc.getFaultLinkTimeout() / 1000);
			page.addValue("Период оповещения о потере связи с устройством (сек)", "faultMessagePeriodX", ConfigType.LONG, rc.getFaultMessagePeriod() / 1000);
			if (rc.isCommandSupport()) {
				page.addValue("Период ожидания выполнения команды (сек)", "commandTimeoutX", ConfigType.LONG, rc.getCommandTimeout() / 1000);
			}
		}
		try{
			String cfn=Toolbox.getWorkingDir()+File.separatorChar+"templates"+File.separatorChar+"RC"+rc.getName()+".json";
			ConfigDescriptor t;
			try(FileReader r=new FileReader(cfn)){t=Toolbox.parseJsonPacket(Tz.getDefaultID(), r, ConfigDescriptor.class);}
			for(Object o:(List)t.getValue()) {
				if (o instanceof Map) o=new ConfigDescriptor((Map)o);
				config.addValue((ConfigDescriptor)o);
			}
		}catch(IOException e){}

		// Stored values are applied only to entries that already exist on the page. Stored keys
		// with no matching entry are skipped.
		for(Map.Entry<String,Object> e:getInstance().getSection("receiver."+rc.getName()+".").entrySet()){
			try{
				config.get(e.getKey()).setValue(e.getValue());
			}catch(KeyNotFoundException e1){}
		}
		config.loadValues(((Object)rc).getClass(),rc);
		return config;
	}


	// Параметры передатчика
	public static ConfigDescriptor getTransmitterConfig(String name) throws TransmitterNotFoundException, IllegalArgumentException, IllegalAccessException {
		// Same assembly as getReceiverConfig, without the timers page, using
		// templates/TR<name>.json and the transmitter.<name>. settings.
		ConfigDescriptor config = new ConfigDescriptor("Параметры передатчика "+name,"params_"+name,ConfigType.PAGE,null);
		ITransmitter tr=Transmitters.getInstance().getTransmitter(name);

		ConfigDescriptor page=config.addPage("Информация","info_"+name);
		page.addValue("Драйвер активен","active",ConfigType.BOOLEAN,tr.isActive());
		page.addValue("Наименование драйвера","name",ConfigType.STRING,name).setReadonly(true).setIgnored(true);
		page.addValue("Краткое описание","description",ConfigType.LONGSTRING,tr.getDescription()).setReadonly(true).setIgnored(true);
		page.addValue("Версия","version",ConfigType.STRING,tr.getVersion()).setReadonly(true).setIgnored(true);
		page.addValue("Служебный драйвер","protect",ConfigType.BOOLEAN,tr.isProtected()).setReadonly(true).setIgnored(true);
		try{
			String cfn=Toolbox.getWorkingDir()+File.separatorChar+"templates"+File.separatorChar+"TR"+tr.getName()+".json";
			ConfigDescriptor t;
			try(FileReader r=new FileReader(cfn)){t=Toolbox.parseJsonPacket(Tz.getDefaultID(), r, ConfigDescriptor.class);}
			for(Object o:(List)t.getValue()) {
				if (o instanceof Map) o=new ConfigDescriptor((Map)o);
				config.addValue((ConfigDescriptor)o);
			}
		}catch(IOException e){}
		for(Map.Entry<String,Object> e:getInstance().getSection("transmitter."+tr.getName()+".").entrySet()){
			try{
				config.get(e.getKey()).setValue(e.getValue());
			}catch(KeyNotFoundException e1){}
		}
		config.loadValues(((Object)tr).getClass(),tr);
		return config;
	}

	/**
	 * Stops the transmitter, clears its keys, stores the new ones, then starts it again whatever
	 * the active flag says, and raises the save flag.
	 */
	public static void setTransmitterConfig(ConfigDescriptor config) throws KeyNotFoundException, ReceiverNotFoundException, IOException, LicenseErrorException {
		String name=(String)config.get("name").getValue();
		Transmitters.getInstance().stop(name);
		getInstance().clear("transmitter."+name+".");
		setDriverConfig("transmitter."+name+".",config);
		Transmitters.getInstance().start(name);
		getInstance().saveSettingsSignal();
	}

	/**
	 * Stays null until initNest has run.
	 */
	public UUID getNest(){
		return nest;
	}
	
	/**
	 * Builds a fresh API user with a fixed login, the MD5 hash of that login as its password,
	 * watcher -1, the default time zone and role 1. Nothing is saved here. A missing role 1 throws
	 * RoleNotFoundException.
	 */
	public static User initApiUser() throws RoleNotFoundException{
		User u=(new User()).initParameters();
		u.setLogin("apiuser");
		u.setName("Доступ к API");
		u.setMd5Password(Toolbox.getMD5("apiuser"));
		u.setWatcherId(-1L);
		u.setApiAccess(true);
		u.setTimeZone(Tz.getDefaultID());
		u.addRole(GuardFactory.getInstance().getRole(1L));
		return u;
	}

	/**
	 * Builds the list of listening web ports from the enable flags. Each enabled protocol adds its
	 * main port and, if the separate app server is on, its app port. The comma-joined list is
	 * stored as receiver.<name>.ports for every HTTP apps driver. For example, HTTP on at 8080,
	 * HTTPS off and the app server on at 8081 give '8080,8081'. Failures are only logged.
	 */
	private void updateAppReceiversData() {
        try {
            boolean isAppServerEnabled = get("server.apps.webserver.enable", false);
            boolean isHttpEnabled = get("server.http.enable", true);
            boolean isHttpsEnabled = get("server.https.enable", false);
            int httpPort = get("server.http.port", SettingsDefaults.HTTP_PORT);
            int appHttpPort = get("server.apps.http.port", SettingsDefaults.HTTP_APPS_PORT);
            int httpsPort = get("server.https.port", SettingsDefaults.HTTPS_PORT);
            int appHttpsPort = get("server.apps.https.port", SettingsDefaults.HTTPS_APPS_PORT);

            List<Integer> ports = new ArrayList<>();

            if (isHttpEnabled) {
                ports.add(httpPort);
                if (isAppServerEnabled) {
                    ports.add(appHttpPort);
                }
            }
            if (isHttpsEnabled) {
                ports.add(httpsPort);
                if (isAppServerEnabled) {
                    ports.add(appHttpsPort);
                }
            }

            // Sorting makes the stored string the same whichever protocol was added first.
            Collections.sort(ports);

            String portsString = concatinatePorts(ports);
            for (String name : Receivers.getHttpAppsDriversNames()) {
                put("receiver." + name + ".ports", portsString);
            }
            saveSettingsSignal();
        } catch (Exception ex) {
            Log.log("server", "settings").warn(ex, ex);
        }
    }

    /**
     * Joins the ports with commas. An empty list gives an empty string.
     */
    private String concatinatePorts(List<Integer> ports) {
        StringJoiner joiner = new StringJoiner(",");
        for (int port : ports) {
            joiner.add(String.valueOf(port));
        }
        return joiner.toString();
    }

}
