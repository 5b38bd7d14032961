package smpo.server.factory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import smpo.common.enums.Event;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.interfaces.IConditionSource;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IReactor;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IUser;
import smpo.common.prototypes.EventFactoryAbstract;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.primitives.Envelope;
import smpo.server.toolbox.DB;

public class EventFactory extends EventFactoryAbstract implements Runnable, IReactor {

	// Размер очередей замеров времени приема и обработки
	private static final int TIMING_SIZE = 100;

	// Поток обработчика событий
	private static Thread thread;

	// Кэш очередей событий устройств
	private static final transient NavigableMap<Long, EventThread> dataCache = new ConcurrentSkipListMap<Long, EventThread>();

	// Информация о состояниях взятия на охрану
	private static final transient Map<Long, Map<Integer, IEnvelope>> armAgents = new ConcurrentHashMap<Long, Map<Integer, IEnvelope>>();

	// Последние полученные пакеты для проверки
	// на эхо-сообщения двойных посылок
	private static final transient Map<Long, Map<String, Object>> lastEnvelopes = new ConcurrentHashMap<Long, Map<String, Object>>();

	// Активные потоки
	private static final transient List<EventThread> activeThreads = new CopyOnWriteArrayList<EventThread>();

	// Время приема последних сообщений
	private static final transient Queue<Long> receiveTiming = new ConcurrentLinkedQueue<Long>();

	// Время обработки последних сообщений
	private static final transient Queue<Long> processTiming = new ConcurrentLinkedQueue<Long>();

	// Устройство -> Список обработчиков команд
	private static final transient Map<IDevice, List<CommandHandler>> handlers = new ConcurrentHashMap<IDevice, List<CommandHandler>>();

	// Порт -> Список обработчиков команд
	private static final transient Map<Integer, List<CommandHandler>> portHandlers = new ConcurrentHashMap<Integer, List<CommandHandler>>();

	// Кэш событий по устройствам
	private static final transient Map<IDevice, List<IEnvelope>> eventsDeviceCache = new ConcurrentHashMap<IDevice, List<IEnvelope>>();

	// Кэш событий по объектам
	private static final transient Map<IGuardObject, List<IEnvelope>> eventsObjectCache = new ConcurrentHashMap<IGuardObject, List<IEnvelope>>();

	// Список кэшей, в которые загружены события из БД (идентификаторы устройств)
	private static final transient Set<Long> eventsDeviceCacheLoaded = ConcurrentHashMap.newKeySet();

	static {
		instance = new EventFactory();
	}

	/**
	 * @return Instance
	 */
	public static EventFactory getInstance() {
		return (EventFactory) instance;
	}

	/**
	 * Загружает кэш необработанных сообщений и запускает поток обработчика
	 */
	public EventFactory() {

		System.out.println("Loading messages cache...");

		try (Statement statement = DB.connect("data").createStatement()) {
			ResultSet rs;

			// Only rows with bit 0 of flags clear are loaded. Ordering by receive_time, then id,
			// replays each device's queue in arrival order, with id settling equal times.
			rs = statement.executeQuery("SELECT * FROM events WHERE (flags & 1) = 0 ORDER BY receive_time, id");

			while (rs.next()) {

				Envelope envelope = new Envelope().construct(rs);

				// putIfAbsent followed by get means the queue already in the map is always the one
				// used. A freshly built EventThread is dropped if one exists.
				dataCache.putIfAbsent(envelope.getDeviceID(), new EventThread());
				EventThread eventThread = dataCache.get(envelope.getDeviceID());

				eventThread.add(envelope);
			}

		} catch (SQLException ex) {
			Log.log("server", "events").warn(ex, ex);
		}

		// The scanner thread is started only after the cache is loaded, so its first pass already
		// sees the restored queues.
		thread = new Thread(this);
		thread.setName("EventsFactory-" + thread.getId());
		thread.start();

		System.out.println("Event factory started");
	}

	/**
	 * Функция приема пакета
	 * 
	 * @throws SQLException
	 */
	public void handle(IEnvelope envelope) throws SQLException {

		Timestamp tm = AtomTime.currentTime();

		Envelope env = new Envelope(envelope);

		// Сообщение пришло через другой узел
		if (env.getNest() != null && !Settings.getInstance().getNest().toString().equals(env.getNest().toString()))
			env.setRaw(true);

		boolean needProcessing = true;

		lastEnvelopes.putIfAbsent(env.getDeviceID(), new HashMap<String, Object>());

		Map<String, Object> map = lastEnvelopes.get(env.getDeviceID());

		// Если такой уже был, запоминаем такой же пакет только если после него
		// какие-то другие сообщения были, иначе отбрасываем

		// Если совпадают все параметры, в том числе время
		if (map.get("env") != null && ((IEnvelope) map.get("env")).getObjectID() == env.getObjectID()
				&& ((IEnvelope) map.get("env")).getDeviceID() == env.getDeviceID()
				&& ((IEnvelope) map.get("env")).getUserCode() == env.getUserCode()
				&& ((IEnvelope) map.get("env")).getUserID() == env.getUserID()
				&& ((IEnvelope) map.get("env")).getCode() == env.getCode()
				&& ((IEnvelope) map.get("env")).getSection() == env.getSection()
				&& ((IEnvelope) map.get("env")).getSensor() == env.getSensor()
				&& ((IEnvelope) map.get("env")).getTime().getTime() == env.getTime().getTime()
				&& ((IEnvelope) map.get("env")).getInfo().equals(env.getInfo())
				&& ((IEnvelope) map.get("env")).getSourceMessage().equals(env.getSourceMessage())) {

			// Counts consecutive repeats of the stored packet. For example, the first copy sets 1
			// and the second identical one makes 2. The repeat is not queued.
			map.put("cnt", 1 + (map.get("cnt") == null ? 0 : (int) map.get("cnt")));
			needProcessing = false;

		} else {
			// Any difference replaces the reference packet. A packet equal to an older one is
			// processed again once something else arrived in between, so only back-to-back
			// duplicates are dropped.
			map.put("env", env);
			map.put("cnt", 1);
			needProcessing = true;
		}

		// The queue is created even for a dropped duplicate, so the device still shows up in the
		// scanner and in getQueueSize.
		dataCache.putIfAbsent(env.getDeviceID(), new EventThread());

		if (needProcessing) {

			// A receive time later than the moment of arrival is pulled back to that moment.
			if (env.getReceiveTime().after(tm))
				env.setReceiveTime(tm);

			env.rawUpdate();

			// Проверка на блокирование
			try {
				// Blocking only accumulates. Object, device, sensor or section can each set it,
				// and nothing here clears it. A missing object, device, sensor or section leaves
				// the flag as is, and the packet is still queued.
				IGuardObject obj = GuardFactory.getInstance().getObject(env.getObjectID());
				if (obj.isBlocked())
					env.setBlocked(true);
				// The host is reassigned only when the packet carries a nest that differs from the
				// stored host, compared by string form.
				if (env.getNest() != null && (obj.getHost() == null || !obj.getHost().toString().equals(env.getNest().toString()))) {
					obj.setHost(env.getNest());
					((IConditionSource) obj).rawUpdateCondition();
				}
			} catch (ObjectNotFoundException ex) {
				// Объект не найден
			}

			try {
				IDevice dev = GuardFactory.getInstance().getDevice(env.getDeviceID());
				if (dev.isBlocked() || dev.isBlockedByLicense() || dev.isSuspended())
					env.setBlocked(true);
				try {
					if (dev.getSensorByIndex(env.getSensor()).isBlocked() || dev.getSensorByIndex(env.getSensor()).isTest())
						env.setBlocked(true);
				} catch (SensorNotFoundException ex) {
					// Шлейф не найден
				}
				try {
					if (dev.getSectionByIndex(env.getSection()).isTest())
						env.setBlocked(true);
				} catch (SectionNotFoundException ex) {
					// Секция не найдена
				}
				if (env.getNest() != null && (dev.getHost() == null || !dev.getHost().toString().equals(env.getNest().toString()))) {
					dev.setHost(env.getNest());
					((IConditionSource) dev).rawUpdateCondition();
				}
			} catch (DeviceNotFoundException ex) {
				// Устройство не найдено
			}

			// Never null here, because the queue was ensured above and entries are never removed.
			EventThread eventThread = dataCache.get(env.getDeviceID());
			eventThread.add(env);
		}

		// Время обработки данного сообщения
		while (receiveTiming.size() >= TIMING_SIZE)
			receiveTiming.poll();
		// The sample covers duplicate checking and blocking lookups, in milliseconds. The loop
		// above keeps the queue at TIMING_SIZE (100) samples.
		receiveTiming.add(AtomTime.currentTime().getTime() - tm.getTime());
	}

	/**
	 * Цикл обработчика событий устройств
	 */
	@Override
	public void run() {

		// Последнее перепробованное устройство
		long lastKey = -1;

		// Read once when the loop starts, so a later change of this setting does not apply to a
		// running scanner.
		int max = Settings.getInstance().get("server.events.maxthreads", SettingsDefaults.SERVER_EVENTS_MAX_THREADS);

		try {
			// Round-robin scan. It resumes at lastKey so devices late in key order are not starved
			// when the thread limit is hit. With lastKey = -1, tailMap covers every non-negative
			// id.
			do {

				// Проверяем если количество активных нитей
				// меньше допустимого максимума
				if (activeThreads.size() < max) {

					// Порядок обхода устройств
					List<Long> order = new ArrayList<Long>();

					// Сначала, с последнего непроверенного
					order.addAll(dataCache.tailMap(lastKey).keySet());

					// Потом перед этим
					order.addAll(dataCache.headMap(lastKey).keySet());

					// Entries are never removed from dataCache, so get never returns null.
					for (long id : order) {

						EventThread eventThread = dataCache.get(id);

						if (!eventThread.isEmpty()) {

							// Запускаем обработчик событий
							// если здесь что-то есть
							// и если он не активен
							if (!eventThread.isActive()) {

								// Если достигли максимума, запоминаем последнее
								// проверенное устройство и останавливаемся
								if (activeThreads.size() >= max) {
									// tailMap is inclusive, so this device is the first tried on
									// the next pass. lastKey changes only when the limit is hit.
									lastKey = id;
									break;
								}

								// The factory is passed as the reactor. Its handle(Object) removes
								// the thread from activeThreads, which frees a slot under max.
								eventThread.start(this);

								activeThreads.add(eventThread);
							}
						}

						// Маленькая пауза между попытками запуска
						Thread.sleep(Settings.getInstance().get("server.events.factory.sleep", SettingsDefaults.SERVER_EVENTS_FACTORY_SLEEP));
					}
				}

				// Пауза между проходами
				Thread.sleep(Settings.getInstance().get("server.events.factory.scan.period", SettingsDefaults.SERVER_EVENTS_FACTORY_SCAN_PERIOD));

			} while (!thread.isInterrupted());
		} catch (InterruptedException ex) {
			Log.log("server", "events").warn("Events processor interrupred");
		}
	}

	/**
	 * Возвращает текущий кэш событий конкретного устройства
	 * 
	 * @param object
	 *            устройство или объект
	 * @return Кэш событий
	 */
	public static List<IEnvelope> getEventsCache(Object object) {

		// Lists are created lazily, one per device or object key. Any other argument type gets
		// null.
		if (object instanceof IDevice) {
			eventsDeviceCache.putIfAbsent((IDevice) object, new CopyOnWriteArrayList<IEnvelope>());
			return eventsDeviceCache.get((IDevice) object);
		} else if (object instanceof IGuardObject) {
			eventsObjectCache.putIfAbsent((IGuardObject) object, new CopyOnWriteArrayList<IEnvelope>());
			return eventsObjectCache.get((IGuardObject) object);
		}

		return null;
	}

	/**
	 * Загружает из БД последние события в кэш переданного устройства, если они еще не загружались
	 * 
	 * @param object
	 *            устройство или объект
	 */
	public synchronized void loadMoreEvents(Object object) {

		// Only devices are loaded. An object argument does nothing.
		if (object instanceof IDevice) {

			IDevice device = (IDevice) object;

			if (isEventsLoaded(device)) {
				// Если загрузка уже производилась
				return;
			}

			List<IEnvelope> eventsCache = getEventsCache(object);
			List<IEnvelope> eventsDB = new CopyOnWriteArrayList<>();

			Timestamp stop = null;
			final int LIMIT = 300;
			int limit = LIMIT;

			// With an empty cache the query ends now and takes 300 rows. With 120 cached it ends
			// at the last cached element's time and takes 180 rows. With 300 or more it runs no
			// query and does not mark the device as loaded.
			int eventsSize = eventsCache.size();

			try {

				if (eventsSize == 0)
					stop = AtomTime.currentTime();
				else if (eventsSize < LIMIT) {
					stop = eventsCache.get(eventsSize - 1).getTime();
					limit = LIMIT - eventsSize;
				}

				if (eventsCache.isEmpty() || eventsCache.size() < LIMIT) {

					// The window starts one day before the device was created, clamped to 0 for
					// earlier dates.
					long millis = device.getCreated().getTime() - (1000 * 60 * 60 * 24);
					Timestamp start = new Timestamp(millis > 0 ? millis : 0);

					eventsDB.addAll(Envelope.list(object, start, stop, limit, 0));
					// Marked only after the query succeeds, so a failed load is retried on the
					// next call.
					eventsDeviceCacheLoaded.add(device.getId());
					eventsCache.addAll(eventsDB);
				}

			} catch (SQLException ex) {
				Log.log("server", "device's events " + device.getId()).warn(ex, ex);
			}
		}
	}

	/**
	 * @param watcherID
	 * @return Суммарное количество сообщений в кэшах устройств
	 */
	public int getQueueSize(long watcherID) {
		int cnt = 0;
		for (long id : dataCache.keySet()) {
			try {

				// -1 means all watchers and needs no device lookup. When filtering, devices
				// unknown to GuardFactory are skipped.
				if (watcherID != -1) {
					if (GuardFactory.getInstance().getDevice(id).getWatcherId() != watcherID)
						continue;
				}

				cnt += dataCache.get(id).getQueueSize();
			} catch (DeviceNotFoundException ex) {
				// Устройство не найдено
			}
		}
		return cnt;
	}

	/**
	 * @return Среднее время приема сообщений сервером
	 */
	public long getReceiveTiming() {
		if (receiveTiming.isEmpty())
			return 0;
		// Counted during iteration so the divisor matches the summed samples while other threads
		// add or poll. The integer mean truncates, so 10, 20 and 31 give 20.
		int cnt = 0;
		long tt = 0;
		for (long t : receiveTiming) {
			tt += t;
			cnt++;
		}
		return tt / cnt;
	}

	/**
	 * Добавляет время обработки сообщения
	 * 
	 * @param tm
	 *            старт обработки
	 */
	public void addProcessTiming(long tm) {
		while (processTiming.size() >= TIMING_SIZE)
			processTiming.poll();
		processTiming.add(AtomTime.currentTime().getTime() - tm);
	}

	/**
	 * @return Среднее время обработки сообщений сервером
	 */
	public long getProcessTiming() {
		if (processTiming.isEmpty())
			return 0;
		int cnt = 0;
		long tt = 0;
		for (long t : processTiming) {
			tt += t;
			cnt++;
		}
		return tt / cnt;
	}

	/**
	 * Количество сообщений за период
	 * 
	 * @param period
	 *            Период
	 * @param watcherID
	 *            Компания
	 * @return Количество
	 * @throws SQLException
	 */
	public int getTraffic(long period, long watcherID) throws SQLException {

		int t = 0;
		String query;

		// Запрос выполняется для всех объектов
		if (watcherID == -1)
			query = "SELECT COUNT(*) FROM events WHERE receive_time >= ?";

		// Или только для компании
		else
			query = "SELECT COUNT(*) FROM events, objects WHERE events.id_object = objects.id AND objects.id_watcher = " + watcherID
					+ " AND receive_time >= ?";

		try {
			PreparedStatement ps = DB.connect("data").prepareStatement(query);

			try {
				// period is in milliseconds back from now. Any failure is logged and yields 0.
				ps.setTimestamp(1, new Timestamp(AtomTime.currentTime().getTime() - period));

				ResultSet rs = ps.executeQuery();

				if (rs.next())
					t = rs.getInt(1);

			} finally {
				if (ps != null)
					ps.close();
			}
		} catch (Exception e) {
			Log.log("server", "events").warn(e, e);
		}

		return t;
	}

	/**
	 * Функция для доступа к коллекции
	 * 
	 * @return Данные о постановке на охрану
	 */
	public Map<Long, Map<Integer, IEnvelope>> getArmAgents() {
		return armAgents;
	}

	/**
	 * Отдает список активных потоков обработки событий
	 * 
	 * @return Список активных потоков
	 */
	public static List<EventThread> getActiveThreads() {
		return activeThreads;
	}

	/**
	 * Добавляет обработчик команды
	 * 
	 * @param dev
	 *            Устройство подписчик
	 * @param timeout
	 *            Таймаут в ожидании
	 * @param responsible
	 *            Ответственный
	 * @param reactor
	 *            Обработчик пакета
	 * @param finalizer
	 *            Финализатор обработчика пакета
	 */
	public void addHandler(IDevice dev, long timeout, Object responsible, IReactor<IEnvelope> reactor, IReactor<IEnvelope> finalizer) {
		handlers.putIfAbsent(dev, new CopyOnWriteArrayList<CommandHandler>());
		handlers.get(dev).add(new CommandHandler(timeout, responsible, reactor, finalizer));
	}

	/**
	 * Добавляет обработчик команды порта
	 * 
	 * @param port
	 *            Порт
	 * @param timeout
	 *            Таймаут в ожидании
	 * @param responsible
	 *            Ответственный
	 * @param reactor
	 *            Обработчик пакета
	 * @param finalizer
	 *            Финализатор обработчика пакета
	 */
	public void addPortHandler(Integer port, long timeout, Object responsible, IReactor<IEnvelope> reactor, IReactor<IEnvelope> finalizer) {
		portHandlers.putIfAbsent(port, new CopyOnWriteArrayList<CommandHandler>());
		portHandlers.get(port).add(new CommandHandler(timeout, responsible, reactor, finalizer));
	}

	/**
	 * Удаляет обработчик команды
	 * 
	 * @param handler
	 *            Обработчик команды
	 */
	public void removeHandler(CommandHandler handler) {
		// Removes the first equal entry from every device list, so a handler registered for
		// several devices is removed from each.
		for (IDevice dev : handlers.keySet()) {
			for (CommandHandler cc : handlers.get(dev)) {
				if (cc.equals(handler)) {
					handlers.get(dev).remove(cc);
					break;
				}
			}
		}
	}

	/**
	 * Удаляет обработчик команды порта
	 * 
	 * @param handler
	 *            Обработчик команды
	 */
	public void removePortHandler(CommandHandler handler) {
		for (Integer port : portHandlers.keySet()) {
			for (CommandHandler cc : portHandlers.get(port)) {
				if (cc.equals(handler)) {
					portHandlers.get(port).remove(cc);
					break;
				}
			}
		}
	}

	/**
	 * @param dev
	 *            Устройство
	 * @return Текущие обработчики команд
	 */
	public List<CommandHandler> getHandlers(IDevice dev) {
		// An unknown device gets a new list that is not registered, so adding to it registers
		// nothing.
		return handlers.containsKey(dev) ? handlers.get(dev) : new CopyOnWriteArrayList<CommandHandler>();
	}

	/**
	 * @param port
	 *            Порт
	 * @return Текущие обработчики команды порта
	 */
	public List<CommandHandler> getPortHandlers(Integer port) {
		return portHandlers.containsKey(port) ? portHandlers.get(port) : new CopyOnWriteArrayList<CommandHandler>();
	}

	/**
	 * Убирает поток обработчика событий из списка активных при завершении
	 * 
	 * @param object
	 *            Поток
	 */
	@Override
	public boolean handle(Object object) {
		activeThreads.remove(object);

		return true;
	}

	/**
	 * Обработчик команды
	 */
	public class CommandHandler {

		// Обработчик пакета
		private IReactor<IEnvelope> reactor = null;

		// Дополнительный обработчик пакета
		private IReactor<IEnvelope> finalizer = null;

		// Таймаут ожидания
		private long timeout = 0;

		// Идентификатор ответственного
		private long responsibleID = -1;

		// Идентификатор пользователя
		private long userID = -1;

		// Адресная точка
		private String addressPoint = "";

		// Время запуска ожидания
		private Timestamp startTime = null;

		/**
		 * Конструктор
		 * 
		 * @param timeout
		 *            Таймаут ожидания
		 * @param responsible
		 *            Ответственный
		 * @param reactor
		 *            Обработчик пакета
		 * @param finalizer
		 *            Финализатор обработчика пакета
		 */
		public CommandHandler(long timeout, Object responsible, IReactor<IEnvelope> reactor, IReactor<IEnvelope> finalizer) {
			this.timeout = timeout;
			this.reactor = reactor;
			this.finalizer = finalizer;

			// Или ответственный
			if (responsible instanceof IResponsible)
				responsibleID = ((IResponsible) responsible).getId();

			// Или пользователь, если передали его
			else if (responsible instanceof IUser)
				userID = ((IUser) responsible).getId();

			startTime = AtomTime.currentTime();
		}

		public IReactor<IEnvelope> getReactor() {
			return reactor;
		}

		public void setReactor(IReactor<IEnvelope> reactor) {
			this.reactor = reactor;
		}

		public IReactor<IEnvelope> getFinalizer() {
			return finalizer;
		}

		public void setFinalizer(IReactor<IEnvelope> finalizer) {
			this.finalizer = finalizer;
		}

		public long getTimeout() {
			return timeout;
		}

		public void setTimeout(long timeout) {
			this.timeout = timeout;
		}

		public Timestamp getStartTime() {
			return startTime;
		}

		public void setStartTime(Timestamp startTime) {
			this.startTime = startTime;
		}

		public long getResponsibleID() {
			return responsibleID;
		}

		public void setResponsibleID(long responsibleID) {
			this.responsibleID = responsibleID;
		}

		public long getUserID() {
			return userID;
		}

		public void setUserID(long userID) {
			this.userID = userID;
		}

		public String getAddressPoint() {
			return addressPoint;
		}

		public void setAddressPoint(String addressPoint) {
			this.addressPoint = addressPoint;
		}
	}

	/**
	 * Создает сообщения внимания по объектам контракта
	 * 
	 * @param contract
	 *            Контракт
	 * @param message
	 *            Сообщение внимания
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	public static void createAttentionContractMessage(IContract contract, String message) throws SQLException {

		// Отсылаем для всех объектов контракта
		for (long id : (Set<Long>) (Set<?>) contract.getObjects()) {

			try {
				Envelope env = new Envelope(1L, Event.ATTENTION.getCode());
				env.setInfo(message);
				env.setGenerated(true);
				env.setObjectID(id);
				EventFactory.getInstance().handle(env);
				Log.log("watchdog", "online-status").warn("Generated message: " + env.toString());
			} catch (TableNotFoundException | ConvertNotFoundException ex) {
				Log.log("watchdog", "online-status").warn(ex, ex);
			}
		}
	}

	/**
	 * Проверяет загружены ли события для переданного устройства
	 * 
	 * @param device
	 *            Устройство
	 */
	private static boolean isEventsLoaded(IDevice device) {
		return eventsDeviceCacheLoaded.contains(device.getId());
	}
}
