package smpo.common.interfaces;

import java.sql.Timestamp;

import smpo.common.enums.ChannelType;
import smpo.common.enums.LinkStatus;
import smpo.common.enums.Protocol;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.primitives.Location;

/**
 * Wraps a device packet. IDevice.checkCommandResult checks one of these against the command that
 * was sent.
 */
public interface IEnvelope extends INested<IEnvelope>,
								   IIdentifiable<IEnvelope>
{
	/**
	 * The packet fields deviceID, type, code, sensor, section and ext are numeric. Only deviceID
	 * is a long.
	 */
	public long getDeviceID();
	public void setDeviceID(long deviceID);
	public int getType();
	public void setType(int type);
	public int getCode();
	public void setCode(int code);
	public int getSensor();
	public void setSensor(int sensor);
	public int getSection();
	public void setSection(int section);
	public int getExt();
	public void setExt(int ext);
	/**
	 * Three timestamps are kept: time, localTime and receiveTime. The time zone has a getter only.
	 */
	public Timestamp getTime();
	public void setTime(Timestamp time);
	public long getObjectID();
	public void setObjectID(long objectID);
	public String getMessage();
	public void setMessage(String message);
	/**
	 * The formatted message has no setter here. It is separate from message and sourceMessage.
	 */
	public String getFormattedMessage();
	public void setSourceMessage(String sourceMessage);
	public String getSourceMessage();
	public void setLocalTime(Timestamp localTime);
	public Timestamp getLocalTime();
	public String getTimeZone();
	public long getResponsibleID();
	public void setResponsibleID(long responsibleID);
	public long getUserID();
	public void setUserID(long userID);
	/**
	 * Возвращает признак пустого пакета-обёртки
	 * @return
	 */
	public boolean isEmpty();
	public String getInfo();
	public void setInfo(String info);

    /**
     * Признак того, что пакет уже обработан
     * @param processed
     */
    public void setProcessed(boolean processed);
    public boolean isProcessed();
    /**
     * Признак того, что конверт сгенерирован
     * @param generated
     */
    public void setGenerated(boolean generated);
    public boolean isGenerated();

	public void setKtsCheck(boolean ktsCheck);
	public boolean isKtsCheck();

	/**
	 * These have no public modifier but are implicitly public. There are two key variants, one of
	 * them without the device number.
	 */
	String getKey();
	String getKeyWithoutDeviceNumber();
	public Timestamp getReceiveTime();
	public void setReceiveTime(Timestamp receiveTime);
	/**
	 * Возвращает имя пользователя (для постановок/снятий)
	 * @return
	 */
	public String getUserAlias();
	/**
	 * Возвращает ИД пользователя (для постановок/снятий)
	 * @return
	 */
	public int getUserCode();
	/**
	 * Задаёт имя пользователя (для постановок/снятий)
	 * @return
	 */
	public void setUserAlias(String alias);
	/**
	 * Задаёт ИД пользователя (для постановок/снятий)
	 * @return
	 */
	public void setUserCode(int code);
	public String getColor();
	public void setColor(String color);
	public String getBgColor();
	public void setBgColor(String bgColor);
	public String getImage();
	public void setImage(String image);
    public Location getLocation();
    public void setLocation(Location location);
    /**
	 * Возвращает данные изображения этого конверта
	 * @return
	 */
	public byte [] getImageData();
	/**
	 * Задаёт данные изображения
	 * @param data
	 */
	public void setImageData(byte [] data);
	/**
	 * Задаёт признак использования
	 * @param used
	 */
	public void setUsed(boolean used);
	/**
	 * Возвращает признак использования
	 * @return
	 */
	public boolean isUsed();
	/**
	 * Pairs with isBlocked below. This blocked flag belongs to the envelope, not to the device.
	 */
	public void setBlocked(boolean blocked);
	/**
	 * Возвращает признак блокированности конверта
	 * @return
	 */
	public boolean isBlocked();
	/**
	 * Задаёт признак того, что данные "сырые"
	 * @param raw
	 */
	public void setRaw(boolean raw);
	/**
	 * Возвращает битовые флаги
	 * @return
	 */
	public int getFlags();
	/**
	 * Возвращает признак того, что данные "сырые"
	 * @return
	 */
	public boolean isRaw();
	public int getPort();
	public void setPort(int port);
    public LinkStatus getLinkStatus();
    public void setLinkStatus(LinkStatus linkStatus);
    public ChannelType getChannelType();
	public void setChannelType(ChannelType channelType);
	public Protocol getProtocol();
	public void setProtocol(Protocol protocol);
	/**
	 * Resolving the watcher may throw the checked WatcherNotFoundException.
	 */
	public IWatcher getWatcher() throws WatcherNotFoundException;
	public int getModemNumber();
	/**
	 * Unlike the void setters above, this one returns the envelope, so calls can be chained.
	 */
	public IEnvelope setModemNumber(int modemNumber);

	public boolean isRadioExtender();

	public void setRadioExtender(boolean b);
}
