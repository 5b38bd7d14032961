/*
 * Models one section of a device: its IDs and index, its alarm, fault and guard statuses with
 * their change times, a bit-flag status word, and text fields, and converts it to and from two
 * binary forms. The byte-array form (parsing constructor and createPacket) carries numeric IDs.
 * The EPPSBuffer form (pack and apply) carries object and device idents instead; apply resolves
 * them back to IDs and keeps any that fail for a later apply(remote, originID, tz) retry.
 * calcCondition recomputes the three statuses from the device sensors that getSensors collects for
 * this section's index, then maps the result to a condition through GuardFactoryAbstract. Status
 * times are held as given and shifted between a time zone and UTC only when a zone is passed to
 * the codecs.
 */
package smpo.common.prototypes;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.BroadcastType;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.SectionState;
import smpo.common.enums.SectionType;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.interfaces.ICondition;
import smpo.common.interfaces.IConditionSource;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.Condition;
import smpo.common.primitives.Descriptor;
import smpo.common.primitives.KtsCheckBox;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

public class SectionPrototype  implements IPackable, ISection, Comparable<ISection>, IEPPSObject {

  /**
   * Bit masks inside status, each with its own is/set pair; calcCondition reads and writes the
   * KTS, fire, control, gas, water and tech bits, and getSensors sets the virtual bit.
   */
  private static final int STATUS_KTS = 0x01;
  private static final int STATUS_FIRE = 0x02;
  private static final int STATUS_CONTROL = 0x04;
  private static final int STATUS_WATER = 0x08;
  private static final int STATUS_GAS = 0x10;
  private static final int STATUS_TEST = 0x20;
  private static final int STATUS_TESTED = 0x40;
  private static final int STATUS_TECH = 0x80;
  private static final int STATUS_VIRTUAL = 0x100;
  private static final int STATUS_CONDITION_PRIORITY = 0x200;
  private static final int STATUS_ACTUALIZED = 0x1000;
  private static final int STATUS_DELETED = 1 << 15;
  
  /**
   * -1 means unset; the parsing constructor maps an all-ones 32-bit value to -1 for the three IDs.
   */
  protected long sectionID = -1;
  protected long deviceID = -1;
  protected long objectID = -1;
  protected int index = -1;
  protected long delay = 0;
  protected AlarmStatus alarmStatus = AlarmStatus.Unknown;
  protected FaultStatus faultStatus = FaultStatus.Unknown;
  protected GuardStatus guardStatus = GuardStatus.Unknown;
  protected Timestamp alarmStatusTime = new Timestamp(0);
  protected Timestamp faultStatusTime = new Timestamp(0);
  protected Timestamp guardStatusTime = new Timestamp(0);  
  protected int status = 0;
  protected String description = "";
  protected String number = "";
  protected String customName = "";
  protected String armMessage = "";
  protected Set<ISensor> sensors = null;

  public SectionPrototype() {
		    
  }
  
  /**
   * Parses without a zone, so the wire times are kept as they arrive.
   */
  public SectionPrototype(byte[] packet, int offset) {
    this(packet, offset, null);
  }
  
  /**
   * Bytes consumed by the parsing constructor, so a caller can step to the next record; it stays 0
   * for objects built any other way.
   */
  protected transient int packedSize = 0;
  public SectionPrototype(byte[] packet, int offset, TimeZone tz) {
    // The size word counts its own header bytes, as createPacket writes it, and bounds every
    // optional read below.
    int sz = Toolbox.unpackWord(packet, offset);
    packedSize = 2;
    // 0xFFFF marks an extended 32-bit size field
    if ( sz == 0xFFFF ) {
      // Extended form: after the 0xFFFF marker, a 4-byte size follows, and the header is 6 bytes
      // in all.
      sz = (int)Toolbox.unpackDWord(packet, offset + packedSize);
      packedSize += 4;
    }
    // Only a size larger than the header means a body follows; a header-only record leaves every
    // field at its default.
    if ( sz > packedSize ) {
      sectionID = Toolbox.unpackDWord(packet, offset + packedSize);
      packedSize += 4;
      // The all-ones value is read as unset, matching the -1 defaults.
      if ( sectionID == 0xFFFFFFFFL ) {
        sectionID = -1;
      }
      deviceID = Toolbox.unpackDWord(packet, offset + packedSize);
      packedSize += 4;
      if ( deviceID == 0xFFFFFFFFL ) {
        deviceID = -1;
      }
      objectID = Toolbox.unpackDWord(packet, offset + packedSize);
      packedSize += 4;
      if ( objectID == 0xFFFFFFFFL ) {
        objectID = -1;
      }
      // Index uses a 16-bit all-ones value as its unset marker.
      index = Toolbox.unpackWord(packet, offset + packedSize);
      packedSize += 2;
      if ( index == 0xFFFF ) {
        index = -1;
      }
      
      // Ordinals outside an enum fall back to its Unknown constant through enumAt, so a newer or
      // corrupt value never throws.
      alarmStatus  = enumAt(AlarmStatus.values(), Toolbox.unpackWord(packet, offset + packedSize), AlarmStatus.Unknown);
      packedSize += 2;
      faultStatus  = enumAt(FaultStatus.values(), Toolbox.unpackWord(packet, offset + packedSize), FaultStatus.Unknown);
      packedSize += 2;
      guardStatus  = enumAt(GuardStatus.values(), Toolbox.unpackWord(packet, offset + packedSize), GuardStatus.Unknown);
      packedSize += 2;
      
      // State, type and begin time are read only to move past their bytes and are not kept;
      // createPacket writes UNKNOWN, Unknown and 0 in those slots.
      SectionState state = enumAt(SectionState.values(), Toolbox.unpackWord(packet, offset + packedSize), SectionState.UNKNOWN);
      packedSize += 2;
      SectionType type = enumAt(SectionType.values(), Toolbox.unpackWord(packet, offset + packedSize), SectionType.Unknown);
      packedSize += 2;
      // Times travel as whole seconds; multiplying by 1000 gives milliseconds, and with a zone
      // given, the wire value is read as local time and moved to UTC.
      Timestamp beginTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
      if ( tz != null ) {
        beginTime = AtomTime.toUTC(tz, beginTime);
      }      
      packedSize += 4;
      
      alarmStatusTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
      if ( tz != null ) {
        alarmStatusTime = AtomTime.toUTC(tz, alarmStatusTime);
      }      
      packedSize += 4;
      faultStatusTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
      if ( tz != null ) {
        faultStatusTime = AtomTime.toUTC(tz, faultStatusTime);
      }      
      packedSize += 4;
      guardStatusTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
      if ( tz != null ) {
        guardStatusTime = AtomTime.toUTC(tz, guardStatusTime);
      }      
      packedSize += 4;      
            
      status = Toolbox.unpackWord(packet, offset + packedSize);
      packedSize += 2;      
      
      // Each string advances by its own packed size, so the next offset depends on the string just
      // read.
      description = Toolbox.unpackString(packet, offset + packedSize);
      packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
      number = Toolbox.unpackString(packet, offset + packedSize);
      packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
      
      // Trailing fields are read only while the declared size still has room, so a shorter record
      // leaves delay at 0 and the two strings empty.
      if ( packedSize < sz ) {
        delay = Toolbox.unpackDWord(packet, offset + packedSize);
        packedSize += 4;
        // An all-ones delay becomes -1, mirroring the ID sentinels.
        if ( delay == 0xFFFFFFFFL ) {
          delay = -1;
        }
      }
      if ( packedSize < sz ) {
        customName = Toolbox.unpackString(packet, offset + packedSize);
        packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
      }
      if ( packedSize < sz  ) {
        armMessage = Toolbox.unpackString(packet, offset + packedSize);
        packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
      }
    }
    // Moves packedSize up to the declared size, clamped to the bytes actually present, so unread
    // trailing bytes are skipped; e.g. sz 120 with 100 bytes parsed and 110 bytes left after
    // offset gives max(100, min(120, 110)) = 110.
    if ( packedSize < sz ) {
      packedSize = Math.max(packedSize, Math.min(sz, packet.length - offset));
    }
  }

  /**
   * Maps a wire ordinal to a constant and returns fallback for negative or too-large values rather
   * than throwing.
   */
  private static <E extends Enum<E>> E enumAt(E[] values, int ordinal, E fallback) {
    return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
  }

  @Override
  public byte[] createPacket() {
    // Without a zone, times are written unshifted.
    return createPacket(null);
  }
  
  @Override
  public byte[] createPacket(TimeZone tz) {
    // Field order must mirror the parsing constructor, including the placeholder state, type and
    // begin-time slots.
    byte[] packet = Toolbox.packDWord(sectionID);
    packet = Toolbox.append(packet, Toolbox.packDWord(deviceID));
    packet = Toolbox.append(packet, Toolbox.packDWord(objectID));
    packet = Toolbox.append(packet, Toolbox.packWord(index));
    packet = Toolbox.append(packet, Toolbox.packWord(alarmStatus.ordinal()));
    packet = Toolbox.append(packet, Toolbox.packWord(faultStatus.ordinal()));
    packet = Toolbox.append(packet, Toolbox.packWord(guardStatus.ordinal()));
    packet = Toolbox.append(packet, Toolbox.packWord(SectionState.UNKNOWN.ordinal()));
    packet = Toolbox.append(packet, Toolbox.packWord(SectionType.Unknown.ordinal()));
    packet = Toolbox.append(packet, Toolbox.packDWord(0L));
    // Times are written as seconds since the epoch, shifted from UTC to local first when a zone is
    // given; milliseconds below a second are lost.
    packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, alarmStatusTime) : alarmStatusTime).getTime() / 1000));    
    packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, faultStatusTime) : faultStatusTime).getTime() / 1000));    
    packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, guardStatusTime) : guardStatusTime).getTime() / 1000));    
    packet = Toolbox.append(packet, Toolbox.packWord(status));
    packet = Toolbox.append(packet, Toolbox.packString(description));
    packet = Toolbox.append(packet, Toolbox.packString(number));
    packet = Toolbox.append(packet, Toolbox.packDWord(delay));
    packet = Toolbox.append(packet, Toolbox.packString(customName));
    packet = Toolbox.append(packet, Toolbox.packString(armMessage));
    // Size header counts itself: a 2-byte word for short records, or 0xFFFF then a 4-byte size for
    // long ones; e.g. a 100-byte body gets header 102, while a 65533-byte body (65533 + 2 = 65535)
    // takes the extended form with size 65539.
    if ( packet.length + 2 >= 0xFFFF ) {
      return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
    } else {
      return Toolbox.append(Toolbox.packWord(packet.length + 2), packet); 
    }
  }

  @Override
  public int getPackedSize() {
    return packedSize;
  }
  
  @Override
  public long getId() {
    return sectionID;
  }
  @Override
  public ISection setId(long sectionID) {
    this.sectionID = sectionID;
    return this;
  }
  
  @Override
  public long getDeviceID() {
    return deviceID;
  }
  @Override
  public void setDeviceID(long deviceID) {
    this.deviceID = deviceID;
  }
  
  @Override
  public long getStatus() {
    return status;
  }
  @Override
  public void setStatus(long status) {
    // Narrowed to int, so bits above the lowest 32 are dropped.
    this.status = (int)status;
  }
  
  @Override
  public String getDescription() {
    return description;
  }
  @Override
  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public boolean isStatusAlarm() {
    return alarmStatus == AlarmStatus.Alarm;
  }

  @Override
  public boolean isStatusArmed() {
    return guardStatus == GuardStatus.Guard;
  }	

   @Override
   public boolean isStatusPartial() {
     return  guardStatus == GuardStatus.Partial;
   }



  @Override
  public boolean isStatusFault() {
    return faultStatus == FaultStatus.Fault;
  }
  @Override
  public long getObjectID() {
    return objectID;
  }
  @Override
  public void setObjectID(long objectID) {
    this.objectID = objectID;
  }
  @Override
  public int getIndex() {
    return index;
  }
  @Override
  public void setIndex(int index) {
    this.index = index;
  }
  @Override
  public AlarmStatus getAlarmStatus() {
    return alarmStatus;
  }
  @Override
  public void setAlarmStatus(AlarmStatus alarmStatus) {
    this.alarmStatus = alarmStatus;
  }
  @Override
  public FaultStatus getFaultStatus() {
    return faultStatus;
  }
  @Override
  public void setFaultStatus(FaultStatus faultStatus) {
    this.faultStatus = faultStatus;
  }
  @Override
  public GuardStatus getGuardStatus() {
    return guardStatus;
  }
  @Override
  public void setGuardStatus(GuardStatus guardStatus) {
    this.guardStatus = guardStatus;
  }
  
  @Override
  public Timestamp getAlarmStatusTime() {
    return alarmStatusTime;
  }
  @Override
  public void setAlarmStatusTime(Timestamp alarmStatusTime) {
    this.alarmStatusTime = alarmStatusTime;
  }
  @Override
  public Timestamp getFaultStatusTime() {
    return faultStatusTime;
  }
  @Override
  public void setFaultStatusTime(Timestamp faultStatusTime) {
    this.faultStatusTime = faultStatusTime;
  }
  @Override
  public Timestamp getGuardStatusTime() {
    return guardStatusTime;
  }
  @Override
  public void setGuardStatusTime(Timestamp guardStatusTime) {
    this.guardStatusTime = guardStatusTime;
  }
  
  @Override
  public String getNumber() {
    // Falls back to the ID as text, so a section with ID 17 and no number reports "17", and an
    // unset ID reports "-1".
    return number.isEmpty() ? "" + sectionID : number;
  }
  
  @Override
  public void setNumber(String key) {
    this.number = key;
  }

  @Override
  public Descriptor calcCondition() {
    // Previous statuses, compared at the end to decide whether a change time is refreshed.
    AlarmStatus saveAlarmStatus = alarmStatus;
    FaultStatus saveFaultStatus = faultStatus;
    GuardStatus saveGuardStatus = guardStatus;
    
    try {
      IDevice dev = GuardFactoryAbstract.getInstance().getDevice(deviceID);
      IWatcher w = GuardFactoryAbstract.getInstance().getWatcher(dev.getWatcherId());
      
      // Stays true when the watcher has no armKTSSections parameter.
      boolean armKTSSections = true;
      
      try {
        armKTSSections = (Boolean)w.getParam("armKTSSections");
      } catch ( ParameterNotFoundException e ) {
      } 

      // A device blocked by either check forces the section to not-alarm, not-guard and not-fault
      // without looking at sensors.
      if ( !dev.isBlocked() && !dev.isBlockedByLicense() ) {
        boolean init = false;
        boolean wasDisarm = false;
        boolean wasArm = false;
        boolean wasGuardSensor = false;
        boolean wasArmedSection = guardStatus == GuardStatus.Guard;
        // Holds the device's sensor list while walking this section's sensors; getSensors rebuilds
        // the section set from that list on each call.
        synchronized(dev.getSensors()) {          
          Set<ISensor> senss = getSensors();
          for ( ISensor s : senss ) {
            // Excluded, blocked, test and patrol sensors take no part; if every sensor is skipped,
            // alarm and fault keep their earlier values.
            if ( s.isExcluded() || s.isBlocked() || s.isTest() || s.getType() == SensorType.TYPE_PATRUL ) {
              continue;
            }
            // The first counted sensor resets alarm and fault, so they end as Alarm or Fault only
            // if some counted sensor reports it now.
            if ( !init ) {
              init = true;
              alarmStatus = AlarmStatus.NotAlarm;
              faultStatus = FaultStatus.NotFault;
            }
            // A sensor in alarm does not also mark fault, so fault comes only from sensors not in
            // alarm.
            if ( s.isStatusAlarm() ) {
              alarmStatus = AlarmStatus.Alarm;
            } else if ( s.isStatusFault() ) {
              faultStatus = FaultStatus.Fault;
            }
            // Special sensor types only ever set their flag in this loop; clearing happens after
            // it.
            boolean undisarmed = false;
            if ( s.isFireSensor() ) {
              setFire(true);
              undisarmed = true;
            } else if ( s.isKtsSensor() ) {
              setKts(true);
              undisarmed = true;
            } else if ( s.isControlSensor() ) {
              setControl(true);
              undisarmed = true;
            } else if ( s.isGasSensor() ) {
              setGas(true);
              undisarmed = true;
            } else if ( s.isWaterSensor() ) {
              setWater(true);
              undisarmed = true;
            } else if ( s.isTechSensor() ) {
              setTech(true);
              undisarmed = true;
            } else {
              // Ordinary sensors vote on the guard state; while the section was armed, a sensor in
              // alarm or fault still counts as armed.
              wasGuardSensor = true;
              if ( s.isStatusArmed() || (wasArmedSection && (s.isStatusAlarm() || s.isStatusFault())) ) {
                wasArm = true;
              } else {
                wasDisarm = true;
              }
            }
            // Special-type sensors in UNLOCK state are put back to NORMA.
            if ( undisarmed && s.getState() == SensorState.UNLOCK ) {
              s.setState(SensorState.NORMA);
            }
          }
        }
        // Any ordinary sensor clears all six special flags; with none, the earlier armed state
        // carries over into the vote below.
        if ( wasGuardSensor ) {
          setKts(false);
          setFire(false);
          setGas(false);
          setWater(false);
          setTech(false);
          setControl(false);
        } else {
          wasArm = wasArmedSection;
        }
        // With the watcher setting on, a KTS, fire, water, gas or tech section is forced to Guard;
        // control is not in this test.
        if ( armKTSSections && (isKts() || isFire() || isWater() || isGas() || isTech()) ) {
          guardStatus = GuardStatus.Guard;
        } else if( !isConditionPriority() && !isControl()){              
          if ( wasArm && wasDisarm ) {
            guardStatus = GuardStatus.Partial;
          } else if ( wasArm ) {
            guardStatus = GuardStatus.Guard;
          } else {
            guardStatus = GuardStatus.NotGuard;
          }
        }
      } else {
        alarmStatus = AlarmStatus.NotAlarm;
        guardStatus = GuardStatus.NotGuard;
        faultStatus = FaultStatus.NotFault;        
      }
    } catch ( Exception e ) {      
    }
    
    // Any exception above is swallowed, so statuses may be partly updated here; precedence is
    // alarm, fault, armed, partial, then the rest, and only the time of the deciding status is
    // refreshed, and only when it changed.
    if ( isStatusAlarm() ) {
      if ( saveAlarmStatus != alarmStatus) {
        alarmStatusTime = AtomTime.currentTime();
      }
      
      return GuardFactoryAbstract.getInstance().getObjectCondition(2L);
    } else if ( isStatusFault() ) {
      if ( saveFaultStatus != faultStatus) {
        faultStatusTime =  AtomTime.currentTime();
      }
      return GuardFactoryAbstract.getInstance().getObjectCondition(6L);
    } else if ( isStatusArmed() ) {
      if ( saveGuardStatus != guardStatus) {
        guardStatusTime = AtomTime.currentTime(); 
      }
      return GuardFactoryAbstract.getInstance().getObjectCondition(4L);
    } else if ( isStatusPartial() ) {
      if ( saveGuardStatus != guardStatus) {
        guardStatusTime = AtomTime.currentTime(); 
      }
      return GuardFactoryAbstract.getInstance().getObjectCondition(11L);
    } else {
      if ( saveGuardStatus != guardStatus) {
        guardStatusTime = AtomTime.currentTime(); 
      }
      return GuardFactoryAbstract.getInstance().getObjectCondition(5L);
    }
  }

  @Override
  public int compareTo(ISection o) {
    // Orders by device ID, then by index within the same device.
    if ( deviceID != o.getDeviceID() ) { 
      return (int)(deviceID - o.getDeviceID());
    }
    return index - o.getIndex();
  }
  
  @Override
  public String getTimeZone() {
    // Prefers the object's zone, then the device's, then the default; any lookup failure falls
    // through to the next choice.
    try {
      return GuardFactoryAbstract.getInstance().getObject(objectID).getTimeZone();
    } catch ( Exception e  ) {      
    }
    try {
      return GuardFactoryAbstract.getInstance().getDevice(deviceID).getTimeZone();
    } catch ( Exception e  ) {      
    }
    return Tz.getDefaultID();
  }

  @Override
  public long getDelay() {
    return delay;
  }

  @Override
  public void setDelay(long delay) {
    this.delay = delay;
  }
  
  @Override
  public Set<ISensor> getSensors() {
    // One set instance is reused and cleared, so a set returned earlier is emptied and refilled by
    // every call.
    if ( sensors == null ) {
      sensors = new CopyOnWriteArraySet<ISensor>();
    } else {
      sensors.clear();
    }
    try {
      IDevice dev = GuardFactoryAbstract.getInstance().getDevice(deviceID);
      
      List<ISensor> list = dev.getSensors();
      
      // A device without sensors marks this section virtual, which makes isEmpty report it as not
      // empty.
      if ( list.isEmpty() ) {
        setVirtual(true);
      } else {
        for ( ISensor s : list ) {
          // Membership is by matching section index on the same device.
          if ( s.getSectionIndex() == index ) { 
            sensors.add(s);
          }
        }
        setVirtual(false);
      }
    } catch (DeviceNotFoundException e) {
    }
    // If the device is unknown, the set comes back empty and the virtual flag keeps its earlier
    // value.
    return sensors;
  }

  @Override
  public String getCustomName() {
    return customName;
  }

  @Override
  public void setCustomName(String customName) {
    this.customName = customName;
  }
  
  @Override
  public boolean isKts() {
    return (status & STATUS_KTS) != 0;
  }
  @Override
  public void setKts(boolean on) {
    if ( on ) {
      status |= STATUS_KTS;
    } else {
      status &= ~STATUS_KTS;
    }
  }
  
  public boolean isVirtual() {
    return (status & STATUS_VIRTUAL) != 0;
  }
  
  public void setVirtual(boolean on) {
    if ( on ) {
      status |= STATUS_VIRTUAL;
    } else {
      status &= ~STATUS_VIRTUAL;
    }
  }  

  @Override
  public boolean isFire() {
    return (status & STATUS_FIRE) != 0;
  }
  @Override
  public void setFire(boolean on) {
    if ( on ) {
      status |= STATUS_FIRE;
    } else {
      status &= ~STATUS_FIRE;
    }
  }
  
  @Override
  public boolean isActualized() {
    return (status & STATUS_ACTUALIZED) != 0;
  }
  @Override
  public void setActualized(boolean on) {
    if ( on ) {
      status |= STATUS_ACTUALIZED;
    } else {
      status &= ~STATUS_ACTUALIZED;
    }
  }
  @Override
  public boolean isControl() {
    return (status & STATUS_CONTROL) != 0;
  }
  @Override
  public void setControl(boolean on) {
    if ( on ) {
      status |= STATUS_CONTROL;
    } else {
      status &= ~STATUS_CONTROL;
    }
  }

  @Override
  public boolean isGas() {
    return (status & STATUS_GAS) != 0;
  }

  @Override
  public void setGas(boolean on) {
    if ( on ) {
      status |= STATUS_GAS;
    } else {
      status &= ~STATUS_GAS;
    }
  }

  @Override
  public boolean isWater() {
    return (status & STATUS_WATER) != 0;
  }

  @Override
  public void setWater(boolean on) {
    if ( on ) {
      status |= STATUS_WATER;
    } else {
      status &= ~STATUS_WATER;
    }
  }

  @Override
  public boolean isTech() {
    return (status & STATUS_TECH) != 0;
  }

  @Override
  public void setTech(boolean on) {
    if ( on ) {
      status |= STATUS_TECH;
    } else {
      status &= ~STATUS_TECH;
    }
  } 
  
  @Override
  public boolean isSpecialTypeSection() {
    return isKts() || isControl() || isFire() || isGas() || isWater() || isTech();
  }
 
  @Override
  public String getArmMessage() {
    return armMessage;
  }
  @Override
  public void setArmMessage(String armMessage) {
    this.armMessage = armMessage;
  }
  
  @Override
  public boolean isEmpty() {
    // Uses the set left by the last getSensors call without refreshing it; before any call, a
    // non-virtual section counts as empty.
    if ( isVirtual() ) {
      return false;
    }
    boolean empty = true;
    if ( sensors != null ) {
      for ( ISensor s : sensors ) {
        if ( !s.isExcluded() ) {
          empty = false;
          break;
        }
      }
    }
    return empty;
  }

  @Override
  public Object createInstance(byte[] packet, int offset) {
    return new SectionPrototype(packet, offset);
  }

  @Override
  public EPPSBuffer pack(TimeZone tz) {
    // Sends idents instead of numeric IDs; a missing device or object is sent as an empty ident,
    // and the field order must match apply.
    String numDevice;
    try {
      numDevice = ((IEPPSObject)GuardFactoryAbstract.getInstance().getDevice(deviceID)).ident();
    } catch (DeviceNotFoundException ex) {
      numDevice = "";
    }
    String numObject;
    try {
      numObject = ((IEPPSObject)GuardFactoryAbstract.getInstance().getObject(objectID)).ident();
    } catch (ObjectNotFoundException ex) {
      numObject = "";
    }
    return new EPPSBuffer().putString(numObject).putString(numDevice).putWord(index).
        putWord(alarmStatus.ordinal()).putWord(faultStatus.ordinal()).putWord(guardStatus.ordinal()).
        putDWord((tz != null ? AtomTime.toLocal(tz, alarmStatusTime) : alarmStatusTime).getTime() / 1000).
        putDWord((tz != null ? AtomTime.toLocal(tz, faultStatusTime) : faultStatusTime).getTime() / 1000).
        putDWord((tz != null ? AtomTime.toLocal(tz, guardStatusTime) : guardStatusTime).getTime() / 1000).
        putWord(status).putString(description).putString(number).putDWord(delay).
        putString(customName).putString(armMessage).createMarked();
  }
  
  @Override
  public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
    // Stays true unless an ident fails to resolve; that ident is then stored for apply(remote,
    // originID, tz) to retry.
    boolean complete = true;
    try {
    // Marked before reading and released in finally, whatever the outcome.
    packet.mark();
    String ident = packet.getString();
    try {
      // An empty object ident leaves objectID as it was; the device ident is always looked up.
      if ( !ident.isEmpty() ) {
        objectID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID)).getId();
      }
    } catch ( Exception ex ) {
      Log.log("objectFactory", "section. object: " + ident).error(ex, ex);
      objectID = -1;
      objectIdent = ident;
      complete = false;
    }
    ident = packet.getString();
    try {
      deviceID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE, ident, originID)).getId();
    } catch ( Exception ex ) {
      Log.log("objectFactory", "section. device: " + ident).error(ex, ex);
      deviceID = -1;
      deviceIdent = ident;
      complete = false;
    }
    index = packet.getWord();             
    alarmStatus = enumAt(AlarmStatus.values(), packet.getWord(), AlarmStatus.Unknown);
    faultStatus = enumAt(FaultStatus.values(), packet.getWord(), FaultStatus.Unknown);
    guardStatus = enumAt(GuardStatus.values(), packet.getWord(), GuardStatus.Unknown);
    // Each branch reads a single DWord, so the buffer advances by one field either way.
    alarmStatusTime = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000)) : new Timestamp(packet.getDWord() * 1000);
    faultStatusTime = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000)) : new Timestamp(packet.getDWord() * 1000);
    guardStatusTime = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000)) : new Timestamp(packet.getDWord() * 1000);
    status = packet.getWord();      
    description = packet.getString();
    number = packet.getString();
    delay = packet.getDWord();
    customName = packet.getString();
    armMessage = packet.getString();    
    } catch (OutOfBufferException e) {
    } finally {
      packet.release();
    }
    // A buffer that ends early is swallowed, keeping the fields read before it, and does not by
    // itself make the result false.
    return complete;
  }
  
  /**
   * Idents that failed to resolve in apply; empty means nothing is pending.
   */
  protected transient String objectIdent = "";
  protected transient String deviceIdent = "";
  @Override
  public boolean apply(UUID remote, long originID, TimeZone tz) {
    boolean complete = true;
    if ( !objectIdent.isEmpty() ) {
      try {
        objectID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, objectIdent, originID)).getId();
        objectIdent = "";
      } catch ( Exception ex ) {
        Log.log("objectFactory", "section. apply object: " + objectIdent).error(ex, ex);
        objectID = -1;
        complete = false;
      }
    }
    if (!deviceIdent.isEmpty() ) {
      try {
        deviceID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE, deviceIdent, originID)).getId();
        deviceIdent = "";
      } catch ( Exception ex ) {
        Log.log("objectFactory", "section. apply device: " + deviceIdent).error(ex, ex);
        deviceID = -1;
        complete = false;
      }
    }
    return complete;
  }
  
  @Override
  public ICondition getCondition() {
    try {
      IDevice dev = GuardFactoryAbstract.getInstance().getDevice(deviceID);      
      // Builds a section-type condition from the current fields, using the device's host as nest
      // when it has one; an unknown device yields a blank Condition.
      ICondition c = new Condition().setType(BroadcastType.Section).setId(sectionID).setFlags(status);
      c.setNest(dev.getHost() == null ? dev.getNest() : dev.getHost());
      c.setUpdated(dev.getUpdated());
      c.setAlarmStatus(alarmStatus);
      c.setFaultStatus(faultStatus);
      c.setGuardStatus(guardStatus);
      return c;
    } catch (DeviceNotFoundException ex) {
    }
    return new Condition();
  } 

  @Override
  public EPPSObjectType type() {
    return EPPSObjectType.SECTION;      
  }

  @Override
  public String ident() {
    // Device ident, a colon, then the index, e.g. "12:3"; an unknown device gives ":3" and prints
    // the stack trace.
    String str = "";
    try {
      IEPPSObject dev = (IEPPSObject)GuardFactoryAbstract.getInstance().getDevice(deviceID);
      str += dev.ident();
    } catch (DeviceNotFoundException ex) {
      ex.printStackTrace(System.err);
    }
    return str + ":" + index;
  }

  @Override
  public long getConditionID() {
    // Same precedence and IDs as calcCondition, but from the stored statuses without recomputing
    // them; 5 is the result when none applies.
    long conditionID = 5L;
    if ( alarmStatus == AlarmStatus.Alarm ) {
      conditionID = 2L;
    } else if ( faultStatus == FaultStatus.Fault ) {
      conditionID = 6L;
    } else if ( guardStatus == GuardStatus.Guard ) {
      conditionID = 4L;        
    } else if ( guardStatus == GuardStatus.Partial ) {
      conditionID = 11L;
    }
    return conditionID;
  }
  @Override
  public void setConditionID(long conditionId) {    
  }
  @Override
  public long getWatcherId() {
    // The watcher comes from the device; an unknown device gives -1.
    try {
      return GuardFactoryAbstract.getInstance().getDevice(deviceID).getWatcherId();
    } catch (DeviceNotFoundException ex) {      
    }
    return -1;
  }
  @Override
  public ISection setWatcherId(long id) {
    // The watcher is not stored here, so the ID passed is ignored.
    return this;
  }
  @Override
  public IConditionSource updateCondition() throws SQLException {
    return this;
  }
  @Override
  public IConditionSource rawUpdateCondition() throws SQLException {
    return this;
  }
  
  @Override
  public ISection actualize(ISection s) {
    // Copies every field but sectionID, then refreshes the sensor set; s must be a
    // SectionPrototype or the cast throws ClassCastException, and since s.getNumber() substitutes
    // the ID for an empty number, that ID text becomes this number.
    deviceID = s.getDeviceID();
    objectID = s.getObjectID();
    index = s.getIndex();
    delay = s.getDelay();
    alarmStatus  = s.getAlarmStatus();
    faultStatus  = s.getFaultStatus();
    guardStatus  = s.getGuardStatus();
    alarmStatusTime = s.getAlarmStatusTime();
    faultStatusTime = s.getFaultStatusTime();
    guardStatusTime = s.getGuardStatusTime();
    status = (int)s.getStatus();    
    description = s.getDescription();    
    number = s.getNumber();
    customName = s.getCustomName();
    armMessage = s.getArmMessage();
    objectIdent = ((SectionPrototype)s).objectIdent;
    deviceIdent = ((SectionPrototype)s).deviceIdent;
    getSensors();
    return this;
  }
  @Override
  public boolean isDeleted() {
    return (status & STATUS_DELETED) != 0;
  }
  @Override
  public ISection setDeleted(boolean on) {
    if ( on ) {
      status |= STATUS_DELETED;
    } else {
      status &= ~STATUS_DELETED;
    } 
    return this;
  }  
  @Override
  public boolean isConditionPriority() {
    return (status & STATUS_CONDITION_PRIORITY) != 0;
  }
  @Override
  public ISection setConditionPriority(boolean on) {
    if ( on ) {
      status |= STATUS_CONDITION_PRIORITY;
    } else {
      status &= ~STATUS_CONDITION_PRIORITY;
    } 
    return this;
  }
  @Override
  public boolean isTest() {
    return (status & STATUS_TEST) != 0;
  }

  @Override
  public void setTest(boolean on) {
    if ( on ) {
      status |= STATUS_TEST;
    } else {
      status &= ~STATUS_TEST;
    }
  }

  @Override
  public boolean isTested() {
    return (status & STATUS_TESTED) != 0;
  }

  @Override
  public void setTested(boolean on) {
    if ( on ) {
      status |= STATUS_TESTED;
    } else {
      status &= ~STATUS_TESTED;
    }
  }
  
/**
 * Set to the creation time of each instance; none of the codecs here carries it, and clone does
 * not copy it.
 */
protected transient Timestamp testedTime = AtomTime.currentTime();
  
  @Override
  public Timestamp getTestedTime() {
    return testedTime;
  }

  @Override
  public void setTestedTime(Timestamp time) {
    this.testedTime = time;
  }

  @Override
  public SectionPrototype clone() {
    // Copies the fields the codecs carry, plus sectionID; packedSize, pending idents, testedTime
    // and the sensor set are not carried, and the Timestamp objects are shared, not duplicated.
    SectionPrototype s = new SectionPrototype();
    s.sectionID = this.sectionID;
    s.deviceID = this.deviceID;  
    s.objectID = this.objectID;  
    s.index = this.index;  
    s.delay = this.delay;  
    s.alarmStatus = this.alarmStatus;
    s.faultStatus = this.faultStatus;
    s.guardStatus = this.guardStatus;
    s.alarmStatusTime = this.alarmStatusTime;
    s.faultStatusTime = this.faultStatusTime;
    s.guardStatusTime= this.guardStatusTime;
    s.status = this.status;
    s.description = this.description;
    s.number = this.number;
    s.customName = this.customName;
    s.armMessage = this.armMessage;
    return s;
  }

  @Override
  public boolean isReadyToCheck() {
    // Ready only when the section is neither in alarm nor in fault.
    return !isStatusAlarm() && !isStatusFault();
  }

  @Override
  public KtsCheckBox prepareToCheck() throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void restoreAfterCheck(KtsCheckBox box) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void updateCheckHistory(int result) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

}
