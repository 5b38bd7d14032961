/*
 * Holds the guard schedule for one object: its ids, a table of per-weekday entries, a deadline, a
 * status word with a deleted flag, and the uuid, nest and updated fields used for syncing. It has
 * two wire forms. createPacket writes a length-prefixed byte packet that the byte-array
 * constructor reads back. pack writes an EPPSBuffer that the four-argument apply reads back; apply
 * looks the object up by its ident and, if that fails, keeps the ident so the three-argument apply
 * can retry later. check and getWatchGraph both go through getWatchDay and WatchHelper.check to
 * work out the guard type at a moment or across a week.
 */
package smpo.common.primitives;

import static smpo.common.toolbox.Toolbox.append;
import static smpo.common.toolbox.Toolbox.packDWord;
import static smpo.common.toolbox.Toolbox.packLong;
import static smpo.common.toolbox.Toolbox.packString;
import static smpo.common.toolbox.Toolbox.packWord;
import static smpo.common.toolbox.Toolbox.unpackDWord;
import static smpo.common.toolbox.Toolbox.unpackLong;
import static smpo.common.toolbox.Toolbox.unpackString;
import static smpo.common.toolbox.Toolbox.unpackWord;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.ConfigType;
import smpo.common.enums.GuardType;
import smpo.common.exceptions.CodeNotFoundException;
import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IWatch;
import smpo.common.interfaces.IWatchDay;
import smpo.common.prototypes.GuardFactoryAbstract;
import smpo.common.prototypes.ObjectFactoryAbstract;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

public class WatchPrototype implements IPackable, IWatch, IConfigurable, IEPPSObject {

    /**
     * High bit of the status word. isDeleted and setDeleted touch only this bit; the other bits
     * travel through both wire forms as they are.
     */
    private static final int FLAG_DELETED = 0x8000;
    /**
     * -1 means unset. The unpacking constructor turns the all-ones dword 4294967295 back into -1
     * for this field and the two below.
     */
    protected long objectID = -1;
    protected long watchID = -1;
    protected long watcherID = -1;
    /**
     * While the current time is before this, check returns Full without looking at the table, so
     * the epoch-0 default never forces Full.
     */
    protected Timestamp deadline = new Timestamp(0);
    protected List<IWatchDay> table = new ArrayList<>();
    protected String copyTags = "";
    protected int status = 0;
    /**
     * Bytes used by the byte-array constructor. It stays 0 for objects built any other way.
     */
    protected transient int packedSize = 0;
    /**
     * Ident of an object that apply could not resolve. When this is non-empty, a lookup is pending
     * for the three-argument apply.
     */
    protected transient String objectIdent = "";

    protected UUID uuid = null;
    protected UUID nest = null;

    protected Timestamp updated = null;

    public WatchPrototype() {
    }

    public WatchPrototype(byte[] packet, int offset) {
        this(packet, offset, null);
    }

    /**
     * The header is a 2-byte total size, or the marker 65535 followed by a 4-byte size. With tz
     * given, the stored updated value is read as local time in that zone and turned back into UTC.
     */
    public WatchPrototype(byte[] packet, int offset, TimeZone tz) {
        this();
        int sz = unpackWord(packet, offset);
        packedSize += 2;
        if (sz == 65535) {
            sz = (int) unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        // A declared size no larger than the header means an empty record, and every field keeps
        // its default.
        if (sz > packedSize) {
            watchID = unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (watchID == 4294967295L) {
                watchID = -1;
            }
            watcherID = unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (watcherID == 4294967295L) {
                watcherID = -1;
            }
            objectID = unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (objectID == 4294967295L) {
                objectID = -1;
            }
            table.clear();
            int cnt = unpackWord(packet, offset + packedSize);
            packedSize += 2;
            for (int i = 0; i < cnt; i++) {
                // Each day record reports how many bytes it used, and the cursor moves past them.
                WatchDayPrototype r = new WatchDayPrototype(packet, offset + packedSize, tz);
                packedSize += r.getPackedSize();
                table.add(r);
            }
            // The deadline travels in seconds, so that a present-day time fits the dword.
            deadline = new Timestamp(unpackDWord(packet, offset + packedSize) * 1000);
            packedSize += 4;
            status = unpackWord(packet, offset + packedSize);
            packedSize += 2;
            // A blank string leaves uuid null. Any other text goes through UUID.fromString, which
            // throws on malformed input.
            String uuidString = unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            if (!uuidString.trim().isEmpty()) uuid = UUID.fromString(uuidString);
            String nestString = unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            if (!nestString.trim().isEmpty()) nest = UUID.fromString(nestString);
            updated = new Timestamp(unpackLong(packet, offset + packedSize));
            if (tz != null) {
                updated = AtomTime.toUTC(tz, updated);
            }
            packedSize += 8;
        }
        // The cursor is forced to the declared size, so callers that advance by getPackedSize skip
        // any trailing bytes. For example, a header of 40 over a shorter body still reports 40.
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    @Override
    public byte[] createPacket() {
        return createPacket(null);
    }

    @Override
    public byte[] createPacket(TimeZone tz) {
        // Field order must match the byte-array constructor exactly, or every field after the
        // mismatch is read from the wrong offset.
        byte[] packet = packDWord(watchID);
        packet = append(packet, packDWord(watcherID));
        packet = append(packet, packDWord(objectID));
        packet = append(packet, packWord(table.size()));
        for (IWatchDay r : table) {
            packet = append(packet, r.createPacket(tz));
        }
        // Milliseconds are cut to whole seconds, so a round trip loses the sub-second part.
        packet = append(packet, packDWord(deadline.getTime() / 1000));
        packet = append(packet, packWord(status));
        packet = append(packet, packString(uuid == null ? "" : uuid.toString()));
        packet = append(packet, packString(nest == null ? "" : nest.toString()));
        // A null updated is written as 0 and comes back as Timestamp(0), not null.
        packet = append(packet, packLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
        // When the body plus a 2-byte header would reach 65535, the long header is used: the
        // marker, then a dword total that counts all 6 header bytes. A 70000-byte body gets 70006;
        // a 100-byte body gets the word 102.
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
    public IWatchDay getWatchDay(int wd) {
        for (IWatchDay d : table) {
            if (d.getWeekDay() == wd) {
                return d;
            }
        }
        return null;
    }

    @Override
    public List<WatchGraph> getWatchGraph(String tz, Date day) {
        List<WatchGraph> result = new ArrayList();
        // получить понедельник
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(tz));
        c.setTimeInMillis(day.getTime());
        // Steps back one day at a time before the time is zeroed, so a Monday input stays in its
        // own week.
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            c.add(Calendar.DAY_OF_MONTH, -1);
            // уменьшаем текущий день до понедельника
        }
        // ставим время на 00:00
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.setTimeZone(TimeZone.getTimeZone(tz));

        // рассчитываем границы графика
        Calendar start = (Calendar) c.clone();
        Calendar stop = Calendar.getInstance(TimeZone.getTimeZone(tz));
        stop.setTimeInMillis(c.getTimeInMillis());
        stop.add(Calendar.DAY_OF_MONTH, 7); // следующий понедельник
        stop.setTimeZone(TimeZone.getTimeZone(tz));

        // недельный график
        int wd = c.get(Calendar.DAY_OF_WEEK);
        result.add(new WatchGraph(wd));
        while (c.before(stop)) { // перебираем все дни недели
            WatchGraph wg = result.get(result.size() - 1); // обязательно что-то будет
            if (wg.getDayOfWeek() != wd) { // смена дня недели
                wg = new WatchGraph(wd); // создаём новое представление дня
                result.add(wg);
            }
            // Each slot is checked against the entry for its own weekday. A weekday missing from
            // the table passes null to WatchHelper.check.
            WatchRecord wr = WatchHelper.check(getWatchDay(wd), c.getTime());
            wg.append(wr);
            c.add(Calendar.MINUTE, 10);
            wd = c.get(Calendar.DAY_OF_WEEK);
        }
        // подготовить посуточные графики
        for (wd = 10; wd < 13; wd++) {
            c = (Calendar) start.clone();
            stop = Calendar.getInstance(TimeZone.getTimeZone(tz));
            stop.setTimeInMillis(c.getTimeInMillis());
            stop.add(Calendar.DAY_OF_MONTH, 1); // следующий день
            stop.setTimeZone(TimeZone.getTimeZone(tz));
            WatchGraph wg = new WatchGraph(wd); // создаём представление дня
            result.add(wg);
            // заполняем интервалами в десять минут
            while (c.before(stop)) { // перебираем все интервалы дня
                WatchRecord wr = WatchHelper.check(getWatchDay(wd), c.getTime());
                wg.append(wr);
                c.add(Calendar.MINUTE, 10);
            }
        }
        return result;
    }

    @Override
    public GuardType check(long objectID, Date day) {
        // до истечения срока действует полная охрана
        if (AtomTime.currentTime().before(deadline)) return GuardType.Full;
        GuardType rec = GuardType.None;
        IWatchDay wd;
        try {
            IGuardObject o = GuardFactoryAbstract.getInstance().getObject(objectID);
            // The object's guard code for the day picks the table entry, so the key need not be
            // the calendar weekday.
            wd = getWatchDay(o.getGuardCode(day));
        } catch (ObjectNotFoundException | CodeNotFoundException ex) {
            // Fallback when the object or its code is missing: the UTC day of week, from 1 for
            // Sunday to 7 for Saturday.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(day.getTime());
            wd = getWatchDay(c.get(Calendar.DAY_OF_WEEK));
        }
        if (wd != null) {
            WatchRecord wr = WatchHelper.check(wd, day);
            if (wr != null) {
                rec = wr.getType();
            }
        }

        return rec;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        List<Map<String, Object>> list = new ArrayList<>();
        map.put("deadline", deadline.getTime() + "");
        map.put("timetable", list);
        for (IWatchDay watchDay : table) {
            Map<String, Object> day = new HashMap<>();
            day.put("day", WatchHelper.getDayCode(watchDay.getWeekDay()));
            day.put("hours", watchDay.getSchedule().get("schedule").getAsJsonArray());
            list.add(day);
        }
        return map;
    }

    @Override
    public ConfigDescriptor getConfig() {
        try {
            ConfigDescriptor c = ConfigDescriptor.getConfig("График охраны", "wactch_graph", getClass(), this, true);
            c.get("table").setOption("class", ConfigType.STRING, WatchDayPrototype.class.getName());
            c.get("copyTags").setValue(""); // очистить теги
            for (ConfigDescriptor r : (List<ConfigDescriptor>) c.get("table").getValue()) {
                r.get("record").setOption("template", ConfigType.PAGE, new WatchRecord().getConfig().getValue())
                        .setOption("class", ConfigType.STRING, WatchRecord.class.getName());
            }
            return c;
        } catch (IllegalArgumentException | IOException | IllegalAccessException | KeyNotFoundException ex) {
            return null;
        }
    }

    @Override
    public void setConfig(ConfigDescriptor config) throws Exception {
        // The table is emptied before ConfigDescriptor.setConfig fills fields from config.
        // copyTags is then read straight from the descriptor.
        table.clear();
        ConfigDescriptor.setConfig(config, getClass(), this);
        copyTags = (String) config.get("copyTags").getValue();
    }

    @Override
    public boolean isDeleted() {
        return (status & FLAG_DELETED) != 0;
    }

    @Override
    public IWatch setDeleted(boolean on) {
        if (on) {
            // Sets or clears only the deleted bit; the other status bits stay as they were.
            status |= FLAG_DELETED;
        } else {
            status &= ~FLAG_DELETED;
        }
        return this;
    }

    @Override
    public long getWatcherId() {
        return watcherID;
    }

    @Override
    public IWatch setWatcherId(long id) {
        watcherID = id;
        return this;
    }

    @Override
    public long getId() {
        return watchID;
    }

    @Override
    public IWatch setId(long id) {
        this.watchID = id;
        return this;
    }

    @Override
    public String getCopyTags() {
        return copyTags;
    }

    @Override
    public List<IWatchDay> getTable() {
        // Returns the live list, so a caller's changes alter this watch.
        return table;
    }

    @Override
    public long getObjectId() {
        return objectID;
    }

    @Override
    public IWatch setObjectId(long objectID) {
        this.objectID = objectID;
        return this;
    }

    @Override
    public Timestamp getDeadline() {
        return deadline;
    }

    @Override
    public IWatch setDeadline(Timestamp deadline) {
        this.deadline = deadline;
        return this;
    }

    @Override
    public IWatch setTable(List<IWatchDay> table) {
        // Stores the given list itself; later changes to it show through getTable.
        this.table = table;
        return this;
    }

    @Override
    public String toString() {
        return "Watch{"
                + "objectID=" + objectID
                + ", watchID=" + watchID
                + ", watcherID=" + watcherID
                + ", uuid=" + uuid + '}';
    }

    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.WATCH;
    }

    @Override
    public String ident() {
        return uuid.toString();
    }

    @Override
    public Timestamp getUpdated() {
        return updated;
    }

    @Override
    public UUID getNest() {
        return nest;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public IWatch setUpdated(Timestamp updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public IWatch setNest(UUID uuid) {
        this.nest = uuid;
        return this;
    }

    @Override
    public IWatch setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public IWatch rawUpdate() throws SQLException {
        return this;
    }

    @Override
    public EPPSBuffer pack(TimeZone tz) {
                String numObject;
        try {
            numObject=((IEPPSObject) GuardFactoryAbstract.getInstance().getObject(objectID)).ident();
        } catch (ObjectNotFoundException ex) {
            Log.log("objectFactory", String.valueOf(objectID)).error(ex, ex);
            numObject="";
        }              
        EPPSBuffer packet = new EPPSBuffer()
              .putString(numObject)
              .putWord(table.size());
        for (IWatchDay r : table) {
            packet.append(((WatchDayPrototype) r).pack(tz));
        }        
        packet.putDWord(deadline != null && deadline.getTime() > 0
              ? (tz != null ? AtomTime.toLocal(tz, deadline) : deadline).getTime() / 1000 : 0)
              .putWord(status)
              .putString(uuid == null ? "" : uuid.toString())
              .putString(nest == null ? "" : nest.toString())
              .putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime());
        return packet.createMarked();
    }

    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        boolean complete = true;
        try {
            packet.mark();            
            // The sender's origin becomes the watcher, because the buffer carries no watcher id.
            watcherID = originID;
            String ident = packet.getString();
            try {
                // A null search result is handled like any lookup failure: the ident is kept for
                // the three-argument apply and complete becomes false.
                IIdentifiable object = (IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID);
                if (object == null) {
                    throw new ObjectNotFoundException(ident);
                }
                objectID = object.getId();
            } catch (Exception ex) {
                Log.log("objectFactory", "watch. object: " + ident).error(ex, ex);
                objectID = -1;
                objectIdent = ident;
                complete = false;
            }
            List<IWatchDay> watchDays = new ArrayList<>();
            int cnt = packet.getWord();
            for (int i = 0; i < cnt; i++) {
                // The factory reads each day record from the same buffer, which moves the read
                // position past it.
                IWatchDay r = (IWatchDay) ObjectFactoryAbstract.getInstance().create(remote, IWatchDay.class, originID, tz, packet);
                watchDays.add(r);
            }
            // With a table already present, only entries whose weekday matches an incoming day
            // take its schedule and record plus this watchID. Incoming days with no match are
            // dropped, and unmatched local days stay.
            if (!table.isEmpty()) { // инкрементальное обновление
                table.forEach((wd) -> {
                    for (IWatchDay watchDay : watchDays) {
                        if (wd.getWeekDay() == watchDay.getWeekDay()) {
                            wd.setWatchId(watchID)
                                    .setSchedule(watchDay.getSchedule())
                                    .setRecord(watchDay.getRecord());
                        }
                    }
                });
            } else {
                table.addAll(watchDays);
            }
            // Seconds become milliseconds. With tz given, the value is read as local time and
            // moved back to UTC, the reverse of pack.
            deadline = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000)) : new Timestamp(packet.getDWord() * 1000);
            status = packet.getWord();
            String uuidString = packet.getString();
            uuid = uuidString.trim().isEmpty() ? null : UUID.fromString(uuidString);
            String nestString = packet.getString();
            nest = nestString.trim().isEmpty() ? null : UUID.fromString(nestString);
            updated = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong())) : new Timestamp(packet.getLong());
        } catch (OutOfBufferException ex) {
            Log.log("objectFactory", String.valueOf(uuid)).error(ex, ex);
            complete = false;
        } finally {
            packet.release();
        }
        return complete;
    }

    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        boolean complete = true;
        if (!objectIdent.isEmpty()) {
            try {
                objectID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, objectIdent, originID)).getId();
                Log.log("objectFactory", "WatchPrototype: " + ident()).info("ObjectID applied ident" + objectIdent + " id " + objectID);
                objectIdent = "";
            } catch (Exception ex) {
                Log.log("objectFactory", "watch. " + uuid + " object: " + objectIdent).error(ex, ex);
                objectID = -1;
                complete = false;
            }
        }
        return complete;
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new WatchPrototype(packet, offset, null);
    }

}
