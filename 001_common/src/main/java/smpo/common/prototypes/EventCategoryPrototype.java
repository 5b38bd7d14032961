/*
 * Holds an event category (id, description, display colours and image) and converts it to and from
 * a length-prefixed byte record, using the same header scheme as the other prototypes here.
 * Decoding accepts shorter records that stop after the description, while encoding always writes
 * all five fields. Instances compare and hash by id alone, and toString returns the description.
 */
package smpo.common.prototypes;

import java.util.Objects;
import java.util.TimeZone;

import smpo.common.interfaces.IEventCategory;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.Toolbox;

public class EventCategoryPrototype implements IPackable, IEventCategory {

    protected long id = -1;
    protected String description = "";
    protected String color = "";
    protected String bgColor = "";
    protected String image = "";

    /**
     * Set by the byte constructor to the record's declared size, header included.
     */
    protected transient int packedSize = 0;

    public EventCategoryPrototype() {

    }

    public EventCategoryPrototype(long id, String description) {
        this.id = id;
        this.description = description;
    }

    public EventCategoryPrototype(byte[] packet, int offset) {
        this(packet, offset, null);
    }

    /**
     * The time zone is not used. The header is a two-byte size, or 0xFFFF followed by a four-byte
     * size, and the size includes the header.
     */
    public EventCategoryPrototype(byte[] packet, int offset, TimeZone tz) {
        int sz = Toolbox.unpackWord(packet, offset);
        this.packedSize = 2;
        if (sz == 0xFFFF) {
            sz = (int) Toolbox.unpackDWord(packet, offset + this.packedSize);
            this.packedSize += 4;
        }
        if (sz > this.packedSize) {
            this.id = Toolbox.unpackDWord(packet, offset + this.packedSize);
            this.packedSize += 4;
            // An all-ones id on the wire reads back as -1, the no-id value.
            if (this.id == 0xFFFFFFFFL) {
                this.id = -1;
            }

            this.description = Toolbox.unpackString(packet, offset + this.packedSize);
            this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);
            // Colour, background colour and image are read only if the declared size leaves bytes
            // after the description. A record holding just id and description therefore still
            // decodes, and these three stay empty strings.
            if (sz > this.packedSize) {
                this.color = Toolbox.unpackString(packet, offset + this.packedSize);
                this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);

                this.bgColor = Toolbox.unpackString(packet, offset + this.packedSize);
                this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);

                this.image = Toolbox.unpackString(packet, offset + this.packedSize);
                this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);
            }
        }
        // Keeps the declared size even if it differs from what was read, so the reported size
        // matches the record boundary.
        if (this.packedSize != sz) {
            this.packedSize = sz;
        }
    }

    @Override
    public byte[] createPacket() {
        byte[] packet = Toolbox.packDWord(this.id);
        packet = Toolbox.append(packet, Toolbox.packString(this.description));
        packet = Toolbox.append(packet, Toolbox.packString(this.color));
        packet = Toolbox.append(packet, Toolbox.packString(this.bgColor));
        packet = Toolbox.append(packet, Toolbox.packString(this.image));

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
        if (obj instanceof EventCategoryPrototype) {
            return this.id == ((EventCategoryPrototype) obj).id;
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
    public byte[] createPacket(TimeZone tz) {
        return createPacket();
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new EventCategoryPrototype(packet, offset);
    }

    @Override
    public String getColor() {
        return this.color;
    }

    @Override
    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String getBgColor() {
        return bgColor;
    }

    @Override
    public void setBgColor(String bgcolor) {
        this.bgColor = bgcolor;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public void setImage(String image) {
        this.image = image;
    }

}
