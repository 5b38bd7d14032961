/*
 * Models one extender of a security device: its identifiers, position index, type, alarm, fault
 * and guard statuses with their change times, a status bit mask and text names. It has two wire
 * formats. The Toolbox byte-array format is read by the packet constructor and written by
 * createPacket, with a length prefix. The EPPSBuffer format is written by pack and read by apply,
 * which send the object and device as identifier strings rather than numeric IDs. Many values
 * (time zone, sensors, nest, watcher, update time) are looked up live through the
 * GuardFactoryAbstract singleton by deviceID. calcCondition recomputes the three statuses from the
 * device's sensors and the status bits, then maps them to an object condition.
 */
package smpo.common.prototypes;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.BroadcastType;
import smpo.common.enums.ExtenderType;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.ICondition;
import smpo.common.interfaces.IConditionSource;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.ISensor;
import smpo.common.primitives.Condition;
import smpo.common.primitives.Descriptor;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

/**
 * Besides its own fields, the class keeps a cached sensor list filled by getSensors, and transient
 * decoding state: packedSize from the packet constructor and unresolved identifiers left behind by
 * apply.
 */
public class ExtenderPrototype implements IPackable, Comparable<Object>, IEPPSObject, IExtender
{
	/**
	 * Bits of the status mask tested by the box-opened, reserved-power and link-fault accessors;
	 * other bits in status are kept and packed but not interpreted here.
	 */
	private final static int STATUS_BOX_OPENED = 1;
	private final static int STATUS_RESERVED_POWER = 4;
	private final static int STATUS_LINK_FAULT = 0x10;
		
	
	/**
	 * -1 means unset; on the binary wire the all-ones dword 4294967295 is read back as -1.
	 */
	protected long extenderID;
	protected long deviceID;
	protected long objectID;
	/**
	 * -1 means unset; read from the wire, the word 65535 becomes -1.
	 */
	protected int index;
	protected ExtenderType type;
	protected AlarmStatus alarmStatus; 
	protected FaultStatus faultStatus;
	protected GuardStatus guardStatus;
	/**
	 * Kept at millisecond precision in memory but carried as whole seconds on both wire formats,
	 * so packing and reading back drops the sub-second part.
	 */
	protected Timestamp alarmStatusTime;
	protected Timestamp faultStatusTime;
	protected Timestamp guardStatusTime;
	/**
	 * Bit mask tested through the STATUS_ constants; carried as a 16-bit word in both wire
	 * formats.
	 */
	protected int status;
	protected String description;
	protected String customName;
	protected int sectionIndex;
	
	/**
	 * Null until getSensors first runs; isEmpty reads this cache without refreshing it.
	 */
	protected List<ISensor> sensors;
	/**
	 * Bytes the packet constructor consumed, forced to the record's declared size; 0 for objects
	 * built any other way.
	 */
	protected transient int packedSize;
	/**
	 * Identifiers that apply could not resolve, kept so the buffer-less apply can retry; empty
	 * when nothing is pending.
	 */
	protected transient String objectIdent, deviceIdent;
	
	
	/**
	 * Every ID and index starts at -1, every status at Unknown and every time at the epoch.
	 */
	public ExtenderPrototype()
	{
		this.extenderID = -1;
		this.deviceID = -1;
		this.objectID = -1;
		this.index = -1;
		this.type = ExtenderType.Unknown;
		this.alarmStatus = AlarmStatus.Unknown; 
		this.faultStatus = FaultStatus.Unknown;
		this.guardStatus = GuardStatus.Unknown;
		this.alarmStatusTime = new Timestamp(0);
		this.faultStatusTime = new Timestamp(0);
		this.guardStatusTime = new Timestamp(0);
		this.status = 0;
		this.description = "";
		this.customName = "";
		this.sectionIndex = -1;
		
		this.sensors = null;
		this.packedSize = 0;
		this.objectIdent = "";
		this.deviceIdent = "";
	}
	
	
	/**
	 * Reads times exactly as stored, with no time-zone shift.
	 */
	public ExtenderPrototype(byte[] packet, int offset)
	{
		this(packet, offset, null);
	}
	
	
	/**
	 * Sets the same defaults as the no-argument constructor first, so fields beyond a short record
	 * keep them. Times read from the packet are shifted to UTC when tz is given.
	 */
	public ExtenderPrototype(byte[] packet, int offset, TimeZone tz)
	{
		this.extenderID = -1;
		this.deviceID = -1;
		this.objectID = -1;
		this.index = -1;
		this.type = ExtenderType.Unknown;
		this.alarmStatus = AlarmStatus.Unknown; 
		this.faultStatus = FaultStatus.Unknown;
		this.guardStatus = GuardStatus.Unknown;
		this.alarmStatusTime = new Timestamp(0);
		this.faultStatusTime = new Timestamp(0);
		this.guardStatusTime = new Timestamp(0);
		this.status = 0;
		this.description = "";
		this.customName = "";
		this.sectionIndex = -1;
		
		this.sensors = null;
		this.packedSize = 0;
		this.objectIdent = "";
		this.deviceIdent = "";
		
		// The leading word is the whole record length including this header. The value 65535 is an
		// escape: the real length follows as a dword and the header becomes 6 bytes.
		int sz = Toolbox.unpackWord(packet, offset); this.packedSize = 2;
		if (sz == 65535)
		{
			sz = (int)Toolbox.unpackDWord(packet, offset+this.packedSize); this.packedSize += 4;
		}
		
		// A record no longer than its own header has no body, and every field keeps its default.
		if (sz > this.packedSize)
		{
			this.extenderID = Toolbox.unpackDWord(packet, offset+this.packedSize); this.packedSize += 4;
			if (this.extenderID == 4294967295L)
			{
				this.extenderID = -1;
			}
			
			this.deviceID = Toolbox.unpackDWord(packet, offset+this.packedSize); this.packedSize += 4;
			if (this.deviceID == 4294967295L)
			{
				this.deviceID = -1;
			}
			
			this.objectID = Toolbox.unpackDWord(packet, offset+this.packedSize); this.packedSize += 4;
			if (this.objectID == 4294967295L)
			{
				this.objectID = -1;
			}
			
			this.index = Toolbox.unpackWord(packet, offset+this.packedSize); this.packedSize += 2;
			if (this.index == 65535)
			{
				this.index = -1;
			}
			
			// Each enum is carried as an ordinal word; out-of-range ordinals fall back to Unknown
			// instead of throwing.
			this.type = enumValue(ExtenderType.values(), Toolbox.unpackWord(packet, offset+this.packedSize), ExtenderType.Unknown); this.packedSize += 2;
			this.alarmStatus = enumValue(AlarmStatus.values(), Toolbox.unpackWord(packet, offset+this.packedSize), AlarmStatus.Unknown); this.packedSize += 2;
			this.faultStatus = enumValue(FaultStatus.values(), Toolbox.unpackWord(packet, offset+this.packedSize), FaultStatus.Unknown); this.packedSize += 2;
			this.guardStatus = enumValue(GuardStatus.values(), Toolbox.unpackWord(packet, offset+this.packedSize), GuardStatus.Unknown); this.packedSize += 2;
			
			// The dword is seconds since the epoch, multiplied by 1000 for Timestamp; with a zone
			// it is treated as local time and converted to UTC.
			this.alarmStatusTime = new Timestamp(Toolbox.unpackDWord(packet, offset+this.packedSize)*1000);
			if (tz != null) this.alarmStatusTime = AtomTime.toUTC(tz, this.alarmStatusTime);
			this.packedSize += 4;
			
			this.faultStatusTime = new Timestamp(Toolbox.unpackDWord(packet, offset+this.packedSize)*1000);
			if (tz != null) this.faultStatusTime = AtomTime.toUTC(tz, this.faultStatusTime);
			this.packedSize += 4;
			
			this.guardStatusTime = new Timestamp(Toolbox.unpackDWord(packet, offset+this.packedSize)*1000);
			if (tz != null) this.guardStatusTime = AtomTime.toUTC(tz, this.guardStatusTime);
			this.packedSize += 4;
			
			this.status = Toolbox.unpackWord(packet, offset+this.packedSize); this.packedSize += 2;
			// packedStringSize is measured at the same offset before advancing, so the cursor
			// moves past the whole encoded string whatever its length prefix.
			this.description = Toolbox.unpackString(packet, offset+this.packedSize); this.packedSize += Toolbox.packedStringSize(packet, offset+this.packedSize);
			this.customName = Toolbox.unpackString(packet, offset+this.packedSize); this.packedSize += Toolbox.packedStringSize(packet, offset+this.packedSize);
			this.sectionIndex = Toolbox.unpackWord(packet, offset+this.packedSize); this.packedSize += 2;
			if (this.sectionIndex == 65535)
			{
				this.sectionIndex = -1;
			}
		}
		
		
		// Trusting the declared size over the bytes actually read lets a caller step to the next
		// record even when the body holds extra trailing bytes that this code does not read.
		if (this.packedSize != sz)
		{
			this.packedSize = sz;
		}
	}
	
	
	/**
	 * Maps a wire ordinal to a constant with a bounds check; for example, ordinal 7 with five
	 * constants gives the fallback.
	 */
	private static <E> E enumValue(E[] values, int ordinal, E fallback)
	{
		return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : fallback;
	}
	
	
	@Override
	public byte[] createPacket()
	{
		return this.createPacket(null);
	}
	
	/**
	 * Writes fields in exactly the order the packet constructor reads them, converting times from
	 * UTC to local time when tz is given, and then prepends the length header.
	 */
	@Override
	public byte[] createPacket(TimeZone tz)
	{
		byte[] packet = Toolbox.packDWord(this.extenderID);
		packet = Toolbox.append(packet, Toolbox.packDWord(this.deviceID));
		packet = Toolbox.append(packet, Toolbox.packDWord(this.objectID));
		packet = Toolbox.append(packet, Toolbox.packWord(this.index));
		packet = Toolbox.append(packet, Toolbox.packWord(this.type.ordinal()));
		packet = Toolbox.append(packet, Toolbox.packWord(this.alarmStatus.ordinal()));
		packet = Toolbox.append(packet, Toolbox.packWord(this.faultStatus.ordinal()));
		packet = Toolbox.append(packet, Toolbox.packWord(this.guardStatus.ordinal()));
		packet = Toolbox.append(packet, Toolbox.packDWord(((tz != null) ? AtomTime.toLocal(tz, this.alarmStatusTime) : this.alarmStatusTime).getTime()/1000));
		packet = Toolbox.append(packet, Toolbox.packDWord(((tz != null) ? AtomTime.toLocal(tz, this.faultStatusTime) : this.faultStatusTime).getTime()/1000));
		packet = Toolbox.append(packet, Toolbox.packDWord(((tz != null) ? AtomTime.toLocal(tz, this.guardStatusTime) : this.guardStatusTime).getTime()/1000));
		packet = Toolbox.append(packet, Toolbox.packWord(this.status));
		packet = Toolbox.append(packet, Toolbox.packString(this.description));
		packet = Toolbox.append(packet, Toolbox.packString(this.customName));
		packet = Toolbox.append(packet, Toolbox.packWord(this.sectionIndex));
		
		// 65535 is reserved as the escape marker, so a total of 65535 or more switches to the long
		// header. For a 100-byte body the header is the word 102; for a 65533-byte body, 65533+2
		// reaches 65535, so the output is word 65535, dword 65539, then the body.
		if (packet.length + 2 >= 65535)
		{
			return Toolbox.append(Toolbox.append(Toolbox.packWord(65535), Toolbox.packDWord(packet.length + 6)), packet);
		}
		else
		{
			return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
		}
	}


	@Override
	public int getPackedSize()
	{
		return this.packedSize;
	}
	
	/**
	 * Orders by deviceID, then by index. Null or non-extender arguments return 100, so they sort
	 * after extenders. The ID difference is cast to int.
	 */
	@Override
	public int compareTo(Object o)
	{
		if (o == null || !(o instanceof IExtender)) return 100;
		if (this.deviceID != ((IExtender)o).getDeviceID())
		{
			return (int)(this.deviceID - ((IExtender)o).getDeviceID());
		}
		
		return this.index - ((IExtender)o).getIndex();
	}
	
	
	/**
	 * Uses the owning object's zone, then the device's, then the default zone. Any exception, not
	 * only a missing entry, moves on to the next choice.
	 */
	@Override
	public String getTimeZone()
	{
		try
		{
			return GuardFactoryAbstract.getInstance().getObject(this.objectID).getTimeZone();
		}
		catch (Exception ex)
		{
			try
			{
				return GuardFactoryAbstract.	getInstance().getDevice(this.deviceID).getTimeZone();
			}
			catch (Exception ex1)
			{
				return Tz.getDefaultID();
			}
		}
	}
	
	
	@Override
	public long getId()
	{
		return this.extenderID;
	}

	@Override
	public IExtender setId(long id)
	{
		this.extenderID = id;
		return this;
	}

	
	@Override
	public long getDeviceID()
	{
		return this.deviceID;
	}

	@Override
	public void setDeviceID(long deviceID)
	{
		this.deviceID = deviceID;
	}

	
	
	@Override
	public long getObjectID()
	{
		return this.objectID;
	}

	@Override
	public void setObjectID(long objectID)
	{
		this.objectID = objectID;
	}

	
	@Override
	public int getIndex()
	{
		return this.index;
	}

	@Override
	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public ExtenderType getType()
	{
		return this.type;
	}

	@Override
	public void setType(ExtenderType type)
	{
		this.type = type;
	}
	
	
	@Override
	public AlarmStatus getAlarmStatus()
	{
		return this.alarmStatus;
	}

	@Override
	public void setAlarmStatus(AlarmStatus as)
	{
		this.alarmStatus = as;
	}


	@Override
	public FaultStatus getFaultStatus()
	{
		return this.faultStatus;
	}

	@Override
	public void setFaultStatus(FaultStatus fs)
	{
		this.faultStatus = fs;
	}

	
	@Override
	public GuardStatus getGuardStatus()
	{
		return this.guardStatus;
	}

	@Override
	public void setGuardStatus(GuardStatus gs)
	{
		this.guardStatus = gs;
	}

	
	@Override
	public Timestamp getAlarmStatusTime()
	{
		return this.alarmStatusTime;
	}
	
	@Override
	public void setAlarmStatusTime(Timestamp ast)
	{
		this.alarmStatusTime = ast;
	}
	
	
	@Override
	public Timestamp getFaultStatusTime()
	{
		return this.faultStatusTime;
	}
	
	@Override
	public void setFaultStatusTime(Timestamp fst)
	{
		this.faultStatusTime = fst;
	}
	
	
	@Override
	public Timestamp getGuardStatusTime()
	{
		return this.guardStatusTime;
	}
	
	@Override
	public void setGuardStatusTime(Timestamp gst)
	{
		this.guardStatusTime = gst;
	}

	
	@Override
	public long getStatus()
	{
		return this.status;
	}

	@Override
	public void setStatus(long status)
	{
		this.status = (int)status;
	}

	
	@Override
	public String getDescription()
	{
		return this.description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	
	@Override
	public String getCustomName()
	{
		return this.customName;
	}

	@Override
	public void setCustomName(String customName)
	{
		this.customName = customName;
	}
	
	
	/**
	 * Rebuilds the cache on every call by filtering the device's sensors on extender index and on
	 * the radio flag. Only URadio extenders take radio sensors. The same list instance is cleared
	 * and refilled, so lists returned earlier change too. If the device is missing, the result is
	 * empty.
	 */
	@Override
	public List<ISensor> getSensors()
	{
		if (this.sensors == null)
		{
			this.sensors = new ArrayList<ISensor>();
		}
		else
		{
			this.sensors.clear();
		}
		
		try
		{
			IDevice dev = GuardFactoryAbstract.getInstance().getDevice(this.deviceID);
			for (ISensor s : dev.getSensors())
			{
				if (s.getExtenderIndex() == this.index && s.isRadioSensor() == (this.type == ExtenderType.URadio))
				{
					this.sensors.add(s);
				}
			}
		}
		catch (DeviceNotFoundException ex)
		{
			/** do nothing */
		}
		
		return this.sensors;
	}

	
	/**
	 * True when getSensors has never run or every cached sensor is excluded. Call getSensors first
	 * for current data.
	 */
	@Override
	public boolean isEmpty()
	{
		boolean empty = true;
		if (this.sensors != null)
		{
			for (ISensor s : this.sensors)
			{
				if (!s.isExcluded())
				{
					empty = false;
					break;
				}
			}
		}
		
		return empty;
	}
	
	
	@Override
	public int getSectionIndex()
	{
		return this.sectionIndex;
	}

	@Override
	public void setSectionIndex(int sectionIndex)
	{
		this.sectionIndex = sectionIndex;
	}
	
	
	/**
	 * Factory hook for the EPPS framework; parses with no time-zone shift.
	 */
	@Override
	public Object createInstance(byte[] packet, int offset)
	{
		return new ExtenderPrototype(packet, offset);
	}

	
	/**
	 * Object and device go out as their ident strings so the receiver can map them to its own IDs.
	 * If either is missing, an empty string is sent, which apply reads as "none". The field order
	 * must match apply.
	 */
	@Override
	public EPPSBuffer pack(TimeZone tz)
	{
		String numDevice;
		try
		{
			numDevice = ((IEPPSObject)GuardFactoryAbstract.getInstance().getDevice(this.deviceID)).ident();
		}
		catch (DeviceNotFoundException ex)
		{
			numDevice = "";
		}
		
		String numObject;
		try
		{
			numObject = ((IEPPSObject)GuardFactoryAbstract.getInstance().getObject(this.objectID)).ident();
		}
		catch (ObjectNotFoundException ex)
		{
			numObject = "";
		}

		return new EPPSBuffer()
			.putString(numObject)
			.putString(numDevice)
			.putWord(this.index)
			.putWord(this.type.ordinal())
			.putWord(this.alarmStatus.ordinal())
			.putWord(this.faultStatus.ordinal())
			.putWord(this.guardStatus.ordinal())
			.putDWord(((tz != null) ? AtomTime.toLocal(tz, this.alarmStatusTime) : this.alarmStatusTime).getTime()/1000)
			.putDWord(((tz != null) ? AtomTime.toLocal(tz, this.faultStatusTime) : this.faultStatusTime).getTime()/1000)
			.putDWord(((tz != null) ? AtomTime.toLocal(tz, this.guardStatusTime) : this.guardStatusTime).getTime()/1000)
			.putWord(this.status)
			.putString(this.description)
			.putString(this.customName)
			.putWord(this.sectionIndex)
			.createMarked()
		;
	}
	
	
	/**
	 * Reads fields in pack order, between mark and release. If the origin's watcher is missing,
	 * nothing is read and the result is still true. A short buffer stops reading midway and keeps
	 * the fields read so far. False is returned only when an identifier lookup failed.
	 */
	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet)
	{
		boolean complete = true;
		
		try
		{
			packet.mark();
			
			// Called only for its WatcherNotFoundException, which skips the whole update.
			GuardFactoryAbstract.getInstance().getWatcher(originID);
			
			// On lookup failure, objectID becomes -1 and the identifier is kept in objectIdent for
			// the later retry apply.
			String ident = packet.getString();
			this.objectIdent = "";
			if (!ident.isEmpty())
			{
				try
				{
					this.objectID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID)).getId();
				}
				catch (Exception ex)
				{
					Log.log("objectFactory", "extender. object: "+ident).error(ex, ex);
					this.objectID = -1;
					this.objectIdent = ident;
					complete = false;
				}
			}
			else
			{
				this.objectID = -1;
			}

			// Same handling as the object identifier, using deviceIdent as the pending slot.
			ident = packet.getString();
			this.deviceIdent = "";
			if (!ident.isEmpty())
			{
				try
				{
					this.deviceID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE, ident, originID)).getId();
				}
				catch (Exception ex)
				{
					Log.log("objectFactory", "extender. device: "+ident).error(ex, ex);
					this.deviceID = -1;
					this.deviceIdent = ident;
					complete = false;
				}
			}
			else
			{
				this.deviceID = -1;
			}
			
			
			this.index = packet.getWord();
			if (this.index == 65535)
			{
				this.index = -1;
			}
			this.type = enumValue(ExtenderType.values(), packet.getWord(), ExtenderType.Unknown);
			this.alarmStatus = enumValue(AlarmStatus.values(), packet.getWord(), AlarmStatus.Unknown);
			this.faultStatus = enumValue(FaultStatus.values(), packet.getWord(), FaultStatus.Unknown);
			this.guardStatus = enumValue(GuardStatus.values(), packet.getWord(), GuardStatus.Unknown);
			// Either branch reads exactly one dword, so the buffer position is the same with or
			// without a zone.
			this.alarmStatusTime = (tz != null) ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord()*1000)) : new Timestamp(packet.getDWord()*1000);
			this.faultStatusTime = (tz != null) ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord()*1000)) : new Timestamp(packet.getDWord()*1000);
			this.guardStatusTime = (tz != null) ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord()*1000)) : new Timestamp(packet.getDWord()*1000);
			this.status = packet.getWord();
			this.description = packet.getString();
			this.customName = packet.getString();
			this.sectionIndex = packet.getWord();
			if (this.sectionIndex == 65535)
			{
				this.sectionIndex = -1;
			}
		}
		catch (WatcherNotFoundException ex)
		{
			/** do nothing */
		} 
		catch (OutOfBufferException e)
		{
			/** do nothing */
		}
		finally
		{
			packet.release();
		}
		
		return complete;
	}
	
	
	/**
	 * Retries the identifiers left pending by the buffer apply, for example once the referenced
	 * object has arrived. Each success clears its pending identifier. A failure keeps it for
	 * another try and makes the result false.
	 */
	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz)
	{
		boolean complete = true;
		if (!this.objectIdent.isEmpty())
		{
			try
			{
				this.objectID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, this.objectIdent, originID)).getId();
				this.objectIdent = "";
			}
			catch (Exception ex)
			{
				Log.log("objectFactory", "extender. object apply: "+this.objectIdent).error(ex, ex);
				this.objectID = -1;
				complete = false;
			}
		}
		
		if (!this.deviceIdent.isEmpty())
		{
			try
			{
				this.deviceID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE, this.deviceIdent, originID)).getId();
				this.deviceIdent = "";
			}
			catch (Exception ex)
			{
				Log.log("objectFactory", "extender. device apply: "+this.deviceIdent).error(ex, ex);
				this.deviceID = -1;
				complete = false;
			}
		}

		
		return complete;
	}
	
	
	/**
	 * Builds a broadcast snapshot from the device: the nest is the device's host when set,
	 * otherwise its nest. A missing device yields an empty Condition.
	 */
	@Override
	public ICondition getCondition()
	{
		try
		{
			IDevice dev = GuardFactoryAbstract.getInstance().getDevice(this.deviceID);

			ICondition c = new Condition()
				.setType(BroadcastType.Extender)
				.setId(this.extenderID)
				.setFlags(this.status)
			;
			c.setNest((dev.getHost() == null) ? dev.getNest() : dev.getHost());
			c.setUpdated(dev.getUpdated());
			c.setAlarmStatus(this.alarmStatus);
			c.setFaultStatus(this.faultStatus);
			c.setGuardStatus(this.guardStatus);
			
			return c;
		}
		catch (DeviceNotFoundException ex)
		{
			return new Condition();
		}
	}
	

	
	@Override
	public EPPSObjectType type()
	{
		return EPPSObjectType.EXTENDER;
	}
	
	
	/**
	 * Format is deviceNumber:index:typeOrdinal; for device number 17, index 2 and type ordinal 1
	 * this gives "17:2:1". A missing device leaves the number empty, as in ":2:1".
	 */
	@Override
	public String ident()
	{
		String str = "";
		try
		{
			IDevice dev = GuardFactoryAbstract.getInstance().getDevice(this.deviceID);
			str += dev.getNumber();
		}
		catch (DeviceNotFoundException ex)
		{
			ex.printStackTrace(System.err);
		}
		
		return str+":"+this.index+":"+this.type.ordinal();		
	}
	
	
	@Override
	public boolean isBoxOpened()
	{
		return (this.status & STATUS_BOX_OPENED) != 0;
	}
	
	@Override
	public void setBoxOpened(boolean on)
	{
		// Setting or clearing a flag touches only its own bit, so other status bits are preserved.
		if (on)
		{
			this.status |= STATUS_BOX_OPENED;
		}
		else
		{
			this.status &= ~STATUS_BOX_OPENED;
		}
	}

	
	@Override
	public boolean isReservedPower()
	{
		return (this.status & STATUS_RESERVED_POWER) != 0;
	}
	
	@Override
	public void setReservedPower(boolean on)
	{
		if (on)
		{
			this.status |= STATUS_RESERVED_POWER;
		}
		else
		{
			this.status &= ~STATUS_RESERVED_POWER;
		}
	}

	
	@Override
	public boolean isLinkFault()
	{
		return (this.status & STATUS_LINK_FAULT) != 0;
	}

	@Override
	public void setLinkFault(boolean on)
	{
		if (on)
		{
			this.status |= STATUS_LINK_FAULT;
		}
		else
		{
			this.status &= ~STATUS_LINK_FAULT;
		}
	}
	
	
	/**
	 * Priority order is alarm over fault over full guard over partial guard; the fallback is 5.
	 * calcCondition uses the same codes in the same order.
	 */
	@Override
	public long getConditionID()
	{
		long conditionID = 5;
		
		if (this.alarmStatus == AlarmStatus.Alarm)
		{
			conditionID = 2;
		}
		else if (this.faultStatus == FaultStatus.Fault)
		{
			conditionID = 6;
		}
		else if (this.guardStatus == GuardStatus.Guard)
		{
			conditionID = 4;
		}
		else if (this.guardStatus == GuardStatus.Partial)
		{
			conditionID = 11;
		}
		
		return conditionID;
	}
	
	/**
	 * A no-op, because the value is always derived from the statuses.
	 */
	@Override
	public void setConditionID(long conditionID)
	{
		/** here is calculated only */
	}
	
	
	/**
	 * Delegates to the device; -1 when the device is not found. The matching setter is a no-op.
	 */
	@Override
	public long getWatcherId()
	{
		try
		{
			return GuardFactoryAbstract.getInstance().getDevice(this.deviceID).getWatcherId();
		}
		catch (DeviceNotFoundException ex)
		{
			return -1;
		}
	}
	
	@Override
	public IExtender setWatcherId(long watcherID)
	{
		return this;
	}


	/**
	 * Both update methods return this without doing any work.
	 */
	@Override
	public IConditionSource updateCondition() throws SQLException
	{
        return this;
	}


    @Override
    public IConditionSource rawUpdateCondition() throws SQLException
    {
        return this;
    }

    
    /**
     * Copies every field except extenderID, so this object keeps its own identity. The pending
     * identifiers are read directly, so e must be an ExtenderPrototype; the sensor cache is then
     * rebuilt for the new device and index.
     */
    @Override
    public IExtender actualize(IExtender e)
    {
        this.deviceID = e.getDeviceID();
        this.objectID = e.getObjectID();
        this.index = e.getIndex();
        this.type = e.getType();
        this.alarmStatus = e.getAlarmStatus(); 
        this.faultStatus = e.getFaultStatus();
        this.guardStatus = e.getGuardStatus();
        this.alarmStatusTime = e.getAlarmStatusTime();
        this.faultStatusTime = e.getFaultStatusTime();
        this.guardStatusTime = e.getGuardStatusTime();
        this.status = (int) e.getStatus();
        this.description = e.getDescription();
        this.customName = e.getCustomName();
        this.sectionIndex = e.getSectionIndex();

        this.objectIdent = ((ExtenderPrototype) e).objectIdent;
        this.deviceIdent = ((ExtenderPrototype) e).deviceIdent;
        
        this.getSensors();
        
        return this;
    }

    
    /**
     * A blocked or license-blocked device clears all three statuses. Otherwise the statuses are
     * derived from the counted sensors and then overridden by the status bits. Any exception, such
     * as a missing device or watcher, leaves the statuses unchanged. The result then follows the
     * same priority as getConditionID.
     */
    @Override
    public Descriptor calcCondition()
    {
        try
        {
            IDevice dev = GuardFactoryAbstract.getInstance().getDevice(this.deviceID);
            GuardFactoryAbstract.getInstance().getWatcher(dev.getWatcherId());
            
            if (dev.isBlocked() || dev.isBlockedByLicense())
            {
                this.alarmStatus = AlarmStatus.NotAlarm;
                this.guardStatus = GuardStatus.NotGuard;
                this.faultStatus = FaultStatus.NotFault;
            }
            else
            {
                // wasArmedSection holds the guard status from before this recalculation, since the
                // loop and the fallback below both depend on it.
                boolean 
                    init = false, 
                    wasDisarm = false, 
                    wasArm = false, 
                    wasGuardSensor = false,
                    wasArmedSection = (this.guardStatus == GuardStatus.Guard)
                ;
                
                List<ISensor> senss;
                // Holds the device sensor list's monitor while filtering and scanning, so code
                // that synchronizes on the same list cannot change it mid-scan.
                synchronized (dev.getSensors())
                {
                    senss = this.getSensors();
                    if (!senss.isEmpty())
                    {
                        for (ISensor s : senss)
                        {
                            // Excluded, blocked, test and patrol sensors count for nothing. If
                            // every sensor is skipped, alarm and fault keep their previous values.
                            if (s.isExcluded() || s.isBlocked() || s.isTest() || s.getType() == SensorType.TYPE_PATRUL) continue;
                            
                            // The first counted sensor resets alarm and fault, so each later
                            // sensor can only raise them.
                            if (!init)
                            {
                                init = true;
                                this.alarmStatus = AlarmStatus.NotAlarm;
                                this.faultStatus = FaultStatus.NotFault;
                            }
                            
                            if (s.isStatusAlarm())
                            {
                                this.alarmStatus = AlarmStatus.Alarm;
                            }
                            else if (s.isStatusFault())
                            {
                                this.faultStatus = FaultStatus.Fault;
                            }
                            
                            wasGuardSensor = true;
                            // In a section that was armed, a sensor in alarm or fault still counts
                            // as armed even if it no longer reports armed.
                            if (s.isStatusArmed() || (wasArmedSection && (s.isStatusAlarm() || s.isStatusFault())))
                            {
                                wasArm = true;
                            }
                            else
                            {
                                wasDisarm = true;
                            }
                            
                       }
                    }
                }
                
                // An open box forces alarm and a link fault forces fault, whatever the sensors
                // say.
                if (this.isBoxOpened())
                {
                    this.alarmStatus = AlarmStatus.Alarm;
                }
                
                if (this.isLinkFault())
                {
                    this.faultStatus = FaultStatus.Fault;
                }

                
                
                // With no counted sensors, the previous state carries over: Guard stays Guard,
                // while Partial or NotGuard become NotGuard.
                if (!wasGuardSensor)
                {
                	wasArm = wasArmedSection;
                }
                
                
                // For example, two armed sensors and one disarmed sensor give Partial; all armed
                // gives Guard; none armed gives NotGuard.
                if (wasArm && wasDisarm)
                {
                    this.guardStatus = GuardStatus.Partial;
                }
                else if (wasArm)
                {
                    this.guardStatus = GuardStatus.Guard;
                }
                else
                {
                    this.guardStatus = GuardStatus.NotGuard;
                }
            }
        }
        catch (Exception e)
        {
            /** do nothing */
        }
        
        // Runs even after an exception, returning the condition for whatever statuses are current.
        if (this.alarmStatus == AlarmStatus.Alarm)
        {
            return GuardFactoryAbstract.getInstance().getObjectCondition(2);
        }
        else if (this.faultStatus == FaultStatus.Fault)
        {
            return GuardFactoryAbstract.getInstance().getObjectCondition(6);
        }
        else if (this.guardStatus == GuardStatus.Guard)
        {
            return GuardFactoryAbstract.getInstance().getObjectCondition(4);
        }
        else if (this.guardStatus == GuardStatus.Partial)
        {
            return GuardFactoryAbstract.getInstance().getObjectCondition(11);
        }
        else
        {
            return GuardFactoryAbstract.getInstance().getObjectCondition(5);
        }
    }


    


    /**
     * Uses the device's time, or the current time when the device is missing.
     */
    @Override
    public Timestamp getUpdated()
    {
        try
        {
            return GuardFactoryAbstract.getInstance().getDevice(this.deviceID).getUpdated();
        }
        catch (DeviceNotFoundException ex)
        {
            return new Timestamp(System.currentTimeMillis());
        }
    }
    
    /**
     * Falls back to the factory's own nest when the device is missing.
     */
    @Override
    public UUID getNest()
    {
        try
        {
            return GuardFactoryAbstract.getInstance().getDevice(this.deviceID).getNest();
        }
        catch (DeviceNotFoundException ex)
        {
            return GuardFactoryAbstract.getInstance().getNest();
        }
    }
    
    /**
     * Returns null when the device is missing.
     */
    @Override
    public UUID getUuid()
    {
        try
        {
            return GuardFactoryAbstract.getInstance().getDevice(this.deviceID).getUuid();
        }
        catch (DeviceNotFoundException ex)
        {
            return null;
        }
    }
    
    /**
     * These setters are no-ops, because updated, nest and uuid are always read from the device.
     */
    @Override
    public IExtender setUpdated(Timestamp ts)
    {
        return this;
    }
    
    @Override
    public IExtender setNest(UUID nest)
    {
        return this;
    }

    @Override
    public IExtender setUuid(UUID nestRemote)
    {
        return this;
    }


    /**
     * A no-op that returns this.
     */
    @Override
    public IExtender rawUpdate() throws SQLException
    {
        return this;
    }
}
