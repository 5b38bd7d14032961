/*
 * Collects the fixed strings of the web client message protocol in one place: the message part
 * names, action verbs, result entity names and attribute names. WebArmEndpoints passes one action
 * constant and one result constant into every message it builds, so changing a value here changes
 * what every client receives.
 */
package smpo.server.toolbox.webarm;

public class WebArmApiStrings {

	// 0) Объекты
	public final static String ACTION = "action";
	/**
	 * ACTION and RESULT name the two message parts; the groups below hold the values those parts
	 * take.
	 */
	public final static String RESULT = "result";

	/**
	 * OK and DESCRIPTION are package-private, so only classes in this package can use them.
	 * WebArmEndpoints uses OK as the result of a logout reply, which has no body. It uses
	 * DESCRIPTION as the result of error, info, ping and pending replies, whose body is a plain
	 * string.
	 */
	final static String OK = "OK";
	final static String DESCRIPTION = "description";


	// 1) Сообщения (Action)
	public static final String ADD = "add";
	public static final String ARM = "arm";
	public static final String CANCEL = "cancel";
	public static final String CLOSE = "close";
	public static final String DISARM = "disarm";
	public static final String GET = "get";
	public static final String UPDATE = "update";
	public static final String SEND = "send";
	public static final String DELETE = "delete";

	/**
	 * ERROR, INFO and PING are package-private service actions; unlike the verbs around them, they
	 * cannot be used outside this package.
	 */
	static final String ERROR = "error";
	static final String INFO = "info";
	static final String PING = "ping";
	public static final String LOGIN = "login";
	public static final String LOGOUT = "logout";
	public static final String ACCEPT = "accept";
	public static final String SUSPEND = "suspend";
	public static final String RESUME = "resume";
	public static final String CONVERT = "convert";
	public static final String PENDING = "pending";
	/**
	 * Although it sits with the actions, WebArmEndpoints uses it as a result, paired with ADD and
	 * a boolean body.
	 */
	public static final String INITIAL_DATA = "initialData";
	public static final String BROADCAST = "broadcast";


	// 2) Сущности (Result)
	public static final String TOKEN = "token";
	public static final String USER = "user";
	public static final String CATALOG = "catalog";
	public static final String CANCEL_ALARM = "cancelAlarm";
	public static final String OBJECT = "object";
	public static final String OBJECTS = "objects";
	/**
	 * The value differs from the name: sendObjectsIDs tags its list with "filtered", while
	 * sendFilteredObjects uses the next constant, "filteredByFastSearch".
	 */
	public static final String OBJECTS_FILTERED = "filtered";
	public static final String OBJECTS_FAST_SEARCH = "filteredByFastSearch";
	public static final String DEVICES = "devices";
	public static final String GROUP = "group";
	public static final String GROUPS = "groups";
	public static final String ALARM = "alarm";
	public static final String ALARM_SOURCE = "alarmSource";
	public static final String ALARMS = "alarms";
	public static final String ALARMS_ARCHIVE = "alarmsArchive";
	public static final String FAULT = "fault";
	public static final String FAULTS = "faults";
	public static final String ALARM_HISTORY = "alarmHistory";
	public static final String FAULT_HISTORY = "faultHistory";
	public static final String EVENT = "event";
	public static final String EVENTS = "events";
	public static final String IMAGES = "images";
	public static final String PLAN = "plan";
	public static final String USER_CONFIG = "userConfig";
	public static final String REPORT = "report";
	public static final String REPORTS = "reports";
	public static final String REASONS = "reasons";
	public static final String DCH_REPORT = "dchReport";
	public static final String PCH_REPORT = "pchReport";
	public static final String GUARD_SCHEDULE = "guardSchedule";
	public static final String MAP = "map";
	/**
	 * sendMap tags its reply with MAP_OBJECTS, not MAP.
	 */
	public static final String MAP_OBJECTS = "mapObjects";
	public static final String TRACKS = "tracks";
	public static final String SOUND = "sound";
	public static final String SOUNDS = "sounds";
	public static final String SERVER_TIME = "serverTime";
	public static final String SOURCE = "source";
	public static final String KTS_CHECK = "ktsCheck";
	/**
	 * sendKtsCheckStatus tags its reply with KTS_STATUS, not KTS_CHECK.
	 */
	public static final String KTS_STATUS = "ktsStatus";


	// 3) Атрибуты
	public static final String DO = "do";
	public static final String SENSOR = "sensor";
	public static final String COMMENT = "comment";
	public static final String ACCESS_KEYS = "accessKeys";
	public static final String ENDPOINT = "endpoint";
	public static final String INSPECTION = "INSPECTION";
	public static final String REASON = "reason";
	public static final String POST = "post";
	public static final String COMMAND = "command";
	public static final String GROUP_STATUS = "groupStatus";

}
