/*
 * Holds one fault record: object and watcher IDs, a description, a UTC timestamp, a bit-flag
 * status word, a reason envelope and a history list. It converts that record to and from two wire
 * formats. The byte-array constructor and createPacket handle a length-prefixed packet whose later
 * sections are read only while the declared size exceeds the bytes already consumed. pack and the
 * three-argument apply exchange the record through an EPPSBuffer, carrying the object as its ident
 * string instead of its local ID. A non-null time zone makes both formats carry local wall-clock
 * times, while the fields themselves stay UTC.
 */
package smpo.common.prototypes;

import static smpo.common.toolbox.Toolbox.append;
import static smpo.common.toolbox.Toolbox.packDWord;
import static smpo.common.toolbox.Toolbox.packLong;
import static smpo.common.toolbox.Toolbox.packString;
import static smpo.common.toolbox.Toolbox.packWord;
import static smpo.common.toolbox.Toolbox.unpackDWord;
import static smpo.common.toolbox.Toolbox.unpackString;
import static smpo.common.toolbox.Toolbox.unpackWord;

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

import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IPackable;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

/**
 * packedSize and objectIdent are transient, so Java deserialization leaves them at 0 and null
 * instead of their initializers.
 */
public class FaultPrototype implements IFault, IPackable, Serializable, IEPPSObject {

	/**
	 * Each flag is a separate bit, so several can be set at once; every value lies below 0x10000,
	 * within the word that both packet formats use for status.
	 */
	protected static final int STATUS_INACTIVE = 0x01; // рассматривалась - не активна
	protected static final int STATUS_ACCEPTED = 0x10; // авария была принята
	protected static final int STATUS_MOVE = 0x20; // присоединились к этой аварии
	protected static final int STATUS_ARRIVE = 0x40; // пришли
	protected static final int STATUS_DONE = 0x80; // аварии устранена
	protected static final int STATUS_USER_CANCEL = 0x100; // авария была отменена по желанию пользователя
	protected static final int STATUS_SENT_TO_DO = 0x200; // авария была переслана в диспетчерский отдел
	protected static final int STATUS_WITHDRAWED = 0x400; // Авария изъята
	protected static final int STATUS_SENDING_TO_DO = 0x800; // авария в процессе отправки в диспетчерский отдел
	protected static final int STATUS_JUST_CREATED = 0x1000; // авария только что создана
	protected static final int STATUS_BLOCKED = 0x4000; // авария блокирована
	protected static final int STATUS_DELETED = 0x8000; // авария удалена

	/**
	 * -1 means no ID; the byte-array constructor turns a stored 0xFFFFFFFF back into -1.
	 */
	protected long faultID = -1;
	protected long objectID = -1;
	protected long watcherId = -1;

	protected String description = ""; // что надо делать
	/**
	 * Always UTC; the constructor and apply convert incoming local times with toUTC when a zone is
	 * given.
	 */
	protected Timestamp time = AtomTime.currentTime();
	/**
	 * Combination of STATUS_* bits; setStatus replaces the whole word, while the flag setters
	 * change one bit each.
	 */
	protected int status = 0; // статус

	protected IEnvelope reasonEnvelope = new EnvelopePrototype();

	/**
	 * addHistory drops an entry that looksLike the current last one, so consecutive duplicates are
	 * not stored.
	 */
	protected List<IHistory> history = new ArrayList<>(); // история аварии

    /**
     * Number of bytes the byte-array constructor consumed, forced to the declared size; it stays 0
     * for objects built any other way.
     */
    protected transient int packedSize = 0;
    
    /**
     * Null means never set; both packet formats write it as 0, which reads back as Timestamp(0)
     * rather than null.
     */
    protected Timestamp updated = null;

    /**
     * Empty strings in a packet leave nest and uuid null; createPacket fills them from the factory
     * before writing.
     */
    protected UUID nest = null;
    protected UUID uuid = null;
    
    /**
     * Object ident that apply could not resolve, kept so the later apply(remote, originID, tz) can
     * retry; empty means nothing is pending.
     */
    protected transient String objectIdent = "";
        
	public FaultPrototype() {
	}

	public FaultPrototype(byte[] packet, int offset) {
		this(packet, offset, null);
	}

    /**
     * Layout: a size word, or 0xFFFF followed by a size DWord, with the size counting the header
     * itself; then the core fields and history, the envelope, updated plus nest, uuid, and
     * watcherId. Each section is read only while sz > packedSize, so a packet ending after any
     * section leaves the later fields at their defaults. For example, header word 0xFFFF with
     * DWord 70000 gives packedSize 6, and reading continues toward byte 70000.
     */
    public FaultPrototype(byte[] packet, int offset, TimeZone tz) {
        this();
        int sz = unpackWord(packet, offset);
        packedSize = 2;
        if (sz == 0xFFFF) {
            sz = (int) unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        if (sz > packedSize) {
            faultID = unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (faultID == 0xFFFFFFFFL)
            	faultID = -1;
            objectID = unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (objectID == 0xFFFFFFFFL)
            	objectID = -1;
            description = unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            // Stored as whole seconds; multiplying by 1000 restores milliseconds before the
            // optional local-to-UTC conversion.
            time = new Timestamp(unpackDWord(packet, offset + packedSize) * 1000);
            if (tz != null) {
            	time = AtomTime.toUTC(tz, time);
            }
            packedSize += 4;
            status = unpackWord(packet, offset + packedSize);
            packedSize += 2;
            // The history block has its own guard inside the core section, so a packet may stop
            // right after status.
            if (packedSize < sz) {
                int cnt = unpackWord(packet, offset + packedSize);
                packedSize += 2;
                for (int i = 0; i < cnt; i++) {
                	IHistory p = new HistoryPrototype(packet, offset
                        + packedSize, tz);
                    packedSize += ((IPackable) p).getPackedSize();
                    history.add(p);
                }
            }
        }
        if (sz > packedSize) {
            reasonEnvelope = new EnvelopePrototype(packet, offset
                    + packedSize, tz);
            packedSize += ((IPackable) reasonEnvelope).getPackedSize();
        }
        if (sz > packedSize) {
            updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
            if (tz != null) {
            	updated = AtomTime.toUTC(tz, updated);
            }
            packedSize += 8;
            String str = unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            if (!str.trim().isEmpty()) {
            	nest = UUID.fromString(str);
            }
        }
        if (sz > packedSize) {
            String str = unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            if (!str.trim().isEmpty()) {
            	uuid = UUID.fromString(str);
            }
        }
        if (sz > packedSize) {
            watcherId = unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (watcherId == 0xFFFFFFFFL) {
            	watcherId = -1;
            }
        }
        // Reporting the declared size lets a caller skip trailing bytes this class does not read;
        // a declared size smaller than what was read also shrinks the reported size.
        if (packedSize != sz) {
        	packedSize = sz;
        }
    }

	@Override
	public byte[] createPacket() {
		return createPacket(null);
	}

    @Override
    public byte[] createPacket(TimeZone tz) {
		// nest is taken only when a factory exists, whereas the uuid step calls the factory
		// unconditionally, so this path needs an instance whenever uuid is null.
		if ((nest == null) && (GuardFactoryAbstract.getInstance() != null)) {
			nest = GuardFactoryAbstract.getInstance().getNest();
		}
		if (uuid == null) {
			uuid = GuardFactoryAbstract.getInstance().createUuid();
		}
        byte[] packet = packDWord(faultID);
        packet = append(packet, packDWord(objectID));
        packet = append(packet, packString(description));
        // The conversion back to local time happens here, and integer division drops milliseconds:
        // 12:00:00.750 is written as 12:00:00.
        packet = append(packet, packDWord(((tz != null) ? AtomTime.toLocal(tz, time) : time).getTime() / 1000));
        packet = append(packet, packWord(status));
        // The history count is always written as 0, so a packet made here reads back with an empty
        // history list.
        packet = append(packet, packWord(0));
        packet = append(packet, ((IPackable) reasonEnvelope).createPacket(tz));
        // updated keeps millisecond precision as a long, unlike time.
        packet = append(packet, packLong((updated == null) ? 0 : ((tz != null) ? AtomTime.toLocal(tz, updated) : updated).getTime()));
        packet = append(packet, packString((nest == null) ? "" : nest.toString()));
        packet = append(packet, packString((uuid == null) ? "" : uuid.toString()));
        packet = append(packet, packDWord(watcherId));
        // The size counts its own header. For a 100-byte body the header word is 102. For a
        // 65533-byte body, 65535 >= 0xFFFF, so the word 0xFFFF is written, followed by DWord 65539
        // (65533 + 2 + 4).
        if (packet.length+2 >= 0xFFFF) {
            return append(append(packWord(0xFFFF), packDWord(packet.length + 6)), packet);
        } else {
            return append(packWord(packet.length + 2), packet);
        }
    }

    @Override
    public int getPackedSize() {
        return packedSize;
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
        // Activity is the absence of the INACTIVE bit, so a fresh status of 0 counts as active.
        return (status & STATUS_INACTIVE) == 0;
    }

    @Override
    public void setActive(boolean on) {
    	if (on) {
            status &= ~STATUS_INACTIVE;
    	} else {
            status |= STATUS_INACTIVE;
    	}
    }

	@Override
	public long getId() {
		return faultID;
	}

	@Override
	public IFault setId(long faultID) {
		this.faultID = faultID;
		return this;
	}

	@Override
	public int getStatus() {
		return status;
	}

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
		// Entries are stamped with this fault's current IDs, so set faultID and watcherId before
		// adding. Stamping happens even when the entry is then dropped as a repeat of the last
		// one.
		h.setFaultID(faultID);
		h.setWatcherId(watcherId);
		if ((getHistory().isEmpty()) || 
			(!getHistory().get(getHistory().size()-1).looksLike(h))) {
			getHistory().add(h);
		}
	}

	@Override
public Set<Long> getLinkedGroups() throws ObjectNotFoundException {
        // Throws ObjectNotFoundException when objectID does not resolve through the factory.
        return GuardFactoryAbstract.getInstance().getObject(objectID).getLinkedGroups();
	}

	@Override
public Timestamp getLocalTime() {
		// The zone comes from getTimeZone, which falls back to the default zone when the object
		// cannot be found.
		return AtomTime.toLocal(TimeZone.getTimeZone(getTimeZone()), time);
	}

	@Override
public void setLocalTime(Timestamp time) {
		this.time = AtomTime.toUTC(TimeZone.getTimeZone(getTimeZone()), time);
	}

	@Override
public String getTimeZone() {
        String tz;
        // Any exception is caught here, including a missing object or a null factory instance;
        // each falls back to Tz.getDefaultID().
        try {
            tz = GuardFactoryAbstract.getInstance().getObject(objectID).getTimeZone();
        } catch (Exception ex) {
            tz = Tz.getDefaultID();
        }
        return tz;
	}

	@Override
	public IEnvelope getReasonEnvelope() {
		return reasonEnvelope;
	}

	@Override
	public void setReasonEnvelope(IEnvelope reasonEnvelope) {
		this.reasonEnvelope = reasonEnvelope;
	}

    @Override
    public void setStatusAccepted(boolean b) {
    	if (b) {
        	status |= STATUS_ACCEPTED;
    	} else {
        	status &= ~STATUS_ACCEPTED;
    	}
    }

    @Override
    public boolean isStatusAccepted() {
        return (status & STATUS_ACCEPTED) != 0;
    }

    @Override
    public void setStatusMove(boolean b) {
    	if (b) {
        	status |= STATUS_MOVE;
    	} else {
        	status &= ~STATUS_MOVE;
    	}
    }

    @Override
    public boolean isStatusMove() {
        return (status & STATUS_MOVE) != 0;
    }

    @Override
    public void setStatusArrive(boolean b) {
    	if (b) {
        	status |= STATUS_ARRIVE;
    	} else {
        	status &= ~STATUS_ARRIVE;
    	}    	
    }

    @Override
    public boolean isStatusArrive() {
        return (status & STATUS_ARRIVE) != 0;
    }

    @Override
    public void setStatusDone(boolean b) {
    	if (b) {
        	status |= STATUS_DONE;
    	} else {
        	status &= ~STATUS_DONE;
    	}
    }

    @Override
    public boolean isStatusDone() {
        return (status & STATUS_DONE) != 0;
    }

    @Override
    public boolean isSentToDO() {
        return (status & STATUS_SENT_TO_DO) != 0;
    }

    @Override
    public void setSentToDO(boolean b) {
    	if (b) {
        	status |= STATUS_SENT_TO_DO;
    	} else {
    		status &= ~STATUS_SENT_TO_DO;
    	}
    }
    
    @Override
    public void setWithdrawed(boolean b) {
    	if (b) {
        	status |= STATUS_WITHDRAWED;
    	} else {
    		status &= ~STATUS_WITHDRAWED;
    	}
    	
    }
    
    @Override
    public boolean isWithdrawed() {
    	return (status & STATUS_WITHDRAWED) != 0;
    }
    
	@Override
public void setSendingToDO(boolean b) {
    	if (b) {
        	status |= STATUS_SENDING_TO_DO;
    	} else {
    		status &= ~STATUS_SENDING_TO_DO;
    	}
    	
	}

    @Override
	public boolean isSendingToDO() {
    	return ((status & STATUS_SENDING_TO_DO) != 0);
	}

    @Override
	public void setDeleted(boolean on) {
    	if (on) {
        	status |= STATUS_DELETED;
    	} else {
    		status &= ~STATUS_DELETED;
    	}
	}

    @Override
	public boolean isDeleted() {
    	return ((status & STATUS_DELETED) != 0);
	}
    
    @Override
    public void setBlocked(boolean on) {
    	if (on) {
		    status |= STATUS_BLOCKED;
		} else {
		    status &= ~STATUS_BLOCKED;
		}
    }

    @Override
	public boolean isBlocked() {
		return ((status & STATUS_BLOCKED) != 0);
	}

	@Override
    public String toString() {
    	// SimpleDateFormat renders time in the JVM default zone, not the object's zone.
    	return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time) + ", " + objectID + ", " + description;
    }

	@Override
	public long getWatcherId() {
		return watcherId;
	}

	@Override
	public IFault setWatcherId(long id) {
		watcherId = id;
		return this;
	}

    @Override
	public boolean isJustCreated() {
		return (status & STATUS_JUST_CREATED) != 0;
	}

	@Override
	public IFault setJustCreated(boolean b) {
		if (b) {
			status |= STATUS_JUST_CREATED;
		} else {
			status &= ~STATUS_JUST_CREATED;
		}
		return this;
	}
	
    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.FAULT;
    }

    @Override
    public String ident() {
        // Needs uuid to be set, which createPacket or apply does; a fresh instance has none.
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
    public IFault setUpdated(Timestamp updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public IFault setNest(UUID nest) {
        this.nest = nest;
        return this;
    }

    @Override
    public IFault setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }
      
    @Override
    public IFault rawUpdate() throws SQLException {
    	// Performs no work here and returns this.
    	return this;
    }
    
    @Override
    public EPPSBuffer pack(TimeZone tz) {
        // The receiver gets the object's ident instead of objectID so it can resolve the object in
        // its own ID space; a missing object sends an empty ident. faultID, watcherId and history
        // are not included.
        String numObject;
        try {
            IEPPSObject o = (IEPPSObject) GuardFactoryAbstract.getInstance().getObject(objectID);
            numObject = o.ident();
        } catch (ObjectNotFoundException ex) {
            numObject = "";
        }
		EPPSBuffer packet = new EPPSBuffer()
                .putDWord(((tz != null) ? AtomTime.toLocal(tz, time) : time).getTime() / 1000)
                .putString(numObject)
                .putString(description)
                .putWord(status)
                .append(((IEPPSObject) reasonEnvelope).pack(tz));
        // A null nest or uuid ends this trailer where it fails. The exception is
        // dropped, and the buffer written so far is still returned.
        try {
        	packet.putLong(updated == null ? 0 : ((tz != null) ? AtomTime.toLocal(tz, updated) : updated).getTime())
            .putString(nest.toString())
            .putString(uuid.toString());
        } catch (Exception e) {
        }
		return packet.createMarked();
    }
    
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
    	boolean complete = true;
    	try {
			// mark here and release in finally bracket the read on every exit path, including
			// exceptions that are not caught here.
			packet.mark();
			// The lookup only checks that the origin is a known watcher; WatcherNotFoundException
			// ends the read with false.
			GuardFactoryAbstract.getInstance().getWatcher(originID);
			watcherId = originID;
			// Seconds on the wire are multiplied by 1000L, so the multiplication is done in long
			// arithmetic.
			time = ((tz != null) ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord()*1000L)) : new Timestamp(packet.getDWord()*1000L));
			String ident = packet.getString();
			try {
				// An unresolved ident does not stop parsing; it is stored in objectIdent for a
				// later retry, and the call then returns false.
				objectID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID)).getId();
			} catch (Exception ex) {
				Log.log("objectFactory", "fault. originID: " + originID + " objectNotFound: " + ident).error(ex, ex);
				objectID = -1;
				objectIdent = ident;
				complete = false;			
			}
			description = packet.getString();
            status = packet.getWord();
            reasonEnvelope = (IEnvelope) ObjectFactoryAbstract.getInstance().create(remote, IEnvelope.class, originID, tz, packet);
            updated = (tz != null) ? AtomTime.toUTC(tz, new Timestamp(packet.getLong())) : new Timestamp(packet.getLong());
            // A string that UUID.fromString rejects raises IllegalArgumentException, which is not
            // caught here and propagates after release.
            nest = UUID.fromString(packet.getString());
            uuid = UUID.fromString(packet.getString());
		} catch (WatcherNotFoundException | OutOfBufferException ex) {
			Log.log("objectFactory", "originID: " + originID + " fault: " + uuid).error(ex, ex);
			return false;
		} finally {
			packet.release();
		}
    	return complete;
    }
    
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
    	boolean complete = true;
		// With nothing pending this returns true without a lookup; on success the pending ident is
		// cleared so later calls skip the search.
		if (!objectIdent.isEmpty()) {
			try {
				objectID = ((IGuardObject)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, objectIdent, originID)).getId();
				objectIdent = "";
			} catch (Exception ex) {
				Log.log("objectFactory", "originID: " + originID + " fault: " + uuid + " objectNotFound: " + objectIdent).error(ex, ex);
				objectID = -1;
				complete = false;
			}
		}
    	return complete;
    }

	@Override
    public Object createInstance(byte[] packet, int offset) {
        return new FaultPrototype(packet, offset);
    }
    
}
