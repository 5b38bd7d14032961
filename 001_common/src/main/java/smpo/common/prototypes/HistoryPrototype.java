/*
 * Holds one history event that links to an alarm, a fault, a guard group or responsible person,
 * and a watcher, and converts it to and from two wire forms. The byte-array constructor and
 * createPacket use a size-prefixed binary layout with numeric ids. pack and the packet form of
 * apply exchange the same event through an EPPS buffer, with ids replaced by the string idents of
 * the referenced objects. apply resolves those idents back to local ids through
 * ObjectFactoryAbstract and keeps any that fail in transient fields, so the packet-less apply can
 * retry them later. When a time zone is passed, timestamps are written in that zone and converted
 * back to UTC when read.
 */
package smpo.common.prototypes;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.HistoryType;
import smpo.common.exceptions.AlarmNotFoundException;
import smpo.common.exceptions.FaultNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IResponsible;
import smpo.common.primitives.Location;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

/**
 * Класс прототипа истории.
 */
public class HistoryPrototype implements IPackable, Serializable, Comparable, IHistory, IEPPSObject {

    /**
     * An id of -1 means "not set"; the binary form writes it as the all-ones DWord and the reader
     * maps that value back to -1.
     */
    protected long historyID = -1;//ид события в БД
    protected long alarmID = -1;//ид тревоги, которой принадлежит событие
    protected long faultID = -1;//ид ошибки, которой принадлежит событие
    /**
     * Set by apply to the origin watcher; written last in the binary packet but not sent by pack.
     */
    protected long watcherId = -1;
    protected HistoryType type = HistoryType.Unknown;//тип события
    protected Timestamp time = AtomTime.currentTime();//время события
    protected Location location = new Location();//координаты события
    /**
     * Which table this id points to depends on type: groups for Request, Select, Accept, Move,
     * Arrive, Retreat and Report, responsibles for Alarm, Location and Done.
     */
    protected long refID = -1;//ид группы или ответственного (в зависимости от типа события)
    protected String comment = "";
    protected Timestamp updated = null;
    protected UUID nest = null;
    protected UUID uuid = null;
    /**
     * Filled only by the byte-array constructor; objects built any other way report 0.
     */
    protected transient int packedSize = 0;
    /**
     * These three idents hold references that apply could not resolve; each is cleared to "" once
     * its lookup succeeds.
     */
    protected transient String alarmIdent = "";
    protected transient String faultIdent = "";
    protected transient String refIdent = "";
    protected IEnvelope reasonEnvelope = new EnvelopePrototype();

    /**
     * Конструктор по умолчанию
     */
    public HistoryPrototype() {
        // The constructor taking type, ref and comment does not chain here, so on that path nest
        // and updated stay null.
        nest = GuardFactoryAbstract.getInstance().getNest();
        updated = AtomTime.currentTime();
    }

    public HistoryPrototype(byte[] packet, int offset) {
        // A null zone means the packet's timestamps are taken as they are, with no UTC conversion.
        this(packet, offset, null);
    }

    /**
     * Базовый конструктор. Создает объект, получая данные из пакета.
     *
     * @param packet Открытый пакет.
     * @param offset Смещение в пакете.
     */
    public HistoryPrototype(byte[] packet, int offset, TimeZone tz) {
        // Runs the default constructor first, so nest and updated keep its values when the packet
        // has no body or carries empty strings for them.
        this();
        // The first word is the record's total size, counting these two bytes, or 0xFFFF followed
        // by a DWord total. A size of 2 or less skips the body and keeps the defaults set by this().
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        if (sz == 0xFFFF) {
            sz = (int) Toolbox.unpackDWord(packet, offset + 2);
            packedSize = 6;
        }
        // Every read below advances packedSize by the width just consumed, so it is both the
        // running offset and the final size.
        if (sz > packedSize) {
        // The all-ones DWord marks an unset id and becomes -1.
        historyID = Toolbox.unpackDWord(packet, offset + packedSize);//получаем ид истории
        packedSize += 4;
        if (historyID == 0xFFFFFFFFL) {
            historyID = -1;
        }
        alarmID = Toolbox.unpackDWord(packet, offset + packedSize);//получаем ид тревоги
        packedSize += 4;
        if (alarmID == 0xFFFFFFFFL) {
            alarmID = -1;
        }
        faultID = Toolbox.unpackDWord(packet, offset + packedSize);//получаем ид ошибки
        packedSize += 4;
        if (faultID == 0xFFFFFFFFL) {
            faultID = -1;
        }
        refID = Toolbox.unpackDWord(packet, offset + packedSize);//получаем ид группы или ответственного
        packedSize += 4;
        if (refID == 0xFFFFFFFFL) {
            refID = -1;
        }
        time = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));//получаем время события
        packedSize += 8;
        // The packet stores times in the sender's zone; toUTC turns them back into the UTC value
        // kept in the object.
        if (tz != null) {
            time = AtomTime.toUTC(tz, time);
        }
        // historyTypeOf turns an ordinal outside the enum range into HistoryType.Unknown rather
        // than throwing.
        type = historyTypeOf(Toolbox.unpackWord(packet, offset + packedSize));//получаем тип события
        packedSize += 2;
        comment = Toolbox.unpackString(packet, offset + packedSize);//получаем комментарий
        // Advances by the encoded string size reported by Toolbox, not by the comment's character
        // count.
        packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
        // Location and the envelope each parse their own part and report how many bytes they used.
        location = new Location(packet, offset + packedSize, tz);//получаем координаты
        packedSize += location.getPackedSize();        
        reasonEnvelope = new EnvelopePrototype(packet, offset + packedSize, tz);
            
            packedSize += ((IPackable)reasonEnvelope).getPackedSize();
        String tempUUID = Toolbox.unpackString(packet, offset + packedSize);//получаем uuid             
        packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
        // An empty uuid string leaves uuid null.
        if (!tempUUID.trim().isEmpty()) {
            uuid = UUID.fromString(tempUUID);
        }
        String tempNest = Toolbox.unpackString(packet, offset + packedSize);//получаем nest             
        packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
        if (!tempNest.trim().isEmpty()) {
            nest = UUID.fromString(tempNest);
        }
        updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));//получаем время изменения записи
        packedSize += 8;
        if (tz != null) {
            updated = AtomTime.toUTC(tz, updated);
        }
        }
        // The watcher id is a trailing optional DWord; a record whose size ends before it keeps
        // watcherId at -1.
        if (sz > packedSize) {
        watcherId = Toolbox.unpackDWord(packet, offset + packedSize);//получаем ид вачера
        packedSize += 4;
        if (watcherId == 0xFFFFFFFFL) {
            watcherId = -1;
        }
        }
        // Forcing packedSize to the declared size lets a caller step past trailing bytes this
        // reader does not parse; for example sz = 2 skips the body and reports exactly 2.
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    /**
     * Конструктор нового объекта.
     *
     * @param type Тип события.
     * @param ref ИД группы или ответственного, к которому относится событие.
     * @param comment Текстовый комментарий к событию.
     */
    public HistoryPrototype(HistoryType type, long ref, String comment) {
        this.type = type;
        this.refID = ref;
        this.comment = comment;
    }

    /**
     * Метод создает бинарное представление объекта.
     *
     * @return Возвращает массив байтов.
     */
    @Override
    public byte[] createPacket() {
        // Same as createPacket(null): timestamps are written unconverted.
        return createPacket(null);
    }

    @Override
    public byte[] createPacket(TimeZone tz) {
        byte[] packet;
        // Field order must match the byte-array constructor exactly, since that reader has no
        // field tags.
        packet = Toolbox.packDWord(historyID);//упаковываем ид истории
        packet = Toolbox.append(packet, Toolbox.packDWord(alarmID));//упаковываем ид тревоги
        packet = Toolbox.append(packet, Toolbox.packDWord(faultID));//упаковываем ид ошибки
        packet = Toolbox.append(packet, Toolbox.packDWord(refID));//упаковываем ид группы или ответственного
        // Times go out as epoch millis, shifted into the given zone when one is passed.
        packet = Toolbox.append(packet, Toolbox.packLong((tz == null ? time : AtomTime.toLocal(tz, time)).getTime()));//упаковываем дату события
        packet = Toolbox.append(packet, Toolbox.packWord(type.ordinal()));//упаковываем тип события
        packet = Toolbox.append(packet, Toolbox.packString(comment));//упаковываем текст комментария
        packet = Toolbox.append(packet, location.createPacket(tz));//упаковываем координаты
        packet = Toolbox.append(packet, ((IPackable) reasonEnvelope).createPacket(tz));//упаковываем непосредственную причину события
        packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));//упаковываем номер записи
        packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));//упаковываем nest
        // A null updated is written as 0 millis.
        packet = Toolbox.append(packet, Toolbox.packLong((updated == null ? 0 : (tz == null ? updated : AtomTime.toLocal(tz, updated)).getTime())));//упаковываем дату последнего изменения записи
        packet = Toolbox.append(packet, Toolbox.packDWord(watcherId));//упаковываем ид вачера
        // Because 0xFFFF is the marker for a long size, a total of 65535 or more switches to the
        // marker plus a DWord total that counts six header bytes; a 65533-byte body gives 0xFFFF
        // then 65539, while a 100-byte body gives the word 102.
        if ((packet.length + 2) >= 65535) {
            return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
        }
        return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
    }

    @Override
    public int getPackedSize() {
        // Only meaningful for objects read from a packet; see the field.
        return packedSize;
    }

    @Override
    public int compareTo(Object o) {
        // A non-history argument or null gives 100.
        if (o != null && (o instanceof IHistory)) {
            // An unsaved argument (id -1) compares equal only to another unsaved record, otherwise
            // 100.
            if (((IHistory) o).getId() == -1) {
                return historyID == -1 ? 0 : 100;
            }
            // Plain id difference cast to int, e.g. ids 10 and 7 give 3.
            return (int) (historyID - ((IHistory) o).getId());
        } else {
            return 100;
        }
    }

    @Override
    public long getId() {
        return historyID;
    }

    @Override
    public IHistory setId(long historyID) {
        this.historyID = historyID;
        return this;
    }

    @Override
    public HistoryType getType() {
        return type;
    }

    @Override
    public IHistory setType(HistoryType type) {
        this.type = type;
        return this;
    }

    @Override
    public Timestamp getTime() {
        return this.time;
    }

    @Override
    public IHistory setTime(Timestamp time) {
        this.time = time;
        return this;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public IHistory setLocation(Location location) {
        this.location = location;
        return this;
    }

    @Override
    public long getRefID() {
        return refID;
    }

    @Override
    public IHistory setRefID(long refID) {
        this.refID = refID;
        return this;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public IHistory setComment(String comment) {
        this.comment = comment;
        return this;
    }

    @Override
    public String getShortComment() {
        // Prefers the envelope's device-free key plus its formatted message, and falls back to the
        // free-text comment when the envelope is null or its message is empty.
        if (reasonEnvelope != null && !reasonEnvelope.getFormattedMessage().isEmpty()) {
            return reasonEnvelope.getKeyWithoutDeviceNumber() + " " + reasonEnvelope.getFormattedMessage();
        } else {
            return comment;
        }
    }

    @Override
    public long getAlarmID() {
        return alarmID;
    }

    @Override
    public IHistory setAlarmID(long alarmID) {
        this.alarmID = alarmID;
        return this;
    }

    @Override
    public long getFaultID() {
        return faultID;
    }

    @Override
    public IHistory setFaultID(long faultID) {
        this.faultID = faultID;
        return this;
    }

    @Override
    public Timestamp getLocalTime() {
        // The zone comes from the owning alarm through getTimeZone, so the result depends on
        // alarmID.
        return AtomTime.toLocal(TimeZone.getTimeZone(getTimeZone()), time);
    }

    @Override
    public IHistory setLocalTime(Timestamp time) {
        // The inverse of getLocalTime: the given local time is stored back as UTC for the alarm's
        // zone.
        this.time = AtomTime.toUTC(TimeZone.getTimeZone(getTimeZone()), time);
        return this;
    }

    @Override
    public String getTimeZone() {
        String tz;
        try {
            // Any exception from the lookup, such as an unknown or unset alarm, falls back to the
            // default zone id from Tz.
            tz = GuardFactoryAbstract.getInstance().getAlarm(alarmID).getTimeZone();
        } catch (Exception ex) {
            tz = Tz.getDefaultID();
        }
        return tz;
    }

    @Override
    public String toString() {
        // SimpleDateFormat formats in the JVM default zone, not in the alarm's zone.
        return (new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")).format(time) + " (" + type.name() + ") " + comment;
    }

    @Override
    public String getColor() {
        // Masks off the alpha byte and pads to six hex digits, e.g. opaque pure red 0xFFFF0000
        // becomes "#ff0000".
        return String.format("#%06x", type.getColor().getRGB() & 0x00FFFFFF);
    }

    @Override
    public String getTitle() {
        return type.getDescription();
    }

    @Override
    public boolean looksLike(IHistory h) {
        // Compares content only; ids, time, uuid, nest, envelope and watcher are ignored, so two
        // records saved separately can still match.
        return (type == h.getType()) && (alarmID == h.getAlarmID()) && (faultID == h.getFaultID())
                && (location.equals(h.getLocation())) && (refID == h.getRefID()) && (comment.equals(h.getComment()));
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        // Used by the EPPS layer to build instances; the packet is read with no time zone.
        return new HistoryPrototype(packet, offset);
    }

    @Override
    public EPPSBuffer pack(TimeZone tz) {
        // These locals shadow the transient ident fields; pack always sends idents looked up fresh
        // from the current ids.
        String alarmIdent = "";
        String faultIdent = "";
        String refIdent = "";
        try {
            // A missing alarm or fault is tolerated and sent as an empty ident, which apply on the
            // other side reads as "no reference".
            if (this.alarmID != -1) {
                alarmIdent = ((IEPPSObject) GuardFactoryAbstract.getInstance().getAlarm(this.alarmID)).ident();
            }
        } catch (AlarmNotFoundException ntx) {
        }
        try {
            if (this.faultID != -1) {
                faultIdent = ((IEPPSObject) GuardFactoryAbstract.getInstance().getFault(this.faultID)).ident();
            }
        } catch (FaultNotFoundException ntx) {
        }
        // The event type decides whether refID names a group or a responsible; other types send an
        // empty ref ident.
        switch (this.type) {
            case Request:
            case Select:
            case Accept:
            case Move:
            case Arrive:
            case Retreat:
            case Report:
                try {
                    if (this.refID != -1) {
                        IEPPSObject g = (IEPPSObject) GuardFactoryAbstract.getInstance().getGroup(this.refID);
                        refIdent = g.ident();
                    }
                } catch (Exception ex) {
                    Log.log("objectFactory", "history. group: " + this.refID).error(ex, ex);
                }
                break;
            case Alarm:
            case Location:
            case Done:
                try {
                    if (this.refID != -1) {
                        IEPPSObject r = (IEPPSObject) GuardFactoryAbstract.getInstance().getResponsible(this.refID);
                        refIdent = r.ident();
                    }
                } catch (Exception ex) {
                    Log.log("objectFactory", "history. responsible: " + this.refID).error(ex, ex);
                }
                break;
        }
        // Field order here is what the packet form of apply reads back; watcherId and historyID
        // are not sent, and uuid and nest must be non-null because their toString is called
        // directly.
        return new EPPSBuffer().putString(alarmIdent).putString(faultIdent).putString(refIdent)
                .putLong((tz == null ? this.time : AtomTime.toLocal(tz, this.time)).getTime())
                .putWord(this.type.ordinal()).putString(this.comment)
                .append(((IEPPSObject) this.location).pack(tz))
                .append(((IEPPSObject) this.reasonEnvelope).pack(tz))
                .putString(this.uuid.toString()).putString(this.nest.toString())
                .putLong(this.updated == null ? 0 : (tz == null ? this.updated : AtomTime.toLocal(tz, this.updated)).getTime())
                .createMarked();
    }

    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        boolean complete = true;
        try {
            // mark and the release in finally bracket the read, so the buffer is released whether
            // parsing succeeds or throws.
            packet.mark();
            // проверка существования вачера; при отсутствии бросает WatcherNotFoundException
            GuardFactoryAbstract.getInstance().getWatcher(originID);
            // The sending watcher becomes this event's watcher once it is known to exist.
            this.watcherId = originID;
            this.alarmIdent = packet.getString();
            this.alarmID = -1;
            // An empty ident means no alarm; a failed lookup keeps the ident in alarmIdent for the
            // later packet-less apply and marks the result incomplete.
            if (!this.alarmIdent.isEmpty()) {
                Object x = ObjectFactoryAbstract.getInstance().search(EPPSObjectType.ALARM, this.alarmIdent, originID);
                if (x != null) {
                    this.alarmID = ((IAlarm) x).getId();
                    this.alarmIdent = "";
                } else {
                    Log.log("objectFactory", "history. alarm: " + this.alarmIdent).error("alarm not found");
                    complete = false;
                }
            }
            this.faultIdent = packet.getString();
            this.faultID = -1;
            if (!this.faultIdent.isEmpty()) {
                Object x = ObjectFactoryAbstract.getInstance().search(EPPSObjectType.FAULT, this.faultIdent, originID);
                if (x != null) {
                    this.faultID = ((IFault) x).getId();
                    this.faultIdent = "";
                } else {
                    Log.log("objectFactory", "history. fault: " + this.faultIdent).error("fault not found");
                    complete = false;
                }
            }
            // ref is read before type because pack writes it first, but it can only be resolved
            // once type says which kind of object it names.
            String ref = packet.getString();
            this.time = tz == null ? new Timestamp(packet.getLong()) : AtomTime.toUTC(tz, new Timestamp(packet.getLong()));
            this.type = historyTypeOf(packet.getWord());
            if (!ref.isEmpty()) {
                switch (this.type) {
                    case Request:
                    case Select:
                    case Accept:
                    case Move:
                    case Arrive:
                    case Retreat:
                    case Report:
                        try {
                            // A null search result makes getId throw, which the catch turns into a
                            // stored refIdent for a later retry.
                            IGuardGroup g = (IGuardGroup) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.GROUP, ref, originID);
                            this.refID = g.getId();
                        } catch (Exception ex) {
                            Log.log("objectFactory", "history. group: " + ref).error(ex, ex);
                            this.refID = -1;
                            this.refIdent = ref;
                            complete = false;
                        }
                        break;
                    case Alarm:
                    case Location:
                    case Done:
                        try {
                            IResponsible r = (IResponsible) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, ref, originID);
                            this.refID = r.getId();
                        } catch (Exception ex) {
                            // Same handling as the group case, for responsible lookups.
                            this.refID = -1;
                            if (!ref.isEmpty()) {
                                Log.log("objectFactory", "history. responsible: " + ref).error(ex, ex);
                                this.refIdent = ref;
                                complete = false;
                            }
                        }
                        break;
                }
            }else{
                // An empty ref means the event has no group or responsible.
                this.refID = -1;
            }
            this.comment = packet.getString();
            this.location.apply(remote, originID, tz, packet);
            // The reason envelope is built by the object factory from the next bytes rather than
            // by parsing them here.
            this.reasonEnvelope = (IEnvelope) ObjectFactoryAbstract.getInstance().create(remote, IEnvelope.class, originID, tz, packet);
            String tempUuid =packet.getString();
            Log.log("rc-TcpEPPS", "history uuid").debug(tempUuid);            
            // The uuid and nest are read as UUID strings and replace the current values.
            this.uuid = UUID.fromString(tempUuid);
            String tempNest =packet.getString();
            Log.log("rc-TcpEPPS", "history nest").debug(tempNest);              
            this.nest = UUID.fromString(tempNest);
            this.updated = tz == null ? new Timestamp(packet.getLong()) : AtomTime.toUTC(tz, new Timestamp(packet.getLong()));
        } catch (WatcherNotFoundException | OutOfBufferException ex) {
            Log.log("objectFactory", "history. " + this.uuid).error(ex, ex);
            complete = false;
        } finally {
            packet.release();
        }
        // false tells the caller that some reference is still unresolved or that reading failed.
        return complete;
    }

    /**
     * Retries only the idents left by the packet form of apply; nothing is read from a buffer
     * here.
     */
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        boolean complete = true;
        if (!this.alarmIdent.isEmpty()) {
            Object x = ObjectFactoryAbstract.getInstance().search(EPPSObjectType.ALARM, this.alarmIdent, originID);
            if (x != null) {
                this.alarmID = ((IAlarm) x).getId();
                this.alarmIdent = "";
            } else {
                Log.log("objectFactory", "history. " + this.uuid + " alarm: " + this.alarmIdent).error("alarm not found");
                complete = false;
            }
        }
        if (!this.faultIdent.isEmpty()) {
            Object x = ObjectFactoryAbstract.getInstance().search(EPPSObjectType.FAULT, this.faultIdent, originID);
            if (x != null) {
                this.faultID = ((IFault) x).getId();
                this.faultIdent = "";
            } else {
                Log.log("objectFactory", "history. " + this.uuid + " fault: " + this.faultIdent).error("fault not found");
                complete = false;
            }
        }
        // As in the packet form, type decides whether refIdent is searched among groups or
        // responsibles; for any other type it stays as it is.
        if (!this.refIdent.isEmpty()) {
            switch (this.type) {
                case Request:
                case Select:
                case Accept:
                case Move:
                case Arrive:
                case Retreat:
                case Report:
                    IGuardGroup g = (IGuardGroup) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.GROUP, this.refIdent, originID);
                    if (g != null) {
                        this.refID = g.getId();
                        this.refIdent = "";
                    } else {
                        Log.log("objectFactory", "history. " + this.uuid + " group: " + this.refIdent).error("group not found");
                        complete = false;
                    }
                    break;
                case Alarm:
                case Location:
                case Done:
                    IResponsible r = (IResponsible) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, this.refIdent, originID);
                    if (r != null) {
                        this.refID = r.getId();
                        this.refIdent = "";
                    } else {
                        Log.log("objectFactory", "history. " + this.uuid + " responsible: " + this.refIdent).error("responsible not found");
                        complete = false;
                    }
                    break;
            }
        }
        return complete;
    }

    @Override
    public EPPSObjectType type() {
        // Identifies this object to the EPPS layer as a history record.
        return EPPSObjectType.HISTORY;
    }

    @Override
    public String ident() {
        // The uuid is the cross-node identity of a history record, so it must be set before ident
        // is used.
        return this.uuid.toString();
    }

    @Override
    public long getWatcherId() {
        return this.watcherId;
    }

    @Override
    public IHistory setWatcherId(long id) {
        this.watcherId = id;
        return this;
    }

    @Override
    public Timestamp getUpdated() {
        return this.updated;
    }

    @Override
    public UUID getNest() {
        return this.nest;
    }

    @Override
    public IHistory setUpdated(Timestamp time) {
        this.updated = time;
        return this;
    }

    @Override
    public IHistory setNest(UUID uuid) {
        this.nest = uuid;
        return this;
    }

    @Override
    public UUID getUuid() {
        return this.uuid;
    }

    @Override
    public IHistory setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public IHistory rawUpdate() throws SQLException {
        // Returns this unchanged; nothing is stored at this level.
        return this;
    }

    @Override
    public IEnvelope getReasonEnvelope() {
        return reasonEnvelope;
    }

    @Override
    public IHistory setReasonEnvelope(IEnvelope reasonEnvelope) {
        this.reasonEnvelope = reasonEnvelope;
        return this;
    }

    private static HistoryType historyTypeOf(int index) {
        // Maps a wire ordinal back to the enum: index 999 or -1 gives Unknown, while an in-range
        // index returns that constant.
        HistoryType[] types = HistoryType.values();
        return (index >= 0 && index < types.length) ? types[index] : HistoryType.Unknown;
    }
}
