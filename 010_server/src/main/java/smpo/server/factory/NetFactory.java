/*
 * An eager singleton holding the server's shared network state in concurrent collections;
 * listeners and connection threads reach it through the plain getters, which return the live
 * collections. Thread counters are keyed by protocol and port. inc and dec adjust them, and
 * getThreadCounters sums them per receiver over its active ports and also lists them per port,
 * optionally filtered by company. refreshUserStore rebuilds the login store of every server
 * registered through setHttpServer from the responsibles plus a daily root login. init() clears
 * the counters and blocker maps but not listeners, threads or sessions.
 */
package smpo.server.factory;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.security.Credential;

import smpo.common.enums.Protocol;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.IResponsible;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.network.TCPListener;
import smpo.server.network.TCPThread;
import smpo.server.network.UDPListener;
import smpo.server.network.UDPThread;
import smpo.server.toolbox.TokenManager;
import smpo.server.toolbox.ddosfilter.UdpDDOSFilter;

/**
 * Сетевое хозяйство сервера: слушатели портов, потоки соединений, блокировщики,
 * счетчики потоков по портам, WEB-сервер, его хранилище логинов, менеджер токенов и сессии.
 */
public class NetFactory {

	private static final NetFactory instance = new NetFactory();

	// Порт -> слушатель
	private final Map<Integer, TCPListener> tcpListeners = new ConcurrentHashMap<Integer, TCPListener>();
	private final Map<Integer, UDPListener> udpListeners = new ConcurrentHashMap<Integer, UDPListener>();

	// Активные потоки соединений
	private final Set<TCPThread> tcpThreads = ConcurrentHashMap.newKeySet();
	private final Set<UDPThread> udpThreads = ConcurrentHashMap.newKeySet();

	// Адрес -> счетчик неудач ("counter") и блокировка до ("timer")
	private final Map<String, Map<String, Object>> tcpBlocker = new ConcurrentHashMap<String, Map<String, Object>>();
	private final ConcurrentMap<String, UdpDDOSFilter> udpBlocker = new ConcurrentHashMap<String, UdpDDOSFilter>();

	// "протокол:порт" -> количество потоков
	private final Map<String, Integer> threadCounters = new ConcurrentHashMap<String, Integer>();

	// WEB-серверы, в чьих хранилищах логинов живут ответственные
	private final List<Server> httpServers = new CopyOnWriteArrayList<Server>();

	private volatile TokenManager tokenManager = null;

	private final Set<HttpSession> sessions = ConcurrentHashMap.newKeySet();

	public static NetFactory getInstance() {
		return instance;
	}

	/**
	 * Сбрасывает счетчики и блокировки перед стартом приемников
	 */
	public void init() {
		threadCounters.clear();
		tcpBlocker.clear();
		udpBlocker.clear();
		Log.log("server", "net").info("Net factory ready");
	}

	public Map<Integer, TCPListener> getTcpListeners() {
		return tcpListeners;
	}

	public Map<Integer, UDPListener> getUdpListeners() {
		return udpListeners;
	}

	public Set<TCPThread> getTcpThreads() {
		return tcpThreads;
	}

	public Set<UDPThread> getUdpThreads() {
		return udpThreads;
	}

	public Map<String, Map<String, Object>> getTcpBlocker() {
		return tcpBlocker;
	}

	public ConcurrentMap<String, UdpDDOSFilter> getUdpBlocker() {
		return udpBlocker;
	}

	private static String key(Protocol protocol, int port) {
		return protocol + ":" + port;
	}

	public void incThreadCounter(Protocol protocol, int port) {
		// The key is the protocol's string form, a colon and the port. merge creates an absent key
		// with 1 and otherwise adds; a dec on an absent key creates -1, and keys are never
		// removed, so idle ports keep a 0 entry.
		threadCounters.merge(key(protocol, port), 1, Integer::sum);
	}

	public void decThreadCounter(Protocol protocol, int port) {
		threadCounters.merge(key(protocol, port), -1, Integer::sum);
	}

	/**
	 * @return Все потоки соединений
	 */
	public int getThreadsCount() {
		// Sums every key, including ports that no receiver lists.
		int cnt = 0;
		for (int c : threadCounters.values())
			cnt += c;
		return cnt;
	}

	/**
	 * @param watcherID
	 *            компания (-1 - все)
	 * @param receiverName
	 *            приемник
	 * @return Потоки на портах приемника
	 */
	public int getThreadCounter(long watcherID, String receiverName) {
		// A receiver name absent from the map gives 0.
		Integer cnt = (Integer) getThreadCounters(watcherID)[0].get(receiverName);
		return cnt == null ? 0 : cnt;
	}

	/**
	 * @param watcherID
	 *            компания (-1 - все)
	 * @return [0] приемник -> потоки, [1] "протокол:порт" -> потоки
	 */
	@SuppressWarnings("rawtypes")
	public Map[] getThreadCounters(long watcherID) {
		Map<String, Integer> byReceiver = new HashMap<String, Integer>();
		Map<String, Integer> byPort = new HashMap<String, Integer>();
		for (IReceiver r : Receivers.getInstance().getReceiversList()) {
			// With -1 all active ports of the receiver count, otherwise only those of the company.
			// For example, active ports holding 3 and 2 threads give the receiver 5, and both
			// ports appear per port, idle ones with 0.
			int[] ports = watcherID == -1 ? r.getActivePorts() : r.getActivePorts(watcherID);
			int cnt = 0;
			for (int port : ports) {
				String k = key(r.getProtocol(), port);
				int c = threadCounters.getOrDefault(k, 0);
				cnt += c;
				byPort.put(k, c);
			}
			byReceiver.put(r.getName(), cnt);
		}
		if (watcherID == -1) {
			// For all companies every counter is added. For one company each key is parsed back
			// into protocol and port and kept only if that port's company matches; ports without a
			// company are skipped.
			byPort.putAll(threadCounters);
		} else {
			for (Map.Entry<String, Integer> e : threadCounters.entrySet()) {
				try {
					if (GuardFactory.getInstance().getWatcherByPort(Toolbox.extractProtocol(e.getKey()), Toolbox.extractPort(e.getKey())).getId() == watcherID)
						byPort.put(e.getKey(), e.getValue());
				} catch (WatcherNotFoundException ex) {
				}
			}
		}
		return new Map[] { byReceiver, byPort };
	}

	public void setHttpServer(Server server) {
		// The check avoids registering a server twice; the copy-on-write list lets
		// refreshUserStore iterate while servers are added.
		if (!httpServers.contains(server))
			httpServers.add(server);
	}

	public void addTokenManager(TokenManager tokenManager) {
		this.tokenManager = tokenManager;
	}

	public TokenManager getTokenManager() {
		return tokenManager;
	}

	public Collection<HttpSession> getSessions() {
		return sessions;
	}

	/**
	 * Заново заполняет хранилища логинов WEB-серверов
	 */
	public void refreshUserStore() {
		for (Server server : httpServers) {
			// A server without a HashLoginService bean has no store to refresh.
			HashLoginService loginService = server.getBean(HashLoginService.class);
			if (loginService == null)
				continue;
			// The new store is filled completely before it replaces the old one in the login
			// service.
			UserStore userStore = new UserStore();
			addResponsibles(userStore);
			addRootPassword(userStore);
			loginService.setUserStore(userStore);
		}
	}

	/**
	 * Ответственные входят своим логином и паролем (в хранилище - MD5)
	 */
	public void addResponsibles(UserStore userStore) {
		for (IResponsible r : GuardFactory.getInstance().getResponsibleList()) {
			// Deleted responsibles and those with a null or empty login or a null hash get no
			// login.
			if (r.isDeleted() || r.getLogin() == null || r.getLogin().isEmpty() || r.getMd5Password() == null)
				continue;
			// The "MD5:" prefix makes Credential treat the rest as an MD5 hash; every responsible
			// gets the role "user".
			userStore.addUser(r.getLogin(), Credential.getCredential("MD5:" + r.getMd5Password()), new String[] { "user" });
		}
	}

	/**
	 * Служебный вход "root" с паролем на текущие сутки (UTC): MD5 от узла сервера и даты
	 */
	public void addRootPassword(UserStore userStore) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The password is the MD5 of the nest followed by the UTC date formatted as yyyyMMdd, so
		// it changes at UTC midnight. The store built here keeps that day's value until
		// refreshUserStore runs again.
		String password = Toolbox.getMD5(Settings.getInstance().getNest() + f.format(new Date()));
		// The store holds the MD5 of that password under the "MD5:" prefix, so the password
		// entered at login is the first MD5 result itself.
		userStore.addUser("root", Credential.getCredential("MD5:" + Toolbox.getMD5(password)), new String[] { "root" });
	}
}
