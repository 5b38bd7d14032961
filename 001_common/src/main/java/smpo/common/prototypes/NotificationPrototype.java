/*
 * Holds one notification and converts it to and from a length-prefixed binary record. The
 * byte-array constructor reads fields in exactly the order createPacket writes them, so the two
 * must change together. Afterwards getPackedSize reports how many bytes the record used, so a
 * caller can step to the next one. Times travel as whole seconds, except the update time, which
 * travels as milliseconds. An optional time zone shifts times on writing and shifts them back on
 * reading. The read and expirable flags are bits of one status word, and the read set of IDs lives
 * only in memory.
 */
package smpo.common.prototypes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import smpo.common.enums.NotificationType;
import smpo.common.interfaces.INotification;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Toolbox;

public class NotificationPrototype implements IPackable, Serializable, INotification {
    /**
     * Bit masks inside status; each setter changes only its own bit, so any other bits in a
     * decoded status word survive.
     */
    private static final int STATUS_READ = 0x01;
    private static final int STATUS_EXPIRABLE = 0x02;

	/**
	 * These defaults are what an object keeps when a record's declared size covers only its
	 * header.
	 */
	protected long notificationID = -1;
	protected NotificationType type = NotificationType.Info;
	protected Timestamp time = AtomTime.currentTime();
	protected Timestamp expired = null;
	protected String title = "";
	protected String message = "";
	protected int status = 0;
	protected long userID = -1;
	protected long watcherID = -1;
	protected long creatorID = -1;
	/**
	 * Transient, so Java serialization skips it and readObject must recreate it; packedSize
	 * likewise comes back as 0 after deserialization.
	 */
	protected transient Set<Long> read = new HashSet();
	protected transient int packedSize = 0;
	protected Timestamp updated = null;
	protected UUID nest = null;
		
	public NotificationPrototype() {
	}
	
	public NotificationPrototype(byte[] packet, int offset) {
		this(packet, offset, null);
	}
	
	public NotificationPrototype(byte[] packet, int offset, TimeZone tz) {
		// The leading word is the total record size including this header; for example, a 100-byte
		// body written by createPacket gets the size 102.
		int sz = Toolbox.unpackWord(packet, offset);
		packedSize += 2;
		// 0xFFFF marks an extended header with a 32-bit size
		if(sz == 0xFFFF) {
	        long extended = Toolbox.unpackDWord(packet, offset + packedSize);
	        // The extended size also counts its 6 header bytes, and it may not run past the end of
	        // the array measured from offset.
	        if(extended < 0 || extended > packet.length - offset)
	        	throw new IllegalArgumentException("Invalid notification packet size: " + extended);
	        sz = (int)extended;
	        packedSize += 4;
		}
		// A size no larger than the header bytes read so far means there is no body, so every
		// field keeps its default.
		if(sz <= packedSize) {}
		else {
			notificationID = Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
			int typeIndex = Toolbox.unpackWord(packet, offset + packedSize);
			NotificationType[] typeValues = NotificationType.values();
			// An ordinal outside the enum leaves type at Info instead of failing.
			if(typeIndex >= 0 && typeIndex < typeValues.length)
				type = typeValues[typeIndex];
			packedSize += 2;
			// Stored as whole seconds; multiplying by 1000 gives the milliseconds Timestamp
			// expects, so 60 becomes 60000.
			time = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
			if(tz != null)
				time = AtomTime.toUTC(tz, time);
			packedSize += 4;
			expired = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
			packedSize += 4;
			// Zero, the value written for a null expiry, and any negative value both decode to
			// null.
			if(expired.getTime() <= 0)
				expired = null;
			else if(tz != null)
				expired = AtomTime.toUTC(tz, expired);
			title = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			message = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			status = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;
			userID = Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
			watcherID = Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
			creatorID = Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
			// Unlike time and expired, this field is a full 64-bit millisecond value, so no
			// scaling is applied.
			updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
			// A value of 0 means not set, which matches what `createPacket` writes for null.
			if(updated.getTime() == 0)
				updated = null;
			else if(tz != null)
				updated = AtomTime.toUTC(tz, updated);
			packedSize += 8;

			String str = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			// Blank text means no nest; any other text must parse as a UUID, or UUID.fromString
			// throws and the constructor fails.
			if(!str.trim().isEmpty()) {
				nest = UUID.fromString(str);
			}
		}
		// Forces packedSize to the declared size, so getPackedSize also skips any trailing bytes
		// left unread and the caller lands on the next record.
		if(packedSize != sz)
			packedSize = sz;
	}

	@Override
	public byte[] createPacket(TimeZone tz) {
		byte[] packet = Toolbox.packDWord(notificationID);
		packet = Toolbox.append(packet, Toolbox.packWord(type.ordinal()));
		packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? 
				AtomTime.toLocal(tz, time) : time).getTime()/1000));
		packet = Toolbox.append(packet, Toolbox.packDWord(expired == null ? 0 : (tz != null ? 
				AtomTime.toLocal(tz, expired) : expired).getTime()/1000));
		packet = Toolbox.append(packet, Toolbox.packString(title));
		packet = Toolbox.append(packet, Toolbox.packString(message));
		packet = Toolbox.append(packet, Toolbox.packWord(status));
		packet = Toolbox.append(packet, Toolbox.packDWord(userID));
		packet = Toolbox.append(packet, Toolbox.packDWord(watcherID));
		packet = Toolbox.append(packet, Toolbox.packDWord(creatorID));
		packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : 
			((tz != null) ? AtomTime.toLocal(tz, updated) : updated).getTime()));
		packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
		// 0xFFFF is the marker value, so any total that would reach it switches to a 0xFFFF word
		// plus a 32-bit size that counts the 6 header bytes.
		if((packet.length + 2) >= 0xFFFF)
			packet = Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
		else
			packet = Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
		return packet;
	}

	@Override
	public byte[] createPacket() {
		return createPacket(null);
	}

	@Override
	public int getPackedSize() {
		return packedSize;
	}

	@Override
	public Object createInstance(byte[] packet, int offset) {
		return new NotificationPrototype(packet, offset);
	}
	
    @Override
    public boolean isRead ()
    {
        return (status & STATUS_READ) != 0;
    }

	@Override
	public INotification setRead(boolean on) {
        if (on)
            status |= STATUS_READ;
        else
            status &= (~STATUS_READ);

        return this;
	}

    @Override
    public boolean isExpirable ()
    {
        return (status & STATUS_EXPIRABLE) != 0;
    }

	@Override
	public INotification setExpirable(boolean on) {
		if (on)
            status |= STATUS_EXPIRABLE;
        else
            status &= (~STATUS_EXPIRABLE);

        return this;
	}

	@Override
	public long getId() {
		return notificationID;
	}

	@Override
	public INotification setId(long notificationID) {
		this.notificationID = notificationID;
		return this;
	}
	
	@Override
	public NotificationType getType() {
		return type;
	}

	@Override
	public INotification setType(NotificationType type) {
		this.type = type;
		return this;
	}

	@Override
	public Timestamp getTime() {
		return time;
	}

	@Override
	public INotification setTime(Timestamp time) {
		this.time = time;
		return this;
	}

	@Override
	public Timestamp getExpired() {
		return expired;
	}

	@Override
	public INotification setExpired(Timestamp expired) {
		this.expired = expired;
		return this;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public INotification setTitle(String title) {
		this.title = title;
		return this;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public INotification setMessage(String message) {
		this.message = message;
		return this;
	}

	@Override
	public long getUserID() {
		return userID;
	}

	@Override
	public INotification setUserID(long userID) {
		this.userID = userID;
		return this;
	}

	@Override
	public Timestamp getUpdated() {
		return updated;
	}

	@Override
	public INotification setUpdated(Timestamp updated) {
		this.updated = updated;
		return this;
	}
	
	@Override
	public UUID getNest() {
		return nest;
	}

	@Override
	public INotification setNest(UUID nest) {
		this.nest = nest;
		return this;
	}

	@Override
	public Set<Long> getRead() {
		return read;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Deserialization does not run this class's field initializers, so without this line read
		// would be null.
		in.defaultReadObject();
		read = new HashSet();
	}

	@Override
	public long getCreatorID() {
		return creatorID;
	}

	@Override
	public INotification setCreatorID(long creatorID) {
		this.creatorID = creatorID;
		return this;
	}

	@Override
	public long getWatcherId() {
		return watcherID;
	}

	@Override
	public INotification setWatcherId(long id) {
		watcherID = id;
		return this;
	}

}
