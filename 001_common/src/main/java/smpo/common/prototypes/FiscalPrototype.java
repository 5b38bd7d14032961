/*
 * Holds one fiscal log record (time, kind, status, source, referenced object and texts) and
 * converts it between two wire forms and live object references. The byte form, written by
 * createPacket and read by the byte constructors, carries numeric ids plus optional trailing
 * update, nest and uuid fields. The EPPS form, written by pack and read by apply, carries text
 * idents instead of ids, and these are resolved through the shared factory singletons. Decoding
 * EPPS data takes two phases: the four-argument apply reads the fields and tries to resolve the
 * idents, and the three-argument apply retries any ident it had to park. getRef and setRef
 * translate between refType/refID and the referenced object.
 */
package smpo.common.prototypes;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.BroadcastType;
import smpo.common.enums.FiscalType;
import smpo.common.enums.LogStatus;
import smpo.common.exceptions.AlarmNotFoundException;
import smpo.common.exceptions.CustomerNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.FaultNotFoundException;
import smpo.common.exceptions.GroupNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IFiscal;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.ByteArray;
import smpo.common.toolbox.Log;

/**
 * Фискальная запись
 */
public class FiscalPrototype implements IPackable, Serializable, IFiscal, IEPPSObject {
    /**
     * Уникальный идентификатор фискальной записи
     */
    protected long id = -1;
    /**
     * Время записи
     */
    protected Timestamp time = AtomTime.currentTime();
    /**
     * Тип источника фискальной записи
     */
    protected FiscalType type = FiscalType.Other;
    /**
     * Статус записи
     */
    protected LogStatus status = LogStatus.Info;
    /**
     * Идентификатор наблюдателя, принявшего запись
     */
    protected long watcherID = -1;
    /**
     * Идентификатор источника фискальной записи.
     * Зависит от типа.
     * Если источник - пользователь, ответственный или группа, заносится их идентификатор.
     */
    protected long sourceID = -1;
    /**
     * Идентификатор объекта, на который ссылается запись (тревога, неисправность и т.п.)
     */
    protected long refID = -1;
    /**
     * Тип объекта, на который ссылается запись
     */
    protected BroadcastType refType = BroadcastType.Unknown;
    /**
     * Логин источника.
     * Зависит от типа.
     */
    protected String login = "";
    /**
     * Пояснение к записи
     */
    protected String description = "";
    /**
     * Короткое примечание к записи
     */
    protected String remark = "";
    /**
     * Дата/время последнего обновления, если объект клонирован
     */
    protected Timestamp updated = null;
    /**
     * Гнездо, из которого получен объект
     */
    protected UUID nest = null;
    /**
     * Уникальный идентификатор записи
     */
    protected UUID uuid = null;
    /**
     * При распаковке объекта по строковому коду источника
     * не был найден соответствующий объект.
     * Для возможности опознания объекта в дальнейшем, здесь сохраняется его строковый код.
     */
    protected transient String sourceIdent = "";
    /**
     * При распаковке объекта по строковому коду ссылки
     * не был найден соответствующий объект.
     * Для возможности опознания объекта в дальнейшем, здесь сохраняется его строковый код.
     */
    protected transient String refIdent = "";
    /**
     * Объем памяти в байтах, занятой объектом на последнем этапе распаковки
     */
    protected transient int packedSize = 0;

    /**
     * Конструктор по-умолчанию
     */
    public FiscalPrototype() {
    }

    /**
     * Конструктор, распаковывающий объект из массива байтов
     *
     * @param data   массив байтов
     * @param offset смещение в массиве, откуда следует начать распаковку
     */
    public FiscalPrototype(byte[] data, int offset) {
        // Delegates with a null zone, so time and updated are read without any zone conversion.
        this(data, offset, null);
    }

    /**
     * Конструктор, распаковывающий объект из массива байтов
     *
     * @param data   массив байтов
     * @param offset смещение в массиве, откуда следует начать распаковку
     * @param tz     текущая временная зона
     */
    public FiscalPrototype(byte[] data, int offset, TimeZone tz) {
        // Fields are read in exactly the order createPacket writes them, so a change to one side
        // must be mirrored in the other.
        ByteArray packet = new ByteArray(data, offset);
        // The size header is a word; when that word reads as -1, the real size is taken from the
        // double word that follows.
        int sz = packet.unpackWord();
        if (sz == -1) {
            sz = (int) packet.unpackDWord();
        }
        id = packet.unpackDWord();
        time = packet.unpackTimestamp(tz);
        // Ordinals are mapped through byOrdinal, so a value outside the enum falls back to Other,
        // Info or Unknown instead of throwing.
        type = byOrdinal(FiscalType.values(), packet.unpackWord(), FiscalType.Other);
        status = byOrdinal(LogStatus.values(), packet.unpackWord(), LogStatus.Info);
        watcherID = packet.unpackDWord();
        sourceID = packet.unpackDWord();
        refID = packet.unpackDWord();
        refType = byOrdinal(BroadcastType.values(), packet.unpackWord(), BroadcastType.Unknown);
        login = packet.unpackString();
        description = packet.unpackString();
        remark = packet.unpackString();
        // The trailing groups are optional: a packet that ends after remark leaves updated, nest
        // and uuid null, and one that ends after nest leaves uuid null.
        if (!packet.isEod()) {
            long upd = packet.unpackLong();
            // Zero encodes an unset value, matching createPacket, which writes 0 for a null
            // updated; with a zone, the packed local time is shifted back to UTC.
            updated = upd == 0 ? null : new Timestamp(upd);
            if (tz != null && updated != null) {
                updated = AtomTime.toUTC(tz, updated);
            }
            String str = packet.unpackString();
            // A blank string means no nest; any other text must be a valid UUID string or
            // UUID.fromString throws IllegalArgumentException.
            if (!str.trim().isEmpty()) {
                nest = UUID.fromString(str);
            }
        }
        if (!packet.isEod()) {
            String str = packet.unpackString();
            if (!str.trim().isEmpty()) {
                uuid = UUID.fromString(str);
            }
        }
        // packedSize ends equal to the declared size sz in both branches, so callers advance by
        // the header's value rather than by the bytes actually read.
        packedSize = packet.getPos();
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    /**
     * Returns values[ordinal] for 0 <= ordinal < length and fallback otherwise; for example, both
     * -1 and values.length give fallback.
     */
    private static <T extends Enum<T>> T byOrdinal(T[] values, int ordinal, T fallback) {
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
    }

    @Override
    public byte[] createPacket() {
        return createPacket(null);
    }

    @Override
    public byte[] createPacket(TimeZone tz) {
        // Writes the fixed fields, then updated as milliseconds (0 for null, shifted to local time
        // when tz is given), then nest and uuid as strings that are empty when null.
        ByteArray packet = new ByteArray()
                .packDWord(id)
                .packTimestamp(tz, time)
                .packWord(type.ordinal())
                .packWord(status.ordinal())
                .packDWord(watcherID)
                .packDWord(sourceID)
                .packDWord(refID)
                .packWord(refType.ordinal())
                .packString(login)
                .packString(description)
                .packString(remark)
                .packLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime())
                .packString(nest == null ? "" : nest.toString())
                .packString(uuid == null ? "" : uuid.toString());
        return packet.createPacket();
    }

    @Override
    public int getPackedSize() {
        // Set only by the byte constructor, so it stays zero for objects built by the default
        // constructor or filled by apply.
        return packedSize;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public IFiscal setId(long id) {
        this.id = id;
        return this;
    }

    @Override
    public Timestamp getTime() {
        return time;
    }

    @Override
    public IFiscal setTime(Timestamp time) {
        this.time = time;
        return this;
    }

    @Override
    public FiscalType getType() {
        return type;
    }

    @Override
    public IFiscal setType(FiscalType type) {
        this.type = type;
        return this;
    }

    @Override
    public long getSourceID() {
        return sourceID;
    }

    @Override
    public IFiscal setSourceID(long sourceID) {
        this.sourceID = sourceID;
        return this;
    }

    @Override
    public long getRefID() {
        return refID;
    }

    @Override
    public IFiscal setRefID(long refID) {
        this.refID = refID;
        return this;
    }

    @Override
    public String getLogin() {
        return login;
    }

    @Override
    public IFiscal setLogin(String login) {
        this.login = login;
        return this;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public IFiscal setDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public IFiscal setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    @Override
    public LogStatus getStatus() {
        return status;
    }

    @Override
    public IFiscal setStatus(LogStatus status) {
        this.status = status;
        return this;
    }

    @Override
    public BroadcastType getRefType() {
        return refType;
    }

    @Override
    public IFiscal setRefType(BroadcastType refType) {
        this.refType = refType;
        return this;
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        // Uses the two-argument constructor, so instances made this way decode with no time zone.
        return new FiscalPrototype(packet, offset);
    }

    @Override
    public EPPSBuffer pack(TimeZone tz) {
        // Time goes out as whole seconds since the epoch, so milliseconds are dropped: 1 500 ms is
        // written as 1 and read back by apply as 1 000 ms. id, watcherID, updated and nest are not
        // part of this form.
        EPPSBuffer packet = new EPPSBuffer()
                .putDWord((tz != null ? AtomTime.toLocal(tz, time) : time).getTime() / 1000)
                .putWord(type.ordinal())
                .putWord(status.ordinal())
                .putWord(refType.ordinal())
                .putString(login)
                .putString(description)
                .putString(remark);
        // The source ident is chosen by type. For Group, User and Responsible the source object is
        // looked up by sourceID and its ident is written. Any other type, or a source that is no
        // longer found, writes an empty string, which apply treats as having no source.
        try {
            switch (type) {
                case Group: {
                    IEPPSObject g = (IEPPSObject) GuardFactoryAbstract.getInstance().getGroup(sourceID);
                    packet.putString(g.ident());
                    break;
                }
                case User: {
                    IEPPSObject u = (IEPPSObject) GuardFactoryAbstract.getInstance().getUser(sourceID);
                    packet.putString(u.ident());
                    break;
                }
                case Responsible: {
                    IEPPSObject r = (IEPPSObject) GuardFactoryAbstract.getInstance().getResponsible(sourceID);
                    packet.putString(r.ident());
                    break;
                }
                default: {
                    packet.putString("");
                    break;
                }
            }
        } catch (GroupNotFoundException | UserNotFoundException | ResponsibleNotFoundException ex) {
            packet.putString("");
        }
        // The reference goes out as the ident of the object getRef finds, or as an empty string
        // when there is none. uuid must be set beforehand, since uuid.toString() is called
        // unconditionally.
        String ref = "";
        IEPPSObject r = (IEPPSObject) getRef();
        if (r != null) {
            ref = r.ident();
        }
        packet.putString(ref).putString(uuid.toString());
        return packet.createMarked();
    }

    /**
     * Распаковка объекта из массива байтов EPPS-объектов.
     *
     * @param remote     адрес сервера EPPS-объекта
     * @param originID   оригинальный идентификатор (локальный)
     * @param tz         временная зона источника данных (соответствующая remote),
     *                   в случае null считаем, что это локальное время
     * @param dataPacket массив данных EPPS-пакета, установленный маркер(mark) на начало пакета
     * @return true, если распаковка завершена успешно, иначе false
     */
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer dataPacket) {
        // Returns false when the packet is too short, or when a source or reference ident could
        // not be resolved locally. A failed ident is then kept in sourceIdent or refIdent so the
        // second apply can retry.
        boolean complete = true;
        try {
            // release sits in the finally block so it runs on every exit path after this mark,
            // including a short buffer.
            dataPacket.mark();
            // The seconds written by pack are scaled back to milliseconds and, when the sender's
            // zone is known, converted to UTC.
            time = tz != null ? AtomTime.toUTC(tz, new Timestamp(dataPacket.getDWord() * 1000)) : new java.sql.Timestamp(dataPacket.getDWord() * 1000);
            type = byOrdinal(FiscalType.values(), dataPacket.getWord(), FiscalType.Other);
            status = byOrdinal(LogStatus.values(), dataPacket.getWord(), LogStatus.Info);
            refType = byOrdinal(BroadcastType.values(), dataPacket.getWord(), BroadcastType.Unknown);
            login = dataPacket.getString();
            description = dataPacket.getString();
            remark = dataPacket.getString();
            // source, ref and uuid are read in pack's order, and all of them are consumed before
            // any lookup happens.
            String source = dataPacket.getString();
            String ref = dataPacket.getString();
            uuid = UUID.fromString(dataPacket.getString());

            // Each id is reset before its lookup so that a failed lookup never leaves a value from
            // earlier data.
            sourceID = -1;
            try {
                // An empty source ident means the sender had no source object, so sourceID stays
                // -1 and the record still counts as complete.
                if (!source.isEmpty()) {
                    // If this watcher lookup throws, the outer catch leaves sourceID at -1 and
                    // keeps the ident in sourceIdent, so the second apply will retry the source.
                    GuardFactoryAbstract.getInstance().getWatcher(originID);
                    try {
                        // Only Group, User and Responsible records carry a resolvable source; for
                        // other types a non-empty ident is ignored and sourceID remains -1.
                        switch (type) {
                            case Group:
                                sourceID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.GROUP, source, originID)).getId();
                                break;
                            case User:
                                sourceID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.USER, source, originID)).getId();
                                break;
                            case Responsible:
                                sourceID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, source, originID)).getId();
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                        Log.log("objectFactory", "fiscal.").error(ex, ex);
                        sourceID = -1;
                        sourceIdent = source;
                        complete = false;
                    }
                }
            } catch (Exception ex) {
                Log.log("objectFactory", "fiscal.").error(ex, ex);
                sourceID = -1;
                sourceIdent = source;
                complete = false;
            }
            refID = -1;
            if (!ref.isEmpty()) {
                try {
                    // The ident is searched among objects of the kind that refType.toEpps()
                    // selects, scoped by originID.
                    refID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(refType.toEpps(), ref, originID)).getId();
                } catch (Exception ex) {
                    Log.log("objectFactory", "fiscal.").error(ex, ex);
                    refID = -1;
                    refIdent = ref;
                    complete = false;
                }
            }

        } catch (OutOfBufferException e) {
            Log.log("objectFactory", "fiscal.").error(e, e);
            complete = false;
        } finally {
            dataPacket.release();
        }
        return complete;
    }

    /**
     * Пост-обработка при распаковке объекта из массива байтов EPPS-объектов.
     *
     * @param remote   адрес сервера EPPS-объекта
     * @param originID оригинальный идентификатор (локальный)
     * @param tz       временная зона источника данных (соответствующая remote),
     *                 в случае null считаем, что это локальное время
     * @return true, если пост-обработка завершена успешно, иначе false
     */
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        boolean complete = true;
        try {
            // Retries only what the first apply parked; an empty sourceIdent or refIdent means
            // that side was resolved or absent, and it is skipped.
            if (!sourceIdent.isEmpty()) {
                // If the watcher is missing, the source retry is abandoned with sourceIdent kept
                // so that a later call can try again; the ref retry below still runs.
                GuardFactoryAbstract.getInstance().getWatcher(originID);
                try {
                    switch (type) {
                        case Group:
                            sourceID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.GROUP, sourceIdent, originID)).getId();
                            break;
                        case User:
                            sourceID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.USER, sourceIdent, originID)).getId();
                            break;
                        case Responsible:
                            sourceID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, sourceIdent, originID)).getId();
                            break;
                        default:
                            break;
                    }
                    // Cleared only once the switch completes without throwing, so a resolved ident
                    // is not searched again and a failed one stays for another attempt.
                    sourceIdent = "";
                } catch (Exception ex) {
                    Log.log("objectFactory", "fiscal.").error(ex, ex);
                    sourceID = -1;
                    complete = false;
                }
            }
        } catch (WatcherNotFoundException ex) {
            ex.printStackTrace(System.err);
            complete = false;
        }
        // Same retry for the reference: success clears refIdent, and failure resets refID to -1
        // while keeping the ident.
        if (!refIdent.isEmpty()) {
            try {
                refID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(refType.toEpps(), refIdent, originID)).getId();
                refIdent = "";
            } catch (Exception ex) {
                Log.log("objectFactory", "fiscal.").error(ex, ex);
                refID = -1;
                complete = false;
            }
        }
        return complete;
    }

    /**
     * Получить объект, на который ссылается запись.
     * Возвращает null, если тип не определен или объект не найден
     *
     * @return объект-ссылка, интерпретацию которого нужно выполнить по полю refType
     */
    @Override
    public Object getRef() {
        // Each supported refType maps to one factory getter keyed by refID; a not-found exception,
        // or any other refType such as Unknown, yields null.
        try {
            switch (refType) {
                case Alarm:
                    return GuardFactoryAbstract.getInstance().getAlarm(refID);
                case Fault:
                    return GuardFactoryAbstract.getInstance().getFault(refID);
                case Object:
                    return GuardFactoryAbstract.getInstance().getObject(refID);
                case Group:
                    return GuardFactoryAbstract.getInstance().getGroup(refID);
                case Device:
                    return GuardFactoryAbstract.getInstance().getDevice(refID);
                case Customer:
                    return GuardFactoryAbstract.getInstance().getCustomer(refID);
                default:
                    break;
            }
        } catch (AlarmNotFoundException | ObjectNotFoundException | GroupNotFoundException | DeviceNotFoundException | CustomerNotFoundException | FaultNotFoundException ex) {
            // объект не найден - ссылки нет
        }
        return null;
    }

    @Override
    public IFiscal setRef(Object ref) {
        // The kind is derived from the object itself, and the matching interface then supplies the
        // id. An object of any other kind sets refType to Unknown and refID to -1, the state for
        // which getRef returns null.
        refType = BroadcastType.getBroadcastType(ref);
        switch (refType) {
            case Alarm:
                refID = ((IAlarm) ref).getId();
                break;
            case Fault:
                refID = ((IFault) ref).getId();
                break;
            case Object:
                refID = ((IGuardObject) ref).getId();
                break;
            case Group:
                refID = ((IGuardGroup) ref).getId();
                break;
            case Device:
                refID = ((IDevice) ref).getId();
                break;
            case Customer:
                refID = ((ICustomer) ref).getId();
                break;
            default:
                refType = BroadcastType.Unknown;
                refID = -1;
                break;
        }
        return this;
    }

    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.FISCAL;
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
    public String ident() {
        // The uuid text serves as the record's EPPS identity; pack writes the same string last, so
        // ident() and the packed uuid agree.
        return uuid.toString();
    }

    @Override
    public IFiscal setUpdated(Timestamp updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public IFiscal setNest(UUID nest) {
        this.nest = nest;
        return this;
    }

    @Override
    public long getWatcherId() {
        return this.watcherID;
    }

    @Override
    public IFiscal setWatcherId(long id) {
        watcherID = id;
        return this;
    }

    @Override
    public IFiscal rawUpdate() throws SQLException {
        return this;
    }


    @Override
    public UUID getUuid() {
        return this.uuid;
    }


    @Override
    public IFiscal setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

}
