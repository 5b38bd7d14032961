/*
 * Holds one event filter's settings and decides whether a piece of broadcast data may pass it. The
 * settings are the owning watcher and user, object and object type id sets, tags, geozones, a flag
 * bit field and a target event table. apply() sorts the data by BroadcastType, checks that it
 * belongs to watcherID, and gathers the object ids and devices it touches. It then runs per-object
 * checks: tags, contract, force list, geozones, the DO flag and types. After that it may recode
 * events into the target table. list() loads the filters bound to a broadcast, user or guard
 * group; update() and delete() write the filter row and its object and type link rows.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import smpo.common.enums.BroadcastType;
import smpo.common.exceptions.AlarmNotFoundException;
import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.FaultNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IActivity;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IAlarmReport;
import smpo.common.interfaces.ICondition;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IEventTable;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGeozone;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IObjectImage;
import smpo.common.interfaces.IObjectPlan;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISound;
import smpo.common.interfaces.IToken;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatch;
import smpo.common.interfaces.ReportTemplate;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.Broadcast;
import smpo.server.factory.GuardFactory;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.watchdog.ContractHelper;

public class EventFilter implements IDBObject, Cloneable {

	/**
	 * Bits of the flags field; each flag has its own get/set pair, and setFlags() replaces all
	 * bits at once. For example, flags 0x05 means block mode plus dirty. A filter made with the
	 * no-argument constructor starts as dirty (0x04).
	 */
	private static final transient int FLAG_BLOCK_MODE = 1; //0x01
	private static final transient int FLAG_TOTAL = 2; //0x02
	private static final transient int FLAG_DIRTY = 4; //0x04
	private static final transient int FLAG_FORCE = 8; //0x08
	private static final transient int FLAG_DO = 16; //0x10
	private static final transient int FLAG_DO_SELECTED = 32; //0x20

	/**
	 * ID фильтра
	 */
	protected long filterID = -1;

	/**
	 * Геозоны фильтра
	 */
	protected List<IGeozone> geozone = new CopyOnWriteArrayList<>();

	/**
	 * Перечень объектов в этом фильтре
	 */
	protected Set<Long> objects = ConcurrentHashMap.newKeySet();

	/**
	 * Перечень типов объектов, подпадающих под этот фильтр.
	 */
	protected Set<Long> types = ConcurrentHashMap.newKeySet();

	/**
	 * ID исходной таблицы событий
	 */
	protected long sourceTableID = 1;

	/**
	 * ID таблицы назначения, в которую перекодируются события
	 */
	protected long targetTableID = -1;

	/**
	 * Флаги: 0x01 - режим блокировки, 0x02 - сквозной фильтр
	 */
	protected int flags = FLAG_DIRTY;

	/**
	 * Номер по порядку
	 */
	protected int index = 0;

	/**
	 * ID подконтрольной организации, к которой принадлежит этот фильтр
	 */
	protected long watcherID = -1;

	/**
	 * Владелец фильтра
	 */
	protected long userID = -1;

	/**
	 * Допустимые или запрещенные теги
	 */
	protected Set<String> tags = ConcurrentHashMap.newKeySet();

	/**
	 * Highest envelope id already handled by the recoding step in apply(), so the "Target table
	 * error" warning is logged at most once per envelope id as ids grow.
	 */
	private transient long lastLoggedEnvelope = 0;

	public EventFilter() {
	}

	/**
	 * Each numeric value is turned into a string and cut at the first '.', so a number that
	 * arrives as a double, such as 12.0, parses as 12. Missing ids default to -1, while missing
	 * flags and index default to 0; so, unlike the no-argument constructor, the dirty bit is clear
	 * unless the map sets it. userID and sourceTableID are not read from the map and keep -1 and
	 * 1. The list casts are unchecked, so a "geozone" entry that is not a list of maps fails with
	 * ClassCastException.
	 */
	public EventFilter(Map<String, Object> map) {
		this.filterID = Long.parseLong((map.containsKey("filterID") ? map.get("filterID") : -1).toString().split("\\.")[0]);
		this.watcherID = Long.parseLong((map.containsKey("watcherID") ? map.get("watcherID") : -1).toString().split("\\.")[0]);
		if (map.containsKey("geozone")) {
			for (Map<String, Object> g : (List<Map<String, Object>>) map.get("geozone"))
				this.geozone.add(new Geozone(g));
		}
		if (map.containsKey("objects")) {
			for (Object o : (Collection) map.get("objects"))
				this.objects.add(Long.parseLong(o.toString().split("\\.")[0]));
		}
		if (map.containsKey("types")) {
			for (Object o : (Collection) map.get("types"))
				this.types.add(Long.parseLong(o.toString().split("\\.")[0]));
		}
		if (map.containsKey("tags")) {
			for (Object o : (Collection) map.get("tags"))
				this.tags.add(o.toString());
		}
		this.targetTableID = Long.parseLong((map.containsKey("targetTableID") ? map.get("targetTableID") : -1).toString().split("\\.")[0]);
		this.flags = Integer.parseInt((map.containsKey("flags") ? map.get("flags") : 0).toString().split("\\.")[0]);
		this.index = Integer.parseInt((map.containsKey("index") ? map.get("index") : 0).toString().split("\\.")[0]);
	}

	/**
	 * When this bit is set, apply() skips the device owner recheck and the whole per-object block.
	 * Only the per-type owner checks, the all-blocked rule and recoding still apply.
	 */
	public boolean isTotal() {
		return (flags & FLAG_TOTAL) != 0;
	}

	/**
	 * Sets or clears only the total bit and leaves the others as they are; for example, flags 0x05
	 * becomes 0x07 after setTotal(true). The other flag setters below work the same way on their
	 * own bit.
	 */
	public EventFilter setTotal(boolean on) {
		if (on && ((flags & FLAG_TOTAL) == 0))
			this.flags |= FLAG_TOTAL;
		else if (!on && ((flags & FLAG_TOTAL) != 0))
			this.flags &= ~FLAG_TOTAL;
		return this;
	}

	public boolean isBlockMode() {
		return (flags & FLAG_BLOCK_MODE) != 0;
	}

	public EventFilter setBlockMode(boolean on) {
		if (on && ((flags & FLAG_BLOCK_MODE) == 0))
			this.flags |= FLAG_BLOCK_MODE;
		else if (!on && ((flags & FLAG_BLOCK_MODE) != 0))
			this.flags &= ~FLAG_BLOCK_MODE;
		return this;
	}

	public boolean isDirty() {
		return (flags & FLAG_DIRTY) != 0;
	}

	public EventFilter setDirty(boolean on) {
		if (on && ((flags & FLAG_DIRTY) == 0))
			this.flags |= FLAG_DIRTY;
		else if (!on && ((flags & FLAG_DIRTY) != 0))
			this.flags &= ~FLAG_DIRTY;
		return this;
	}

	public boolean isDO() {
		return (flags & FLAG_DO) != 0;
	}

	public EventFilter setDO(boolean on) {
		if (on && ((flags & FLAG_DO) == 0))
			this.flags |= FLAG_DO;
		else if (!on && ((flags & FLAG_DO) != 0))
			this.flags &= ~FLAG_DO;
		return this;
	}

	public boolean isDOSelected() {
		return (flags & FLAG_DO_SELECTED) != 0;
	}

	public EventFilter setDOSelected(boolean on) {
		if (on && ((flags & FLAG_DO_SELECTED) == 0))
			this.flags |= FLAG_DO_SELECTED;
		else if (!on && ((flags & FLAG_DO_SELECTED) != 0))
			this.flags &= ~FLAG_DO_SELECTED;
		return this;
	}

	public boolean isForce() {
		return (flags & FLAG_FORCE) != 0;
	}

	public EventFilter setForce(boolean on) {
		if (on && ((flags & FLAG_FORCE) == 0))
			this.flags |= FLAG_FORCE;
		else if (!on && ((flags & FLAG_FORCE) != 0))
			this.flags &= ~FLAG_FORCE;
		return this;
	}

	/**
	 * Does only the owner check. Data passes unchanged when watcherID is -1 or equals the data's
	 * getWatcherId(); the data must implement IIdentifiable once watcherID is set.
	 */
	public Object total(Object data, Boolean engineerMode, Boolean managerMode) throws BlockedByFilterException {

		Watcher w = null;
		try {
			w = (Watcher) GuardFactory.getInstance().getWatcher(watcherID);
		} catch (WatcherNotFoundException ex) {
		}
		if (watcherID != -1 && (((IIdentifiable) data).getWatcherId() != watcherID))
			throw new BlockedByFilterException("Объект " + data.toString() + " не принадлежит организации " + watcherID);

		return data;
	}

	/**
	 * Основная функция фильтрации: проверка входных данных на соответствие
	 * настроенным условиям фильтрации. Возвращает данные (возможно
	 * перекодированные) либо выбрасывает BlockedByFilterException.
	 */
	public Object apply(Object data, Boolean engineerMode, Boolean managerMode) throws BlockedByFilterException {

		BroadcastType type = BroadcastType.getBroadcastType(data);
		User u = null;
		Boolean engineerAccess = null, managerAccess = null;
		try {
			// The two permission results stay null when the user cannot be found. Every later
			// access test checks for null first, so a missing user skips those parts of the
			// conditions. u is also used to name the logger in the recoding step.
			u = (User) GuardFactory.getInstance().getUser(this.userID);
			engineerAccess = u.isPermitted(19L);
			managerAccess = u.isPermitted(20L);
		} catch (UserNotFoundException ex) {
		}

		Watcher w = null;
		try {
			// The watcher may stay null; it is passed to ContractHelper.isContractBlocked in the
			// contract check.
			w = (Watcher) GuardFactory.getInstance().getWatcher(watcherID);
		} catch (WatcherNotFoundException ex) {
		}

		IDevice device;
		// objectIdList collects the objects whose per-object checks decide the result. deviceList
		// collects the devices whose owner is checked again after the switch.
		List<Long> objectIdList = new ArrayList<>();
		Set<IDevice> deviceList = new HashSet<>();

		// Cases that return here skip the per-object checks and the recoding. These are Watcher,
		// Table, User, Group, ObjectType, Report, Sound, Watch, Token, AlarmReport, Role, a
		// Contract without objects, and a Customer when watcherID is -1. Cases that break fall
		// through to the per-object loop.
		switch (type) {
			case Object:
				objectIdList.add(((IGuardObject) data).getId());
				if (watcherID != -1 && (((IGuardObject) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Объект " + ((IGuardObject) data).getNumber() + " не принадлежит организации " + watcherID);
				break;
			case Watcher:
				if (watcherID != -1 && (((IIdentifiable) data).getId() != watcherID))
					throw new BlockedByFilterException("Организации не совпадают: " + watcherID + " " + ((IIdentifiable) data).getId());
				return data;
			case Device:
				if (watcherID != -1 && (((IIdentifiable) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Прибор " + data.toString() + " не принадлежит организации " + watcherID);
				deviceList.add((IDevice) data);
				objectIdList.addAll(((IDevice) data).getObjects());
				break;
			case Section:
				try {
					device = GuardFactory.getInstance().getDevice(((ISection) data).getDeviceID());
					if (watcherID != -1 && (device.getWatcherId() != watcherID))
						throw new BlockedByFilterException("Прибор " + device.toString() + " не принадлежит организации " + watcherID);
					deviceList.add(device);
					objectIdList.add(((ISection) data).getObjectID());
				} catch (DeviceNotFoundException ex) {
					throw new BlockedByFilterException("Прибор " + ((ISection) data).getDeviceID() + " удален");
				}
				break;
			case Extender:
				try {
					device = GuardFactory.getInstance().getDevice(((IExtender) data).getDeviceID());
					if (watcherID != -1 && (device.getWatcherId() != watcherID))
						throw new BlockedByFilterException("Прибор " + device.toString() + " не принадлежит организации " + watcherID);
					deviceList.add(device);
					objectIdList.add(((IExtender) data).getObjectID());
				} catch (DeviceNotFoundException ex) {
					throw new BlockedByFilterException("Прибор " + ((IExtender) data).getDeviceID() + " удален");
				}
				break;
			case Contract:
				if (watcherID != -1 && (((IContract) data).getExecutorID() != watcherID))
					throw new BlockedByFilterException("Договор " + ((IContract) data).getNumber() + " не принадлежит организации " + watcherID);
				if (((IContract) data).getObjects().isEmpty())
					return data;
				objectIdList.addAll(((IContract) data).getObjects());
				break;
			case Table:
				if (watcherID != -1 && (((IEventTable) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Таблица " + ((IEventTable) data).getName() + " не принадлежит организации " + watcherID);
				return data;
			case User:
				if (watcherID != -1 && (((IUser) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Пользователь " + ((IUser) data).getLogin() + " не принадлежит организации " + watcherID);
				// A user whose watcher id is -1 is always blocked, even by a filter whose own
				// watcherID is -1. A filter with watcherID -1 passes only admin users; for
				// example, a non-admin user of watcher 5 is blocked there.
				if (((IUser) data).getWatcherId() == -1)
					throw new BlockedByFilterException("Отфильтрован Администратор Сервера");
				if ((watcherID == -1) && !((IUser) data).isAdmin())
					throw new BlockedByFilterException("Пользователь " + (IUser) data + " не является администратором");
				return data;
			case Responsible:
				if (watcherID != -1 && (((IResponsible) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("ХО " + data.toString() + " не принадлежит организации " + watcherID);
				objectIdList.addAll(((IResponsible) data).getObjects());
				break;
			case Customer:
				// A customer is visible to a watcher-bound filter only through a contract that is
				// not deleted and that links this customer with this watcher as executor. No
				// object ids are added, so the loop below runs once with the -1 sentinel.
				if (watcherID != -1) {
					boolean found = false;
					for (IContract c : GuardFactory.getInstance().getContractList())
						if (!c.isDeleted() && (c.getCustomerID() == ((IIdentifiable) data).getId()) && (c.getExecutorID() == watcherID)) {
							found = true;
							break;
						}
					if (!found)
						throw new BlockedByFilterException("Заказчик " + ((ICustomer) data).getName() + " не имеет договоров с организацией " + watcherID);
				} else
					return data;
				break;
			case Group:
				if ((watcherID != -1) && (((IGuardGroup) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("ГЗ " + ((IGuardGroup) data).getId() + " не принадлежит организации " + watcherID);
				return data;
			case Image:
				// No object ids are added for images, so only the owner check and the sentinel
				// pass of the loop apply.
				if ((watcherID != -1) && (((IObjectImage) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Изображение " + data.toString() + " не принадлежит организации " + watcherID);
				break;
			case Plan:
				try {
					IGuardObject object = GuardFactory.getInstance().getObject(((IObjectPlan) data).getObjectID());
					if ((watcherID != -1) && (object.getWatcherId() != watcherID))
						throw new BlockedByFilterException("Объект " + object.toString() + " не принадлежит организации " + watcherID);
					objectIdList.add(((IObjectPlan) data).getObjectID());
				} catch (ObjectNotFoundException ex) {
					throw new BlockedByFilterException("Объект " + ((IObjectPlan) data).getObjectID() + " удален");
				}
				break;
			case Envelope:
				// An envelope takes one of three paths. With an object id and a device id > 0, the
				// device's owner is checked. With an object id and no device, the object's owner
				// is checked. With object id -1, the device is resolved: a section > 0 maps to
				// that section's single object, otherwise all the device's objects are added. For
				// example, object -1, device 7, section 2 adds only the object of section 2.
				if (((IEnvelope) data).getObjectID() != -1) {
					objectIdList.add(((IEnvelope) data).getObjectID());
					if (((IEnvelope) data).getDeviceID() > 0) {
						try {
							device = GuardFactory.getInstance().getDevice(((IEnvelope) data).getDeviceID());
							if (watcherID != -1 && (device.getWatcherId() != watcherID))
								throw new BlockedByFilterException("Прибор " + device.getNumber() + " не принадлежит организации " + watcherID);
							deviceList.add(device);
						} catch (DeviceNotFoundException ex) {
							throw new BlockedByFilterException("Прибор " + ((IEnvelope) data).getDeviceID() + "/" + ((IEnvelope) data).getSection() + " удален");
						}
					} else
						try {
							IGuardObject object = GuardFactory.getInstance().getObject(((IEnvelope) data).getObjectID());
							if ((watcherID != -1) && (object.getWatcherId() != watcherID))
								throw new BlockedByFilterException("Объект " + object.getNumber() + " не принадлежит организации " + watcherID);
						} catch (ObjectNotFoundException ex) {
							throw new BlockedByFilterException("Объект " + ((IEnvelope) data).getObjectID() + " удален");
						}
				} else
					try {
						device = GuardFactory.getInstance().getDevice(((IEnvelope) data).getDeviceID());
						if (watcherID != -1 && (device.getWatcherId() != watcherID))
							throw new BlockedByFilterException("Прибор " + device.getNumber() + " не принадлежит организации " + watcherID);
						deviceList.add(device);
						if (((IEnvelope) data).getSection() > 0)
							objectIdList.add(device.getSectionByIndex(((IEnvelope) data).getSection()).getObjectID());
						else
							objectIdList.addAll(device.getObjects());
					} catch (DeviceNotFoundException | SectionNotFoundException ex) {
						throw new BlockedByFilterException("Прибор " + ((IEnvelope) data).getDeviceID() + "/" + ((IEnvelope) data).getSection() + " удален");
					}
				break;
			case History:
				if (watcherID != -1 && (((IIdentifiable) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Запись истории " + data.toString() + " не принадлежит организации " + watcherID);
				IEnvelope tmpEnv = null;
				// The alarm id is used before the fault id. The reason envelope's device is added
				// only to recheck its owner, and a device that cannot be found is ignored here
				// instead of blocking.
				if (((IHistory) data).getAlarmID() != -1)
					try {
						IAlarm a = GuardFactory.getInstance().getAlarm(((IHistory) data).getAlarmID());
						tmpEnv = a.getReasonEnvelope();
						objectIdList.add(a.getObjectID());
					} catch (AlarmNotFoundException ex) {
						throw new BlockedByFilterException("Тревога с идентификатором " + ((IHistory) data).getAlarmID() + " не найдена");
					}
				else if (((IHistory) data).getFaultID() != -1)
					try {
						IFault f = GuardFactory.getInstance().getFault(((IHistory) data).getFaultID());
						tmpEnv = f.getReasonEnvelope();
						objectIdList.add(f.getObjectID());
					} catch (FaultNotFoundException ex) {
						throw new BlockedByFilterException("Неисправность с идентификатором " + ((IHistory) data).getFaultID() + " не найдена");
					}
				if (tmpEnv != null)
					try {
						device = GuardFactory.getInstance().getDevice(tmpEnv.getDeviceID());
						deviceList.add(device);
					} catch (DeviceNotFoundException ex) {
					}
				break;
			case Alarm:
				if (watcherID != -1 && (((IIdentifiable) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Тревога " + data.toString() + " не принадлежит организации " + watcherID);
				objectIdList.add(((IAlarm) data).getObjectID());
				try {
					// A reason device that cannot be found does not block the alarm; it still goes
					// on to the per-object checks with its object id.
					device = GuardFactory.getInstance().getDevice(((IAlarm) data).getReasonEnvelope().getDeviceID());
					deviceList.add(device);
				} catch (DeviceNotFoundException ex) {
				}
				break;
			case Fault:
				if (watcherID != -1 && (((IIdentifiable) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Неисправность " + data.toString() + " не принадлежит организации " + watcherID);
				objectIdList.add(((IFault) data).getObjectID());
				try {
					device = GuardFactory.getInstance().getDevice(((IFault) data).getReasonEnvelope().getDeviceID());
					deviceList.add(device);
				} catch (DeviceNotFoundException ex) {
				}
				break;
			case Command:
				// The owner is checked through the command descriptor's own getWatcherId(), not
				// the target's. Target types other than Device and Object add nothing, so the loop
				// runs once with the sentinel.
				if (((CommandDescriptor) data).getTargetType() == BroadcastType.Device) {
					if (watcherID != -1 && (((IIdentifiable) data).getWatcherId() != watcherID))
						throw new BlockedByFilterException("Прибор " + data.toString() + " не принадлежит организации " + watcherID);
					device = (IDevice) ((CommandDescriptor) data).getTarget();
					deviceList.add(device);
					objectIdList.addAll(device.getObjects());
				} else if (((CommandDescriptor) data).getTargetType() == BroadcastType.Object) {
					objectIdList.add(((IGuardObject) ((CommandDescriptor) data).getTarget()).getId());
					if (watcherID != -1 && (((IIdentifiable) data).getWatcherId() != watcherID))
						throw new BlockedByFilterException("Объект " + data.toString() + " не принадлежит организации " + watcherID);
				}
				break;
			case Activity:
				if (watcherID != -1 && (((IIdentifiable) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Активность " + data.toString() + " не принадлежит организации " + watcherID);
				// Activity subtypes other than Object, Watcher and Device add no object ids.
				switch (((IActivity) data).getType()) {
					case Object:
						objectIdList.add((((IActivity) data).getId()));
						break;
					case Watcher:
						if (watcherID != -1 && (((IActivity) data).getId() != watcherID))
							throw new BlockedByFilterException("Активность " + ((IActivity) data).getId() + " не принадлежит организации " + watcherID);
						break;
					case Device:
						try {
							IDevice dev = GuardFactory.getInstance().getDevice(((IActivity) data).getId());
							objectIdList.addAll(dev.getObjects());
							deviceList.add(dev);
						} catch (DeviceNotFoundException ex) {
							throw new BlockedByFilterException("Прибор " + ((IActivity) data).getId() + " удален");
						}
						break;
				}
				break;
			case Condition:
				if (watcherID != -1 && (((IIdentifiable) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Состояние " + data.toString() + " не принадлежит организации " + watcherID);
				switch (((ICondition) data).getType()) {
					case Object:
						objectIdList.add((((ICondition) data).getId()));
						break;
					case Device:
						try {
							IDevice dev = GuardFactory.getInstance().getDevice(((ICondition) data).getId());
							objectIdList.addAll(dev.getObjects());
							deviceList.add(dev);
						} catch (DeviceNotFoundException ex) {
							throw new BlockedByFilterException("Прибор " + ((ICondition) data).getId() + " удален");
						}
						break;
					case Section:
						// Only an attached ISection is used. A section with object id -1 adds no
						// object, but its device must still exist.
						Object sectionObject = ((ICondition) data).getObject();
						if ((sectionObject != null) && (sectionObject instanceof ISection)) {
							ISection section = (ISection) sectionObject;
							if (section.getObjectID() != -1)
								objectIdList.add(section.getObjectID());
							try {
								IDevice dev = GuardFactory.getInstance().getDevice(section.getDeviceID());
								deviceList.add(dev);
							} catch (DeviceNotFoundException ex) {
								throw new BlockedByFilterException("Прибор " + section.getDeviceID() + " удален");
							}
						}
						break;
					case Extender:
						Object extenderObject = ((ICondition) data).getObject();
						if ((extenderObject != null) && (extenderObject instanceof IExtender)) {
							IExtender extender = (IExtender) extenderObject;
							if (extender.getObjectID() != -1)
								objectIdList.add(extender.getObjectID());
							try {
								IDevice dev = GuardFactory.getInstance().getDevice(extender.getDeviceID());
								deviceList.add(dev);
							} catch (DeviceNotFoundException ex) {
								throw new BlockedByFilterException("Прибор " + extender.getDeviceID() + " удален");
							}
						}
						break;
				}
				break;
			case ObjectType:
				if (watcherID != -1 && (((IObjectType) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Тип объекта " + ((IObjectType) data).getId() + " не принадлежит организации " + watcherID);
				return data;
			case Report:
				if (watcherID != -1 && (((ReportTemplate) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Шаблон отчёта " + ((ReportTemplate) data).getId() + " не принадлежит организации " + watcherID);
				return data;
			case Sound:
				if (watcherID != -1 && (((ISound) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Пользовательский звук " + ((ISound) data).getId() + " не принадлежит организации " + watcherID);
				return data;
			case Watch:
				if (watcherID != -1 && (((IWatch) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Расписание охраны " + ((IWatch) data).getId() + " не принадлежит организации " + watcherID);
				return data;
			case Token:
				if (watcherID != -1 && (((IToken) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Токен доступа " + ((IToken) data).getId() + " не принадлежит организации " + watcherID);
				return data;
			case AlarmReport:
				if (watcherID != -1 && (((IAlarmReport) data).getWatcherId() != watcherID))
					throw new BlockedByFilterException("Причина/доклад тревоги " + ((IAlarmReport) data).getId() + " не принадлежит организации " + watcherID);
				return data;
			case Role:
				return data;
			default:
				throw new BlockedByFilterException("Тип пакета неопределен");
		}
		int blockCounter = 0;
		BlockedByFilterException exxx = null;
		// This recheck is outside the per-object try, so a foreign device blocks the data at once
		// instead of being counted. It is skipped for total filters.
		for (IDevice dev : deviceList)
			if (!isTotal() && (dev != null) && (watcherID != -1) && (dev.getWatcherId() != watcherID))
				throw new BlockedByFilterException("Прибор " + dev.getNumber() + " не принадлежит организации " + watcherID);
		// The -1 sentinel makes the loop run once even when nothing named an object. With -1, the
		// "deleted object" branch below is not taken, because it needs objectID != -1.
		if (objectIdList.isEmpty())
			objectIdList.add(-1L);
		// Each object is checked on its own. A BlockedByFilterException from the body is counted
		// instead of thrown, so the data passes if at least one object passes. For example, a
		// device with objects [3, 4], where 3 fails the tag check and 4 passes, gives blockCounter
		// 1 of 2 and the data goes through.
		for (final long objectID : objectIdList)
			try {

				GuardObject object = null;
				Contract contract = null;

				if (!isTotal()) {
					try {
						object = (GuardObject) GuardFactory.getInstance().getObject(objectID);
						// An empty tag set puts no limit. In allow mode the object must share at
						// least one tag with the filter; in block mode any shared tag blocks it.
						if (!tags.isEmpty()) {
							if (!isBlockMode()) {
								Set<String> setTmp = object.retainTags(tags);
								if (setTmp.isEmpty())
									throw new BlockedByFilterException("Объект " + object.getNumber() + " не содержит нужных тегов");
							} else {
								if (!object.retainTags(tags).isEmpty())
									throw new BlockedByFilterException("Объект " + object.getNumber() + " заблокирован списком тегов");
							}
						}
						if ((watcherID != -1) && (object.getWatcherId() != watcherID))
							throw new BlockedByFilterException("Объект " + object.getNumber() + " не принадлежит организации " + watcherID);
						// With engineerMode true, a Device whose object still exists is blocked.
						if ((engineerMode != null) && (type == BroadcastType.Device) && engineerMode)
							throw new BlockedByFilterException("Прибор " + ((IDevice) data).getNumber() + " НЕ в инженерном режиме");
						try {
							// With managerMode true, an Object whose contract is found is blocked.
							contract = (Contract) GuardFactory.getInstance().getContract(object.getContractId());
							if ((managerMode != null) && (type == BroadcastType.Object) && managerMode)
								throw new BlockedByFilterException("Объект " + ((IGuardObject) data).getNumber() + " НЕ в режиме менеджера");
						} catch (ContractNotFoundException ex) {
							// With no contract, an Object is blocked when managerMode is false. It
							// is also blocked when the filter is bound to a watcher and the user
							// found above lacks the second permission.
							if ((managerMode != null) && (type == BroadcastType.Object) && (!managerMode || (watcherID != -1 && (managerAccess != null) && !managerAccess)))
								throw new BlockedByFilterException("Объект " + ((IGuardObject) data).getNumber() + " в режиме менеджера");
						}
					} catch (ObjectNotFoundException ex) {
						// The object is missing. If engineerMode is given, the data is blocked
						// when engineerMode is false or a watcher-bound user lacks the first
						// permission. Otherwise a real (non -1) object id blocks under the same
						// permission test or when engineerMode is null. Types not named in these
						// switches are not blocked here.
						if ((engineerMode != null) && (!engineerMode || (watcherID != -1 && (engineerAccess != null) && !engineerAccess)))
							switch (type) {
								case Device:
									throw new BlockedByFilterException("Прибор " + ((IDevice) data).getNumber() + " в инженерном режиме");
								case Section:
									throw new BlockedByFilterException("Раздел " + ((ISection) data).toString() + " в инженерном режиме");
								case Extender:
									throw new BlockedByFilterException("Расширитель " + ((IExtender) data).toString() + " в инженерном режиме");
								case Envelope:
									throw new BlockedByFilterException("Сообщение " + ((IEnvelope) data).toString() + " в инженерном режиме");
								case Alarm:
									throw new BlockedByFilterException("Тревога " + ((IAlarm) data).toString() + " в инженерном режиме");
								case Fault:
									throw new BlockedByFilterException("Неисправность " + ((IFault) data).toString() + " в инженерном режиме");
							}
						else if ((objectID != -1) && ((engineerMode == null) || (!engineerMode || (watcherID != -1 && (engineerAccess != null) && !engineerAccess))))
							switch (type) {
								case Device:
									throw new BlockedByFilterException("Прибор " + ((IDevice) data).toString() + " от удаленного объекта");
								case Section:
									throw new BlockedByFilterException("Раздел " + ((ISection) data).toString() + " от удаленного объекта");
								case Extender:
									throw new BlockedByFilterException("Расширитель " + ((IExtender) data).toString() + " от удаленного объекта");
								case Envelope:
									throw new BlockedByFilterException("Сообщение " + ((IEnvelope) data).toString() + " от удаленного объекта");
								case Alarm:
									throw new BlockedByFilterException("Тревога " + ((IAlarm) data).toString() + " от удаленного объекта");
								case Fault:
									throw new BlockedByFilterException("Неисправность " + ((IFault) data).toString() + " от удаленного объекта");
							}
					}
				}

				if (!isTotal()) {
					// contract is null when the object or its contract was not found; this
					// executor check is then skipped.
					if ((contract != null) && (watcherID != -1) && (contract.getExecutorID() != watcherID))
						throw new BlockedByFilterException("Договор " + contract.getNumber() + " не принадлежит организации " + watcherID);

					// Contract status is checked only for event-like data (Envelope, Alarm, Fault,
					// History), only outside engineer mode, and only when ContractHelper reports a
					// block. Then a missing contract or any status other than Active blocks, while
					// Active lets the data continue.
					if (((engineerMode == null) || !engineerMode) && ((type == BroadcastType.Envelope) || (type == BroadcastType.Alarm) || (type == BroadcastType.Fault) || (type == BroadcastType.History))
							&& ContractHelper.isContractBlocked(contract, w, object)) {
						if (contract == null)
							throw new BlockedByFilterException("Договор отсутствует для " + type + " " + data);
						switch (contract.getStatus()) {
							case Active:
								break;
							case Pause:
								throw new BlockedByFilterException("Договор " + contract.getNumber() + " приостановлен");
							case Closed:
								throw new BlockedByFilterException("Договор " + contract.getNumber() + " закрыт");
							default:
								throw new BlockedByFilterException("Договор " + contract.getNumber() + " не активен");
						}
					}

					// если указан один объект = фильтры работают конкретно с ним
					if (object != null) {

						// Force mode looks only at the object list. In allow mode the object must
						// be in it; in block mode everything passes. continue skips the geozone,
						// DO and type checks for this object.
						if (isForce()) {

							if (!isBlockMode() && !objects.contains(objectID))
								throw new BlockedByFilterException("Объект " + object.getNumber() + " не включен в список доступных");

							continue;
						}

						final boolean isObjectPresent = objects.contains(objectID);

						// Geozones are used only when the dirty bit is set or the object has a
						// location. A geozone with contains() >= 0 counts as matching. A matching
						// object passes only if it is in the object list in block mode, or not in
						// it in allow mode. An object that matches no geozone is blocked.
						if ((geozone != null) && !geozone.isEmpty() && (isDirty() || !object.getLocation().isEmpty())) {

							// даже только что созданные/неинициализированные можно либо пропускать, либо блокировать

							boolean contains = false;

							for (IGeozone g : geozone)
								if (g.contains(object.getLocation()) >= 0)
									if (isBlockMode()) {
										if (!isObjectPresent)
											throw new BlockedByFilterException("Объект " + object.getNumber() + " входит в геозону но не включен в список доступных");
										contains = true;
									} else {
										if (isObjectPresent)
											throw new BlockedByFilterException("Объект " + object.getNumber() + " входит в геозону но исключен из списка доступных");
										contains = true;
									}

							if (!contains)
								throw new BlockedByFilterException("Объект " + object.getNumber() + " не входит в геозону и не включен в список доступных");

						} else if (!isBlockMode() && isDO() && (type == BroadcastType.Alarm)) {

							// In allow mode with the DO bit, an alarm is blocked only when it is
							// active and is neither being sent to DO, already sent to DO, nor
							// withdrawn. Inactive alarms pass.
							final IAlarm ar = (IAlarm) data;

							// если это тревога - то пропускаем только те, что нужно в ДО

							if (!ar.isSendingToDO() && !ar.isWithdrawed() && !ar.isSentToDO() && ar.isActive())
								throw new BlockedByFilterException("Объект " + object.getNumber() + " НЕ включен в список для ДО для тревоги " + ar);

						} else {

							// An empty object list puts no limit in either mode. In allow mode
							// with the DO bit, this list check is also skipped.
							if (!isBlockMode() && !isDO() && !objects.isEmpty() && !isObjectPresent)
								throw new BlockedByFilterException("Объект " + object.getNumber() + " НЕ включен в список доступных");
							if (isBlockMode() && !objects.isEmpty() && isObjectPresent)
								throw new BlockedByFilterException("Объект " + object.getNumber() + " включен в список блокировки");
						}

						// разрешаем дополнительно пропускать прошедшие фильтр по объекту объекты блокированного типа, а также объекты в зоне видимости пользователя
						if (!types.isEmpty() && (isBlockMode() || !isObjectPresent)) {

							// Types are checked in block mode for every object, but in allow mode
							// only for objects not in the object list. For example, in allow mode
							// with objects {5} and types {2}, object 5 passes whatever its type,
							// and object 6 of type 3 is blocked.
							if (!types.contains(object.getTypeID())) {
								if (!isBlockMode())
									throw new BlockedByFilterException("Тип объекта " + object.getNumber() + " не включен в список доступных");
							} else if (isBlockMode())
								throw new BlockedByFilterException("Тип объекта " + object.getNumber() + " заблокирован");
						}
					}
				}
			} catch (BlockedByFilterException ex) {
				// Only the last block reason is kept; it is the one rethrown when every object was
				// blocked.
				blockCounter++;
				exxx = ex;
			}

		// Blocked only when every entry in objectIdList failed, including the single -1 sentinel
		// entry.
		if ((blockCounter == objectIdList.size()) && (exxx != null))
			throw exxx;

		// With a target table set, passThrow recodes an envelope and its result replaces data. For
		// alarms and faults the reason envelope is recoded in place, and a
		// BlockedByFilterException from the converter is ignored so the original reason envelope
		// stays. A missing table blocks alarms and faults. For envelopes it blocks only when the
		// dirty bit is clear.
		if (targetTableID != -1)
			if (type == BroadcastType.Envelope) {
				try {
					data = EventConverter.getInstance().passThrow(targetTableID, (IEnvelope) data);
				} catch (TableNotFoundException ex) {
					// data is still the original envelope here, because the failed call did not
					// assign it.
					if (this.lastLoggedEnvelope < ((IEnvelope) data).getId())
						Log.log("converter", (u == null) ? "unknown" : u.getLogin()).warn("Target table error");
					if (!isDirty())
						throw new BlockedByFilterException("Таблица перекодировки не найдена");
				} finally {
					// Runs on success and on failure, so the warning above appears only for
					// envelope ids newer than any seen before.
					if (this.lastLoggedEnvelope < ((IEnvelope) data).getId())
						this.lastLoggedEnvelope = ((IEnvelope) data).getId();
				}
			} else if (type == BroadcastType.Alarm) {
				try {
					IEnvelope e = EventConverter.getInstance().passThrow(targetTableID, ((IAlarm) data).getReasonEnvelope());
					((IAlarm) data).setReasonEnvelope(e);
				} catch (BlockedByFilterException e) {
				} catch (TableNotFoundException ex) {
					throw new BlockedByFilterException("Таблица перекодировки не найдена");
				}
			} else if (type == BroadcastType.Fault) {
				try {
					IEnvelope e = EventConverter.getInstance().passThrow(targetTableID, ((IFault) data).getReasonEnvelope());
					((IFault) data).setReasonEnvelope(e);
				} catch (BlockedByFilterException e) {
				} catch (TableNotFoundException ex) {
					throw new BlockedByFilterException("Таблица перекодировки не найдена");
				}
			}

		return data;
	}

	public List<IGeozone> getGeozone() {
		return geozone;
	}

	public EventFilter setGeozone(List<IGeozone> geozone) {
		this.geozone = geozone;
		return this;
	}

	public int getFlags() {
		return flags;
	}

	public EventFilter setFlags(int flags) {
		this.flags = flags;
		return this;
	}

	public long getFilterID() {
		return filterID;
	}

	public EventFilter setFilterID(long filterID) {
		this.filterID = filterID;
		return this;
	}

	/**
	 * Reads this filter's object ids from the filters_objects link table. filterID must already be
	 * set.
	 */
	private Set<Long> getObjectsList() throws SQLException {
		Set<Long> objects = new HashSet<>();
		try (Statement st = DB.connect("data").createStatement()) {
			ResultSet rss = st.executeQuery("SELECT id_object FROM filters_objects WHERE id_filter = " + filterID);
			while (rss.next())
				objects.add(rss.getLong("id_object"));
		}
		return objects;
	}

	private Set<Long> getTypesList() throws SQLException {
		Set<Long> types = new HashSet<>();
		try (Statement st = DB.connect("data").createStatement()) {
			ResultSet rss = st.executeQuery("SELECT id_type FROM filters_types WHERE id_filter = " + filterID);
			while (rss.next())
				types.add(rss.getLong("id_type"));
		}
		return types;
	}

	/**
	 * Fills this filter from the current row of a join that includes filters.* and an index
	 * column. A null id_target becomes -1. Tags are split at commas, trimmed, and empty pieces are
	 * dropped. objects and types are replaced by the sets loaded from the link tables, which costs
	 * two more queries per row. sourceTableID, watcherID and userID are not read from the row.
	 */
	private EventFilter construct(ResultSet rs) throws SQLException {
		this.filterID = rs.getLong("id");
		this.index = rs.getInt("index");
		setGeozoneCode(rs.getString("geozone") == null ? "" : rs.getString("geozone"));
		rs.getObject("id_target");
		if (rs.wasNull())
			this.targetTableID = -1;
		else
			this.targetTableID = rs.getLong("id_target");
		this.flags = rs.getInt("flags");
		// Tags
		this.tags.clear();
		String tagsString = rs.getString("tags");
		for (String s : tagsString.split(","))
			if (!s.trim().isEmpty())
				this.tags.add(s.trim());
		objects = getObjectsList();
		types = getTypesList();
		return this;
	}

	/**
	 * The parent's class picks the link table, and rows are ordered by that table's index. Only
	 * filters loaded for a User get the user's watcher id. A parent of any other class gives an
	 * empty list.
	 */
	public static List<EventFilter> list(Object parent) throws SQLException {
		List<EventFilter> ret = new ArrayList<>();
		try (Statement st = DB.connect("data").createStatement()) {
			if (parent instanceof Broadcast) {
				ResultSet rs = st.executeQuery("SELECT filters.*, filters_broadcasts.index FROM filters, filters_broadcasts "
					+ "WHERE filters.id = filters_broadcasts.id_filter AND filters_broadcasts.id_broadcast = " + ((Broadcast) parent).getBroadcastID() + " "
					+ "ORDER BY filters_broadcasts.index");
				while (rs.next())
					ret.add(new EventFilter().construct(rs));
			} else if (parent instanceof User) {
				ResultSet rs = st.executeQuery("SELECT filters.*, filters_users.index FROM filters, filters_users "
					+ "WHERE filters.id = filters_users.id_filter AND filters_users.id_user = " + ((User) parent).getId() + " "
					+ "ORDER BY filters_users.index");
				while (rs.next())
					ret.add(new EventFilter().construct(rs).setWatcherId(((User) parent).getWatcherId()));
			} else if (parent instanceof GuardGroup) {
				ResultSet rs = st.executeQuery("SELECT filters.*, filters_gz.index FROM filters, filters_gz "
					+ "WHERE filters.id = filters_gz.id_filter AND filters_gz.id_gz = " + ((GuardGroup) parent).getId() + " "
					+ "ORDER BY filters_gz.index");
				while (rs.next())
					ret.add(new EventFilter().construct(rs));
			}
		}
		return ret;
	}

	/**
	 * Syncs the link table with the in-memory set. Rows no longer in the set are deleted. New ids
	 * are inserted only if GuardFactory still finds the object. Ids that fail that lookup are
	 * collected first and removed after the loop, so the set is not changed while it is being
	 * iterated.
	 */
	private void updateObjects() throws SQLException {
		try (Statement st = DB.connect("data").createStatement()) {
			Set<Long> present = getObjectsList();
			Set<Long> remove = new HashSet<>();
			for (long x : present)
				if (!objects.contains(x))
					st.executeUpdate("DELETE FROM filters_objects WHERE id_object = " + x + " AND id_filter = " + filterID);
			for (long x : objects)
				if (!present.contains(x))
					try {
						GuardFactory.getInstance().getObject(x);
						st.executeUpdate("INSERT INTO filters_objects (id_object,id_filter) VALUES (" + x + "," + filterID + ")");
					} catch (ObjectNotFoundException ex) {
						remove.add(x);
					}
			for (long x : remove)
				objects.remove(x);
		}
	}

	/**
	 * Same sync as updateObjects for type ids, but with no existence check before insert.
	 */
	private void updateTypes() throws SQLException {
		try (Statement st = DB.connect("data").createStatement()) {
			Set<Long> present = getTypesList();
			for (long x : present)
				if (!types.contains(x))
					st.executeUpdate("DELETE FROM filters_types WHERE id_type = " + x + " AND id_filter = " + filterID);
			for (long x : types)
				if (!present.contains(x))
					st.executeUpdate("INSERT INTO filters_types (id_type,id_filter) VALUES (" + x + "," + filterID + ")");
		}
	}

	@Override
	public Object update() throws SQLException {
		// filterID >= 0 updates the existing row; otherwise the row is inserted and RETURNING id
		// gives the new id. That id is stored before updateObjects and updateTypes run, because
		// their rows need it. index, watcherID and userID are not written by this method.
		try (PreparedStatement ps = DB.connect("data").prepareStatement((filterID >= 0)
			? "UPDATE filters SET geozone = ?, id_source = ?, id_target = ?, flags = ?, tags = ? WHERE id = ?"
			: "INSERT INTO filters (geozone, id_source, id_target, flags, tags) VALUES (?,?,?,?,?) RETURNING id")) {
			ps.setString(1, getGeozoneCode());
			ps.setLong(2, sourceTableID);
			ps.setLong(3, targetTableID);
			ps.setInt(4, flags);
			ps.setString(5, String.join(",", tags));
			if (filterID >= 0) {
				ps.setLong(6, filterID);
				ps.executeUpdate();
			} else {
				ResultSet rs = ps.executeQuery();
				if (rs.next())
					filterID = rs.getLong(1);
			}
		}
		updateObjects();
		updateTypes();
		return filterID;
	}

	@Override
	public Object delete() throws SQLException {
		try (Statement st = DB.connect("data").createStatement()) {
			// Removes only the filters row; link rows in filters_objects and filters_types are not
			// touched here.
			st.executeUpdate("DELETE FROM filters WHERE id = " + filterID);
		}
		return filterID;
	}

	/**
	 * Replaces all geozones with the pieces of a '#'-separated code, skipping empty pieces. For
	 * example, "a#b" gives two geozones and "" clears the list. Each piece is parsed by Geozone's
	 * string constructor.
	 */
	public EventFilter setGeozoneCode(String code) {

		geozone.clear();
		for (String gs : code.split("\\#"))
			if (!gs.isEmpty())
				geozone.add(new Geozone(gs));
		return this;
	}

	/**
	 * Inverse of setGeozoneCode: the toString() of each geozone joined with '#'. A '#' is added
	 * only after text that is not blank, so two zones give "g1#g2" and an empty list gives "".
	 */
	public String getGeozoneCode() {
		if (geozone == null)
			return "";
		String gs = "";
		for (IGeozone g : geozone) {
			if (!gs.trim().isEmpty())
				gs += "#";
			gs += g.toString();
		}
		return gs;
	}

	public Set<Long> getObjects() {
		return objects;
	}

	public long getSourceTableID() {
		return sourceTableID;
	}

	public long getTargetTableID() {
		return targetTableID;
	}

	public long getWatcherId() {
		return watcherID;
	}

	/**
	 * Stores the given set itself, so later changes by the caller are seen by apply() and
	 * update().
	 */
	public EventFilter setObjects(Set<Long> objects) {
		this.objects = objects;
		return this;
	}

	public EventFilter setSourceTable(long sourceTableID) {
		this.sourceTableID = sourceTableID;
		return this;
	}

	public EventFilter setTargetTable(long targetTable) {
		this.targetTableID = targetTable;
		return this;
	}

	public EventFilter setWatcherId(long watcherID) {
		this.watcherID = watcherID;
		return this;
	}

	public int getIndex() {
		return index;
	}

	public EventFilter setIndex(int index) {
		this.index = index;
		return this;
	}

	/**
	 * Short text of mode, watcher, total bit, geozone code and non-empty id lists. The geozone
	 * part is shown whenever the list is not null, even when it is empty.
	 */
	@Override
	public String toString() {
		return (isBlockMode() ? "BLOCKED: " : "ALLOWED: ")
			+ "Watcher " + watcherID
			+ (!isTotal() ? "" : ", Total")
			+ ((geozone == null) ? "" : ", Geozone " + getGeozoneCode())
			+ (objects.isEmpty() ? "" : ", Objects " + Toolbox.joinObjects(objects))
			+ (types.isEmpty() ? "" : ", Types " + Toolbox.joinObjects(types));
	}

	public long getUserID() {
		return userID;
	}

	public EventFilter setUserID(long userID) {
		this.userID = userID;
		return this;
	}

	@Override
	public EventFilter clone() {
		// Copies the contents into the new filter's own concurrent collections; the geozone
		// objects themselves are shared. filterID is not copied and stays -1, so update() on the
		// clone inserts a new row. lastLoggedEnvelope starts again at 0.
		EventFilter o = new EventFilter();
		o.geozone.addAll(this.geozone);
		o.objects.addAll(this.objects);
		o.types.addAll(this.types);
		o.tags.addAll(this.tags);
		o.sourceTableID = this.sourceTableID;
		o.targetTableID = this.targetTableID;
		o.flags = this.flags;
		o.index = this.index;
		o.watcherID = this.watcherID;
		o.userID = this.userID;
		return o;
	}

	public Set<String> getTags() {
		return tags;
	}

}
