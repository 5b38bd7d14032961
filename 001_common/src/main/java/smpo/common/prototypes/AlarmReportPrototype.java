/*
 * Holds one alarm report and converts it to and from two wire formats: a size-prefixed byte packet
 * (read by the byte-array constructors, written by createPacket) and an EPPSBuffer (written by
 * pack, read back by apply). Each reader must consume fields in exactly the order its writer emits
 * them, so any new field has to be added to both sides at the same position. The updated timestamp
 * is kept in UTC; when a zone is passed, writers emit that zone's local time and readers convert
 * back. The status word carries the deleted flag alongside any other bits.
 */
package smpo.common.prototypes;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.interfaces.IAlarmReport;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.ByteArray;
import smpo.common.toolbox.Log;

public class AlarmReportPrototype implements IAlarmReport, IEPPSObject, IPackable {
    
    /**
     * Only this bit of status is touched by setDeleted, so the other status bits survive toggling
     * and are carried through both formats unchanged.
     */
    private static final int FLAG_DELETED  = 0x8000; 

    protected long          id          = -1;
    protected int           type        = -1;
    protected String        description = ""; //$NON-NLS-1$
    protected long          watcherId   = -1;
    protected int           status      = 0;
    /**
     * Set only by the byte-array constructor; an instance built any other way reports 0.
     */
    protected transient int packedSize  = 0;
    protected UUID          uuid        = null;
    protected UUID          nest        = null;
    protected Timestamp     updated     = null;

    public AlarmReportPrototype() {
    }

    /**
     * Copies just type and description, so id and watcherId stay -1, status 0 and uuid, nest and
     * updated null until set.
     */
    public AlarmReportPrototype(IAlarmReport alarmReport) {
        super();
        
        this.type = alarmReport.getType();
        this.description = alarmReport.getDescription();
    }

    public AlarmReportPrototype(byte[] data, int offset) {
        this(data, offset, null);
    }

    /**
     * Fields are read in the same order createPacket(TimeZone) writes them. A leading word gives
     * the size, and 0xFFFF (read as -1) means the real size follows as a dword.
     */
    public AlarmReportPrototype(byte[] data, int offset, TimeZone tz) {
        this();

        ByteArray packet = new ByteArray(data, offset);
        int sz = packet.unpackWord();

        if (sz == -1) {
            sz = (int) packet.unpackDWord();
        }

        this.id = packet.unpackDWord();
        this.watcherId = packet.unpackDWord();
        this.type = packet.unpackWord();
        this.description = packet.unpackString();
        this.status = packet.unpackWord();

        // A blank or whitespace-only string means no UUID, matching the empty string createPacket
        // writes for null; any other text must parse as a UUID or fromString throws.
        var uuidString = packet.unpackString();
        if (!uuidString.trim().isEmpty()) {
            this.uuid = UUID.fromString(uuidString);
        }

        var nestString = packet.unpackString();
        if (!nestString.trim().isEmpty()) {
            this.nest = UUID.fromString(nestString);
        }

        // A null updated is packed as 0, so it comes back as a Timestamp at epoch zero rather than
        // null.
        this.updated = new Timestamp(packet.unpackLong());

        if (tz != null) {
            this.updated = AtomTime.toUTC(tz, this.updated);
        }

        // The result always equals the declared size sz, whatever getPos reports, so callers
        // stepping through a stream advance by the header's length.
        packedSize = packet.getPos();
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    @Override
    public byte[] createPacket() {
        return createPacket(null);
    }

    /**
     * With a zone given, updated is written as that zone's local time, as the reader expects.
     */
    @Override
    public byte[] createPacket(TimeZone tz) {
        ByteArray packet = new ByteArray()
            .packDWord(this.id)
            .packDWord(this.watcherId)
            .packWord(this.type)
            .packString(this.description)
            .packWord(this.status)
            .packString(this.uuid == null ? "" : this.uuid.toString())
            .packString(this.nest == null ? "" : this.nest.toString())
            .packLong(this.updated == null ? 0L : (tz != null ? AtomTime.toLocal(tz, this.updated) : this.updated).getTime());

        return packet.createPacket();
    }

    @Override
    public int getPackedSize() {
        return packedSize;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public IAlarmReport setId(long id) {
        this.id = id;
        return this;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public IAlarmReport setType(int type) {
        this.type = type;
        return this;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public IAlarmReport setDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public long getWatcherId() {
        return this.watcherId;
    }

    @Override
    public IAlarmReport setWatcherId(long id) {
        this.watcherId = id;
        return this;
    }
    
    @Override
    public boolean isDeleted() {
        // For example, a status of 0x8003 reads as deleted, while 0x0003 does not.
        return (this.status & FLAG_DELETED) != 0;
    }
    
    @Override
    public IAlarmReport setDeleted(boolean on) {
        if (on) {
            this.status |=  FLAG_DELETED;
        } else {
            this.status &= ~FLAG_DELETED;
        }
        
        return this;
    }
    
    @Override
    public String toString() {
        return this.description;
    }

    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.ALARM_REPORT;
    }

    @Override
    public String ident() {
        // Requires uuid to be set; with a null uuid this call throws NullPointerException.
        return this.uuid.toString();
    }

    @Override
    public Timestamp getUpdated() {
        return this.updated;
    }

    @Override
    public UUID getNest() {
        return nest;
    }

    @Override
    public UUID getUuid() {
        return this.uuid;
    }

    @Override
    public IAlarmReport setUpdated(Timestamp updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public IAlarmReport setNest(UUID uuid) {
        this.nest = uuid;
        return this;
    }

    @Override
    public IAlarmReport setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public IAlarmReport rawUpdate() throws SQLException {
        return this;
    }

    /**
     * The field order must match apply(UUID, long, TimeZone, EPPSBuffer). id and watcherId are not
     * sent, and the receiver takes watcherId from originID. A null updated is written as 0.
     */
    @Override
    public EPPSBuffer pack(TimeZone tz) {
        // For a null uuid or nest the empty string is written, which apply reads back as null.
        return new EPPSBuffer()
            .putWord(this.type)
            .putString(this.description)
            .putWord(this.status)
            .putString(this.uuid == null ? "" : this.uuid.toString()) //$NON-NLS-1$
            .putString(this.nest == null ? "" : this.nest.toString()) //$NON-NLS-1$
            .putLong(this.updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, this.updated) : this.updated).getTime())
            .createMarked();
    }
    
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        boolean complete = true;
        
        try {
            // The mark is paired with release in the finally block, which runs on success, on the
            // early return and on any other exception.
            packet.mark();

            // watcherId is not in the buffer; it comes from the sender-supplied originID.
            this.watcherId   = originID;
            this.type        = packet.getWord();
            this.description = packet.getString();
            this.status      = packet.getWord();
            String uuidString = packet.getString();
            this.uuid        = uuidString.trim().isEmpty() ? null : UUID.fromString(uuidString);
            String nestString = packet.getString();
            this.nest        = nestString.trim().isEmpty() ? null : UUID.fromString(nestString);
            this.updated     = tz != null
                ? AtomTime.toUTC(tz, new Timestamp(packet.getLong()))
                : new Timestamp(packet.getLong());
        } catch (OutOfBufferException ex) {
            Log.log("objectFactory", String.valueOf(this.uuid)).error(ex, ex); //$NON-NLS-1$
            complete = false;
            return complete;
        } finally {
            packet.release();
        }
        
        return complete;
    }
    
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        return true;
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new AlarmReportPrototype(packet, offset);
    }
}
