/*
 * Holds one responsible person's record (name parts, title, address, phones, pass keys, geozones,
 * bit flags, linked object and contract ids with display positions, two device ids) and converts
 * it between two wire formats. The byte[] constructor and createPacket read and write a
 * size-prefixed packet that carries numeric ids, and the constructor reads each trailing block
 * only while bytes remain, so shorter packets still parse. pack and the four-argument apply write
 * and read an EPPSBuffer form that names linked objects, contracts and devices by ident instead.
 * Idents that apply cannot resolve are parked in transient fields, and the three-argument apply
 * retries them later. Equality and hashing come from the name fields, title and id; ordering also
 * takes in the pass keys.
 */
package smpo.common.prototypes;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGeozone;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IPushDevice;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IResponsiblePhone;
import smpo.common.primitives.Address;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.PasswordGenerator;
import smpo.common.toolbox.Toolbox;

/**
 * @see IResponsible
 *
 */
public class ResponsiblePrototype implements Cloneable, IPackable, IResponsible, IEPPSObject, Comparable<IResponsible> {

	/**
	 * Bit masks inside flags. Each one is read by its is... method and set or cleared by the
	 * matching set... method, and all of them fit in the 16-bit word that createPacket writes for
	 * flags.
	 */
	private final static int FLAG_ACCESS_ALARMBUTTON = 0x1;
	private final static int FLAG_ACCESS_CUSTOMERACCOUNT = 0x2;
	private final static int FLAG_WRITE_TRACK = 0x4;
	private final static int FLAG_ACCESS_UMKA = 0x8;
	private final static int FLAG_XO = 0x10;
	private final static int FLAG_DISABLED_CONTROL = 0x20;
	private final static int FLAG_ACCESS_SMS = 0x40;
	private final static int FLAG_DELETED = 0x80;
	private final static int FLAG_COLLECTOR = 0x100;
	private final static int FLAG_IMPORTED = 0x200;
	private final static int FLAG_SELFGUARD = 0x400;

	/**
	 * Уникальый идентификационный номер записи
	 */
	protected long id = -1;
	/**
	 * Название
	 */
	protected String title = "";
	/**
	 * Имя
	 */
	protected String name = "";
	/**
	 * Отчество
	 */
	protected String surname = "";
	/**
	 * Фамилия
	 */
	protected String lastName = "";
	/**
	 * Адрес
	 */
	protected Address address = new Address();
	/**
	 * Уникальный ключ приложения. Ключ привязан к экземпляру приложения
	 */
	protected String umkaKey = "";

	/**
	 * fixIdent fills this with a generated 12-character string when it is empty, and createPacket
	 * always calls fixIdent first.
	 */
	protected String login = "";

	/**
	 * Holds the value Toolbox.getMD5 returned for a password. fixIdent fills it when it is empty.
	 */
	protected String md5Password = "";
	/**
	 * Флаги
	 *
	 * @see #isAccessAlarmbutton()
	 * @see #setAccessAlarmbutton(boolean)
	 *
	 * @see #isAccessCustomeraccount()
	 * @see #setAccessCustomeraccount(boolean)
	 *
	 * @see #isAccessSMS()
	 * @see #setAccessSMS(boolean)
	 *
	 * @see #isAccessUmka()
	 * @see #setAccessUmka(boolean)
	 *
	 * @see #isDisabledControl()
	 * @see #setDisabledControl(boolean)
	 *
	 * @see #isWriteTrack()
	 * @see #setWriteTrack(boolean)
	 *
	 * @see #isXo()
	 * @see #setXo(boolean)
	 *
	 * @see #isDeleted()
	 * @see #setDeleted(boolean)
	 *
	 * @see #isCollector()
	 * @see #setCollector(boolean)
	 *
	 */
	protected int flags = 0;

	/**
	 * Starts at 7. The byte[] constructor turns a packed 0xffffffff back into -1.
	 */
	protected long tableID = 7L;

	/**
	 * Starts at 7. Read and written next to title in both formats, and a packed 0xffffffff comes
	 * back as -1.
	 */
	protected long smsTableID = 7L;

	/**
	 * getTimeZone looks up the time zone of this watcher, and the four-argument apply overwrites
	 * it with the origin id. It is -1 when unset.
	 */
	protected long watcherID = -1;

	/**
	 * Device id, or -1 for none. pack sends the device's ident instead of this number, and apply
	 * maps a received ident back to a local id.
	 */
	protected long umkaID = -1;

	/**
	 * Device id, or -1 for none. It is handled the same way as umkaID in both formats.
	 */
	protected long alarmButtonID = -1;

	protected String token = "";

	protected String contractNumber = "";
	protected String fio = "";

	/**
	 * A sorted set, so createPacket writes object ids in ascending numeric order.
	 */
	protected Set<Long> objects = new TreeSet<>();
	/**
	 * Display position per object id. getObjectPosition inserts 0 for an id it has not seen, so
	 * reading a position can add an entry that is packed later.
	 */
	protected Map<Long, Integer> objectsPositions = new ConcurrentHashMap<>();

	/**
	 * A sorted set, so createPacket writes contract ids in ascending numeric order.
	 */
	protected Set<Long> contracts = new TreeSet<>();
	/**
	 * Display position per contract id. getContractPosition inserts 0 for unknown ids, just as
	 * getObjectPosition does.
	 */
	protected Map<Long, Integer> contractsPostitions = new ConcurrentHashMap<>();

	/**
	 * apply merges incoming phones into this list by normalized number instead of replacing it.
	 * clone copies the list but shares the phone objects.
	 */
	protected List<IPhone> phones = new ArrayList<>();
	/**
	 * Iterators over this copy-on-write list see a snapshot, so the list can be changed while a
	 * loop walks it.
	 */
	protected List<IPassKey> passKeys = new CopyOnWriteArrayList<>();
	protected List<IGeozone> geozone = new CopyOnWriteArrayList<>();
	/**
	 * Returned by getPushDevices. Neither packet format nor clone carries these entries.
	 */
	protected List<IPushDevice> pushDevices = new ArrayList<>();

	/**
	 * Bytes the byte[] constructor consumed, including the size header. It stays 0 for instances
	 * built any other way.
	 */
	protected transient int packedSize = 0;
	/**
	 * Kept in UTC. Both formats convert it to local time in the given zone on write and back on
	 * read. A null value is written as 0, which reads back as a Timestamp at epoch 0, not as null.
	 */
	protected Timestamp updated = null;
	protected UUID nest = null;
	/**
	 * ident() and pack both call toString on this value, so it must be set before either is used.
	 */
	protected UUID uuid = null;

	/**
	 * References that the four-argument apply could not resolve. Positions are kept next to their
	 * idents, and an empty device ident means nothing is pending. The three-argument apply retries
	 * them and removes the ones it resolves.
	 */
	protected transient Set<String> objectIdents = new HashSet<>();
	protected transient Set<String> contractIdents = new HashSet<>();
	protected transient Map<String, Integer> objectPostitionsIdents = new HashMap<>();
	protected transient Map<String, Integer> contractPositironsIdents = new HashMap<>();
	protected transient String alarmButtonIdent = "";
	protected transient String umkaIdent = "";

	public ResponsiblePrototype() {
		// Puts the default title through the same collapsing and trimming that setTitle applies.
		normalizeTitle();
	}

	public ResponsiblePrototype(byte p[], int offset) {
		// Passing a null zone skips every local-to-UTC conversion while parsing.
		this(p, offset, null);
	}


	/**
	 * The header is a 2-byte size, or 0xffff followed by a 4-byte size, and the size counts the
	 * header itself. For example, 0xffff followed by the dword 70000 gives sz 70000 with
	 * packedSize 6 before the first field. Every later block is guarded by packedSize < sz, so a
	 * short packet leaves the remaining fields at their defaults. Fields must stay in exactly the
	 * order createPacket writes them.
	 */
	public ResponsiblePrototype(byte p[], int offset, TimeZone tz) {
		int sz = Toolbox.unpackWord(p, offset);
		packedSize = 2;
		if (sz == 0xffff) {
			sz = (int) Toolbox.unpackDWord(p, offset + packedSize);
			packedSize += 4;
		}
		// A size no larger than the header means an empty record, and all field parsing is
		// skipped.
		if (sz > packedSize) {
			name = Toolbox.unpackString(p, offset + packedSize);
			packedSize += Toolbox.packedStringSize(p, offset + packedSize);
			surname = Toolbox.unpackString(p, offset + packedSize);
			packedSize += Toolbox.packedStringSize(p, offset + packedSize);
			lastName = Toolbox.unpackString(p, offset + packedSize);
			packedSize += Toolbox.packedStringSize(p, offset + packedSize);
			address = new Address(p, offset + packedSize, tz);
			packedSize += address.getPackedSize();
			// The value of this unassigned read is dropped, but its length must still be skipped
			// to reach the next field. The same holds for every unpack below whose result is not
			// kept.
			Toolbox.unpackString(p, offset + packedSize);
			packedSize += Toolbox.packedStringSize(p, offset + packedSize);
			if (packedSize < sz) {
				// The count word is followed by that many phone records. Each record reports its
				// own length, so their sizes may differ.
				int cnt = Toolbox.unpackWord(p, offset + packedSize);
				packedSize += 2;
				for (int i = 0; i < cnt; i++) {
					PhonePrototype p1 = new PhonePrototype(p, offset + packedSize, tz);
					packedSize += p1.getPackedSize();
					phones.add(p1);
				}
			}
			if (packedSize < sz) {
				Toolbox.unpackString(p, offset + packedSize);
				packedSize += Toolbox.packedStringSize(p, offset + packedSize);
			}
			if (packedSize < sz) {
				flags = Toolbox.unpackWord(p, offset + packedSize);
				packedSize += 2;
			}
			if (packedSize < sz) {
				// Cleared before filling so the packet's list replaces any ids already present.
				objects.clear();
				int cnt = Toolbox.unpackWord(p, offset + packedSize);
				packedSize += 2;
				for (int i = 0; i < cnt; i++) {
					long objectId = Toolbox.unpackDWord(p, offset + packedSize);
					objects.add(objectId);
					packedSize += 4;
				}
			}
			if (packedSize < sz) {
				contracts.clear();
				int cnt = Toolbox.unpackWord(p, offset + packedSize);
				packedSize += 2;
				for (int i = 0; i < cnt; i++) {
					long contractId = Toolbox.unpackDWord(p, offset + packedSize);
					contracts.add(contractId);
					packedSize += 4;
				}
			}
			if (packedSize < sz) {
				int code = Toolbox.unpackWord(p, offset + packedSize);
				packedSize += 2;
				if (code == 0xffff) {
					code = -1;
				}
				Toolbox.unpackString(p, offset + packedSize);
				packedSize += Toolbox.packedStringSize(p, offset + packedSize);
				Toolbox.unpackString(p, offset + packedSize);
				packedSize += Toolbox.packedStringSize(p, offset + packedSize);
			}
			if (packedSize < sz) {
				umkaKey = Toolbox.unpackString(p, offset + packedSize);
				packedSize += Toolbox.packedStringSize(p, offset + packedSize);
			}
			if (packedSize < sz) {
				tableID = Toolbox.unpackDWord(p, offset + packedSize);
				packedSize += 4;
				// 0xffffffff is how -1 comes back from an unsigned 4-byte field, so it is restored
				// to -1.
				if (tableID == 0xffffffffL) {
					tableID = -1;
				}
			}
			if (packedSize < sz) {
				int cnt = Toolbox.unpackWord(p, offset + packedSize);
				packedSize += 2;
				for (int i = 0; i < cnt; i++) {
					IPackable z = new GeozonePrototype(p, offset + packedSize, tz);
					packedSize += z.getPackedSize();
					geozone.add((IGeozone) z);
				}
			}
			if (packedSize < sz) {
				Toolbox.unpackString(p, offset + packedSize);
				packedSize += Toolbox.packedStringSize(p, offset + packedSize);
			}
			if (packedSize < sz) {
				watcherID = Toolbox.unpackDWord(p, offset + packedSize);
				packedSize += 4;
				if (watcherID == 0xffffffffL) {
					watcherID = -1;
				}
			}
			if (packedSize < sz) {
				// The title sits here, well after the other name fields. Unlike setTitle, this
				// path does not normalize it.
				title = Toolbox.unpackString(p, offset + packedSize);
				packedSize += Toolbox.packedStringSize(p, offset + packedSize);
			}
			if (packedSize < sz) {
				smsTableID = Toolbox.unpackDWord(p, offset + packedSize);
				packedSize += 4;
				if (smsTableID == 0xffffffffL) {
					smsTableID = -1;
				}
			}
			if (packedSize < sz) {
				int cnt = Toolbox.unpackWord(p, offset + packedSize);
				packedSize += 2;
				for (int i = 0; i < cnt; i++) {
					PassKeyPrototype p1 = new PassKeyPrototype(p, offset + packedSize, tz);
					packedSize += p1.getPackedSize();
					passKeys.add(p1);
				}
			}
			if (packedSize < sz) {
				login = Toolbox.unpackString(p, offset + packedSize);
				packedSize += Toolbox.packedStringSize(p, offset + packedSize);
				md5Password = Toolbox.unpackString(p, offset + packedSize);
				packedSize += Toolbox.packedStringSize(p, offset + packedSize);
			}
			if (sz > packedSize) {
				// Reverses createPacket's UTC-to-local shift when a zone is given. An empty or
				// blank nest string leaves nest null, and UUID.fromString throws on any other
				// malformed text.
				updated = new Timestamp(Toolbox.unpackLong(p, offset + packedSize));
				if (tz != null) {
					updated = AtomTime.toUTC(tz, updated);
				}
				packedSize += 8;
				String str = Toolbox.unpackString(p, offset + packedSize);
				packedSize += Toolbox.packedStringSize(p, offset + packedSize);
				if (!str.trim().isEmpty()) {
					nest = UUID.fromString(str);
				}
			}
			if (sz > packedSize) {
				String str = Toolbox.unpackString(p, offset + packedSize);
				packedSize += Toolbox.packedStringSize(p, offset + packedSize);
				if (!str.trim().isEmpty()) {
					uuid = UUID.fromString(str);
				}
			}
			if (sz > packedSize) {
				token = Toolbox.unpackString(p, offset + packedSize);
				packedSize += Toolbox.packedStringSize(p, offset + packedSize);
			}
			// A single size check guards the whole final block: two (id, 2-byte position) lists
			// followed by the alarm-button and umka device ids.
			if (packedSize < sz) {	// obj and contarcts position
				int objectsCount = Toolbox.unpackWord(p, offset + packedSize);
				packedSize += 2;
				for (int i = 0; i < objectsCount; i++) {
					long objectId = Toolbox.unpackDWord(p, offset + packedSize);
					packedSize += 4;
					int position = Toolbox.unpackWord(p, offset + packedSize);
					packedSize += 2;
					objectsPositions.put(objectId, position);
				}
				int contractCount = Toolbox.unpackWord(p, offset + packedSize);
				packedSize += 2;
				for (int i = 0; i < contractCount; i++) {
					long contractId = Toolbox.unpackDWord(p, offset + packedSize);
					packedSize += 4;
					int position = Toolbox.unpackWord(p, offset + packedSize);
					packedSize += 2;
					contractsPostitions.put(contractId, position);
				}
				alarmButtonID = Toolbox.unpackDWord(p, offset + packedSize);
				packedSize += 4;
				if (alarmButtonID == 0xffffffffL) {
					alarmButtonID = -1;
				}
				umkaID = Toolbox.unpackDWord(p, offset + packedSize);
				packedSize += 4;
				if (umkaID == 0xffffffffL) {
					umkaID = -1;
				}
			}
		}
		// Forcing packedSize to the declared size means a caller that advances by getPackedSize
		// lands on the next record, even when this record holds trailing bytes that were not
		// parsed above.
		if (sz != packedSize) {
			packedSize = sz;
		}
	}

	@Override
	public byte[] createPacket() {
		// Same packet with no time-zone conversion.
		return createPacket(null);
	}

	@Override
	public byte[] createPacket(TimeZone tz) {
		// Makes sure login and password are non-empty before they are packed. This can change the
		// record as a side effect.
		fixIdent();

		byte buf[] = Toolbox.packString(name);
		buf = Toolbox.append(buf, Toolbox.packString(surname));
		buf = Toolbox.append(buf, Toolbox.packString(lastName));
		buf = Toolbox.append(buf, address.createPacket(tz));
		// The empty strings and zero words written here fill slots that the constructor reads and
		// discards, which keeps all later fields at the offsets it expects.
		buf = Toolbox.append(buf, Toolbox.packString(""));
		buf = Toolbox.append(buf, Toolbox.packWord(phones.size()));
		for (Object p1 : phones) {
			buf = Toolbox.append(buf, ((IPackable) p1).createPacket(tz));
		}
		// The zone string comes from the watcher through getTimeZone. The constructor skips it, so
		// it is not restored on read.
		buf = Toolbox.append(buf, Toolbox.packString(getTimeZone()));
		buf = Toolbox.append(buf, Toolbox.packWord(flags));
		buf = Toolbox.append(buf, Toolbox.packWord(objects.size()));
		for (Iterator<Long> i = objects.iterator(); i.hasNext();) {
			long objectId = i.next();
			buf = Toolbox.append(buf, Toolbox.packDWord(objectId));
		}
		buf = Toolbox.append(buf, Toolbox.packWord(contracts.size()));
		for (Iterator<Long> i = contracts.iterator(); i.hasNext();) {
			long contractId = i.next();
			buf = Toolbox.append(buf, Toolbox.packDWord(contractId));
		}
		buf = Toolbox.append(buf, Toolbox.packWord(0));
		buf = Toolbox.append(buf, Toolbox.packString(""));
		buf = Toolbox.append(buf, Toolbox.packString(""));
		buf = Toolbox.append(buf, Toolbox.packString(umkaKey));
		buf = Toolbox.append(buf, Toolbox.packDWord(tableID));
		buf = Toolbox.append(buf, Toolbox.packWord(geozone.size()));
		for (IGeozone z : geozone) {
			buf = Toolbox.append(buf, ((IPackable) z).createPacket(tz));
		}
		buf = Toolbox.append(buf, Toolbox.packString(""));
		buf = Toolbox.append(buf, Toolbox.packDWord(watcherID));
		buf = Toolbox.append(buf, Toolbox.packString(title));
		buf = Toolbox.append(buf, Toolbox.packDWord(smsTableID));
		buf = Toolbox.append(buf, Toolbox.packWord(passKeys.size()));
		for (IPassKey z : passKeys) {
			buf = Toolbox.append(buf, ((IPackable) z).createPacket(tz));
		}
		buf = Toolbox.append(buf, Toolbox.packString(login));
		buf = Toolbox.append(buf, Toolbox.packString(md5Password));
		// Converted to local time in tz when a zone is given. The constructor undoes this with
		// toUTC.
		buf = Toolbox.append(buf, Toolbox.packLong(updated == null ? 0
				: (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
		buf = Toolbox.append(buf, Toolbox.packString(nest == null ? "" : nest.toString()));
		buf = Toolbox.append(buf, Toolbox.packString(uuid == null ? "" : uuid.toString()));
		buf = Toolbox.append(buf, Toolbox.packString(token));
		// Entries are written in the map's iteration order; each is a 4-byte id followed by a
		// 2-byte position.
		buf = Toolbox.append(buf, Toolbox.packWord(objectsPositions.size()));
		for (Long objectId : objectsPositions.keySet()) {
			buf = Toolbox.append(buf, Toolbox.packDWord(objectId));
			buf = Toolbox.append(buf, Toolbox.packWord(objectsPositions.get(objectId)));
		}
		buf = Toolbox.append(buf, Toolbox.packWord(contractsPostitions.size()));
		for (Long contractId : contractsPostitions.keySet()) {
			buf = Toolbox.append(buf, Toolbox.packDWord(contractId));
			buf = Toolbox.append(buf, Toolbox.packWord(contractsPostitions.get(contractId)));
		}
		buf = Toolbox.append(buf, Toolbox.packDWord(alarmButtonID));
		buf = Toolbox.append(buf, Toolbox.packDWord(umkaID));

		// The 2-byte header counts itself, and 0xffff is reserved as the escape, so the long form
		// starts once body+2 reaches 65535. For a 65533-byte body the header is word 0xffff plus
		// dword 65539 (body + 2 + 4). For a 100-byte body it is the single word 102.
		if (buf.length + 2 >= 65535) {
			return Toolbox.append(Toolbox.append(Toolbox.packWord(65535), Toolbox.packDWord(buf.length + 6)), buf);
		}
		return Toolbox.append(Toolbox.packWord(buf.length + 2), buf);
	}

	@Override
	public int getPackedSize() {
		return packedSize;
	}

	@Override
	public long getSmsTableID() {
		return smsTableID;
	}

	@Override
	public IResponsible setSmsTableID(long smsTableID) {
		this.smsTableID = smsTableID;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IResponsible setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public Address getAddress() {
		return address;
	}

	@Override
	public IResponsible setAddress(Address address) {
		this.address = address;
		return this;
	}

	@Override
	public String getSurname() {
		return surname;
	}

	@Override
	public IResponsible setSurname(String surName) {
		this.surname = surName;
		return this;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	@Override
	public IResponsible setLastName(String lastName) {
		this.lastName = lastName;
		return this;
	}

	@Override
	public List<IPhone> getPhones() {
		return phones;
	}

	@Override
	public IResponsible setPhones(List<IPhone> phones) {
		this.phones = phones;
		return this;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public IResponsible setId(long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public IResponsible setTitle(String title) {
		this.title = title;
		if (title != null) {
			normalizeTitle();
		}
		return this;
	}

	@Override
	public String toString() {
		// With an empty title, last name "L", name "" and surname "S", the concatenation "L  S"
		// becomes "L S". One replace pass collapses pairs of spaces, so longer runs can keep extra
		// spaces.
		if (title.trim().isEmpty()) {
			return (lastName + " " + name + " " + surname).trim().replace("  ", " ");
		}
		return (this.title + " " + lastName + " " + name + " " + surname).trim().replace("  ", " ");
	}

	private String normalizeTitle() {
		// Replaces each pair of spaces with one in a single left-to-right pass and then trims. For
		// example, "  a    b " becomes "a  b".
		title = title.replace("  ", " ").trim();
		if (title == null) {
			title = "";
		}
		return title;
	}

	@Override
	public String getTimeZone() {
		// Uses the time zone of the watcher with id watcherID. Any exception, including a lookup
		// of -1 or of an unknown watcher, falls back to Tz.getDefaultID().
		try {
			return GuardFactoryAbstract.getInstance().getWatcher(watcherID).getTimeZone();
		}
		catch (Exception ex) {
			return Tz.getDefaultID();
		}
	}

	@Override
	public IResponsible setTimeZone(String timezone) {
		return this;
	}

	@Override
	public String getLogin() {
		return login;
	}

	@Override
	public IResponsible setLogin(String login) {
		this.login = login;
		return this;
	}

	@Override
	public String getMd5Password() {
		return md5Password;
	}

	@Override
	public IResponsible setMd5Password(String md5Passord) {
		this.md5Password = md5Passord;
		return this;
	}

	@Override
	public boolean isAccessSMS() {
		return (flags & FLAG_ACCESS_SMS) != 0;
	}

	@Override
	public boolean isAccessAlarmbutton() {
		return (flags & FLAG_ACCESS_ALARMBUTTON) != 0;
	}

	@Override
	public boolean isAccessCustomeraccount() {
		return (flags & FLAG_ACCESS_CUSTOMERACCOUNT) != 0;
	}

	@Override
	public boolean isAccessUmka() {
		return (flags & FLAG_ACCESS_UMKA) != 0;
	}

	@Override
	public boolean isWriteTrack() {
		return (flags & FLAG_WRITE_TRACK) != 0;
	}

	@Override
	public boolean isXo() {
		return (flags & FLAG_XO) != 0;
	}

	@Override
	public boolean isDisabledControl() {
		return (flags & FLAG_DISABLED_CONTROL) != 0;
	}

	@Override
	public IResponsible setAccessSMS(boolean on) {
		if (on) {
			flags |= FLAG_ACCESS_SMS;
		}
		else {
			flags &= ~FLAG_ACCESS_SMS;
		}
		return this;
	}

	@Override
	public IResponsible setAccessAlarmbutton(boolean on) {
		if (on) {
			flags |= FLAG_ACCESS_ALARMBUTTON;
		}
		else {
			flags &= ~FLAG_ACCESS_ALARMBUTTON;
		}
		return this;
	}

	@Override
	public IResponsible setAccessCustomeraccount(boolean on) {
		if (on) {
			flags |= FLAG_ACCESS_CUSTOMERACCOUNT;
		}
		else {
			flags &= ~FLAG_ACCESS_CUSTOMERACCOUNT;
		}
		return this;
	}

	@Override
	public IResponsible setAccessUmka(boolean on) {
		if (on) {
			flags |= FLAG_ACCESS_UMKA;
		}
		else {
			flags &= ~FLAG_ACCESS_UMKA;
		}
		return this;
	}

	@Override
	public IResponsible setWriteTrack(boolean on) {
		if (on) {
			flags |= FLAG_WRITE_TRACK;
		}
		else {
			flags &= ~FLAG_WRITE_TRACK;
		}
		return this;
	}

	@Override
	public IResponsible setXo(boolean on) {
		if (on) {
			flags |= FLAG_XO;
		}
		else {
			flags &= ~FLAG_XO;
		}
		return this;
	}

	@Override
	public IResponsible setDisabledControl(boolean on) {
		if (on) {
			flags |= FLAG_DISABLED_CONTROL;
		}
		else {
			flags &= ~FLAG_DISABLED_CONTROL;
		}
		return this;
	}

	@Override
	public Set<Long> getObjects() {
		return objects;
	}

	@Override
	public Set<Long> getContracts() {
		return contracts;
	}

	@Override
	public String getUmkaKey() {
		return umkaKey;
	}

	@Override
	public IResponsible setUmkaKey(String umkaKey) {
		this.umkaKey = umkaKey;
		return this;
	}

	@Override
	public List<IPassKey> getPassKeys() {
		return passKeys;
	}

	@Override
	public IPassKey addPassKey(IPassKey key) {
		IPassKey foundKey = null;
		for (IPassKey k : passKeys) {
			if (k.equals(key)) {
				foundKey = k;
				break;
			}
		}
		if (foundKey != null) {
			passKeys.remove(foundKey);
		}
		key.setResponsibleID(id);
		passKeys.add(key);
		return key;
	}

	@Override
	public IPassKey removePassKey(IPassKey key) {
		IPassKey found = null;
		for (IPassKey k : passKeys) {
			if ((k.getKey().equals(key.getKey())) && (k.getDeviceID() == key.getDeviceID())) {
				found = k;
				break;
			}
		}
		if (found != null) {
			found.setResponsibleID(-1);
			passKeys.remove(found);
		}
		return found;
	}

	@Override
	public long getTableID() {
		return tableID;
	}

	@Override
	public IResponsible setTableID(long tableID) {
		this.tableID = tableID;
		return this;
	}

	@Override
	public List<IGeozone> getGeozone() {
		return geozone;
	}

	@Override
	public IResponsible setGeozone(List<IGeozone> geozone) {
		this.geozone = geozone;
		return this;
	}

	@Override
	public IResponsible addPhone(IPhone phone) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public int setFlags(int flags) {
		this.flags = flags;
		return flags;
	}

	@Override
	public boolean equals(Object o) {
		return (o != null) && (o instanceof IResponsible)
				&& (((lastName + name + surname + title + id).trim()).toLowerCase()).equals(
				((((IResponsible) o).getLastName() + ((IResponsible) o).getName() + ((IResponsible) o).getSurname()
				+ ((IResponsible) o).getTitle() + ((IResponsible) o).getId()).trim()).toLowerCase());
	}

	@Override
	public int hashCode() {
		// Uses the same lowercased string as equals, so equal records hash alike.
		return ((lastName + name + surname + title + id).trim()).toLowerCase().hashCode();
	}

	/**
	 * Finds the phone in this record whose normalized number equals the normalized number of p,
	 * returning that existing instance or null.
	 */
	private IPhone contains(IPhone p) {
		String s = Toolbox.normalizePhoneNumber(p.getPhone());
		for (IPhone x : phones) {
			if (s.equals(Toolbox.normalizePhoneNumber(x.getPhone()))) {
				return x;
			}
		}
		return null;
	}

	/**
	 * For each pass key whose device is found, appends the device number, ":" and the key
	 * left-padded with zeros to 30 characters. For example, key "123" becomes 27 zeros followed by
	 * "123", and only the last 30 characters of longer keys are kept. Entries are joined with ",
	 * ", and the toString text is appended after a space.
	 */
	protected String sortKey() {
		String key = "";
		for (IPassKey k : passKeys) {
			if (!key.isEmpty()) {
				key += ", ";
			}
			try {
				IDevice dev = GuardFactoryAbstract.getInstance().getDevice(k.getDeviceID());
				key += dev.getNumber();
				key += ":";
				String kk = "000000000000000000000000000000" + k.getKey();
				key += kk.substring(kk.length() - 30);
			}
			catch (DeviceNotFoundException e) {
			}
		}
		if (!key.isEmpty()) {
			key += " ";
		}
		key += toString();
		return key;
	}

	@Override
	public int compareTo(IResponsible o) {
		// Orders by the sortKey strings. The argument must be a ResponsiblePrototype, or the cast
		// throws ClassCastException.
		return sortKey().compareTo(((ResponsiblePrototype) o).sortKey());
	}

	@Override
	public boolean isDeleted() {
		return (flags & FLAG_DELETED) != 0;
	}

	@Override
	public IResponsible setDeleted(boolean on) {
		if (on) {
			flags |= FLAG_DELETED;
		}
		else {
			flags &= ~FLAG_DELETED;
		}
		return this;
	}

	@Override
	public long getWatcherId() {
		return watcherID;
	}

	@Override
	public IResponsible setWatcherId(long id) {
		watcherID = id;
		return this;
	}

	public String fixIdent() {
		// When either field is empty, a 12-character password of lowercase letters and digits is
		// generated. Only its Toolbox.getMD5 value is stored, and a separate random string becomes
		// the login if the login is empty. Returns "login:hash".
		if (login.isEmpty() || (md5Password.isEmpty())) {
			String pass = new PasswordGenerator.PasswordGeneratorBuilder().useLower(true).useDigits(true).build().generate(12);
			if (login.isEmpty()) {
				this.login = new PasswordGenerator.PasswordGeneratorBuilder().useLower(true).useDigits(true).build().generate(12);
			}
			if (md5Password.isEmpty()) {
				md5Password = Toolbox.getMD5(pass);
			}
		}
		return this.login + ":" + this.md5Password;
	}

	@Override
	public boolean isCollector() {
		return (flags & FLAG_COLLECTOR) != 0;
	}

	@Override
	public IResponsible setCollector(boolean on) {
		if (on) {
			flags |= FLAG_COLLECTOR;
		}
		else {
			flags &= ~FLAG_COLLECTOR;
		}
		return this;
	}

	@Override
	public List<IPushDevice> getPushDevices() {
		return pushDevices;
	}

	@Override
	public boolean isImported() {
		return (flags & FLAG_IMPORTED) != 0;
	}

	@Override
	public IResponsible setImported(boolean on) {
		if (on) {
			flags |= FLAG_IMPORTED;
		}
		else {
			flags &= ~FLAG_IMPORTED;
		}
		return this;
	}

	@Override
	public boolean isSelfGuard() {
		return (flags & FLAG_SELFGUARD) != 0;
	}

	@Override
	public IResponsible setSelfGuard(boolean on) {
		if (on) {
			flags |= FLAG_SELFGUARD;
		}
		else {
			flags &= ~FLAG_SELFGUARD;
		}
		return this;
	}

	@Override
	public String getToken() {
		return this.token;
	}

	@Override
	public IResponsible setToken(String token) {
		this.token = token;
		return this;
	}

	@Override
	public int getContractPosition(long contractId) {
		// Records 0 for an unknown contract before reading, so every queried id becomes an entry
		// that createPacket and pack will then carry.
		contractsPostitions.putIfAbsent(contractId, 0);
		return contractsPostitions.get(contractId);
	}

	@Override
	public IResponsible setContractPosition(int positionId, long contractId) {
		contractsPostitions.put(contractId, positionId);
		return this;
	}

	@Override
	public int getObjectPosition(long objectId) {
		// Records 0 for an unknown object before reading, so every queried id becomes an entry
		// that both formats will then carry.
		objectsPositions.putIfAbsent(objectId, 0);
		return objectsPositions.get(objectId);
	}

	@Override
	public IResponsible setObjectPosition(int positionId, long objectId) {
		objectsPositions.put(objectId, positionId);
		return this;
	}

	@Override
	public IResponsible clone() {
		ResponsiblePrototype r = new ResponsiblePrototype();
		r.id = this.id;
		r.name = this.name;
		r.surname = this.surname;
		r.lastName = this.lastName;
		r.title = this.title;
		r.login = this.login;
		r.md5Password = this.md5Password;
		r.flags = this.flags;
		r.umkaKey = this.umkaKey;
		r.tableID = this.tableID;
		r.watcherID = this.watcherID;
		r.contracts.addAll(this.contracts);
		r.objects.addAll(this.objects);
		r.address = this.address.clone();
		r.phones = new ArrayList<IPhone>(this.phones);
		r.geozone.addAll(this.geozone);
		r.smsTableID = this.smsTableID;
		r.token = this.token;
		r.updated = this.updated;
		r.nest = this.nest;
		r.uuid = this.uuid;
		r.umkaID = this.umkaID;
		r.alarmButtonID = this.alarmButtonID;
		r.passKeys.addAll(this.passKeys.stream().map(passKey -> ((PassKeyPrototype) passKey).clone()).collect(Collectors.toList()));
		r.contractsPostitions.clear();
		r.contractsPostitions.putAll(this.contractsPostitions);
		r.objectsPositions.clear();
		r.objectsPositions.putAll(this.objectsPositions);
		return r;
	}

	@Override
	public IResponsible setUmkaID(long id) {
		umkaID = id;
		return this;
	}

	@Override
	public long getUmkaID() {
		return umkaID;
	}

	@Override
	public IResponsible setAlarmButtonID(long id) {
		alarmButtonID = id;
		return this;
	}

	@Override
	public long getAlarmButtonID() {
		return alarmButtonID;
	}

	@Override
	public EPPSObjectType type() {
		return EPPSObjectType.RESPONSIBLE;
	}

	@Override
	public String ident() {
		// Requires uuid to be set; a null uuid throws NullPointerException.
		return uuid.toString();
	}

	@Override
	public Timestamp getUpdated() {
		return updated;
	}

	@Override
	public UUID getNest() {
		return nest;
	}

	@Override
	public UUID getUuid() {
		return uuid;
	}

	@Override
	public IResponsible setUpdated(Timestamp time) {
		updated = time;
		return this;
	}

	@Override
	public IResponsible setNest(UUID uuid) {
		nest = uuid;
		return this;
	}

	@Override
	public IResponsible setUuid(UUID uuid) {
		this.uuid = uuid;
		return this;
	}

	@Override
	public IResponsible rawUpdate() throws SQLException {
		return this;
	}

	@Override
	public EPPSBuffer pack(TimeZone tz) {
		EPPSBuffer p = new EPPSBuffer().
				putString(title).
				putString(name).
				putString(surname).
				putString(lastName).
				putString(login).
				putString(md5Password).
				append(address.pack(tz)).
				putString(getTimeZone()).
				putWord(flags).
				putString(umkaKey).
				putDWord(tableID).
				putString("");
		// Each phone, geozone and pass key must also implement IEPPSObject, because it packs
		// itself into this buffer.
		p.putWord(phones.size());
		for (IPhone pp : phones) {
			p.append(((IEPPSObject) pp).pack(tz));
		}
		p.putWord(objects.size());
		for (Long l : objects) {
			long objectId = l;
			String numObject;
			try {
				numObject = ((IEPPSObject) GuardFactoryAbstract.getInstance().getObject(objectId)).ident();
			}
			catch (ObjectNotFoundException ex) {
				numObject = "";
			}
			p.putString(numObject);
		}
		p.putWord(contracts.size());
		for (Long l : contracts) {
			long contractId = l;
			String numbContract;
			try {
				numbContract = ((IEPPSObject) GuardFactoryAbstract.getInstance().getContract(contractId)).ident();
			}
			catch (ContractNotFoundException ex) {
				numbContract = "";
			}
			p.putString(numbContract);
		}
		p.putWord(geozone.size());
		for (IGeozone z : geozone) {
			p.append(((IEPPSObject) z).pack(tz));
		}
		p.putWord(passKeys.size());
		for (IPassKey k : passKeys) {
			p.append(((IEPPSObject) k).pack(tz));
		}
		p.putDWord(smsTableID);
		// Writes updated in local time when a zone is given, or 0 when it is unset, followed by
		// nest (empty when null), uuid and token. uuid must not be null here.
		p.putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()).
				putString(nest == null ? "" : nest.toString()).
				putString(uuid.toString()).
				putString(token);
		p.putWord(objectsPositions.size());
		for (Long l : objectsPositions.keySet()) {
			long objectId = l;
			String numObject;
			try {
				numObject = ((IEPPSObject) GuardFactoryAbstract.getInstance().getObject(objectId)).ident();
			}
			catch (ObjectNotFoundException ex) {
				numObject = "";
			}
			p.putString(numObject);
			p.putWord(objectsPositions.get(objectId));
		}
		p.putWord(contractsPostitions.size());
		for (Long l : contractsPostitions.keySet()) {
			long contractId = l;
			String numbContract;
			try {
				numbContract = ((IEPPSObject) GuardFactoryAbstract.getInstance().getContract(contractId)).ident();
			}
			catch (ContractNotFoundException ex) {
				numbContract = "";
			}
			p.putString(numbContract);
			p.putWord(contractsPostitions.get(contractId));
		}
		// A -1 id sends an empty string, and so does a device that is not found. apply reads an
		// empty string back as -1.
		String numAlarmButton = "";
		try {
			if (alarmButtonID != -1) {
				numAlarmButton = ((IEPPSObject) GuardFactoryAbstract.getInstance().getDevice(alarmButtonID)).ident();
			}
		}
		catch (DeviceNotFoundException e) {
		}
		p.putString(numAlarmButton);
		String numUmka = "";
		try {
			if (umkaID != -1) {
				numUmka = ((IEPPSObject) GuardFactoryAbstract.getInstance().getDevice(umkaID)).ident();
			}
		}
		catch (DeviceNotFoundException e) {
		}
		p.putString(numUmka);
		return p.createMarked();
	}

	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer p) {
		boolean complete = true;
		try {
			p.mark();
			// watcherID takes originID before the existence check, so it stays set even when that
			// check throws.
			this.watcherID = originID;
			GuardFactoryAbstract.getInstance().getWatcher(originID);
			this.title = p.getString();
			this.name = p.getString();
			this.surname = p.getString();
			this.lastName = p.getString();
			this.login = p.getString();
			this.md5Password = p.getString();
			this.address.apply(remote, originID, tz, p);
			// Discards the time-zone string that pack wrote.
			p.getString();
			this.flags = p.getWord();
			this.umkaKey = p.getString();
			this.tableID = p.getDWord();
			p.getString();
			// Phones whose normalized number matches an incoming phone are updated in place
			// through actualize, unmatched incoming phones are added, and phones left in toDelete,
			// which were absent from the buffer, are removed.
			List<Object> toDelete = new ArrayList<>();
			toDelete.addAll(phones);
			int count = p.getWord();
			for (int i = 0; i < count; i++) {
				IPhone p1 = (IPhone) ObjectFactoryAbstract.getInstance().create(remote, IResponsiblePhone.class, originID, tz, p);
				IPhone x = contains(p1);
				if (x != null) {
					toDelete.remove(x);
					x.actualize(p1);
				}
				else {
					phones.add(p1);
				}
			}
			for (Object o : toDelete) {
				phones.remove(o);
			}
			count = p.getWord();
			// Cleared after the count is read, so the buffer's list fully replaces the current
			// ids. Unresolved idents are added to the pending set.
			this.objects.clear();
			for (int i = 0; i < count; i++) {
				String ident = p.getString();
				try {
					IGuardObject o = (IGuardObject) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID);
					this.objects.add(o.getId());
				}
				catch (Exception ex) {
					Log.log("objectFactory", "responsible. object: " + ident).error(ex, ex);
					objectIdents.add(ident);
					complete = false;
				}
			}
			count = p.getWord();
			this.contracts.clear();
			for (int i = 0; i < count; i++) {
				String ident = p.getString();
				try {
					IContract c = (IContract) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.CONTRACT, ident, originID);
					this.contracts.add(c.getId());
				}
				catch (Exception ex) {
					Log.log("objectFactory", "responsible. contract: " + ident).error(ex, ex);
					contractIdents.add(ident);
					complete = false;
				}
			}
			count = p.getWord();
			// Geozones and pass keys are replaced outright rather than merged.
			this.geozone.clear();
			for (int i = 0; i < count; i++) {
				IGeozone g = new GeozonePrototype();
				((IEPPSObject) g).apply(remote, originID, tz, p);
				this.geozone.add(g);
			}
			count = p.getWord();
			this.passKeys.clear();
			for (int i = 0; i < count; i++) {
				IPassKey p1 = (IPassKey) ObjectFactoryAbstract.getInstance().create(remote, IPassKey.class, originID, tz, p);
				this.passKeys.add(p1);
			}
			this.smsTableID = p.getDWord();
			// The stored time is converted from local time in tz to UTC. Only one branch runs, so
			// getLong is called exactly once.
			this.updated = (tz != null ? AtomTime.toUTC(tz, new Timestamp(p.getLong())) : new Timestamp(p.getLong()));
			String nestString = p.getString();
			this.nest = nestString.trim().isEmpty() ? null : UUID.fromString(nestString);
			// Unlike nest, the uuid string must be a valid UUID, or UUID.fromString throws
			// IllegalArgumentException.
			this.uuid = UUID.fromString(p.getString());
			this.token = p.getString();
			count = p.getWord();
			this.objectsPositions.clear();
			for (int i = 0; i < count; i++) {
				String ident = p.getString();
				int position = p.getWord();
				try {
					IGuardObject o = (IGuardObject) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID);
					this.objectsPositions.put(o.getId(), position);
				}
				catch (Exception ex) {
					Log.log("objectFactory", "responsible. object position: " + ident).error(ex, ex);
					objectPostitionsIdents.put(ident, position);
					complete = false;
				}
			}
			count = p.getWord();
			this.contractsPostitions.clear();
			for (int i = 0; i < count; i++) {
				String ident = p.getString();
				int position = p.getWord();
				try {
					IContract c = (IContract) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.CONTRACT, ident, originID);
					this.contractsPostitions.put(c.getId(), position);
				}
				catch (Exception ex) {
					Log.log("objectFactory", "responsible. contract position: " + ident).error(ex, ex);
					contractPositironsIdents.put(ident, position);
					complete = false;
				}
			}
			// An empty ident clears the device id to -1. An unresolved ident is kept for the
			// three-argument apply, and the old id is left in place.
			String alarmButton = p.getString();
			if (!alarmButton.isEmpty()) {
				try {
					IDevice d = (IDevice) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE,
							alarmButton, originID);
					this.alarmButtonID = d.getId();
				}
				catch (Exception ex) {
					Log.log("objectFactory", "responsible. alarm button: " + alarmButton).error(ex, ex);
					alarmButtonIdent = alarmButton;
					complete = false;
				}
			}
			else {
				this.alarmButtonID = -1;
			}
			String umka = p.getString();
			if (!umka.isEmpty()) {
				try {
					IDevice d = (IDevice) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE,
							umka, originID);
					this.umkaID = d.getId();
				}
				catch (Exception ex) {
					Log.log("objectFactory", "responsible. umka: " + umka).error(ex, ex);
					umkaIdent = umka;
					complete = false;
				}
			}
			else {
				umkaID = -1;
			}
		}
		catch (WatcherNotFoundException | OutOfBufferException e) {
			complete = false;
		}
		finally {
			// Runs on every exit, so the mark taken at the start is always released, even when an
			// exception propagates.
			p.release();
		}
		return complete;
	}

	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz) {
		boolean complete = true;
		// One set gathers the resolved idents from all four loops, so each removal pass also
		// removes idents that an earlier loop resolved.
		Set<String> toDelete = new HashSet<>();
		for (String ident : objectIdents) {
			IGuardObject o = (IGuardObject) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID);
			if (o != null) {
				objects.add(o.getId());
				toDelete.add(ident);
			}
			else {
				Log.log("objectFactory", "responsible. " + uuid + " object: " + ident).error("object not found");
				complete = false;
			}
		}
		for (String ident : toDelete) {
			objectIdents.remove(ident);
		}
		for (String ident : contractIdents) {
			IContract o = (IContract) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.CONTRACT, ident, originID);
			if (o != null) {
				contracts.add(o.getId());
				toDelete.add(ident);
			}
			else {
				Log.log("objectFactory", "responsible. " + uuid + " contract: " + ident).error("contract not found");
				complete = false;
			}
		}
		for (String ident : toDelete) {
			contractIdents.remove(ident);
		}
		for (Entry<String, Integer> entry : objectPostitionsIdents.entrySet()) {
			IGuardObject o = (IGuardObject) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT,
					entry.getKey(), originID);
			if (o != null) {
				objectsPositions.put(o.getId(), entry.getValue());
				toDelete.add(entry.getKey());
			}
			else {
				Log.log("objectFactory", "responsible. " + uuid + " object position: " + entry.getKey()).error("op not found");
				complete = false;
			}
		}
		for (String ident : toDelete) {
			objectPostitionsIdents.remove(ident);
		}
		for (Entry<String, Integer> entry : contractPositironsIdents.entrySet()) {
			IContract c = (IContract) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.CONTRACT,
					entry.getKey(), originID);
			if (c != null) {
				contractsPostitions.put(c.getId(), entry.getValue());
				toDelete.add(entry.getKey());
			}
			else {
				Log.log("objectFactory", "responsible. " + uuid + " contract position: " + entry.getKey()).error("cp not found");
				complete = false;
			}
		}
		for (String ident : toDelete) {
			contractPositironsIdents.remove(ident);
		}
		// Device searches use watcherID, which the four-argument apply set to originID. A resolved
		// ident is cleared to "" so it is not tried again.
		if (!alarmButtonIdent.isEmpty()) {
			IDevice d = (IDevice) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE,
					alarmButtonIdent, watcherID);
			if (d != null) {
				alarmButtonID = d.getId();
				alarmButtonIdent = "";
			}
			else {
				Log.log("objectFactory", "responsible. " + uuid + " alarm button: " + alarmButtonIdent).error("ab not found");
				complete = false;
			}
		}
		if (!umkaIdent.isEmpty()) {
			IDevice d = (IDevice) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE,
					umkaIdent, watcherID);
			if (d != null) {
				umkaID = d.getId();
				umkaIdent = "";
			}
			else {
				Log.log("objectFactory", "responsible. " + uuid + " umka: " + umkaIdent).error("umka not found");
				complete = false;
			}
		}
		return complete;
	}

	@Override
	public Object createInstance(byte[] packet, int offset) {
		return new ResponsiblePrototype(packet, offset);
	}
}
