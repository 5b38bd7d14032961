/*
 * Holds a communication channel's settings and state as a plain object implementing IChannel, and
 * converts it to and from two binary forms: a size-prefixed byte packet (the byte constructors and
 * createPacket) and an EPPSBuffer form (pack and apply). The byte constructor reads fields in
 * exactly the order createPacket writes them, reads each trailing group only while the declared
 * size still covers it, and records the bytes consumed in packedSize so a caller can step to the
 * next object. The copy-on-write parameter list is shared by the name lookups, both packers,
 * actualize and the change reports. Values tied to a device (time zone, ident, watcher id) are
 * looked up by deviceID through GuardFactoryAbstract with fallbacks, while receiver and hardware
 * operations throw UnsupportedOperationException.
 */
package smpo.common.prototypes;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.ChannelType;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.Protocol;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IChannelParameter;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IParameter;
import smpo.common.interfaces.IReceiver;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Toolbox;

/**
 * Прокси-прототип канала связи
 * @see IChannel
 * @see Serializable
 */
public class ChannelPrototype implements Serializable, IPackable, IChannel, IEPPSObject
{
  /**
   * -1 means no id assigned; the byte constructor turns a packed 0xFFFFFFFF into -1, and deviceID
   * below follows the same rule.
   */
  protected long channelID = -1;
  protected long deviceID = -1;
  protected ChannelType channelType = ChannelType.UNKNOWN;
  protected FaultStatus faultStatus = FaultStatus.Unknown;
  /**
   * Epoch zero by default, which createPacket writes as 0 seconds.
   */
  protected Timestamp faultStatusTime = new Timestamp(0);
  protected Timestamp lastPacketTime = new Timestamp(0);
  protected String driverName = "";
  protected long faultTimeout = 120000; //время от потери связи до обработки
  protected long faultLinkTimeout = 480000; //время от потери связи до формирования сообщения
  protected long faultMessagePeriod = 0;  //время от формирования сообщения до повыторного формирования
  protected long commandTimeout = 30000;
  /**
   * Copy-on-write iteration works on a snapshot, so setParameter can remove an element inside its
   * own loop and other threads can iterate without ConcurrentModificationException.
   */
  protected List<IParameter> parameters = new CopyOnWriteArrayList<>();
  /**
   * Set only by the byte-decoding constructor, so it stays 0 for instances built any other way and
   * is not serialized.
   */
  private transient int packedSize = 0;

  /**
   * Пустой конструктор
   */
  public ChannelPrototype()
  {
    super();
  }

  /**
   * Конструктор формирования настроенного экземпляра канала
   *
   * @param rc беаном ресивера
   */
  public ChannelPrototype(IReceiver rc)
  {
    // Copies only the receiver's settings; channelID and deviceID stay -1 and faultStatus stays
    // Unknown until set separately.
    channelType = rc.getChannelType();
    driverName = rc.getName();
    faultTimeout = rc.getFaultTimeout();
    faultLinkTimeout = rc.getFaultLinkTimeout();
    faultMessagePeriod = rc.getFaultMessagePeriod();
    commandTimeout = rc.getCommandTimeout();
  }

  /**
   * Конструктор восстановления экземпляра канала по упакованным данным
   *
   * @param packet пакет
   * @param offset смещение в байтах
   */
  public ChannelPrototype(byte[] packet, int offset)
  {
    // A null time zone means packed timestamps are taken as they are, with no local-to-UTC
    // conversion.
    this(packet, offset, null);
  }

  /**
   * Конструктор восстановления экземпляра канала по упакованным данным
   *
   * @param packet пакет
   * @param offset смещение в байтах
   * @param tz часовой пояс
   */
  public ChannelPrototype(byte[] packet, int offset, TimeZone tz)
  {
    // The 16-bit header is the whole object's size including the header itself; the value 0xFFFF
    // marks the long form, where a 32-bit size follows and the header takes 6 bytes.
    int sz = Toolbox.unpackWord(packet, offset);
    packedSize += 2;
    if (sz == 0xFFFF)
    {
      sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
      packedSize += 4;
    }
    // If the size covers only the header, no fields are read and every field keeps its default.
    if (sz > packedSize)
    {
      channelID = Toolbox.unpackDWord(packet, offset + packedSize);
      packedSize += 4;
      if (channelID == 0xFFFFFFFFL)
        channelID = -1;

      deviceID = Toolbox.unpackDWord(packet, offset + packedSize);
      packedSize += 4;
      if (deviceID == 0xFFFFFFFFL)
        deviceID = -1;

      // The packed word is used directly as an enum ordinal, so a value outside the enum throws
      // ArrayIndexOutOfBoundsException.
      channelType = ChannelType.values()[Toolbox.unpackWord(packet, offset + packedSize)];
      packedSize += 2;
      faultStatus = FaultStatus.values()[Toolbox.unpackWord(packet, offset + packedSize)];
      packedSize += 2;
      // Times are packed in whole seconds, hence the multiplication by 1000; with a time zone the
      // packed value is local time and is converted to UTC.
      faultStatusTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
      if (tz != null)
        faultStatusTime = AtomTime.toUTC(tz, faultStatusTime);
      packedSize += 4;
      // This flag, the begin and end times and the two words after them are not stored;
      // createPacket writes zeros in these slots, and reading them keeps the offset aligned with
      // that layout.
      boolean canFault = 0 != packet[offset + packedSize];
      packedSize += 1;
      Timestamp beginTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
      if (tz != null)
        beginTime = AtomTime.toUTC(tz, beginTime);
      packedSize += 4;
      Timestamp endTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
      if (endTime.getTime() == 0)
        endTime = null;
      else if (tz != null)
        endTime = AtomTime.toUTC(tz, endTime);
      packedSize += 4;
      Toolbox.unpackWord(packet, offset + packedSize);
      packedSize += 2;
      Toolbox.unpackWord(packet, offset + packedSize);
      packedSize += 2;

      // String length depends on its encoded form, so packedStringSize supplies the bytes to skip
      // instead of a fixed width.
      driverName = Toolbox.unpackString(packet, offset + packedSize);
      packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

      // Each later group is read only while the declared size extends past the current position,
      // so a packet that ends here leaves the later fields at their defaults.
      if (sz > packedSize)
      {
        faultTimeout = Toolbox.unpackDWord(packet, offset + packedSize);
        packedSize += 4;
        if (faultTimeout == 0xFFFFFFFFL)
          faultTimeout = -1;
      }

      if (sz > packedSize)
      {
        // A word count, then that many parameters; each ParameterPrototype reports its own packed
        // size, which advances the offset to the next one.
        int cnt = Toolbox.unpackWord(packet, offset + packedSize);
        packedSize += 2;
        for (int i = 0; i < cnt; i++)
        {
          ParameterPrototype p = new ParameterPrototype(packet, offset + packedSize, tz);
          packedSize += p.getPackedSize();
          parameters.add(p);
        }
      }

      if (sz > packedSize)
      {
        commandTimeout = Toolbox.unpackDWord(packet, offset + packedSize);
        packedSize += 4;
      }
      // Both dwords sit under one size check, so this group is read as a pair or not at all.
      if (sz > packedSize)
      {
        faultLinkTimeout = Toolbox.unpackDWord(packet, offset + packedSize);
        packedSize += 4;
        faultMessagePeriod = Toolbox.unpackDWord(packet, offset + packedSize);
        packedSize += 4;
      }
      if (sz > packedSize)
      {
        // packed in seconds, local time when a time zone is given
        lastPacketTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
        if (tz != null)
          lastPacketTime = AtomTime.toUTC(tz, lastPacketTime);
        packedSize += 4;
      }
    }
    // The reported size always equals the declared size: for example, with sz = 120 and 110 bytes
    // read, packedSize becomes 120 and the trailing bytes are skipped by the caller.
    if (packedSize != sz)
      packedSize = sz;
  }

  /**
   * Создание упакованного представления канала
   *
   * @param tz часовой пояс
   * @return упакованный пакет
   */
  @Override
  public byte[] createPacket(TimeZone tz)
  {
    // The field order here must match the byte constructor's read order exactly, or every later
    // field decodes at the wrong offset.
    byte[] packet = Toolbox.packDWord(channelID);
    packet = Toolbox.append(packet, Toolbox.packDWord(deviceID));
    packet = Toolbox.append(packet, Toolbox.packWord(channelType.ordinal()));
    packet = Toolbox.append(packet, Toolbox.packWord(faultStatus.ordinal()));
    packet = Toolbox.append(packet,
                            Toolbox.packDWord(faultStatusTime == null ? 0
                                              : (tz != null ? AtomTime.toLocal(tz, faultStatusTime) : faultStatusTime).
                                              getTime()
                                              / 1000));
    // The flag byte is always written as 0.
    packet = Toolbox.append(packet, new byte[]
            {
              (byte) (false ? 1 : 0)
            });
    // Begin time, end time and the two following words are written as zero placeholders to keep
    // the layout the reader expects.
    packet = Toolbox.append(packet, Toolbox.packDWord(0)); //beginTime
    packet = Toolbox.append(packet, Toolbox.packDWord(0)); //endTime
    packet = Toolbox.append(packet, Toolbox.packWord(0));
    packet = Toolbox.append(packet, Toolbox.packWord(0));
    packet = Toolbox.append(packet, Toolbox.packString(driverName));
    packet = Toolbox.append(packet, Toolbox.packDWord(faultTimeout));
    packet = Toolbox.append(packet, Toolbox.packWord(parameters.size()));
    for (IParameter p : parameters)
      packet = Toolbox.append(packet, ((IPackable) p).createPacket(tz));
    packet = Toolbox.append(packet, Toolbox.packDWord(commandTimeout));
    packet = Toolbox.append(packet, Toolbox.packDWord(faultLinkTimeout));
    packet = Toolbox.append(packet, Toolbox.packDWord(faultMessagePeriod));
    packet = Toolbox.append(packet,
                            Toolbox.packDWord(lastPacketTime == null ? 0
                                              : (tz != null ? AtomTime.toLocal(tz, lastPacketTime) : lastPacketTime).
                                              getTime()
                                              / 1000));
    // Body length plus the 2-byte header decides the form: a body of 65532 bytes gives a short
    // header of 65534, while 65533 bytes reaches 0xFFFF and switches to 0xFFFF followed by 65533 +
    // 6 = 65539; a short header therefore never equals the marker the reader checks.
    if (packet.length + 2 >= 0xFFFF)
    {
      return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
    }
    else
      return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
  }

  /**
   * Упаковка данных канала
   *
   * @return упакованный пакет
   */
  @Override
  public byte[] createPacket()
  {
    return createPacket(null);
  }

  /**
   * Возвращает упакованный размер
   *
   * @return размер
   */
  @Override
  public int getPackedSize()
  {
    // Meaningful only after decoding from bytes; otherwise 0.
    return packedSize;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public long getId()
  {
    return channelID;
  }

  /**
   * {@inheritDoc }
   */
  @SuppressWarnings(value = "unchecked")
  @Override
  public IChannel setId(long channelID)
  {
    this.channelID = channelID;
    return this;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public long getDeviceID()
  {
    return deviceID;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public IChannel setDeviceID(long deviceID)
  {
    this.deviceID = deviceID;
    return this;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public ChannelType getChannelType()
  {
    return channelType;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public IChannel setChannelType(ChannelType channelType)
  {
    this.channelType = channelType;
    return this;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public FaultStatus getFaultStatus()
  {
    return faultStatus;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public IChannel setFaultStatus(FaultStatus faultStatus)
  {
    this.faultStatus = faultStatus;
    return this;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public Timestamp getFaultStatusTime()
  {
    return faultStatusTime;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public IChannel setFaultStatusTime(Timestamp faultStatusTime)
  {
    this.faultStatusTime = faultStatusTime;
    return this;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public List<IParameter> getParameters()
  {
    return parameters;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public String getDriverName()
  {
    return driverName;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public IChannel setDriverName(String driverName)
  {
    this.driverName = driverName;
    return this;
  }

  /**
   * Linear search by name returning the first match's value, or null when absent; a null key
   * throws NullPointerException from key.equals.
   */
  @Override
  public Object getParameter(String key)
  {
    for (IParameter p : parameters)
      if (key.equals(p.getName()))
        return p.get();
    return null;
  }

  /**
   * {@inheritDoc }
   */
  @SuppressWarnings(value = "unchecked")
  @Override
  public IChannel setParameter(String key, Object value)
  {
    // A null value removes an existing parameter of that name, but when no parameter matches, a
    // new one holding null is still added below.
    for (IParameter p : parameters)
      if (key.equals(p.getName()))
      {
        if (value == null)
          parameters.remove(p);
        else
          p.set(value);
        return this;
      }
    IParameter p = (IChannelParameter) new ParameterPrototype(key, value);
    // The new parameter takes the current channelID as its parent, so a channel whose id is still
    // -1 gives its new parameters parent -1.
    p.setParentID(channelID);
    parameters.add(p);
    return this;
  }

  @Override
  public Object getKeyIdent()
  {
    // The key ident comes from the channel's receiver, which a prototype does not have.
    return null;
  }

  @Override
  public Object getComparableIdent()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getTimeZone()
  {
    try
    {
      // Any failure while resolving the device, not only a missing device, falls back to the
      // default zone id.
      return GuardFactoryAbstract.getInstance().getDevice(deviceID).getTimeZone();
    }
    catch (Exception ex)
    {
      return Tz.getDefaultID();
    }
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public boolean equals(Object o)  //по типу канала
  {
    // Equality uses the channel type only, so two channels of the same type on different devices
    // are equal, and a hash-based set of ChannelPrototype objects keeps only one per type.
    if (o == null || !(o instanceof IChannel))
      return false;
    return ((IChannel) o).getChannelType() == getChannelType();
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public int hashCode()
  {
    // Hashes only the channel type, consistent with equals.
    int hash = 7;
    hash = 89 * hash + Objects.hashCode(getChannelType());
    return hash;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public long getFaultTimeout()
  {
    return faultTimeout;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public IChannel setFaultTimeout(long faultTimeout)
  {
    this.faultTimeout = faultTimeout;
    return this;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public Protocol getProtocol()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public Object getHardwareIdent()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public IChannel unregister(IDevice dev)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc }
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean isRegistered(IDevice dev)
  {
    return false;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public long getCommandTimeout()
  {
    return commandTimeout;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public IChannel setCommandTimeout(long commandTimeout)
  {
    this.commandTimeout = commandTimeout;
    return this;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public long getFaultLinkTimeout()
  {
    return this.faultLinkTimeout;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public IChannel setFaultLinkTimeout(long faultLinkTimeout)
  {
    this.faultLinkTimeout = faultLinkTimeout;
    return this;
  }

  @Override
  public long getFaultMessagePeriod()
  {
    return this.faultMessagePeriod;
  }

  @Override
  public IChannel setFaultMessagePeriod(long faultMessagePeriod)
  {
    this.faultMessagePeriod = faultMessagePeriod;
    return this;
  }

  @Override
  public Timestamp getLastPacketTime()
  {
    return lastPacketTime;
  }

  @Override
  public IChannel setLastPacketTime(Timestamp lastPacketTime)
  {
    this.lastPacketTime = lastPacketTime;
    return this;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public String toString()
  {
    // getKeyIdent returns null here, so the result is just the type name; a Collection key would
    // be comma-joined, e.g. "TYPE:a,b".
    String s = "";
    Object key = getKeyIdent();
    if (key != null)
    {
      if (key instanceof Collection)
        for (Object k : (Collection) key)
        {
          if (!s.isEmpty())
            s += ",";
          s += k;
        }
      else
        s = key.toString();
    }
    if (!s.isEmpty())
      s = ":" + s;
    return channelType.name() + s;
  }

  @Override
  public Object createInstance(byte[] packet, int offset)
  {
    return new ChannelPrototype(packet, offset);
  }

  @SuppressWarnings("unchecked")
  @Override
  public IReceiver getReceiver() throws ReceiverNotFoundException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public EPPSBuffer pack(TimeZone tz)
  {
    // This form carries settings only, not ids, fault status or times, and its field order must
    // match the reads in apply.
    EPPSBuffer packet = new EPPSBuffer().putWord(channelType.ordinal()).putString(driverName).
            putDWord(faultTimeout).putDWord(commandTimeout).
            putDWord(faultLinkTimeout).putDWord(faultMessagePeriod);
    packet.putWord(parameters.size());
    for (IParameter p : parameters)
      packet.append(((IEPPSObject) p).pack(tz));
    return packet.createMarked();
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet)
  {
    try
    {
      // release in finally runs whether reading completes or stops early, so the mark is always
      // paired with a release.
      packet.mark();
      channelType = ChannelType.values()[packet.getWord()];
      driverName = packet.getString();
      faultTimeout = packet.getDWord();
      commandTimeout = packet.getDWord();
      faultLinkTimeout = packet.getDWord();
      faultMessagePeriod = packet.getDWord();
      int count = packet.getWord();
      // Cleared first so apply replaces the parameter set instead of appending to it.
      parameters.clear();
      for (int i = 0; i < count; i++)
        parameters.add((IParameter) ObjectFactoryAbstract.getInstance().create(remote, IChannelParameter.class, originID,
                                                                               tz, packet));
    }
    catch (OutOfBufferException e)
    {
      // A buffer that ends early still reports true; fields read before the end keep their new
      // values and the parameter list may be only partly filled.
      return true;
    }
    finally
    {
      packet.release();
    }
    return true;
  }

  @Override
  public boolean apply(UUID remote, long originID, TimeZone tz)
  {
    return true;
  }

  @Override
  public EPPSObjectType type()
  {
    return EPPSObjectType.UNDEFINED;
  }

  @Override
  public String ident()
  {
    try
    {
      // Produces "deviceNumber:TYPE", or "" when the device is not found; other exceptions
      // propagate.
      return GuardFactoryAbstract.getInstance().getDevice(deviceID).getNumber() + ":" + channelType.name();
    }
    catch (DeviceNotFoundException ex)
    {
      return "";
    }
  }

  @Override
  public long getWatcherId()
  {
    try
    {
      // Watcher id comes from the owning device, -1 when that device is not found.
      return GuardFactoryAbstract.getInstance().getDevice(deviceID).getWatcherId();
    }
    catch (DeviceNotFoundException ex)
    {
      return -1;
    }
  }

  @Override
  public IChannel setWatcherId(long id)
  {
    // Ignores the id because getWatcherId always derives it from the device.
    return this;
  }

  @Override
  public IChannel actualize(IChannel c)
  {
    // Copies every field except channelID; the parameter list receives the same parameter objects
    // as c's list rather than copies.
    deviceID = c.getDeviceID();
    channelType = c.getChannelType();
    faultStatus = c.getFaultStatus();
    faultStatusTime = c.getFaultStatusTime();
    lastPacketTime = c.getLastPacketTime();
    driverName = c.getDriverName();
    faultTimeout = c.getFaultTimeout();
    faultLinkTimeout = c.getFaultLinkTimeout();
    faultMessagePeriod = c.getFaultMessagePeriod();
    commandTimeout = c.getCommandTimeout();
    parameters.clear();
    parameters.addAll(c.getParameters());
    return this;
  }

  /**
     * {@inheritDoc }
     */
  @Override
  public IChannel updateLastPacketTime(Timestamp time) throws Exception
  {
    setLastPacketTime(time);
    return this;
  }

  /**
   * Сравнивает два канала и выводит список полей, в которых произошли изменения
   * @param channel объект канала с которым производится сравнение
   * @return список полей, в которых произошли изменения
   */
  public List<String> whatWasFckingChanged(IChannel channel) {
    // Compares device, channel type, the three fault timings and parameters; driver name, command
    // timeout, fault status and times are not compared.
    List<String> changes = new ArrayList<>();
    if (this.getDeviceID() != channel.getDeviceID()) {
        changes.add("Прибор");
    }
    if (!this.getChannelType().equals(channel.getChannelType())) {
        changes.add("Тип канала");
    }
    if (this.getFaultTimeout() != channel.getFaultTimeout()) {
        changes.add("Время до вывода сообщения о неисправности канала связи");
    }
    if (this.getFaultLinkTimeout() != channel.getFaultLinkTimeout()) {
        changes.add("Время до вывода сообщения о потере связи с устройством");
    }
    if (this.getFaultMessagePeriod()!= channel.getFaultMessagePeriod()) {
        changes.add("Период оповещения о потере связи с устройством");
    }
    // Parameter values are compared only when both lists have the same size; otherwise one count
    // entry replaces all per-parameter detail.
    if (this.getParameters().size() != channel.getParameters().size()) {
        changes.add("Количество параметров канала");
    }
    else {
        List<String> paramsChanges = new ArrayList<>();
        // Each parameter of this channel is matched by name in the other; e.g. this {a=1,b=2}
        // against {a=1,c=2} yields one entry "[Добавлен параметр b]", and a getValue() of null
        // throws NullPointerException.
        for (IParameter param : this.getParameters()) {
            boolean isFound = false;
            for (IParameter oldParam : channel.getParameters()) {
                if (param.getName().equals(oldParam.getName())) {
                    if (!param.getValue().equals(oldParam.getValue())) {
                        paramsChanges.add("Параметр " + param.getName());                        
                    }
                    isFound = true;
                }
            }
            if(!isFound) {
                paramsChanges.add("Добавлен параметр " + param.getName());
            }
        }
        if (!paramsChanges.isEmpty()) {
            // All parameter differences become one entry, the list's toString form such as
            // "[Параметр x, Параметр y]".
            changes.add(paramsChanges.toString());
        }
    }
    return changes;
  }

    
  /**
   * Сравнивает два множества каналов и выводит список полей, в которых произошли изменения
   * @param channels1 одно множество каналов для сравнения
   * @param ichannels2 другое множество каналов для сравнения
   * @return список полей, в которых произошли изменения
   */ 
  public static List<String> whatWasFckingChanged(Set<IChannel> channels1, Set<IChannel> ichannels2) {
    // Only channels1 is scanned: channels are matched by id, and when the set sizes differ a
    // single count entry is returned with no per-channel detail.
    List<String> changes = new ArrayList<>();
    if(channels1.size() != ichannels2.size()) {
        changes.add("Количество каналов связи");
    }
    else {
        for (IChannel channel1 : channels1) {
            boolean isFound = false;
            for (IChannel channel2 : ichannels2) {
                if (channel1.getId() == channel2.getId()) {
                    isFound = true;
                    // Every channel in channels1 must be a ChannelPrototype, otherwise this cast
                    // throws ClassCastException.
                    List<String> channelDifference = ((ChannelPrototype)channel1).whatWasFckingChanged(channel2);
                    if (!channelDifference.isEmpty()) {
                        changes.add("Параметры канала " + channel1.getDriverName() + ": " + channelDifference.toString());
                    }
                    // Stops at the first channel with the same id, so a later channel sharing that
                    // id is never compared.
                    break;
                }
            }
            if (!isFound) {
                // Reports a channel of channels1 that has no id match in ichannels2, by its driver
                // name.
                changes.add("Канал " + channel1.getDriverName());
            }
            
        }
    }
    return changes;
  }
}
