/*
 * Pairs a SensorType enum value with a display string and packs both into a length-prefixed
 * record. The enum is written as its ordinal and decoded by indexing SensorType.values(), so the
 * order of the enum's constants is part of the byte format. No time zone affects either field.
 */
package smpo.common.prototypes;

import java.util.TimeZone;

import smpo.common.enums.SensorType;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.Toolbox;

//******************************************************************************************************************
public class SensorTypePrototype implements IPackable {
    // Наименование сенсора на английском языке
    protected SensorType nameEng = SensorType.TYPE_NOT_DEF;
    // Наименование сенсора на русском языке
    protected String nameRus = "";

    // Упакованный размер
    protected transient int packedSize = 0;

    //------------------------------------------------------------------------------------------------
    public SensorTypePrototype() {
    }

    //------------------------------------------------------------------------------------------------
    public SensorTypePrototype(byte[] packet, int offset) {
        // The time zone argument is not used by the decoder.
        this(packet, offset, null);
    }

    //------------------------------------------------------------------------------------------------
    public SensorTypePrototype(byte[] packet, int offset, TimeZone tz) {
        // The header is a word holding the full length including itself, or 0xFFFF followed by a
        // dword length.
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        if (sz == 0xFFFF) {
            sz = (int)Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        if (sz > packedSize) {
            // The type is looked up by position: an ordinal past the enum's last constant throws
            // ArrayIndexOutOfBoundsException, and reordering the constants changes which type a
            // stored record decodes to.
            nameEng = SensorType.values()[Toolbox.unpackWord(packet, offset + packedSize)];
            packedSize += 2;
            nameRus = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
        }
        // Произошла коррекция длины поля
        if (packedSize != sz) packedSize = sz;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public byte[] createPacket() {
        byte[] packet = new byte[]{};
        // The body is the ordinal word followed by the string; with a 10-byte packed string, the
        // body is 12 bytes and the header word is 14.
        packet = Toolbox.append(packet, Toolbox.packWord(nameEng.ordinal()));
        packet = Toolbox.append(packet, Toolbox.packString(nameRus));
        // Once body plus two would reach 0xFFFF, the escape word and then a dword of body plus six
        // are written instead.
        if (packet.length + 2 >= 0xFFFF)
            return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
        else
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public int getPackedSize() {
        // Set only by the byte-array constructor; on any other instance it is 0.
        return packedSize;
    }

    //------------------------------------------------------------------------------------------------
    public SensorType getNameEng() {
        return nameEng;
    }

    //------------------------------------------------------------------------------------------------
    public void setNameEng(SensorType nameEng) {
        this.nameEng = nameEng;
    }

    //------------------------------------------------------------------------------------------------
    public String getNameRus() {
        return nameRus;
    }

    //------------------------------------------------------------------------------------------------
    public void setNameRus(String nameRus) {
        this.nameRus = nameRus;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public byte[] createPacket(TimeZone tz) {
        // No field depends on time, so the zone is ignored.
        return createPacket();
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new SensorTypePrototype(packet, offset);
    }
}
//******************************************************************************************************************
