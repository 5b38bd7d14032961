/*
 * Holds a report template (an id, a name, a parsed JSON body, version, status bits, a watcher id
 * and sync identifiers) and moves it through two encodings. createPacket builds the byte-array
 * form and the byte-array constructor reads it back: a length header first, then the fields in one
 * fixed order that both sides must share. pack builds the sync form and the four-argument apply
 * reads it; this form leaves out id and watcherId, and apply takes watcherId from originID. When a
 * time zone is passed, updated is shifted to local time on writing and back to UTC on reading.
 * updateFromTemplate swaps in new JSON and derives name and isNew from its keys.
 */
package smpo.common.prototypes;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.ReportTemplate;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Toolbox;

//******************************************************************************************************************
public class ReportTemplatePrototype implements IPackable, IEPPSObject, ReportTemplate, Comparable<ReportTemplate> {
    // Флаг удаления шаблона
    private static final int STATUS_DELETED = 0x8000;

    // Идентификатор объекта для построения отчета
    protected long id = -1;
    // Наименование шаблона
    protected String name = "";
    // Json шаблона
    protected JsonObject template = null;
    // Версия шаблона
    protected int version = 0;
    // Идентификатор таблицы imonitor'а
    protected long watcherId = -1;
    // Флаг статуса шаблона
    protected int status = 0;
    // Уникальный идентификатор шаблона для синхронизации
    protected UUID uuid = null;
    // Облако БД
    protected UUID nest = null;
    // Время обновления шаблона
    protected Timestamp updated = null;
    // Признак шаблона нового формата (с полем "name")
    protected boolean isNew = false;

    // Упакованный размер
    protected transient int packedSize = 0;

    //------------------------------------------------------------------------------------------------
    public ReportTemplatePrototype() {
    }

    //------------------------------------------------------------------------------------------------
    public ReportTemplatePrototype (byte[] packet, int offset) {
        // Delegates with no time zone, so updated is taken exactly as stored in the packet, with
        // no conversion.
        this(packet, offset, null);
    }

    //------------------------------------------------------------------------------------------------
    public ReportTemplatePrototype (byte[] packet, int offset, TimeZone tz) {
        // The first word is the total record length, including this header; the value 0xFFFF means
        // the real length follows as a dword, which makes the header six bytes instead of two.
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        if (sz == 0xFFFF) {
            sz = (int)Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        // A declared length no larger than the header means an empty record, so every field keeps
        // its default.
        if (sz > packedSize) {
            id = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            // An all-ones dword is read back as -1, the default meaning no id; watcherId is
            // handled the same way below.
            if (id == 0xFFFFFFFFL)
                id = -1;
            // Strings have variable length, so each one's size is read from the packet with
            // packedStringSize, and the offset must advance by it before the next field is read.
            name = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            // The template travels as JSON text and is parsed back into an object; text that is
            // not a JSON object makes getAsJsonObject throw, so the constructor fails.
            template = JsonParser.parseString(Toolbox.unpackString(packet, offset + packedSize)).getAsJsonObject();
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            version = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            status = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            watcherId = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (watcherId == 0xFFFFFFFFL)
                watcherId = -1;
            String uuidString = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            // A blank string stands for a null UUID, matching how createPacket writes one.
            if (!uuidString.trim().isEmpty())
                uuid = UUID.fromString(uuidString);
            String nestString = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            if (!nestString.trim().isEmpty())
                nest = UUID.fromString(nestString);
            // Read as epoch milliseconds; with a zone given, the value is treated as local time
            // and converted to UTC, the inverse of createPacket(tz). A null updated was written as
            // 0, so it comes back as the epoch instant rather than null.
            updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
            if (tz != null)
                updated = AtomTime.toUTC(tz, updated);
            packedSize += 8;
            // isNew comes from the content: a top-level "name" key in the JSON marks the newer
            // template format.
            if (template.has("name")) isNew = true;
        }
        // Произошла коррекция длины поля
        if (packedSize != sz) packedSize = sz;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public byte[] createPacket() {
        // Writes updated without any time zone conversion.
        return createPacket(null);

    }

    //------------------------------------------------------------------------------------------------
    @Override
    public byte[] createPacket(TimeZone tz) {
        // Field order here must match the byte-array constructor exactly: id, name, template,
        // version, status, watcherId, uuid, nest, updated.
        byte[] packet = Toolbox.packDWord(id);
        packet = Toolbox.append(packet, Toolbox.packString(name));
        packet = Toolbox.append(packet, Toolbox.packString(template.toString()));
        packet = Toolbox.append(packet, Toolbox.packWord(version));
        packet = Toolbox.append(packet, Toolbox.packWord(status));
        packet = Toolbox.append(packet, Toolbox.packDWord(watcherId));
        packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));
        packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
        // A null updated is written as 0; with a zone given, the UTC value is shifted to local
        // time before its milliseconds are taken.
        packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
        // The header counts itself, so a 100-byte body gets the word 102. From a 65533-byte body
        // on, body plus two would reach 0xFFFF, which is reserved as the escape, so the word
        // 0xFFFF and then a dword of body plus six are written instead.
        if (packet.length + 2 >= 0xFFFF)
            return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
        else
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public int getPackedSize() {
        // Set only by the byte-array constructor, where it ends up equal to the length declared in
        // the header; on an instance built any other way it stays 0.
        return packedSize;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public ReportTemplate updateFromTemplate(String temp) {
        // The JSON is parsed before anything else changes, so invalid text throws and leaves the
        // object untouched.
        template = JsonParser.parseString(temp).getAsJsonObject();
        // "name" is checked after "titleTemplate", so when both keys exist "name" wins; when
        // neither exists, the previous name is kept.
        if (template.has("titleTemplate"))
            name = template.get("titleTemplate").getAsString();
        if (template.has("name")) {
            // isNew is set here but never cleared, so a later template without "name" leaves it
            // true.
            isNew = true;
            name = template.get("name").getAsString();
        }
        // Если все же не определилось имя для отчета, то присваиваем ему
        // дефолтное с идентификатором шаблона
        if (name.isEmpty()) name = "report-" + id;
        // Returns this for chaining; for example, with id 42 and no usable name, the template ends
        // up named report-42.
        return this;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public boolean isNew() {
        return isNew;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public long getWatcherId() {
        return watcherId;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public String getName() {
        return name;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public JsonObject getTemplate() {
        return template;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public ReportTemplate setWatcherId(long watcherId) {
        this.watcherId = watcherId;
        return this;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public long getId() {
        return id;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public ReportTemplate setId(long id) {
        this.id = id;
        return this;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public int getVersion() {
        return version;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public ReportTemplate setVersion(int version) {
        this.version = version;
        return this;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public boolean isDeleted() {
        // Only bit 0x8000 of status carries the deleted mark; the other bits are independent of
        // it.
        return (status & STATUS_DELETED) != 0;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public ReportTemplate setDeleted(boolean on) {
        // Sets or clears only that bit: status 0x0003 becomes 0x8003 when deleted and returns to
        // 0x0003 when restored.
        if (on)
            status |= STATUS_DELETED;
        else
            status &= ~STATUS_DELETED;
        return this;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public int compareTo(ReportTemplate o) {
        // Ordering is by name alone, using case-sensitive String comparison, so two templates with
        // equal names compare as 0.
        return this.name.compareTo(o.getName());
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // id, the template JSON and nest are left out of the text.
        return "ReportTemplate{" + "name=" + name + ", version=" + version + ", watcherId=" + watcherId + ", status=" + status + ", uuid=" + uuid + ", updated=" + updated + '}';
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.REPORT;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public String ident() {
        // The sync identity is the UUID string, so uuid must be set before ident is called.
        return uuid.toString();
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public Timestamp getUpdated() {
        return updated;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public UUID getNest() {
        return nest;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public UUID getUuid() {
        return uuid;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public ReportTemplate setUpdated(Timestamp time) {
        updated = time;
        return this;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public ReportTemplate setNest(UUID uuid) {
        nest = uuid;
        return this;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public ReportTemplate setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public ReportTemplate rawUpdate() throws SQLException {
        // Returns this without touching any storage.
        return this;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public EPPSBuffer pack(TimeZone tz) {
        // The sync form carries neither id nor watcherId, and its field order must match apply.
        return new EPPSBuffer()
                .putString(name)
                .putString(template.toString())
                .putWord(version)
                .putWord(status)
                .putString(uuid == null ? "" : uuid.toString())
                .putString(nest == null ? "" : nest.toString())
                .putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime())
                .createMarked();
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        try {
            packet.mark();
            // watcherId is not carried in the sync form, so the origin id is stored in its place
            // before any buffer reads.
            watcherId = originID;
            name = packet.getString();
            template = JsonParser.parseString(packet.getString()).getAsJsonObject();
            version = packet.getWord();
            status = packet.getWord();
            String uuidString = packet.getString();
            // Blank strings decode to null, because pack writes a null UUID as an empty string.
            uuid = uuidString.trim().isEmpty() ? null : UUID.fromString(uuidString);
            String nestString = packet.getString();
            nest = nestString.trim().isEmpty() ? null : UUID.fromString(nestString);
            // Converted back to UTC when a zone is given, undoing the local shift made in pack.
            updated = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong())) : new Timestamp(packet.getLong());
            if (template.has("name")) isNew = true;
        } catch (OutOfBufferException e) {
            // A buffer that runs out before all fields are read produces false instead of an
            // exception.
            return false;
        } finally {
            // release sits in finally, so each mark is paired with it on both success and failure.
            packet.release();
        }

        return true;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        // The variant without a buffer changes nothing and reports success.
        return true;
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public Object createInstance(byte[] packet, int offset) {
        // Instances built this way decode with no time zone.
        return new ReportTemplatePrototype(packet, offset);
    }
}
//******************************************************************************************************************
