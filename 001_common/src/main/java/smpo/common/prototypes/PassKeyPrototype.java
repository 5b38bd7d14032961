/*
 * Represents an access key tied to a reading device and a responsible person, with a PIN, a status
 * bitmask and a list of section indexes, and moves it between two wire formats. The byte-array
 * constructor and createPacket use ByteArray and refer to the device and responsible by numeric
 * id. pack and the two apply methods use EPPSBuffer and refer to them by ident strings, resolved
 * through the guard and object factories. When apply cannot resolve an ident it keeps the string
 * in a transient field, so the buffer-less apply can retry the lookup later. Equality and hashing
 * rest on deviceID and key only.
 */
package smpo.common.prototypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IPassKey;
import smpo.common.toolbox.ByteArray;
import smpo.common.toolbox.Log;

/**
 * Правило записи в пакет(pack): все методы pack* и метод pack() ЗАКАНЧИВАЮТСЯ 'пакованной' командой.
 */
public class PassKeyPrototype  implements IPassKey, IPackable, Serializable, IEPPSObject {

    /**
     * Bit 0 of status; setKts and isKts touch only this bit, so any other status bits survive.
     */
    private static final int STATUS_KTS = 1; // Флаг КТС
    protected long id = -1;
    protected long responsibleID = -1;
    protected long deviceID = -1; // Идентификатор устройства, позволяющего считывать ключ.
    protected long pin = -1; // Пин код ключа
    protected List<Integer> sections = new ArrayList<>(); // Уровень доступа.
    protected String key = ""; // Номер ключа, позволяющий идентифицировать ключ.
    protected int status = 0; // Статус ключа.

    /**
     * Set only by the byte-array constructor; it stays 0 for objects built any other way, clones
     * included.
     */
    protected transient int packedSize = 0;

    /**
     * Hold an ident that apply could not resolve; a non-empty value means a lookup is still
     * pending for the buffer-less apply to retry.
     */
    protected transient String deviceIdent = ""; // Идентификатор устройства
    protected transient String responsibleIdent = ""; // Идентификатор ответственного

    public PassKeyPrototype() {
    }

    public PassKeyPrototype(byte[] packet, int index) {
        this(packet, index, null);
    }

    public PassKeyPrototype(byte[] packet, int index, TimeZone tz)
    {
        super();
        ByteArray pattern = new ByteArray(packet, index);

        // A header value of -1 means the real size follows as a DWORD; either way sz is the value
        // checked against the read position below.
        int sz = pattern.unpackWord();
        if (sz == -1) { // размер пакета записан в следующем DWORD
            sz = (int)pattern.unpackDWord();
        }

        // Read order must match createPacket field for field: responsible, device, key, pin,
        // status, then a word count followed by that many word section indexes.
        this.responsibleID = pattern.unpackDWord();
        this.deviceID = pattern.unpackDWord();
        this.key = pattern.unpackString();
        this.pin = pattern.unpackDWord();
        this.status = pattern.unpackWord();

        sections.clear();
        int cnt = pattern.unpackWord();
        for (int i = 0; i < cnt; ++i) {
            int sectionIndex = pattern.unpackWord();
            sections.add(sectionIndex);
        }

        packedSize = pattern.getPos();
        // The header size wins over the bytes actually consumed, so getPackedSize reports the
        // declared length even when fewer or more bytes were read here.
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    @Override
    public byte[] createPacket()
    {
        ByteArray pattern = new ByteArray().
            packDWord(responsibleID).
            packDWord(deviceID).
            packString(key).
            packDWord(pin).
            packWord(status);

        // Sections go out as a word count and then one word each, in step with the constructor's
        // loop.
        pattern.packWord(sections.size());
        for (int sectionIndex : sections) {
            pattern.packWord(sectionIndex);
        }

        return pattern.createPacket();
    }

    @Override
    public byte[] createPacket(TimeZone tz) {
        // The time zone plays no part, since the packet carries no time fields.
        return createPacket();
    }


    @Override
    public long getResponsibleID() {
        return responsibleID;
    }

    @Override
    public IPassKey setResponsibleID(long responsibleID) {
        this.responsibleID = responsibleID;
        return this;
    }

    @Override
    public long getDeviceID() { return deviceID; }

    @Override
    public IPassKey setDeviceID(long deviceID) {
        this.deviceID = deviceID;
        return this;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public IPassKey setKey(String key) {
        this.key = key;
        return this;
    }

    @Override
    public int getPackedSize() {
        return packedSize;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public IPassKey setId(long id) {
        this.id = id;
        return this;
    }

    @Override
    public Long getPin() {
        return pin;
    }

    @Override
    public IPassKey setPin(long pin) {
        this.pin = pin;
        return this;
    }

    /**
     * Получить уровень доступа
     * @return Ссылку на список
     */
    @Override
    public List<Integer> getSections() {
        return sections;
    }

    @Override
    public void setKts(boolean on) {
        // Example: status 6 becomes 7 when switched on, and 7 returns to 6 when switched off, with
        // bits 1 and 2 untouched.
        if (on) {
            this.status |= STATUS_KTS;
        } else {
            this.status &= (~STATUS_KTS);
        }
    }

    @Override
    public boolean isKts() {
        if ((status & STATUS_KTS) != 0) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public boolean equals(Object obj) {
        // Matches any IPassKey, not only this class, by deviceID and key alone; responsible, pin,
        // status and sections are ignored, and hashCode uses the same two fields.
        return obj != null && (obj instanceof IPassKey)
            && deviceID == ((IPassKey) obj).getDeviceID()
            && key.equals(((IPassKey) obj).getKey())
        ;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Folds the 64-bit deviceID into 32 bits by XOR of its upper and lower halves.
        hash = 29 * hash + (int) (this.deviceID ^ (this.deviceID >>> 32));
        hash = 29 * hash + Objects.hashCode(this.key);
        return hash;
    }

    @Override
    public Object createInstance(byte[] data, int pos) {
        return new PassKeyPrototype(data, pos);
    }

    @Override
    public EPPSBuffer pack(TimeZone timeZone) {
        String numDevice;

        // A device or responsible that the guard factory cannot find is sent as an empty ident
        // rather than failing the pack.
        try {
            numDevice = ((IEPPSObject) GuardFactoryAbstract.getInstance().getDevice(deviceID)).ident();
        } catch (DeviceNotFoundException ex) {
            numDevice="";
        }
        String ident;
        try {
            ident = ((IEPPSObject) GuardFactoryAbstract.getInstance().getResponsible(responsibleID)).ident();
        } catch (ResponsibleNotFoundException ex) {
            ident = "";
        }
        
        // This order is the contract apply reads back: device ident, key, responsible ident, pin,
        // status, section count, sections.
        EPPSBuffer packet = new EPPSBuffer().
                putString(numDevice).
                putString(key).
                putString(ident).
                putDWord(pin).
                putWord(status);

        packet.putWord(sections.size());
        for (int sectionIndex : sections) {
            packet.putWord(sectionIndex);
        }

        return packet.createMarked();
    }

    @Override
    public boolean apply(UUID uuid, long originId, TimeZone timeZone, EPPSBuffer buffer) {
        // Starts true and drops to false on any unresolved lookup or read failure; parsing still
        // goes on after a failed lookup.
        boolean complete = true;
        String ident;

        try {
            buffer.mark();
            
            ident = buffer.getString();
            try {
                // A failed lookup logs, sets the id to -1 and keeps the ident in deviceIdent for a
                // later retry, then parsing continues with the key.
                deviceID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE,ident, originId)).getId();
            } catch (Exception ex) {
                Log.log("objectFactory", "passkey. device: "+ident).error(ex, ex);
                deviceID = -1;
                deviceIdent = ident;
                complete = false;
            }
            key = buffer.getString();
            ident = buffer.getString();
            try {
                responsibleID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, ident, originId)).getId();
            } catch (Exception ex) {
                Log.log("objectFactory", "passkey. responsible: "+ident).error(ex, ex);
                responsibleID = -1;
                responsibleIdent = ident;
                complete = false;
            }
            pin = buffer.getDWord();
            status = buffer.getWord();

            sections.clear();
            int cnt = buffer.getWord();
            for (int i = 0; i < cnt; ++i) {
                sections.add(buffer.getWord());
            }
        } catch (Exception ex) {
            // Any other read error ends parsing early, so fields after the failure keep their old
            // values; release in finally runs however the try ends.
            Log.log("objectFactory", id+" "+key).error(ex,ex);
            complete = false;
        } finally {
            buffer.release();
        }

        return complete;
    }

    @Override
    public boolean apply(UUID uuid, long originId, TimeZone timeZone) {
        boolean complete = true;
        // Retries only idents left behind by a failed apply; an empty string means nothing is
        // pending. On success the ident is cleared, so a second call does no lookup; on failure it
        // is kept and the id reset to -1.
        if (!deviceIdent.isEmpty()) {
            try {
                deviceID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.DEVICE,deviceIdent, originId)).getId();
                deviceIdent = "";
            } catch (Exception ex) {
                Log.log("objectFactory", "passkey. apply device: "+deviceIdent).error(ex, ex);
                deviceID = -1;
                complete = false;
            }
        }
        if (!responsibleIdent.isEmpty()) {
            try {
                responsibleID = ((IIdentifiable)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, responsibleIdent, originId)).getId();
                responsibleIdent = "";
            } catch (Exception ex) {
                Log.log("objectFactory", "passkey. apply responsible: "+responsibleIdent).error(ex, ex);
                responsibleID = -1;
                complete = false;
            }
        }

        return complete;
    }

    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.UNDEFINED;
    }

    @Override
    public String ident() {
        // Object.toString gives the class name plus the hex hashCode. Because hashCode covers
        // deviceID and key, this ident changes when either of them does.
        return super.toString();
    }

    /**
     * Получить номер наблюдателя
     * @return Номер наблюдателя
     */
    @Override
    public long getWatcherId() {
        // The watcher is read from the device; a device the guard factory cannot find yields -1.
        try {
            return GuardFactoryAbstract.getInstance().getDevice(deviceID).getWatcherId();
        } catch (DeviceNotFoundException ex) {
            return -1;
        }
    }

    /**
     * Установить номер наблюдателя
     * @param id Номер наблюдателя
     */
    @Override
    public IPassKey setWatcherId(long id) {
        // The argument is not stored; getWatcherId reads the value from the device instead.
        return this;
    }

    @Override
    public PassKeyPrototype clone() {
        // Copies the persistent fields but not id, packedSize or pending idents, so the clone
        // starts with id -1. Sections get a new list, so edits to one key's list do not reach the
        // other.
        PassKeyPrototype key = new PassKeyPrototype();
        key.deviceID = deviceID;
        key.key = this.key;
        key.responsibleID = responsibleID;
        key.pin = pin;
        key.sections = new ArrayList<>(sections);
        key.status = status;
        return key;
    }
}
