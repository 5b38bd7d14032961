/*
 * Holds a category (an id and a name) and converts it to and from the same length-prefixed byte
 * packet as the other prototypes. The header is a 2-byte size, or 0xFFFF followed by a 4-byte
 * size, and the size counts the header. The record has no watcher: getWatcherId is fixed at -1 and
 * setWatcherId changes nothing.
 */
package smpo.common.prototypes;

import java.io.Serializable;
import java.util.TimeZone;

import smpo.common.interfaces.ICategory;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.Toolbox;

public class CategoryPrototype implements Serializable, IPackable, ICategory {
    protected long                  categoryID      = -1;
    protected String                name            = ""; //$NON-NLS-1$
    /**
     * Transient and set only by the byte-array constructor; other instances report 0.
     */
    private transient int           packedSize      = 0;

    public CategoryPrototype() {
        super();
    }

    public CategoryPrototype(String name) {
        super();
        this.name = name;
    }

    public CategoryPrototype(byte[] packet, int offset) {
        this(packet, offset, null);
    }

    public CategoryPrototype(byte[] packet, int offset, TimeZone tz) {
        super();

        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;

        if (sz == 0xFFFF) {
            sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }

        // If the declared size covers only the header, the id stays -1 and the name stays empty.
        if (sz > packedSize) {
            categoryID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;

            // The unset id -1 is written as the 32-bit pattern 0xFFFFFFFF and unpacks as
            // 4294967295, so mapping it back here lets an unset id survive a round trip.
            if (categoryID == 0xFFFFFFFFL) {
                categoryID = -1;
            }

            name = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
        }

        // Always ends equal to the declared size, which is the amount a caller advances by.
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    @Override
    public long getId() {
        return this.categoryID;
    }

    @Override
    public ICategory setId(long categoryID) {
        this.categoryID = categoryID;
        return this;
    }
    
    @Override
    public String getName() {
        return this.name;
    }
    
    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
    
    @Override
    public byte[] createPacket() {
        byte[] packet = Toolbox.packDWord(categoryID);
        packet = Toolbox.append(packet, Toolbox.packString(name));

        // Switches to the 6-byte header once the short size would reach 65535, keeping 0xFFFF
        // reserved as the marker.
        if (packet.length + 2 >= 65535) {
            return Toolbox.append(Toolbox.append(
                Toolbox.packWord(0xFFFF),
                Toolbox.packDWord(packet.length + 6)),
                packet
            );
        }

        return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
    }
    
    @Override
    public byte[] createPacket(TimeZone tz) {
        return createPacket();
    }

    @Override
    public int getPackedSize() {
        return packedSize;
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new CategoryPrototype(packet, offset);
    }

    @Override
    public long getWatcherId() {
        return -1;
    }

    @Override
    public ICategory setWatcherId(long id) {
        return this;
    }

}
