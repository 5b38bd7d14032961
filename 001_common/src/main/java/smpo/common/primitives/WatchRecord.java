/*
 * Holds one schedule entry: a guard type that starts at a time of day, with an id and an order
 * number. It has two wire forms, a length-prefixed byte packet (createPacket and the byte-array
 * constructor) and an EPPSBuffer (pack and apply); both put a reserved zero dword after the start
 * time. When decoding, toStartTime and toGuardType keep the current value if the start seconds or
 * type ordinal are out of range. Records sort by start time.
 */
package smpo.common.primitives;

import static smpo.common.toolbox.Toolbox.append;
import static smpo.common.toolbox.Toolbox.packDWord;
import static smpo.common.toolbox.Toolbox.packWord;
import static smpo.common.toolbox.Toolbox.unpackDWord;
import static smpo.common.toolbox.Toolbox.unpackWord;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.GuardType;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IPackable;

public class WatchRecord implements IPackable, Comparable<WatchRecord>, Cloneable, IConfigurable, IEPPSObject {

    protected long id = -1;
    /**
     * Defaults to midnight.
     */
    protected LocalTime startTime = LocalTime.ofNanoOfDay(0);
    protected int order = 0;
    protected GuardType type = GuardType.None;
    protected transient int packedSize = 0;

    public WatchRecord() {
    }

    public WatchRecord(byte[] packet, int offset) {
        this(packet, offset, null);
    }

    /**
     * Header rules match WatchPrototype: a word size, or 65535 followed by a dword size. The
     * cursor ends at the declared size.
     */
    public WatchRecord(byte[] packet, int offset, TimeZone tz) {
        int sz = unpackWord(packet, offset);
        packedSize += 2;
        if (sz == 65535) {
            sz = (int) unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        if (sz > packedSize) {
            id = unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (id == 4294967295L) {
                id = -1;
            }
            startTime = toStartTime(unpackDWord(packet, offset + packedSize), startTime);
            packedSize += 4;
            // Skips the reserved dword, which createPacket always writes as 0.
            packedSize += 4;
            order = unpackWord(packet, offset + packedSize);
            packedSize += 2;
            type = toGuardType(unpackWord(packet, offset + packedSize), type);
            packedSize += 2;
        }
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    /**
     * startTime is in minutes of the day: 90 gives 01:30, and values outside 0 to 1439 make
     * ofSecondOfDay throw. The guard type is the first element of the WatchHelper.TYPES row at
     * index type.
     */
    public WatchRecord(int startTime, int type) {
        Object[] array = (Object[]) WatchHelper.TYPES[type];
        this.type = (GuardType) array[0];
        this.startTime = LocalTime.ofSecondOfDay(startTime * 60);
    }
    
    public WatchRecord(GuardType type, LocalTime startTime) {
        this.type = type;
        this.startTime = startTime;
    }

    @Override
    public byte[] createPacket(TimeZone tz) {
        return createPacket();
    }

    @Override
    public byte[] createPacket() {
        byte[] packet = packDWord(id);
        // Seconds of the day, from 0 to 86399.
        packet = append(packet, packDWord(startTime.toSecondOfDay()));
        packet = append(packet, packDWord(0));
        packet = append(packet, packWord(order));
        // The type is sent as its enum ordinal, so reordering GuardType changes what a packet
        // means.
        packet = append(packet, packWord(type.ordinal()));
        // The body is always 16 bytes here (4+4+4+2+2), so this branch is never taken and the
        // result is the word 18 followed by the body.
        if (packet.length + 2 >= 65535) {
            return append(append(packWord(65535), packDWord(packet.length + 6)), packet);
        }
        return append(packWord(packet.length + 2), packet);
    }

    @Override
    public int getPackedSize() {
        return packedSize;
    }

    @Override
    public int compareTo(WatchRecord o) {
        return startTime.compareTo(o.startTime);
    }

    @Override
    public String toString() {
        // For example, "Full (08:00-...)".
        return type + " (" + startTime.format(DateTimeFormatter.ofPattern("HH:mm")) + "-...)";
    }

    @Override
    public WatchRecord clone() {
        WatchRecord o = new WatchRecord();
        o.id = this.id;
        o.order = this.order;
        o.startTime = this.startTime;
        o.type = this.type;

        return o;
    }

    @Override
    public ConfigDescriptor getConfig() {
        try {
            return ConfigDescriptor.getConfig("График охраны", "wacthc_graph", getClass(), this, true);
        } catch (IllegalArgumentException | IOException | IllegalAccessException ex) {
            return null;
        }
    }

    @Override
    public void setConfig(ConfigDescriptor config) throws Exception {
        ConfigDescriptor.setConfig(config, getClass(), this);
    }
    
    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.UNDEFINED;
    }

    @Override
    public String ident() {
        return toString();
    }

    @Override
    public EPPSBuffer pack(TimeZone tz) {
        return new EPPSBuffer()
                .putDWord(startTime.toSecondOfDay())
                .putDWord(0)
                .putWord(order)
                .putWord(type.ordinal())
                .createMarked();
    }

    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {        
        try {
            packet.mark();
            startTime = toStartTime(packet.getDWord(), startTime);      
            packet.getDWord(); 
            order = packet.getWord();            
            type = toGuardType(packet.getWord(), type);
        } catch (OutOfBufferException ex) {
            // неполный пакет: остаются уже прочитанные значения
        } finally {
            packet.release();
        }            
        return true;
    }

    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        return true;
    }

    private static LocalTime toStartTime(long seconds, LocalTime current) {
        // 3600 gives 01:00. 86400 or a negative value keeps current.
        return ChronoField.SECOND_OF_DAY.range().isValidValue(seconds) ? LocalTime.ofSecondOfDay(seconds) : current;
    }

    private static GuardType toGuardType(int ordinal, GuardType current) {
        // An ordinal outside the enum keeps current instead of throwing.
        GuardType[] values = GuardType.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : current;
    }
    
    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new WatchRecord(packet, offset);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalTime startTime) {
        this.startTime = startTime;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public GuardType getType() {
        return type;
    }

    public void setType(GuardType type) {
        this.type = type;
    }
    
}
