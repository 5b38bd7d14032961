package smpo.common.interfaces;

import config_parser.ValueDescription;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import smpo.common.enums.ChannelType;
import smpo.common.enums.ExtenderType;
import smpo.common.enums.LightStatus;
import smpo.common.enums.LinkStatus;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.ExtenderNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.primitives.DutyModData;

/**
 * Интерфейс устройства.
 */
public interface IDevice extends INested<IDevice>,
								 IHosted<IDevice>,
								 IConditionSource,
								 IIdentifiable<IDevice>
{
	/**
	 * Добавляет команду в очередь ожидания отправки
	 * @param command
	 * @return
	 */
	public CommandDescriptor addCommand(CommandDescriptor command);
	/**
	 * Status times are java.sql.Timestamp values, which keep nanosecond precision and map directly
	 * to SQL TIMESTAMP columns.
	 */
	public Timestamp getAlarmStatusTime();
	public Set<IChannel> getChannels();
	/**
	 * A channel can be looked up by its ChannelType or by its number string. Both declare the
	 * checked ChannelNotFoundException, so every caller has to handle it.
	 */
	public IChannel getChannel(ChannelType channelType) throws ChannelNotFoundException;
	public IChannel getChannel(String number) throws ChannelNotFoundException;
	/**
	 * This queue holds the commands waiting to be sent. addCommand, peekCommand and pollCommand
	 * work at the device level and take or return a single CommandDescriptor.
	 */
	public Queue<CommandDescriptor> getCommandQueue();
	public String getDescription();
	public Timestamp getFaultStatusTime();
	public Timestamp getGuardStatusTime();
	public Timestamp getLastAlarmTime();
	public Timestamp getLastPacketTime();
	public String getNumber();
	/**
	 * Возвращает идентификатор родительского устройства
	 * @return
	 */
	public long getParentID();
	/**
	 * Возвращает слот в родительском устройстве, в который установлен данный
	 * @return
	 */
	public int getParentSlot();
	public String getRemark();
	/**
	 * Sections and sensors have two lookups: an int index within the device and a long ID. Each
	 * lookup declares its own not-found exception.
	 */
	public ISection getSectionByIndex(int index) throws SectionNotFoundException;
	public List<ISection> getSections();
	/**
	 * Возвращает коллекцию периферий данного устройства
	 * @return
	 */
	public List<IExtender> getExtenders();
	public ISensor getSensorByIndex(int index) throws SensorNotFoundException;
	public ISensor getSensorByID(long id) throws SensorNotFoundException;
	/**
	 * An extender index is resolved together with its ExtenderType, never on its own. The ID
	 * lookup needs no type.
	 */
	public IExtender getExtenderByIndex(ExtenderType type, int index) throws ExtenderNotFoundException;
	public IExtender getExtenderByID(long id) throws ExtenderNotFoundException;
	public List<ISensor> getSensors();
	public String getTypeID();
	public CommandDescriptor peekCommand();
	public CommandDescriptor pollCommand();
	/**
	 * Setters that return IDevice can be chained. The void setters further down, such as
	 * setEPPSDevice, setPassword and setImei, cannot be chained.
	 */
	public IDevice setAlarmStatusTime(Timestamp alarmStatusTime);
	public IDevice setChannels(Set<IChannel> channels);
	public IDevice setCommandQueue(Queue<CommandDescriptor> commandQueue);
	public IDevice setDescription(String description);
	public IDevice setFaultStatusTime(Timestamp faultStatusTime);
	public IDevice setGuardStatusTime(Timestamp guardStatusTime);
	public IDevice setLastAlarmTime(Timestamp lastAlarmTime);
	public IDevice setLastPacketTime(Timestamp lastPacketTime);
	public IDevice setNumber(String number);
	public IDevice setParentID(long parentID);
	public IDevice setParentSlot(int parentSlot);
	public IDevice setRemark(String remark);
	public IDevice setSections(List<ISection> sections);
	public IDevice setSensors(List<ISensor> sensors);
	public IDevice setTypeID(String typeID);
	public List<IPhone> getPhones();
	public IDevice setPhones(List<IPhone> phones);
	public ISection getSectionByID(long id) throws SectionNotFoundException;
	/**
	 * The add methods return the element type they were given. The remove methods return the
	 * device instead.
	 */
	public ISection addSection(ISection section);
	public ISensor addSensor(ISensor sensor);
	public IPhone addPhone(IPhone phone);
	public IChannel addChannel(IChannel channel);
	public IDevice removeSection(ISection section);
	public IDevice removeSensor(ISensor sensor);
	public IDevice removePhone(IPhone phone);
	public IDevice removeChannel(IChannel channel);

	/**
	 * The time zone is a plain String here, not a java.util.TimeZone.
	 */
	public String getTimeZone();
	public IDevice setTimeZone(String timeZone);

	/**
	 * Возвращает состояние вскрытия коробки
	 * @return
	 */
	public boolean isBoxOpened();
	/**
	 * Задаёт состояние вскрытия коробки
	 * @return
	 */
	public IDevice setBoxOpened(boolean boxOpened);
    public boolean isEPPSDevice();

	public void setEPPSDevice(boolean isEPPSDevice);

	public boolean isHot();
	public IDevice setHot(boolean hot);
	public boolean isFault();
	public IDevice setFault(boolean fault);
	public boolean isFaultPower();
	public IDevice setFaultPower(boolean faultPower);
	public boolean isConfiguring();
	public IDevice setConfiguring(boolean configuring);
	public boolean isTamperIgnored();
	public IDevice setTamperIgnored(boolean tamperIgnored);
	public boolean isCold();
	public IDevice setCold(boolean cold);
	public boolean isLearnMode();
	public IDevice setLearnMode(boolean learnMode);
	public boolean isReservedPower();
	public IDevice setReservedPower(boolean reservedPower);
	public boolean isReservedPowerAlarm();
	public IDevice setReservedPowerAlarm(boolean reservedPowerAlarm);
	public boolean isExtAlarm();
	public IDevice setExtAlarm(boolean extAlarm);
	public boolean isOnline();
	public IDevice setOnline(boolean online);
	public String getVersion();
	public IDevice setVersion(String version);
	/**
	 * Возвращает последнюю версию прошивки, доступную для этого устройства
	 * @return
	 */
	public String getAvailableVersion();
	/**
	 * Возвращает описание типа устройства
	 * @return
	 */
	public String getTypeDescription();
	/**
	 * Возвращает время последнего ответа от устройства
	 * @return
	 */
	public Timestamp getCheckOnlineTime();
	/**
	 * Задаёт время последнего ответа от устройства
	 * @return
	 */
	public IDevice setCheckOnlineTime(Timestamp checkOnlineTime);
	/**
	 * This timestamp pairs with the isChanFault and setChanFault flag below.
	 */
	public Timestamp getChanFaultTime();
	public IDevice setChanFaultTime(Timestamp chanFaultTime);
	/**
	 * Пересчитывает состояние устройства
	 */
	public boolean calcCondition();
	/**
	 * Возвращает признак временного устройства
	 * @return
	 */
	public boolean isTemporary();
	/**
	 * Задаёт статус "временное использование"
	 * @param temporary
	 * @return
	 */
	public IDevice setTemporary(boolean temporary);
	/**
	 * Возвращает признак того, что данное устройство заблокировано
	 * @return
	 */
	public boolean isBlocked();
	/**
	 * Задаёт статус блокировки
	 * @param blocked
	 * @return
	 */
	public IDevice setBlocked(boolean blocked);
	/**
	 * Возвращает статус приостановленности устройства
	 * @return
	 */
	public boolean isSuspended();
	/**
	 * Задаёт статус приостановленности устройства
	 * @param blocked
	 * @return
	 */
	public IDevice setSuspended(boolean blocked);
	/**
	 * Возвращает признак того, что данное устройство является
	 * заменой другого
	 * @return
	 */
	public boolean isReplacement();
	public IDevice getReplacementCandidate();
	/**
	 * Обновляет устройство на основании списка конфигурационных параметров
	 * @return
	 */
	public IDevice updateConfig(Map<String, ValueDescription> data);
	/**
	 * getConfigMap has the same map type that updateConfig accepts, so one can be passed straight
	 * to the other.
	 */
	public Map<String, ValueDescription> getConfigMap();
	/**
	 * Возвращает признак того, что устройство зарегистрировано
	 * @return
	 */
	public boolean isRegistered();
	/**
	 * Возвращает признак того, что устройство является претендентом
	 * на замену другого
	 * @return
	 */
	public boolean isPretendent();
	/**
	 * Возвращает признак удаления устройства
	 * @return
	 */
	public boolean isDeleted();
	public IDevice setDeleted(boolean deleted);
	/**
	 * Возвращает признак инженерного режима
	 */
	public boolean isEngineerMode();
	/**
	 * Возвращает все идентификаторы объектов-владельцев
	 * @return
	 */
	public Set<Long> getObjects();
	/**
	 * Устанавливает идентификатор объекта-владельца
	 * @param objectID
	 */
	public IDevice link(long objectID);
	/**
	 * Отсоединяет все привязки к объектам-владельцам
	 */
	public IDevice unlink();
	/**
	 * Отсоединяет привязку к объекту-владельцу
	 * @param objectID
	 * @return
	 */
	public boolean unlink(long objectID);
	/**
	 * Возвращает ИД ответственного по имени, и если его нет, то  ИД наблюдателя с таким именем
	 * @param name
	 * @return
	 * @throws ResponsibleNotFoundException
	 * @throws WatcherNotFoundException
	 */
	public long getResponsibleID(String name) throws ResponsibleNotFoundException, WatcherNotFoundException;
	/**
	 * Проверяет пришедший от устройства ответ по посланной команде
	 * @param command Отправленная команда
	 * @param envelope Обертка с ответом устройства на команду
	 * @return
	 */
	public boolean checkCommandResult(CommandDescriptor command, IEnvelope envelope);
	/**
	 * There are two link statuses: the overall one and the one for the main channel. Each has its
	 * own setter.
	 */
	public LinkStatus getLinkStatus();
	/**
	 * Установка статуса связи
	 * @param linkStatus
	 */
	public IDevice setLinkStatus(LinkStatus linkStatus);
	public LinkStatus getMainLinkStatus();
	/**
	 * Установка статуса связи по основному каналу
	 * @param mainLinkStatus
	 */
	public IDevice setMainLinkStatus(LinkStatus mainLinkStatus);
	public IDevice setBurnFlow(boolean burnFlow);
	public boolean isBurnFlow();
	public IDevice setBurnError(boolean burnError);
	public boolean isBurnError();
	public IDevice setBurnReady(boolean burnReady);
	public boolean isBurnReady();
	/**
	 * Запись даты-времени начала блокировки
	 * @param blockedStart
	 * @return
	 */
	public IDevice setBlockedStart(Timestamp blockedStart);
	/**
	 * Возвращает дату-время начала блокировки
	 * @return
	 */
	public Timestamp getBlockedStart();
	/**
	 * Blocking is tracked as a Timestamp start plus a separate long duration. Setting one does not
	 * change the other in this interface.
	 */
	public long getBlockedTime();
	public IDevice setBlockedTime(long blockedTime);
	public IDevice setSuspendStart(Timestamp suspendStart);
	public Timestamp getSuspendStart();
	/**
	 * Suspension is tracked the same way as blocking: a Timestamp start plus a long duration.
	 */
	public long getSuspendTime();
	public IDevice setSuspendTime(long suspendTime);
	public IActivity getActivity();
	public LightStatus getLightStatus();
	public IDevice setLightStatus(LightStatus lightStatus);
	public boolean isIgnoreChanFault();
	public void setIgnoreChanFault(boolean ignoreChanFault);
	public boolean isCheckDone();
	public void setCheckDone(boolean checkDone);
	public boolean isDropConfig();
	public void setDropConfig(boolean dropConfig);
	public void setPassword(String password);
	public String getPassword();
	/**
	 * This method declares plain Exception, so callers must catch the broad type.
	 */
	public IResponsible getResponsible(String remark) throws Exception;
	/**
	 * The last packet time can be updated by ChannelType or by connection string. Both variants
	 * declare plain Exception.
	 */
	public void updateLastPacketTime(ChannelType channelType, Timestamp timestamp) throws Exception;
	public void updateLastPacketTime(String connectionString, Timestamp timestamp) throws Exception;
	public boolean isNestFault();
	public IDevice setNestFault(boolean nestFault);
	public boolean isChanFault();
	public IDevice setChanFault(boolean chanFault);
	public boolean isKeyNoChange();
	public void setKeyNoChange(boolean keyNoChange);
	/**
	 * Возвращает признак того, что необходимо охранять все разделы
	 * при постановке под охрану
	 * @return
	 */
	public boolean isSafeArm();
	/**
	 * Задаёт признак принудительной охраны всех разделов
	 * при постановке объекта под охрану
	 * @param safeArm
	 * @return
	 */
	public IDevice setSafeArm(boolean safeArm);
	public boolean isEngineerIgnore();
	public void setEngineerIgnore(boolean engineerIgnore);
	public String getJupiter7ImportNeedThisTrash();
	public void setJupiter7ImportNeedThisTrash(String barCode);
	public String getBarCode();
	public void setBarCode(String barCode);
	/**
	 * The license block is a flag separate from setBlocked and isBlocked.
	 */
	public void setBlockedByLicense(boolean blockedByLicense);
	public boolean isBlockedByLicense();
	public String getImei();
	public void setImei(String imei);
	/**
	 * Возвращает признак того, что к устройству когда-либо подключался нелегальный расширитель
	 * @return
	 */
	public boolean isExtenderHacked();
	/**
	 * Connections come back as String keys paired with Timestamps, but addConnection takes the IP
	 * and port separately.
	 */
	public List<Map.Entry<String, Timestamp>> getConnections();
	public void addConnection(String ip, int port);
	public Timestamp getCreated();
	public void setCreated(Timestamp created);
    public boolean isRemoveAllowed();

	public boolean isLockMainChannel();

	public void setLockMainChannel(boolean lockMainChannel);
	public boolean isReservedSim();

	public void setReservedSim(boolean reservedSim);

	public boolean isReservedChannel();

	public void setReservedChannel(boolean reservedChannel);

	public void setBurnVCKey(String s);
	public String getBurnVCKey();

	public boolean isMobileDevice();

	public IDevice setMobileDevice(boolean isMobileDevice);

	public DutyModData getDutyModData();
	/**
	 * АКБ подключен или отключен в данный момент
	 */
	public boolean isAKBConnected();
	public IDevice setAKBConnected(boolean akbConnected);

	/**
	 * Declared without public, but interface methods are implicitly public.
	 */
	boolean isSaturn();
}
