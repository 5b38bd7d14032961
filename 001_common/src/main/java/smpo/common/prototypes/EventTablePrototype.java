/*
 * Holds an event table (id, watcher id, name, 16-bit flag word and a list of converts) and moves
 * it between three forms: a size-prefixed byte packet (the byte constructor and createPacket), an
 * EPPS buffer (pack and apply), and an XML export. Both readers rebuild the converts and sort each
 * one into disabled (blocked) or enabled (unblocked, but only when the table id is not -1),
 * setting the matching flag bit. Both binary writers drop converts whose convert id is -1. When a
 * time zone is given, they write updated shifted to local time, and the readers shift it back to
 * UTC. Adding to converts directly leaves enabled, disabled and the derived flag bits unchanged.
 */
package smpo.common.prototypes;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IEventConvert;
import smpo.common.interfaces.IEventTable;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

public class EventTablePrototype implements IEventTable, IEPPSObject,IPackable {

    /**
     * Bit masks inside flags; FLAG_DELETED is the top bit of the 16-bit word that the packet
     * formats carry.
     */
    protected static final int FLAG_LOCKED = 0x01;
    protected static final int FLAG_BLOCKED_EXISTS = 0x02;
    protected static final int FLAG_UNBLOCKED_EXISTS = 0x04;
    protected static final int FLAG_DELETED = 0x8000;
    /**
     * -1 means no id; the packet reader maps the all-ones dword back to this value.
     */
    protected long id = -1;
    protected String name = "";
    protected int flags = 0;
    protected long watcherID = -1;
    /**
     * Copy-on-write lists let the lookup loops iterate without a ConcurrentModificationException
     * while another thread adds or clears entries.
     */
    protected List<IEventConvert> converts = new CopyOnWriteArrayList<IEventConvert>();
    protected List<IEventConvert> enabled = new CopyOnWriteArrayList<IEventConvert>();
    protected List<IEventConvert> disabled = new CopyOnWriteArrayList<IEventConvert>();
    protected UUID uuid = null;
    protected UUID nest = null;
    protected Timestamp updated = null;
    /**
     * Размер объекта, если объект был распакован из потока байт
     */
    protected transient int packedSize = 0;

    public EventTablePrototype() {
    }

    public EventTablePrototype(String name, long watcherID) {
        this.name = name;
        this.watcherID = watcherID;
    }

    public EventTablePrototype(byte[] packet, int offset) {
        this(packet, offset, null);
    }

    /**
     * Layout read here: a word size (65535 escapes to a following dword size), then dword id,
     * dword watcher id, string name, word flags, word convert count, the converts, then optionally
     * long updated, string nest and string uuid. The size counts its own prefix bytes.
     */
    public EventTablePrototype(byte[] packet, int offset, TimeZone tz) {
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        if (sz == 65535) {
            sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        // A size that covers only the prefix (for example 2) is an empty record, and every field
        // keeps its default.
        if (sz > packedSize) {
            id = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            // The all-ones dword is read back as -1, the same value as the default meaning no id.
            if (id == 0xFFFFFFFFL) {
                id = -1;
            }
            watcherID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (watcherID == 0xFFFFFFFFL) {
                watcherID = -1;
            }
            name = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            flags = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            int cnt = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            while (cnt-- > 0) {
                IEventConvert cv = new EventConvertPrototype(packet, offset + packedSize, tz);
                packedSize += ((IPackable) cv).getPackedSize();
                converts.add(cv);
                if (cv.isBlocked()) {
                    disabled.add(cv);
                    flags |= FLAG_BLOCKED_EXISTS;
                } else {
                    // When the table id is -1, unblocked converts land only in converts, and
                    // FLAG_UNBLOCKED_EXISTS stays as it was read.
                    if (id != -1) {
                        enabled.add(cv);
                        flags |= FLAG_UNBLOCKED_EXISTS;
                    }
                }
            }
            //updated присутствует
            if (sz > packedSize) {
                // The trailing section is optional; a record that ends right after the converts
                // leaves updated, nest and uuid null.
                updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
                if (tz != null) {
                    updated = AtomTime.toUTC(tz, updated);
                }
                packedSize += 8;
                //nest
                String str = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
                // A blank string leaves the field null. A non-blank string that is not a UUID
                // makes UUID.fromString throw IllegalArgumentException out of the constructor.
                if (!str.trim().isEmpty()) {
                    nest = UUID.fromString(str);
                }
                //uuid
                str = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
                if (!str.trim().isEmpty()) {
                    uuid = UUID.fromString(str);
                }
            }
        }
        // The declared size wins over the bytes actually consumed, so a caller that advances by
        // getPackedSize moves past exactly the declared record.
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
        // When nest is unset and the guard factory instance exists, nest is filled from it, so
        // building a packet can change this object.
        if (nest == null && GuardFactoryAbstract.getInstance() != null) {
            nest = GuardFactoryAbstract.getInstance().getNest();
        }
        byte[] packet = Toolbox.packDWord(id);
        packet = Toolbox.append(packet, Toolbox.packDWord(watcherID));
        packet = Toolbox.append(packet, Toolbox.packString(name));
        packet = Toolbox.append(packet, Toolbox.packWord(flags));
        // Only converts with a convert id are written, and the count word holds the filtered size:
        // 5 converts with 2 of them at -1 write a count of 3.
        List< IEventConvert> list = new ArrayList<IEventConvert>();
        for (IEventConvert cv : converts) {
            if (cv.getConvertID() != -1) {
                list.add(cv);
            }
        }
        packet = Toolbox.append(packet, Toolbox.packWord(list.size()));
        for (IEventConvert cv : list) {
            packet = Toolbox.append(packet, ((IPackable) cv).createPacket(tz));
        }

        //переведем в local если нужно
        packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
        packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
        packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));
        // Body plus the 2-byte word reaching 65535 switches to the escape form, so a plain size
        // word never equals the 65535 marker. A 100-byte body gets the word 102; a 70000-byte body
        // gets 65535, then the dword 70006, which counts all 6 prefix bytes.
        if ((packet.length + 2) >= 65535) {
            return Toolbox.append(Toolbox.append(Toolbox.packWord(65535), Toolbox.packDWord(packet.length + 2 + 4)), packet);
        } else {
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
        }
    }

    /**
     * Set only by the byte constructor; it stays 0 for objects built any other way.
     */
    @Override
    public int getPackedSize() {
        return packedSize;
    }

    @Override
    public IEventConvert getConvert(int code) throws ConvertNotFoundException {
        // Linear scan by native code; if codes repeat, the first convert in list order wins.
        for (IEventConvert cv : converts) {
            if (cv.getNativeCode() == code) {
                return cv;
            }
        }
        throw new ConvertNotFoundException(code + "");
    }

    @Override
    public IEventConvert getConvert(String cid) throws ConvertNotFoundException {
        // The cid is a one-character qualifier followed by a decimal code, the same text the XML
        // export writes into cid. For example, "A12" gives qualifier "A" and code 12. An empty
        // string throws StringIndexOutOfBoundsException, and a single character throws
        // NumberFormatException.
        String q = cid.substring(0, 1);
        int code = Integer.parseInt(cid.substring(1));
        for (IEventConvert cv : converts) {
            if (q.equals(cv.getForeignQualifier()) && code == cv.getForeignCode()) {
                return cv;
            }
        }
        throw new ConvertNotFoundException();
    }

    @Override
    public IEventConvert getConvert(IEnvelope e) throws ConvertNotFoundException {
        // An envelope code of 0 is looked up as native code -1; only the code is matched, not the
        // type.
        int code = e.getCode() == 0 ? -1 : e.getCode();
        //пока без type
        return getConvert(code);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<IEventConvert> getConvertList() {
        return converts;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public boolean isLocked() {
        return (flags & FLAG_LOCKED) != 0;
    }

    @Override
    public boolean isBlockedExists() {
        return (flags & FLAG_BLOCKED_EXISTS) != 0;
    }

    @Override
    public boolean isUnblockedExists() {
        return (flags & FLAG_UNBLOCKED_EXISTS) != 0;
    }

    @Override
    public void setLocked(boolean on) {
        if (on) {
            flags = flags | FLAG_LOCKED;
        } else {
            flags = flags & ~FLAG_LOCKED;
        }
    }

    @Override
    public boolean isDeleted() {
        return (flags & FLAG_DELETED) != 0;
    }

    @Override
    public void setDeleted(boolean on) {
        if(on) {
            flags = flags | FLAG_DELETED;
        } else {
            flags = flags & ~FLAG_DELETED;
        }
    }

    @Override
    public List<IEventConvert> getEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(List<IEventConvert> enabled) {
        // Replaces the list reference; flags are not recomputed, and the new list may not be
        // copy-on-write.
        this.enabled = enabled;
    }

    @Override
    public List<IEventConvert> getDisabled() {
        return disabled;
    }

    @Override
    public void setDisabled(List<IEventConvert> disabled) {
        // Like setEnabled, the blocked flag bit is not recomputed.
        this.disabled = disabled;
    }

    @Override
    public int compareTo(IEventTable o) {
        // A null argument sorts before this table (positive result); otherwise tables are ordered
        // by the difference of their ids.
        if (o == null) {
            return 100;
        } else {
            return (int) (id - o.getId());
        }
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getWatcherId() {
        return watcherID;
    }

    @Override
    public IEventTable setWatcherId(long watcherID) {
        this.watcherID = watcherID;
        return this;
    }

    @Override
    public IEventTable setId(long id) {
        this.id = id;
        return this;
    }

    @Override
    public byte[] export(String output_encoding) throws TransformerConfigurationException, ParserConfigurationException, TransformerException, UnsupportedEncodingException, CharacterCodingException {
        // A null or empty encoding falls back to utf-8.
        output_encoding = output_encoding != null && !output_encoding.isEmpty() ? output_encoding : "utf-8";
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // ROOT ELEMENTS
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("table");
        doc.appendChild(rootElement);

        //СОХРАНЯЕМ ТАБЛИЦУ ---------------------------------------------------------------------
        doc = convertTableToXml(doc, rootElement, watcherID);
        

        //ЗАПИСЫВАЕМ ----------------------------------------------------
        //TRANSFORM
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, output_encoding);
        // The indentation width uses a transformer-specific property key; the JDK's default
        // transformer honours it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        DOMSource source = new DOMSource(doc);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // The writer uses the same encoding that the XML declaration names, so the bytes match the
        // declared charset.
        StreamResult result = new StreamResult(new OutputStreamWriter(bos, output_encoding));
        transformer.transform(source, result);

        return bos.toByteArray();
    }

    /**
     * Writes every convert, including those with convert id -1, which the binary writers drop. The
     * changed attribute records whether a convert has an id. The watcherID parameter shadows the
     * field; export passes the field.
     */
    private Document convertTableToXml(Document doc, Element parent, long watcherID) {
        //СОХРАНЯЕМ ТАБЛИЦУ ---------------------------------------------------------------------
        parent.setAttribute("id", this.id + "");
        parent.setAttribute("name", this.name);
        parent.setAttribute("flags", this.flags + "");
        parent.setAttribute("id_watcher", watcherID + "");
        Element rows = doc.createElement("rows");
        parent.appendChild(rows);
        for (IEventConvert ec : converts) {
            Element row = doc.createElement("row");
            rows.appendChild(row);
            // true when the convert has a convert id other than -1.
            row.setAttribute("changed", (ec.getConvertID() != -1) + "");
            row.setAttribute("type", ec.getNativeType() + "");
            row.setAttribute("code", ec.getNativeCode() + "");
            Element x = doc.createElement("cid");
            // Qualifier and code are concatenated with no separator, for example qualifier "A" and
            // code 12 give "A12".
            x.appendChild(doc.createTextNode(ec.getForeignQualifier() + ec.getForeignCode()));
            row.appendChild(x);
            x = doc.createElement("comment");
            x.appendChild(doc.createTextNode(ec.getComment()));
            row.appendChild(x);
            x = doc.createElement("message");
            x.appendChild(doc.createTextNode(ec.getMessage()));
            row.appendChild(x);
            x = doc.createElement("blocked");
            x.appendChild(doc.createTextNode(ec.isBlocked() + ""));
            row.appendChild(x);
            x = doc.createElement("color");
            x.appendChild(doc.createTextNode(ec.getColor()));
            row.appendChild(x);
            x = doc.createElement("bgcolor");
            x.appendChild(doc.createTextNode(ec.getBgColor()));
            row.appendChild(x);
            x = doc.createElement("image");
            x.appendChild(doc.createTextNode(ec.getImage()));
            row.appendChild(x);
        }
        return doc;
    }

    @Override
    public String toString() {
        return "EventTable{" + "id=" + id + ", name=" + name + ", watcherID=" + watcherID + ", uuid=" + uuid + '}';
    }

    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.TABLE;
    }

    /**
     * The table id as a decimal string, so an unassigned table gives "-1".
     */
    @Override
    public String ident() {
        return id + "";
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
    public IEventTable setUpdated(Timestamp time) {
        this.updated = time;
        return this;
    }

    @Override
    public IEventTable setNest(UUID uuid) {
        this.nest = uuid;
        return this;
    }

    @Override
    public IEventTable setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * Does nothing and returns this table.
     */
    @Override
    public IEventTable rawUpdate() throws SQLException {
        return this;
    }

    /**
     * Same field order as createPacket, but without the watcher id and without the size prefix.
     * The apply method below reads it back in this order.
     */
    @Override
    public EPPSBuffer pack(TimeZone tz) {
        //packedsize нам не нужен тут
        EPPSBuffer packet = new EPPSBuffer()
                .putDWord(id)
                .putString(name)
                .putWord(flags);
        List< IEventConvert> list = new ArrayList<IEventConvert>();
        for (IEventConvert cv : converts) {
            // The same filter as createPacket: converts without a convert id are not sent.
            if (cv.getConvertID() != -1) {
                list.add(cv);
            }
        }
        packet.putWord(list.size());
        for (IEventConvert cv : list) {
            packet.append(cv.pack(tz).getBuffer());
        }

        packet
                .putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime())
                .putString(nest == null ? "" : nest.toString())
                .putString(uuid == null ? "" : uuid.toString());
        return packet.createMarked();
    }

    /**
     * Reads the layout written by pack. The watcher id comes from originID because pack does not
     * write it. Fields and lists are overwritten as they are read, so a short buffer leaves a
     * partly filled table and returns false.
     */
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        boolean complete = true;
        try {
            packet.mark();
            watcherID = originID;
            id = packet.getDWord();
            name = packet.getString();
            flags = packet.getWord();
            // The lists are cleared before reading so that converts from an earlier state do not
            // survive a reload.
            converts.clear();
            disabled.clear();
            enabled.clear();
            for (int cnt = packet.getWord(); cnt-- > 0;) {
                IEventConvert cv = new EventConvertPrototype();
                cv.apply(remote, originID, tz, packet);
                converts.add(cv);
                if (cv.isBlocked()) {
                    disabled.add(cv);
                    flags |= FLAG_BLOCKED_EXISTS;
                } else {
                    if (id != -1) {
                        enabled.add(cv);
                        flags |= FLAG_UNBLOCKED_EXISTS;
                    }
                }
            }

            // Each branch reads exactly one long, so the buffer position is the same whichever
            // branch runs.
            updated = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong())) : new Timestamp(packet.getLong());
            // An empty nest or uuid string becomes null.
            String s = packet.getString();
            nest = s.isEmpty() ? null : UUID.fromString(s);
            s = packet.getString();
            uuid = s.isEmpty() ? null : UUID.fromString(s);

        } catch (OutOfBufferException ex) {
            // Only buffer underrun is caught. A malformed UUID string still throws out of this
            // method after the finally block runs.
            complete = false;
            Log.log("objectFactory", "event table").error(ex, ex);
        } finally {
            // Runs on success and on failure, pairing the mark call made before reading.
            packet.release();
        }
        return complete;
    }

    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        // Has no data to read; it only reports success.
        return true;
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        // Uses the constructor without a time zone, so updated is kept exactly as stored, with no
        // conversion to UTC.
        return new EventTablePrototype(packet, offset);
    }
}
