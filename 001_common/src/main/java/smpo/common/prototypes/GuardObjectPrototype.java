/*
 * Holds one guarded object's record (ids, descriptive strings, a base location with a
 * bearing/distance offset, a bit-flag status and links to sections, categories, phones and
 * responsibles) and moves it between three forms. The byte[] constructor and createPacket read and
 * write a size-prefixed binary layout whose later fields are optional, so shorter records still
 * parse. pack and the four-argument apply exchange an EPPS form in which linked records travel as
 * idents. References that cannot be resolved yet are parked in transient ident fields, and the
 * three-argument apply retries them. getConditionEnvelope, getFaultEnvelope and getCondition work
 * out alarm, fault and guard state from the linked sections and their devices, looked up through
 * GuardFactoryAbstract.
 */
package smpo.common.prototypes;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.BroadcastType;
import smpo.common.enums.Event;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.CategoryNotFoundException;
import smpo.common.exceptions.CodeNotFoundException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IActivity;
import smpo.common.interfaces.ICategory;
import smpo.common.interfaces.ICondition;
import smpo.common.interfaces.IConditionSource;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.INested;
import smpo.common.interfaces.IObjectPhone;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IReactor;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IRouter;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IWatch;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.Activity;
import smpo.common.primitives.Address;
import smpo.common.primitives.Condition;
import smpo.common.primitives.KtsCheckBox;
import smpo.common.primitives.Location;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

/**
 * Every method shares the status flags, the scalar fields and the linked id collections; several
 * walks over sectionList also lock it so its contents stay fixed for the length of a pass.
 */
public class GuardObjectPrototype implements IGuardObject, IPackable, IEPPSObject
{

	/**
	 * Bit masks over status. Each flag has an isX/setX pair that sets it with |= and clears it
	 * with &= ~mask, leaving the other bits as they were.
	 */
	private static final int STATUS_ALARMED = 0x0001; // тревога
	private static final int STATUS_ARM_ALARMED = 0x0002; // тревога при взятии
	private static final int STATUS_RESERVED_POWER = 0x0004; // авария питания
	private static final int STATUS_EPPS_OBJECT = 0x0008; // связь по протоколу eppspro
	private static final int STATUS_BLOCKED = 0x0010;
	private static final int STATUS_DEV_BLOCKED = 0x0020;
	private static final int STATUS_DEV_SUSPENDED = 0x0040;
	private static final int STATUS_GRAPH_CONTROL = 0x0080; // контроль по графику
	private static final int STATUS_TRUNCATED = 0x0100;
	private static final int STATUS_SHOW_GRAPH = 0x0200;
	private static final int STATUS_LOCK_LOCATION = 0x0400;
	private static final int STATUS_TEST = 0x1000;
	private static final int STATUS_TESTED = 0x2000;
	private static final int STATUS_LOW_BATTERY = 0x4000;
	private static final int STATUS_DELETED = 0x8000;
	/**
	 * Masks from here up lie above 0xFFFF. reservedChannel and chanFault mirror two of them as
	 * booleans, and setDevReserved/setDevChanFault update the field and its bit together.
	 */
	private static final int STATUS_CHAN_FAULT = 0x10000;
	private static final int STATUS_CHAN_RESERVED = 0x20000;
	private static final int STATUS_JUST_CREATED = 0x40000;
	/**
	 * -1 marks an unset id. The binary form carries it as 0xFFFFFFFF, and the constructor turns
	 * that value back into -1.
	 */
	protected long objectID = -1;
	protected long typeID = -1;
	protected long conditionID = -1;
	protected long clusterID = -1;
	protected long jupiter7RefToDevice = 0;
	protected int status = 0;
	/**
	 * An empty number makes getNumber fall back to the object id.
	 */
	protected String number = "";
	protected String description = "";
	protected String remark = "";
	/**
	 * Base point only; the position reported by getLocation is this point moved by bearing and
	 * distance.
	 */
	protected Location location = new Location();

	protected String nContract = "";

	/**
	 * -1 means no contract. pack sends the contract's ident instead of this id, and apply resolves
	 * that ident back to a local id.
	 */
	protected long contractId = -1;

	protected Address address = new Address();
	/**
	 * Offset of the current position from location, kept as a bearing and a distance rather than
	 * as a second point; zero for both means the object sits on its base point.
	 */
	protected double bearing = 0;
	protected double distance = 0;
	protected String nOrder = "";
	protected String nPacket = "";
	protected String name = "";
	protected String customName = "";
	protected long equipmentTypeID = -1;
	protected String entCode = "";
	protected String rooms = "";
	protected String xlocation = "";
	protected String defenseless = "";
	protected String route = "";
	protected String dislocation = "";
	protected String entrance = "";
	protected String nService = "";

	protected String talks = "";
	protected double debt = 0;
	protected String serviceOrgName = "";

	/**
	 * The binary constructor turns a zero packet time or alarm time into null, and createPacket
	 * writes null back as zero.
	 */
	protected Timestamp lastPacketTime = new Timestamp(0);
	protected Timestamp lastAlarmTime = new Timestamp(0);
	protected String police = "";
	protected String lampPlace = "";
	protected String onBlocked = "";
	protected Timestamp blockedStart = new Timestamp(0);
	protected long blockedTime = 0;
	protected AlarmStatus alarmStatus = AlarmStatus.Unknown;
	protected FaultStatus faultStatus = FaultStatus.Unknown;
	protected GuardStatus guardStatus = GuardStatus.Unknown;

	protected long watcherID = -1;
	protected long responsibleID = -1;
	/**
	 * Boxed Long, but assigned and compared like the other ids; -1 means no watch.
	 */
	protected Long watchID = -1L;
	/**
	 * Ids of linked sections. The copy-on-write sets let readers iterate while others modify, and
	 * the binary constructor, createPacket, getConditionEnvelope and getFaultEnvelope also lock
	 * sectionList around their walks.
	 */
	protected Set<Long> sectionList = new CopyOnWriteArraySet<Long>();
	protected Set<Long> categories = new CopyOnWriteArraySet<Long>();
	protected List<IPhone> phones = new CopyOnWriteArrayList<IPhone>();
	protected List<IResponsible> responsibles = new CopyOnWriteArrayList<IResponsible>();
	/**
	 * Per-object overrides for getGuardCode, keyed by a yyyy-MM-dd date string; dates missing here
	 * are answered by the watcher.
	 */
	protected Map<String, Integer> calendar = new HashMap<String, Integer>();
	protected Set<String> tags = new HashSet<String>();
	/**
	 * Runtime-only state. Neither packet form writes cluster, routeSet, packedSize or toBroadcast.
	 */
	protected transient Object cluster = null;
	protected transient volatile SortedSet<IRouter> routeSet = new TreeSet<IRouter>();
	/**
	 * Bytes used by the binary constructor, header included; zero for objects built any other way.
	 */
	protected transient int packedSize = 0;
	/**
	 * Refilled by each getConditionEnvelope run with the devices whose calcCondition returned
	 * true.
	 */
	protected transient Set<IDevice> toBroadcast = new CopyOnWriteArraySet<IDevice>();

	/**
	 * Each entry holds the keys date and type. Both packet forms send the list as a count followed
	 * by those two strings per entry.
	 */
	protected final transient List<Map<String, String>> specialDays = new ArrayList<>();
	protected String comment = "";

	/**
	 * createPacket fills a missing nest from the factory and a missing host from nest. Envelopes,
	 * conditions and activities use host when set, otherwise nest.
	 */
	protected Timestamp updated = null;
	protected UUID nest = null;
	protected UUID host = null;
	protected UUID uuid = null;
	protected transient Timestamp testedTime = AtomTime.currentTime();

	/**
	 * Idents read by apply that did not yet match a local record. The three-argument apply retries
	 * them and clears each one it resolves.
	 */
	protected transient Set<String> sectionIdents = new HashSet<>();
	protected transient Set<String> responsibleIdents = new HashSet<>();
	protected transient String responsibleIdent = "";
	protected transient String watchIdent = "";
	protected transient String contractIdent = "";

	/**
	 * Boolean copies of STATUS_CHAN_RESERVED and STATUS_CHAN_FAULT, sent as separate words in both
	 * packet forms.
	 */
	protected boolean reservedChannel = false;
	protected boolean chanFault = false;

	public GuardObjectPrototype()
	{
	}

	/**
	 * Maps a packed ordinal back to an enum constant, so an ordinal outside the local range
	 * becomes the fallback instead of throwing. Example: with four constants, ordinal 3 gives
	 * values[3], while 4 or -1 gives fallback.
	 */
	private static <E extends Enum<E>> E enumAt(E[] values, int ordinal, E fallback)
	{
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
	}

	public GuardObjectPrototype(String description)
	{
		this.description = description;
	}

	/**
	 * Parses with no time zone shift, so times are taken as they appear in the packet.
	 */
	public GuardObjectPrototype(byte[] packet, int offset)
	{
		this(packet, offset, null);
	}

	/**
	 * Parses one record starting at offset. The header is a word holding the total size including
	 * itself, or 0xFFFF followed by a dword size when the record is too large for a word.
	 * packedSize counts the bytes used, and each field moves it on by its own width. Example: a
	 * 300-byte record starts with word 300; a 70006-byte record starts with 0xFFFF then dword
	 * 70006, and fields begin at offset + 6.
	 */
	public GuardObjectPrototype(byte[] packet, int offset, TimeZone tz)
	{
		int sz = Toolbox.unpackWord(packet, offset);
		packedSize = 2;
		if (sz == 0xFFFF)
		{
			sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
		}
		// A size no larger than the header means an empty record, and every field keeps its
		// default.
		if (sz > packedSize)
		{
			objectID = Toolbox.unpackDWord(packet, offset + packedSize);
			if (objectID == 0xFFFFFFFFL)
				objectID = -1;
			packedSize += 4;

			typeID = Toolbox.unpackDWord(packet, offset + packedSize);
			if (typeID == 0xFFFFFFFFL)
				typeID = -1;
			packedSize += 4;

			conditionID = Toolbox.unpackDWord(packet, offset + packedSize);
			if (conditionID == 0xFFFFFFFFL)
				conditionID = -1;
			packedSize += 4;

			clusterID = Toolbox.unpackDWord(packet, offset + packedSize);
			if (clusterID == 0xFFFFFFFFL)
				clusterID = -1;
			packedSize += 4;

			status = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;

			number = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			description = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			remark = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			// Location and Address parse themselves and report their own length through
			// getPackedSize, which is how the offset gets past them.
			location = new Location(packet, offset + packedSize, tz);
			packedSize += location.getPackedSize();

			nContract = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			address = new Address(packet, offset + packedSize, tz);
			packedSize += address.getPackedSize();

			bearing = Toolbox.unpackDouble(packet, offset + packedSize);
			packedSize += 8;

			distance = Toolbox.unpackDouble(packet, offset + packedSize);
			packedSize += 8;

			nOrder = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			nPacket = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			name = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			equipmentTypeID = Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
			if (equipmentTypeID == 0xFFFFFFFFL)
				equipmentTypeID = -1;

			entCode = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			rooms = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			xlocation = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			defenseless = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			route = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			dislocation = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			entrance = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			nService = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			// debt travels as a 4-byte float, so the double loses precision on a round trip.
			debt = Toolbox.unpackFloat(packet, offset + packedSize);
			packedSize += 4;

			// This dword, and the lastChange, timeReceived and three contract time slots further
			// on, are read only to step over them; createPacket writes zero into each.
			long ss = Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
			if (ss == 0xFFFFFFFFL)
				ss = -1;

			// Times are whole seconds since the epoch, multiplied by 1000 for Timestamp. A zero
			// becomes null, and any other value is shifted from tz to UTC when tz is given.
			lastPacketTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
			packedSize += 4;
			if (lastPacketTime.getTime() == 0)
				lastPacketTime = null;
			else if (tz != null)
				lastPacketTime = AtomTime.toUTC(tz, lastPacketTime);

			lastAlarmTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
			packedSize += 4;
			if (lastAlarmTime.getTime() == 0)
				lastAlarmTime = null;
			else if (tz != null)
				lastAlarmTime = AtomTime.toUTC(tz, lastAlarmTime);

			Timestamp lastChange = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
			packedSize += 4;
			if (lastChange.getTime() == 0)
				lastChange = null;
			else if (tz != null)
				lastChange = AtomTime.toUTC(tz, lastChange);

			Timestamp timeReceived = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
			packedSize += 4;
			if (timeReceived.getTime() == 0)
				timeReceived = null;
			else if (tz != null)
				timeReceived = AtomTime.toUTC(tz, timeReceived);

			police = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			lampPlace = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			onBlocked = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

			Timestamp contractStart = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
			packedSize += 4;
			if (contractStart.getTime() == 0)
				contractStart = null;
			else if (tz != null)
				contractStart = AtomTime.toUTC(tz, contractStart);

			Timestamp contractStop = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
			packedSize += 4;
			if (contractStop.getTime() == 0)
				contractStop = null;
			else if (tz != null)
				contractStop = AtomTime.toUTC(tz, contractStop);

			Timestamp contractEnd = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
			packedSize += 4;
			if (contractEnd.getTime() == 0)
				contractEnd = null;
			else if (tz != null)
				contractEnd = AtomTime.toUTC(tz, contractEnd);

			watchID = Toolbox.unpackDWord(packet, offset + packedSize);
			if (watchID == 0xFFFFFFFFL)
				watchID = -1L;
			packedSize += 4;

			// Each list is a word count followed by that many entries. Sections and categories are
			// dword ids; phones are nested records whose length PhonePrototype reports.
			int count = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;
			synchronized (sectionList)
			{
				for (int i = 0; i < count; i++)
				{
					long id = Toolbox.unpackDWord(packet, offset + packedSize);
					packedSize += 4;
					sectionList.add(id);
				}
			}

			count = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;
			for (int i = 0; i < count; i++)
			{
				long id = Toolbox.unpackDWord(packet, offset + packedSize);
				packedSize += 4;
				categories.add(id);
			}

			count = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;
			for (int i = 0; i < count; i++)
			{
				PhonePrototype r = new PhonePrototype(packet, offset + packedSize, tz);
				packedSize += r.getPackedSize();
				phones.add(r);
			}

			// This count is read and not used; createPacket always writes zero here.
			count = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;

			// From here on, each field is read only while bytes remain inside sz, so a shorter
			// record leaves the rest at their defaults. The order must match createPacket exactly,
			// because nothing tags the fields.
			if (packedSize < sz)
			{
				// createPacket writes the time zone name here. The reader skips it because
				// getTimeZone takes the zone from the watcher.
				Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			}
			if (packedSize < sz)
			{
				watcherID = Toolbox.unpackDWord(packet, offset + packedSize);
				packedSize += 4;
				if (watcherID == 0xFFFFFFFFL)
					watcherID = -1;
			}
			if (packedSize < sz)
			{
				customName = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			}

			if (packedSize < sz)
			{
				// Ordinals outside the local enum range fall back to Unknown through enumAt.
				alarmStatus = enumAt(AlarmStatus.values(), Toolbox.unpackWord(packet, offset + packedSize), AlarmStatus.Unknown);
				packedSize += 2;
				faultStatus = enumAt(FaultStatus.values(), Toolbox.unpackWord(packet, offset + packedSize), FaultStatus.Unknown);
				packedSize += 2;
				guardStatus = enumAt(GuardStatus.values(), Toolbox.unpackWord(packet, offset + packedSize), GuardStatus.Unknown);
				packedSize += 2;
			}

			if (packedSize < sz)
			{
				// Unlike the times above, blockedStart is not checked for zero, so a zero field
				// gives the epoch rather than null. blockedTime is taken as a plain dword.
				blockedStart = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
				if (tz != null)
					blockedStart = AtomTime.toUTC(tz, blockedStart);
				packedSize += 4;
				blockedTime = Toolbox.unpackDWord(packet, offset + packedSize);
				packedSize += 4;
			}
			if (packedSize < sz)
			{
				count = Toolbox.unpackWord(packet, offset + packedSize);
				packedSize += 2;
				for (int i = 0; i < count; i++)
				{
					ResponsiblePrototype r = new ResponsiblePrototype(packet, offset + packedSize, tz);
					packedSize += r.getPackedSize();
					responsibles.add(r);
				}
			}
			if (packedSize < sz)
			{
				// updated is a full 8-byte millisecond value, unlike the second-based dwords
				// above. A blank UUID string leaves nest null.
				updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
				if (tz != null)
					updated = AtomTime.toUTC(tz, updated);
				packedSize += 8;
				String str = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
				if (!str.trim().isEmpty())
					nest = UUID.fromString(str);
			}
			if (packedSize < sz)
			{
				responsibleID = Toolbox.unpackDWord(packet, offset + packedSize);
				packedSize += 4;
				if (responsibleID == 0xFFFFFFFFL)
					responsibleID = -1L;
			}
			if (packedSize < sz)
			{
				String str = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
				if (!str.trim().isEmpty())
					host = UUID.fromString(str);
			}
			if (packedSize < sz)
			{
				String str = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
				if (!str.trim().isEmpty())
					uuid = UUID.fromString(str);
			}
			//special days
			if (packedSize < sz)
			{
				// Cleared first, so only the entries from this packet remain.
				specialDays.clear();
				count = Toolbox.unpackWord(packet, offset + packedSize);
				packedSize += 2;
				for (int i = 0; i < count; i++)
				{
					Map<String, String> m = new HashMap<>();
					String str = Toolbox.unpackString(packet, offset + packedSize);
					packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
					m.put("date", str);
					str = Toolbox.unpackString(packet, offset + packedSize);
					packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
					m.put("type", str);
					specialDays.add(m);
				}
			}
			if (packedSize < sz)
			{
				tags.clear();
				// Tags arrive as one comma-separated string. Each piece is trimmed and empty
				// pieces are dropped, so "a, b,,c" gives a, b and c.
				String str = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
				for (String s : str.split(","))
				{
					if (!s.trim().replaceAll("^\\s+", "").isEmpty())
						tags.add(s.trim().replaceAll("^\\s+", ""));
				}
			}

			if (packedSize < sz)
			{
				// Going through setDevReserved also sets or clears STATUS_CHAN_RESERVED, keeping
				// the bit in line with the field read here.
				reservedChannel = Toolbox.unpackWord(packet, offset + packedSize) > 0;
				packedSize += 2;
				setDevReserved(reservedChannel);
			}

			if (packedSize < sz)
			{
				chanFault = Toolbox.unpackWord(packet, offset + packedSize) > 0;
				packedSize += 2;
				setDevChanFault(chanFault);
			}

			if (sz > packedSize)
			{
				serviceOrgName = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			}

			if (sz > packedSize)
			{
				talks = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			}

			if (packedSize < sz)
			{
				contractId=Toolbox.unpackDWord(packet, offset + packedSize);
				packedSize += 4;
				if (contractId==0xFFFFFFFFL)
					contractId=-1;
			}
		}
		// Forcing packedSize to the declared size skips any trailing fields this reader does not
		// know, so the next record in the buffer starts at offset + getPackedSize().
		if (sz != packedSize)
			packedSize = sz;
	}

	/**
	 * Writes times exactly as stored, with no zone shift.
	 */
	@Override
	public byte[] createPacket()
	{
		return createPacket(null);
	}

	/**
	 * Writes the fields in the same order the byte[] constructor reads them, then adds the size
	 * header. Ids of -1 go out through packDWord, null times go out as zero, and with tz set,
	 * times are shifted from UTC to tz local time before being turned into seconds. Fixed zeros
	 * fill the slots the reader skips.
	 */
	@Override
	public byte[] createPacket(TimeZone tz)
	{
		// nest and host are filled in here when missing, so writing a packet can change this
		// object.
		if (nest == null && GuardFactoryAbstract.getInstance() != null)
			nest = GuardFactoryAbstract.getInstance().getNest();
		if (host == null)
			host = nest;
		byte[] packet = Toolbox.packDWord(objectID);
		packet = Toolbox.append(packet, Toolbox.packDWord(typeID));
		packet = Toolbox.append(packet, Toolbox.packDWord(conditionID));
		packet = Toolbox.append(packet, Toolbox.packDWord(clusterID));
		packet = Toolbox.append(packet, Toolbox.packWord(status));
		packet = Toolbox.append(packet, Toolbox.packString(number));
		packet = Toolbox.append(packet, Toolbox.packString(description));
		packet = Toolbox.append(packet, Toolbox.packString(remark));
		// Nested parts get tz only when one is given, matching how the constructor passes tz to
		// their parsers.
		packet = Toolbox.append(packet, tz != null ? location.createPacket(tz) : location.createPacket());
		packet = Toolbox.append(packet, Toolbox.packString(nContract));
		packet = Toolbox.append(packet, tz != null ? address.createPacket(tz) : address.createPacket());
		packet = Toolbox.append(packet, Toolbox.packDouble(bearing));
		packet = Toolbox.append(packet, Toolbox.packDouble(distance));
		packet = Toolbox.append(packet, Toolbox.packString(nOrder));
		packet = Toolbox.append(packet, Toolbox.packString(nPacket));
		packet = Toolbox.append(packet, Toolbox.packString(name));
		packet = Toolbox.append(packet, Toolbox.packDWord(equipmentTypeID));
		packet = Toolbox.append(packet, Toolbox.packString(entCode));
		packet = Toolbox.append(packet, Toolbox.packString(rooms));
		packet = Toolbox.append(packet, Toolbox.packString(xlocation));
		packet = Toolbox.append(packet, Toolbox.packString(defenseless));
		packet = Toolbox.append(packet, Toolbox.packString(route));
		packet = Toolbox.append(packet, Toolbox.packString(dislocation));
		packet = Toolbox.append(packet, Toolbox.packString(entrance));
		packet = Toolbox.append(packet, Toolbox.packString(nService));
		packet = Toolbox.append(packet, Toolbox.packFloat((float) debt));
		packet = Toolbox.append(packet, Toolbox.packDWord(0));
		packet = Toolbox.append(packet, Toolbox.packDWord(lastPacketTime == null ? 0L : ((tz != null ? AtomTime.toLocal(tz, lastPacketTime) : lastPacketTime).getTime() / 1000L)));
		packet = Toolbox.append(packet, Toolbox.packDWord(lastAlarmTime == null ? 0L : ((tz != null ? AtomTime.toLocal(tz, lastAlarmTime) : lastAlarmTime).getTime() / 1000L)));
		packet = Toolbox.append(packet, Toolbox.packDWord(0));//lastchange
		packet = Toolbox.append(packet, Toolbox.packDWord(0));//timereceived
		packet = Toolbox.append(packet, Toolbox.packString(police));
		packet = Toolbox.append(packet, Toolbox.packString(lampPlace));
		packet = Toolbox.append(packet, Toolbox.packString(onBlocked));
		packet = Toolbox.append(packet, Toolbox.packDWord(0));//contractstart
		packet = Toolbox.append(packet, Toolbox.packDWord(0));//contractstop
		packet = Toolbox.append(packet, Toolbox.packDWord(0));//contractend
		packet = Toolbox.append(packet, Toolbox.packDWord(watchID));
		synchronized (sectionList)
		{
			packet = Toolbox.append(packet, Toolbox.packWord(sectionList.size()));
			for (long id : sectionList)
				packet = Toolbox.append(packet, Toolbox.packDWord(id));
		}
		packet = Toolbox.append(packet, Toolbox.packWord(categories.size()));
		for (long id : categories)
			packet = Toolbox.append(packet, Toolbox.packDWord(id));
		packet = Toolbox.append(packet, Toolbox.packWord(phones.size()));
		// Phones and responsibles are cast to IPackable and write their own nested records, whose
		// sizes the reader takes from PhonePrototype and ResponsiblePrototype.
		for (IPhone r : phones)
			packet = Toolbox.append(packet, tz != null ? ((IPackable) r).createPacket(tz) : ((IPackable) r).createPacket());
		packet = Toolbox.append(packet, Toolbox.packWord(0));//sublist
		// The zone is looked up from the watcher at write time; the reader skips this string.
		packet = Toolbox.append(packet, Toolbox.packString(getTimeZone()));//timezone
		packet = Toolbox.append(packet, Toolbox.packDWord(watcherID));
		packet = Toolbox.append(packet, Toolbox.packString(customName));
		packet = Toolbox.append(packet, Toolbox.packWord(alarmStatus.ordinal()));
		packet = Toolbox.append(packet, Toolbox.packWord(faultStatus.ordinal()));
		packet = Toolbox.append(packet, Toolbox.packWord(guardStatus.ordinal()));
		packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, blockedStart) : blockedStart).getTime() / 1000L));
		packet = Toolbox.append(packet, Toolbox.packDWord(blockedTime));
		packet = Toolbox.append(packet, Toolbox.packWord(responsibles.size()));
		for (IResponsible r : responsibles)
			packet = Toolbox.append(packet, tz != null ? ((IPackable) r).createPacket(tz) : ((IPackable) r).createPacket());
		// updated goes out in milliseconds, and as zero when null.
		packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0L : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
		packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
		packet = Toolbox.append(packet, Toolbox.packDWord(responsibleID));
		packet = Toolbox.append(packet, Toolbox.packString(host == null ? "" : host.toString()));
		packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));

		packet = Toolbox.append(packet, Toolbox.packWord(specialDays.size()));
		for (Map<String, String> m : specialDays)
		{
			packet = Toolbox.append(packet, Toolbox.packString(m.get("date")));
			packet = Toolbox.append(packet, Toolbox.packString(m.get("type")));
		}

		// Tags are joined with ", ". The reader splits on commas and trims, so the set survives
		// the round trip as long as no tag contains a comma.
		packet = Toolbox.append(packet, Toolbox.packString(String.join(", ", tags)));
		packet = Toolbox.append(packet, Toolbox.packWord(reservedChannel ? 1 : 0));
		packet = Toolbox.append(packet, Toolbox.packWord(chanFault ? 1 : 0));
		packet = Toolbox.append(packet, Toolbox.packString(serviceOrgName));
		packet = Toolbox.append(packet, Toolbox.packString(talks));
		packet=Toolbox.append(packet, Toolbox.packDWord(contractId));
		// The size includes the header: 2 bytes normally, 6 once the total would reach 0xFFFF.
		// Example: a 100-byte body gives word 102 and then the body; a 70000-byte body gives
		// 0xFFFF, dword 70006, and then the body.
		if (packet.length + 2 >= 0xFFFF)
			return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
		return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
	}

	@Override
	public int getPackedSize()
	{
		return packedSize;
	}

	@Override
	public long getId()
	{
		return objectID;
	}

	@Override
	public IGuardObject setId(long objectID)
	{
		this.objectID = objectID;
		return this;
	}

	@Override
	public String getNumber()
	{
		// Falls back to the id as text when number is empty, and to "" when the id is also -1.
		// Example: number "" with id 42 gives "42". toString, equals, hashCode and pack all go
		// through this method.
		return number.isEmpty() ? (objectID == -1 ? "" : "" + objectID) : number;
	}

	@Override
	public void setNumber(String number)
	{
		this.number = number;
	}

	@Override
	public Address getAddress()
	{
		return address;
	}

	@Override
	public void setAddress(Address address)
	{
		this.address = address;
	}

	@Override
	public String getRemark()
	{
		return remark;
	}

	@Override
	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	@Override
	public Location getLocation()
	{
		// Derives the current position by moving the base location by bearing and distance; with
		// both at zero this is the base point.
		return location.getDestinationPoint(bearing, distance);
	}

	@Override
	public void setLocation(Location location)
	{
		// Keeps the base point and stores the new point as a bearing and a distance from it, so
		// getBaseLocation stays the same while getLocation follows the new point.
		this.bearing = this.location.getBearing(location);
		this.distance = this.location.distanceFrom(location);
	}

	@Override
	public long getConditionID()
	{
		return conditionID;
	}

	@Override
	public void setConditionID(long conditionID)
	{
		this.conditionID = conditionID;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		// Unsaved objects (id -1) show only the description; others show "number: description".
		return objectID == -1 ? description : (getNumber() + ": " + description);
	}

	@Override
	public long getTypeID()
	{
		return typeID;
	}

	@Override
	public Set<Long> getLinkedGroups()
	{
		// Scans every group the factory knows and collects the ids of those whose object set
		// contains this object's id, so the cost grows with the number of groups.
		Set<Long> set = new HashSet<Long>();
		for (IGuardGroup g : GuardFactoryAbstract.getInstance().getGroupList())
			if (g.getObjects().contains(objectID))
				set.add(g.getId());
		return set;
	}

	@Override
	public void findNearGroups(IReactor reactor)
	{
	}

	@Override
	public void addRouteFromGroup(long id, IReactor reactor)
	{
	}

	@Override
	public IRouter getRouteByGroup(long id)
	{
		// Linear search under routeSet's own lock; returns null when no router belongs to the
		// group.
		synchronized (routeSet)
		{
			for (IRouter n : routeSet)
				if (n.getGroup().getId() == id)
					return n;
		}
		return null;
	}

	@Override
	public Object getCluster()
	{
		return cluster;
	}

	@Override
	public void setCluster(Object c)
	{
		this.cluster = c;
	}

	@Override
	public Location getBaseLocation()
	{
		return location;
	}

	@Override
	public void setBaseLocation(Location location)
	{
		this.location = location;
	}

	@Override
	public void resetLocation()
	{
		// Zeroing the offset makes getLocation return the base location again.
		bearing = 0;
		distance = 0;
	}

	@Override
	public void resetLocation(Location loc)
	{
		bearing = 0;
		distance = 0;
		// Replaces the base point and drops the offset in one step.
		location = loc;
	}

	@Override
	public void setTypeID(long typeID)
	{
		this.typeID = typeID;
	}

	@Override
	public Set<Long> getSectionList()
	{
		// Returns the live set, so changes made through it are seen by every walk and by the next
		// packet.
		return sectionList;
	}

	@Override
	public Timestamp getLastPacketTime()
	{
		return lastPacketTime;
	}

	@Override
	public void setLastPacketTime(Timestamp lastPacketTime)
	{
		// Only moves the time forward: an older or equal value is ignored unless no time is stored
		// yet.
		if (this.lastPacketTime == null || lastPacketTime.after(this.lastPacketTime))
			this.lastPacketTime = lastPacketTime;
	}

	@Override
	public Timestamp getLastAlarmTime()
	{
		return lastAlarmTime;
	}

	@Override
	public void setLastAlarmTime(Timestamp lastAlarmTime)
	{
		this.lastAlarmTime = lastAlarmTime;
	}

	@Override
	public String getnContract()
	{
		return nContract;
	}

	@Override
	public void setnContract(String nContract)
	{
		this.nContract = nContract;
	}
	
	@Override
	public long getContractId()
	{
		return contractId;
	}
	
	@Override
	public IGuardObject setContractId(long id)
	{
		contractId=id;
		return this;
	}
	

	public String getnOrder()
	{
		return nOrder;
	}

	public void setnOrder(String nOrder)
	{
		this.nOrder = nOrder;
	}

	public String getnPacket()
	{
		return nPacket;
	}

	public void setnPacket(String nPacket)
	{
		this.nPacket = nPacket;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	public String getEntCode()
	{
		return entCode;
	}

	public void setEntCode(String entCode)
	{
		this.entCode = entCode;
	}

	public String getRooms()
	{
		return rooms;
	}

	public void setRooms(String rooms)
	{
		this.rooms = rooms;
	}

	public String getXlocation()
	{
		return xlocation;
	}

	public void setXlocation(String xlocation)
	{
		this.xlocation = xlocation;
	}

	@Override
	public String getDefenseless()
	{
		return defenseless;
	}

	@Override
	public void setDefenseless(String defenseless)
	{
		this.defenseless = defenseless;
	}

	@Override
	public String getRoute()
	{
		return route;
	}

	@Override
	public void setRoute(String route)
	{
		this.route = route;
	}

	@Override
	public String getDislocation()
	{
		return dislocation;
	}

	@Override
	public void setDislocation(String dislocation)
	{
		this.dislocation = dislocation;
	}

	public String getEntrance()
	{
		return entrance;
	}

	public void setEntrance(String entrance)
	{
		this.entrance = entrance;
	}

	public String getnService()
	{
		return nService;
	}

	public void setnService(String nService)
	{
		this.nService = nService;
	}

	public double getDebt()
	{
		return debt;
	}

	public void setDebt(double debt)
	{
		this.debt = debt;
	}

	public long getClusterID()
	{
		return clusterID;
	}

	public void setClusterID(long clusterID)
	{
		this.clusterID = clusterID;
	}

	@Override
	public long getStatus()
	{
		return status;
	}

	@Override
	public void setStatus(long status)
	{
		// Narrowed to int, so bits above bit 31 of the argument are dropped.
		this.status = (int) status;
	}

	public double getBearing()
	{
		return bearing;
	}

	public void setBearing(double bearing)
	{
		this.bearing = bearing;
	}

	public double getDistance()
	{
		return distance;
	}

	public void setDistance(double distance)
	{
		this.distance = distance;
	}

	@Override
	public String getPolice()
	{
		return police;
	}

	@Override
	public void setPolice(String police)
	{
		this.police = police;
	}

	@Override
	public String getLampPlace()
	{
		return lampPlace;
	}

	@Override
	public void setLampPlace(String lampPlace)
	{
		this.lampPlace = lampPlace;
	}

	public String getOnBlocked()
	{
		return onBlocked;
	}

	public void setOnBlocked(String onBlocked)
	{
		this.onBlocked = onBlocked;
	}

	@Override
	public long getWatchID()
	{
		return watchID;
	}

	@Override
	public IGuardObject setWatchID(long watchID)
	{
		this.watchID = watchID;
		return this;
	}

	public Set<Long> getCategories()
	{
		return categories;
	}

	public void setCategories(Set<Long> categories)
	{
		this.categories = categories;
	}

	@Override
	public List<IPhone> getPhones()
	{
		return phones;
	}

	@Override
	public void setPhones(List<IPhone> phones)
	{
		this.phones = phones;
	}

	public SortedSet<IRouter> getRouteSet()
	{
		return routeSet;
	}

	public void setRouteSet(SortedSet<IRouter> routeSet)
	{
		this.routeSet = routeSet;
	}

	public void setEquipmentTypeID(long equipmentTypeID)
	{
		this.equipmentTypeID = equipmentTypeID;
	}

	@Override
	public String getPhonesList()
	{

		return getPhones().toString();
	}

	@Override
	public String getTimeZone()
	{
		try
		{
			// Takes the zone from the object's watcher; any failure, such as an unknown watcherID,
			// gives Tz.getDefaultID().
			return GuardFactoryAbstract.getInstance().getWatcher(watcherID).getTimeZone();
		}
		catch (Exception ex)
		{
		}
		return Tz.getDefaultID();
	}

	/**
	 * Does nothing, because the zone always follows the watcher.
	 */
	@Override
	public void setTimeZone(String tz)
	{
	}

	/**
	 * Builds a generated envelope for the object's current state, and also rewrites alarmStatus,
	 * faultStatus, guardStatus and toBroadcast. Devices are scanned first, then sections. Within
	 * each pass a later match overwrites the event code and source, so a sensor code found in a
	 * section replaces a device code. When choosing the envelope type, alarm ranks above fault,
	 * and fault ranks above the arm state.
	 */
	public synchronized IEnvelope getConditionEnvelope()
	{
		// The object's own alarm flag counts only when the object is not in test mode.
		boolean alarm = isAlarmed() && !isTest();
		boolean fault = false;
		boolean wasArm = false;
		boolean wasDisarm = false;
		ISection sAlarm = null;
		ISection sFault = null;
		ISensor eAlarm = null;
		ISensor eFault = null;
		IDevice dAlarm = null;
		IDevice dFault = null;

		int cAlarm = Event.ALARM.getCode();
		int cFault = Event.FAILURE.getCode();

		IEnvelope e = new EnvelopePrototype();
		e.setGenerated(true);
		e.setObjectID(objectID);
		e.setTime(AtomTime.currentTime());
		// host wins over nest as the envelope's nest; getCondition and getActivity use the same
		// rule.
		e.setNest(host == null ? nest : host);

		// A mobile object with no sections counts as armed.
		if (isMobile() && sectionList.isEmpty())
			wasArm = true;

		// Both watcher switches default to true when the watcher or the parameter cannot be found.
		boolean createAlarmsForUnguardedObjects = true;
		boolean faultForReservedChannel = true;
		try
		{
			IWatcher w = GuardFactoryAbstract.getInstance().getWatcher(watcherID);
			createAlarmsForUnguardedObjects = (boolean) w.getParam("createAlarmsForUnguardedObjects");
			faultForReservedChannel = (boolean) w.getParam("faultForReservedChannel");
		}
		catch (ParameterNotFoundException | WatcherNotFoundException ex)
		{
		}

		synchronized (sectionList)
		{
			//check devices
			Set<IDevice> devs = new HashSet<IDevice>();
			// Collecting devices into a set first means a device shared by several sections is
			// checked only once.
			for (long id : sectionList)
				try
			{
				ISection s = GuardFactoryAbstract.getInstance().getSection(id);
				IDevice dev = GuardFactoryAbstract.getInstance().getDevice(s.getDeviceID());
				devs.add(dev);
			}
			catch (SectionNotFoundException ex)
			{
			}
			catch (DeviceNotFoundException ex)
			{
			}
			toBroadcast.clear();
			for (IDevice dev : devs)
			{
				if (dev.calcCondition())
					toBroadcast.add(dev);
				// Blocked devices are still recalculated, and may be queued for broadcast, but
				// they raise no alarm or fault.
				if (dev.isBlocked() || dev.isBlockedByLicense())
					continue;
				if (dev.isReservedPowerAlarm())
				{
					alarm = true;
					cAlarm = Event.RESERVE_POWER.getCode();
					dAlarm = dev;
				}
				// Device-level alarms and faults reset the envelope's object id to -1. Reserved
				// power is the exception and keeps the object id.
				if ((dev.isExtenderHacked() || dev.isBoxOpened()) && !dev.isTamperIgnored())
				{
					alarm = true;
					cAlarm = Event.HACK.getCode();
					e.setObjectID(-1);
					dAlarm = dev;
				}
				if (dev.isHot())
				{
					alarm = true;
					cAlarm = Event.TEMPERATURE_HIGHT.getCode();
					e.setObjectID(-1);
					dAlarm = dev;
				}
				if (dev.isCold())
				{
					alarm = true;
					cAlarm = Event.TEMPERATURE_LOW.getCode();
					e.setObjectID(-1);
					dAlarm = dev;
				}
				if (!dev.isEngineerMode() && dev.isExtAlarm())
				{
					alarm = true;
					cAlarm = Event.ALARM.getCode();
					e.setObjectID(-1);
					dAlarm = dev;
				}
				if (dev.isFault())
				{
					fault = true;
					cFault = Event.FAILURE.getCode();
					dFault = dev;
					e.setObjectID(-1);
				}
				if (dev.isFaultPower())
				{
					fault = true;
					cFault = Event.FAULT_POWER.getCode();
					dFault = dev;
					e.setObjectID(-1);
				}
				if (faultForReservedChannel && dev.isReservedChannel())
				{
					fault = true;
					cFault = Event.LINK_RESERVED.getCode();
					dFault = dev;
					e.setObjectID(-1);
				}
				if (dev.isChanFault() || dev.isNestFault())
				{
					fault = true;
					cFault = Event.CHANNEL_FAIL.getCode();
					dFault = dev;
					e.setObjectID(-1);
				}
			}
			//check sections
			for (long id : sectionList)
				try
			{
				ISection s = GuardFactoryAbstract.getInstance().getSection(id);
				IDevice dev = GuardFactoryAbstract.getInstance().getDevice(s.getDeviceID());
				// Empty or control sections, and sections on blocked devices, add no alarm, fault
				// or arm state.
				if (s.isEmpty() || s.isControl() || dev.isBlocked() || dev.isBlockedByLicense())
					continue;
				if (s.isStatusAlarm())
				{
					alarm = true;
					sAlarm = s;
					// The first sensor that is not excluded and is in alarm supplies the event
					// code; if none matches, the code from earlier checks stays.
					for (ISensor x : s.getSensors())
					{
						if (x.isExcluded())
							continue;
						if (x.isStatusAlarm())
						{
							eAlarm = x;
							cAlarm = x.getEventCode();
							break;
						}
					}
				}
				if (s.isStatusFault())
				{
					fault = true;
					sFault = s;
					for (ISensor x : s.getSensors())
					{
						if (x.isExcluded())
							continue;
						if (x.isStatusFault())
						{
							eFault = x;
							cFault = x.getEventCode();
							break;
						}
					}
				}
				// A partial section marks the object both armed and disarmed, so that section
				// alone is enough to yield GuardStatus.Partial.
				if (s.isStatusArmed())
					wasArm = true;
				else if (s.isStatusPartial())
				{
					wasArm = true;
					wasDisarm = true;
				}
				else
					wasDisarm = true;
			}
			catch (SectionNotFoundException ex)
			{
			}
			catch (DeviceNotFoundException ex)
			{
			}
		}
		// Example: one armed and one disarmed section give Partial; only armed sections give
		// Guard; no counted sections give NotGuard unless the mobile rule set wasArm.
		guardStatus = wasArm && wasDisarm ? GuardStatus.Partial : (wasArm ? GuardStatus.Guard : GuardStatus.NotGuard);

		faultStatus = fault ? FaultStatus.Fault : FaultStatus.NotFault;
		alarmStatus = alarm ? AlarmStatus.Alarm : AlarmStatus.NotAlarm;
		// envelope types: 2 - alarm, 6 - fault, 4 - arm state
		if (alarmStatus == AlarmStatus.Alarm)
		{
			e.setType(2);
			e.setCode(cAlarm);
			// The device id prefers the alarmed section's device, then the sensor's device, then
			// the device from the device pass, and is -1 if none is known.
			e.setDeviceID(sAlarm == null ? (eAlarm == null ? (dAlarm == null ? -1 : dAlarm.getId()) : eAlarm.getDeviceID()) : sAlarm.getDeviceID());
			e.setSection(sAlarm == null ? -1 : sAlarm.getIndex());
			e.setSensor(eAlarm == null ? -1 : eAlarm.getIndex());
		}
		else if (fault)
		{
			e.setType(6);
			e.setCode(cFault);
			e.setDeviceID(sFault == null ? (eFault == null ? (dFault == null ? -1 : dFault.getId()) : eFault.getDeviceID()) : sFault.getDeviceID());
			e.setSection(sFault == null ? -1 : sFault.getIndex());
			e.setSensor(eFault == null ? -1 : eFault.getIndex());
		}
		else if (wasArm && wasDisarm)
		{
			e.setType(4);
			e.setCode(Event.AREA_ARMED_PARTIALLY.getCode());
		}
		else if (wasArm)
		{
			e.setType(4);
			e.setCode(Event.AREA_ARMED.getCode());
		}
		else
		{
			e.setType(4);
			e.setCode(Event.AREA_DISARMED.getCode());
		}
		return e;
	}

	/**
	 * Returns a type-6 envelope when any linked section or its device reports a fault, and null
	 * otherwise; it leaves the stored status fields alone. Sections on non-EPPS devices are
	 * recalculated before they are read. The last faulty section found is the one reported.
	 */
	public IEnvelope getFaultEnvelope()
	{
		boolean fault = false;
		ISection sFault = null;
		ISensor eFault = null;
		int cFault = Event.FAILURE.getCode();
		IDevice dev = null;

		IEnvelope e = new EnvelopePrototype();
		e.setGenerated(true);
		e.setObjectID(objectID);
		e.setTime(AtomTime.currentTime());
		e.setNest(host == null ? nest : host);

		boolean faultForReservedChannel = true;
		try
		{
			IWatcher w = GuardFactoryAbstract.getInstance().getWatcher(watcherID);
			faultForReservedChannel = (boolean) w.getParam("faultForReservedChannel");
		}
		catch (ParameterNotFoundException | WatcherNotFoundException ex)
		{
		}

		synchronized (sectionList)
		{
			//check sections
			for (long id : sectionList)
				try
			{
				ISection s = GuardFactoryAbstract.getInstance().getSection(id);
				dev = GuardFactoryAbstract.getInstance().getDevice(s.getDeviceID());
				// Only sections on non-EPPS devices are recalculated here; the section state of
				// EPPS devices is read as stored.
				if (!dev.isEPPSDevice())
					s.calcCondition();
				if (!s.isEmpty() && s.isStatusFault())
				{
					fault = true;
					sFault = s;
					for (ISensor x : s.getSensors())
					{
						if (x.isExcluded())
							continue;
						if (x.isStatusFault())
						{
							eFault = x;
							cFault = x.getEventCode();
							break;
						}
					}
				}

				// Device-level faults set the flag but record no source, so with no faulty section
				// the envelope carries -1 for its object, device, section and sensor.
				if (dev.isChanFault() || dev.isNestFault() || (faultForReservedChannel && dev.isReservedChannel()) || dev.getFaultStatus() == FaultStatus.Fault)
					fault = true;
			}
			catch (SectionNotFoundException ex)
			{
			}
			catch (DeviceNotFoundException ex)
			{
			}
		}

		if (fault)
		{
			// envelope type 6 - fault
			e.setType(6);
			e.setCode(cFault);
			e.setObjectID(sFault == null ? -1 : sFault.getObjectID());
			e.setDeviceID(sFault == null ? (eFault == null ? -1 : eFault.getDeviceID()) : sFault.getDeviceID());
			e.setSection(sFault == null ? -1 : sFault.getIndex());
			e.setSensor(eFault == null ? -1 : eFault.getIndex());
		}
		else
			return null;
		return e;
	}

	@Override
	public void setAlarmed(boolean on)
	{
		if (on)
			status |= STATUS_ALARMED;
		else
			status &= ~STATUS_ALARMED;
	}

	@Override
	public boolean isAlarmed()
	{
		// The other flag pairs below follow this same mask pattern over status.
		return (status & STATUS_ALARMED) != 0;
	}

	@Override
	public void setArmAlarmed(boolean on)
	{
		if (on)
			status |= STATUS_ARM_ALARMED;
		else
			status &= ~STATUS_ARM_ALARMED;
	}

	@Override
	public boolean isArmAlarmed()
	{
		return (status & STATUS_ARM_ALARMED) != 0;
	}

	@Override
	public Set<Long> getDeviceList()
	{
		// Device ids of the linked sections, skipping unknown sections; being a set, a device
		// shared by several sections appears once.
		Set<Long> set = new HashSet<>();
		for (long id : sectionList)
			try
		{
			ISection s = GuardFactoryAbstract.getInstance().getSection(id);
			set.add(s.getDeviceID());
		}
		catch (SectionNotFoundException ex)
		{
		}
		return set;
	}

	@Override
	public String getCustomName()
	{
		return customName;
	}

	@Override
	public void setCustomName(String customName)
	{
		this.customName = customName;
	}

	@Override
	public AlarmStatus getAlarmStatus()
	{
		return alarmStatus;
	}

	@Override
	public void setAlarmStatus(AlarmStatus alarmStatus)
	{
		this.alarmStatus = alarmStatus;
	}

	@Override
	public FaultStatus getFaultStatus()
	{
		return faultStatus;
	}

	@Override
	public void setFaultStatus(FaultStatus faultStatus)
	{
		this.faultStatus = faultStatus;
	}

	@Override
	public GuardStatus getGuardStatus()
	{
		return guardStatus;
	}

	@Override
	public void setGuardStatus(GuardStatus guardStatus)
	{
		this.guardStatus = guardStatus;
	}

	@Override
	public boolean isReservedPower()
	{
		return (status & STATUS_RESERVED_POWER) != 0;
	}

	@Override
	public void setReservedPower(boolean on)
	{
		if (on)
			status |= STATUS_RESERVED_POWER;
		else
			status &= ~STATUS_RESERVED_POWER;
	}

	@Override
	public boolean isTest()
	{
		return (status & STATUS_TEST) != 0;
	}

	@Override
	public void setTest(boolean on)
	{
		if (on)
			status |= STATUS_TEST;
		else
			status &= ~STATUS_TEST;
	}

	@Override
	public boolean isTested()
	{
		return (status & STATUS_TESTED) != 0;
	}

	@Override
	public void setTested(boolean on)
	{
		if (on)
			status |= STATUS_TESTED;
		else
			status &= ~STATUS_TESTED;
	}

	@Override
	public Timestamp getTestedTime()
	{
		return testedTime;
	}

	@Override
	public void setTestedTime(Timestamp time)
	{
		testedTime = time;
	}

	@Override
	public boolean isTruncated()
	{
		return (status & STATUS_TRUNCATED) != 0;
	}

	@Override
	public void setTruncated(boolean on)
	{
		if (on)
			status |= STATUS_TRUNCATED;
		else
			status &= ~STATUS_TRUNCATED;
	}

	@Override
	public boolean isEPPSPObject()
	{
		return (status & STATUS_EPPS_OBJECT) != 0;
	}

	@Override
	public void setEPPSObject(boolean on)
	{
		if (on)
			status |= STATUS_EPPS_OBJECT;
		else
			status &= ~STATUS_EPPS_OBJECT;
	}

	@Override
	public boolean writeTrack(Location loc) throws SQLException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public List<Location> readTrack(Timestamp start, Timestamp stop) throws SQLException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isBlocked()
	{
		return (status & STATUS_BLOCKED) != 0;
	}

	@Override
	public void setBlocked(boolean on)
	{
		if (on)
			status |= STATUS_BLOCKED;
		else
			status &= ~STATUS_BLOCKED;
	}

	@Override
	public boolean isGraphControl()
	{
		return (status & STATUS_GRAPH_CONTROL) != 0;
	}

	@Override
	public void setGraphControl(boolean on)
	{
		if (on)
			status |= STATUS_GRAPH_CONTROL;
		else
			status &= ~STATUS_GRAPH_CONTROL;
	}

	@Override
	public boolean isShowGraph()
	{
		return (status & STATUS_SHOW_GRAPH) != 0;
	}

	@Override
	public void setShowGraph(boolean on)
	{
		if (on)
			status |= STATUS_SHOW_GRAPH;
		else
			status &= ~STATUS_SHOW_GRAPH;
	}

	@Override
	public boolean isDevBlocked()
	{
		return (status & STATUS_DEV_BLOCKED) != 0;
	}

	@Override
	public void setDevBlocked(boolean on)
	{
		if (on)
			status |= STATUS_DEV_BLOCKED;
		else
			status &= ~STATUS_DEV_BLOCKED;
	}

	@Override
	public boolean isDevSuspended()
	{
		return (status & STATUS_DEV_SUSPENDED) != 0;
	}

	@Override
	public void setDevSuspended(boolean on)
	{
		if (on)
			status |= STATUS_DEV_SUSPENDED;
		else
			status &= ~STATUS_DEV_SUSPENDED;
	}

	@Override
	public boolean isDeleted()
	{
		return (status & STATUS_DELETED) != 0;
	}

	@Override
	public void setDeleted(boolean on)
	{
		if (on)
			status |= STATUS_DELETED;
		else
			status &= ~STATUS_DELETED;
	}

	@Override
	public boolean isLowBattery()
	{
		return (status & STATUS_LOW_BATTERY) != 0;
	}

	@Override
	public void setLowBattery(boolean on)
	{
		if (on)
			status |= STATUS_LOW_BATTERY;
		else
			status &= ~STATUS_LOW_BATTERY;
	}

	@Override
	public boolean isLockLocation()
	{
		return (status & STATUS_LOCK_LOCATION) != 0;
	}

	@Override
	public void setLockLocation(boolean on)
	{
		if (on)
			status |= STATUS_LOCK_LOCATION;
		else
			status &= ~STATUS_LOCK_LOCATION;
	}

	@Override
	public Timestamp getBlockedStart()
	{
		return blockedStart;
	}

	@Override
	public void setBlockedStart(Timestamp blockedStart)
	{
		this.blockedStart = blockedStart;
	}

	@Override
	public long getBlockedTime()
	{
		return blockedTime;
	}

	@Override
	public void setBlockedTime(long blockedTime)
	{
		this.blockedTime = blockedTime;
	}

	@Override
	public List<IResponsible> getResponsibles()
	{
		return responsibles;
	}

	@Override
	public boolean isMobile()
	{
		// Decided only by the type id: true for 11 or 12. getConditionEnvelope treats such an
		// object with no sections as armed.
		return typeID == 11 || typeID == 12;
	}

	@Override
	public boolean equals(Object o)
	{
		// Identity is the watcher id plus getNumber, not objectID, so two records from the same
		// watcher with equal numbers are equal even when their ids differ; hashCode uses the same
		// two values.
		return o != null
			&& (o instanceof IGuardObject)
			&& (watcherID == ((IGuardObject) o).getWatcherId())
			&& getNumber().equals(((IGuardObject) o).getNumber());
	}

	@Override
	public int hashCode()
	{
		int hash = 7;
		// Combines the same two values as equals, so equal objects hash alike.
		hash = 47 * hash + Objects.hashCode(getNumber());
		hash = 47 * hash + (int) (this.watcherID ^ (this.watcherID >>> 32));
		return hash;
	}

	@Override
	public int getGuardCode(Date d) throws CodeNotFoundException
	{
		// A new formatter is built per call, in the default zone, to produce the calendar key. A
		// date found in the calendar wins over the watcher.
		String s = new SimpleDateFormat("yyyy-MM-dd").format(d);
		if (calendar.containsKey(s))
			return calendar.get(s);
		try
		{
			IWatcher w = GuardFactoryAbstract.getInstance().getWatcher(watcherID);
			return w.getGuardCode(d);
		}
		catch (WatcherNotFoundException ex)
		{
			// A missing watcher is reported as CodeNotFoundException carrying the date text.
			throw new CodeNotFoundException(d.toString());
		}
	}

	private IPhone contains(Iterable<IPhone> phones, IPhone p)
	{
		// Matches phones by normalized number, so two spellings of one number count as the same
		// phone; returns the first match or null.
		String s = Toolbox.normalizePhoneNumber(p.getPhone());
		for (IPhone x : phones)
		{
			if (s.equals(Toolbox.normalizePhoneNumber(x.getPhone())))
				return x;
		}
		return null;
	}

	@Override
	public ICondition getCondition()
	{
		// A snapshot of the stored status fields, not recomputed. Each linked section's device
		// condition is added as a sub-status, and unknown sections or devices are skipped.
		ICondition c = new Condition().setType(BroadcastType.Object)
			.setId(objectID)
			.setFlags(status);
		c.setNest(host == null ? nest : host);
		c.setUpdated(updated);
		c.setAlarmStatus(alarmStatus);
		c.setFaultStatus(faultStatus);
		c.setGuardStatus(guardStatus);

		for (long id : getSectionList())
		{
			try
			{
				ISection s = GuardFactoryAbstract.getInstance().getSection(id);
				IDevice dev = GuardFactoryAbstract.getInstance().getDevice(s.getDeviceID());
				c.getSubStatus().add(dev.getCondition());
			}
			catch (SectionNotFoundException ex)
			{
			}
			catch (DeviceNotFoundException ex)
			{
			}
		}
		return c;
	}

	@Override
	public String getComment()
	{
		return comment;
	}

	@Override
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	@Override
	public IActivity getActivity()
	{
		// Reports lastPacketTime as the activity time, with the same host-or-nest rule as the
		// envelopes.
		IActivity a = new Activity().setType(BroadcastType.Object)
			.setId(objectID)
			.setTime(lastPacketTime);
		((INested) a).setNest(host == null ? nest : host);
		((INested) a).setUpdated(updated);
		return a;
	}

	@Override
	public long getResponsibleID()
	{
		return responsibleID;
	}

	@Override
	public void setResponsibleID(long responsibleID)
	{
		this.responsibleID = responsibleID;
	}

	@Override
	public long getWatcherId()
	{
		return watcherID;
	}

	@Override
	public IGuardObject setWatcherId(long id)
	{
		watcherID = id;
		return this;
	}

	@Override
	public IConditionSource updateCondition() throws SQLException
	{
		return this;
	}

	@Override
	public UUID getHost()
	{
		return host;
	}

	@Override
	public IGuardObject setHost(UUID host)
	{
		this.host = host;
		return this;
	}

	@Override
	public boolean isForeign()
	{
		// True only when host is set and differs, compared as text, from the factory's nest; a
		// null host counts as local.
		return host != null && !host.toString().equals(GuardFactoryAbstract.getInstance().getNest().toString());
	}

	@Override
	public Set<String> getTags()
	{
		// Returns the live set; changes made through it go out with the next packet.
		return tags;
	}

	@Override
	public boolean isRemoveAllowed()
	{
		// Returns false as soon as an armed section holds a sensor that is not excluded, blocked,
		// in test, of a special type or a patrol type, and whose state is NORMA. Sensors in any
		// other state, disarmed sections and unknown sections do not stand in the way.
		for (long id : getSectionList())
		{
			ISection sec;
			try
			{
				sec = GuardFactoryAbstract.getInstance().getSection(id);
				if (sec.isStatusArmed())
					synchronized (sec.getSensors())
				{
					// Reading happens under the sensor set's own lock, so the set cannot change
					// during the scan.
					Set<ISensor> senss = sec.getSensors();
					if (!senss.isEmpty())
						for (ISensor s : senss)
						{
							if (s.isExcluded())
								continue;
							if (s.isBlocked())
								continue;
							if (s.isTest())
								continue;
							if (s.isSpecialTypeSensor())
								continue;
							if (s.getType() == SensorType.TYPE_PATRUL)
								continue;
							if (s.getState() != SensorState.NORMA)
								continue;
							return false;
						}
				}
			}
			catch (SectionNotFoundException ex)
			{
				ex.printStackTrace(System.err);
			}
		}
		return true;
	}

	public String getTalks()
	{
		return talks;
	}

	public void setTalks(String talks)
	{
		this.talks = talks;
	}

	@Override
	public String getServiceOrgName()
	{
		return serviceOrgName;
	}

	@Override
	public void setServiceOrgName(String serviceOrgName)
	{
		this.serviceOrgName = serviceOrgName;
	}

	public Map<Long, Integer> getResponsiblesPositions()
	{
		// Maps each responsible's id to its position for this object; when an id repeats, the last
		// value is kept.
		Map<Long, Integer> responsiblePositions = new HashMap<>();
		getResponsibles().forEach(r ->
		{
			Integer val = responsiblePositions.put(r.getId(), r.getObjectPosition(objectID));
		});
		return responsiblePositions;
	}

	@Override
	public boolean isDevReserved()
	{
		// Reads the status bit and copies it into reservedChannel, so a status set as a whole by
		// setStatus also updates the boolean that the packets send.
		return reservedChannel = (status & STATUS_CHAN_RESERVED) != 0;
	}

	@Override
	public void setDevReserved(boolean reservedChannel)
	{
		this.reservedChannel = reservedChannel;
		if (reservedChannel)
			status |= STATUS_CHAN_RESERVED;
		else
			status &= ~STATUS_CHAN_RESERVED;
	}

	@Override
	public boolean isDevChanFault()
	{
		// Same copy-back as isDevReserved, for chanFault.
		return chanFault = (status & STATUS_CHAN_FAULT) != 0;
	}

	@Override
	public void setDevChanFault(boolean chanFault)
	{
		this.chanFault = chanFault;
		if (chanFault)
			status |= STATUS_CHAN_FAULT;
		else
			status &= ~STATUS_CHAN_FAULT;
	}

	@Override
	public boolean isJustCreated()
	{
		return (status & STATUS_JUST_CREATED) != 0;
	}

	@Override
	public IGuardObject setJustCreated(boolean b)
	{
		if (b)
			status |= STATUS_JUST_CREATED;
		else
			status &= ~STATUS_JUST_CREATED;
		return this;
	}

	@Override
	public boolean isReadyToCheck()
	{
		// True only when the stored state shows neither an alarm nor a fault; Unknown counts as
		// ready.
		return getAlarmStatus() != AlarmStatus.Alarm && getFaultStatus() != FaultStatus.Fault;
	}

	@Override
	public KtsCheckBox prepareToCheck() throws SQLException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void restoreAfterCheck(KtsCheckBox box) throws SQLException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void updateCheckHistory(int result) throws SQLException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public EPPSObjectType type()
	{
		return EPPSObjectType.OBJECT;
	}

	@Override
	public String ident()
	{
		// Uses uuid as the object's EPPS identity, the ident other records send to refer to it.
		return uuid.toString();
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
	public UUID getUuid()
	{
		return uuid;
	}

	@Override
	public IGuardObject setUpdated(Timestamp updated)
	{
		this.updated = updated;
		return this;
	}

	@Override
	public IGuardObject setNest(UUID nest)
	{
		this.nest = nest;
		return this;
	}

	@Override
	public IGuardObject setUuid(UUID uuid)
	{
		this.uuid = uuid;
		return this;
	}

	@Override
	public IGuardObject rawUpdate() throws SQLException
	{
		return this;
	}

	@Override
	public IConditionSource rawUpdateCondition() throws SQLException
	{
		return this;
	}

	@Override
	public EPPSBuffer pack(TimeZone tz)
	{
		// EPPS form of the object. Linked records are sent by ident so the receiver can map them
		// to its own IDs, and apply must read the fields in exactly this order. nest, host and
		// uuid must be non-null; a null updated is written as 0.
		EPPSBuffer packet = new EPPSBuffer()
			.putString(getNumber())
			.putString(name)
			.putString(customName)
			.putDWord(typeID)
			.putString(description)
			.putString(remark)
			.append(address.pack(tz))
			.append(location.pack(tz))
			.putFloat((float) bearing)
			.putFloat((float) distance)
			.putString(getTimeZone())
			.putWord(status)
			.putDWord(conditionID)
			.putWord(alarmStatus.ordinal())
			.putWord(faultStatus.ordinal())
			.putWord(guardStatus.ordinal())
			.putDWord(lastPacketTime == null ? 0L : ((tz != null ? AtomTime.toLocal(tz, lastPacketTime) : lastPacketTime).getTime() / 1000L))
			.putDWord(lastAlarmTime == null ? 0L : ((tz != null ? AtomTime.toLocal(tz, lastAlarmTime) : lastAlarmTime).getTime() / 1000L))
			.putDWord(blockedStart == null ? 0L : ((tz != null ? AtomTime.toLocal(tz, blockedStart) : blockedStart).getTime() / 1000L))
			.putDWord(blockedTime)
			.putString(nContract)
			.putString(nOrder)
			.putString(nPacket)
			.putString(nService)
			.putFloat((float) debt)
			.putString(entCode)
			.putString(rooms)
			.putString(xlocation)
			.putString(defenseless)
			.putString(route)
			.putString(dislocation)
			.putString(entrance)
			.putString(police)
			.putString(lampPlace)
			.putString(onBlocked);
		// A watch that cannot be fetched, or any lookup failure, is sent as an empty ident.
		String numWatch;
		try
		{
			IEPPSObject s = (IEPPSObject) GuardFactoryAbstract.getInstance().getWatch(watchID);
			numWatch = s.ident();
		}
		catch (Exception ex)
		{
			numWatch = "";
		}
		packet.putString(numWatch);
		// An unknown section still takes a slot, as an empty string, so the entry count always
		// equals the count word.
		packet.putWord(sectionList.size());
		for (long id : sectionList)
		{
			String numSection;
			try
			{
				IEPPSObject s = (IEPPSObject) GuardFactoryAbstract.getInstance().getSection(id);
				numSection = s.ident();
			}
			catch (SectionNotFoundException ex)
			{
				numSection = "";
			}
			packet.putString(numSection);
		}
		// Categories are sent by name, not by ident; apply looks them up with getCategory(String).
		packet.putWord(categories.size());
		for (long id : categories)
		{
			ICategory c;
			try
			{
				c = GuardFactoryAbstract.getInstance().getCategory(id);
				packet.putString(c.getName());
			}
			catch (CategoryNotFoundException ex)
			{
				packet.putString("");
			}
		}
		packet.putWord(phones.size());
		// Phones are packed inline in full, unlike the other links, which are sent as idents.
		for (IPhone r : phones)
			packet.append(((IEPPSObject) r).pack(tz));
		// Always zero; apply reads it and ignores it.
		packet.putWord(0);//dequeue
		packet.putWord(responsibles.size());
		for (IResponsible p : responsibles)
			packet.putString(((IEPPSObject) p).ident());
		packet.putLong(updated == null ? 0 : ((tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
		packet.putString(nest.toString());
		String resp = "";
		// Only a set responsibleID is looked up; a missing responsible is logged and sent as an
		// empty ident.
		if (responsibleID != -1)
			try
		{
			IResponsible r = GuardFactoryAbstract.getInstance().getResponsible(responsibleID);
			resp = ((IEPPSObject) r).ident();
		}
		catch (ResponsibleNotFoundException ex)
		{
			ex.printStackTrace(System.err);
		}
		packet.putString(resp);
		packet.putString(host.toString());
		packet.putString(uuid.toString());

		packet.putWord(specialDays.size());
		for (Map<String, String> day : specialDays)
		{
			packet.putString(day.get("date"));
			packet.putString(day.get("type"));
		}

		packet.putString(String.join(", ", tags));
		packet.putWord(reservedChannel ? 1 : 0);
		packet.putWord(chanFault ? 1 : 0);
		packet.putString(serviceOrgName);
		packet.putString(talks);
		// The object type also travels as an ident, after the raw typeID sent earlier; apply
		// prefers the resolved ident.
		String type;
		try
		{
			IEPPSObject s = (IEPPSObject) GuardFactoryAbstract.getInstance().getObjectType(typeID);
			type = s.ident();
		}
		catch (NullPointerException ex)
		{
			type = "";
		}
		packet.putString(type);
		String contract = "";
		if (contractId != -1)
			try
			{
				IContract r = GuardFactoryAbstract.getInstance().getContract(contractId);
				contract = ((IEPPSObject) r).ident();
			}
			catch (ContractNotFoundException ex)
			{
				ex.printStackTrace(System.err);
			}
		packet.putString(contract);
		return packet.createMarked();
	}

	/**
	 * Reads the EPPS form written by pack, in the same order, and overwrites this object; the
	 * sender's origin id becomes watcherID. Linked records are resolved by ident through
	 * ObjectFactoryAbstract. Each miss is logged, stored in an ident field and makes the result
	 * false. A buffer that runs out returns false, with the fields read so far already applied.
	 * The buffer is released in every case.
	 */
	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet)
	{
		boolean complete = true;
		try
		{
			packet.mark();
			String numWatch;

			watcherID = originID;
			number = packet.getString();
			name = packet.getString();
			customName = packet.getString();
			// Provisional; replaced near the end if the object-type ident resolves.
			typeID = packet.getDWord();

			description = packet.getString();
			remark = packet.getString();

			address.apply(remote, originID, tz, packet);
			location.apply(remote, originID, tz, packet);
			bearing = packet.getFloat();
			distance = packet.getFloat();

			// Read only to keep the position; the local zone comes from the watcher.
			String remoteTimezone = packet.getString();
			status = packet.getWord();
			conditionID = packet.getDWord();

			alarmStatus = enumAt(AlarmStatus.values(), packet.getWord(), AlarmStatus.Unknown);
			faultStatus = enumAt(FaultStatus.values(), packet.getWord(), FaultStatus.Unknown);
			guardStatus = enumAt(GuardStatus.values(), packet.getWord(), GuardStatus.Unknown);

			// Unlike the binary constructor, zero times are not turned into null here. Each
			// conditional branch reads the dword only once.
			lastPacketTime = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);
			lastAlarmTime = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);

			blockedStart = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);
			blockedTime = packet.getDWord();

			nContract = packet.getString();
			nOrder = packet.getString();
			nPacket = packet.getString();
			nService = packet.getString();

			debt = packet.getFloat();

			entCode = packet.getString();
			rooms = packet.getString();
			xlocation = packet.getString();
			defenseless = packet.getString();
			route = packet.getString();
			dislocation = packet.getString();
			entrance = packet.getString();
			police = packet.getString();
			lampPlace = packet.getString();
			onBlocked = packet.getString();

			numWatch = packet.getString();
			IWatch watch = (IWatch) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.WATCH, numWatch, originID);
			if (watch != null)
				watchID = watch.getId();
			else
			{
				Log.log("objectFactory", "object. watch: " + numWatch).error("watch not found");
				watchIdent = numWatch;
				complete = false;
			}

			int count = packet.getWord();
			// The section set is rebuilt from this packet alone, so sections no longer listed by
			// the sender drop out.
			sectionList.clear();
			for (int i = 0; i < count; i++)
			{
				String numSection = packet.getString();
				ISection sec = (ISection) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.SECTION, numSection, originID);
				if (sec != null)
					sectionList.add(sec.getId());
				else
				{
					Log.log("objectFactory", "object. section: " + numSection).error("section not found");
					sectionIdents.add(numSection);
					complete = false;
				}
			}

			count = packet.getWord();
			categories.clear();
			// Category names resolve through the factory. An UnsupportedOperationException is
			// logged and that entry skipped; the name has already been read, so the buffer
			// position stays correct.
			for (int i = 0; i < count; i++)
				try
			{
				ICategory c = GuardFactoryAbstract.getInstance().getCategory(packet.getString());
				categories.add(c.getId());
			}
			catch (UnsupportedOperationException ex)
			{
				Log.log("objectFactory", "object. categories: ").error(ex, ex);
			}

			// Phones are merged rather than replaced. An incoming phone that matches an existing
			// one by normalized number updates it in place through actualize, new numbers are
			// appended, and existing phones missing from the packet are removed afterwards.
			// Example: local A and B with incoming B and C end as B (updated) and C.
			List<Object> toDelete = new ArrayList<Object>();
			toDelete.addAll(phones);
			count = packet.getWord();
			for (int i = 0; i < count; i++)
			{
				IPhone p = (IPhone) ObjectFactoryAbstract.getInstance().create(remote, IObjectPhone.class, originID, tz, packet);
				IPhone x = contains(phones, p);
				if (x != null)
				{
					toDelete.remove(x);
					x.actualize(p);
				}
				else
					phones.add(p);
			}
			for (Object o : toDelete)
				phones.remove(o);

			count = packet.getWord(); //dequeue

			toDelete.clear();
			toDelete.addAll(responsibles);
			// Responsibles are replaced outright under the list's lock, and looked up with
			// watcherID, which equals originID here.
			synchronized (responsibles)
			{
				responsibles.clear();
				count = packet.getWord();
				for (int i = 0; i < count; i++)
				{
					String ident = packet.getString();
					Object o = ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, ident, watcherID);
					IResponsible r = (IResponsible) o;
					if (r != null)
						responsibles.add(r);
					else
					{
						Log.log("objectFactory", "object. responsible: " + ident).error("responsible not found");
						responsibleIdents.add(ident);
						complete = false;
					}
				}
			}
			updated = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong())) : new Timestamp(packet.getLong());
			nest = UUID.fromString(packet.getString());
			String resp = packet.getString();
			if (!resp.isEmpty())
			{
				Object o = ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, resp, watcherID);
				IResponsible r = (IResponsible) o;
				if (r != null)
					responsibleID = r.getId();
				else
				{
					Log.log("objectFactory", "object. ab responsible: " + resp).error("responsible not found");
					responsibleIdent = resp;
					complete = false;
				}
			}
			host = UUID.fromString(packet.getString());
			uuid = UUID.fromString(packet.getString());

			count = packet.getWord();
			specialDays.clear();
			for (int i = 0; i < count; i++)
			{
				Map<String, String> m = new HashMap<>();
				m.put("date", packet.getString());
				m.put("type", packet.getString());
				specialDays.add(m);
			}

			String str = packet.getString();
			// Tags are parsed the same way as in the binary constructor, and added to the tags
			// already present.
			for (String s : str.split(","))
				if (!s.trim().replaceAll("^\\s+", "").isEmpty())
					tags.add(s.trim().replaceAll("^\\s+", ""));

			reservedChannel = packet.getWord() > 0;
			chanFault = packet.getWord() > 0;
			serviceOrgName = packet.getString();
			talks = packet.getString();

			String ident = packet.getString();
			// A resolved type ident overrides the raw typeID read at the start. If it does not
			// resolve, the raw value stays and the result is unaffected.
			IObjectType type = (IObjectType) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECTTYPE, ident, watcherID);
			if (type != null)
				typeID = type.getId();

			String contract = packet.getString();
			if (!contract.isEmpty())
			{
				Object o = ObjectFactoryAbstract.getInstance().search(EPPSObjectType.CONTRACT, contract, watcherID);
				IContract c = (IContract) o;
				if (c != null)
				{
					contractId = c.getId();
					// Lets the contract rebuild its object list now that this object points to it.
					c.refreshObjectList();
				}
				else
				{
					Log.log("objectFactory", "object. contract: " + contract).error("contract not found");
					contractIdent = contract;
					complete = false;
				}
			}
			else
				contractId = -1;
			// Both booleans are reapplied because status was overwritten above, and this brings
			// their status bits back in line with them.
			setDevChanFault(chanFault);
			setDevReserved(reservedChannel);

		}
		catch (OutOfBufferException ex)
		{
			Log.log("objectFactory", "object").error(ex, ex);
			return false;
		}
		finally
		{
			packet.release();
		}
		return complete;
	}

	/**
	 * Second pass for the references the first apply could not resolve. Each pending ident is
	 * searched again; on success the id is stored and the ident removed from its pending set or
	 * field. Phones get their own second pass as well. Returns true only if every retried lookup
	 * and every phone's pass succeeded.
	 */
	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz)
	{
		boolean complete = true;
		if (!watchIdent.isEmpty())
		{
			IWatch watch = (IWatch) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.WATCH, watchIdent, originID);
			if (watch != null)
			{
				watchID = watch.getId();
				watchIdent = "";
			}
			else
			{
				Log.log("objectFactory", "object " + uuid + ". watch: " + watchIdent).error("watch not found");
				complete = false;
			}
		}
		// Resolved idents are collected and removed after the loop, because removing from a
		// HashSet while iterating over it throws ConcurrentModificationException.
		Set<String> toDelete = new HashSet<>();
		for (String numSection : sectionIdents)
		{
			ISection sec = (ISection) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.SECTION, numSection, originID);
			if (sec != null)
			{
				sectionList.add(sec.getId());
				toDelete.add(numSection);
			}
			else
			{
				Log.log("objectFactory", "object " + uuid + ". section: " + numSection).error("section not found");
				complete = false;
			}
		}
		for (String s : toDelete)
			sectionIdents.remove(s);
		for (IPhone p : phones)
		{
			if (!((IEPPSObject) p).apply(remote, originID, tz))
				complete = false;
		}
		toDelete.clear();
		for (String ident : responsibleIdents)
		{
			Object o = ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, ident, watcherID);
			IResponsible r = (IResponsible) o;
			if (r != null)
			{
				responsibles.add(r);
				toDelete.add(ident);
			}
			else
			{
				Log.log("objectFactory", "object " + uuid + ". responsible: " + ident).error("responsible not found");
				complete = false;
			}
		}
		for (String s : toDelete)
			responsibleIdents.remove(s);
		if (!responsibleIdent.isEmpty())
		{
			Object o = ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, responsibleIdent, watcherID);
			IResponsible r = (IResponsible) o;
			if (r != null)
			{
				responsibleID = r.getId();
				responsibleIdent = "";
			}
			else
			{
				Log.log("objectFactory", "object " + uuid + " ab responsible: " + responsibleIdent).error("responsible not found");
				complete = false;
			}
		}

		if (!contractIdent.isEmpty())
		{
			Object o = ObjectFactoryAbstract.getInstance().search(EPPSObjectType.CONTRACT, contractIdent, watcherID);
			IContract c = (IContract) o;
			if (c != null)
			{
				contractId = c.getId();
				contractIdent = "";
				c.refreshObjectList();
			}
			else
			{
				Log.log("objectFactory", "object " + uuid + ". contract: " + contractIdent).error("contract not found");
				complete = false;
			}
		}
		return complete;
	}

	@Override
	public Object createInstance(byte[] packet, int offset)
	{
		// Factory hook that parses a binary record at offset with no time zone shift.
		return new GuardObjectPrototype(packet, offset);
	}

}
