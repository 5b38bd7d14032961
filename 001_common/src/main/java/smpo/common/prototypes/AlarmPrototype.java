/*
 * Represents an alarm record and converts it between two wire forms: a length-prefixed byte packet
 * (the byte constructor and createPacket) and an EPPSBuffer form (pack and apply) that names the
 * guarded object and user by identifier strings instead of numeric IDs. Most lifecycle flags are
 * single bits in the status int, each driven by a paired setter and getter. Times are held in UTC;
 * when a TimeZone is given they are turned local on write and back to UTC on read. Object and user
 * lookups that fail in the buffer-based apply leave their identifiers in transient fields, and the
 * three-argument apply retries them later.
 */
package smpo.common.prototypes;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.Event;
import smpo.common.enums.HistoryType;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IUser;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

public class AlarmPrototype implements IAlarm, IPackable, Serializable, IEPPSObject
{
	// ------------------СТАТУСЫ-------------------------
	// 1 - неактивна
	// 1024 - отозвана
	// 2 - тест SMPO
	// 2048- отправляется по DO
	// 512 - отправлена по DO
	// 8192 - принято по DO
	// 4 - авария канала связи
	// 8 - авария резервного питания
	// 16 - взята в работу
	// 32 - выехал
	// 64 - прибыл
	// 128 - выполнена
	// 256 - отменена пользователем
	// 16384 - сброшена пользователем, Заблокирована
	// 32768 - удалена

	// ------------------СТАТУСЫ-------------------------
	protected static final int STATUS_INACTIVE = 0b1;
	/**
	 * Each flag is its own bit, so several can be set at once. All of them fit in the low 16 bits,
	 * which the byte packet needs because it stores status as a word.
	 */
	protected static final int STATUS_TEST = 0b10;
	protected static final int STATUS_CHANNEL_FAULT = 0b100;
	protected static final int STATUS_RESERVE_POWER = 0b1000;
	protected static final int STATUS_ACCEPTED = 0b00010000; // 16
	protected static final int STATUS_MOVE = 0b00100000; // 32
	protected static final int STATUS_ARRIVE = 0b01000000; //64
	protected static final int STATUS_DONE = 0b10000000; // 128
	protected static final int STATUS_USER_CANCEL = 0b100000000; //  256
	protected static final int STATUS_SENT_TO_DO = 0b1000000000; //  512
	protected static final int STATUS_WITHDRAWED = 0b10000000000; //  1024
	protected static final int STATUS_SENDING_TO_DO = 0b100000000000; //  2048
	protected static final int STATUS_ACCEPTED_DPU = 0b10000000000000; //  8192
	
	protected static final int STATUS_BLOCKED = 0b100000000000000; //  16384
	protected static final int STATUS_DELETED = 0b1000000000000000; //  32768
	
	protected boolean exp;
	protected IAlarm parent;
	
	/**
	 * Set only through setHistoriesCount and never derived from the history list, so it can differ
	 * from history.size(); -1 means it was not set.
	 */
	protected int count = -1;
	protected boolean child = false;
	/**
	 * -1 marks an unset ID. The byte constructor turns an unsigned read of 0xFFFFFFFF back into -1
	 * for objectID, userID and watcherId.
	 */
	protected long alarmID = -1;
	protected long objectID = -1;
	protected long watcherId = -1;
	protected String description = "";
	// GMT+0
	protected Timestamp time = AtomTime.currentTime();
	/**
	 * Holds a combination of the STATUS_* bits. The default 0 means active with no flags raised.
	 */
	protected int status = 0;
	/**
	 * Starts non-null so createPacket and pack can cast and pack it without a check.
	 * setReasonEnvelope recomputes the fault bits from it.
	 */
	protected IEnvelope reasonEnvelope = new EnvelopePrototype();
	protected List<IHistory> history = new ArrayList<IHistory>();
	protected long userID = -1;
	protected String in;
	
	/**
	 * Filled only by the byte constructor, where it serves as the read cursor and finally as the
	 * record length. It stays 0 on instances built any other way.
	 */
	protected transient int packedSize = 0;
	// GMT+0
	protected Timestamp lastAlarming = AtomTime.currentTime();
	protected Timestamp updated = null;
	/**
	 * Null means not set. createPacket writes an empty string for null, and the byte constructor
	 * turns a blank string back into null.
	 */
	protected UUID nest = null;
	protected UUID uuid = null;
	
	/**
	 * Identifiers that apply could not resolve to IDs. An empty string means nothing is pending.
	 * Both are transient, so they are not serialized.
	 */
	protected transient String objectIdent = "";
	protected transient String userIdent = "";

	public AlarmPrototype() {
	}

	/**
	 * Passes a null zone, so decoded times are taken to be UTC already.
	 */
	public AlarmPrototype(byte[] packet, int offset) {
		this(packet, offset, null);
	}

	/**
	 * Fields are read in a fixed order, and each later group is read only while sz > packedSize. A
	 * packet that ends early still decodes, and the fields past its end keep their defaults.
	 */
	public AlarmPrototype(byte[] packet, int offset, TimeZone tz) {
		// The leading word is the total record size, including the header itself. The value 65535
		// is an escape meaning the real size follows as a DWord. For example, a 300-byte body
		// gives a header of 302.
		int cnt,sz = Toolbox.unpackWord(packet, offset);
		// packedSize advances as a cursor relative to offset after every field.
		packedSize += 2;
		if (sz == 65535) {
			sz = (int)Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
		}
		if (sz > packedSize) {
			alarmID = Toolbox.unpackDWord(packet, offset + packedSize);	packedSize += 4;
			objectID = Toolbox.unpackDWord(packet, offset + packedSize);	packedSize += 4;
			if (objectID == 0xFFFFFFFFL) objectID = -1L;
			description = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			// Stored as whole seconds and multiplied back to milliseconds, so any sub-second part
			// is lost.
			time = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
			if (tz != null)
				time = AtomTime.toUTC(tz, time);
			packedSize += 4;
			status = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;
			// The history count is read only if bytes remain. Each HistoryPrototype reports its
			// own packed size, which moves the cursor to the next entry.
			if (packedSize < sz) {
				cnt = Toolbox.unpackWord(packet, offset + packedSize);							packedSize += 2;
				for (int i = 0; i < cnt; i++) {
					IHistory p = new HistoryPrototype(packet, offset + packedSize, tz);
					packedSize += ((IPackable)p).getPackedSize();
					history.add(p);
				}
			}
		}
		if (sz > packedSize) {
			reasonEnvelope = new EnvelopePrototype(packet, offset + packedSize, tz);
			packedSize += ((IPackable)reasonEnvelope).getPackedSize();
		}
		
		if (sz > packedSize) {
			// Unlike time, updated is carried as full milliseconds in 8 bytes.
			updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
			if (tz != null)
				updated = AtomTime.toUTC(tz, updated);
			packedSize += 8;
			String str = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			// UUID.fromString throws IllegalArgumentException on non-blank malformed text, and
			// that exception escapes the constructor.
			if (!str.trim().isEmpty())
				nest = UUID.fromString(str);
		}
		
		if (sz > packedSize) {
			userID = Toolbox.unpackDWord(packet, offset + packedSize);
			if (userID == 0xFFFFFFFFL) userID = -1L;
			packedSize += 4;
		}
		if (sz > packedSize) {
			String str = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			if (!str.trim().isEmpty())
				uuid = UUID.fromString(str);
		}
		if (sz > packedSize) {
			lastAlarming = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
			if (tz != null)
				lastAlarming = AtomTime.toUTC(tz, lastAlarming);
			packedSize += 4;
		}
		
		if (sz > packedSize) {
			watcherId = Toolbox.unpackDWord(packet, offset + packedSize); packedSize += 4;
			if (watcherId == 0xFFFFFFFFL) watcherId = -1L;
		}
		// Forcing packedSize to sz makes the caller continue at offset + sz whether or not the
		// fields read here used up all the declared bytes. Any unread trailing bytes are skipped.
		if (packedSize != sz) {
			packedSize = sz;
		}
	}

	@Override
	public byte[] createPacket() {
		// A null zone writes times as stored, in UTC.
		return createPacket(null);
	}

	@Override
	public byte [] createPacket(TimeZone tz) {
		// Side effect: an unset nest is filled from the factory's nest, so that value is written
		// into this object too.
		if (nest == null && GuardFactoryAbstract.getInstance() != null)
			nest =  GuardFactoryAbstract.getInstance().getNest();
		
		// The field order must match the byte constructor exactly, because the reader has no tags
		// and relies on position alone.
		byte [] packet = Toolbox.packDWord(alarmID);
		packet = Toolbox.append(packet, Toolbox.packDWord(objectID));
		packet = Toolbox.append(packet, Toolbox.packString(description));
		packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, time) : time).getTime()/1000));
		packet = Toolbox.append(packet, Toolbox.packWord(status));
		// The history count is written as zero, so no history records follow and the reader's loop
		// adds none.
		packet = Toolbox.append(packet, Toolbox.packWord(0));
		
		packet = Toolbox.append(packet, ((IPackable)reasonEnvelope).createPacket(tz));
		
		packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));		
		packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
		packet = Toolbox.append(packet, Toolbox.packDWord(userID));
		packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));
		packet = Toolbox.append(packet, Toolbox.packDWord(lastAlarming == null ? 0 : (tz != null ? AtomTime.toLocal(tz, lastAlarming) : lastAlarming).getTime()/1000));
		
		packet = Toolbox.append(packet, Toolbox.packDWord(watcherId));
		// The >= keeps a total of exactly 0xffff from being read as the escape. For a 70000-byte
		// body the header is the word 0xffff and then the DWord 70006, which covers the body plus
		// 6 header bytes. The constructor reads the same layout back.
		if (packet.length + 2 >= 0xffff)
			return Toolbox.append(Toolbox.append(Toolbox.packWord(0xffff), Toolbox.packDWord(packet.length + 6)), packet);
		return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
	}
		
	@Override
	public int getPackedSize() {
		return packedSize;
	}

	@Override
	public boolean isExp() {
		return exp;
	}

	@Override
	public void setExp(boolean exp) {
		this.exp = exp;
	}

	@Override
	public IAlarm getParent() {
		return parent;
	}

	@Override
	public void setParent(IAlarm parent) {
		this.parent = parent;
	}
	
	public void setChild( boolean b ) {
		child = b;
	}
	@Override
	public boolean isChild() {
		return child;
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
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Timestamp getTime() {
		return time;
	}

	@Override
	public void setTime(Timestamp time) {
		this.time = time;
	}

	@Override
	public boolean isActive() {
		// The logic is inverted: the alarm is active while the INACTIVE bit is clear. A fresh
		// status of 0 is therefore active.
		return (status & STATUS_INACTIVE) == 0;
	}

	@Override
	public void setActive(boolean on) {
		if (on)
			status &= ~STATUS_INACTIVE;
		else
			status |= STATUS_INACTIVE;
	}

	@Override
	public long getId() {
		return alarmID;
	}

	@Override
	public IAlarm setId(long alarmID) {
		this.alarmID = alarmID;
		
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

	@Override
	public List<IHistory> getHistory() {
		return history;
	}

	@Override
	public void setHistory(List<IHistory> history) {
		this.history = history;
	}
	
	@Override
	public void addHistory(IHistory h) {
		// The alarm and watcher IDs are stamped on the entry even when the entry is then dropped.
		h.setAlarmID(alarmID);
		h.setWatcherId(watcherId);
		// An entry is appended unless it looksLike the last one. Alarm, Arm and Disarm entries and
		// the first entry are appended regardless. lastAlarming is refreshed only when an entry is
		// appended.
		if (getHistory().isEmpty() ||
			h.getType() == HistoryType.Alarm ||
			h.getType() == HistoryType.Arm ||
			h.getType() == HistoryType.Disarm ||
			!getHistory().get(getHistory().size() - 1).looksLike(h))
		{
			getHistory().add(h);
			lastAlarming = AtomTime.currentTime();
		}
	}

	@Override
	public Set<Long> getLinkedGroups() throws ObjectNotFoundException {
		// Throws ObjectNotFoundException when the factory has no object with objectID.
		return GuardFactoryAbstract.getInstance().getObject(objectID).getLinkedGroups();
	}

	@Override
	public Timestamp getLocalTime() {
		// Converts using the object's zone from getTimeZone, so the result depends on objectID
		// being resolvable.
		return AtomTime.toLocal(TimeZone.getTimeZone(getTimeZone()), time);
	}

	@Override
	public void setLocalTime(Timestamp time) {
		this.time = AtomTime.toUTC(TimeZone.getTimeZone(getTimeZone()), time);
	}
	
	@Override
	public String getTimeZone() {
		String tz;
		try {
			tz = GuardFactoryAbstract.getInstance().getObject(objectID).getTimeZone();
		}
		catch (Exception ex) {
			// Any exception from the lookup, including a missing object, falls back to the default
			// zone rather than failing.
			tz = Tz.getDefaultID();
		}
		return tz;
	}

	@Override
	public long getInitiatorID() {
		// Returns -1 when there is no envelope.
		if (reasonEnvelope != null)
			return reasonEnvelope.getResponsibleID();
		return -1;
	}

	@Override
	public boolean isReasonEnvelopeCodeLike(int code) {
		return reasonEnvelope.getCode() == code;
	}

	@Override
	public IEnvelope getReasonEnvelope() {
		return reasonEnvelope;
	}

	@Override
	public void setReasonEnvelope(IEnvelope reasonEnvelope) {
		this.reasonEnvelope = reasonEnvelope;
		// Setting an envelope recomputes the reserve-power and channel-fault bits. Passing null
		// leaves those bits as they were.
		calcReasonStatuses();
	}
	
	private void calcReasonStatuses() {
		if (reasonEnvelope != null) {
			// Both bits are cleared first, so a code that matches none of the three events leaves
			// both off. A CHANNEL_FAIL code, for example, sets the channel-fault bit and leaves
			// reserve power cleared.
			setChannelFail(false);
			setReservePower(false);
				
			int code = reasonEnvelope.getCode();
			if (code == Event.RESERVE_POWER.getCode()) {
				setReservePower(true);
			}
			else if (code == Event.DEVICE_LINK_FAIL.getCode()) {
				setChannelFail(true);
			} else if (code == Event.CHANNEL_FAIL.getCode()) {
				setChannelFail(true);
			}
		}		
	}

	@Override
	public void setStatusAccepted(boolean b) {
		// Every flag setter follows this pattern: OR the bit to set it, AND with its complement to
		// clear it. All other bits are left unchanged.
		if (b) status |= STATUS_ACCEPTED;
		else status &= ~STATUS_ACCEPTED;
	}

	@Override
	public boolean isStatusAccepted() {
		return (status & STATUS_ACCEPTED) != 0;
	}

	@Override
	public void setStatusMove(boolean b) {
		if (b) status |= STATUS_MOVE;
		else status &= ~STATUS_MOVE;
		
	}

	@Override
	public boolean isStatusMove() {
		return (status & STATUS_MOVE) != 0;
	}

	@Override
	public void setStatusArrive(boolean b) {
		if (b) status |= STATUS_ARRIVE;
		else status &= ~STATUS_ARRIVE;
		
	}

	@Override
	public boolean isStatusArrive() {
		return (status & STATUS_ARRIVE) != 0;
	}

	@Override
	public void setStatusDone(boolean b) {
		if (b) status |= STATUS_DONE;
		else status &= ~STATUS_DONE;		
	}

	@Override
	public boolean isStatusDone() {
		return (status & STATUS_DONE) != 0;
	}

	@Override
	public boolean isStatusUserCancel() {
		return (status & STATUS_USER_CANCEL) != 0;
	}

	@Override
	public void setStatusUserCancel(boolean b) {
		if (b) status |= STATUS_USER_CANCEL;
		else status &= ~STATUS_USER_CANCEL;		
	}

	@Override
	public boolean isSentToDO() {
		return (status & STATUS_SENT_TO_DO) != 0;
	}

	@Override
	public void setSentToDO(boolean on) {
		if (on) {
			status |= STATUS_SENT_TO_DO;
		}
		else {
			status &= ~STATUS_SENT_TO_DO;
		}

	}

	@Override
	public void setWithdrawed(boolean on) {
		if (on) {
			status |= STATUS_WITHDRAWED;
		}
		else {
			status &= ~STATUS_WITHDRAWED;
		}

	}

	@Override
	public boolean isWithdrawed() {
		return (status & STATUS_WITHDRAWED) != 0;
	}

	@Override
	public void setSendingToDO(boolean on) {
		if (on) {
			status |= STATUS_SENDING_TO_DO;
		}
		else {
			status &= ~STATUS_SENDING_TO_DO;
		}

	}

	@Override
	public boolean isSendingToDO() {
		return (status & STATUS_SENDING_TO_DO) != 0;
	}

	@Override
	public void setDeleted(boolean on) {
		if (on) {
			status |= STATUS_DELETED;
		}
		else {
			status &= ~STATUS_DELETED;
		}
	}

	@Override
	public boolean isDeleted() {
		return (status & STATUS_DELETED) != 0;
	}

	@Override
	public void setBlocked(boolean on) {
		if (on) {
			status |= STATUS_BLOCKED;
		}
		else {
			status &= ~STATUS_BLOCKED;
		}
	}

	@Override
	public boolean isBlocked() {
		return (status & STATUS_BLOCKED) != 0;
	}
	
	@Override
	public String toString() {
		// SimpleDateFormat formats in the JVM default zone, so the printed time is not necessarily
		// UTC. Each of [A], [B] and [D] is replaced by [-] when its flag is off.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time) + ", ID: " + alarmID + ", Object ID: " + objectID + (isActive() ? "[A]" : "[-]") + (isBlocked() ? "[B]" : "[-]") + (isDeleted() ? "[D]" : "[-]") + ", " + description;
	}

	@Override
	public long getUserID() {
		return userID;
	}

	@Override
	public void setUserID(long userID) {
		this.userID = userID;
	}

	@Override
	public long getWatcherId() {
		return watcherId;
	}

	@Override
	public IAlarm setWatcherId(long id) {
		watcherId = id;
		
		return this;
	}

	@Override
	public String getIn() {
		return in;
	}

	@Override
	public void setIn(String in) {
		this.in = in;
	}

	@Override
	public boolean isStatusTest() {
		return (status & STATUS_TEST) != 0;
	}
	
	@Override
	public void setStatusTest(boolean on) {
		if (on) {
			status |= STATUS_TEST;
		}
		else {
			status &= ~STATUS_TEST;
		}
	}

	@Override
	public void setHistoriesCount(int count) {
		this.count = count;
	}
	
	@Override
	public int getHistoriesCount() {
		return count;
	}

	@Override
	public void setStatusAcceptedDPU(boolean b) {
		if (b) status |= STATUS_ACCEPTED_DPU;
		else status &= ~STATUS_ACCEPTED_DPU;		
	}
	
	@Override
	public boolean isStatusAcceptedDPU() {
		return (status & STATUS_ACCEPTED_DPU) != 0;
	}

	@Override
	public Timestamp getLastAlarming() {
		return lastAlarming;
	}

	@Override
	public void setLastAlarming(Timestamp t) {
		lastAlarming = t;
	}

	@Override
	public boolean isChannelFail() {
		return (status & STATUS_CHANNEL_FAULT) != 0;
	}

	@Override
	public void setChannelFail(boolean on) {
		if (on) {
			status |= STATUS_CHANNEL_FAULT;
		}
		else {
			status &= ~STATUS_CHANNEL_FAULT;
		}
	}

	@Override
	public boolean isReservePower() {
		return (status & STATUS_RESERVE_POWER) != 0;
	}

	@Override
	public void setReservePower(boolean on) {
		if (on) {
			status |= STATUS_RESERVE_POWER;
		}
		else {
			status &= ~STATUS_RESERVE_POWER;
		}
	}

	@Override
	public EPPSObjectType type() {
		return EPPSObjectType.ALARM;
	}

	@Override
	public String ident() {
		// The uuid string serves as this alarm's identifier in the EPPS form.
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
	public IAlarm setUpdated(Timestamp updated) {
		this.updated = updated;
		
		return this;
	}

	@Override
	public IAlarm setNest(UUID nest) {
		this.nest = nest;
		
		return this;
	}

	@Override
	public IAlarm setUuid(UUID uuid) {
		this.uuid = uuid;
		
		return this;
	}

	@Override
	public IAlarm rawUpdate() throws SQLException {
		// Does no storage work here and returns this unchanged.
		return this;
	}

	@Override
	public EPPSBuffer pack(TimeZone tz) {
		// An object that cannot be found is logged and sent as an empty identifier.
		String numObject = "";
		try {
			IEPPSObject o = (IEPPSObject)GuardFactoryAbstract.getInstance().getObject(objectID);
			numObject = o.ident();
		} catch (ObjectNotFoundException ex) {
			Log.log("objectFactory", "alarm. pack object failed: " + objectID).error(ex, ex);
		}
		
		String numUser = "";
		try {
			// A userID of -1 sends an empty identifier. A user lookup failure is dropped silently
			// and also sends an empty identifier.
			if (userID != -1) {
				IEPPSObject o = (IEPPSObject)GuardFactoryAbstract.getInstance().getUser(userID);
				numUser = o.ident();
			}
		} catch (UserNotFoundException e) {
		}
		
		// The field order must match the read order in the buffer-based apply.
		EPPSBuffer packet = new EPPSBuffer().
				putDWord((tz != null ? AtomTime.toLocal(tz, time) : time).getTime()/1000).
				putString(numObject).
				putString(description).
				putWord(status).
				append(((IEPPSObject)reasonEnvelope).pack(tz)).
				putString(numUser);
		
		// The tail is in its own try so that a null nest or uuid throws only here. The
		// head fields are still returned.
		try {
			packet.
				putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()).
				putString(nest.toString()).
				putString(uuid.toString()).
				putDWord(lastAlarming == null ? 0 : (tz != null ? AtomTime.toLocal(tz, lastAlarming) : lastAlarming).getTime()/1000);
		} catch (Exception ex) {
			Log.log("objectFactory", "alarm. pack failed ").error(ex, ex);
		}
		
		return packet.createMarked();
	}

	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
		boolean complete = true;
		try {
			// The mark here is paired with release in the finally block, so every exit path
			// releases the buffer.
			packet.mark();
			
			// Validates the origin as a watcher first. A WatcherNotFoundException aborts the whole
			// apply and returns false.
			GuardFactoryAbstract.getInstance().getWatcher(originID);
			watcherId = originID;
			
			time = (tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000)) : new Timestamp(packet.getDWord() * 1000));
			
			String ident = packet.getString();
			try {
				objectID = ((IGuardObject)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID)).getId();
			}
			catch (Exception ex) {
				// Reading continues after a failed lookup so that the buffer position stays
				// aligned with the later fields. The identifier is kept in objectIdent so the
				// three-argument apply can retry it.
				Log.log("objectFactory", "alarm. originID: " +  originID + " objectNotFound: " + ident).error(ex, ex);
				objectID = -1;
				objectIdent = ident;
				complete = false;
			}			
			
			description = packet.getString();
			status = packet.getWord();
			
			// The envelope consumes its own fields from the same buffer, so the user identifier is
			// read right after them.
			reasonEnvelope = (IEnvelope)ObjectFactoryAbstract.getInstance().create(remote, IEnvelope.class, originID, tz, packet);
			
			ident = packet.getString();
			try {
				// An empty identifier means no user, not a failed lookup. complete stays true in
				// that case, and userIdent stays empty so no retry is pending.
				if (!ident.isEmpty())
					userID = ((IUser)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.USER, ident, originID)).getId();
				else {
					userID = -1;
					userIdent = ident;
				}
			}
			catch (Exception ex) {
				Log.log("objectFactory", "alarm. userNotFound: " + ident).error(ex, ex);
				userID = -1;
				userIdent = ident;
				complete = false;
			}
			
			updated =  tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong())) : new Timestamp(packet.getLong());
			// These reads have no fallback. An empty or malformed string makes UUID.fromString
			// throw IllegalArgumentException, which the catch below does not handle, so it leaves
			// the method after the buffer is released.
			nest = UUID.fromString(packet.getString());
			uuid = UUID.fromString(packet.getString());
			lastAlarming = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000)) : new Timestamp(packet.getDWord() * 1000);
			
			return complete;
		} catch (WatcherNotFoundException | OutOfBufferException ex) {
			Log.log("objectFactory", "originID: " + originID + " alarm: " + uuid).error(ex, ex);
			return false;
		}
		finally {
			packet.release();
		}
	}

	/**
	 * Retries only the lookups that a buffer-based apply left pending. A resolved identifier is
	 * cleared so it is not looked up again. Returns true when nothing was pending or every pending
	 * lookup succeeded.
	 */
	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz) {
		boolean complete = true;
		if (!objectIdent.isEmpty()) {
			try {
				objectID = ((IGuardObject)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, objectIdent, originID)).getId();
				objectIdent = "";
			}
			catch (Exception ex) {
				Log.log("objectFactory", "originID: " + originID + " alarm: " + uuid + " objectNotFound: " + objectIdent).error(ex, ex);
				objectID = -1;
				// objectIdent is kept on failure, so a later call tries again.
				complete = false;
			}
		}

		if (!userIdent.isEmpty()) {
			try {
				userID = ((IUser)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.USER, userIdent, originID)).getId();
				userIdent = "";
			}
			catch (Exception ex) {
				Log.log("objectFactory", "alarm. " + uuid + " userNotFound: " + userIdent).error(ex, ex);
				userID = -1;
				complete = false;
			}
		}
		
		return complete;
	}
	
	@Override
	public Object createInstance(byte[] packet, int offset) {
		// Factory hook that decodes with no time zone, like the two-argument constructor.
		return new AlarmPrototype(packet, offset);
	}
}
