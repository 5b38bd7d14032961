/*
 * Holds one sensor's settings and state and moves them between three forms: a self-sized binary
 * record built by createPacket and read back by the byte-array constructors, an EPPSBuffer record
 * written by pack and read by apply, and field-by-field copies made by actualize and clone.
 * Section and extender IDs are resolved through GuardFactoryAbstract from deviceID plus an index,
 * so deviceID must be set before those setters or lookups run. One status word carries bit flags
 * for radio, actualized, blocked, test and tested. The state and type enums drive the alarm, fault
 * and armed checks, the condition descriptor, event codes and change summaries.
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

import smpo.common.enums.Event;
import smpo.common.enums.ExtenderType;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ExtenderNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.ISensor;
import smpo.common.primitives.Descriptor;
import smpo.common.primitives.KtsCheckBox;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

public class SensorPrototype implements IPackable, ISensor, Comparable, IEPPSObject, Cloneable
{
    /**
     * Bit flags inside status; they travel in both packet formats because the whole status word is
     * written and read back.
     */
    private static final int STATUS_RADIO = 1 << 6;
    private static final int STATUS_ACTUALIZED = 1 << 12;//объект найден и клонирован
    private static final int STATUS_BLOCKED = 1 << 13;//объект заблокирован
    private static final int STATUS_TEST = 1 << 14;//объект в тесте
    private static final int STATUS_TESTED = 1 << 15;//объект проверен

    /**
     * IDs and indexes use -1 for "not set"; both readers turn an all-ones word or dword into -1.
     */
    protected long sensorID = -1L;
    protected long deviceID = -1L;
    protected long sectionID = -1L;
    protected long extenderID = -1L;
    protected int index = -1;
    protected int sectionIndex = 1;
    protected int extenderIndex = -1;
    protected SensorType type = SensorType.TYPE_NOT_DEF;
    protected SensorState state = SensorState.UNUSED;
    protected long delay = 0L;
    protected long dayDelay = 0L;
    protected long nightDelay = 0L;
    protected long blockedTime = 0L;
    protected String description = "";
    protected Timestamp beginTime = AtomTime.currentTime();
    /**
     * Boxed, yet createPacket and pack call longValue on it, so it must stay non-null for packing.
     */
    protected Long pin = -1L;
    //ПЛАНЫ ПОМЕЩЕНИЙ
    protected int x = 0;
    protected int y = 0;
    protected int planIndex = 0;
    //ИНФОРМАЦИЯ О СТАТУСЕ СЕНСОРА (РАСШИРИТЕЛЬ. ТЕСТИРОВАНИЕ. АКТУАЛИЗАЦИЯ)
    protected int status = 0;
    /**
     * Transient: Java serialization skips these; packedSize is set only by the byte-array
     * constructor, so it stays 0 on other instances.
     */
    protected transient int packedSize = 0;
    protected transient Timestamp testedTime = AtomTime.currentTime();//время тестирования зоны
    /**
     * Device ident that apply could not resolve, kept for a later retry by the three-argument
     * apply; empty means nothing is pending.
     */
    protected transient String deviceIdent = "";

    public SensorPrototype() {
    }

    /**
     * Passes a null time zone, so beginTime is taken as stored, with no local-to-UTC shift.
     */
    public SensorPrototype(byte[] packet, int offset) {
        this(packet, offset, null);
    }


    /**
     * Reads the record that createPacket writes: a size word (or the 65535 escape followed by a
     * dword size) that counts the header too, then fixed fields, then optional groups, each read
     * only while bytes remain within sz. Shorter records from writers that stop early leave the
     * later fields at their defaults. Each all-ones value (65535 for words, 4294967295 for dwords)
     * becomes -1.
     */
    public SensorPrototype(byte[] packet, int offset, TimeZone tz) {
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        // Size too big for a word: the word is 65535 and the real size follows as a dword, so the
        // header is 6 bytes instead of 2.
        if (sz == 65535) {
            sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        // A record of header size only, e.g. sz = 2, carries no fields and leaves every default in
        // place.
        if (sz > packedSize) {
            sensorID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (sensorID == 4294967295L) sensorID = -1L;
            deviceID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (deviceID == 4294967295L) deviceID = -1L;
            sectionID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (sectionID == 4294967295L) sectionID = -1L;
            index = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            if (index == 65535L) index = -1;
            // Type and state travel as enum ordinals, so reordering SensorType or SensorState
            // constants changes how stored packets decode.
            type = sensorTypeOf(Toolbox.unpackWord(packet, offset + packedSize));
            packedSize += 2;
            state = sensorStateOf(Toolbox.unpackWord(packet, offset + packedSize));
            packedSize += 2;
            delay = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            description = Toolbox.unpackString(packet, offset + packedSize);
            // The string's packed length is measured from the packet itself, so every later offset
            // depends on it.
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            // Stored as whole seconds; multiplying by 1000 gives milliseconds, and any sub-second
            // part dropped when packing is not recovered.
            beginTime = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
            if (tz != null)
                beginTime = AtomTime.toUTC(tz, beginTime);

            packedSize += 4;
            // Optional groups follow in the same order createPacket writes them; a group is read
            // whole or not at all.
            if (sz > packedSize) {
                dayDelay = Toolbox.unpackDWord(packet, offset + packedSize);
                packedSize += 4;
                if (dayDelay == 4294967295L) {
                    dayDelay = -1L;
                }
                nightDelay = Toolbox.unpackDWord(packet, offset + packedSize);
                packedSize += 4;
                if (nightDelay == 4294967295L) {
                    nightDelay = -1L;
                }
            }
            if (sz > packedSize) {
                sectionIndex = Toolbox.unpackWord(packet, offset + packedSize);
                packedSize += 2;
                if (sectionIndex == 65535L) {
                    sectionIndex = -1;
                }
            }
            if (sz > packedSize) {
                x = Toolbox.unpackWord(packet, offset + packedSize);
                packedSize += 2;
                if (x == 65535L) {
                    x = -1;
                }
                y = Toolbox.unpackWord(packet, offset + packedSize);
                packedSize += 2;
                if (y == 65535L) {
                    y = -1;
                }
            }
            if (sz > packedSize) {
                planIndex = Toolbox.unpackWord(packet, offset + packedSize);
                packedSize += 2;
                if (planIndex == 65535L) {
                    planIndex = -1;
                }
            }
            if (sz > packedSize) {
                extenderIndex = Toolbox.unpackWord(packet, offset + packedSize);
                packedSize += 2;
                if (extenderIndex == 65535L) {
                    extenderIndex = -1;
                }
                extenderID = Toolbox.unpackDWord(packet, offset + packedSize);
                packedSize += 4;
                if (extenderID == 4294967295L) {
                    extenderID = -1L;
                }
            }
            if (sz > packedSize) {
                status = Toolbox.unpackWord(packet, offset + packedSize);
                packedSize += 2;
                if (status == 65535L) {
                    status = -1;
                }
            }
            if (sz > packedSize) {
                blockedTime = Toolbox.unpackDWord(packet, offset + packedSize);
                packedSize += 4;
                if (blockedTime == 4294967295L) {
                    blockedTime = -1L;
                }
            }
            if (sz > packedSize) {
                pin = Long.valueOf(Toolbox.unpackDWord(packet, offset + packedSize));
                packedSize += 4;
                if (pin.longValue() == 4294967295L) {
                    pin = Long.valueOf(-1L);
                }
            }
        }
        // Forces the cursor to the declared size so a caller stepping by getPackedSize lands on
        // the next record even when this record holds trailing bytes this reader does not know.
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    /**
     * Out-of-range ordinals, such as 99 when fewer constants exist, map to UNKNOWN instead of
     * throwing.
     */
    private static SensorType sensorTypeOf(int ordinal) {
        SensorType[] values = SensorType.values();
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : SensorType.UNKNOWN;
    }

    /**
     * Out-of-range ordinals map to UNUSED.
     */
    private static SensorState sensorStateOf(int ordinal) {
        SensorState[] values = SensorState.values();
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : SensorState.UNUSED;
    }

    public byte[] createPacket() {
        return createPacket(null);
    }


    /**
     * Writes every field in the order the byte-array constructor reads them, then prefixes the
     * total size. The body has 58 fixed bytes plus the packed description; if that string packs to
     * 10 bytes the body is 68 and the header word holds 70. Bodies of 65533 bytes or more get the
     * 65535 escape and a dword of body length plus 6.
     */
    public byte[] createPacket(TimeZone tz) {
        byte[] packet = Toolbox.packDWord(sensorID);
        packet = Toolbox.append(packet, Toolbox.packDWord(deviceID));
        packet = Toolbox.append(packet, Toolbox.packDWord(sectionID));
        packet = Toolbox.append(packet, Toolbox.packWord(index));
        packet = Toolbox.append(packet, Toolbox.packWord(type.ordinal()));
        packet = Toolbox.append(packet, Toolbox.packWord(state.ordinal()));
        packet = Toolbox.append(packet, Toolbox.packDWord(delay));
        packet = Toolbox.append(packet, Toolbox.packString(description));
        // A null beginTime is written as 0; with a time zone the UTC value is shifted to local
        // first, mirroring the constructor's toUTC.
        packet = Toolbox.append(packet, Toolbox.packDWord(beginTime == null ? 0L : (tz != null ? AtomTime.toLocal(tz, beginTime) : beginTime).getTime() / 1000L));
        packet = Toolbox.append(packet, Toolbox.packDWord(dayDelay));
        packet = Toolbox.append(packet, Toolbox.packDWord(nightDelay));
        packet = Toolbox.append(packet, Toolbox.packWord(sectionIndex));
        packet = Toolbox.append(packet, Toolbox.packWord(x));
        packet = Toolbox.append(packet, Toolbox.packWord(y));
        packet = Toolbox.append(packet, Toolbox.packWord(planIndex));
        packet = Toolbox.append(packet, Toolbox.packWord(extenderIndex));
        packet = Toolbox.append(packet, Toolbox.packDWord(extenderID));
        packet = Toolbox.append(packet, Toolbox.packWord(status));
        packet = Toolbox.append(packet, Toolbox.packDWord(blockedTime));
        packet = Toolbox.append(packet, Toolbox.packDWord(pin.longValue()));
        if (packet.length + 2 >= 65535)
            return Toolbox.append(Toolbox.append(Toolbox.packWord(65535), Toolbox.packDWord(packet.length + 6)), packet);
        else
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
    }

    public int getPackedSize() {
        return this.packedSize;
    }

    /**
     * ATTENTION and ALERT always count as alarm; BREAK counts unless the type is control or
     * patrol, in which case it falls through to default and returns false.
     */
    public boolean isStatusAlarm() {
        switch (state) {
            case ATTENTION:
            case ALERT:
                return true;
            case BREAK:
                if (type != SensorType.TYPE_CONTROL && type != SensorType.TYPE_PATRUL)
                    return true;
            default:
                return false;
        }
    }

    public boolean isStatusArmed() {
        switch (state) {
            case NORMA:
                return true;
            default:
                return false;
        }
    }

    public boolean isStatusFault() {
        switch (state) {
            case FAULT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks in priority order alarm, fault, armed, so a sensor in ALERT never reaches the fault
     * or armed branch; each branch asks the factory for a different condition number.
     */
    public Descriptor getCondition() {
        if (isStatusAlarm())
            return GuardFactoryAbstract.getInstance().getObjectCondition(2L);
        else if (isStatusFault())
            return GuardFactoryAbstract.getInstance().getObjectCondition(6L);
        else if (isStatusArmed())
            return GuardFactoryAbstract.getInstance().getObjectCondition(4L);
        else
            return GuardFactoryAbstract.getInstance().getObjectCondition(5L);
    }

    public long getId() {
        return this.sensorID;
    }

    public ISensor setId(long compID) {
        this.sensorID = compID;
        return this;
    }

    public long getDeviceID() {
        return this.deviceID;
    }

    public ISensor setDeviceID(long compID) {
        this.deviceID = compID;
        return this;
    }


    public long getSectionID() {
        return this.sectionID;
    }

    public ISensor setSectionID(long sectID) {
        this.sectionID = sectID;
        return this;
    }


    public int getSectionIndex() {
        return this.sectionIndex;
    }

    /**
     * Also resolves sectionID through the device found by deviceID; if the device or section is
     * missing, sectionID becomes -1 while sectionIndex keeps the new value.
     */
    public ISensor setSectionIndex(int sectID) {
        this.sectionIndex = sectID;
        try {
            IDevice dev = GuardFactoryAbstract.getInstance().getDevice(this.deviceID);
            this.sectionID = dev.getSectionByIndex(sectID).getId();
        } catch (DeviceNotFoundException | SectionNotFoundException ex) {
            this.sectionID = -1L;
        }
        return this;
    }


    public int getIndex() {
        return this.index;
    }

    public ISensor setIndex(int ind) {
        this.index = ind;
        return this;
    }


    public SensorType getType() {
        return this.type;
    }

    public ISensor setType(SensorType t) {
        this.type = t;
        return this;
    }


    public SensorState getState() {
        return this.state;
    }

    public ISensor setState(SensorState s) {
        this.state = s;
        return this;
    }


    public long getDelay() {
        return this.delay;
    }

    public ISensor setDelay(long d) {
        this.delay = d;
        return this;
    }

    public String getDescription() {
        return this.description;
    }

    public ISensor setDescription(String desc) {
        this.description = desc;
        return this;
    }


    public Timestamp getBeginTime() {
        return this.beginTime;
    }

    public ISensor setBeginTime(Timestamp beginTime) {
        this.beginTime = beginTime;
        return this;
    }


    /**
     * Orders by index only; e.g. index 3 against 7 gives -4. A null or non-ISensor argument gives
     * 100, so this sensor sorts after it.
     */
    public int compareTo(Object o) {
        if ((o != null) && ((o instanceof ISensor))) {
            return this.index - ((ISensor) o).getIndex();
        }
        return 100;
    }

    public boolean isFireSensor() {
        switch (this.type) {
            case TYPE_FIRE_T1:
            case TYPE_FIRE_T1_CR:
            case TYPE_FIRE_T2:
            case TYPE_FIRE_T2_CR:
            case TYPE_FIRE_T3:
                return true;
            default:
                return false;
        }
    }


    public boolean isKtsSensor() {
        return this.type == SensorType.TYPE_KTS;
    }


    public boolean isControlSensor() {
        return this.type == SensorType.TYPE_CONTROL;
    }


    public boolean isGasSensor() {
        return (this.type == SensorType.TYPE_GAS) || (this.type == SensorType.TYPE_GAS_RESTORABLE);
    }


    public boolean isWaterSensor() {
        return (this.type == SensorType.TYPE_WATER) || (this.type == SensorType.TYPE_WATER_RESTORABLE);
    }


    public boolean isTechSensor() {
        return (this.type == SensorType.TYPE_TECH) || (this.type == SensorType.TYPE_TECH_RESTORABLE);
    }


    /**
     * True for any of the KTS, control, fire, gas, water or tech groups checked above.
     */
    public boolean isSpecialTypeSensor() {
        return (isKtsSensor()) || (isControlSensor()) || (isFireSensor()) || (isGasSensor()) ||
                (isWaterSensor()) || (isTechSensor());
    }


    public long getDayDelay() {
        return this.dayDelay;
    }


    public ISensor setDayDelay(long d) {
        this.dayDelay = d;
        return this;
    }


    public long getNightDelay() {
        return this.nightDelay;
    }


    public ISensor setNightDelay(long d) {
        this.nightDelay = d;
        return this;
    }


    public int getX() {
        return this.x;
    }


    public void setX(int x) {
        this.x = x;
    }


    public int getY() {
        return this.y;
    }


    public void setY(int y) {
        this.y = y;
    }


    public int getPlanIndex() {
        return this.planIndex;
    }


    public void setPlanIndex(int planIndex) {
        this.planIndex = planIndex;
    }


    public long getExtenderID() {
        return this.extenderID;
    }


    public ISensor setExtenderID(long compID) {
        this.extenderID = compID;
        return this;
    }


    public int getExtenderIndex() {
        return this.extenderIndex;
    }


    /**
     * On success stores the extender's ID and sets the radio flag only when type is URadio; on a
     * missing device or extender, extenderID becomes -1 and the radio flag keeps its old value.
     */
    public ISensor setExtenderIndex(ExtenderType type, int extenderIndex) {
        this.extenderIndex = extenderIndex;
        try {
            IDevice dev = GuardFactoryAbstract.getInstance().getDevice(this.deviceID);
            this.extenderID = dev.getExtenderByIndex(type, extenderIndex).getId();
            setRadioSensor(type == ExtenderType.URadio);
        } catch (DeviceNotFoundException | ExtenderNotFoundException ex) {
            this.extenderID = -1L;
        }
        return this;
    }


    /**
     * ATTENTION maps to the fire warning for every sensor type, while ALERT picks fire or general
     * alarm by isFireSensor. States without a case fall to the unknown-message code.
     */
    public int getEventCode() {
        switch (this.state) {
            case ATTENTION:
                return Event.FIRE_WARNING.getCode();
            case ALERT:
                if (isFireSensor()) {
                    return Event.FIRE.getCode();
                }
                return Event.ALARM.getCode();
            case BREAK:
                return Event.ZONE_HACK.getCode();
            case FAULT:
                return Event.FAILURE.getCode();
            case NORMA:
                return Event.AREA_ARMED.getCode();
            case UNLOCK:
                return Event.AREA_DISARMED.getCode();
        }
        return Event.UNKNOWN_MESSAGE.getCode();
    }


    /**
     * Sensors with an undefined or unknown type are treated as excluded; three type constants are
     * checked.
     */
    public boolean isExcluded() {
        return (this.type == SensorType.TYPE_NOT_DEF) || (this.type == SensorType.TYPE_UNKNOWN) || (this.type == SensorType.UNKNOWN);
    }


    public boolean isActualized() {
        return (this.status & STATUS_ACTUALIZED) != 0;
    }


    public void setActualized(boolean on) {
        if (on)
            this.status |= STATUS_ACTUALIZED;
        else
            this.status &= ~STATUS_ACTUALIZED;
    }


    public boolean isBlocked() {
        return (this.status & STATUS_BLOCKED) != 0;
    }


    public ISensor setBlocked(boolean on) {
        if (on)
            this.status |= STATUS_BLOCKED;
        else
            this.status &= ~STATUS_BLOCKED;
        return this;
    }

    /**
     * Reads only the explicit test bit; the tested bit and testedTime are kept separately.
     */
    public boolean isTest() {
        //Явно задано, что сенсор в тесте.
        if ((this.status & STATUS_TEST) != 0) {
            return true;
        }
        return false;
    }


    public void setTest(boolean on) {
        if (on) {
            this.status |= STATUS_TEST;
        } else
            this.status &= ~STATUS_TEST;
    }

    public boolean isTested() {
        //Проверка была
        if ((this.status & STATUS_TESTED) != 0) {
            return true;
        }
        return false;
    }

    public void setTested(boolean on) {
        if (on) {
            this.status |= STATUS_TESTED;
        } else
            this.status &= ~STATUS_TESTED;
    }


    public Timestamp getTestedTime() {
        return this.testedTime;
    }

    public void setTestedTime(Timestamp time) {
        testedTime = time;
    }


    public boolean isRadioSensor() {
        return (this.status & STATUS_RADIO) != 0;
    }


    public void setRadioSensor(boolean on) {
        if (on) {
            this.status |= STATUS_RADIO;
        } else
            this.status &= ~STATUS_RADIO;
    }


    public Long getPin() {
        return this.pin;
    }


    public ISensor setPin(Long pin) {
        this.pin = pin;
        return this;
    }


    /**
     * Factory hook that builds a new instance from bytes with no time-zone shift; this instance is
     * not changed.
     */
    public Object createInstance(byte[] packet, int offset) {
        return new SensorPrototype(packet, offset);
    }


    /**
     * Writes the device ident in place of IDs, so the receiver can find its own device; sensorID,
     * sectionID, extenderID and beginTime are not sent. The field order differs from createPacket
     * (delays before description, planIndex before x and y) and must match apply's read order
     * exactly.
     */
    public EPPSBuffer pack(TimeZone tz) {
        String numDevice;
        try {
            // A missing device is sent as an empty ident, which apply on the other side will fail
            // to resolve.
            numDevice = ((IEPPSObject) GuardFactoryAbstract.getInstance().getDevice(this.deviceID)).ident();
        } catch (DeviceNotFoundException ex) {
            numDevice = "";
        }
        EPPSBuffer packet = new EPPSBuffer().putString(numDevice).putWord(this.sectionIndex).putWord(this.index).putWord(this.type.ordinal()).putWord(this.state.ordinal()).putDWord(this.delay).putDWord(this.dayDelay).putDWord(this.nightDelay).
                putString(this.description).putWord(this.planIndex).putWord(this.x).putWord(this.y).putWord(this.extenderIndex).putWord(this.status).putDWord(this.blockedTime).putDWord(this.pin);

        return packet.createMarked();
    }


    /**
     * Reads the pack layout after marking the buffer, and releases the mark in finally whatever
     * happens. If the device ident cannot be found, deviceID becomes -1, the ident is kept in
     * deviceIdent and the result is false, but the other fields are still read. A short buffer
     * stops reading early; fields read so far stay set and the result reflects only the device
     * lookup.
     */
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        boolean complete = true;
        try {
            packet.mark();
            String ident = packet.getString();
            try {
                this.deviceID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE, ident, originID)).getId();
            } catch (Exception ex) {
                Log.log("objectFactory", "sensor. device: " + ident).error(ex, ex);
                this.deviceID = -1L;
                this.deviceIdent = ident;
                complete = false;
            }

            // These reads must stay in the same order as the put calls in pack.
            this.sectionIndex = packet.getWord();
            this.index = packet.getWord();
            this.type = sensorTypeOf(packet.getWord());
            this.state = sensorStateOf(packet.getWord());
            this.delay = packet.getDWord();
            this.dayDelay = packet.getDWord();
            this.nightDelay = packet.getDWord();
            this.description = packet.getString();
            this.planIndex = packet.getWord();
            this.x = packet.getWord();
            this.y = packet.getWord();
            this.extenderIndex = packet.getWord();
            this.status = packet.getWord();
            this.blockedTime = packet.getDWord();
            this.pin = Long.valueOf(packet.getDWord());

            // Section and extender IDs are rebuilt from the indexes just read; a failed lookup
            // leaves the previous ID untouched.
            try {
                this.sectionID = GuardFactoryAbstract.getInstance().getDevice(this.deviceID).getSectionByIndex(this.sectionIndex).getId();
            } catch (SectionNotFoundException | DeviceNotFoundException e) {
            }

            try {
                // The radio bit from the status word just read picks URadio; otherwise null is
                // passed as the extender type.
                this.extenderID = GuardFactoryAbstract.getInstance().getDevice(this.deviceID).getExtenderByIndex(isRadioSensor() ? ExtenderType.URadio : null, this.extenderIndex).getId();
            } catch (ExtenderNotFoundException | DeviceNotFoundException e) {
            }

        } catch (OutOfBufferException e) {
            return complete;
        } finally {
            packet.release();
        }

        return complete;
    }


    /**
     * Retries the device lookup deferred by the buffer apply; with no pending ident it returns
     * true at once. On success the pending ident is cleared so later calls skip the search.
     */
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        boolean complete = true;
        if (!this.deviceIdent.isEmpty()) {
            try {
                this.deviceID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE, this.deviceIdent, originID)).getId();
                this.deviceIdent = "";
            } catch (Exception ex) {
                Log.log("objectFactory", "sensor. apply device: " + this.deviceIdent).error(ex, ex);
                this.deviceID = -1L;
                complete = false;
            }
        }
        return complete;
    }


    public EPPSObjectType type() {
        return EPPSObjectType.UNDEFINED;
    }


    /**
     * Builds "deviceNumber:index", e.g. "12:5"; if the device is missing, only ":5" is returned
     * and the stack trace goes to standard error.
     */
    public String ident() {
        String str = "";
        try {
            IDevice dev = GuardFactoryAbstract.getInstance().getDevice(this.deviceID);
            str = str + dev.getNumber();
        } catch (DeviceNotFoundException ex) {
            ex.printStackTrace(System.err);
        }
        return str + ":" + this.index;
    }


    /**
     * Reads the watcher through the current device each time, so setWatcherId has no stored value
     * to change.
     */
    public long getWatcherId() {
        try {
            return GuardFactoryAbstract.getInstance().getDevice(this.deviceID).getWatcherId();
        } catch (DeviceNotFoundException ex) {
        }
        return -1L;
    }


    public ISensor setWatcherId(long id) {
        return this;
    }


    public long getBlockedTime() {
        return this.blockedTime;
    }


    public ISensor setBlockedTime(long time) {
        this.blockedTime = time;
        return this;
    }


    /**
     * Copies another sensor's fields into this one while keeping this sensorID, blockedTime and
     * testedTime. The argument must be a SensorPrototype, because status and deviceIdent are read
     * from its fields directly.
     */
    public ISensor actualize(ISensor s) {
        this.deviceID = s.getDeviceID();
        this.sectionID = s.getSectionID();
        this.index = s.getIndex();
        this.sectionIndex = s.getSectionIndex();
        this.extenderIndex = s.getExtenderIndex();
        this.extenderID = s.getExtenderID();
        this.type = s.getType();
        this.state = s.getState();
        this.delay = s.getDelay();
        this.description = s.getDescription();
        this.beginTime = s.getBeginTime();
        this.dayDelay = s.getDayDelay();
        this.nightDelay = s.getNightDelay();
        this.x = s.getX();
        this.y = s.getY();
        this.planIndex = s.getPlanIndex();
        this.status = ((SensorPrototype) s).status;
        this.deviceIdent = ((SensorPrototype) s).deviceIdent;
        this.pin = s.getPin();
        return this;
    }


    /**
     * Formats device/extender/section/index, e.g. device "12", radio extender 3, section 1, index
     * 5 gives "12.Р3/1:5"; a wired extender uses "П". A failed device lookup falls back to the raw
     * deviceID, or "0" when it is not positive, and section or index values of 0 or less print as
     * 0.
     */
    public String toString() {
        String did = "";
        try {
            IDevice dev = GuardFactoryAbstract.getInstance().getDevice(this.deviceID);
            did = dev.getNumber();
        } catch (Exception ex) {
            did = this.deviceID <= 0L ? "0" : this.deviceID + "";
        }
        return did +
                (this.extenderIndex > 0 ? "." +
                        (isRadioSensor() ? "Р" : "П") + this.extenderIndex : "") + "/" + (
                this.sectionIndex > 0 ? this.sectionIndex : 0) + ":" + (this.index > 0 ? this.index : 0);
    }

    // Returns summary of changes in case of returned list is not empty.
    public List<String> whatWasFckingChanged(ISensor sensor) {
        // Compares only section index, extender index, type, blocked flag, description and the
        // three delays; other fields never show up as changes.
        List<String> changes = new ArrayList<>();
        if (getSectionIndex() != sensor.getSectionIndex()) {
            changes.add("Номер раздела");
        }
        if (getExtenderIndex() != sensor.getExtenderIndex()) {
            changes.add("Номер расширителя");
        }
        if (!getType().equals(sensor.getType())) {
            changes.add("Тип");
        }
        if (isBlocked() != sensor.isBlocked()) {
            changes.add("Блокировка");
        }
        if (!getDescription().equals(sensor.getDescription())) {
            changes.add("Описание");
        }
        if (getDelay() != sensor.getDelay()) {
            changes.add("Задержка");
        }
        if (getDayDelay() != sensor.getDayDelay()) {
            changes.add("Задержка (День)");
        }
        if (getNightDelay() != sensor.getNightDelay()) {
            changes.add("Задержка (Ночь)");
        }
        return changes;
    }
    /**
     * Different list sizes give one entry and skip the per-sensor comparison. Otherwise each
     * identified sensor in the first list is matched by ID in the second; a match adds its field
     * differences, and no match adds a line naming the zone. Sensors found only in the second list
     * are not reported when sizes are equal.
     */
    public static List<String> whatWasFckingChanged(List<ISensor> sensors1, List<ISensor> sensors2) {
        List<String> changes = new ArrayList<>();
        if (sensors1.size() != sensors2.size()) {
            changes.add("Количество зон охраны");
        } else {
            for (ISensor sensor1 : sensors1) {
                if (sensor1.getId() == -1L) {
                    // no need to track changes on unidentified sensor
                    continue;
                }
                boolean isFound = false;
                for (ISensor sensor2 : sensors2) {
                    if (sensor1.getId() != sensor2.getId()) continue;
                    isFound = true;
                    // The cast requires elements of the first list to be SensorPrototype
                    // instances.
                    List<String> diff = ((SensorPrototype) sensor1).whatWasFckingChanged(sensor2);
                    if (!diff.isEmpty()) {
                        changes.add("Параметры зоны " + sensor1.getIndex() + ": " + diff.toString());
                    }
                    break;
                }
                if (!isFound) {
                    changes.add("Зона " + sensor1.getIndex());
                }
            }
        }
        return changes;
    }

    /**
     * Builds the copy through setters in an order that matters: setDeviceID runs before
     * setSectionIndex so its lookup uses the right device, and setSectionID then restores the
     * copied sectionID whatever that lookup found. The copy gets a fresh testedTime and an empty
     * deviceIdent.
     */
    public ISensor clone() {
        SensorPrototype copy = (SensorPrototype) new SensorPrototype().
                setId(this.sensorID).
                setDeviceID(this.deviceID).
                setIndex(this.index).
                setSectionIndex(this.sectionIndex).
                setSectionID(this.sectionID).
                setExtenderID(this.extenderID).
                setType(this.type).
                setDelay(this.delay).
                setDescription(this.description).
                setBeginTime(this.beginTime).
                setDayDelay(this.dayDelay).
                setNightDelay(this.nightDelay).
                setExtenderID(this.extenderID).
                setState(this.state).
                setPin(this.pin);
        // Set directly rather than through setExtenderIndex, which would do a device lookup and
        // could change extenderID and the radio flag.
        copy.extenderIndex = this.extenderIndex;
        copy.status = this.status;
        copy.x = this.x;
        copy.y = this.y;
        copy.planIndex = this.planIndex;
        copy.blockedTime = this.blockedTime;
        return copy;
    }


    @Override
    public boolean isReadyToCheck() {
        // Ready only when the state is neither alarm nor fault, as judged by isStatusAlarm and
        // isStatusFault.
        return !isStatusAlarm() && !isStatusFault();
    }

    @Override
    public KtsCheckBox prepareToCheck() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void restoreAfterCheck(KtsCheckBox box) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateCheckHistory(int result) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
