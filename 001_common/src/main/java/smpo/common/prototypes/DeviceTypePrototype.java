/*
 * Holds the description of a device type, made up of three names and four counts, and converts it
 * to and from a length-prefixed byte record. The byte constructor walks the record field by field,
 * advancing packedSize as it reads. createPacket writes the same fields in the same order behind a
 * size header, so the two must be changed together. createInstance lets a caller holding one
 * instance decode further records of this type.
 */
package smpo.common.prototypes;

import java.util.TimeZone;

import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.Toolbox;

public class DeviceTypePrototype implements IPackable {

    /**
     * Minus one means no id; the decoder also maps an all-ones four-byte value on the wire to it.
     */
    protected long id = -1;
    protected String nameEng = "";
    protected String nameRus = "";
    protected String nickNameRus = "";
    protected int slotCount = 0;
    protected int sectionCount = 0;
    protected int sensorCount = 0;
    protected int simCount = 0;

    /**
     * Bytes taken by the record this object was decoded from, header included; stays zero for
     * objects built with the no-argument constructor.
     */
    protected transient int packedSize = 0;

    public DeviceTypePrototype() {

    }

    public DeviceTypePrototype(byte[] packet, int offset) {
        this(packet, offset, null);
    }

    /**
     * The time zone is not used. Reads a two-byte size, where the value 0xFFFF is an escape
     * meaning a four-byte size follows, so the header is 2 or 6 bytes. The size counts the header
     * too, so a size equal to the header length means an empty body and every field keeps its
     * default.
     */
    public DeviceTypePrototype(byte[] packet, int offset, TimeZone tz) {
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

            this.nameEng = Toolbox.unpackString(packet, offset + this.packedSize);
            this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);

            this.nameRus = Toolbox.unpackString(packet, offset + this.packedSize);
            this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);

            this.nickNameRus = Toolbox.unpackString(packet, offset + this.packedSize);
            this.packedSize += Toolbox.packedStringSize(packet, offset + this.packedSize);

            // Each count takes two bytes on the wire.
            this.slotCount = Toolbox.unpackWord(packet, offset + this.packedSize);
            this.packedSize += 2;

            this.sectionCount = Toolbox.unpackWord(packet, offset + this.packedSize);
            this.packedSize += 2;

            this.sensorCount = Toolbox.unpackWord(packet, offset + this.packedSize);
            this.packedSize += 2;

            this.simCount = Toolbox.unpackWord(packet, offset + this.packedSize);
            this.packedSize += 2;
        }
        // The declared size wins over the bytes actually read, so getPackedSize reports where the
        // record ends even when it carries trailing fields this class does not read.
        if (this.packedSize != sz) {
            this.packedSize = sz;
        }
    }

    @Override
    public byte[] createPacket(TimeZone tz) {
        return createPacket();
    }

    @Override
    public byte[] createPacket() {
        byte[] packet = Toolbox.packDWord(this.id);
        packet = Toolbox.append(packet, Toolbox.packString(this.nameEng));
        packet = Toolbox.append(packet, Toolbox.packString(this.nameRus));
        packet = Toolbox.append(packet, Toolbox.packString(this.nickNameRus));
        packet = Toolbox.append(packet, Toolbox.packWord(this.slotCount));
        packet = Toolbox.append(packet, Toolbox.packWord(this.sectionCount));
        packet = Toolbox.append(packet, Toolbox.packWord(this.sensorCount));
        packet = Toolbox.append(packet, Toolbox.packWord(this.simCount));

        if (packet.length + 2 >= 0xFFFF) {
            return Toolbox.append(
                    Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
        } else {
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
        }
    }

    @Override
    public int getPackedSize() {
        return this.packedSize;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNameEng() {
        return this.nameEng;
    }

    public void setNameEng(String nameEng) {
        this.nameEng = nameEng;
    }

    public String getNameRus() {
        return this.nameRus;
    }

    public void setNameRus(String nameRus) {
        this.nameRus = nameRus;
    }

    public String getNickNameRus() {
        return this.nickNameRus;
    }

    public void setNickNameRus(String nickNameRus) {
        this.nickNameRus = nickNameRus;
    }

    public int getSlotCount() {
        return this.slotCount;
    }

    public void setSlotCount(int slotCount) {
        this.slotCount = slotCount;
    }

    public int getSectionCount() {
        return this.sectionCount;
    }

    public void setSectionCount(int groupCount) {
        this.sectionCount = groupCount;
    }

    public int getSensorCount() {
        return this.sensorCount;
    }

    public void setSensorCount(int sensorCount) {
        this.sensorCount = sensorCount;
    }

    public int getSimCount() {
        return this.simCount;
    }

    public void setSimCount(int simCount) {
        this.simCount = simCount;
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new DeviceTypePrototype(packet, offset);
    }
}
