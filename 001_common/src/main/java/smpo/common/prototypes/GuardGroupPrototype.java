/*
 * Holds a guard group's state (ids, location, linked object ids, geozones, status flags,
 * timestamps and nest, host and uuid identity) and converts it to and from two binary forms. The
 * byte-array constructor reads the size-prefixed layout that createPacket writes, where each field
 * after the time zone name is read only while bytes remain inside the declared size. pack and the
 * four-argument apply use a second, EPPSBuffer layout that names linked objects by ident instead
 * of id. Idents that apply cannot resolve are kept in objectIdents and retried by the
 * three-argument apply. Several methods consult the GuardFactoryAbstract singleton for the nest,
 * the watcher's time zone and the existing groups.
 */
package smpo.common.prototypes;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.BroadcastType;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IActivity;
import smpo.common.interfaces.IGeozone;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.INested;
import smpo.common.interfaces.IPackable;
import smpo.common.primitives.Activity;
import smpo.common.primitives.Location;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

public class GuardGroupPrototype implements IGuardGroup, IPackable, IEPPSObject {
	
	/**
	 * Bit flags stored together in status; each value is a distinct bit, so each setter changes
	 * only its own flag, e.g. status 0x8005 means deleted, online and entrance control.
	 */
	protected final static int STATUS_ENTRANCE_CONTROL = 1;
	protected final static int STATUS_EXIT_CONTROL = 2;
	protected final static int STATUS_ONLINE = 0x0004;
	protected final static int STATUS_JUST_CREATED = 0x1000;
	protected final static int STATUS_DELETED = 0x8000;
	
	/**
	 * -1 means no id; the byte-array constructor maps the unsigned value 0xFFFFFFFF to -1.
	 */
	protected long groupID = -1L;

	protected String number = "";

	/**
	 * Used by getTimeZone to look up the watcher; apply overwrites it with the origin id.
	 */
	protected long watcherID = -1L;
	
	protected long conditionID = -1;

	protected Location location = new Location();

	protected String description = "";

	protected String password = "";
	
	protected Timestamp lastPacketTime = new Timestamp(0);
	
	protected Timestamp lastAlarmTime = new Timestamp(0);
	
	protected int status = 0;
	
	/**
	 * Ids of linked guard objects; getObjects hands out this same set, so changes made through it
	 * change the group.
	 */
	protected Set<Long> objects = new HashSet<>();
	
	/**
	 * Geozones are written by both packers in list order and read back in that order.
	 */
	protected List<IGeozone> geozone = new CopyOnWriteArrayList<>();

	/**
	 * Bytes consumed by the byte-array constructor; stays 0 for the other constructors.
	 */
	protected transient int packedSize = 0;

	protected Timestamp updated = null;
	protected UUID nest = null;
	protected UUID host = null;
	protected UUID uuid = null;
	
	/**
	 * Filled by the four-argument apply with idents it could not resolve; the three-argument apply
	 * retries them.
	 */
	protected transient Set<String> objectIdents = new HashSet<>(); // for inter-apply linking

	/**
	 * fixNumber reads the factory's group list, so the factory instance must be available before a
	 * group is built.
	 */
	public GuardGroupPrototype() {
		fixNumber();
	}

	public GuardGroupPrototype(String description) {
		fixNumber();
		this.description = description;
	}

	/** Fill this object with data from the packet.
	 * 
	 * @param packet packet
	 * @param offset offset in the packet */
	public GuardGroupPrototype(byte[] packet, int offset) {
		this(packet, offset, null);
	}

	public GuardGroupPrototype(byte[] packet, int offset, TimeZone tz) {
	    // a size of 0xFFFF means the real size follows as a 4-byte value
		int sz = Toolbox.unpackWord(packet, offset);
		// The size word counts itself, so parsing starts at 2; with the 0xFFFF marker the header
		// is 6 bytes, matching what createPacket writes.
		packedSize = 2;
 		
		if(sz == 0xFFFF) {
			sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
		}
		
		// A declared size no larger than the header means an empty record, and every field keeps
		// its default.
		if(sz > packedSize) {
			groupID = Toolbox.unpackDWord(packet, offset + packedSize);
			// The unsigned all-ones DWord is the wire form of -1.
			if(groupID == 0xFFFF_FFFFL) groupID = -1L;
	        packedSize += 4;
			conditionID = Toolbox.unpackDWord(packet, offset + packedSize);
			if(conditionID == 0xFFFF_FFFFL) conditionID = -1L;
	        packedSize += 4;
			number = Toolbox.unpackString(packet, offset + packedSize);
	        packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			description = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			location = new Location(packet, offset + packedSize, tz);
			packedSize += location.getPackedSize();
			// Radius and height are read only to advance the offset past them.
			@SuppressWarnings("unused")
			float radius = Toolbox.unpackFloat(packet, offset + packedSize);
			packedSize += 4;
			@SuppressWarnings("unused")
			float height = Toolbox.unpackFloat(packet, offset + packedSize);
			packedSize += 4;
			int linkedCount = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;
			// Linked ids are gathered here and applied to objects only after the whole record has
			// been read.
			Set<Long> linked = new HashSet<>();
			for(int i = 0; i < linkedCount; i++) {
				long id = Toolbox.unpackDWord(packet, offset + packedSize);
				packedSize += 4;
				linked.add(id);
			}
			password = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			@SuppressWarnings("unused")
			String tzid = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			// Each block from here on is guarded by the remaining size, so a record whose declared
			// size ends earlier leaves the later fields at their defaults.
			if(sz > packedSize) {
				// Stored as whole seconds; with a time zone the local value is converted to UTC,
				// the reverse of createPacket.
				lastPacketTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
				if(tz != null) lastPacketTime = AtomTime.toUTC(tz, lastPacketTime);
				packedSize += 4;
				lastAlarmTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
				if(tz != null) lastAlarmTime = AtomTime.toUTC(tz, lastAlarmTime);
				packedSize += 4;
			}
			if(packedSize < sz) {
				int cnt = Toolbox.unpackWord(packet, offset + packedSize);
				packedSize += 2;
				for(int i = 0; i < cnt; i++) {
					// Each geozone parses itself and reports how many bytes it used.
					IPackable z = new GeozonePrototype(packet, offset + packedSize, tz);
					packedSize += z.getPackedSize();
					geozone.add((IGeozone)z);
				}
			}
			if(sz > packedSize) {
				status = Toolbox.unpackWord(packet, offset + packedSize);
				packedSize += 2;
			}
			if(packedSize < sz) {
				watcherID = Toolbox.unpackDWord(packet, offset + packedSize);
				packedSize += 4;
				if(watcherID == 4294967295L) watcherID = -1L;
			}
			if(sz > packedSize) {
				// The deleted word is skipped; deletion is taken from the STATUS_DELETED bit in
				// status.
				@SuppressWarnings("unused")
				int deleted = Toolbox.unpackWord(packet, offset + packedSize);
				packedSize += 2;
			}

			if(sz > packedSize) {
				// updated is 8 bytes of milliseconds; a blank nest string leaves nest null.
				updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
				if(tz != null) updated = AtomTime.toUTC(tz, updated);
				packedSize += 8;
				String str = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
				if(!str.trim().isEmpty()) nest = UUID.fromString(str);
			}
			
			if(sz > packedSize) {
				String str = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
				if(!str.trim().isEmpty()) host = UUID.fromString(str);
			}
			
			if(sz > packedSize) {
				String str = Toolbox.unpackString(packet, offset + packedSize);
				packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
				if(!str.trim().isEmpty()) uuid = UUID.fromString(str);
			}

			// A group with an id but no number is numbered by its id, e.g. id 42 gives "42".
			if(number.isEmpty() && groupID > 0) number = groupID + "";

			Set<Long> unlink = objects;
			unlink.removeAll(linked);
			for(long id: unlink) unlinkObject(id);
			// Each id read from the linked list is added to objects through linkObject.
			for(long id: linked) linkObject(id);
		}

	    // correct packed size if needed
		if(sz != packedSize) packedSize = sz;
	}

	@Override
	public byte[] createPacket() {
		return createPacket(null);
	}

	/** Create packet with this object data.
	 * 
	 * @return packet */
	@Override
	public byte[] createPacket(TimeZone tz) {
		// Writing a packet also fills in a missing nest from the factory, a missing host from the
		// nest and an empty number through fixNumber.
		if(nest == null) nest = GuardFactoryAbstract.getInstance().getNest();
		if(host == null) host = nest;
		fixNumber();
		
		byte[] packet = Toolbox.packDWord(groupID);
		packet = Toolbox.append(packet, Toolbox.packDWord(conditionID));
		packet = Toolbox.append(packet, Toolbox.packString(number));
		packet = Toolbox.append(packet, Toolbox.packString(description));
		packet = Toolbox.append(packet, location.createPacket(tz));
		packet = Toolbox.append(packet, Toolbox.packFloat(0f)); // radius
		packet = Toolbox.append(packet, Toolbox.packFloat(0f)); // height
		Set<Long> linked = getObjects();
		packet = Toolbox.append(packet, Toolbox.packWord(linked.size()));
		for(long id: linked) {
			packet = Toolbox.append(packet, Toolbox.packDWord(id));
		}
		packet = Toolbox.append(packet, Toolbox.packString(password));
		// The watcher's time zone name is written, but the byte-array constructor reads and
		// discards it.
		packet = Toolbox.append(packet, Toolbox.packString(getTimeZone()));
		// Null times go out as 0; others go out as seconds, shifted to local time when a time zone
		// is given.
		packet = Toolbox.append(packet, Toolbox.packDWord(lastPacketTime == null ? 0 : (tz != null ? AtomTime.toLocal(tz, lastPacketTime) : lastPacketTime).getTime() / 1000L));
		packet = Toolbox.append(packet, Toolbox.packDWord(lastAlarmTime == null ? 0 : (tz != null ? AtomTime.toLocal(tz, lastAlarmTime) : lastAlarmTime).getTime() / 1000L));
		packet = Toolbox.append(packet, Toolbox.packWord(geozone.size()));
		for(IGeozone z: geozone) 
			packet = Toolbox.append(packet, ((IPackable)z).createPacket(tz));
		packet = Toolbox.append(packet, Toolbox.packWord(this.status));
		packet = Toolbox.append(packet, Toolbox.packDWord(watcherID));
		// Zero placeholder in the slot the reader skips as the deleted word.
		packet = Toolbox.append(packet, Toolbox.packWord(0));
		packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
		packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
		packet = Toolbox.append(packet, Toolbox.packString(host == null ? "" : host.toString()));
		packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));
		
		// Body plus a 2-byte header of 65535 or more switches to the 0xFFFF marker and a 4-byte
		// size of body plus 6; a 100-byte body instead gets the header 102. Both sizes include the
		// header, as the constructor expects.
		if(packet.length + 2 >= 65535)
			//record type is packet size excluding type and 4 bytes for size fields
			return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
		else return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
	}
	
	@Override
	public int getPackedSize() {
		return packedSize;
	}

	@Override
	public long getId() {
		return groupID;
	}

	@Override
	public IGuardGroup setId(long groupID) {
		this.groupID = groupID;
		return this;
	}
	
	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public void setLocation(Location loc) {
		this.location = loc;
	}

	@Override
	public long getConditionID() {
		return conditionID;
	}

	@Override
	public void setConditionID(long conditionID) {
		this.conditionID = conditionID;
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
	public void linkObject(long id) {
		objects.add(id);
	}

	@Override
	public void unlinkObject(long id) {
		objects.remove(id);
	}

	@Override
	public Set<Long> getObjects() {
		return objects;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}
	
	/** Set objects of this group. Bad thing is to directly set collection of objects, 
	 * but this feature is real needed.
	 * 
	 * @param objects set of object ids to be setup */
	public void setObjects(Set<Long> objects) {
		this.objects = objects;
	}

	/**
	 * Any failure looking up the watcher, including an unknown watcherID, falls back to the
	 * default zone id.
	 */
	@Override
	public String getTimeZone() {
		try {
			return GuardFactoryAbstract.getInstance().getWatcher(watcherID).getTimeZone();
		} catch(Exception ex) {
			return Tz.getDefaultID();
		}
	}
	
	/**
	 * The time zone is always derived from the watcher, so the argument has no effect.
	 */
	@Override
	public void setTimeZone(String tz) {
		// do nothing
	}

	@Override
	public Timestamp getLastPacketTime() {
		return lastPacketTime;
	}

	/**
	 * Only moves forward: with 10:00 stored, passing 09:00 leaves 10:00.
	 */
	@Override
	public void setLastPacketTime(Timestamp lastPacketTime) {
		if(lastPacketTime.after(this.lastPacketTime)) this.lastPacketTime = lastPacketTime;
	}
	
	@Override
	public Timestamp getLastAlarmTime() {
		return lastAlarmTime;
	}

	/**
	 * Unlike the packet time, the alarm time is replaced unconditionally.
	 */
	@Override
	public void setLastAlarmTime(Timestamp lastAlarmTime) {
		this.lastAlarmTime = lastAlarmTime;
	}

	@Override
	public boolean isDeleted() {
		return (status & STATUS_DELETED) != 0;
	}

	@Override
	public void setDeleted(boolean on) {
		if(on) status |= STATUS_DELETED;
		else status &= ~STATUS_DELETED;
	}

	@Override
	public boolean isOnline() {
		return (status & STATUS_ONLINE) != 0;
	}

	@Override
	public void setOnline(boolean on) {
		if(on) status |= STATUS_ONLINE;
		else status &= ~STATUS_ONLINE;
	}

	@Override
	public void setEntryControl(boolean on) {
		if(on) status |= STATUS_ENTRANCE_CONTROL;
		else status &= ~STATUS_ENTRANCE_CONTROL;
	}

	@Override
	public boolean isControlEntry() {
		return (status & STATUS_ENTRANCE_CONTROL) != 0;
	}

	@Override
	public void setOutputControl(boolean on) {
		if(on) status |= STATUS_EXIT_CONTROL;
		else status &= ~STATUS_EXIT_CONTROL;
	}

	@Override
	public boolean isJustCreated() {
		return (status & STATUS_JUST_CREATED) != 0;
	}

	@Override
	public IGuardGroup setJustCreated(boolean b) {
		if(b) status |= STATUS_JUST_CREATED;
		else status &= ~STATUS_JUST_CREATED;
		return this;
	}

	@Override
	public boolean isControlOutput() {
		return (status & STATUS_EXIT_CONTROL) != 0;
	}
	
	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public List<IGeozone> getGeozone() {
		return geozone;
	}

	@Override
	public IGuardGroup setGeozone(List<IGeozone> geozone) {
		this.geozone = geozone;
		return this;
	}
	
	@Override
	public int getStatus() {
		return status;
	}
	
	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * The activity's nest is the host when one is set, otherwise the nest.
	 */
	@Override
	public IActivity getActivity() {
		IActivity activity = new Activity().setType(BroadcastType.Group).setId(groupID).setTime(lastPacketTime);
		((INested) activity).setNest(host == null ? nest : host);
		((INested) activity).setUpdated(updated);
		return activity;
	}

	@Override
	public long getWatcherId() {
		return watcherID;
	}
	
	@Override
	public IGuardGroup setWatcherId(long id) {
		watcherID = id;
		return this;
	}

	@Override
	public UUID getHost() {
		return host;
	}

	@Override
	public IGuardGroup setHost(UUID host) {
		this.host = host;
		return this;
	}
	
	/**
	 * A group with no host counts as local; otherwise host is compared with the factory's nest by
	 * string.
	 */
	@Override
	public boolean isForeign() {
		return host != null && !host.toString().equals(GuardFactoryAbstract.getInstance().getNest().toString());
	}

	/**
	 * Takes the lowest free number from group count plus one upward, restarting the scan after
	 * each clash. With numbers "1", "4", "5" in three groups, n starts at 4, clashes with "4" and
	 * "5", and "6" is assigned.
	 */
	public String fixNumber() {
		if(number.isEmpty()) {
			List<IGuardGroup> groups = GuardFactoryAbstract.getInstance().getGroupList();
			int n = groups.size() + 1;
			while(true) {
				boolean found = false;
				for(IGuardGroup g: groups) {
					if(g.getNumber().equals(n + "")) {
						found = true;
						n++;
						break;
					}
				}
				if(found) continue;
				number = n + "";
				break;
			}
		}
		return number;
	}

	@Override
	public String toString() {
		// Shows the number, or the id when the number is empty, followed by ": description" when
		// there is one.
		return (number.isEmpty() ? groupID : number) + (description.isEmpty() ? "" : ": " + description);
	}

	@Override
	public EPPSObjectType type() {
		return EPPSObjectType.GROUP;
	}

	/**
	 * Requires uuid to be set; the uuid string is the ident used to find this group across nodes.
	 */
	@Override
	public String ident() {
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
	public IGuardGroup setUpdated(Timestamp updated) {
		this.updated = updated;
		return this;
	}

	@Override
	public IGuardGroup setNest(UUID nest) {
		this.nest = nest;
		return this;
	}

	@Override
	public IGuardGroup setUuid(UUID uuid) {
		this.uuid = uuid;
		return this;
	}

	/**
	 * Returns the group unchanged; nothing is stored here.
	 */
	@Override
	public IGuardGroup rawUpdate() throws SQLException {
		return this;
	}

	/**
	 * Field order must match the four-argument apply. nest, host and uuid must be set, since each
	 * is written with toString.
	 */
	@Override
	public EPPSBuffer pack(TimeZone tz) {
		EPPSBuffer packet = new EPPSBuffer()
			.putString(getNumber())
			.putDWord(conditionID)
			.putString(description)
			.append(location.pack(tz))
			.putString(password)
			.putString(getTimeZone())
			.putDWord((tz != null ? AtomTime.toLocal(tz, lastPacketTime) : lastPacketTime).getTime() / 1000L)
			.putDWord((tz != null ? AtomTime.toLocal(tz, lastAlarmTime) : lastAlarmTime).getTime() / 1000L)
			.putWord(status);
		// Linked objects are written as idents; an id the factory cannot find is written as an
		// empty string, which apply skips.
		packet.putWord(objects.size());
		for(long l: objects) {
			String numObject;
			try {
				numObject = ((IEPPSObject)GuardFactoryAbstract.getInstance().getObject(l)).ident();
			} catch(ObjectNotFoundException ex) {
				numObject = "";
			}
			packet.putString(numObject);
		}
		packet.putWord(geozone.size());
		for(IGeozone z: geozone)
			packet.append(((IEPPSObject)z).pack(tz));
		packet
			.putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime())
			.putString(nest.toString())
			.putString(host.toString())
			.putString(uuid.toString());
		return packet.createMarked();
	}

	/**
	 * watcherID becomes originID and is checked at once; an unknown watcher or a short buffer
	 * returns false. Fields are assigned as they are read, so a failure partway leaves a partial
	 * update, and release runs in finally either way.
	 */
	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
		boolean complete = true;
		try {
			packet.mark();
			this.watcherID = originID;
			GuardFactoryAbstract.getInstance().getWatcher(watcherID);
			this.number = packet.getString();
			this.conditionID = packet.getDWord();
			this.description = packet.getString();
			location.apply(remote, originID, tz, packet);
			this.password = packet.getString();
			packet.getString(); // time zone name, not used
			this.lastPacketTime = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);
			this.lastAlarmTime = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);
			this.status = packet.getWord();
			// The object set is rebuilt from idents; a failed lookup is logged, kept in
			// objectIdents and makes the result false even though parsing continues.
			objects.clear();
			int count = packet.getWord();
			for(int i = 0; i < count; i++) {
				String ident = packet.getString();
				try {
					if(!ident.isEmpty()) {
						// Objects are searched by ident within the origin's scope.
						IGuardObject o = (IGuardObject)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID);
						objects.add(o.getId());
					}
				} catch(Exception ex) {
					Log.log("objectFactory", "group. object: " + ident).error(ex, ex);
					objectIdents.add(ident);
					complete = false;
				}
			}
			geozone.clear();
			count = packet.getWord();
			for(int i = 0; i < count; i++) {
				// Geozones are rebuilt from scratch, each new one reading its own fields from the
				// buffer.
				IGeozone g = new GeozonePrototype();
				((IEPPSObject)g).apply(remote, originID, tz, packet);
				geozone.add(g);
			}
			this.updated = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong())) : new Timestamp(packet.getLong());
			// nest, host and uuid are read as strings in that order, matching pack.
			this.nest = UUID.fromString(packet.getString());
			this.host = UUID.fromString(packet.getString());
			this.uuid = UUID.fromString(packet.getString());
		} catch(OutOfBufferException|WatcherNotFoundException e) {
			return false;
		} finally {
			packet.release();
		}
		return complete;
	}

	/**
	 * Retries each pending ident; resolved idents are removed after the loop so the set is not
	 * changed while it is iterated. Returns true only when every ident resolves, and also when
	 * none are pending.
	 */
	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz) {
		boolean complete = true;
		Set<String> toDelete = new HashSet<>();
		for(String ident: objectIdents) {
			IGuardObject o = (IGuardObject)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID);
			if(o != null) {
				objects.add(o.getId());
				toDelete.add(ident);
			} else {
				Log.log("objectFactory", "group. object apply: " + ident).error("object not found");
				complete = false;
			}
		}
		for(String ident: toDelete)
			objectIdents.remove(ident);
		return complete;
	}
	
	// UTILS METHODS

	/** Create new instance of GuardGroupPrototype from packet. 
	 * 
	 * @param packet packet
	 * @param offset offset in specified packet */
	@Override
	public Object createInstance(byte[] packet, int offset) {
		// Builds a fresh group from the byte layout at the given offset, with no time zone
		// conversion.
		return new GuardGroupPrototype(packet, offset);
	}
}
