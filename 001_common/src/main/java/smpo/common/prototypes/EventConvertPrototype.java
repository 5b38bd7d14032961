/*
 * Describes one event conversion rule and serialises it in two different layouts. The rule maps a
 * native event type and code to a foreign code and qualifier, and carries a message, display
 * colours, an image and a blocked state. The Toolbox path (byte constructor and createPacket) uses
 * a size-prefixed record that starts with convertID and baseID and stores blocked as a two-byte
 * word. The EPPSBuffer path (pack and apply) starts at presetID, leaves out convertID and baseID,
 * and stores blocked as a single byte, so a buffer from pack must be read back with apply, not
 * with the byte constructor. Setters return this so calls can be chained.
 */
package smpo.common.prototypes;

import java.sql.SQLException;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;

import smpo.common.exceptions.CodeNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.interfaces.IEventConvert;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.Toolbox;

public class EventConvertPrototype implements IEventConvert, IPackable {

    /**
     * Bit in flags that setBlocked keeps in step with the blocked field.
     */
    protected static final int FLAG_BLOCKED = 0x0001;

    /**
     * Minus one marks an unset id. The Toolbox decoder maps an all-ones wire value to it for each
     * id and each two-byte code field.
     */
    protected long convertID = -1;
    protected long baseID = -1;

    protected long presetID = -1;
    protected int nativeType = -1;
    protected int nativeCode = -1;
    protected int foreignCode = -1;
    protected String foreignQualifier = "E";
    protected String comment = "";
    protected String message = "";
    protected boolean blocked = false;
    protected String color = "#000000";
    protected String bgColor = "#FFFFFF";
    protected String image = "one-white.png";
    protected String nativeTypeName = "";
    /**
     * Written and read by both byte layouts despite being transient, so it survives those formats
     * but not Java serialisation.
     */
    protected transient int flags = 0;
    protected transient int packedSize = 0;

    public EventConvertPrototype() {

    }

    public EventConvertPrototype(byte[] packet, int offset) {
        this(packet, offset, null);
    }

    /**
     * The time zone is not used. Reads a two-byte size, or 0xFFFF followed by a four-byte size,
     * then every field in the order createPacket writes them. The size counts the header, so a
     * size equal to the header leaves all defaults in place, including the colour and image
     * defaults.
     */
    public EventConvertPrototype(byte[] packet, int offset, TimeZone tz) {
        int sz = Toolbox.unpackWord(packet, offset);
        this.packedSize = 2;
        if (sz == 0xFFFF) {
            sz = (int) Toolbox.unpackDWord(packet, offset + this.packedSize);
            this.packedSize += 4;
        }
        if (sz > this.packedSize) {
            this.convertID = Toolbox.unpackDWord(packet, offset + this.packedSize);
            this.packedSize += 4;
            if (this.convertID == 0xFFFFFFFFL) {
                this.convertID = -1;
            }

            this.baseID = Toolbox.unpackDWord(packet, offset + this.packedSize);
            this.packedSize += 4;
            if (this.baseID == 0xFFFFFFFFL) {
                this.baseID = -1;
            }

            this.presetID = Toolbox.unpackDWord(packet, offset + this.packedSize);
            this.packedSize += 4;
            if (this.presetID == 0xFFFFFFFFL) {
                this.presetID = -1;
            }

            // Two-byte fields use 0xFFFF as their unset marker, so a decoded 65535 becomes -1
            // rather than a real type or code.
            this.nativeType = Toolbox.unpackWord(packet, offset + this.packedSize);
            this.packedSize += 2;
            if (this.nativeType == 0xFFFF) {
                this.nativeType = -1;
            }

            this.nativeCode = Toolbox.unpackWord(packet, offset + this.packedSize);
            this.packedSize += 2;
            if (this.nativeCode == 0xFFFF) {
                this.nativeCode = -1;
            }

            this.foreignCode = Toolbox.unpackWord(packet, offset + this.packedSize);
            this.packedSize += 2;
            if (this.foreignCode == 0xFFFF) {
                this.foreignCode = -1;
            }

            this.foreignQualifier = Toolbox.unpackString(packet, offset + this.packedSize);
            this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);

            this.comment = Toolbox.unpackString(packet, offset + this.packedSize);
            this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);

            this.message = Toolbox.unpackString(packet, offset + this.packedSize);
            this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);

            // Any nonzero word means blocked; createPacket writes 1 or 0.
            this.blocked = Toolbox.unpackWord(packet, offset + this.packedSize) > 0;
            this.packedSize += 2;

            this.color = Toolbox.unpackString(packet, offset + this.packedSize);
            this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);

            this.bgColor = Toolbox.unpackString(packet, offset + this.packedSize);
            this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);

            this.image = Toolbox.unpackString(packet, offset + this.packedSize);
            this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);

            this.nativeTypeName = Toolbox.unpackString(packet, offset + this.packedSize);
            this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);

            // Flags are read separately from blocked, so after decoding they reflect the packet
            // rather than being recomputed from blocked.
            this.flags = Toolbox.unpackWord(packet, offset + this.packedSize);
            this.packedSize += 2;
        }

        // The declared size is reported even if the fields read consumed a different number of
        // bytes.
        if (this.packedSize != sz) {
            this.packedSize = sz;
        }
    }

    @Override
    public int getNativeType() {
        return nativeType;
    }

    @Override
    public int getNativeCode() {
        return nativeCode;
    }

    @Override
    public int getForeignCode() {
        return foreignCode;
    }

    @Override
    public String getForeignQualifier() {
        return foreignQualifier;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public boolean isBlocked() {
        return blocked;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public long getConvertID() {
        return convertID;
    }

    @Override
    public long getPresetID() {
        return presetID;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public IEventConvert setConvertID(long convertID) {
        this.convertID = convertID;
        return this;
    }

    @Override
    public void actualize(IEventConvert c) {
    }

    @Override
    public void applyConvert() throws SQLException, TableNotFoundException {
    }

    @Override
    public IEventConvert setPresetID(long presetID) {
        this.presetID = presetID;
        return this;
    }

    @Override
    public IEventConvert setNativeType(int nativeType) throws SQLException, CodeNotFoundException {
        this.nativeType = nativeType;
        return this;
    }

    @Override
    public IEventConvert setNativeCode(int nativeCode) throws SQLException, CodeNotFoundException {
        this.nativeCode = nativeCode;
        return this;
    }

    @Override
    public IEventConvert setForeignCode(int foreignCode) {
        this.foreignCode = foreignCode;
        return this;
    }

    @Override
    public IEventConvert setForeignQualifier(String foreignQualifier) {
        this.foreignQualifier = foreignQualifier;
        return this;
    }

    @Override
    public IEventConvert setComment(String comment) {
        this.comment = comment;
        return this;
    }

    /**
     * Sets or clears FLAG_BLOCKED together with blocked. For example, flags 0x0004 becomes 0x0005
     * when blocked and returns to 0x0004 when unblocked.
     */
    @Override
    public IEventConvert setBlocked(boolean blocked) {
        this.blocked = blocked;
        if (blocked) {
            this.flags |= FLAG_BLOCKED;
        } else {
            this.flags &= ~FLAG_BLOCKED;
        }
        return this;
    }

    @Override
    public String toString() {
        return this.nativeCode + " " + this.message;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 47 * hash + this.nativeType;
        hash = 47 * hash + this.nativeCode;
        hash = 47 * hash + this.foreignCode;
        hash = 47 * hash + Objects.hashCode(this.foreignQualifier);
        hash = 47 * hash + Objects.hashCode(this.message);
        hash = 47 * hash + (this.blocked ? 1 : 0);
        hash = 47 * hash + Objects.hashCode(this.color);
        hash = 47 * hash + Objects.hashCode(this.bgColor);
        hash = 47 * hash + Objects.hashCode(this.image);
        return hash;
    }

    @Override
    public long getBaseID() {
        return this.baseID;
    }

    @Override
    public IEventConvert setBaseID(long baseID) {
        this.baseID = baseID;
        return this;
    }

    @Override
    public String getNativeTypeName() {
        return this.nativeTypeName;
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
        return this.bgColor;
    }

    @Override
    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    @Override
    public String getImage() {
        return this.image;
    }

    @Override
    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public EPPSBuffer pack(TimeZone tz) {

        EPPSBuffer packet = new EPPSBuffer().
                putDWord(this.presetID).
                putWord(this.nativeType).
                putWord(this.nativeCode).
                putWord(this.foreignCode).
                putString(this.foreignQualifier).
                putString(this.comment).
                putString(this.message).
                putByte(this.blocked ? 1 : 0).
                putString(this.color).
                putString(this.bgColor).
                putString(this.image).
                putString(this.nativeTypeName).
                putWord(this.flags);
        return packet.createMarked();
    }

    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        boolean complete = true;
        try {
            packet.mark();
            this.presetID = packet.getDWord();
            this.nativeType = packet.getWord();
            this.nativeCode = packet.getWord();
            this.foreignCode = packet.getWord();
            this.foreignQualifier = packet.getString();
            this.comment = packet.getString();
            this.message = packet.getString();
            this.blocked = packet.getByte() > 0;
            this.color = packet.getString();
            this.bgColor = packet.getString();
            this.image = packet.getString();
            this.nativeTypeName = packet.getString();
            this.flags = packet.getWord();
        } catch (OutOfBufferException ex) {
            return false;
        } finally {
            packet.release();
        }
        return complete;
    }

    @Override
    public byte[] createPacket() {
        return createPacket(null);
    }

    @Override
    public byte[] createPacket(TimeZone tz) {
        byte[] packet = Toolbox.packDWord(this.convertID);
        packet = Toolbox.append(packet, Toolbox.packDWord(this.baseID));
        packet = Toolbox.append(packet, Toolbox.packDWord(this.presetID));
        packet = Toolbox.append(packet, Toolbox.packWord(this.nativeType));
        packet = Toolbox.append(packet, Toolbox.packWord(this.nativeCode));
        packet = Toolbox.append(packet, Toolbox.packWord(this.foreignCode));
        packet = Toolbox.append(packet, Toolbox.packString(this.foreignQualifier));
        packet = Toolbox.append(packet, Toolbox.packString(this.comment));
        packet = Toolbox.append(packet, Toolbox.packString(this.message));
        packet = Toolbox.append(packet, Toolbox.packWord(this.blocked ? 1 : 0));
        packet = Toolbox.append(packet, Toolbox.packString(this.color));
        packet = Toolbox.append(packet, Toolbox.packString(this.bgColor));
        packet = Toolbox.append(packet, Toolbox.packString(this.image));
        packet = Toolbox.append(packet, Toolbox.packString(this.nativeTypeName));
        packet = Toolbox.append(packet, Toolbox.packWord(this.flags));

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
        return this.packedSize;
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new EventConvertPrototype(packet, offset);
    }

    /**
     * Raw flag word: bit FLAG_BLOCKED is set by setBlocked or taken as-is from a decoded packet.
     */
    public int getFlags() {
        return this.flags;
    }

}
