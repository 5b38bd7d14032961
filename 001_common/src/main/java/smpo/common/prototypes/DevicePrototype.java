/*
 * Holds the server-side model of one device: its identity, a 64-bit status bitmask, the alarm,
 * fault, guard and link states with the times they changed, and the child sensors, sections,
 * phones, channels and extenders. Two binary encodings are kept in step. The size-prefixed Toolbox
 * format is read by the byte-array constructor and written by createPacket. The EPPSBuffer format
 * is written by pack and read by apply, which merges children by key instead of replacing them.
 * calcCondition folds the sections, the status bits and the watcher parameters into the device's
 * own three statuses. Several getters, such as isEngineerMode, isForeign and isReplacement, also
 * rewrite their status bits, so calling them changes what later packets carry.
 */
package smpo.common.prototypes;

import com.google.gson.JsonObject;

import config_parser.ValueDescription;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.BroadcastType;
import smpo.common.enums.ChannelType;
import smpo.common.enums.ChargeLevel;
import smpo.common.enums.DeviceState;
import smpo.common.enums.Event;
import smpo.common.enums.ExtenderType;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.LightStatus;
import smpo.common.enums.LinkStatus;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ExtenderNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IActivity;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.ICondition;
import smpo.common.interfaces.IConditionSource;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IDevicePhone;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.INested;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.Activity;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.primitives.Condition;
import smpo.common.primitives.DutyModData;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

/**
 * The three interfaces share one set of fields, so a field that must survive both round trips
 * needs a slot in the parsing constructor and createPacket, and another in pack and apply, each at
 * the same position on both sides.
 */
public class DevicePrototype implements IPackable, IDevice, IEPPSObject
{
  /**
   * Each constant is one bit of the long status field, and each getter/setter pair below tests,
   * sets or clears only its own bit. On the Toolbox wire the field is split into three parts: bits
   * 0-15 in the first status word, bits 16-31 in a later word, and bits 32-63 in a dword near the
   * end of the packet.
   */
  protected static final long STATUS_BOX_OPENED = 0x00000001L;
  protected static final long STATUS_LEARN_MODE = 0x00000002L;
  protected static final long STATUS_RESERVED_POWER = 0x00000004L;
  protected static final long STATUS_ONLINE = 0x00000008L;
  protected static final long STATUS_CHAN_FAULT = 0x00000010L;
  protected static final long STATUS_RESERVED_POWER_ALARM = 0x00000020L;
  protected static final long STATUS_ENGINEER_MODE = 0x00000040L;
  protected static final long STATUS_EXT_ALARM = 0x00000080L;
  protected static final long STATUS_BLOCKED_BY_LICENSE = 0x00000100L;
  protected static final long STATUS_BURN_FLOW = 0x00000200L;
  protected static final long STATUS_BURN_ERROR = 0x00000400L;
  protected static final long STATUS_BURN_READY = 0x00000800L;
  protected static final long STATUS_TEMPORARY = 0x00001000L;
  protected static final long STATUS_REPLACEMENT = 0x00002000L;
  protected static final long STATUS_BLOCKED = 0x00004000L;
  protected static final long STATUS_DELETED = 0x00008000L;
  protected static final long STATUS_HOT = 0x00010000L; // Перегрев
  protected static final long STATUS_COLD = 0x00020000L; // Разморозка
  protected static final long STATUS_FAULT = 0x00040000L; // Внутренняя неисправность
  protected static final long STATUS_CONFIGURING = 0x00080000L;
  protected static final long STATUS_SUSPENDED = 0x00100000L;
  protected static final long STATUS_EPPS_DEVICE = 0x00200000L;
  protected static final long STATUS_IGNORE_CHAN_FAULT = 0x00400000L;
  protected static final long STATUS_CHECK_DONE = 0x00800000L;
  protected static final long STATUS_AKB = 0x01000000L;
  protected static final long STATUS_FOREIGN = 0x02000000L;
  protected static final long STATUS_DROP_CONFIG = 0x04000000L;
  protected static final long STATUS_NEST_FAULT = 0x08000000L;
  protected static final long STATUS_KEY_NOCHANGE = 0x10000000L;
  protected static final long STATUS_SAFE_ARM = 0x20000000L;
  protected static final long STATUS_ENGINEER_IGNORE = 0x40000000L;
  protected static final long STATUS_TAMPER_IGNORED = 0x80000000L;
  /**
   * The flags from here upward lie above bit 31. They reach the wire only through the high-dword
   * slot, so a Toolbox packet that ends before that slot leaves them clear in the parsing
   * constructor.
   */
  protected static final long STATUS_LOCK_MAIN_CHANNEL = 0x100000000L;
  protected static final long STATUS_RESERVED_SIM = 0x200000000L;
  protected static final long STATUS_RESERVED_CHANNEL = 0x400000000L;
  protected static final long STATUS_MOBILE_DEVICE = 0x800000000L;
  protected static final long STATUS_FAULT_POWER = 0x1000000000L; // Ошибка при включении Питания 

  /**
   * -1 marks a device without an ID: getNumber and toString test for it, and the parsing
   * constructor maps an all-ones dword back to -1.
   */
  protected long deviceID = -1;
  protected String number = "";
  protected String typeID = "";
  protected long parentID = -1;
  /**
   * The parsing constructor turns a slot word of 0xFFFF into -1.
   */
  protected int parentSlot = 1;
  /**
   * Holds the STATUS_* bits above. setStatus replaces all 64 bits at once, while the flag setters
   * change one bit each.
   */
  protected long status = 0;
  protected long options = 0;
  protected String description = "";
  protected String remark = "";
  protected AlarmStatus alarmStatus = AlarmStatus.Unknown;
  protected FaultStatus faultStatus = FaultStatus.Unknown;
  protected GuardStatus guardStatus = GuardStatus.Unknown;
  protected LinkStatus linkStatus = LinkStatus.Unknown;
  protected LinkStatus mainLinkStatus = LinkStatus.Unknown;
  protected LightStatus lightStatus = LightStatus.Unknown;
  protected ChargeLevel chargeLevel = ChargeLevel.Unknown;
  protected Timestamp alarmStatusTime = null;
  protected Timestamp faultStatusTime = null;
  protected Timestamp guardStatusTime = null;
  protected Timestamp created = AtomTime.currentTime();
  protected Timestamp lastPacketTime = AtomTime.currentTime();
  protected Timestamp lastAlarmTime = AtomTime.currentTime();
  protected long watcherID = -1;
  protected String version = "";
  protected String burnVCKey = "";
  protected String imei = "";
  // только для импорта jupite7
  protected String jupiter7ImportNeedThisTrash = "";
  
  /**
   * Packed as a dword; the parsing constructor turns an all-ones value into -1.
   */
  protected long checkOnlineTimeout = 600000;
  /**
   * These timestamps start at the epoch rather than null because createPacket calls getTime on
   * them without a null check.
   */
  protected Timestamp checkOnlineTime = new Timestamp(0);
  protected Timestamp chanFaultTime = AtomTime.currentTime();
  protected Timestamp blockedStart = new Timestamp(0);
  protected long blockedTime = 0;
  protected Timestamp suspendStart = new Timestamp(0);
  protected long suspendTime = 0;
  /**
   * Copy-on-write lists let the loops in this class iterate a snapshot while other threads add or
   * remove children. getSensors and getSections still sort these lists in place.
   */
  protected List<ISensor> sensors = new CopyOnWriteArrayList<>();
  protected List<ISection> sections = new CopyOnWriteArrayList<>();
  protected List<IPhone> phones = new CopyOnWriteArrayList<>();
  protected List<IExtender> extenders = new CopyOnWriteArrayList<>();
  /**
   * A plain HashSet has no defined iteration order, so when two channels share a type or driver
   * name, which one a lookup returns is not fixed. removeChannel stops right after removing so
   * that it does not keep iterating the set it changed.
   */
  protected Set<IChannel> channels = new HashSet<>();
  protected String password = "";
  protected String barCode = "";
  /**
   * Transient fields are left out of Java serialization. The command queue is also absent from
   * both packet formats, so queued commands stay with this instance.
   */
  protected transient Queue<CommandDescriptor> commandQueue = new ConcurrentLinkedQueue<>();
  /**
   * Bytes the parsing constructor consumed, including the size header. It stays 0 for any other
   * construction.
   */
  protected transient int packedSize = 0;

  protected Timestamp updated = null;
  protected UUID nest = null;
  protected UUID host = null;
  protected UUID uuid = null;
  
  /**
   * Maps "address:port" to the time of the last connection. addConnection keeps at most three
   * entries.
   */
  protected Map<String, Timestamp> connections = new ConcurrentHashMap<>();
  
  /**
   * These configuring flags are in neither packet format, so they keep their local values across
   * createPacket, pack and apply.
   */
  protected boolean configuringEnable = true;
  protected boolean configuringBlocked = false;
  protected boolean configuringStarted = false;
  protected boolean configuringComplete = false;
  
  protected transient Map<String, String> OK = new ConcurrentHashMap<>();
  public Map<String, String> getOK()
  {
    return OK;
  }

  /**
   * -1 means no count has been set yet. The loaded flag is tracked separately from the count.
   */
  protected transient int eventsAmount = -1;
  protected transient boolean eventsLoaded = false;
  protected transient Map<Long, JsonObject> events = new ConcurrentHashMap<>();

  protected transient int logsAmount = -1;
  protected transient boolean logsLoaded = false;
  protected transient List<String> logs = new CopyOnWriteArrayList<>();

  public Map<Long, JsonObject> getEvents()
  {
    return events;
  }

  public List<String> getLogs()
  {
    return logs;
  }
  
  public int getLogsAmount()
  {
    return logsAmount;
  }

  public void setLogsAmount(int countLogs)
  {
    logsAmount = countLogs;
  }
 
  public int getEventsAmount()
  {
    return eventsAmount;
  }

  public void setEventsAmount(int countEvents)
  {
    eventsAmount = countEvents;
  }

  public boolean isLogsLoaded()
  {
    return logsLoaded;
  }

  public void setLogsLoaded(boolean logsLoaded)
  {
    this.logsLoaded = logsLoaded;
  }

  public boolean isEventsLoaded()
  {
    return eventsLoaded;
  }

  public void setEventsLoaded(boolean eventsLoaded)
  {
    this.eventsLoaded = eventsLoaded;
  }

  protected transient int keysMaxAmount = -1;
  protected transient int keysCurrentAmount = 0;
  protected transient boolean keyBCPresent = false;
  protected transient boolean semicolonSupported = false;
  /**
   * Although transient, dutyModData is still written at the end of both createPacket and pack, and
   * it is read back by both decoders.
   */
  protected transient DutyModData dutyModData = new DutyModData();
  
  public int getKeysMaxAmount()
  {
    return keysMaxAmount;
  }

  public void setKeysMaxAmount(int keysAmount)
  {
    this.keysMaxAmount = keysAmount;
  }

  public boolean isKeyBCPresent()
  {
    return keyBCPresent;
  }

  public void setKeyBCPresent(boolean keyBCPresent)
  {
    this.keyBCPresent = keyBCPresent;
  }

  public int getKeysCurrentAmount()
  {
    return keysCurrentAmount;
  }

  public void incrementKeysCurrentAmountByOne()
  {
    // clearKeysCurrentAmount is the only way to bring this counter back to zero.
    this.keysCurrentAmount = keysCurrentAmount + 1;
  }

  public void clearKeysCurrentAmount()
  {
    this.keysCurrentAmount = 0;
  }
  
  /**
   * updateConfig merges into this map with putAll, so keys are overwritten but never removed here.
   */
  protected transient Map<String, ValueDescription> config = new ConcurrentHashMap<>();
  
  protected transient Map<String, ValueDescription> configForConfigurator = new ConcurrentHashMap<>();
  public Map<String, ValueDescription> getConfigForConfigurator() {
    return configForConfigurator;
  }

  /**
   * Leaves every field at its declared default, with packedSize 0.
   */
  public DevicePrototype()
  {
  }

  public DevicePrototype(byte[] packet, int index)
  {
    this(packet, index, null);
  }

  /**
   * Parses one size-prefixed record starting at index. The first word is the record size,
   * including the header itself, and every optional field after the fixed part is read only while
   * packedSize is still below that size.
   */
  public DevicePrototype(byte[] packet, int index, TimeZone tz)
  {
    int sz = Toolbox.unpackWord(packet, index);
    packedSize = 2;
    // 0xFFFF is an escape for large records: the real size follows as a dword and the header grows
    // to 6 bytes. For example, FF FF then 70006 gives sz 70006 with packedSize 6.
    if (sz == 0xFFFF)
    {
      sz = (int) Toolbox.unpackDWord(packet, index + packedSize);
      packedSize += 4;
    }
    // If the size covers only the header, nothing else is read and every field keeps its default.
    if (sz > packedSize)
    {
      deviceID = Toolbox.unpackDWord(packet, index + packedSize);
      packedSize += 4;
      // An all-ones dword encodes -1 here and for parentID, watcherID and checkOnlineTimeout.
      if (deviceID == 4294967295L)
      {
        deviceID = -1;
      }
      number = Toolbox.unpackString(packet, index + packedSize);
      packedSize += Toolbox.packedStringSize(packet, index + packedSize);
      typeID = Toolbox.unpackString(packet, index + packedSize);
      packedSize += Toolbox.packedStringSize(packet, index + packedSize);
      // The object-ID slot is consumed only to keep later offsets aligned; createPacket writes -1
      // into it.
      long objectID = Toolbox.unpackDWord(packet, index + packedSize);
      packedSize += 4;
      if (objectID == 4294967295L)
      {
        objectID = -1;
      }
      parentID = Toolbox.unpackDWord(packet, index + packedSize);
      packedSize += 4;
      if (parentID == 4294967295L)
      {
        parentID = -1;
      }
      parentSlot = Toolbox.unpackWord(packet, index + packedSize);
      packedSize += 2;
      if (parentSlot == 0xFFFF)
      {
        parentSlot = -1;
      }
      // This sets only bits 0-15; bits 16-31 and 32-63 are ORed in further down if the packet is
      // long enough.
      status = Toolbox.unpackWord(packet, index + packedSize);
      packedSize += 2;
      description = Toolbox.unpackString(packet, index + packedSize);
      packedSize += Toolbox.packedStringSize(packet, index + packedSize);
      remark = Toolbox.unpackString(packet, index + packedSize);
      packedSize += Toolbox.packedStringSize(packet, index + packedSize);
      int count = Toolbox.unpackWord(packet, index + packedSize);
      packedSize += 2;
      // Each child parses itself from the current offset and reports how many bytes it used, which
      // moves the cursor past it.
      for (int i = 0; i < count; i++)
      {
        SensorPrototype t = new SensorPrototype(packet, index + packedSize, tz);
        packedSize += t.getPackedSize();
        sensors.add(t);
      }
      count = Toolbox.unpackWord(packet, index + packedSize);
      packedSize += 2;
      for (int i = 0; i < count; i++)
      {
        SectionPrototype d = new SectionPrototype(packet, index + packedSize, tz);
        packedSize += d.getPackedSize();
        sections.add(d);
      }
      // This list of dwords is stepped over without being kept; createPacket always writes a count
      // of 0 here.
      count = Toolbox.unpackWord(packet, index + packedSize);
      packedSize += 2;
      for (int i = 0; i < count; i++)
      {
        Toolbox.unpackDWord(packet, index + packedSize);
        packedSize += 4;
      }
      // enumByOrdinal maps an out-of-range ordinal to the fallback, so an unknown code yields
      // Unknown instead of an ArrayIndexOutOfBoundsException.
      alarmStatus = enumByOrdinal(AlarmStatus.values(), Toolbox.unpackWord(packet, index + packedSize), AlarmStatus.Unknown);
      packedSize += 2;
      faultStatus = enumByOrdinal(FaultStatus.values(), Toolbox.unpackWord(packet, index + packedSize), FaultStatus.Unknown);
      packedSize += 2;
      guardStatus = enumByOrdinal(GuardStatus.values(), Toolbox.unpackWord(packet, index + packedSize), GuardStatus.Unknown);
      packedSize += 2;
      // The device state, begin time and end time are read into locals only. createPacket writes
      // RUN and zero times into these slots.
      DeviceState deviceState = enumByOrdinal(DeviceState.values(), Toolbox.unpackWord(packet, index + packedSize), DeviceState.RUN);
      packedSize += 2;
      // Times travel as whole seconds and are multiplied by 1000 into milliseconds. With a time
      // zone the value is taken as local time and converted to UTC via AtomTime.toUTC.
      Timestamp beginTime = new Timestamp(1000L * Toolbox.unpackDWord(packet, index + packedSize));
      if (tz != null)
      {
        beginTime = AtomTime.toUTC(tz, beginTime);
      }
      packedSize += 4;
      alarmStatusTime = new Timestamp(1000L * Toolbox.unpackDWord(packet, index + packedSize));
      packedSize += 4;
      // Zero seconds means no time was recorded, which is kept as null. createPacket writes null
      // back as 0, so the pair round-trips.
      if (alarmStatusTime.getTime() == 0)
      {
        alarmStatusTime = null;
      }
      else if (tz != null)
      {
        alarmStatusTime = AtomTime.toUTC(tz, alarmStatusTime);
      }
      faultStatusTime = new Timestamp(1000L * Toolbox.unpackDWord(packet, index + packedSize));
      packedSize += 4;
      if (faultStatusTime.getTime() == 0)
      {
        faultStatusTime = null;
      }
      else if (tz != null)
      {
        faultStatusTime = AtomTime.toUTC(tz, faultStatusTime);
      }
      guardStatusTime = new Timestamp(1000L * Toolbox.unpackDWord(packet, index + packedSize));
      packedSize += 4;
      if (guardStatusTime.getTime() == 0)
      {
        guardStatusTime = null;
      }
      else if (tz != null)
      {
        guardStatusTime = AtomTime.toUTC(tz, guardStatusTime);
      }
      Timestamp endTime = new Timestamp(1000L * Toolbox.unpackDWord(packet, index + packedSize));
      packedSize += 4;
      if (endTime.getTime() == 0)
      {
        endTime = null;
      }
      else if (tz != null)
      {
        endTime = AtomTime.toUTC(tz, endTime);
      }

      // From here on every field is optional: a shorter record stops at its size and the rest keep
      // their defaults. The time zone string is skipped because getTimeZone derives the zone from
      // the watcher.
      if (packedSize < sz) // time zone
      {
        Toolbox.unpackString(packet, index + packedSize);
        packedSize += Toolbox.packedStringSize(packet, index + packedSize);
      }

      if (packedSize < sz)
      {
        watcherID = Toolbox.unpackDWord(packet, index + packedSize);
        packedSize += 4;
        if (watcherID == 4294967295L)
        {
          watcherID = -1;
        }
      }
      if (packedSize < sz)
      {
        version = Toolbox.unpackString(packet, index + packedSize);
        packedSize += Toolbox.packedStringSize(packet, index + packedSize);
      }
      // The check time and its timeout are read as one block, so a record carries both or neither.
      if (packedSize < sz)
      {
        checkOnlineTime = new Timestamp(1000L * Toolbox.unpackDWord(packet, index + packedSize));
        if (tz != null)
        {
          checkOnlineTime = AtomTime.toUTC(tz, checkOnlineTime);
        }
        packedSize += 4;
        checkOnlineTimeout = Toolbox.unpackDWord(packet, index + packedSize);
        packedSize += 4;
        if (checkOnlineTimeout == 4294967295L)
        {
          checkOnlineTimeout = -1;
        }
      }
      // Phones and channels share one guard, so once the phone list is present the channel count
      // must follow it.
      if (packedSize < sz)
      {
        count = Toolbox.unpackWord(packet, index + packedSize);
        packedSize += 2;
        for (int i = 0; i < count; i++)
        {
          PhonePrototype d = new PhonePrototype(packet, index + packedSize, tz);
          packedSize += d.getPackedSize();
          phones.add(d);
        }
        count = Toolbox.unpackWord(packet, index + packedSize);
        packedSize += 2;
        for (int i = 0; i < count; i++)
        {
          ChannelPrototype p = new ChannelPrototype(packet, index + packedSize, tz);
          packedSize += p.getPackedSize();
          channels.add(p);
        }
      }
      if (packedSize < sz)
      {
        chanFaultTime = new Timestamp(1000L * Toolbox.unpackDWord(packet, index + packedSize));
        if (tz != null)
        {
          chanFaultTime = AtomTime.toUTC(tz, chanFaultTime);
        }
        packedSize += 4;
      }
      if (packedSize < sz)
      {
        linkStatus = enumByOrdinal(LinkStatus.values(), Toolbox.unpackWord(packet, index + packedSize), LinkStatus.Unknown);
        packedSize += 2;
      }
      if (packedSize < sz)
      {
        // The second status word fills bits 16-31. For example, a word 0x0001 ORs in 0x10000,
        // which is STATUS_HOT.
        status |= ((long) Toolbox.unpackWord(packet, index + packedSize) << 16);
        packedSize += 2;
      }
      if (sz > packedSize)
      {
        // updated is stored as an 8-byte millisecond count, unlike the second-based dwords. A zero
        // gives the epoch timestamp here, not null.
        updated = new Timestamp(Toolbox.unpackLong(packet, index + packedSize));
        if (tz != null)
        {
          updated = AtomTime.toUTC(tz, updated);
        }
        packedSize += 8;
        String str = Toolbox.unpackString(packet, index + packedSize);
        packedSize += Toolbox.packedStringSize(packet, index + packedSize);
        // A blank nest string leaves nest null. Any other text goes to UUID.fromString, which
        // throws IllegalArgumentException on malformed input and so aborts the constructor.
        if (!str.trim().isEmpty())
        {
          nest = UUID.fromString(str);
        }
      }
      if (sz > packedSize)
      {
        count = Toolbox.unpackWord(packet, index + packedSize);
        packedSize += 2;
        for (int i = 0; i < count; i++)
        {
          ExtenderPrototype p = new ExtenderPrototype(packet, index + packedSize, tz);
          packedSize += p.getPackedSize();
          extenders.add(p);
        }
      }
      if (packedSize < sz)
      {
        blockedStart = new Timestamp(1000L * Toolbox.unpackDWord(packet, index + packedSize));
        if (tz != null)
        {
          blockedStart = AtomTime.toUTC(tz, blockedStart);
        }
        packedSize += 4;
        blockedTime = Toolbox.unpackDWord(packet, index + packedSize);
        packedSize += 4;
      }
      if (packedSize < sz)
      {
        lightStatus = enumByOrdinal(LightStatus.values(), Toolbox.unpackWord(packet, index + packedSize), LightStatus.Unknown);
        packedSize += 2;
      }
      if (packedSize < sz)
      {
        suspendStart = new Timestamp(1000L * Toolbox.unpackDWord(packet, index + packedSize));
        if (tz != null)
        {
          suspendStart = AtomTime.toUTC(tz, suspendStart);
        }
        packedSize += 4;
        suspendTime = Toolbox.unpackDWord(packet, index + packedSize);
        packedSize += 4;
      }
      if (packedSize < sz)
      {
        imei = Toolbox.unpackString(packet, index + packedSize);
        packedSize += Toolbox.packedStringSize(packet, index + packedSize);
      }
      if (packedSize < sz)
      {
        password = Toolbox.unpackString(packet, index + packedSize);
        packedSize += Toolbox.packedStringSize(packet, index + packedSize);
      }
      if (sz > packedSize)
      {
        String str = Toolbox.unpackString(packet, index + packedSize);
        packedSize += Toolbox.packedStringSize(packet, index + packedSize);
        if (!str.trim().isEmpty())
        {
          host = UUID.fromString(str);
        }
      }
      if (sz > packedSize)
      {
        String str = Toolbox.unpackString(packet, index + packedSize);
        packedSize += Toolbox.packedStringSize(packet, index + packedSize);
        if (!str.trim().isEmpty())
        {
          uuid = UUID.fromString(str);
        }
      }
      if (packedSize < sz)
      {
        lastPacketTime = new Timestamp(1000L * Toolbox.unpackDWord(packet, index + packedSize));
        if (tz != null)
        {
          lastPacketTime = AtomTime.toUTC(tz, lastPacketTime);
        }
        packedSize += 4;
        lastAlarmTime = new Timestamp(1000L * Toolbox.unpackDWord(packet, index + packedSize));
        if (tz != null)
        {
          lastAlarmTime = AtomTime.toUTC(tz, lastAlarmTime);
        }
        packedSize += 4;
      }
      if (packedSize < sz)
      {
        barCode = Toolbox.unpackString(packet, index + packedSize);
        packedSize += Toolbox.packedStringSize(packet, index + packedSize);
      }
      // The map is cleared first, so after parsing it holds exactly the packet's entries; a
      // repeated key keeps the last time read.
      if (packedSize < sz)   // connections
      {
        connections.clear();
        count = Toolbox.unpackWord(packet, index + packedSize);
        packedSize += 2;
        for (int i = 0; i < count; i++)
        {
          String str = Toolbox.unpackString(packet, index + packedSize);
          packedSize += Toolbox.packedStringSize(packet, index + packedSize);
          Timestamp t = new Timestamp(1000L * Toolbox.unpackDWord(packet, index + packedSize));
          if (tz != null)
          {
            t = AtomTime.toUTC(tz, t);
          }
          packedSize += 4;
          connections.put(str, t);
        }
      }
      if (packedSize < sz) {
        created = new Timestamp(Toolbox.unpackDWord(packet, index + packedSize) * 1000L);
        if (tz != null) {
          created = AtomTime.toUTC(tz, created);
        }
        packedSize += 4;
      }

      if (packedSize < sz) {
        // The last link status is consumed to stay aligned; createPacket always writes Unknown
        // here.
        LinkStatus lastLinkStatus = enumByOrdinal(LinkStatus.values(), Toolbox.unpackWord(packet, index + packedSize), LinkStatus.Unknown);
        packedSize += 2;
      }

      if (packedSize < sz) {
        // The high dword is masked before the shift so that only its 32 bits land in bits 32-63.
        // For example, status 0x100000008 travels as low word 0x0008, middle word 0 and high dword
        // 1, and ORing these back gives the same value.
        status |= ((Toolbox.unpackDWord(packet, index + packedSize) & 0xFFFFFFFFL) << 32);
        packedSize += 4;
      }
      if (packedSize < sz) {
        mainLinkStatus = enumByOrdinal(LinkStatus.values(), Toolbox.unpackWord(packet, index + packedSize), LinkStatus.Unknown);
        packedSize += 2;
      }
      // A DutyModData that fails to parse is dropped and the default instance stays. packedSize is
      // then not advanced for it, which the final reset to sz covers.
      if (packedSize < sz) {
        try {
          DutyModData p = new DutyModData(packet, index + packedSize, tz);
          packedSize += p.getPackedSize();
          dutyModData = p;
        } catch (Exception e) {
        }
      }
    }
    // Callers advance by getPackedSize, so it is forced to the declared size. Trailing fields this
    // parser does not know are skipped that way; for example, sz 120 with 110 bytes parsed still
    // reports 120.
    if (packedSize != sz) {
      packedSize = sz;
    }
  }

  /**
   * Returns values[ordinal] when the ordinal is a valid index, otherwise the fallback. For
   * example, ordinal 0xFFFF for a five-value enum gives the fallback.
   */
  private static <E extends Enum<E>> E enumByOrdinal(E[] values, int ordinal, E fallback)
  {
    return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : fallback;
  }

  @Override
  public byte[] createPacket()
  {
    // Without a time zone, every time is packed as stored, with no local conversion.
    return createPacket(null);
  }

  @Override
  public byte[] createPacket(TimeZone tz)
  {
    // Packing fills in a missing nest from the factory and defaults host to nest, and both values
    // stay on the object afterwards.
    if (nest == null && GuardFactoryAbstract.getInstance() != null) {
      nest = GuardFactoryAbstract.getInstance().getNest();
    }
    if (host == null) {
      host = nest;
    }
    // The field order from here to the end must match the parsing constructor read for read,
    // because the parser has no field tags.
    byte[] packet = Toolbox.packDWord(deviceID);
    packet = Toolbox.append(packet, Toolbox.packString(number));
    packet = Toolbox.append(packet, Toolbox.packString(typeID));
    packet = Toolbox.append(packet, Toolbox.packDWord(-1));
    packet = Toolbox.append(packet, Toolbox.packDWord(parentID));
    packet = Toolbox.append(packet, Toolbox.packWord(parentSlot));
    packet = Toolbox.append(packet, Toolbox.packWord((int) (status & 0xFFFFL)));
    packet = Toolbox.append(packet, Toolbox.packString(description));
    packet = Toolbox.append(packet, Toolbox.packString(remark));
    packet = Toolbox.append(packet, Toolbox.packWord(sensors.size()));
    for (ISensor t : sensors) {
      packet = Toolbox.append(packet, tz != null ? ((IPackable) t).createPacket(tz) : ((IPackable) t).createPacket());
    }
    packet = Toolbox.append(packet, Toolbox.packWord(sections.size()));
    for (ISection t : sections) {
      packet = Toolbox.append(packet, tz != null ? ((IPackable) t).createPacket(tz) : ((IPackable) t).createPacket());
    }
    // Placeholders that keep offsets aligned with the parser: an empty dword list, the RUN state
    // and a zero begin time.
    packet = Toolbox.append(packet, Toolbox.packWord(0));
    packet = Toolbox.append(packet, Toolbox.packWord(alarmStatus.ordinal()));
    packet = Toolbox.append(packet, Toolbox.packWord(faultStatus.ordinal()));
    packet = Toolbox.append(packet, Toolbox.packWord(guardStatus.ordinal()));
    packet = Toolbox.append(packet, Toolbox.packWord(DeviceState.RUN.ordinal()));
    packet = Toolbox.append(packet, Toolbox.packDWord(0));
    packet = Toolbox.append(packet, Toolbox.packDWord(alarmStatusTime == null ? 0 : (tz != null ? AtomTime.toLocal(tz, alarmStatusTime) : alarmStatusTime).getTime() / 1000L));
    packet = Toolbox.append(packet, Toolbox.packDWord(faultStatusTime == null ? 0 : (tz != null ? AtomTime.toLocal(tz, faultStatusTime) : faultStatusTime).getTime() / 1000L));
    packet = Toolbox.append(packet, Toolbox.packDWord(guardStatusTime == null ? 0 : (tz != null ? AtomTime.toLocal(tz, guardStatusTime) : guardStatusTime).getTime() / 1000L));
    packet = Toolbox.append(packet, Toolbox.packDWord(0));
    // The zone name is written from getTimeZone, but the parser reads and discards it.
    packet = Toolbox.append(packet, Toolbox.packString(getTimeZone()));
    packet = Toolbox.append(packet, Toolbox.packDWord(watcherID));
    packet = Toolbox.append(packet, Toolbox.packString(version));
    packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, checkOnlineTime) : checkOnlineTime).getTime() / 1000L));
    packet = Toolbox.append(packet, Toolbox.packDWord(checkOnlineTimeout));
    packet = Toolbox.append(packet, Toolbox.packWord(phones.size()));
    for (IPhone t : phones) {
      packet = Toolbox.append(packet, tz != null ? ((IPackable) t).createPacket(tz) : ((IPackable) t).createPacket());
    }
    packet = Toolbox.append(packet, Toolbox.packWord(channels.size()));
    for (IChannel t : channels) {
      packet = Toolbox.append(packet, tz != null ? ((IPackable) t).createPacket(tz) : ((IPackable) t).createPacket());
    }
    packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, chanFaultTime) : chanFaultTime).getTime() / 1000L));
    packet = Toolbox.append(packet, Toolbox.packWord(linkStatus.ordinal()));
    packet = Toolbox.append(packet, Toolbox.packWord((int) ((status >> 16) & 0xFFFFL)));
    // updated goes out as a raw millisecond long, with 0 standing for null.
    packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
    packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
    packet = Toolbox.append(packet, Toolbox.packWord(extenders.size()));
    for (IExtender e : extenders) {
      packet = Toolbox.append(packet, ((IPackable) e).createPacket(tz));
    }
    packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, blockedStart) : blockedStart).getTime() / 1000L));
    packet = Toolbox.append(packet, Toolbox.packDWord(blockedTime));
    packet = Toolbox.append(packet, Toolbox.packWord(lightStatus.ordinal()));
    packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, suspendStart) : suspendStart).getTime() / 1000L));
    packet = Toolbox.append(packet, Toolbox.packDWord(suspendTime));
    packet = Toolbox.append(packet, Toolbox.packString(imei));
    packet = Toolbox.append(packet, Toolbox.packString(password));
    packet = Toolbox.append(packet, Toolbox.packString(host == null ? "" : host.toString()));
    packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));
    packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, lastPacketTime) : lastPacketTime).getTime() / 1000L));
    packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, lastAlarmTime) : lastAlarmTime).getTime() / 1000L));
    packet = Toolbox.append(packet, Toolbox.packString(barCode));
    packet = Toolbox.append(packet, Toolbox.packWord(connections.size())); // datetime for local to tz
    for (Map.Entry<String, Timestamp> e : connections.entrySet())
    {
      packet = Toolbox.append(packet, Toolbox.packString(e.getKey()));
      packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, e.getValue()) : e.getValue()).getTime() / 1000L));
    }

    // The last-link-status slot is always written as Unknown; apply and the parsing constructor
    // read it into a local only.
    LinkStatus lastLinkStatus = LinkStatus.Unknown;
    packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, created) : created).getTime() / 1000L));
    packet = Toolbox.append(packet, Toolbox.packWord(lastLinkStatus.ordinal()));

    packet = Toolbox.append(packet, Toolbox.packDWord((status >> 32) & 0xFFFFFFFFL));
    packet = Toolbox.append(packet, Toolbox.packWord(mainLinkStatus.ordinal()));
    packet = Toolbox.append(packet, tz != null ? dutyModData.createPacket(tz) : dutyModData.createPacket());

    // The header counts itself. A 100-byte body gets the word 102. A body of 65533 bytes or more
    // gets 0xFFFF followed by a dword of body length plus 6, so 70000 bytes gives 70006.
    if (packet.length + 2 >= 0xFFFF) {
      return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
    } else {
      return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
    }
  }

  @Override
  public int getPackedSize()
  {
    return packedSize;
  }

  @Override
  public long getId()
  {
    return deviceID;
  }

  @Override
  public IDevice setId(long deviceID)
  {
    this.deviceID = deviceID;
    return this;
  }

  @Override
  public String getNumber()
  {
    // Falls back to the ID when no number is set. deviceID 42 with an empty number gives "42", and
    // an unassigned device gives "".
    return number.isEmpty() ? (deviceID == -1 ? "" : deviceID + "") : number;
  }

  @Override
  public IDevice setNumber(String number)
  {
    this.number = number;
    return this;
  }

  @Override
  public String getTypeID()
  {
    return typeID;
  }

  @Override
  public IDevice setTypeID(String typeID)
  {
    this.typeID = typeID;
    return this;
  }

  @Override
  public String getPassword()
  {
    return password;
  }

  @Override
  public void setPassword(String password)
  {
    this.password = password;
  }

  @Override
  public long getParentID()
  {
    return parentID;
  }

  @Override
  public IDevice setParentID(long parentID)
  {
    this.parentID = parentID;
    return this;
  }

  @Override
  public int getParentSlot()
  {
    return parentSlot;
  }

  @Override
  public IDevice setParentSlot(int parentSlot)
  {
    this.parentSlot = parentSlot;
    return this;
  }


  @Override
  public long getConditionID()
  {
    // The first match wins: alarm, then fault, then armed, then partial, else disarmed. A device
    // that is both alarmed and armed therefore reports 2.
    long conditionID = 5L; // disarmed
    if (alarmStatus == AlarmStatus.Alarm)
      conditionID = 2L; // alarm
    else if (faultStatus == FaultStatus.Fault)
      conditionID = 6L; // fault
    else if (guardStatus == GuardStatus.Guard)
      conditionID = 4L; // armed
    else if (guardStatus == GuardStatus.Partial)
      conditionID = 11L; // partially armed

    return conditionID;
  }

  @Override
  public void setConditionID(long conditionID) {
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  @Override
  public IDevice setDescription(String description)
  {
    this.description = description;
    return this;
  }

  @Override
  public String getRemark()
  {
    return remark;
  }

  @Override
  public IDevice setRemark(String remark)
  {
    this.remark = remark;
    return this;
  }

  @Override
  public List<ISensor> getSensors() {
    // Sorts the shared list in place by ascending index on every call and returns the live list,
    // not a copy.
    Collections.sort(sensors, new Comparator<ISensor>() {
      @Override
      public int compare(ISensor sensor1, ISensor sensor2) {
        return sensor1.getIndex() - sensor2.getIndex();
      }
    });
    return sensors;
  }

  @Override
  public List<IExtender> getExtenders() {
    return extenders;
  }

  @Override
  public ISensor getSensorByIndex(int key) throws SensorNotFoundException
  {
    // A linear scan that returns the first sensor with this index and throws
    // SensorNotFoundException when none matches.
    for (ISensor s : sensors)
    {
      if (s.getIndex() == key)
      {
        return s;
      }
    }
    throw new SensorNotFoundException();
  }

  @Override
  public ISensor getSensorByID(long id) throws SensorNotFoundException
  {
    for (ISensor s : sensors)
    {
      if (s.getId() == id)
      {
        return s;
      }
    }
    throw new SensorNotFoundException();
  }

  @Override
  public List<ISection> getSections()
  {
    Collections.sort(sections, new Comparator<ISection>()
    {
      public int compare(ISection t, ISection t1)
      {
        return t.getIndex() - t1.getIndex();
      }
    });
    return sections;
  }

  @Override
  public IDevice setSections(List<ISection> sections)
  {
    // Keeps the caller's list object itself, so later changes through either reference are seen by
    // both.
    this.sections = sections;
    return this;
  }

  @Override
  public ISection getSectionByIndex(int num) throws SectionNotFoundException
  {
    for (ISection s : sections)
    {
      if (s.getIndex() == num)
      {
        return s;
      }
    }
    throw new SectionNotFoundException();
  }

  @Override
  public ISection getSectionByID(long id) throws SectionNotFoundException
  {
    for (ISection s : sections)
    {
      if (s.getId() == id)
      {
        return s;
      }
    }
    throw new SectionNotFoundException();
  }

  @Override
  public Timestamp getLastPacketTime()
  {
    return lastPacketTime;
  }

  @Override
  public IDevice setLastPacketTime(Timestamp lastPacketTime)
  {
    this.lastPacketTime = lastPacketTime;
    return this;
  }

  @Override
  public Timestamp getLastAlarmTime()
  {
    return lastAlarmTime;
  }

  @Override
  public IDevice setLastAlarmTime(Timestamp lastAlarmTime)
  {
    this.lastAlarmTime = lastAlarmTime;
    return this;
  }

  @Override
  public CommandDescriptor addCommand(CommandDescriptor cmd)
  {
    // A null command is ignored and returned as null. Otherwise the command is bound to this
    // device as its target before it is queued.
    if (cmd != null)
    {
      cmd.setTarget(this);
      commandQueue.add(cmd);
    }
    return cmd;
  }

  @Override
  public CommandDescriptor peekCommand() {
    // peek leaves the head in the queue while poll removes it; both return null on an empty queue.
    return commandQueue.peek();
  }

  @Override
  public CommandDescriptor pollCommand() {
    return commandQueue.poll();
  }

  @Override
  public long getStatus()
  {
    return status;
  }

  @Override
  public void setStatus(long status) {
    this.status = status;
  }

  @Override
  public AlarmStatus getAlarmStatus()
  {
    return alarmStatus;
  }

  @Override
  public void setAlarmStatus(AlarmStatus alarmStatus) {
    this.alarmStatus = alarmStatus;
  }

  @Override
  public FaultStatus getFaultStatus()
  {
    return faultStatus;
  }

  @Override
  public void setFaultStatus(FaultStatus faultStatus) {
    this.faultStatus = faultStatus;
  }

  @Override
  public GuardStatus getGuardStatus()
  {
    return guardStatus;
  }

  @Override
  public void setGuardStatus(GuardStatus guardStatus) {
    this.guardStatus = guardStatus;
  }

  @Override
  public Timestamp getAlarmStatusTime()
  {
    return alarmStatusTime;
  }

  @Override
  public IDevice setAlarmStatusTime(Timestamp alarmStatusTime)
  {
    this.alarmStatusTime = alarmStatusTime;
    return this;
  }

  @Override
  public Timestamp getFaultStatusTime()
  {
    return faultStatusTime;
  }

  @Override
  public IDevice setFaultStatusTime(Timestamp faultStatusTime)
  {
    this.faultStatusTime = faultStatusTime;
    return this;
  }

  @Override
  public Timestamp getGuardStatusTime()
  {
    return guardStatusTime;
  }

  @Override
  public IDevice setGuardStatusTime(Timestamp guardStatusTime)
  {
    this.guardStatusTime = guardStatusTime;
    return this;
  }

  @Override
  public Set<IChannel> getChannels()
  {
    return channels;
  }

  @Override
  public IDevice setChannels(Set<IChannel> channels)
  {
    this.channels = channels;
    return this;
  }

  @Override
  public IChannel getChannel(ChannelType type) throws ChannelNotFoundException
  {
    // Returns the first channel of this type in HashSet order and throws with the type name when
    // none matches.
    for (IChannel c : channels)
    {
      if (c.getChannelType() == type)
      {
        return c;
      }
    }
    throw new ChannelNotFoundException(type.name());
  }

  @Override
  public IChannel getChannel(String driverName) throws ChannelNotFoundException
  {
    for (IChannel c : channels)
    {
      if (c.getDriverName().equals(driverName))
      {
        return c;
      }
    }
    throw new ChannelNotFoundException(driverName);
  }

  @Override
  public Queue<CommandDescriptor> getCommandQueue()
  {
    return commandQueue;
  }

  @Override
  public IDevice setCommandQueue(Queue<CommandDescriptor> commandQueue)
  {
    this.commandQueue = commandQueue;
    return this;
  }

  @Override
  public List<IPhone> getPhones()
  {
    return phones;
  }

  @Override
  public IDevice setPhones(List<IPhone> phones)
  {
    this.phones = phones;
    return this;
  }

  @Override
  public ISection addSection(ISection section)
  {
    // Assigns the device ID and, when missing, an index and a number. With deviceID 42 and two
    // sections already present, index -1 becomes 3 and an empty number becomes "42/3".
    section.setDeviceID(deviceID);
    if (section.getIndex() == -1)
    {
      section.setIndex(sections.size() + 1);
    }
    if (section.getNumber().isEmpty())
    {
      section.setNumber(deviceID + "/" + section.getIndex());
    }
    sections.add(section);
    return section;
  }

  @Override
  public ISensor addSensor(ISensor sensor) {
    // Like addSection but without a number; an index of -1 becomes size+1.
    sensor.setDeviceID(deviceID);
    if (sensor.getIndex() == -1) {
      sensor.setIndex(sensors.size() + 1);
    }
    sensors.add(sensor);
    return sensor;
  }

  @Override
  public IPhone addPhone(IPhone phone)
  {
    phones.add(phone);
    return phone;
  }

  @Override
  public IDevice setSensors(List<ISensor> sensors)
  {
    this.sensors = sensors;
    return this;
  }

  @Override
  public IDevice removeSection(ISection section)
  {
    // Sensors that point at the section lose that link (set to -1) before it is removed, so no
    // sensor keeps a stale section ID.
    for (ISensor s : sensors)
    {
      if (s.getSectionID() == section.getId())
      {
        s.setSectionID(-1);
      }
    }
    sections.remove(section);
    return this;
  }

  @Override
  public IDevice removeSensor(ISensor sensor)
  {
    sensors.remove(sensor);
    return this;
  }

  @Override
  public IDevice removePhone(IPhone phone)
  {
    phones.remove(phone);
    return this;
  }

  @Override
  public IChannel addChannel(IChannel channel)
  {
    try
    {
      // getChannel succeeding means a channel with this driver name already exists, and then
      // nothing is added. Either way the argument is returned, not the stored channel.
      getChannel(channel.getDriverName());
    }
    catch (ChannelNotFoundException ex)
    {
      channel.setDeviceID(deviceID);
      channels.add(channel);
    }
    return channel;
  }

  @Override
  public IDevice removeChannel(IChannel channel)
  {
    // Removes at most one channel, the first with the same type. The break matters because
    // continuing to iterate a HashSet after removing from it throws
    // ConcurrentModificationException.
    for (IChannel c : channels)
    {
      if (c.getChannelType() == channel.getChannelType())
      {
        channels.remove(c);
        break;
      }
    }
    return this;
  }

  @Override
  public String getTimeZone()
  {
    try
    {
      // Uses the watcher's zone. Any failure, including a missing watcher, falls back to
      // Tz.getDefaultID.
      return GuardFactoryAbstract.getInstance().getWatcher(watcherID).getTimeZone();
    }
    catch (Exception ex)
    {
      return Tz.getDefaultID();
    }
  }

  @Override
  public IDevice setTimeZone(String tz)
  {
    return this;
  }

  @Override
  public boolean isBoxOpened()
  {
    // Every flag getter tests one bit of status, and the matching setter ORs it in or masks it
    // out, leaving the other bits unchanged.
    return (status & STATUS_BOX_OPENED) != 0;
  }

  @Override
  public IDevice setBoxOpened(boolean on)
  {
    if (on)
    {
      status |= STATUS_BOX_OPENED;
    }
    else
    {
      status &= ~STATUS_BOX_OPENED;
    }
    return this;
  }

  @Override
  public boolean isBlocked()
  {
    return (status & STATUS_BLOCKED) != 0;
  }

  @Override
  public IDevice setBlocked(boolean on)
  {
    if (on)
    {
      status |= STATUS_BLOCKED;
    }
    else
    {
      status &= ~STATUS_BLOCKED;
    }
    return this;
  }

  @Override
  public boolean isSuspended()
  {
    return (status & STATUS_SUSPENDED) != 0;
  }

  @Override
  public IDevice setSuspended(boolean on)
  {
    if (on)
    {
      status |= STATUS_SUSPENDED;
    }
    else
    {
      status &= ~STATUS_SUSPENDED;
    }
    return this;
  }

  @Override
  public boolean isLearnMode()
  {
    return (status & STATUS_LEARN_MODE) != 0;
  }

  @Override
  public IDevice setLearnMode(boolean on)
  {
    if (on)
    {
      status |= STATUS_LEARN_MODE;
    }
    else
    {
      status &= ~STATUS_LEARN_MODE;
    }
    return this;
  }

  @Override
  public boolean isSafeArm()
  {
    return (status & STATUS_SAFE_ARM) != 0;
  }

  @Override
  public IDevice setSafeArm(boolean on)
  {
    if (on)
    {
      status |= STATUS_SAFE_ARM;
    }
    else
    {
      status &= ~STATUS_SAFE_ARM;
    }
    return this;
  }

  @Override
  public boolean isReservedPower()
  {
    // True when the device's own bit is set or any extender reports reserved power; the extender
    // scan runs only when the bit is clear.
    boolean res = (status & STATUS_RESERVED_POWER) != 0;
    if (!res)
    {
      for (IExtender ex : extenders)
      {
        if (ex.isReservedPower())
        {
          res = true;
          break;
        }
      }
    }
    return res;
  }

  @Override
  public IDevice setReservedPower(boolean on)
  {
    if (on)
    {
      status |= STATUS_RESERVED_POWER;
    }
    else
    {
      status &= ~STATUS_RESERVED_POWER;
    }
    return this;
  }

  @Override
  public boolean isReservedPowerAlarm()
  {
    return (status & STATUS_RESERVED_POWER_ALARM) != 0;
  }

  @Override
  public IDevice setReservedPowerAlarm(boolean on)
  {
    if (on)
    {
      status |= STATUS_RESERVED_POWER_ALARM;
    }
    else
    {
      status &= ~STATUS_RESERVED_POWER_ALARM;
    }
    return this;
  }

  @Override
  public boolean isExtAlarm()
  {
    return (status & STATUS_EXT_ALARM) != 0;
  }

  @Override
  public IDevice setExtAlarm(boolean on)
  {
    if (on)
    {
      status |= STATUS_EXT_ALARM;
    }
    else
    {
      status &= ~STATUS_EXT_ALARM;
    }
    return this;
  }

  @Override
  public boolean isOnline()
  {
    return (status & STATUS_ONLINE) != 0;
  }

  @Override
  public IDevice setOnline(boolean on)
  {
    if (on)
    {
      status |= STATUS_ONLINE;
    }
    else
    {
      status &= ~STATUS_ONLINE;
    }
    return this;
  }

  @Override
  public boolean isChanFault()
  {
    return (status & STATUS_CHAN_FAULT) != 0;
  }

  @Override
  public IDevice setChanFault(boolean on)
  {
    if (on)
    {
      status |= STATUS_CHAN_FAULT;
    }
    else
    {
      status &= ~STATUS_CHAN_FAULT;
    }
    return this;
  }

  @Override
  public boolean isNestFault()
  {
    return (status & STATUS_NEST_FAULT) != 0;
  }

  @Override
  public IDevice setNestFault(boolean on)
  {
    if (on)
    {
      status |= STATUS_NEST_FAULT;
    }
    else
    {
      status &= ~STATUS_NEST_FAULT;
    }
    return this;
  }

  @Override
  public String getVersion()
  {
    return version;
  }

  @Override
  public String getAvailableVersion()
  {
    String ver = "";
    for (IChannel ch : channels)
    {
      try
      {
        ver = ch.getReceiver().getAvailableVersion(burnVCKey.isEmpty() ? typeID : burnVCKey);
        if (!ver.isEmpty())
        {
          break;
        }
      }
      catch (ReceiverNotFoundException e)
      {
      }
    }
    return ver;
  }

  @Override
  public IDevice setVersion(String version)
  {
    this.version = version;
    return this;
  }

  @Override
  public Timestamp getCheckOnlineTime()
  {
    return checkOnlineTime;
  }

  @Override
  public IDevice setCheckOnlineTime(Timestamp checkOnlineTime)
  {
    this.checkOnlineTime = checkOnlineTime;
    return this;
  }

  @Override
  public boolean calcCondition()
  {
    return calcCondition(false);
  }

  private boolean calcCondition(boolean extAlarm)
  {
    boolean changed = false;

    // refreshes the engineer mode flag in status
    isEngineerMode();
    // The defaults apply when the watcher or a parameter is missing. A parameter that is missing
    // stops the reads at that point, so the ones after it keep their defaults.
    boolean wasDisarm = false, wasArm = false;
    boolean reservedPowerAlarm = false;
    boolean chanFaultAlarm = false;
    boolean createAlarmsForUnguardedObjects = true;
    boolean faultForReservedChannel = true;

    try
    {
      IWatcher w = GuardFactoryAbstract.getInstance().getWatcher(watcherID);
      reservedPowerAlarm = (Boolean) w.getParam("reservedPowerAlarm");
      chanFaultAlarm = (Boolean) w.getParam("chanFaultAlarm");
      createAlarmsForUnguardedObjects = (Boolean) w.getParam("createAlarmsForUnguardedObjects");
      faultForReservedChannel = (Boolean) w.getParam("faultForReservedChannel");
    }
    catch (ParameterNotFoundException | WatcherNotFoundException e)
    {
    }

    AlarmStatus alarmStatus = AlarmStatus.NotAlarm;
    // Fault starts set on a channel fault, a nest fault, or a reserved channel when
    // faultForReservedChannel is on. For example, only the reserved-channel bit set with the
    // default true parameter gives Fault.
    FaultStatus faultStatus = (!isChanFault() && !isNestFault() && (!faultForReservedChannel || !isReservedChannel())) ? FaultStatus.NotFault : FaultStatus.Fault;
    GuardStatus guardStatus = GuardStatus.NotGuard;

    // Extenders and sections recompute themselves first unless the EPPS flag is set, so the
    // statuses read below are current.
    if (!isEPPSDevice())
    {
      for (IExtender e : extenders)
      {
        e.calcCondition();
      }
    }
    for (ISection s : sections)
    {
      if (!isEPPSDevice())
        s.calcCondition();
      // Control and empty sections do not count. An armed section counts as armed, a partial one
      // as both armed and disarmed, and any other as disarmed.
      if (!s.isControl() && !s.isEmpty())
      {
        if (s.isStatusAlarm())
        {
          alarmStatus = AlarmStatus.Alarm;
        }
        if (s.isStatusFault())
        {
          faultStatus = FaultStatus.Fault;
        }
        if (s.isStatusArmed())
        {
          wasArm = true;
          continue;
        }
        if (s.isStatusPartial())
        {
          wasArm = wasDisarm = true;
          continue;
        }
        wasDisarm = true;
      }
    }
    // One armed section plus one disarmed section gives Partial, and two armed sections give
    // Guard. No counted sections gives NotGuard.
    if (wasArm && wasDisarm)
    {
      guardStatus = GuardStatus.Partial;
    }
    else if (wasArm)
    {
      guardStatus = GuardStatus.Guard;
    }
    else
    {
      guardStatus = GuardStatus.NotGuard;
    }

    // This gate limits only the channel-fault alarm below; the tamper, temperature and power
    // alarms ignore guard state.
    boolean alarmEnable = createAlarmsForUnguardedObjects || (guardStatus == GuardStatus.Guard) || (guardStatus == GuardStatus.Partial);

    // If the watcher does not enable reserved-power alarms, a set bit is cleared here before it
    // could raise an alarm.
    if (!reservedPowerAlarm && isReservedPowerAlarm())
    {
      setReservedPowerAlarm(false);
    }

    if (isReservedPowerAlarm())
      alarmStatus = AlarmStatus.Alarm;
    // An open box on the device or on any extender raises an alarm unless tamper is ignored.
    if ((isExtenderHacked() || isBoxOpened()) && !isTamperIgnored()) {
      alarmStatus = AlarmStatus.Alarm;
    }

    if (isHot() || isCold()) {
      alarmStatus = AlarmStatus.Alarm;
    }
    if (isFault() || isFaultPower()) {
      faultStatus = FaultStatus.Fault;
    }
    if (isChanFault() && chanFaultAlarm && alarmEnable)
      alarmStatus = AlarmStatus.Alarm;
    // calcCondition() passes false, so on that entry the external-alarm bit cannot raise the
    // alarm. isEngineerMode also clears that bit.
    if ((extAlarm && !isEngineerMode() && isExtAlarm()))
      alarmStatus = AlarmStatus.Alarm;

    // A time is stamped only when its status actually changes, and the return value tells the
    // caller whether anything changed.
    if (alarmStatus != this.alarmStatus)
    {
      this.alarmStatus = alarmStatus;
      alarmStatusTime = AtomTime.currentTime();
      changed = true;
    }
    if (faultStatus != this.faultStatus)
    {
      this.faultStatus = faultStatus;
      faultStatusTime = AtomTime.currentTime();
      changed = true;
    }
    if (guardStatus != this.guardStatus)
    {
      this.guardStatus = guardStatus;
      guardStatusTime = AtomTime.currentTime();
      changed = true;
    }
    return changed;
  }

  @Override
  public boolean isTemporary()
  {
    return (status & STATUS_TEMPORARY) != 0;
  }

  @Override
  public IDevice setTemporary(boolean on)
  {
    if (on)
    {
      status |= STATUS_TEMPORARY;
    }
    else
    {
      status &= ~STATUS_TEMPORARY;
    }
    return this;
  }

  @Override
  public boolean isDeleted()
  {
    return (status & STATUS_DELETED) != 0;
  }

  @Override
  public IDevice setDeleted(boolean on)
  {
    if (on)
    {
      status |= STATUS_DELETED;
    }
    else
    {
      status &= ~STATUS_DELETED;
    }
    return this;
  }

  @Override
  public boolean isBurnFlow()
  {
    return (status & STATUS_BURN_FLOW) != 0;
  }

  @Override
  public IDevice setBurnFlow(boolean on)
  {
    if (on)
    {
      status |= STATUS_BURN_FLOW;
    }
    else
    {
      status &= ~STATUS_BURN_FLOW;
    }
    return this;
  }

  @Override
  public boolean isHot()
  {
    return (status & STATUS_HOT) != 0;
  }

  @Override
  public IDevice setHot(boolean on)
  {
    if (on)
    {
      // Hot and cold exclude each other: setting one clears the other, while clearing one leaves
      // the other as it was.
      status &= ~STATUS_COLD;
      status |= STATUS_HOT;
    }
    else
    {
      status &= ~STATUS_HOT;
    }
    return this;
  }

  @Override
  public boolean isFault()
  {
    return (status & STATUS_FAULT) != 0; // Внутренняя неисправность
  }

  @Override
  public IDevice setFault(boolean on)
  {
    if (on)
    {
      status |= STATUS_FAULT; // Внутренняя неисправность
    }
    else
    {
      status &= ~STATUS_FAULT; // Внутренняя неисправность
    }
    return this;
  }

  @Override
  public boolean isFaultPower()
  {
    return (status & STATUS_FAULT_POWER) != 0; // Ошибка при включении питания 
  }

  @Override
  public IDevice setFaultPower(boolean on)
  {
    if (on)
    {
      status |= STATUS_FAULT_POWER; 
    }
    else
    {
      status &= ~STATUS_FAULT_POWER;
    }
    return this;
  }

  
  @Override
  public boolean isConfiguring()
  {
    return (status & STATUS_CONFIGURING) != 0;
  }

  @Override
  public IDevice setConfiguring(boolean on)
  {
    if (on)
    {
      status |= STATUS_CONFIGURING;
    }
    else
    {
      status &= ~STATUS_CONFIGURING;
    }
    return this;
  }

  @Override
  public boolean isTamperIgnored()
  {
    return (status & STATUS_TAMPER_IGNORED) != 0;
  }

  @Override
  public IDevice setTamperIgnored(boolean on)
  {
    if (on)
    {
      status |= STATUS_TAMPER_IGNORED;
    }
    else
    {
      status &= ~STATUS_TAMPER_IGNORED;
    }
    return this;
  }

  @Override
  public boolean isCold()
  {
    return (status & STATUS_COLD) != 0;
  }

  @Override
  public IDevice setCold(boolean on)
  {
    if (on)
    {
      status &= ~STATUS_HOT;
      status |= STATUS_COLD;
    }
    else
    {
      status &= ~STATUS_COLD;
    }
    return this;
  }

  @Override
  public boolean isBurnError()
  {
    return (status & STATUS_BURN_ERROR) != 0;
  }

  @Override
  public IDevice setBurnError(boolean on)
  {
    if (on)
    {
      status |= STATUS_BURN_ERROR;
    }
    else
    {
      status &= ~STATUS_BURN_ERROR;
    }
    return this;
  }

  @Override
  public boolean isBurnReady()
  {
    return (status & STATUS_BURN_READY) != 0;
  }

  @Override
  public IDevice setBurnReady(boolean on)
  {
    if (on)
    {
      status |= STATUS_BURN_READY;
    }
    else
    {
      status &= ~STATUS_BURN_READY;
    }
    return this;
  }

  @Override
  public boolean isEPPSDevice()
  {
    return (status & STATUS_EPPS_DEVICE) != 0;
  }

  @Override
  public void setEPPSDevice(boolean on)
  {
    if (on)
    {
      status |= STATUS_EPPS_DEVICE;
    }
    else
    {
      status &= ~STATUS_EPPS_DEVICE;
    }
  }

  @Override
  public boolean isKeyNoChange()
  {
    return (status & STATUS_KEY_NOCHANGE) != 0;
  }

  @Override
  public void setKeyNoChange(boolean on)
  {
    if (on)
    {
      status |= STATUS_KEY_NOCHANGE;
    }
    else
    {
      status &= ~STATUS_KEY_NOCHANGE;
    }
  }

  @Override
  public boolean isIgnoreChanFault()
  {
    return (status & STATUS_IGNORE_CHAN_FAULT) != 0;
  }

  @Override
  public void setIgnoreChanFault(boolean on)
  {
    if (on)
    {
      status |= STATUS_IGNORE_CHAN_FAULT;
    }
    else
    {
      status &= ~STATUS_IGNORE_CHAN_FAULT;
    }
  }

  @Override
  public IDevice getReplacementCandidate()
  {
    // Searches only while this device is in engineer mode and not deleted. A candidate is a live
    // device of the same watcher that is linked to exactly one object, is not in engineer mode,
    // and has a channel of the same type whose non-empty comparable ident matches as a string.
    IDevice candidate = null;
    if (isEngineerMode() && !isDeleted())
    {
      for (IChannel c : channels)
      {
        for (IDevice d : GuardFactoryAbstract.getInstance().getDeviceList())
        {
          if (!d.isDeleted() && d.getObjects().size() == 1 && !d.isEngineerMode() && d.getWatcherId() == watcherID)
          {
            try
            {
              IChannel s = d.getChannel(c.getChannelType());
              if (s.getComparableIdent() != null && c.getComparableIdent() != null && !s.getComparableIdent().toString().isEmpty() && s.getComparableIdent().toString().equals(c.getComparableIdent().toString()))
              {
                candidate = d;
                // The break leaves only the device loop, so a match found on a later channel
                // replaces an earlier candidate.
                break;
              }
            }
            catch (ChannelNotFoundException e)
            {
            }
          }
        }
      }
    }
    return candidate;
  }

  @Override
  public boolean isReplacement()
  {
    // Reruns the candidate search on every call and keeps STATUS_REPLACEMENT in step with its
    // result.
    if (getReplacementCandidate() != null)
    {
      status |= STATUS_REPLACEMENT;
      return true;
    } else
    {
      status &= ~STATUS_REPLACEMENT;
      return false;
    }
  }

  @Override
  public IDevice updateConfig(Map<String, ValueDescription> config)
  {
    // Merges rather than replaces: keys absent from the argument keep their earlier values.
    this.config.putAll(config);
    return this;
  }
  
  public IDevice updateConfigForConfigurator(Map<String, ValueDescription> config)
  {
    this.configForConfigurator.putAll(config);
    return this;
  }

  @Override
  public Map<String, ValueDescription> getConfigMap()
  {
    return config;
  }

  @Override
  public boolean isRegistered()
  {
    // True as soon as any channel reports this device registered, and false when there are no
    // channels.
    for (IChannel c : channels)
    {
      if (c.isRegistered(this))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public Timestamp getChanFaultTime()
  {
    return chanFaultTime;
  }

  @Override
  public IDevice setChanFaultTime(Timestamp checkChanFaultTime)
  {
    this.chanFaultTime = checkChanFaultTime;
    return this;
  }

  @Override
  public boolean isPretendent()
  {
    // True when some section is not linked to an object yet already holds sensors.
    for (ISection s : sections) {
      if (s.getObjectID() == -1 && !s.getSensors().isEmpty()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isEngineerMode()
  {
    // Engineer mode means no section is linked to an object, which includes having no sections at
    // all. Each call also writes the bit, and entering the mode clears the external-alarm bit.
    for (ISection s : sections) {
      if (s.getObjectID() != -1) {
        status &= ~STATUS_ENGINEER_MODE;
        return false;
      }
    }
    status |= STATUS_ENGINEER_MODE;
    status &= ~STATUS_EXT_ALARM;
    return true;
  }

  @Override
  public Set<Long> getObjects()
  {
    // Collects distinct object IDs, so two sections on the same object count once.
    Set<Long> set = new HashSet<>();
    for (ISection s : sections)
    {
      if (s.getObjectID() != -1)
      {
        set.add(s.getObjectID());
      }
    }
    return set;
  }

  @Override
  public IDevice link(long objectID)
  {
    // Only unlinked sections take the object; sections already linked elsewhere keep their object.
    for (ISection s : sections)
    {
      if (s.getObjectID() == -1)
      {
        s.setObjectID(objectID);
      }
    }
    return this;
  }

  @Override
  public IDevice unlink()
  {
    for (ISection s : sections)
    {
      // Detaches every section, which puts the device into engineer mode on the next
      // isEngineerMode call.
      s.setObjectID(-1);
    }
    return this;
  }

  @Override
  public boolean unlink(long objectID)
  {
    // Returns whether any section was linked to that object.
    boolean found = false;
    for (ISection s : sections)
    {
      if (s.getObjectID() == objectID)
      {
        s.setObjectID(-1);
        found = true;
      }
    }
    return found;
  }

  @Override
  public long getResponsibleID(String passKey) throws ResponsibleNotFoundException, WatcherNotFoundException
  {
    // Compares trimmed, lower-cased keys, and only keys bound to this device ID count, so " AB12 "
    // matches "ab12". A null or empty key throws at once.
    if (passKey != null && !passKey.isEmpty())
    {
      IWatcher w = GuardFactoryAbstract.getInstance().getWatcher(watcherID);
      for (long idr : w.getResponsibleList())
      {
        IResponsible r = GuardFactoryAbstract.getInstance().getResponsible(idr);
        for (IPassKey key : r.getPassKeys())
        {
          if (key.getDeviceID() == deviceID)
          {
            if (passKey.trim().toLowerCase().equals(key.getKey().trim().toLowerCase()))
            {
              return r.getId();
            }
          }
        }
      }
    }
    throw new ResponsibleNotFoundException();
  }

  @Override
  public Object createInstance(byte[] packet, int index)
  {
    // Built without a time zone, so times are kept exactly as packed.
    return new DevicePrototype(packet, index);
  }

  @Override
  public boolean checkCommandResult(CommandDescriptor cmd, IEnvelope e)
  {
    // A COMMAND_FAIL event always settles the command, whatever the command was.
    if (e.getCode() == Event.COMMAND_FAIL.getCode()) {
      return true;
    }
    switch (cmd.getCommand())
    {
      case Arm:
        // An arm or arm-refusal event settles Arm when the command has no parameter, the event has
        // no section (0 or less), or the section equals the first comma-separated token of the
        // parameter. For example, parameter "3, 5" matches section 3 only.
        return (Event.getValue(e.getCode()).isArm()
                || e.getCode() == Event.ZONE_NOT_ARMED_BY_SMS.getCode()
                || e.getCode() == Event.ZONE_NOT_ARMED.getCode()
                || e.getCode() == Event.ZONE_NOT_ARMED_BY_REMOTE.getCode()
                || e.getCode() == Event.ZONE_NOT_ARMED_BY_USER.getCode()
                || e.getCode() == Event.AREA_ARMED_OUT_OF_TIME.getCode()
                || e.getCode() == Event.AREA_ARMED_BEFORE_TIME.getCode()
                || e.getCode() == Event.AREA_ARMED_AFTER_TIME.getCode()
                || e.getCode() == Event.AREA_ARMED_EXCLUDE.getCode()
                || e.getCode() == Event.ZONE_NOT_ARMED_OUT_OF_TIME.getCode()
                || e.getCode() == Event.REJECT_ARM.getCode())
                && (cmd.getParameter() == null || e.getSection() <= 0 || (e.getSection() + "").equals((cmd.getParameter() + "").split(",")[0].trim()));
      case Disarm:
        // Disarm uses the same section filter with disarm events plus two extra codes.
        return (Event.getValue(e.getCode()).isDisarm()
                || e.getCode() == Event.AREA_DISARMED_START.getCode()
                || e.getCode() == Event.AREA_DISARMED_OUT_OF_TIME.getCode())
                && (cmd.getParameter() == null || e.getSection() <= 0 || (e.getSection() + "").equals((cmd.getParameter() + "").split(",")[0].trim()));
      default:
        // Other commands are judged by each channel's receiver; channels without a receiver are
        // skipped.
        for (IChannel ch : getChannels()) {
          try  {
            if (ch.getReceiver().checkCommandResult(cmd, e)) {
              return true;
            }
          } catch (ReceiverNotFoundException ex) {
          }
        }
        return false;
    }
  }

  @Override
  public LinkStatus getLinkStatus()
  {
    return linkStatus;
  }

  @Override
  public String getTypeDescription()
  {
    // Joins the non-empty descriptions from all receivers with ", " in channel iteration order.
    String str = "";
    for (IChannel c : channels)
    {
      try
      {
        String s = c.getReceiver().getTypeDescription(typeID);
        if (!s.isEmpty())
        {
          if (!str.isEmpty())
          {
            str += (", ");
          }
          str += (s);
        }
      }
      catch (ReceiverNotFoundException e)
      {
      }
    }
    return str;
  }

  @Override
  public LightStatus getLightStatus()
  {
    return lightStatus;
  }

  @Override
  public IDevice setLightStatus(LightStatus lightStatus)
  {
    this.lightStatus = lightStatus;
    return this;
  }

  @Override
  public EPPSBuffer pack(TimeZone tz)
  {
    // The parent travels by its ident rather than its numeric ID; an empty string marks a missing
    // parent.
    String numParent;
    try
    {
      numParent = ((IEPPSObject) GuardFactoryAbstract.getInstance().getDevice(parentID)).ident();
    }
    catch (DeviceNotFoundException ex)
    {
      numParent = "";
    }
    // This order is the read order in apply; the full status goes out here and its high dword
    // follows near the end.
    EPPSBuffer packet = new EPPSBuffer()
            .putString(getNumber()).putString(typeID).putString(numParent)
            .putWord(parentSlot).putDWord(status).putString(description)
            .putString(remark).putString(getTimeZone()).putString(version)

            .putWord(alarmStatus.ordinal()).putWord(faultStatus.ordinal()).putWord(guardStatus.ordinal())
            .putDWord(alarmStatusTime == null ? 0 : (tz != null ? AtomTime.toLocal(tz, alarmStatusTime) : alarmStatusTime).getTime() / 1000L)
            .putDWord(faultStatusTime == null ? 0 : (tz != null ? AtomTime.toLocal(tz, faultStatusTime) : faultStatusTime).getTime() / 1000L)
            .putDWord(guardStatusTime == null ? 0 : (tz != null ? AtomTime.toLocal(tz, guardStatusTime) : guardStatusTime).getTime() / 1000L)

            .putWord(linkStatus.ordinal())
            .putDWord((tz != null ? AtomTime.toLocal(tz, checkOnlineTime) : checkOnlineTime).getTime() / 1000L)
            .putDWord(checkOnlineTimeout)
            .putDWord((tz != null ? AtomTime.toLocal(tz, chanFaultTime) : chanFaultTime).getTime() / 1000L);

    // Children go out in the order phones, channels, sections, sensors, extenders, each list
    // preceded by its size.
    packet.putWord(phones.size());
    for (IPhone p : phones)
      packet.append(((IEPPSObject) p).pack(tz));
    packet.putWord(channels.size());
    for (IChannel c : channels)
      packet.append(((IEPPSObject) c).pack(tz));
    packet.putWord(sections.size());
    for (ISection c : sections)
      packet.append(((IEPPSObject) c).pack(tz));
    packet.putWord(sensors.size());
    for (ISensor s : sensors)
      packet.append(((IEPPSObject) s).pack(tz));
    packet.putWord(extenders.size());
    for (IExtender c : extenders)
      packet.append(((IEPPSObject) c).pack(tz));
    
    // Any exception here is swallowed, which leaves updated and nest out of the buffer.
    try {
      packet.putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()).putString(nest == null ? "" : nest.toString());
    }
    catch (Exception e) {}

    // Unlike createPacket, these null checks write 0 for a missing start time.
    packet.putDWord(blockedStart == null ? 0 : (tz != null ? AtomTime.toLocal(tz, blockedStart) : blockedStart).getTime() / 1000L)
            .putDWord(blockedTime)
            .putWord(lightStatus.ordinal())
            .putDWord(suspendStart == null ? 0 : (tz != null ? AtomTime.toLocal(tz, suspendStart) : suspendStart).getTime() / 1000L)
            .putDWord(suspendTime)
            .putString(imei)
            .putString(password);

    packet.putString(host == null ? "" : host.toString()).putString(uuid == null ? "" : uuid.toString()).putString(barCode);
    packet.putWord(connections.size());
    for (Map.Entry<String, Timestamp> e : connections.entrySet())
    {
      packet.putString(e.getKey()).putDWord((tz != null ? AtomTime.toLocal(tz, e.getValue()) : e.getValue()).getTime() / 1000L);
    }

    packet.putDWord((tz != null ? AtomTime.toLocal(tz, created) : created).getTime() / 1000L);
    LinkStatus lastLinkStatus = LinkStatus.Unknown;
    packet.putWord(lastLinkStatus.ordinal());

    // apply ORs this dword into bits 32-63 after reading the first status dword.
    packet.putDWord(status >> 32);
    packet.putWord(mainLinkStatus.ordinal());
    packet.append(dutyModData.pack(tz));

    return packet.createMarked();
  }

  @Override
  public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet)
  {
    boolean complete = true;
    try
    {
      // mark and the release in finally bracket the read. watcherID is taken from originID before
      // the watcher lookup that needs it.
      packet.mark();
      watcherID = originID;
      IWatcher w = GuardFactoryAbstract.getInstance().getWatcher(watcherID);

      number = packet.getString();
      typeID = packet.getString();

      try
      {
        // The parent ident is resolved within this watcher; an unknown ident leaves parentID at
        // -1.
        parentID = w.getDevice(packet.getString()).getId();
      }
      catch (DeviceNotFoundException ex)
      {
        parentID = -1;
      }
      parentSlot = packet.getWord();
      // The whole status is replaced here, and bits 32-63 are ORed in from the later dword.
      status = packet.getDWord();
      description = packet.getString();
      remark = packet.getString();
      packet.getString(); // tz
      version = packet.getString();
      
      alarmStatus = enumByOrdinal(AlarmStatus.values(), packet.getWord(), AlarmStatus.Unknown);
      faultStatus = enumByOrdinal(FaultStatus.values(), packet.getWord(), FaultStatus.Unknown);
      guardStatus = enumByOrdinal(GuardStatus.values(), packet.getWord(), GuardStatus.Unknown);

      // Only one operand of the conditional runs, so each line consumes exactly one dword. A zero
      // becomes the epoch timestamp, not null.
      alarmStatusTime = tz != null ? AtomTime.toUTC(tz,new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);
      faultStatusTime = tz != null ? AtomTime.toUTC(tz,new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);
      guardStatusTime = tz != null ? AtomTime.toUTC(tz,new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);

      linkStatus = enumByOrdinal(LinkStatus.values(), packet.getWord(), LinkStatus.Unknown);
      checkOnlineTime = tz != null ? AtomTime.toUTC(tz,new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);
      checkOnlineTimeout = packet.getDWord();
      chanFaultTime = tz != null ? AtomTime.toUTC(tz,new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);

      // Each list is merged by key. For example, local sections 1, 2 and 3 with incoming sections
      // 2 and 4 leave 2 updated in place, 4 added, and 1 and 3 removed.
      List<Object> toDelete = new ArrayList<>();
      toDelete.addAll(phones);
      int count = packet.getWord();
      for (int i = 0; i < count; i++)
      {
        IPhone p = (IPhone) ObjectFactoryAbstract.getInstance().create(remote, IDevicePhone.class, originID, tz, packet);
        // Phones match on normalized number. A match keeps the existing object and copies the
        // incoming values into it with actualize.
        IPhone x = contains(p);
        if (x != null)
        {
          toDelete.remove(x);
          x.actualize(p);
        }
        else
        {
          phones.add(p);
        }
      }
      for (Object o : toDelete)
      {
        phones.remove(o);
      }
      toDelete.clear();

      toDelete.addAll(channels);
      count = packet.getWord();
      for (int i = 0; i < count; i++)
      {
        IChannel p = (IChannel) ObjectFactoryAbstract.getInstance().create(remote, IChannel.class, originID, tz, packet);
        IChannel x = contains(p);
        if (x != null)
        {
          toDelete.remove(x);
          x.actualize(p);
        }
        else
        {
          channels.add(p);
        }
      }
      for (Object o : toDelete)
      {
        channels.remove(o);
      }
      toDelete.clear();

      toDelete.addAll(sections);
      count = packet.getWord();
      for (int i = 0; i < count; i++)
      {
        ISection p = (ISection) ObjectFactoryAbstract.getInstance().create(remote, ISection.class, originID, tz, packet);
        ISection x = contains(p);
        if (x != null)
        {
          toDelete.remove(x);
          x.actualize(p);
          // When the factory removes a request held for the incoming copy, the same is requested
          // for the surviving instance, so the request refers to the object kept in the list.
          if (ObjectFactoryAbstract.getInstance().removeRequest(remote, (IEPPSObject) p))
          {
            ObjectFactoryAbstract.getInstance().addRequest(remote, (IEPPSObject) x);
          }
        }
        else
        {
          sections.add(p);
        }
      }
      // Each section's ID is added to its guard object's list when missing; sections without a
      // known object are skipped.
      Set<IGuardObject> obs = new HashSet<>();
      for (ISection s : sections)
      {
        try
        {
          IGuardObject o = GuardFactoryAbstract.getInstance().getObject(s.getObjectID());
          if (!o.getSectionList().contains(s.getId()))
          {
            o.getSectionList().add(s.getId());
            obs.add(o);
          }
        }
        catch (ObjectNotFoundException e)
        {
        }
      }
      for (Object o : toDelete)
      {
        sections.remove(o);
      }
      toDelete.clear();

      toDelete.addAll(sensors);
      count = packet.getWord();
      for (int i = 0; i < count; i++)
      {
        ISensor p = (ISensor) ObjectFactoryAbstract.getInstance().create(remote, ISensor.class, originID, tz, packet);
        ISensor x = contains(p);
        if (x != null)
        {
          toDelete.remove(x);
          x.actualize(p);
          if (ObjectFactoryAbstract.getInstance().removeRequest(remote, (IEPPSObject) p))
          {
            ObjectFactoryAbstract.getInstance().addRequest(remote, (IEPPSObject) x);
          }
        }
        else
        {
          sensors.add(p);
        }
      }
      for (Object o : toDelete)
      {
        sensors.remove(o);
      }
      toDelete.clear();

      toDelete.addAll(extenders);
      count = packet.getWord();
      for (int i = 0; i < count; i++) {
        IExtender e = (IExtender) ObjectFactoryAbstract.getInstance().create(remote, IExtender.class, originID, tz, packet);
        IExtender x = contains(e);
        if (x != null) {
          toDelete.remove(x);
          x.actualize(e);
          if (ObjectFactoryAbstract.getInstance().removeRequest(remote, (IEPPSObject) e))
          {
            ObjectFactoryAbstract.getInstance().addRequest(remote, (IEPPSObject) x);
          }

        } else {
          extenders.add(e);
        }
      }
      for (Object o : toDelete)
      {
        extenders.remove(o);
      }
      
      // updated is read as a long of milliseconds. A blank nest, host or uuid string keeps the
      // previous value.
      updated = tz != null ? AtomTime.toUTC(tz,new Timestamp(packet.getLong())) : new Timestamp(packet.getLong());
      String nestStr = packet.getString();
      if (!nestStr.trim().isEmpty())
      {
        nest = UUID.fromString(nestStr);
      }
      blockedStart = tz != null ? AtomTime.toUTC(tz,new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);
      blockedTime = packet.getDWord();
      lightStatus = enumByOrdinal(LightStatus.values(), packet.getWord(), LightStatus.Unknown);
      suspendStart = tz != null ? AtomTime.toUTC(tz,new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);
      suspendTime = packet.getDWord();
      imei = packet.getString();
      password = packet.getString();
      String hostStr = packet.getString();
      if (!hostStr.trim().isEmpty())
      {
        host = UUID.fromString(hostStr);
      }
      String uuidStr = packet.getString();
      if (!uuidStr.trim().isEmpty())
      {
        uuid = UUID.fromString(uuidStr);
      }
      barCode = packet.getString();
      // Connections are replaced wholesale rather than merged.
      connections.clear();
      count = packet.getWord();
      for (int i = 0; i < count; i++) {
        String str = packet.getString();
        Timestamp t = tz != null ? AtomTime.toUTC(tz,new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);
        connections.put(str, t);
      }

      created = tz != null ? AtomTime.toUTC(tz,new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);
      LinkStatus lastLinkStatus = enumByOrdinal(LinkStatus.values(), packet.getWord(), LinkStatus.Unknown);
      status |= ((packet.getDWord() & 0xFFFFFFFFL) << 32);
      mainLinkStatus = enumByOrdinal(LinkStatus.values(), packet.getWord(), LinkStatus.Unknown);
      try {
        // A DutyModData that fails to build is logged and the previous instance is kept.
        dutyModData = (DutyModData) ObjectFactoryAbstract.getInstance().create(remote, DutyModData.class, originID, tz, packet);
      } catch (Exception ex) {
        Log.log("objectFactory", dutyModData.toString()).error(ex, ex);
      }
    }
    catch (WatcherNotFoundException | OutOfBufferException e)
    {
    } finally
    {
      packet.release();
    }
    return complete;
  }

  @Override
  public boolean apply(UUID remote, long originID, TimeZone tz)
  {
    // Visits every child without stopping early and returns false if any one of them returned
    // false.
    boolean complete = true;
    for (IPhone p : phones)
    {
      if (!((IEPPSObject) p).apply(remote, originID, tz))
      {
        complete = false;
      }
    }
    for (IChannel c : channels)
    {
      if (!((IEPPSObject) c).apply(remote, originID, tz))
      {
        complete = false;
      }
    }
    for (ISection s : sections)
    {
      if (!((IEPPSObject) s).apply(remote, originID, tz))
      {
        complete = false;
      }
    }
    for (ISensor s : sensors)
    {
      if (!((IEPPSObject) s).apply(remote, originID, tz))
      {
        complete = false;
      }
    }

    for (IExtender e : extenders) {
      if (!((IEPPSObject) e).apply(remote, originID, tz)) {
        complete = false;
      }
    }

    return complete;
  }

  private IPhone contains(IPhone p)
  {
    // Phone numbers are compared after Toolbox normalization, so two spellings of one number count
    // as the same phone.
    String s = Toolbox.normalizePhoneNumber(p.getPhone());
    for (IPhone x : phones)
    {
      if (s.equals(Toolbox.normalizePhoneNumber(x.getPhone())))
      {
        return x;
      }
    }
    return null;
  }

  private IChannel contains(IChannel p)
  {
    // Channels are identified by driver name, the same key addChannel uses.
    for (IChannel x : channels)
    {
      if (x.getDriverName().equals(p.getDriverName()))
      {
        return x;
      }
    }
    return null;
  }

  private ISection contains(ISection p)
  {
    // Sections, extenders and sensors are identified only by index within their list.
    for (ISection x : sections)
    {
      if (x.getIndex() == p.getIndex())
      {
        return x;
      }
    }
    return null;
  }

  private IExtender contains(IExtender p)
  {
    for (IExtender x : extenders)
    {
      if (x.getIndex() == p.getIndex())
      {
        return x;
      }
    }
    return null;
  }

  private ISensor contains(ISensor p)
  {
    for (ISensor x : sensors)
    {
      if (x.getIndex() == p.getIndex())
      {
        return x;
      }
    }
    return null;
  }

  @Override
  public ICondition getCondition()
  {
    // Builds a fresh snapshot on each call: host is reported as the nest when set, with one sensor
    // state per sensor and one sub-condition per section.
    ICondition c = new Condition().setType(BroadcastType.Device).setId(deviceID).setFlags(status);
    c.setUpdated(updated);
    c.setNest(host == null ? nest : host);
    c.setAlarmStatus(alarmStatus);
    c.setFaultStatus(faultStatus);
    c.setGuardStatus(guardStatus);
    for (ISensor s : sensors)
    {
      c.getSensorsStatus().add(s.getState());
    }
    for (ISection s : sections)
    {
      c.getSubStatus().add(s.getCondition());
    }
    return c;
  }

  @Override
  public IActivity getActivity()
  {
    // Fills a missing nest from the factory, so the activity always carries a nest unless the
    // factory has none.
    if (nest == null)
    {
      nest = GuardFactoryAbstract.getInstance().getNest();
    }
    IActivity a = new Activity().setType(BroadcastType.Device).setId(deviceID).setTime(lastPacketTime);
    ((INested) a).setUpdated(updated);
    ((INested) a).setNest(host == null ? nest : host);
    return a;
  }

  @Override
  public EPPSObjectType type()
  {
    return EPPSObjectType.DEVICE;
  }

  @Override
  public Timestamp getUpdated()
  {
    return updated;
  }

  @Override
  public UUID getNest()
  {
    return nest;
  }

  @Override
  public String ident()
  {
    // The EPPS identity is the UUID text, and pack uses it for the parent reference.
    return uuid.toString();
  }

  @Override
  public IExtender getExtenderByIndex(ExtenderType type, int key) throws ExtenderNotFoundException
  {
    for (IExtender s : extenders) {
      // Types below URadio form one group matched by index alone, provided the requested type is
      // null or also in that group. Types from URadio upward need an exact type match. For
      // example, type null with key 2 returns the first low-group extender with index 2.
      if (s.getIndex() == key && ((s.getType().ordinal() < ExtenderType.URadio.ordinal() && (type == null || type.ordinal() < ExtenderType.URadio.ordinal())) || (type != null && type.ordinal() >= ExtenderType.URadio.ordinal() && s.getType() == type))) {
        return s;
      }
    }
    throw new ExtenderNotFoundException();
  }

  @Override
  public IExtender getExtenderByID(long id) throws ExtenderNotFoundException
  {
    for (IExtender s : extenders)
    {
      if (s.getId() == id)
      {
        return s;
      }
    }
    throw new ExtenderNotFoundException();
  }

  @Override
  public Timestamp getBlockedStart()
  {
    return blockedStart;
  }

  @Override
  public IDevice setBlockedStart(Timestamp blockedStart)
  {
    this.blockedStart = blockedStart;
    return this;
  }

  @Override
  public long getBlockedTime()
  {
    return blockedTime;
  }

  @Override
  public IDevice setBlockedTime(long blockedTime)
  {
    this.blockedTime = blockedTime;
    return this;
  }

  @Override
  public Timestamp getSuspendStart()
  {
    return suspendStart;
  }

  @Override
  public IDevice setSuspendStart(Timestamp suspendStart)
  {
    this.suspendStart = suspendStart;
    return this;
  }

  @Override
  public long getSuspendTime()
  {
    return suspendTime;
  }

  @Override
  public IDevice setSuspendTime(long suspendTime)
  {
    this.suspendTime = suspendTime;
    return this;
  }

  @Override
  public IDevice setUpdated(Timestamp updated)
  {
    this.updated = updated;
    return this;
  }

  @Override
  public IDevice setNest(UUID nest)
  {
    this.nest = nest;
    return this;
  }

  @Override
  public String getImei()
  {
    return imei;
  }

  @Override
  public void setImei(String imei)
  {
    this.imei = imei;
  }

  @Override
  public boolean isCheckDone()
  {
    return (status & STATUS_CHECK_DONE) != 0;
  }

  @Override
  public void setCheckDone(boolean on)
  {
    if (on)
    {
      status |= STATUS_CHECK_DONE;
    }
    else
    {
      status &= ~STATUS_CHECK_DONE;
    }
  }

  @Override
  public boolean isAKBConnected()
  {
    return (status & STATUS_AKB) != 0;
  }

  @Override
  public IDevice setAKBConnected(boolean on)
  {
    if (on)
    {
      status |= STATUS_AKB;
    }
    else
    {
      status &= ~STATUS_AKB;
    }
    return this;
  }

  @Override
  public long getWatcherId()
  {
    return watcherID;
  }

  @Override
  public IDevice setWatcherId(long id)
  {
    this.watcherID = id;
    return this;
  }

  @Override
  public IResponsible getResponsible(String key) throws ResponsibleNotFoundException, ObjectNotFoundException, WatcherNotFoundException
  {
    if (isEngineerMode())
    {
      throw new ResponsibleNotFoundException("Прибор в инженерном режиме");
    }
    if (key == null)
    {
      throw new ResponsibleNotFoundException("Ключ пользователя неопределен");
    }
    IWatcher w = GuardFactoryAbstract.getInstance().getWatcher(watcherID);
    for (long rid : w.getResponsibleList()) {
      IResponsible r = GuardFactoryAbstract.getInstance().getResponsible(rid);
      for (IPassKey k : r.getPassKeys()) {
        // Unlike getResponsibleID, this compares the key exactly, with no trim or case folding.
        if (k.getDeviceID() == deviceID && key.equals(k.getKey())) {
          return r;
        }
      }
    }
    throw new ResponsibleNotFoundException();
  }

  @Override
  public void updateLastPacketTime(ChannelType type, Timestamp time) throws Exception
  {
    setLastPacketTime(time);
    // The device time is set before the channel lookup, so an unknown channel throws with the
    // device time already updated.
    getChannel(type).updateLastPacketTime(time);
  }

  @Override
  public void updateLastPacketTime(String driverName, Timestamp time) throws Exception
  {
    setLastPacketTime(time);
    getChannel(driverName).updateLastPacketTime(time);
  }

  @Override
  public UUID getHost()
  {
    return host;
  }

  @Override
  public IDevice setHost(UUID nest)
  {
    this.host = nest;
    return this;
  }

  @Override
  public boolean isForeign()
  {
    // Foreign means a host is set and differs from the factory nest as text. A null host is never
    // foreign, and each call writes the bit.
    if (host != null && !(host.toString().equals(GuardFactoryAbstract.getInstance().getNest().toString())))
    {
      status |= STATUS_FOREIGN;
      return true;
    }
    status &= ~STATUS_FOREIGN;
    return false;
  }

  @Override
  public IConditionSource updateCondition() throws SQLException
  {
    return this;
  }

  @Override
  public boolean isDropConfig()
  {
    return (status & STATUS_DROP_CONFIG) != 0;
  }

  @Override
  public void setDropConfig(boolean on)
  {
    if (on)
    {
      status |= STATUS_DROP_CONFIG;
    }
    else
    {
      status &= ~STATUS_DROP_CONFIG;
    }
  }

  @Override
  public boolean isEngineerIgnore()
  {
    return (status & STATUS_ENGINEER_IGNORE) != 0;
  }

  @Override
  public void setEngineerIgnore(boolean on)
  {
    if (on)
    {
      status |= STATUS_ENGINEER_IGNORE;
    }
    else
    {
      status &= ~STATUS_ENGINEER_IGNORE;
    }
  }

  @Override
  public boolean isLockMainChannel()
  {
    return (status & STATUS_LOCK_MAIN_CHANNEL) != 0;
  }

  @Override
  public void setLockMainChannel(boolean on)
  {
    if (on)
    {
      status |= STATUS_LOCK_MAIN_CHANNEL;
    }
    else
    {
      status &= ~STATUS_LOCK_MAIN_CHANNEL;
    }
  }

  @Override
  public boolean isReservedSim()
  {
    return (status & STATUS_RESERVED_SIM) != 0;
  }

  @Override
  public void setReservedSim(boolean on)
  {
    if (on)
    {
      status |= STATUS_RESERVED_SIM;
    }
    else
    {
      status &= ~STATUS_RESERVED_SIM;
    }
  }

  @Override
  public boolean isReservedChannel()
  {
    return (status & STATUS_RESERVED_CHANNEL) != 0;
  }

  @Override
  public void setReservedChannel(boolean on)
  {
    if (on)
    {
      status |= STATUS_RESERVED_CHANNEL;
    }
    else
    {
      status &= ~STATUS_RESERVED_CHANNEL;
    }
  }

  @Override
  public UUID getUuid()
  {
    return uuid;
  }

  @Override
  public IDevice setUuid(UUID uuid)
  {
    this.uuid = uuid;
    return this;
  }

  @Override
  public IDevice rawUpdate() throws SQLException
  {
    return this;
  }

  @Override
  public IConditionSource rawUpdateCondition() throws SQLException
  {
    return this;
  }

  @Override
  public String toString()
  {
    // An empty description gives a fixed label, chosen by whether the ID is -1. The remark is
    // appended after ", " with the literal two-character sequences \r and \n, not real line
    // breaks, replaced by spaces.
    return (description.isEmpty() ? deviceID == -1 ? "Новый прибор" : "Прибор № " + getNumber() : getNumber() + ": " + description)
            + (remark.isEmpty() ? "" : (", " + remark.replace("\\r\\n", " ").replace("\\r", " ").replace("\\n", " ")));
  }

  @Override
  public IDevice setLinkStatus(LinkStatus linkStatus)
  {
    this.linkStatus = linkStatus;
    return this;
  }

  @Override
  public String getJupiter7ImportNeedThisTrash()
  {
    return this.jupiter7ImportNeedThisTrash;
  }

  @Override
  public void setJupiter7ImportNeedThisTrash(String jupiter7ImportNeedThisTrash)
  {
    this.jupiter7ImportNeedThisTrash = jupiter7ImportNeedThisTrash;
  }

  @Override
  public String getBarCode()
  {
    return barCode;
  }

  @Override
  public void setBarCode(String barCode)
  {
    this.barCode = barCode;
  }

  @Override
  public boolean isBlockedByLicense()
  {
    return (status & STATUS_BLOCKED_BY_LICENSE) != 0;
  }

  @Override
  public void setBlockedByLicense(boolean on)
  {
    if (on)
    {
      status |= STATUS_BLOCKED_BY_LICENSE;
    }
    else
    {
      status &= ~STATUS_BLOCKED_BY_LICENSE;
    }
  }

  @Override
  public boolean isMobileDevice()
  {
    return (status & STATUS_MOBILE_DEVICE) != 0;
  }

  @Override
  public IDevice setMobileDevice(boolean on)
  {
    if (on)
    {
      status |= STATUS_MOBILE_DEVICE;
    }
    else
    {
      status &= ~STATUS_MOBILE_DEVICE;
    }
    return this;
  }

  @Override
  public boolean isExtenderHacked()
  {
    for (IExtender e : extenders)
    {
      if (e.isBoxOpened())
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public List<Map.Entry<String, Timestamp>> getConnections()
  {
    // Returns a sorted copy, newest first, so changes to the list do not touch the map.
    List<Map.Entry<String, Timestamp>> list = new ArrayList<>(connections.entrySet());
    Collections.sort(list, new Comparator<Map.Entry<String, Timestamp>>()
    {
      @Override
      public int compare(Map.Entry<String, Timestamp> o1, Map.Entry<String, Timestamp> o2)
      {
        return o2.getValue().compareTo(o1.getValue());
      }
    });
    return list;
  }

  @Override
  public void addConnection(String address, int port)
  {
    // After adding, it trims to the three newest: with four entries, index 3 of the newest-first
    // list is the oldest and is removed.
    connections.put(address + ":" + port, AtomTime.currentTime());
    while (connections.size() > 3)
    {
      Map.Entry<String, Timestamp> e = getConnections().get(3);
      connections.remove(e.getKey());
    }
  }

  public boolean isConfiguringEnable()
  {
    return configuringEnable;
  }

  public void setConfiguringEnable(boolean configuringEnable)
  {
    this.configuringEnable = configuringEnable;
  }

  public boolean isConfiguringBlocked() {
    return configuringBlocked;
  }

  public void setConfiguringBlocked(boolean configuringBlocked) {
    this.configuringBlocked = configuringBlocked;
  }

  public boolean isConfiguringComplete()
  {
    return configuringComplete;
  }

  public void setConfiguringComplete(boolean configuringComplete)
  {
    this.configuringComplete = configuringComplete;
  }

  public boolean isConfiguringStarted()
  {
    return configuringStarted;
  }

  public void setConfiguringStarted(boolean configuringStarted) {
    this.configuringStarted = configuringStarted;
  }

  @Override
  public Timestamp getCreated() {
    return created;
  }

  @Override
  public void setCreated(Timestamp created) {
    this.created = created;
  }

  @Override
  public LinkStatus getMainLinkStatus() {
    return mainLinkStatus;
  }

  @Override
  public IDevice setMainLinkStatus(LinkStatus mainLinkStatus) {
    this.mainLinkStatus = mainLinkStatus;
    return this;
  }

  @Override
  public boolean isRemoveAllowed() {
    // Removal is refused while an armed, linked section holds a counted sensor in state NORMA.
    // Excluded, blocked, test, special-type and patrol sensors do not count.
    for (ISection sec : getSections()) {
      if (sec.isStatusArmed() && sec.getObjectID() != -1) {
        // Locks on the sensor set object itself while iterating it.
        synchronized (sec.getSensors()) {
          Set<ISensor> senss = sec.getSensors();
          if (!senss.isEmpty()) {
            for (ISensor s : senss) {
              if (!s.isExcluded()) {
                if (s.isBlocked()) {
                  continue;
                }
                if (s.isTest()) {
                  continue;
                }
                if (s.isSpecialTypeSensor()) {
                  continue;
                }
                if (s.getType() == SensorType.TYPE_PATRUL) {
                  continue;
                }
                if (s.getState() == SensorState.NORMA) {
                  return false;
                }
              }
            }
          }
        }
      }
    }
    return true;
  }

  public boolean isSemicolonSupported() {
    return semicolonSupported;
  }

  public void setSemicolonSupported(boolean semicolonSupported) {
    this.semicolonSupported = semicolonSupported;
  }

  @Override
  public void setBurnVCKey(String key) {
    this.burnVCKey = key;
  }
  
  @Override
  public String getBurnVCKey() {
    return this.burnVCKey;
  }
  
  public ChargeLevel getChargeLevel() {
    return chargeLevel;
  }

  public void setChargeLevel(ChargeLevel chargeLevel) {
    this.chargeLevel = chargeLevel;
  }

  @Override
  public DutyModData getDutyModData() {
    return dutyModData;
  }

  @Override
  public boolean isSaturn() {
    // True when typeID is non-empty and begins with "S".
    if (typeID != null && !typeID.isEmpty() && typeID.startsWith("S")) {
      return true;
    }
    return false;
  }

}
