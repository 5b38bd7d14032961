/*
 * Holds one event record and converts it to and from two binary layouts. The record carries
 * object, device, user and responsible IDs, event type and code, zone fields, texts, timestamps,
 * display hints and a flag word. The byte-array constructor and createPacket share a
 * length-prefixed layout keyed by numeric IDs, where the reader maps all-ones words and dwords to
 * -1 and reads trailing groups only when the record is long enough to hold them. pack and apply
 * use an EPPSBuffer layout that sends identifiers looked up through the factory singletons instead
 * of IDs. Identifiers that fail to resolve are kept so the buffer-less apply can retry them later.
 * Keys, equality, time zone and watcher are derived on demand from GuardFactoryAbstract lookups,
 * so their results follow that factory's current state.
 */
package smpo.common.prototypes;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.ChannelType;
import smpo.common.enums.Event;
import smpo.common.enums.LinkStatus;
import smpo.common.enums.Protocol;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.Location;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

/**
 *
 * Время						4
 * Время получения				4
 * Имя объекта 					str
 * Имя прибора 					str
 * Группа 						w
 * Сенсор 						w
 * Расширитель 					w
 * Основной тип 				w
 * Код 							w
 * Имя пользователя 			str
 * Имя ответственного 			str
 * Сообщение 					str
 * Доп. инфо 					str
 * Исходное сообщение			str
 * Флаги 						w
 * Цвет 						str
 * Цвет фона 					str
 * Изображение 					str
 * Изображение 					b[]
 * Код 							w
 * Алиас 						str
 * Порт 						w
 * Статус связи 				w
 * Тип канала					w
 * Клиентский протокол			W
 * Гнездо						str
 * Обновлено					8
 * UUID							str
 *
 *
 */
public class EnvelopePrototype
	implements
	IEnvelope,
	IPackable,
	Serializable,
	Comparable<IEnvelope>,
	IEPPSObject
{

	/**
	 * Single-bit flags in the flags word. Bits 12..15 of the same word hold the modem number, so a
	 * new flag value of 0x1000 or above would overlap it.
	 */
	private final static int FLAG_PROCESSED = 1;
	private final static int FLAG_GENERATED = 4;
	private final static int FLAG_USED = 8;
	private final static int FLAG_BLOCKED = 16;
	private final static int FLAG_RAW = 32;
	private final static int FLAG_RADIO = 64;
	private final static int FLAG_KTS_CHECK = 128;
	/**
	 * Numeric identifiers use -1 for none. The decoders map an all-ones dword or word back to -1,
	 * and getKey prints 0 for any ID not above 0.
	 */
	protected long envelopeID = -1;
	protected long objectID = -1;
	protected long deviceID = -1;
	protected long responsibleID = -1;
	protected long userID = -1;
	protected int userCode = -1;
	protected String userAlias = "";
	/**
	 * Set when the instance is created; the byte-array constructor overwrites it only when the
	 * record carries the receive-time group.
	 */
	protected Timestamp receiveTime = AtomTime.currentTime();
	protected Timestamp time = AtomTime.currentTime();
	protected int type = -1;
	protected int code = -1;
	protected int sensor = -1;
	protected int section = -1;
	protected int ext = -1;
	protected String message = "";
	protected String info = "";
	protected String sourceMessage = "";
	protected int flags = 0;
	protected String color = "";
	protected String bgColor = "";
	protected String image = "";
	protected Location location = new Location();
	protected byte[] imageData = new byte[0];
	protected int port = -1;
	protected LinkStatus linkStatus = LinkStatus.Unknown;
	protected ChannelType channelType = ChannelType.UNKNOWN;
	protected Protocol protocol = Protocol.Unknown;
	/**
	 * Bytes consumed by the byte-array constructor, forced to the declared record length at its
	 * end; it stays 0 for instances built any other way.
	 */
	private transient int packedSize = 0;
	/**
	 * Last-change time. createPacket and pack write a null value as 0.
	 */
	protected transient Timestamp updated;
	/**
	 * nest is filled from the factory in the no-arg constructor. uuid stays null until it is set
	 * or decoded, and until then ident supplies a factory-made value instead.
	 */
	protected UUID nest = null;
	protected UUID uuid = null;
	/**
	 * Identifiers that the buffer-reading apply could not resolve. The buffer-less apply retries
	 * each non-empty one and clears it on success. Being transient, they are not carried by Java
	 * serialization.
	 */
	private transient String objectIdent = "";
	private transient String deviceIdent = "";
	private transient String userIdent = "";
	private transient String responsibleIdent = "";

	/**
	 * Both byte-array constructors reach this one first, so nest, updated and time start from the
	 * factory and the clock before decoding replaces them.
	 */
	public EnvelopePrototype()
	{
		nest = GuardFactoryAbstract.getInstance().getNest();
		updated = AtomTime.currentTime();
		this.time = AtomTime.currentTime();
	}

	/**
	 * Decodes without time zone conversion, so stored times are kept exactly as written.
	 */
	public EnvelopePrototype(byte[] packet, int offset)
	{
		this(packet, offset, null);
	}

	/**
	 * When tz is given, every decoded time is treated as local to that zone and converted to UTC,
	 * the inverse of createPacket(tz).
	 */
	public EnvelopePrototype(byte[] packet, int offset, TimeZone tz)
	{
		this();
		// The leading word is the total record length, itself included, or a 0xFFFF marker followed
		// by a dword holding that length, as createPacket writes it;
		// every later field is read only while the running offset is still below it, so a shorter
		// record leaves the remaining fields at their defaults.
		int sz = Toolbox.unpackWord(packet, offset + packedSize);
		packedSize += 2;
		if (sz == 0xFFFF)
		{
			// Long form: the marker is followed by a dword length, and the running offset moves to
			// 6. For example, a 65533-byte body is written by createPacket as the marker, then
			// 65539, then the body.
			sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
		}

		// The fixed block of three ID dwords, five words and the event time (26 bytes) is read
		// with no further length checks once the record is longer than its header.
		if (sz > packedSize)
		{
			this.envelopeID = Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
			// An all-ones dword (0xFFFFFFFFL) is the encoding of -1, the none value.
			if (this.envelopeID == 0xFFFFFFFFL)
			{
				this.envelopeID = -1;
			}

			this.deviceID = Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
			if (this.deviceID == 0xFFFFFFFFL)
			{
				this.deviceID = -1;
			}

			this.objectID = Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
			if (this.objectID == 0xFFFFFFFFL)
			{
				this.objectID = -1;
			}

			// Words use 0xffff for -1 in the same way. type, code, sensor, section and ext follow
			// in that order.
			this.type = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;
			if (this.type == 0xffff)
			{
				this.type = -1;
			}

			this.code = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;
			if (this.code == 0xffff)
			{
				this.code = -1;
			}

			this.sensor = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;
			if (this.sensor == 0xffff)
			{
				this.sensor = -1;
			}

			this.section = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;
			if (this.section == 0xffff)
			{
				this.section = -1;
			}

			this.ext = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;
			if (this.ext == 0xffff)
			{
				this.ext = -1;
			}

			// The wire holds seconds; multiplying by 1000 restores milliseconds, so any sub-second
			// part was already dropped when the record was written.
			this.time = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
			if (tz != null)
			{
				this.time = AtomTime.toUTC(tz, this.time);
			}
			packedSize += 4;

			if (packedSize < sz)
			{
				this.message = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			}

			if (packedSize < sz)
			{
				this.responsibleID = Toolbox.unpackDWord(packet, offset + packedSize);
				packedSize += 4;
				if (this.responsibleID == 0xFFFFFFFFL)
				{
					this.responsibleID = -1;
				}
			}

			if (packedSize < sz)
			{
				this.info = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			}

			// Receive time and flags form one group under a single length check, as do the user
			// code with its alias and the three display strings further down.
			if (packedSize < sz)
			{
				this.receiveTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
				if (tz != null)
				{
					this.receiveTime = AtomTime.toUTC(tz, this.receiveTime);
				}

				packedSize += 4;
				this.flags = Toolbox.unpackWord(packet, offset + packedSize);
				packedSize += 2;
				// A flags word of 0xffff becomes -1, which sets every bit. The flag getters then
				// all report true and getModemNumber returns 15.
				if (this.flags == 0xffff)
				{
					this.flags = -1;
				}
			}

			if (packedSize < sz)
			{
				this.userCode = Toolbox.unpackWord(packet, offset + packedSize);
				packedSize += 2;
				if (this.userCode == 0xffff)
				{
					this.userCode = -1;
				}
				this.userAlias = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			}

			if (packedSize < sz)
			{
				this.sourceMessage = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			}

			if (packedSize < sz)
			{
				this.color = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

				this.bgColor = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

				this.image = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			}
			if (packedSize < sz)
			{
				// Location parses itself at the current offset and reports how many bytes it took.
				location = new Location(packet, offset + packedSize, tz);
				packedSize += location.getPackedSize();
			}
			if (packedSize < sz)
			{
				// Image bytes carry a one-word length prefix; a length of 0 leaves imageData as
				// the empty array.
				int size = Toolbox.unpackWord(packet, offset + packedSize);
				packedSize += 2;
				if (size > 0)
				{
					imageData = Toolbox.copy(packet, offset + packedSize, size);
					packedSize += size;
				}
			}
			if (packedSize < sz)
			{
				this.userID = Toolbox.unpackDWord(packet, offset + packedSize);
				packedSize += 4;
				if (this.userID == 0xFFFFFFFFL)
				{
					this.userID = -1;
				}
			}
			// updated is a full millisecond long, unlike the second-resolution times above. It is
			// followed by the nest as text, and a blank string keeps the nest set by the no-arg
			// constructor.
			if (sz > packedSize)
			{
				updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
				if (tz != null)
				{
					updated = AtomTime.toUTC(tz, updated);
				}
				packedSize += 8;
				String str = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
				if (!str.trim().isEmpty())
				{
					// UUID.fromString throws IllegalArgumentException for non-blank text that is
					// not a UUID, so such a record cannot be decoded.
					nest = UUID.fromString(str);
				}
			}

			// A blank uuid string leaves uuid null.
			if (sz > packedSize)
			{
				String str = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
				if (!str.trim().isEmpty())
				{
					uuid = UUID.fromString(str);
				}
			}
				// Port is the last field that createPacket writes.
				if (sz > packedSize)
				{
					this.port = Toolbox.unpackWord(packet, offset + packedSize);
					packedSize += 2;
					if (this.port == 0xffff)
					{
						this.port = -1;
					}

				}
		}


		// Forcing packedSize to the declared length lets a caller step to the next record by
		// getPackedSize, even when the record holds fields this constructor does not read.
		if (packedSize != sz)
		{
			packedSize = sz;
		}
	}

	@Override
	public int getPackedSize()
	{
		return packedSize;
	}

	/**
	 * Packs without time zone conversion.
	 */
	@Override
	public byte[] createPacket()
	{
		return createPacket(null);
	}

	/**
	 * Writes the fields in the exact order the byte-array constructor reads them, then adds the
	 * length prefix. linkStatus, channelType and protocol are not part of this layout.
	 */
	@Override
	public byte[] createPacket(TimeZone tz)
	{
		byte[] pk = Toolbox.packDWord(envelopeID);
		pk = Toolbox.append(pk, Toolbox.packDWord(deviceID));
		pk = Toolbox.append(pk, Toolbox.packDWord(objectID));
		pk = Toolbox.append(pk, Toolbox.packWord(type));
		pk = Toolbox.append(pk, Toolbox.packWord(code));
		pk = Toolbox.append(pk, Toolbox.packWord(sensor));
		pk = Toolbox.append(pk, Toolbox.packWord(section));
		pk = Toolbox.append(pk, Toolbox.packWord(ext));
		// Times go out as whole seconds; with tz they are first shifted from UTC into that zone.
		// For example, 1500 ms is written as 1 and decodes as 1000 ms.
		pk = Toolbox.append(pk, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, time) : time).getTime() / 1000L));
		pk = Toolbox.append(pk, Toolbox.packString(message));
		pk = Toolbox.append(pk, Toolbox.packDWord(responsibleID));
		pk = Toolbox.append(pk, Toolbox.packString(info));
		pk = Toolbox.append(pk, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, receiveTime) : receiveTime).getTime() / 1000L));
		pk = Toolbox.append(pk, Toolbox.packWord(flags));

		pk = Toolbox.append(pk, Toolbox.packWord(userCode));
		pk = Toolbox.append(pk, Toolbox.packString(userAlias));

		pk = Toolbox.append(pk, Toolbox.packString(sourceMessage));

		pk = Toolbox.append(pk, Toolbox.packString(color));
		pk = Toolbox.append(pk, Toolbox.packString(bgColor));
		pk = Toolbox.append(pk, Toolbox.packString(image));
		// setLocation keeps location non-null, so it can be packed unconditionally.
		pk = Toolbox.append(pk, location.createPacket(tz));
		// The length word is written even when it is zero, because the reader always consumes it
		// once it reaches this group.
		pk = Toolbox.append(pk, Toolbox.packWord(imageData.length));
		if (imageData.length > 0)
		{
			pk = Toolbox.append(pk, imageData);
		}
		pk = Toolbox.append(pk, Toolbox.packDWord(userID));
		pk = Toolbox.append(pk, Toolbox.packLong(updated == null ? 0 : (updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime())));
		// An absent nest or uuid is written as an empty string, which the reader treats as keeping
		// its default.
		pk = Toolbox.append(pk, Toolbox.packString((nest == null ? "" : nest.toString())));
		pk = Toolbox.append(pk, Toolbox.packString((uuid == null ? "" : uuid.toString())));
		pk = Toolbox.append(pk, Toolbox.packWord(port));

		// 0xFFFF is reserved as the long-form marker, so any total length of 0xFFFF or more
		// switches to marker plus dword. Example: a 100-byte body gets the word 102; a 65533-byte
		// body would total 65535, so it takes the long form.
		if (pk.length + 2 >= 0xFFFF)
		{
			return Toolbox.append(
				Toolbox.append(
					Toolbox.packWord(0xFFFF),
					Toolbox.packDWord(pk.length + 6)),
				pk);
		}
		else
		{
			return Toolbox.append(
				Toolbox.packWord(pk.length + 2),
				pk);
		}
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public int getCode()
	{
		return code;
	}

	@Override
	public void setCode(int code)
	{
		this.code = code;
	}

	@Override
	public int getSensor()
	{
		return sensor;
	}

	@Override
	public void setSensor(int sens)
	{
		this.sensor = sens;
	}

	@Override
	public int getSection()
	{
		return section;
	}

	@Override
	public void setSection(int group)
	{
		this.section = group;
	}

	@Override
	public Timestamp getTime()
	{
		return time;
	}

	@Override
	public void setTime(Timestamp time)
	{
		this.time = time;
	}

	@Override
	public int getFlags()
	{
		return flags;
	}

	@Override
	public int getExt()
	{
		return ext;
	}

	@Override
	public void setExt(int ext)
	{
		this.ext = ext;
	}

	@Override
	public long getId()
	{
		return envelopeID;
	}

	/**
	 * Returns this so calls can be chained, unlike the void setters.
	 */
	@Override
	public IEnvelope setId(long id)
	{
		this.envelopeID = id;
		return this;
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

	/**
	 * Built from getKey, so it makes the same factory lookups. The date is formatted in the JVM
	 * default zone, from time as stored, and a dash stands in for a missing type, code or message.
	 */
	@Override
	public String toString()
	{
		String str;
		str = getKey() + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(time) + " " + (type == -1 ? "-:" : type + ": ")
			  + (code == -1 ? "-," : code + ",") + (message.isEmpty() ? "-," : message + ",") + (info.isEmpty() ? "-," : (","
															 + info));
		return str;
	}

	@Override
	public String getMessage()
	{
		return message;
	}

	@Override
	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * Two envelopes are equal when their keys plus formatted messages match, ignoring case; IDs,
	 * times and flags take no part. Because getKey consults the factory, the result can change
	 * when the factory's objects or devices change.
	 */
	@Override
	public boolean equals(Object o)
	{
		if ((o != null) && (o instanceof IEnvelope))
		{
			return (getKey() + " " + getFormattedMessage()).toLowerCase().equals((((IEnvelope) o).getKey() + " " + ((IEnvelope) o).getFormattedMessage()).toLowerCase());
		}
		return false;

	}

	@Override
	public int hashCode()
	{
		int hash = 3;
		// The hash uses the same key plus formatted message, ignoring case, that equals compares.
		hash = 79 * hash + (getKey() + " " + getFormattedMessage()).toLowerCase().hashCode();
		return hash;
	}

	@Override
	public long getDeviceID()
	{
		return deviceID;
	}

	@Override
	public void setDeviceID(long did)
	{
		this.deviceID = did;
	}

	/**
	 * time is kept in UTC. This pair converts through the watcher's zone, or through the default
	 * zone that getTimeZone returns when no watcher is found.
	 */
	@Override
	public void setLocalTime(Timestamp t)
	{
		this.time = AtomTime.toUTC(TimeZone.getTimeZone(getTimeZone()), t);
	}

	@Override
	public Timestamp getLocalTime()
	{
		return AtomTime.toLocal(TimeZone.getTimeZone(getTimeZone()), this.time);
	}

	/**
	 * Falls back to Tz.getDefaultID when getWatcher throws.
	 */
	@Override
	public String getTimeZone()
	{
		try
		{
			return (getWatcher().getTimeZone());
		}
		catch (WatcherNotFoundException ex)
		{
			return Tz.getDefaultID();
		}
	}

	@Override
	public long getResponsibleID()
	{
		return this.responsibleID;
	}

	@Override
	public void setResponsibleID(long id)
	{
		this.responsibleID = id;
	}

	/**
	 * Empty only when both type and code are -1; every other field is ignored.
	 */
	@Override
	public boolean isEmpty()
	{
		return this.type == -1 && this.code == -1;
	}

	@Override
	public String getInfo()
	{
		return info;
	}

	@Override
	public void setInfo(String info)
	{
		this.info = info;
	}

	@Override
	public boolean isProcessed()
	{
		return ((flags & FLAG_PROCESSED) != 0);
	}

	/**
	 * Each flag setter sets or clears its one bit and leaves all other bits, including the modem
	 * number, as they were.
	 */
	@Override
	public void setProcessed(boolean on)
	{
		if (on)
		{
			flags |= FLAG_PROCESSED;
		}
		else
		{
			flags &= ~FLAG_PROCESSED;
		}
	}

	@Override
	public boolean isGenerated()
	{
		return ((flags & FLAG_GENERATED) != 0);
	}

	@Override
	public void setGenerated(boolean on)
	{
		if (on)
		{
			flags |= FLAG_GENERATED;
		}
		else
		{
			flags &= ~FLAG_GENERATED;
		}
	}

	@Override
	public boolean isUsed()
	{
		return ((flags & FLAG_USED) != 0);
	}

	@Override
	public void setUsed(boolean on)
	{
		if (on)
		{
			flags |= FLAG_USED;
		}
		else
		{
			flags &= ~FLAG_USED;
		}
	}

	@Override
	public boolean isBlocked()
	{
		return ((flags & FLAG_BLOCKED) != 0);
	}

	@Override
	public void setBlocked(boolean on)
	{
		if (on)
		{
			flags |= FLAG_BLOCKED;
		}
		else
		{
			flags &= ~FLAG_BLOCKED;
		}
	}

	@Override
	public boolean isRaw()
	{
		return ((flags & FLAG_RAW) != 0);
	}

	@Override
	public void setRaw(boolean on)
	{
		if (on)
		{
			flags |= FLAG_RAW;
		}
		else
		{
			flags &= ~FLAG_RAW;
		}
	}

	@Override
	public boolean isKtsCheck()
	{
		return ((flags & FLAG_KTS_CHECK) != 0);
	}

	@Override
	public void setKtsCheck(boolean on)
	{
		if (on)
		{
			flags |= FLAG_KTS_CHECK;
		}
		else
		{
			flags &= ~FLAG_KTS_CHECK;
		}
	}

	/**
	 * Uses each object's and device's number from the factory. When a lookup fails it uses the raw
	 * ID instead, or 0 for an ID not above 0. Example: unknown objectID 5, deviceID 0, section 3,
	 * sensor 7 and ext -1 give 5:0/3:7. An ext above 0 adds a dot, one of two letters chosen by
	 * isRadioExtender, and the ext number.
	 */
	@Override
	public String getKey()
	{
		String oid, did;
		try
		{
			oid = GuardFactoryAbstract.getInstance().getObject(objectID).getNumber();
		}
		catch (ObjectNotFoundException ex)
		{
			oid = (objectID <= 0 ? "0" : objectID + "");
		}
		try
		{
			did = GuardFactoryAbstract.getInstance().getDevice(deviceID).getNumber();
		}
		catch (DeviceNotFoundException ex)
		{
			did = (deviceID <= 0 ? "0" : deviceID + "");
		}
		return
			oid
			+ ":"
			+ did
			+ (ext > 0 ? (isRadioExtender() ? ".\u0420" : ".\u041f") + ext : "")
			+ "/" + (section > 0 ? section : 0)
			+ ":" + (sensor > 0 ? sensor : 0);
	}

	/**
	 * Same as getKey without the device part and extender, e.g. 5/3:7.
	 */
	@Override
	public String getKeyWithoutDeviceNumber()
	{
		String oid;
		try
		{
			oid = GuardFactoryAbstract.getInstance().getObject(objectID).getNumber();
		}
		catch (ObjectNotFoundException ex)
		{
			oid = (objectID <= 0 ? "0" : objectID + "");
		}

		return
			oid
			+ "/" + (section > 0 ? section : 0)
			+ ":" + (sensor > 0 ? sensor : 0);
	}

	/**
	 * Compares the argument's receive time with this one's, so sorting puts later receive times
	 * first. Example: this at 10:00 and o at 11:00 give a positive result, so this sorts after o.
	 */
	@Override
	public int compareTo(IEnvelope o)
	{
		return o.getReceiveTime().compareTo(this.receiveTime);
	}

	@Override
	public Timestamp getReceiveTime()
	{
		return receiveTime;
	}

	@Override
	public void setReceiveTime(Timestamp receiveTime)
	{
		this.receiveTime = receiveTime;
	}

	@Override
	public int getUserCode()
	{
		return userCode;
	}

	@Override
	public void setUserCode(int userCode)
	{
		this.userCode = userCode;
	}

	@Override
	public String getUserAlias()
	{
		return userAlias;
	}

	@Override
	public void setUserAlias(String userAlias)
	{
		this.userAlias = userAlias;
	}

	/**
	 * When code equals Event.UNKNOWN_MESSAGE's code, the source text is returned untouched.
	 * Otherwise message and info are trimmed and joined by one space, and a blank info is dropped.
	 * Example: " Alarm " and " zone 1" give "Alarm zone 1".
	 */
	@Override
	public String getFormattedMessage()
	{
		if (code == Event.UNKNOWN_MESSAGE.getCode())
		{
			return sourceMessage;
		}
		return message.trim()
			   + (info.trim().isEmpty() ? "" : " " + info.trim());
	}

	@Override
	public String getSourceMessage()
	{
		return sourceMessage;
	}

	@Override
	public void setSourceMessage(String sourceMessage)
	{
		this.sourceMessage = sourceMessage;
	}

	@Override
	public String getColor()
	{
		return color;
	}

	@Override
	public void setColor(String color)
	{
		this.color = color;
	}

	@Override
	public String getBgColor()
	{
		return bgColor;
	}

	@Override
	public void setBgColor(String bgColor)
	{
		this.bgColor = bgColor;
	}

	@Override
	public String getImage()
	{
		return image;
	}

	@Override
	public void setImage(String image)
	{
		this.image = image;
	}

	@Override
	public Location getLocation()
	{
		return location;
	}

	/**
	 * null is replaced by an empty Location so createPacket can always pack it.
	 */
	@Override
	public void setLocation(Location location)
	{
		this.location = location;
		if (this.location == null)
		{
			this.location = new Location();
		}
	}

	@Override
	public byte[] getImageData()
	{
		return imageData;
	}

	/**
	 * null becomes an empty array, so both packers can read imageData.length.
	 */
	@Override
	public void setImageData(byte[] imageData)
	{
		this.imageData = imageData;
		if (this.imageData == null)
		{
			this.imageData = new byte[0];
		}
	}

	/**
	 * Parses a new envelope from a packet without a time zone.
	 */
	@Override
	public Object createInstance(byte[] packet, int offset)
	{
		return new EnvelopePrototype(packet, offset);
	}

	@Override
	public long getUserID()
	{
		return userID;
	}

	@Override
	public void setUserID(long userID)
	{
		this.userID = userID;
	}

	@Override
	public int getPort()
	{
		return port;
	}

	@Override
	public void setPort(int port)
	{
		this.port = port;
	}

	@Override
	public LinkStatus getLinkStatus()
	{
		return linkStatus;
	}

	@Override
	public void setLinkStatus(LinkStatus linkStatus)
	{
		this.linkStatus = linkStatus;
	}

	@Override
	public ChannelType getChannelType()
	{
		return channelType;
	}

	@Override
	public void setChannelType(ChannelType channelType)
	{
		this.channelType = channelType;
	}

	@Override
	public Protocol getProtocol()
	{
		return protocol;
	}

	@Override
	public void setProtocol(Protocol protocol)
	{
		this.protocol = protocol;
	}

	/**
	 * Each referenced ID is sent as the referenced entity's ident. An ID of -1, or one the factory
	 * cannot find, is sent as an empty string, which apply reads back as -1.
	 */
	@Override
	public EPPSBuffer pack(TimeZone tz)
	{
		String numObject = "";
		String numDevice = "";
		String numUser = "";
		String numResponsible = "";
		try
		{
			if (objectID != -1)
			{
				IEPPSObject o = (IEPPSObject) GuardFactoryAbstract.getInstance().getObject(objectID);
				numObject = o.ident();
			}
		}
		catch (ObjectNotFoundException e)
		{
		}

		try
		{
			if (deviceID != -1)
			{
				IEPPSObject d = (IEPPSObject) GuardFactoryAbstract.getInstance().getDevice(deviceID);
				numDevice = d.ident();
			}
		}
		catch (DeviceNotFoundException e)
		{
		}

		try
		{
			if (userID != -1)
			{
				IEPPSObject u = (IEPPSObject) GuardFactoryAbstract.getInstance().getUser(userID);
				numUser = u.ident();
			}
		}
		catch (UserNotFoundException e)
		{
		}

		try
		{
			if (responsibleID != -1)
			{
				IEPPSObject r = (IEPPSObject) GuardFactoryAbstract.getInstance().getResponsible(responsibleID);
				numResponsible = r.ident();
			}
		}
		catch (ResponsibleNotFoundException e)
		{
		}

		// The order here must match the reads in apply. Enums travel as ordinals, so reordering
		// their constants changes what the other side decodes. Nest must be non-null, as it is
		// dereferenced without a check; a null updated is written as 0.
		EPPSBuffer packet = new EPPSBuffer()
			.putDWord((tz != null ? AtomTime.toLocal(tz, time) : time).getTime()/1000)
			.putDWord((tz != null ? AtomTime.toLocal(tz, receiveTime) : receiveTime).getTime()/1000)
			.putString(numObject)
			.putString(numDevice)
			.putWord(section)
			.putWord(sensor)
			.putWord(ext)
			.putWord(type)
			.putWord(code)
			.putString(numUser)
			.putString(numResponsible)
			.putString(message)
			.putString(info)
			.putString(sourceMessage)
			.putWord(flags)
			.putString(color)
			.putString(bgColor)
			.putString(image)
			.putBytes(imageData)
			.putWord(userCode)
			.putString(userAlias)
			.putWord(port)
			.putWord(linkStatus.ordinal())
			.putWord(channelType.ordinal())
			.putWord(protocol.ordinal())
			.putString(nest.toString())
			.putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime())
			.putString(uuid == null ? "" : uuid.toString());

		return packet.createMarked();
	}

	/**
	 * Reads the pack layout field by field. Identifiers are resolved through
	 * ObjectFactoryAbstract.search in the scope of originID. A failed lookup is logged, leaves the
	 * ID at -1, keeps the ident for the buffer-less apply and makes the result false.
	 */
	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet)
	{
		boolean complete = true;
		try
		{
			// mark and the release in finally run as a pair, whatever happens between them.
			packet.mark();

			// The result of this lookup is not used; if it throws WatcherNotFoundException, no
			// field below is read.
			GuardFactoryAbstract.getInstance().getWatcher(originID);

			// Only one branch of each conditional runs, so each line consumes exactly one dword.
			// Times arrive in seconds and, with tz, are treated as local to that zone.
			this.time = (tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L));
			this.receiveTime = (tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L));
			// An empty ident means none and sets -1 without a lookup.
			String ident = packet.getString();
			if (!ident.isEmpty())
			{
				try
				{
					this.objectID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID)).getId();
					
				}
				catch(Exception ex)
				{
					Log.log("objectFactory", "envelope. object: " + ident).error(ex, ex);
					this.objectID = -1;
					this.objectIdent = ident;
					complete = false;
				}
			}
			else
			{
				this.objectID = -1;
			}
			ident = packet.getString();

			if (!ident.isEmpty())
			{
				try
				{
					this.deviceID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE, ident, originID)).getId();
					
				}
				catch(Exception ex)
				{
					Log.log("objectFactory", "envelope. device: " + ident).error(ex, ex);
					this.deviceID = -1;
					this.deviceIdent = ident;
					complete = false;
				}
			}
			else
			{
				this.deviceID = -1;
			}
			// The words come back in pack's order: section, sensor, ext, type, code.
			this.section = packet.getWord();
			this.sensor = packet.getWord();
			this.ext = packet.getWord();
			this.type = packet.getWord();
			this.code = packet.getWord();
			ident = packet.getString();
			if (!ident.isEmpty())
			{
				try
				{
					this.userID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.USER, ident, originID)).getId();
					
				}
				catch(Exception ex)
				{
					Log.log("objectFactory", "envelope. user: " + ident).error(ex, ex);
					this.userID = -1;
					this.userIdent = ident;
					complete = false;
				}
			}
			else
			{
				this.userID = -1;
			}
			ident = packet.getString();
			if (!ident.isEmpty())
			{
				try
				{
					this.responsibleID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, ident, originID)).getId();
					
				}
				catch(Exception ex)
				{
					Log.log("objectFactory", "envelope. responsible: " + ident).error(ex, ex);
					this.responsibleID = -1;
					this.responsibleIdent = ident;
					complete = false;
				}
			}
			else
			{
				this.responsibleID = -1;
			}
			this.message = packet.getString();
			this.info = packet.getString();
			this.sourceMessage = packet.getString();
			this.flags = packet.getWord();
			this.color = packet.getString();
			this.bgColor = packet.getString();
			this.image = packet.getString();
			this.imageData = packet.getBytes();
			this.userCode = packet.getWord();
			this.userAlias = packet.getString();
			this.port = packet.getWord();
			// An ordinal outside the current enum's range falls back to the Unknown constant
			// instead of throwing.
			this.linkStatus = byOrdinal(LinkStatus.values(), packet.getWord(), LinkStatus.Unknown);
			this.channelType = byOrdinal(ChannelType.values(), packet.getWord(), ChannelType.UNKNOWN);
			this.protocol = byOrdinal(Protocol.values(), packet.getWord(), Protocol.Unknown);
			// nest must be a valid UUID string; an empty or malformed one makes UUID.fromString
			// throw IllegalArgumentException, which leaves this method after the release in
			// finally.
			this.nest = UUID.fromString(packet.getString());
			this.updated = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong())) : new Timestamp(packet.getLong());
			String tmp = packet.getString();
			// An empty uuid string maps to null.
			this.uuid = (tmp.isEmpty() ? null : UUID.fromString(tmp));
		}
		catch(OutOfBufferException|WatcherNotFoundException e)
		{
		}
		finally
		{
			packet.release();
		}
		return complete;
	}

	/**
	 * Example: ordinal 5 with three constants returns fallback; ordinal 1 returns the second
	 * constant.
	 */
	private static <T> T byOrdinal(T[] values, int ordinal, T fallback)
	{
		return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : fallback;
	}

	/**
	 * Retries only the identifiers kept by a failed buffer apply. Each success sets the ID and
	 * clears the ident; each failure keeps the ident for another attempt and makes the result
	 * false. With nothing pending it returns true without any lookup.
	 */
	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz)
	{
		boolean complete = true;
		if (!objectIdent.isEmpty())
		{
			try
			{
				this.objectID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, objectIdent, originID)).getId();
				
				objectIdent = "";
			}
			catch(Exception ex)
			{
				Log.log("objectFactory", "envelope. object apply: " + objectIdent).error(ex, ex);
				this.objectID = -1;
				complete = false;
			}
		}
		if (!deviceIdent.isEmpty())
		{
			try
			{
				this.deviceID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE, deviceIdent, originID)).getId();
				
				deviceIdent = "";
			}
			catch(Exception ex)
			{
				Log.log("objectFactory", "envelope. device apply: " + deviceIdent).error(ex, ex);
				this.deviceID = -1;
				complete = false;
			}
		}

		if (!userIdent.isEmpty())
		{
			try
			{
				this.userID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.USER, userIdent, originID)).getId();
				
				userIdent = "";
			}
			catch(Exception ex)
			{
				Log.log("objectFactory", "envelope. user apply: " + userIdent).error(ex, ex);
				this.userID = -1;
				complete = false;
			}
		}

		if (!responsibleIdent.isEmpty())
		{
			try
			{
				this.responsibleID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, responsibleIdent, originID)).getId();
				
				responsibleIdent = "";
			}
			catch(Exception ex)
			{
				Log.log("objectFactory", "envelope. responsible apply: " + responsibleIdent).error(ex, ex);
				this.responsibleID = -1;
				complete = false;
			}
		}

		return complete;
	}

	@Override
	public EPPSObjectType type()
	{
		return EPPSObjectType.ENVELOPE;
	}

	@Override
	public Timestamp getUpdated()
	{
		return this.updated;
	}

	@Override
	public UUID getNest()
	{
		return nest;
	}

	/**
	 * With a null uuid, each call returns whatever createUuid yields and nothing is stored, until
	 * setUuid assigns a value.
	 */
	@Override
	public String ident()
	{
		return uuid == null ? GuardFactoryAbstract.getInstance().createUuid().toString() : uuid.toString();
	}

	/**
	 * Takes the watcher ID from the first entity found, in the order device, object, user,
	 * responsible. When none is found it asks for watcher -1, and a WatcherNotFoundException from
	 * that lookup reaches the caller.
	 */
	@Override
	public IWatcher getWatcher() throws WatcherNotFoundException
	{
		long watcherID = -1;
		try
		{
			watcherID = GuardFactoryAbstract.getInstance().getDevice(this.deviceID).getWatcherId();

		}
		catch (DeviceNotFoundException ex)
		{
			try
			{
				watcherID = GuardFactoryAbstract.getInstance().getObject(this.objectID).getWatcherId();
			}
			catch (ObjectNotFoundException ex1)
			{
				try
				{
					watcherID = GuardFactoryAbstract.getInstance().getUser(this.userID).getWatcherId();
				}
				catch(UserNotFoundException ex2)
				{
					try
					{
						watcherID = GuardFactoryAbstract.getInstance().getResponsible(this.responsibleID).getWatcherId();
					}
					catch(ResponsibleNotFoundException ex3)
					{
						watcherID = -1;
					}
				}
			}
		}
		return GuardFactoryAbstract.getInstance().getWatcher(watcherID);
	}

	@Override
	public IEnvelope setUpdated(Timestamp updated)
	{
		this.updated = updated;
		return this;
	}

	@Override
	public IEnvelope setNest(UUID nest)
	{
		this.nest = nest;
		return this;
	}

	/**
	 * Derived through getWatcher; -1 when no watcher is found.
	 */
	@Override
	public long getWatcherId()
	{
		try
		{
			return getWatcher().getId();
		}
		catch (WatcherNotFoundException ex)
		{
			return -1;
		}
	}

	/**
	 * The watcher is derived from the referenced entities, so this setter changes nothing and only
	 * returns this.
	 */
	@Override
	public IEnvelope setWatcherId(long id)
	{
		return this;
	}

	/**
	 * The copy starts from a new no-arg instance and receives the fields assigned below. Strings
	 * and Timestamp objects are shared by reference rather than duplicated.
	 */
	@Override
	public IEnvelope clone()
	{
		EnvelopePrototype clone = new EnvelopePrototype();
		clone.code = this.code;
		clone.deviceID = this.deviceID;
		clone.envelopeID = this.envelopeID;
		clone.responsibleID = this.responsibleID;
		clone.userID = this.userID;
		clone.objectID = this.objectID;
		clone.ext = this.ext;
		clone.flags = this.flags;
		clone.message = this.message;
		clone.info = this.info;
		clone.receiveTime = this.receiveTime;
		clone.section = this.section;
		clone.sensor = this.sensor;
		clone.time = this.time;
		clone.setType(this.type);
		clone.userCode = this.userCode;
		clone.userAlias = this.userAlias;
		clone.sourceMessage = this.sourceMessage;
		clone.updated = this.updated;
		clone.nest = this.nest;
		return clone;
	}

	@Override
	public UUID getUuid()
	{
		return this.uuid;
	}

	@Override
	public IEnvelope setUuid(UUID uuid)
	{
		this.uuid = uuid;
		return this;
	}

	/**
	 * Returns this without doing anything at this level.
	 */
	@Override
	public IEnvelope rawUpdate() throws SQLException
	{
		return this;
	}

	// Номер модема хранится в битах 12..15 флагов
	@Override
	public int getModemNumber()
	{
		// Example: flags 0x3041 gives 3.
		return (flags >> 12) & 0x0f;
	}

	/**
	 * Only the low four bits of n are kept. n = 5 sets those bits to 0x5000, and n = 17 stores 1.
	 * Flag bits outside 12..15 are left as they were.
	 */
	@Override
	public IEnvelope setModemNumber(int n)
	{
		flags &= ~0x0000f000;
		flags |= (n & 0x0f) << 12;
		return this;
	}
	
	/**
	 * This flag also selects which letter getKey puts before the extender number.
	 */
	@Override
	public boolean isRadioExtender()
	{
		return ((flags & FLAG_RADIO) != 0);
	}

	@Override
	public void setRadioExtender(boolean on)
	{
		if (on)
		{
			flags |= FLAG_RADIO;
		}
		else
		{
			flags &= ~FLAG_RADIO;
		}
	}
}
