/*
 * Carries a broadcast activity record and converts it to and from a length-prefixed byte packet.
 * The record holds an object type, its numeric id and a creation time, plus an optional update
 * time and nest UUID. The byte constructor reads fields in the same order that createPacket writes
 * them. Times shift through the given time zone in opposite directions: toUTC when reading and
 * toLocal when writing. Watcher id and UUID are not stored; each call looks them up through
 * GuardFactoryAbstract from the type and id.
 */
package smpo.common.primitives;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TimeZone;
import java.util.UUID;

import smpo.common.enums.BroadcastType;
import smpo.common.interfaces.IActivity;
import smpo.common.interfaces.INested;
import smpo.common.interfaces.IPackable;
import smpo.common.prototypes.GuardFactoryAbstract;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.ByteArray;

/**
 * Sync package
 *	[2B]length
 *	---incl.---
 *	[2B]type id (BroadcastType)
 *	[4B]id
 *	[4B]time
 *	---optional---
 *	[8B]updated (null is packed as 0)
 *	[str]nest uuid (null is packed as "")
 */

public class Activity implements IPackable, IActivity, INested<Activity> {
    /**
     * Тип объекта
     */
    protected BroadcastType type = BroadcastType.Unknown;
    /**
     * id объекта
     */
    protected long id = -1;
    /**
     * Время создания
     */
    protected Timestamp time = AtomTime.currentTime();
    /**
     * Сколько байт запаковано (нужно для контейнеров)
     */
    private transient int packedSize = 0;

    /**
     * Update time, packed in milliseconds. A null value is written as 0, which reads back as a
     * Timestamp at epoch 0 rather than null.
     */
    protected Timestamp updated = null;
    /**
     * Nest UUID, written as its string form or as an empty string when null. A blank string reads
     * back as null.
     */
    protected UUID nest = null;

    public Activity() {
    }

    public Activity(final byte[] data, final int offset) {
        this(data, offset, null);
    }

    /**
     * A leading word of -1 means the real length follows as a dword. An out-of-range type ordinal
     * becomes Unknown. The update time and nest are read only if the buffer has data left, so a
     * packet with just the fixed fields leaves both null.
     */
    public Activity(final byte[] data, final int offset, final TimeZone tz) {
        final ByteArray packet = new ByteArray(data, offset);
        int sz = packet.unpackWord();
        if (sz == -1)
            sz = (int) packet.unpackDWord();

        final int typeOrdinal = packet.unpackWord();
        final BroadcastType[] types = BroadcastType.values();
        type = (typeOrdinal >= 0 && typeOrdinal < types.length) ? types[typeOrdinal] : BroadcastType.Unknown;
        id = packet.unpackDWord();
        // Time travels in whole seconds, so milliseconds are lost: 5123 ms is packed as 5 and read
        // back as 5000 ms.
        time = new Timestamp(packet.unpackDWord() * 1000L);
        if (tz != null)
            time = AtomTime.toUTC(tz, time);

        if (!packet.isEod()) {
            updated = new Timestamp(packet.unpackLong());
            if (tz != null)
                updated = AtomTime.toUTC(tz, updated);
            final String str = packet.unpackString();
            if (!str.trim().isEmpty())
                nest = UUID.fromString(str);
        }

        // packedSize always ends equal to the declared length, so a container steps over exactly
        // the bytes the header announced.
        packedSize = packet.getPos();
        if (packedSize != sz)
            packedSize = sz;
    }

    @Override
    public byte[] createPacket(final TimeZone tz) {
        final ByteArray packet = new ByteArray()
                .packWord(type.ordinal())
                .packDWord(id)
                .packDWord((tz != null ? AtomTime.toLocal(tz, time) : time).getTime() / 1000L);
        // The update time and nest are always appended here, so packets built by this class always
        // carry the optional part.
        packet.packLong((updated == null) ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime());
        packet.packString((nest == null) ? "" : nest.toString());
        return packet.createPacket();
    }

    @Override
    public int getPackedSize() {
        return packedSize;
    }

    @Override
    public BroadcastType getType() {
        return type;
    }

    @Override
    public IActivity setType(final BroadcastType type) {
        this.type = type;
        return this;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public IActivity setId(final long id) {
        this.id = id;
        return this;
    }

    @Override
    public Timestamp getTime() {
        return time;
    }

    @Override
    public IActivity setTime(final Timestamp time) {
        this.time = time;
        return this;
    }

    @Override
    public byte[] createPacket() {
        return createPacket(null);
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new Activity(packet, offset);
    }

    @Override
    public String toString() {
        return type.name() + " " + id + ": " + time;
    }

    @Override
    public Timestamp getUpdated() {
        return updated;
    }

    @Override
    public Activity setUpdated(Timestamp updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public UUID getNest() {
        return nest;
    }

    @Override
    public Activity setNest(UUID nest) {
        this.nest = nest;
        return this;
    }

    /**
     * A Watcher is its own watcher, so its id is returned directly. Device, Object and Group are
     * looked up by id and asked for their watcher id. Any other type, or any exception from the
     * lookup, yields -1.
     */
    @Override
    public long getWatcherId() {
        try {
            switch (type) {
                case Watcher:
                    return id;
                case Device:
                    return GuardFactoryAbstract.getInstance().getDevice(id).getWatcherId();
                case Object:
                    return GuardFactoryAbstract.getInstance().getObject(id).getWatcherId();
                case Group:
                    return GuardFactoryAbstract.getInstance().getGroup(id).getWatcherId();
            }
        } catch (Exception ex) {
            return -1;
        }
        return -1;
    }

    /**
     * Ignores the argument, because getWatcherId derives the value from type and id.
     */
    @Override
    public IActivity setWatcherId(long id) {
        return this;
    }

    /**
     * Resolves the referenced entity's UUID through the factory on every call. Other types or a
     * failed lookup give null.
     */
    @Override
    public UUID getUuid() {
        try {
            switch (type) {
                case Watcher:
                    return GuardFactoryAbstract.getInstance().getWatcher(id).getUuid();
                case Device:
                    return GuardFactoryAbstract.getInstance().getDevice(id).getUuid();
                case Object:
                    return GuardFactoryAbstract.getInstance().getObject(id).getUuid();
                case Group:
                    return GuardFactoryAbstract.getInstance().getGroup(id).getUuid();
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    @Override
    public Activity setUuid(UUID uuid) {
        return this;
    }

    @Override
    public Activity rawUpdate() throws SQLException {
        return this;
    }
}
