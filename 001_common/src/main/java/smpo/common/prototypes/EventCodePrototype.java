/*
 * Holds an event code (id, description, category id and an extended description) and converts it
 * to and from a length-prefixed byte record. The byte constructor and createPacket must keep the
 * field order id, description, category id, extended description in step. Instances compare and
 * hash by id alone.
 */
package smpo.common.prototypes;

import java.util.Objects;
import java.util.TimeZone;

import smpo.common.interfaces.IEventCode;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.Toolbox;

public class EventCodePrototype implements IPackable, IEventCode {

    protected long id = -1;
    protected String description = "";
    protected String extDescription = "";
    protected long categoryID = -1;

    protected transient int packedSize = 0;

    public EventCodePrototype() {

    }

    public EventCodePrototype(long id, String description) {
        this.id = id;
        this.description = description;
    }

    public EventCodePrototype(byte[] packet, int offset) {
        this(packet, offset, null);
    }

    /**
     * The time zone is not used. The header is a two-byte size, or 0xFFFF followed by a four-byte
     * size, and the size includes the header.
     */
    public EventCodePrototype(byte[] packet, int offset, TimeZone tz) {
        int sz = Toolbox.unpackWord(packet, offset);
        this.packedSize = 2;
        if (sz == 0xFFFF) {
            sz = (int) Toolbox.unpackDWord(packet, offset + this.packedSize);
            this.packedSize += 4;
        }
        if (sz > this.packedSize) {
            this.id = Toolbox.unpackDWord(packet, offset + this.packedSize);
            this.packedSize += 4;
            if (this.id == 0xFFFFFFFFL) {
                this.id = -1;
            }

            this.description = Toolbox.unpackString(packet, offset + this.packedSize);
            this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);

            this.categoryID = Toolbox.unpackDWord(packet, offset + this.packedSize);
            this.packedSize += 4;
            // The category id uses the same all-ones-to-minus-one mapping as the id, so a code
            // with no category decodes as -1.
            if (this.categoryID == 0xFFFFFFFFL) {
                this.categoryID = -1;
            }
        }
        // The extended description is read only when the declared size leaves bytes after the
        // category id, so shorter records decode with it left as an empty string.
        if (sz > this.packedSize) {
            this.extDescription = Toolbox.unpackString(packet, offset + this.packedSize);
            this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);
        }
        // The reported size is always the declared one, which also skips any trailing bytes this
        // class does not read.
        if (this.packedSize != sz) {
            this.packedSize = sz;
        }

    }

    @Override
    public byte[] createPacket() {
        byte[] packet = Toolbox.packDWord(this.id);
        packet = Toolbox.append(packet, Toolbox.packString(this.description));
        packet = Toolbox.append(packet, Toolbox.packDWord(this.categoryID));
        packet = Toolbox.append(packet, Toolbox.packString(this.extDescription));

        if (packet.length + 2 >= 0xFFFF) {
            return Toolbox.
                    append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)),
                            packet);
        } else {
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
        }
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
    public String getDescription() {
        return this.description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return this.description;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (obj instanceof EventCodePrototype) {
            return this.id == ((EventCodePrototype) obj).id;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 17 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getCategoryID() {
        return this.categoryID;
    }

    @Override
    public void setCategoryID(long categoryID) {
        this.categoryID = categoryID;
    }

    @Override
    public String getExtDescription() {
        return this.extDescription;
    }

    @Override
    public void setExtDescription(String extDescription) {
        this.extDescription = extDescription;
    }

    @Override
    public byte[] createPacket(TimeZone tz) {
        return createPacket();
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new EventCodePrototype(packet, offset);
    }

}
