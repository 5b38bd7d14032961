/*
 * Holds a role (id, name, remark, a set of permission ids, status bits, a watcher id and sync
 * identifiers) together with two encodings. createPacket and the byte-array constructor use a
 * length-prefixed record with the fields in one fixed order, ending with a permission count and
 * one dword per permission. pack and the four-argument apply form the sync encoding, which leaves
 * out roleID and watcherId. When a time zone is passed, updated is made local on writing and UTC
 * on reading. Permissions live in a TreeSet, so they are always written in ascending order.
 */
package smpo.common.prototypes;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IRole;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Toolbox;

//******************************************************************************************************************
public class RolePrototype implements IEPPSObject, IRole, IPackable {
    // Флаг удаления роли
    private static final int STATUS_DELETED = 0x8000;

    // Идентификатор роли
    protected long roleID = -1;
    // Имя роли
    protected String name = "";
    // Описание роли
    protected String remark = "";
    // Массив разрешений роли
    protected Set<Long> permissions = new TreeSet<>();

    // Идентификатор нити imonitor'а
    protected long watcherId = -1;
    // Статус роли
    protected int status = 0;
    // Уникальный идентификатор роли
    protected UUID uuid = null;
    // уникальный идентификатор облака для синхронизации
    protected UUID nest = null;
    // время обновления данных в таблице
    protected Timestamp updated = null;

    // Упакованный размер
    protected transient int packedSize = 0;

    //---------------------------------------------------------------------------------------------
    public RolePrototype() {
    }

    //---------------------------------------------------------------------------------------------
    public RolePrototype(byte[] packet, int offset) {
        // Decodes without any time zone conversion of updated.
        this(packet, offset, null);
    }

    //---------------------------------------------------------------------------------------------
    public RolePrototype(byte[] packet, int offset, TimeZone tz) {
        // The first word is the full record length, including the header; the value 0xFFFF escapes
        // to a following dword length, which makes the header six bytes.
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        if (sz == 0xFFFF) {
            sz = (int)Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        // A record no longer than its header carries no fields and leaves all defaults in place.
        if (sz > packedSize) {
            roleID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            // An all-ones dword decodes to -1, the no-id default; watcherId is handled the same
            // way below.
            if (roleID == 0xFFFFFFFFL)
                roleID = -1;
            name = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            remark = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            // status follows the two strings directly; this order must stay in step with
            // createPacket.
            status = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            watcherId = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (watcherId == 0xFFFFFFFFL)
                watcherId = -1;
            String uuidString = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            // Blank text decodes to a null UUID, the form createPacket writes for null.
            if (!uuidString.trim().isEmpty())
                uuid = UUID.fromString(uuidString);
            String nestString = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            if (!nestString.trim().isEmpty())
                nest = UUID.fromString(nestString);
            // Epoch milliseconds; with a zone given, they are taken as local time and turned into
            // UTC. A null updated was written as 0, so it comes back as the epoch instant rather
            // than null.
            updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
            if (tz != null)
                updated = AtomTime.toUTC(tz, updated);
            packedSize += 8;
            // The permission block is a word count followed by that many dwords; for example, {3,
            // 7} takes 2 + 2·4 = 10 bytes.
            int cnt = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            // The set is cleared before filling so it holds exactly what the packet lists;
            // repeated ids collapse into one entry because it is a set.
            permissions.clear();
            for (int i = 0; i < cnt; i++) {
                permissions.add(Toolbox.unpackDWord(packet, offset + packedSize));
                packedSize += 4;
            }
        }
        // Произошла коррекция длины поля
        if (sz != packedSize) packedSize = sz;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public byte[] createPacket(TimeZone tz) {
        byte[] packet = Toolbox.packDWord(roleID);
        // Null name and remark are written as empty strings, so they decode as empty strings, not
        // null.
        packet = Toolbox.append(packet, Toolbox.packString(name == null ? "" : name));
        packet = Toolbox.append(packet, Toolbox.packString(remark == null ? "" : remark));
        packet = Toolbox.append(packet, Toolbox.packWord(status));
        packet = Toolbox.append(packet, Toolbox.packDWord(watcherId));
        packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));
        packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
        // A null updated is written as 0; with a zone given, the UTC value is shifted to local
        // time first.
        packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
        // The count is packed as a word and the reader reads a word, so the set size has to fit in
        // 16 bits.
        packet = Toolbox.append(packet, Toolbox.packWord(permissions.size()));
        for (long permissionID : permissions)
            packet = Toolbox.append(packet, Toolbox.packDWord(permissionID));
        // A 100-byte body gets the header word 102; once body plus two reaches 0xFFFF, the escape
        // word and then a dword of body plus six are written instead.
        if (packet.length + 2 >= 0xFFFF)
            return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
        else
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public byte[] createPacket() {
        // Writes updated without any time zone conversion.
        return createPacket(null);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public int getPackedSize() {
        // Equals the declared record length after byte decoding, and 0 for roles built any other
        // way.
        return packedSize;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public long getId() {
        return roleID;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public IRole setId(long roleID) {
        this.roleID = roleID;
        return this;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public String getName() {
        return name;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public IRole setName(String name) {
        this.name = name;
        return this;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public String getRemark() {
        return remark;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public IRole setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public Set<Long> getPermissions() {
        // Returns the live set, so changes made by the caller change the role.
        return permissions;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public IRole setPermissions(Set<Long> permissions) {
        // Stores the caller's set itself, not a copy; later apply calls refill that same object in
        // place.
        this.permissions = permissions;
        return this;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Only the name is shown.
        return this.name;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public boolean isDeleted() {
        // Deletion is bit 0x8000 of status; the other status bits are independent of it.
        return (status & STATUS_DELETED) != 0;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public IRole setDeleted(boolean on) {
        // Touches only that bit: status 0x0001 becomes 0x8001 when deleted and returns to 0x0001
        // when restored.
        if (on)
            status |= STATUS_DELETED;
        else
            status &= ~STATUS_DELETED;
        return this;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public long getWatcherId() {
        return watcherId;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public IRole setWatcherId(long id) {
        // The given id is not stored; watcherId is set only by the byte-array constructor.
        return this;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.ROLE;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public String ident() {
        // The UUID string is the sync identity, so uuid must be set before this is called.
        return uuid.toString();
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public Object createInstance(byte[] packet, int offset) {
        // Decodes with no time zone.
        return new RolePrototype(packet, offset);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public EPPSBuffer pack(TimeZone tz) {
        // The sync form carries neither roleID nor watcherId, and its field order must match
        // apply.
        EPPSBuffer packet = new EPPSBuffer()
                .putString(name)
                .putString(remark)
                .putWord(status)
                .putString(uuid == null ? "" : uuid.toString())
                .putString(nest == null ? "" : nest.toString())
                .putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime());
        // Permissions follow as a word count and one dword each, in the set's ascending order.
        packet.putWord(permissions.size());
        for (long p : permissions)
            packet.putDWord(p);
        return packet.createMarked();
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        try {
            // Every value is read into locals first, so a short buffer or bad UUID text throws
            // before any field of the role is changed.
            packet.mark();
            String newName = packet.getString();
            String newRemark = packet.getString();
            int newStatus = packet.getWord();
            String uuidString = packet.getString();
            String nestString = packet.getString();
            long time = packet.getLong();
            // The permission block is read last, mirroring pack.
            int cnt = packet.getWord();
            Set<Long> newPermissions = new TreeSet<>();
            while (cnt-- > 0)
                newPermissions.add(packet.getDWord());
            // An empty or blank string stands for no UUID, mirroring how pack writes a null one.
            UUID newUuid = uuidString.trim().isEmpty() ? null : UUID.fromString(uuidString);
            UUID newNest = nestString.trim().isEmpty() ? null : UUID.fromString(nestString);
            // Fields are committed only after every read and UUID parse has succeeded.
            name = newName;
            remark = newRemark;
            status = newStatus;
            uuid = newUuid;
            nest = newNest;
            updated = tz != null ? AtomTime.toUTC(tz, new Timestamp(time)) : new Timestamp(time);
            // The existing set is refilled rather than replaced, so any reference obtained from
            // getPermissions sees the new contents.
            permissions.clear();
            permissions.addAll(newPermissions);
        } catch (OutOfBufferException e) {
            // A short buffer reports false and leaves the role exactly as it was.
            return false;
        } finally {
            // release in finally pairs with mark on every path.
            packet.release();
        }
        return true;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        // Without a buffer there is nothing to apply, and success is reported.
        return true;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public UUID getUuid() {
        return uuid;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public UUID getNest() {
        return nest;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public Timestamp getUpdated() {
        return updated;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public IRole setUpdated(Timestamp time) {
        updated = time;
        return this;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public IRole setNest(UUID uuid) {
        nest = uuid;
        return this;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public IRole setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public IRole rawUpdate() throws SQLException {
        // No storage is touched; the role itself is returned.
        return this;
    }
}
//******************************************************************************************************************
