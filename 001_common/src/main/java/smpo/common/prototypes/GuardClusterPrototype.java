/*
 * Reads and writes one guard cluster record in a length-prefixed binary layout: an id, bounds, a
 * center location, a zoom level, a condition id, a set of object ids and a watcher id. The
 * byte-array constructor walks the packet field by field and keeps a running offset in packedSize,
 * which callers read through getPackedSize to find where the next record starts. createPacket
 * writes the same fields in the same order and puts the total length in front. Values of
 * 0xffffffff read for the condition or watcher become -1, and -1 is also the default for unset
 * ids.
 */
package smpo.common.prototypes;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import smpo.common.interfaces.IGuardCluster;
import smpo.common.interfaces.IPackable;
import smpo.common.primitives.Bounds;
import smpo.common.primitives.Location;
import smpo.common.toolbox.Toolbox;

public class GuardClusterPrototype implements IGuardCluster, IPackable {
    protected long clusterID = -1;
    protected long watcherID = -1;
    protected Bounds bounds = new Bounds();
    protected Location center = new Location();
    protected long conditionID = -1;
    protected Set<Long> objects = new HashSet<>();
    protected int zoom = 0;
    /**
     * Bytes taken by this record when it was unpacked, header included; it stays 0 for instances
     * built with the no-argument constructor.
     */
    protected transient int packedSize = 0;

    public GuardClusterPrototype() {
    }

    public GuardClusterPrototype(byte[] packet, int offset) {
        this(packet, offset, null);
    }

    public GuardClusterPrototype(byte[] packet, int offset, TimeZone tz) {
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        // A 2-byte length of 65535 marks the extended form, where the real length follows as 4
        // bytes and the header grows to 6 bytes.
        if (sz == 65535) {
            sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        // A declared length no bigger than the header means an empty record, so every field keeps
        // its default.
        if (sz > packedSize) {
            clusterID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            bounds = new Bounds(packet, offset + packedSize, tz);
            packedSize += bounds.getPackedSize();
            center = new Location(packet, offset + packedSize, tz);
            packedSize += center.getPackedSize();
            zoom = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            conditionID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (conditionID == 0xffffffffL) {
                conditionID = -1;
            }
            int objectsCount = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            // Ids go into a set, so a packet that repeats an id yields fewer members than
            // objectsCount.
            for (int i = 0; i < objectsCount; i++) {
                long id = Toolbox.unpackDWord(packet, offset + packedSize);
                packedSize += 4;
                objects.add(id);
            }
            // The watcher id is read only when the declared length leaves room for it, so shorter
            // records that end after the object list still parse.
            if (sz > packedSize) {
                watcherID = Toolbox.unpackDWord(packet, offset + packedSize);
                packedSize += 4;
                if (watcherID == 0xffffffffL) {
                    watcherID = -1;
                }
            }
        }
        // Forcing packedSize to the declared length makes callers skip any trailing bytes this
        // reader did not consume.
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    @Override
    public byte[] createPacket(TimeZone tz) {
        // The body is built first without its header, because the header must hold the final body
        // length.
        byte[] packet = Toolbox.packDWord(clusterID);
        // A null bounds or center is written as a 2-byte zero in place of its packed form.
        packet = Toolbox.append(packet, bounds == null ? Toolbox.packWord(0) : bounds.createPacket(tz));
        packet = Toolbox.append(packet, center == null ? Toolbox.packWord(0) : center.createPacket(tz));
        packet = Toolbox.append(packet, Toolbox.packWord(zoom));
        packet = Toolbox.append(packet, Toolbox.packDWord(conditionID));
        // The object count is written in 2 bytes, matching the 2-byte count the constructor reads.
        packet = Toolbox.append(packet, Toolbox.packWord(objects.size()));
        for (long id : objects) {
            packet = Toolbox.append(packet, Toolbox.packDWord(id));
        }
        packet = Toolbox.append(packet, Toolbox.packDWord(watcherID));
        // The length written counts the header as well; a 100-byte body gets a 2-byte header of
        // 102, while a body of 65533 bytes or more switches to the 6-byte header holding body
        // length plus 6.
        if (packet.length + 2 >= 65535) {
            return Toolbox.append(
                    Toolbox.append(
                            Toolbox.packWord(65535),
                            Toolbox.packDWord(packet.length + 6)
                    ), packet
            );
        } else {
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
        }
    }

    @Override
    public int getPackedSize() {
        return packedSize;
    }

    @Override
    public boolean containsObject(long id) {
        return objects.contains(id);
    }

    @Override
    public Set<Long> getObjects() {
        // Returns the live set, so changes made by the caller show up in containsObject and in
        // later packets.
        return objects;
    }

    @Override
    public Location getCenter() {
        return center;
    }

    @Override
    public Bounds getBounds() {
        return bounds;
    }

    @Override
    public long getConditionID() {
        return conditionID;
    }

    @Override
    public void setConditionID(long id) {
        conditionID = id;
    }

    @Override
    public long getId() {
        return clusterID;
    }

    @Override
    public IGuardCluster setId(long clusterID) {
        this.clusterID = clusterID;
        return this;
    }

    @Override
    public int getZoom() {
        return zoom;
    }

    @Override
    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    public void setCenter(Location center) {
        this.center = center;
    }

    public void setObjects(Set<Long> objects) {
        this.objects = objects;
    }

    @Override
    public byte[] createPacket() {
        return createPacket(null);
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        // Builds the new instance with no time zone, the same as the two-argument constructor.
        return new GuardClusterPrototype(packet, offset);
    }

    @Override
    public long getWatcherId() {
        return watcherID;
    }

    @Override
    public IGuardCluster setWatcherId(long id) {
        watcherID = id;
        return this;
    }

}
