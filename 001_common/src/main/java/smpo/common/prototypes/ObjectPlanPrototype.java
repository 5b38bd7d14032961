/*
 * Holds a plan attached to an object, with the same fields and wire formats as the image record
 * but without decoding its data. The packet constructor and createPacket share one length-prefixed
 * field order, and getPackedSize reports the declared record length so callers can step to the
 * next record. pack and the four-argument apply exchange the record through EPPSBuffer, sending
 * the owner's ident in place of its id. An ident that cannot be resolved is kept so the
 * three-argument apply can retry it.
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

import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IObjectPlan;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

public class ObjectPlanPrototype implements IObjectPlan, IPackable, IEPPSObject {

    /**
     * Top bit of status marks deletion; setDeleted changes only this bit, so 0x0002 becomes 0x8002
     * and back.
     */
    private static final int FLAG_DELETED = 0x8000;
    protected long id = -1;
    protected String name = "";
    protected byte data[];
    protected long objectID = -1;
    protected long watcherID = -1;
    protected String description = "";
    protected int status = 0;
    /**
     * packedSize is the declared record length after packet parsing and 0 otherwise; objectIdent
     * holds an owner ident that apply could not resolve, and is empty when none is pending.
     */
    protected transient int packedSize = 0;
    protected transient String objectIdent = "";
    protected UUID uuid = null;
    protected UUID nest = null;
    protected Timestamp updated = null;

    public ObjectPlanPrototype() {
    }

    public ObjectPlanPrototype(byte packet[], int offset) {
        this(packet, offset, null);
    }

    /**
     * Parses a WORD length, or 0xFFFF then a DWORD length, followed by the fields in createPacket
     * order; a header of 2 leaves the defaults. Ids of 0xFFFFFFFF become -1, blank UUID strings
     * become null, and with tz the time is converted from tz local time to UTC.
     */
    public ObjectPlanPrototype(byte packet[], int offset, TimeZone tz) {

        this();

        int sz = Toolbox.unpackWord(packet, offset);
        packedSize += 2;
        if (sz == 0xFFFF) {
            sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        if (sz > packedSize) {
            id = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (id == 0xFFFFFFFFL) {
                id = -1;
            }
            objectID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (objectID == 0xFFFFFFFFL) {
                objectID = -1;
            }
            watcherID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (watcherID == 0xFFFFFFFFL) {
                watcherID = -1;
            }
            name = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            description = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            status = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            String uuidString = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            if (!uuidString.trim().isEmpty()) {
                uuid = UUID.fromString(uuidString);
            }
            String nestString = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            if (!nestString.trim().isEmpty()) {
                nest = UUID.fromString(nestString);
            }
            updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
            if (tz != null) {
                updated = AtomTime.toUTC(tz, updated);
            }
            packedSize += 8;
            int bsz = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            if (bsz > 0) {
                // A data length of 0xFFFF is a marker; the real size follows as a DWORD.
                if (bsz == 0xFFFF) {
                    bsz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
                    packedSize += 4;
                }
                // Checks the declared size against the bytes left after the cursor before copying.
                if (bsz < 0 || bsz > packet.length - offset - packedSize) {
                    throw new IndexOutOfBoundsException("plan data size " + bsz + " exceeds packet length");
                }
                data = Toolbox.copy(packet, offset + packedSize, bsz);
                packedSize += bsz;
            }
        }
        // The declared length wins over the bytes read, so the caller advances by exactly one
        // record.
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
        byte packet[] = Toolbox.packDWord(id);
        packet = Toolbox.append(packet, Toolbox.packDWord(objectID));
        packet = Toolbox.append(packet, Toolbox.packDWord(watcherID));
        packet = Toolbox.append(packet, Toolbox.packString(name));
        packet = Toolbox.append(packet, Toolbox.packString(description));
        packet = Toolbox.append(packet, Toolbox.packWord(status));
        packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));
        packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
        packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
        int dataLength = data == null ? 0 : data.length;
        // Data lengths from 0xFFFF up use the marker form, because 0xFFFF cannot serve as a plain
        // length.
        if (dataLength >= 0xFFFF) {
            packet = Toolbox.append(packet, Toolbox.packWord(0xFFFF));
            packet = Toolbox.append(packet, Toolbox.packDWord(dataLength));
        } else {
            packet = Toolbox.append(packet, Toolbox.packWord(dataLength));
        }
        if (dataLength > 0) {
            packet = Toolbox.append(packet, data);
        }
        
        // длина пакета включает собственный заголовок; если она не помещается в WORD,
        // пишется сигнатура 0xFFFF и длина в DWORD
        if (packet.length + 2/*собственный пакет в "пакете"*/ >= 0xFFFF) {
            return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
        } else {
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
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
    public IObjectPlan setObjectID(long objectId) {
        objectID = objectId;
        return this;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public IObjectPlan setId(long id) {
        this.id = id;
        return this;
    }

    @Override
    public long getWatcherId() {
        return watcherID;
    }

    @Override
    public IObjectPlan setWatcherId(long id) {
        watcherID = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IObjectPlan setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public IObjectPlan setDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public IObjectPlan setData(byte[] data) {
        this.data = data;
        return this;
    }

    @Override
    public boolean isDeleted() {
        return (status & FLAG_DELETED) != 0;
    }

    @Override
    public IObjectPlan setDeleted(boolean on) {
        if (on) {
            status |= FLAG_DELETED;
        } else {
            status &= ~FLAG_DELETED;
        }
        return this;
    }

    @Override
    public String toString() {
        return "ObjectPlan{" + "id=" + id + ", name=" + name + ", objectID=" + objectID + ", description=" + description + ", uuid=" + uuid + '}';
    }

    /**
     * Names the fields that differ from image with Russian labels; plan data counts as changed
     * only when its length differs.
     */
    public List<String> whatWasFckingChanged(IObjectPlan image) {
        List<String> changes = new ArrayList<String>();

        if (!getName().equals(image.getName())) {
            changes.add("Название");
        }
        if (!getDescription().equals(image.getDescription())) {
            changes.add("Описание");
        }
        if (getData().length != image.getData().length) {
            changes.add("План");
        }

        return changes;
    }

    //-------------------------EPPSObject implementation---------------------------------

    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.PLAN;
    }

    @Override
    public String ident() {
        // Ident is the UUID text, so uuid must be set before syncing.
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
    public IObjectPlan setUpdated(Timestamp updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public IObjectPlan setNest(UUID uuid) {
        this.nest = uuid;
        return this;
    }

    @Override
    public IObjectPlan setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public IObjectPlan rawUpdate() throws SQLException {
        // Does no storage work and returns itself.
        return this;
    }

    @Override
    public EPPSBuffer pack(TimeZone tz) {
        String numObject;
        try {
            numObject = ((IEPPSObject) GuardFactoryAbstract.getInstance().getObject(objectID)).ident();
        } catch (ObjectNotFoundException ex) {
            Log.log("objectFactory", String.valueOf(objectID)).error(ex, ex);
            numObject = "";
        }
        return new EPPSBuffer().putString(numObject)
                .putString(name)
                .putString(description)
                .putWord(status)
                .putString(uuid == null ? "" : uuid.toString())
                .putString(nest == null ? "" : nest.toString())
                .putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime())
                .putBytes(data)
                .createMarked();
    }
    
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        boolean complete = true;

        try {
            packet.mark();
            String ident = packet.getString();
            String newName = packet.getString();
            String newDescription = packet.getString();
            int newStatus = packet.getWord();
            String uuidString = packet.getString();
            String nestString = packet.getString();
            long time = packet.getLong();
            byte newData[] = packet.getBytes();
            // Non-blank text that is not a valid UUID throws IllegalArgumentException here, before
            // any field is assigned; it is not caught here, but the finally block still releases
            // the buffer.
            UUID newUuid = uuidString.trim().isEmpty() ? null : UUID.fromString(uuidString);
            UUID newNest = nestString.trim().isEmpty() ? null : UUID.fromString(nestString);
            watcherID = originID;
            try {
                objectID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID)).getId();
            } catch (Exception ex) {
                Log.log("objectFactory", "plan. object: " + ident).error(ex, ex);
                objectID = -1;
                objectIdent = ident;
                complete = false;
            }
            name = newName;
            description = newDescription;
            status = newStatus;
            uuid = newUuid;
            nest = newNest;
            updated = tz != null ? AtomTime.toUTC(tz, new Timestamp(time)) : new Timestamp(time);
            data = newData;
        } catch (OutOfBufferException ex) {
            Log.log("objectFactory", String.valueOf(uuid)).error(ex, ex);
            complete = false;
        } finally {
            packet.release();
        }
        
        return complete;
    }
    
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        boolean complete = true;

        if (!objectIdent.isEmpty()){
            try {
                objectID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, objectIdent, originID)).getId();
                objectIdent = "";
            } catch (Exception ex) {
                Log.log("objectFactory", "plan. " + uuid + " object: "+objectIdent).error(ex, ex);
                objectID = -1;
                complete = false;
            }
        }

        return complete;
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new ObjectPlanPrototype(packet, offset);
    }
}
