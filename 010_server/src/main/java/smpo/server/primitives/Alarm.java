package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.postgresql.util.PGobject;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.Command;
import smpo.common.enums.Event;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.HistoryType;
import smpo.common.exceptions.AlarmNotFoundException;
import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.CommandDoesNotAcceptedException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.GroupNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFilter;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.IUser;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.prototypes.AlarmPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.PGType;
import smpo.server.toolbox.alarms.AlarmStatusChecker;

/**
 * Тревога, хранимая в БД.
 *
 */
public class Alarm extends AlarmPrototype implements IAlarm, IDBObject, Comparable {
	/**
	 * Bit 0x8000 of status marks a deleted alarm. Bit 1 marks a finished alarm.
	 */
	private static final String SELECT_BY_OBJECT_ID_NOT_DELETED = "SELECT alarms.* FROM alarms WHERE id_object = ? AND (status & x'8000'::integer) = 0 ORDER BY time";
	/**
	 * The time range is half-open, [start, end), and the newest alarms come first.
	 */
	private static final String SELECT_DONE_BY_OBJECT_ID_AND_TIME = "SELECT * FROM alarms WHERE id_object = ? AND time >= ? AND time < ? AND (status & 1) != 0 ORDER BY time DESC";
	private static final String SELECT_DONE_BY_WATCHER_ID_AND_TIME = "SELECT * FROM alarms WHERE id_watcher = ?" +
			" AND alarms.time >= ? AND alarms.time < ? AND (alarms.status & 1) != 0 ORDER BY time DESC";
	private static final String SELECT_ACTIVE_BY_OBJECT = "SELECT * FROM alarms WHERE id_object = ? AND (status & 1) = 0 ORDER BY time";
	private static final String UPDATE = "UPDATE alarms SET id_object = ?, time = ?, status = ?, description = ?, reason = ?, id_user = ?, " +
			"updated = ?, nest = ?, uuid = ?, alarming = ?, id_watcher = ? WHERE id = ?";
	private static final String INSERT = "INSERT INTO alarms (id_object, time, status, description, reason, id_user, updated, nest, uuid," +
			"alarming, id_watcher) VALUES (?,?,?,?,?,?,?,?,?,?,?) RETURNING id";

	/**
	 * Инициализация пустой тревоги.
	 *
	 * @throws SQLException в случае ошибки инициализации
	 */
	public Alarm() throws SQLException {
		super();
	}

	/**
	 * Инициализация тревоги из строки БД.
	 *
	 * @param rs строка результирующего набора, с которой необходимо взять данные.
	 * @throws SQLException в случае ошибки инициализации
	 */
	public Alarm construct(ResultSet rs) throws SQLException {
		// The Calendar makes the timestamp columns read as UTC, whatever the JVM's default zone
		// is.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));

		alarmID = rs.getLong("id");
		time = rs.getTimestamp("time", cal);
		status = rs.getInt("status");
		description = rs.getString("description");
		objectID = rs.getLong("id_object");
		userID = rs.getLong("id_user");

		// The reason column holds PostgreSQL json and arrives as a PGobject. Its text is parsed
		// into an Envelope using this alarm's time zone.
		reasonEnvelope = (IEnvelope) Toolbox.parseJsonPacket(getTimeZone(), ((PGobject) rs.getObject("reason")).getValue(), Envelope.class);

		updated = rs.getTimestamp("updated", cal);

		lastAlarming = rs.getTimestamp("alarming", cal);

		// A row with no update time gets the current time.
		if (updated == null) {
			updated = AtomTime.currentTime();
		}

		// A nest that does not parse as a UUID falls back to this server's nest.
		try {
			nest = UUID.fromString(rs.getString("nest"));
		} catch (IllegalArgumentException | NullPointerException ex) {
			nest = Settings.getInstance().getNest();
		}

		try {
			uuid = UUID.fromString(rs.getString("uuid"));
		} catch (IllegalArgumentException | NullPointerException ex) {
			// A uuid that does not parse is left null, and rawUpdate assigns a fresh one on the
			// next save.
			uuid = null;
		}
		watcherId = rs.getLong("id_watcher");
		return this;
	}

	/**
	 * Инициализация тревоги из пакета байт.
	 *
	 * @param packet байты, с которых необходимо взять данные.
	 * @param offset смещение в массиве байт
	 * @throws SQLException в случае ошибки инициализации
	 */
	public Alarm(final byte[] packet, final int offset) throws SQLException {
		super(packet, offset);
	}

	/**
	 * Инициализация тревоги из БД по ярлыку.
	 *
	 * @param id ярлык
	 * @throws SQLException           в случае ошибки БД
	 * @throws AlarmNotFoundException в случае, если тревога не найдена физически в БД
	 */
	public Alarm(final long id) throws SQLException, AlarmNotFoundException {
		try (Statement st = DB.connect("data").createStatement()) {
			ResultSet rs = st.executeQuery("SELECT * FROM alarms WHERE id = " + id);

			if (rs.next()) {
				construct(rs);
			} else {
				throw new AlarmNotFoundException(String.valueOf(id));
			}
		}
	}

	/**
	 * Инициализация тревоги из БД по уникальному глобальному идентификатору.
	 *
	 * @param uuid уникальный глобальный идентификатор
	 * @throws SQLException           в случае ошибки БД
	 * @throws AlarmNotFoundException в случае, если тревога не найдена физически в БД
	 */
	public Alarm(UUID uuid) throws SQLException, AlarmNotFoundException {
		try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM alarms WHERE uuid = ?")) {
			ps.setString(1, uuid.toString());
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				construct(rs);
			} else {
				throw new AlarmNotFoundException(uuid.toString());
			}
		}
	}

	/**
	 * Лениво поднимает историю этой тревоги.
	 *
	 * @return история тревоги, ее переходы
	 */
	@Override
	public List<IHistory> getHistory() {
		// An empty history is reloaded as well as a missing one. If the load fails, the error is
		// logged and the previous value is kept.
		if (history == null || history.isEmpty()) {
			try {
				history = History.list(this);
			} catch (SQLException ex) {
				Log.log("server", "Alarm").warn(ex, ex);
			}
		}
		return super.getHistory();
	}

	/**
	 * Сохраняет в БД новые или перепривязанные записи истории и время последней тревоги.
	 *
	 * @throws SQLException в случае ошибки БД во время апдейта
	 */
	public void updateHistory() throws SQLException {
		for (IHistory c : history) {
			// Only records that are not yet stored (id -1) or still bound to another alarm are
			// rebound to this alarm and its watcher and then written. Records already saved under
			// this alarm are skipped.
			if (c.getAlarmID() != alarmID || c.getId() == -1) {
				c.setAlarmID(alarmID);
				c.setWatcherId(watcherId);
				((History) c).update();
			}
		}

		// The alarming time is stored by its own statement, so it is persisted even when the full
		// row is not rewritten.
		try (PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE alarms SET alarming = ? WHERE id = ?")) {
			ps.setTimestamp(1, lastAlarming, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			ps.setLong(2, alarmID);
			ps.executeUpdate();
		}
	}

	/**
	 * Обновляет тревогу: проставляет текущее гнездо и время обновления, затем сохраняет строку в БД.
	 *
	 * @throws SQLException если записать не получилось
	 */
	@Override
	public Object update() throws SQLException {
		// Unlike rawUpdate, this always claims the alarm for the current nest and stamps the
		// update time.
		nest = Settings.getInstance().getNest();
		updated = AtomTime.currentTime();
		return rawUpdate();
	}

	/**
	 * Сохраняет данные тревоги в БД: обновляет существующую строку либо добавляет новую.
	 *
	 * @return эта тревога
	 * @throws SQLException если возникла ошибка БД.
	 */
	@Override
	public IAlarm rawUpdate() throws SQLException {
		// The uuid and nest columns are written from toString(), so both must be set before the
		// statement is built.
		if (uuid == null) {
			uuid = GuardFactory.getInstance().createUuid();
		}

		if (nest == null) {
			nest = Settings.getInstance().getNest();
			updated = AtomTime.currentTime();
		}

		// A non-negative alarmID means the row already exists and is updated in place. A negative
		// alarmID means a new row: INSERT … RETURNING id runs through executeQuery and writes the
		// new key back into alarmID. Only the UPDATE statement takes a twelfth parameter.
		try (PreparedStatement ps = DB.connect("data").prepareStatement(alarmID >= 0 ? UPDATE : INSERT)) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			ps.setLong(1, objectID);
			ps.setTimestamp(2, time, cal);
			ps.setInt(3, status);
			ps.setString(4, description);
			ps.setObject(5, new PGType("json").value(
					Toolbox.createJsonPacket(getTimeZone(), reasonEnvelope)));
			ps.setLong(6, userID);
			ps.setTimestamp(7, updated, cal);
			ps.setString(8, nest.toString());
			ps.setString(9, uuid.toString());
			ps.setTimestamp(10, lastAlarming, cal);
			ps.setLong(11, watcherId);

			if (alarmID >= 0) {
				ps.setLong(12, alarmID);
				ps.executeUpdate();
			} else {
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					alarmID = rs.getLong(1);
				}
			}
		}

		return this;
	}

	/**
	 * Получает список тревог в соответствии с фильтром, который необходимо применить.
	 *
	 * @param f   фильтр, который нужно применить к выборке
	 * @param max максимальный размер списка; при превышении отбрасываются самые ранние тревоги
	 * @return сам отфильтрованный список тревог
	 */
	public static List<IAlarm> list(final IFilter f, final int max) throws SQLException {
		// Rows come back ordered by time and then uuid, so removing from the head drops the
		// earliest alarms. Example: 10 matches with max = 3 removes 7 and keeps the latest 3. A
		// max of 0 or less means no limit.
		List<IAlarm> ret = list(f);

		if (max > 0) {
			while (ret.size() > max) {
				ret.remove(0);
			}
		}

		return ret;
	}

	/**
	 * Получает список тревог в соответствии с фильтром, который необходимо применить.
	 *
	 * @param f фильтр, который нужно применить к выборке
	 * @return сам отфильтрованный список тревог
	 */
	public static List<IAlarm> list(final IFilter f) throws SQLException {
		List<IAlarm> ret = new ArrayList<>();
		try (Statement st = DB.connect("data").createStatement()) {
			// Only active alarms (bit 1 clear) that are not deleted (bit 0x8000 clear) and whose
			// object is also not deleted. The uuid tie-break keeps the order stable for alarms
			// with equal times.
			String query = "SELECT alarms.* FROM alarms, objects"
					+ " WHERE (alarms.status & 1) = 0 AND (alarms.status & x'8000'::integer) = 0"
					+ " AND (objects.status & x'8000'::integer) = 0 AND alarms.id_object = objects.id"
					+ " ORDER BY time, uuid";

			ResultSet rs = st.executeQuery(query);
			while (rs.next()) {
				// A null filter returns every row. A blocked alarm is skipped, and the filter's
				// result is what gets added to the list.
				if (f != null) {
					try {
						IAlarm a = new Alarm().construct(rs);
						ret.add((Alarm) f.applyFilters(a));
					} catch (BlockedByFilterException e) {
						// Пропускаем
					}
				} else {
					ret.add(new Alarm().construct(rs));
				}
			}
		}
		return ret;
	}

	/**
	 * Получает все неудаленные тревоги по ярлыку объекта.
	 *
	 * @param objectID ярлык объекта, для которого получается список
	 * @return список тревог
	 * @throws SQLException в случае ошибки БД
	 */
	public static List<IAlarm> findAllByObjectIDNotDeleted(final long objectID) throws SQLException {
		List<IAlarm> ret = new ArrayList<>();

		try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_OBJECT_ID_NOT_DELETED)) {
			ps.setLong(1, objectID);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ret.add(new Alarm().construct(rs));
			}
		}
		return ret;
	}

	/**
	 * Получает все завершенные тревоги по ярлыку объекта в определенный промежуток времени.
	 *
	 * @param objectID ярлык объекта, для которого получается список
	 * @param start    начало периода
	 * @param end      конец периода
	 * @return список тревог
	 * @throws SQLException в случае ошибки БД
	 */
	public static List<IAlarm> findDoneByObjectIDAndTime(final long objectID, final Timestamp start, final Timestamp end) throws SQLException {
		List<IAlarm> ret = new ArrayList<>();

		try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_DONE_BY_OBJECT_ID_AND_TIME)) {
			ps.setLong(1, objectID);
			ps.setTimestamp(2, start);
			ps.setTimestamp(3, end);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ret.add(new Alarm().construct(rs));
			}
		}
		return ret;
	}

	/**
	 * Получает все активные тревоги по ярлыку объекта.
	 *
	 * @param objectID ярлык объекта, для которого получается список
	 * @return список тревог
	 * @throws SQLException в случае ошибки БД
	 */
	public static List<IAlarm> findActiveByObjectID(final long objectID) throws SQLException {
		List<IAlarm> ret = new ArrayList<>();

		try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_ACTIVE_BY_OBJECT)) {
			ps.setLong(1, objectID);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ret.add(new Alarm().construct(rs));
			}
		}
		return ret;
	}

	/**
	 * Получает список тревог в период времени.
	 *
	 * @param f     фильтр для срабатывания, который надо применить к тревоге
	 * @param start начало отрезка времени выборки тревог
	 * @param end   конец отрезка времени выборки тревог
	 * @return список отфильтрованных по времени тревог
	 * @throws SQLException при ошибке БД
	 */
	public static List<IAlarm> list(final IFilter f, final Timestamp start, final Timestamp end) throws SQLException {
		List<IAlarm> ret = new ArrayList<>();

		try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM alarms WHERE " +
				"time >= ? AND time < ? AND (status & x'8000'::integer) = 0 ORDER BY time")) {
			ps.setTimestamp(1, start);
			ps.setTimestamp(2, end);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Alarm a = new Alarm().construct(rs);
				try {
					// Unlike list(IFilter), f is dereferenced here without a null check, so it
					// must be non-null. The time range is half-open: [start, end).
					a = (Alarm) f.applyFilters(a);
					ret.add(a);
				} catch (BlockedByFilterException e) {
					// Пропускаем
				}
			}
		}

		return ret;
	}

	/**
	 * Получает список всех тревог завершенных в течение временного диапазона
	 *
	 * @param watcherID ярлык наблюдателя, для которого нужно достать тревоги
	 * @param start     время начало выборки
	 * @param end       время окончания выборки
	 * @return список тревог
	 * @throws SQLException при ошибке БД
	 */
	public static List<IAlarm> findDoneByWatcherIDAndTime(final long watcherID, final Timestamp start, final Timestamp end) throws SQLException {
		List<IAlarm> ret = new ArrayList<>();

		try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_DONE_BY_WATCHER_ID_AND_TIME)) {
			ps.setLong(1, watcherID);
			ps.setTimestamp(2, start);
			ps.setTimestamp(3, end);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ret.add(new Alarm().construct(rs));
			}
		}
		return ret;
	}

	/**
	 * Удаляет тревогу из БД и рассылает ее как удаленную.
	 *
	 * @return ярлык удаленной тревоги
	 */
	@Override
	public Object delete() throws SQLException {
		try (Statement st = DB.connect("data").createStatement()) {
			// The row is removed physically rather than flagged with bit 0x8000. The broadcast
			// that follows carries the deleted flag, and alarmID keeps its old value.
			st.executeUpdate("DELETE FROM alarms WHERE id = " + alarmID);

			setDeleted(true);

			BroadcastFactory.getInstance().broadcast(this);
		}
		return alarmID;
	}

	/**
	 * Возвращает флаг того, в истории тревоги есть заданный тип.
	 *
	 * @param what тип истории
	 * @return true, если есть; false - иначе
	 */
	public boolean is(final HistoryType what) {
		for (IHistory h : getHistory()) {
			if (h.getType() == what) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Отменяет тревогу на тревожном объекте.
	 *
	 * @param user пользователь, из-под которого отменяют
	 * @return конверт для рассылки
	 * @throws ObjectNotFoundException    если объект не найден
	 * @throws GroupNotFoundException     если группа объекта не нашлась в системе
	 * @throws SQLException               если произошла ошибка БД
	 * @throws TableNotFoundException     если не найден класс у прибора
	 * @throws ConvertNotFoundException   если не найден конвертер у прибора
	 * @throws WatcherNotFoundException   если не найдет наблюдатель объекта
	 * @throws ParameterNotFoundException если не найден параметр наблюдателя
	 */
	public synchronized IEnvelope cancel(final Object user) throws ObjectNotFoundException,
			GroupNotFoundException, SQLException, TableNotFoundException, ConvertNotFoundException, WatcherNotFoundException, ParameterNotFoundException {
		// Does nothing and returns null when the alarm is not active.
		boolean occurrs = false;
		Envelope env = null;

		if (isActive()) {
			GuardObject o = (GuardObject) GuardFactory.getInstance().getObject(objectID);
			boolean cancelAlarmsWithFault =
					(Boolean) GuardFactory.getInstance().getWatcher(o.getWatcherId()).getParam("cancelAlarmsWithFault");
			boolean locked = false;

			// Device states are checked only while the object is armed, fully or partially.
			// Otherwise nothing can lock the cancel.
			if (o.getGuardStatus() == GuardStatus.Guard || o.getGuardStatus() == GuardStatus.Partial) {
				for (long id : o.getDeviceList()) {
					try {
						IDevice dev = GuardFactory.getInstance().getDevice(id);
						((Device) dev).calcCondition();

						// Если настройка позволяет отменять тревоги при неисправности канала связи, снимаем тревогу с прибора.
						if (cancelAlarmsWithFault && dev.getAlarmStatus() == AlarmStatus.Alarm && dev.isChanFault()) {
							dev.setAlarmStatus(AlarmStatus.NonApplicable);

							IHistory h = new History(HistoryType.Fault, "Отбой тревоги с неисправностью канала связи! " + (user == null ? "" : user.toString()));

							addHistory(h);
							updateHistory();

							BroadcastFactory.getInstance().broadcast(dev.getCondition());
							BroadcastFactory.getInstance().broadcast(h);
						} else if (dev.getAlarmStatus() == AlarmStatus.Alarm) {
							// Прибор в тревоге, отбой отклоняется
							locked = true;

							IHistory h = new History(HistoryType.Alarm, "ОТБОЙ ОТКЛОНЕН! Прибор в тревоге! " + (user == null ? "" : user.toString()));

							addHistory(h);
							updateHistory();

							BroadcastFactory.getInstance().broadcast(h);
						} else {
							// A device outside engineer mode that still carries an external alarm
							// is put back into the Alarm state instead of being released.
							if (!dev.isEngineerMode() && dev.isExtAlarm()) {
								dev.setAlarmStatus(AlarmStatus.Alarm);
								dev.setAlarmStatusTime(AtomTime.currentTime());
								BroadcastFactory.getInstance().broadcast(dev.getCondition());
							} else {
								BroadcastFactory.getInstance().broadcast(dev.getCondition());
							}
						}
					} catch (DeviceNotFoundException ex) {
						Log.log("server", "Alarm").warn(ex, ex);
					}
				}
			}

			if (!locked) {
				// Отвязываем объект от всех связанных групп
				for (Long id : o.getLinkedGroups()) {
					GuardGroup g = (GuardGroup) GuardFactory.getInstance().getGroup(id);
					g.unlinkObject(objectID);
					if (g.isOnline()) {
						g.setConditionID(1);
					} else {
						g.setConditionID(-1);
					}
					g.update();
					BroadcastFactory.getInstance().broadcast(g);
				}

				IHistory h = new History(HistoryType.Done, isStatusTest() ? "ЗАВЕРШЕНА Проверка КТС" : "ЗАВЕРШЕНО");
				addHistory(h);

				setStatusDone(true);
				setActive(false);
				// The alarm must be written before updateHistory. For an alarm not yet stored,
				// this insert assigns alarmID, which updateHistory then stamps onto each history
				// record.
				update();

				updateHistory();

				o.setArmAlarmed(false);
				o.setAlarmed(false);
				o.setAlarmStatus(AlarmStatus.NotAlarm);

				// Collects every object that shares a device whose external alarm was cleared, so
				// that each of them gets its condition recalculated. The cancelled object itself
				// is skipped in the loop below.
				Set<Long> set = new HashSet<>();
				for (long id : o.getDeviceList()) {
					try {
						Device dev = (Device) GuardFactory.getInstance().getDevice(id);
						if (dev.isExtAlarm()) {
							dev.setExtAlarm(false);
							dev.updateCondition();

							set.addAll(dev.getObjects());

							BroadcastFactory.getInstance().broadcast(dev.getCondition());
						}
					} catch (DeviceNotFoundException ex) {
						Log.log("server", "Alarm").warn(ex, ex);
					}
				}

				o.calcCondition(null);
				o.updateCondition();

				for (long oid : set) {
					if (oid != o.getId()) {
						GuardObject go = (GuardObject) GuardFactory.getInstance().getObject(oid);
						go.calcCondition(null);
						go.updateCondition();

						BroadcastFactory.getInstance().broadcast(go.getCondition());
					}
				}

				BroadcastFactory.getInstance().broadcast(h);
				BroadcastFactory.getInstance().broadcast(this);
				BroadcastFactory.getInstance().broadcast(o.getCondition());

				// Clears the forwarding flags, removes the alarm from the status checker, and then
				// saves again so these changes are persisted as well.
				setSentToDO(false);
				setSendingToDO(false);
				AlarmStatusChecker.removeAlarm(this);

				update();

				occurrs = true;

				// Событие восстановления создается, только если объект не в тревоге и не чужой
				if (o.getAlarmStatus() != AlarmStatus.Alarm && !o.isForeign()) {
					env = new Envelope(1, Event.RESTORE.getCode());
					env.setGenerated(true);
					env.setProcessed(true);
					// A user that is not an IResponsible is treated as an IUser. A null user
					// leaves the envelope without an author.
					if(user != null){
						if(user instanceof IResponsible){
							env.setResponsibleID(((IResponsible) user).getId());
						}else{
							env.setUserID(((IUser) user).getId());
						}
					}
					env.setObjectID(objectID);

					env.update();

					BroadcastFactory.getInstance().broadcast(env);
				}
			} else {
				// A rejected cancel still clears the test flag.
				setStatusTest(false);
			}

			// Cancel commands go out only after a successful cancel. They are sent only to the
			// sections that belong to this object, and without waiting for a reply.
			if (occurrs) {
				for (long id : o.getDeviceList()) {
					try {
						IDevice dev = GuardFactory.getInstance().getDevice(id);

						for (ISection s : dev.getSections()) {
							if (s.getObjectID() == getObjectID()) {
								((Device) dev).sendCommandNowait(new CommandDescriptor(Command.Cancel, s.getIndex()));
							}
						}
					} catch (DeviceNotFoundException | CommandDoesNotAcceptedException ex) {
						Log.log("server", "Alarm").warn(ex, ex);
					}
				}
			}
		}

		return env;
	}

	/**
	 * Проверяет, какая из тревог возникла раньше по времени возникновения.
	 *
	 * @param o вторая тревога для сравнения
	 * @return положительное значение, если наша тревога возникла позже
	 */
	@Override
	public int compareTo(Object o) {
		// Orders alarms by occurrence time, earliest first. The argument must be an Alarm.
		return time.compareTo(((Alarm) o).time);
	}
}
