/*
 * Processes envelopes one at a time in arrival order on a thread of its own. run() polls until the
 * queue is empty. For each envelope, process() applies sensor and section states through
 * applyState, recalculates the device and object conditions and offers the envelope to waiting
 * command handlers through dispatch. It then saves, caches and broadcasts the envelope. The
 * reactor is notified while active is still true, and the flag is cleared only afterwards.
 * setReservedPower is a static helper that creates one generated power envelope per object of a
 * device and passes each to EventFactory.handle.
 */
package smpo.server.factory;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import smpo.common.enums.Event;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.SensorState;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IReactor;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.factory.EventFactory.CommandHandler;
import smpo.server.network.websocket.WebSocketFactory;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Section;
import smpo.server.toolbox.kts.KtsHelper;

/**
 * Очередь событий одного устройства и её обработчик.
 * EventFactory складывает сюда принятые огибающие и запускает поток, когда очередь не пуста;
 * по опустошении очереди поток отдаёт себя реактору (EventFactory.handle), и тот убирает его из активных.
 */
public class EventThread implements Runnable {

	// Очередь необработанных событий устройства
	private final Queue<IEnvelope> queue = new ConcurrentLinkedQueue<IEnvelope>();

	// Поток запущен и разбирает очередь
	private volatile boolean active = false;

	// Кому сообщить об окончании разбора
	private IReactor reactor = null;

	/**
	 * The concurrent queue lets receiving threads add while run() polls on another thread.
	 */
	public void add(IEnvelope envelope) {
		queue.add(envelope);
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public boolean isActive() {
		return active;
	}

	public int getQueueSize() {
		return queue.size();
	}

	/**
	 * Запускает разбор очереди в отдельном потоке
	 */
	public void start(IReactor reactor) {
		this.reactor = reactor;
		active = true;
		// The thread is named after the device of the first queued envelope; an empty queue gives
		// the bare "EventThread-".
		IEnvelope first = queue.peek();
		Thread thread = new Thread(this);
		thread.setName("EventThread-" + (first == null ? "" : first.getDeviceID()));
		thread.start();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		try {
			IEnvelope envelope;
			// A failing envelope is logged and the loop goes on; the process timing is recorded
			// even after a failure.
			while ((envelope = queue.poll()) != null) {
				long start = AtomTime.currentTime().getTime();
				try {
					// Other IEnvelope implementations are wrapped, because process needs the
					// server envelope's setters and rawUpdate.
					process(envelope instanceof Envelope ? (Envelope) envelope : new Envelope(envelope));
				} catch (Exception ex) {
					Log.log("server", "events").warn(ex, ex);
				}
				EventFactory.getInstance().addProcessTiming(start);
			}
		} finally {
			// The finally block still notifies the reactor and clears the flag if something
			// outside the per-envelope catch throws.
			if (reactor != null)
				reactor.handle(this);
			active = false;
		}
	}

	/**
	 * Обработка одного события: состояние устройства, объекта, тревоги и неисправности,
	 * обработчики команд, сохранение, рассылка
	 */
	private void process(Envelope env) throws SQLException {

		// An unknown device leaves dev null; the envelope is still stored, added to its object's
		// cache and sent.
		IDevice dev = null;
		try {
			dev = GuardFactory.getInstance().getDevice(env.getDeviceID());
		} catch (DeviceNotFoundException ex) {
			// Событие без устройства
		}

		Event event = Event.getValue(env.getCode());
		// Envelope types 2 and 11 are the alarm types.
		boolean alarmType = env.getType() == 2 || env.getType() == 11;

		// Событие тревоги по сквозной проверке КТС тревогой не считается (на время проверки оно заблокировано)
		if (alarmType && KtsHelper.handleTorlaRiaEnvelope(env))
			env.setKtsCheck(true);

		// A blocked envelope changes no state and reaches no handler, but it is still marked
		// processed, stored and cached, and it is handed to the web socket factory; only the
		// broadcast is skipped.
		if (!env.isBlocked()) {

			boolean actual = env.isActual();

			// Вход (и тревога с задержкой датчика) ждут своего времени в сторожевом таймере
			boolean delayed = false;
			// Only actual envelopes not yet used go to the Watchdog: ENTER always, ALARM only
			// while timeToSend() is false. A delayed alarm sets no sensor alert, no last alarm
			// time and is not the condition source of its object.
			if (actual && !env.isUsed()) {
				if (event == Event.ENTER) {
					Watchdog.getInstance().pushEnter(env);
				} else if (event == Event.ALARM && !env.timeToSend()) {
					Watchdog.getInstance().pushEnter(env);
					delayed = true;
				}
			}
			// A disarm event clears the pending entry even when it is not actual.
			if (event != null && event.isDisarm())
				Watchdog.getInstance().clearEnter(env);

			if (dev != null) {
				// EPPS devices keep their sensor and section states unchanged.
				if (!dev.isEPPSDevice())
					applyState(dev, env, event, alarmType && actual && !delayed && !env.isKtsCheck());

				if (event != null && event.isReservePower() && env.getType() == 2)
					dev.setReservedPowerAlarm(true);
				if (alarmType && actual && !delayed)
					dev.setLastAlarmTime(env.getReceiveTime());

				// The condition is stored and broadcast only when calcCondition returns true.
				if (dev.calcCondition()) {
					((Device) dev).updateCondition();
					BroadcastFactory.getInstance().broadcast(dev.getCondition());
				}
			}

			// Объект события и объекты устройства
			Set<Long> objects = new LinkedHashSet<Long>();
			// The ordered set keeps the envelope's own object first and drops it from the device
			// objects if it appears there too.
			if (env.getObjectID() > 0)
				objects.add(env.getObjectID());
			if (dev != null)
				objects.addAll(dev.getObjects());

			for (long id : objects) {
				try {
					IGuardObject obj = GuardFactory.getInstance().getObject(id);
					if (obj instanceof GuardObject) {
						// Only the envelope's own object gets the envelope as source, and only
						// when it is actual and not delayed; the device's other objects
						// recalculate with null.
						boolean source = id == env.getObjectID() && actual && !delayed;
						((GuardObject) obj).calcCondition(source ? env : null);
					}
				} catch (ObjectNotFoundException ex) {
					// Объект не найден
				}
			}

			// Ожидающие ответа обработчики команд устройства и порта
			if (dev != null)
				dispatch(EventFactory.getInstance().getHandlers(dev), env);
			// Port handlers are offered the envelope even when no device was found.
			dispatch(EventFactory.getInstance().getPortHandlers(env.getPort()), env);
		}

		// Событие обработано
		env.setProcessed(true);
		env.rawUpdate();

		if (dev != null)
			addToCache(EventFactory.getEventsCache(dev), env);
		try {
			// An object id that the factory does not know skips the object cache.
			addToCache(EventFactory.getEventsCache(GuardFactory.getInstance().getObject(env.getObjectID())), env);
		} catch (ObjectNotFoundException ex) {
		}

		if (!env.isBlocked())
			BroadcastFactory.getInstance().broadcast(env);
		WebSocketFactory.getInstance().addEnvelope(env);
	}

	/**
	 * Состояние шлейфов и разделов по коду события
	 */
	private void applyState(IDevice dev, Envelope env, Event event, boolean alarm) throws SQLException {

		ISensor sensor = null;
		try {
			// A sensor index of 0 or below means the envelope names no sensor.
			if (env.getSensor() > 0)
				sensor = dev.getSensorByIndex(env.getSensor());
		} catch (SensorNotFoundException ex) {
		}

		// Arm and disarm events change only sections and return here, so the same envelope never
		// sets a sensor alert or fault.
		if (event != null && (event.isArm() || event.isDisarm())) {
			boolean arm = event.isArm();
			for (ISection s : dev.getSections()) {
				// A section index of 0 applies the event to every section of the device; index 2
				// touches only the section with index 2.
				if (env.getSection() > 0 && s.getIndex() != env.getSection())
					continue;
				// Partial arming sets Partial and leaves the sensors as they are; other arm events
				// set Guard and disarm events set NotGuard.
				s.setGuardStatus(event == Event.AREA_ARMED_PARTIALLY ? GuardStatus.Partial : arm ? GuardStatus.Guard : GuardStatus.NotGuard);
				s.setGuardStatusTime(AtomTime.currentTime());
				if (event != Event.AREA_ARMED_PARTIALLY) {
					for (ISensor x : s.getSensors()) {
						// Arming moves UNLOCK and UNUSED sensors to NORMA, and disarming moves
						// NORMA to UNLOCK; ALERT and FAULT stay, as do all special-type sensors.
						if (x.isSpecialTypeSensor())
							continue;
						if (arm && (x.getState() == SensorState.UNLOCK || x.getState() == SensorState.UNUSED))
							x.setState(SensorState.NORMA);
						else if (!arm && x.getState() == SensorState.NORMA)
							x.setState(SensorState.UNLOCK);
					}
				}
				((Section) s).updateCondition();
			}
			return;
		}

		if (sensor == null)
			return;

		// The first matching case wins: an alarm sets ALERT, type 6 below code 20000 sets FAULT,
		// and code 20000 or above restores a sensor in alarm or fault. For example, code 20010
		// gives NORMA in a section that is not NotGuard and UNLOCK in a NotGuard section, unless
		// the sensor is special.
		if (alarm) {
			sensor.setState(SensorState.ALERT);
		} else if (env.getType() == 6 && env.getCode() < 20000) {
			sensor.setState(SensorState.FAULT);
		} else if (env.getCode() >= 20000 && (sensor.isStatusAlarm() || sensor.isStatusFault())) {
			// Восстановление шлейфа
			boolean armed = false;
			try {
				// An unknown section leaves armed false.
				armed = dev.getSectionByIndex(sensor.getSectionIndex()).getGuardStatus() != GuardStatus.NotGuard;
			} catch (SectionNotFoundException ex) {
			}
			sensor.setState(armed || sensor.isSpecialTypeSensor() ? SensorState.NORMA : SensorState.UNLOCK);
		}
	}

	/**
	 * Передаёт событие ожидающим обработчикам команд; принятые и просроченные снимаются
	 */
	private void dispatch(List<CommandHandler> handlers, IEnvelope env) {
		for (CommandHandler h : handlers) {
			try {
				// Expiry is checked first, so an expired handler never sees the envelope. A
				// handler started at 1000 ms with timeout 5000 expires for envelopes processed
				// after 6000 ms, and its finalizer then gets null; a reactor returning true
				// consumes the envelope and its finalizer gets it.
				if (h.getStartTime().getTime() + h.getTimeout() < AtomTime.currentTime().getTime()) {
					handlers.remove(h);
					if (h.getFinalizer() != null)
						h.getFinalizer().handle(null);
				} else if (h.getReactor() != null && h.getReactor().handle(env)) {
					handlers.remove(h);
					if (h.getFinalizer() != null)
						h.getFinalizer().handle(env);
				}
			} catch (Exception ex) {
				// A failing handler is logged and the remaining handlers are still offered the
				// envelope.
				Log.log("server", "events").warn(ex, ex);
			}
		}
	}

	private static void addToCache(List<IEnvelope> cache, IEnvelope env) {
		if (cache == null)
			return;
		// The newest envelope goes first; adding the 301st drops the oldest from the end, keeping
		// at most 300.
		cache.add(0, env);
		while (cache.size() > 300)
			cache.remove(cache.size() - 1);
	}

	/**
	 * Переход устройства на резервное питание и обратно: флаг, событие по каждому объекту прибора,
	 * контроль длительности работы от резерва
	 *
	 * @param dev
	 *            Устройство
	 * @param on
	 *            включить или выключить
	 */
	public static void setReservedPower(Device dev, boolean on) {
		// The device flag is set first so that the check over the object's devices below already
		// sees the new value.
		dev.setReservedPower(on);
		try {
			Set<Long> objects = new LinkedHashSet<Long>(dev.getObjects());
			// A device without objects still produces one envelope, with object id -1.
			if (objects.isEmpty())
				objects.add(-1L);
			for (long id : objects) {
				try {
					// An object counts as on reserve power while any of its devices is; devices
					// that cannot be found are skipped.
					IGuardObject obj = GuardFactory.getInstance().getObject(id);
					boolean any = false;
					for (long d : obj.getDeviceList())
						try {
							any = any || GuardFactory.getInstance().getDevice(d).isReservedPower();
						} catch (DeviceNotFoundException ex) {
						}
					obj.setReservedPower(any);
				} catch (ObjectNotFoundException ex) {
				}
				// The envelope is created even when the object lookup failed, since it sits
				// outside that catch.
				Envelope env = new Envelope(1L, on ? Event.RESERVE_POWER.getCode() : Event.POWER_RESTORED.getCode());
				env.setGenerated(true);
				env.setObjectID(id);
				env.setDeviceID(dev.getId());
				env.setLinkStatus(dev.getLinkStatus());
				EventFactory.getInstance().handle(env);
			}
			// Only the switch to reserve power hands the device to the Watchdog's duration
			// control.
			if (on)
				Watchdog.getInstance().pushDeviceForReservedPowerControl(dev);
		} catch (SQLException | TableNotFoundException | ConvertNotFoundException ex) {
			// An exception thrown in the loop stops the envelopes for the remaining objects and
			// skips the Watchdog hand-over.
			Log.log("server", "reserved-power " + dev.getId()).warn(ex, ex);
		}
	}
}
