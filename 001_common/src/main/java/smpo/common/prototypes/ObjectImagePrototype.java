/*
 * Holds an image attached to an object, with its owner, watcher, name, description, status flags,
 * sync identifiers and raw encoded bytes, and moves it across two wire formats. The packet
 * constructor and createPacket read and write one length-prefixed field order, so a record written
 * by one is parsed by the other; getPackedSize then tells the caller how far to advance. pack and
 * the four-argument apply do the same through EPPSBuffer, sending the owning object's ident in
 * place of its id. When that ident cannot be resolved it is kept so the three-argument apply can
 * retry later. getImage decodes data, optionally scales it and re-encodes it.
 */
package smpo.common.prototypes;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.ImageTransform;
import smpo.common.exceptions.InvalidIndexException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IObjectImage;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

/**
 * Прототип класса ObjectImage.
 *
 * @see IObjectImage
 */
public class ObjectImagePrototype implements IObjectImage, IPackable, IEPPSObject {

    /**
     * Top bit of the 16-bit status word marks the record as deleted; isDeleted and setDeleted
     * touch only this bit, so the other status bits survive.
     */
    private static final int FLAG_DELETED = 0x8000;

    /**
     * Идентификатор изображения.
     */
    protected long id = -1;

    /**
     * Наименование изображения.
     */
    protected String name = "";

    /**
     * Данные изображения.
     */
    protected byte data[];

    /**
     * Идентификатор объекта, которому принадлежит изображение.
     */
    protected long objectID = -1;

    /**
     * Идентификатор наблюдателя изображение.
     */
    protected long watcherID = -1;

    /**
     * Описание изображения.
     */
    protected String description = "";

    /**
     * Статус изображения.
     */
    protected int status = 0;

    /**
     * Bytes consumed by the packet constructor; it ends equal to the header's declared length, not
     * to the bytes actually read, and stays 0 for instances built any other way.
     */
    protected transient int packedSize = 0;

    /**
     * Ident of the owning object when apply could not resolve it; non-empty means objectID is
     * still -1 and the three-argument apply should try again.
     */
    protected transient String objectIdent = "";

    /**
     * Sync identity of the record, its nest UUID and last update time; all may be null and are
     * written as empty strings or 0 in both packet formats.
     */
    protected UUID uuid = null;
    protected UUID nest = null;
    protected Timestamp updated = null;

    public ObjectImagePrototype() {
    }

    public ObjectImagePrototype(byte packet[], int offset) {
        this(packet, offset, null);
    }

    /**
     * Parses a record at offset: a WORD length (or 0xFFFF then a DWORD length), then the fields in
     * the order createPacket writes them. A header no larger than itself, such as a length of 2,
     * yields an instance with default fields. When tz is given, the stored time is taken as local
     * to tz and converted to UTC, mirroring the toLocal in createPacket.
     */
    public ObjectImagePrototype(byte packet[], int offset, TimeZone tz) {

        this();

        int sz = Toolbox.unpackWord(packet, offset);
        packedSize += 2;
        // Extended header: 0xFFFF is a marker and the real length follows as a DWORD, so the
        // header takes 6 bytes instead of 2.
        if (sz == 0xFFFF) {
            sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        if (sz > packedSize) {
            id = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            // The unsigned DWORD value 0xFFFFFFFF is read back as -1, the value these ids hold
            // when unset.
            if (id == 0xFFFFFFFFL) {
                id = -1;
            }
            objectID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (objectID == 0xFFFFFFFFL) {
                objectID = -1;
            }
            watcherID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (watcherID == 0xFFFFFFFFL) {
                watcherID = -1;
            }
            name = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            description = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            status = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            String uuidString = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            // A blank string means no UUID; any other text that is not a valid UUID makes
            // UUID.fromString throw IllegalArgumentException.
            if (!uuidString.trim().isEmpty()) {
                uuid = UUID.fromString(uuidString);
            }
            String nestString = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            if (!nestString.trim().isEmpty()) {
                nest = UUID.fromString(nestString);
            }
            updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
            if (tz != null) {
                updated = AtomTime.toUTC(tz, updated);
            }
            packedSize += 8;
            int bsz = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            if (bsz > 0) {
                // Same marker scheme as the record header: a data length of 0xFFFF or more is
                // stored as 0xFFFF followed by a DWORD.
                if (bsz == 0xFFFF) {
                    bsz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
                    packedSize += 4;
                }
                // Rejects a declared size that is negative after the int cast or that runs past
                // the end of the array, before anything is copied.
                if (bsz < 0 || bsz > packet.length - offset - packedSize) {
                    throw new IndexOutOfBoundsException("image data size " + bsz + " exceeds packet length");
                }
                data = Toolbox.copy(packet, offset + packedSize, bsz);
                packedSize += bsz;
            }
        }
        // Forces packedSize to the declared length so the caller skips exactly one record, even if
        // the header counts trailing bytes that the reads above do not consume.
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
        byte packet[] = Toolbox.packDWord(id);
        packet = Toolbox.append(packet, Toolbox.packDWord(objectID));
        packet = Toolbox.append(packet, Toolbox.packDWord(watcherID));
        packet = Toolbox.append(packet, Toolbox.packString(name));
        packet = Toolbox.append(packet, Toolbox.packString(description));
        packet = Toolbox.append(packet, Toolbox.packWord(status));
        packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));
        packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
        packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
        int dataLength = data == null ? 0 : data.length;
        // A length of exactly 0xFFFF also takes the long form, because that value is reserved as
        // the marker.
        if (dataLength >= 0xFFFF) {
            packet = Toolbox.append(packet, Toolbox.packWord(0xFFFF));
            packet = Toolbox.append(packet, Toolbox.packDWord(dataLength));
        } else {
            packet = Toolbox.append(packet, Toolbox.packWord(dataLength));
        }
        if (dataLength > 0) {
            packet = Toolbox.append(packet, data);
        }
        
        // длина пакета включает собственный заголовок; если она не помещается в WORD,
        // пишется сигнатура 0xFFFF и длина в DWORD
        if (packet.length + 2/*собственный пакет в "пакете"*/ >= 0xFFFF) {
            // The total includes its own header: a 100-byte body gets WORD 102; a 65533-byte body
            // reaches 65535, so it gets 0xFFFF plus DWORD 65539 (body plus 6 header bytes).
            return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
        } else {
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
        }
    }
    
    @Override
    public int getPackedSize() {
        return packedSize;
    }
    
    @Override
    public byte[] getImage(String type, ImageTransform transform, int maxWidth, int maxHeight) throws IOException, InvalidIndexException {

        BufferedImage img = getImage();
        if (maxHeight > 0 || maxWidth > 0) {
            double x = img.getWidth();
            double y = img.getHeight();
            // RESIZE keeps the aspect ratio with one factor bounded by whichever limits are
            // positive: an 800x600 image with limits 400x400 gets min(0.5, 0.667) = 0.5 and
            // becomes 400x300; with only maxWidth 400 it is also 400x300.
            if (transform == ImageTransform.RESIZE) {
                double xy;
                if (maxHeight <= 0) {
                    xy = maxWidth / x;
                } else if (maxWidth <= 0) {
                    xy = maxHeight / y;
                } else {
                    xy = Math.min(maxWidth / x, maxHeight / y);
                }
                img = createResizedCopy(img, (int) (img.getWidth() * xy), (int) (img.getHeight() * xy), true);
            } else if (transform == ImageTransform.CROP) {
                // CROP passes -1 for a non-positive limit, which lets getScaledInstance derive
                // that side from the aspect ratio; with both limits positive, the result has
                // exactly those dimensions.
                img = createScaledCopy(img, maxWidth > 0 ? maxWidth : -1, maxHeight > 0 ? maxHeight : -1, BufferedImage.SCALE_AREA_AVERAGING, true);
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ImageIO.write returns false without writing when no writer handles type, which leaves
        // the returned array empty.
        ImageIO.write(img, type, baos);
        byte buffer[] = baos.toByteArray();

        return buffer;
    }

    /**
     * Draws the whole source stretched into a new image of the target size; both sizes must be
     * positive, because the BufferedImage constructor rejects zero. With preserveAlpha set, the
     * Src composite copies source pixels instead of blending them over the empty target.
     */
    private static BufferedImage createResizedCopy(Image originalImage, int scaledWidth, int scaledHeight, boolean preserveAlpha) {
        int imageType = preserveAlpha ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage scaledBI = new BufferedImage(scaledWidth, scaledHeight, imageType);
        Graphics2D g = scaledBI.createGraphics();
        if (preserveAlpha) {
            g.setComposite(AlphaComposite.Src);
        }
        g.drawImage(originalImage, 0, 0, scaledWidth, scaledHeight, null);
        g.dispose();
        return scaledBI;
    }

    private static BufferedImage createScaledCopy(Image img, int width, int height, int type, boolean preserveAlpha) {
        // Width and height are read back from the scaled instance because a -1 argument is only
        // resolved there.
        Image toolkitImage = img.getScaledInstance(width, height, type);
        width = toolkitImage.getWidth(null);
        height = toolkitImage.getHeight(null);

        int imageType = preserveAlpha ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage newImage = new BufferedImage(width, height, imageType);
        Graphics g = newImage.getGraphics();
        g.drawImage(toolkitImage, 0, 0, null);
        g.dispose();

        return newImage;
    }

    @Override
    public boolean isDeleted() {
        return (status & FLAG_DELETED) != 0;
    }

    @Override
    public IObjectImage setDeleted(boolean on) {
        if (on) {
            // For example, status 0x0003 becomes 0x8003, and clearing the flag restores 0x0003.
            status |= FLAG_DELETED;
        } else {
            status &= ~FLAG_DELETED;
        }
        return this;
    }

    /**
     * Идентификатор объекта, которому принадлежит изображение.
     *
     * @return идентификатор объекта.
     */
    @Override
    public long getObjectID() {
        return objectID;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public IObjectImage setId(long id) {
        this.id = id;
        return this;
    }

    @Override
    public long getWatcherId() {
        return watcherID;
    }

    @Override
    public IObjectImage setWatcherId(long id) {
        this.watcherID = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IObjectImage setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public IObjectImage setDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public IObjectImage setData(byte[] data) {
        this.data = data;
        return this;
    }

    @Override
    public IObjectImage setObjectId(long objectId) {
        objectID = objectId;
        return this;
    }

    @Override
    public BufferedImage getImage() throws IOException {
        // ImageIO.read returns null when no installed reader recognizes the bytes.
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    @Override
    public String toString() {
        return "ObjectImage{" + "id=" + id + ", name=" + name + ", objectID=" + objectID + ", description=" + description + ", uuid=" + uuid + '}';
    }

    /**
     * Lists Russian labels for the fields that differ from image: name, description and image
     * data. Data is compared by length only, so a change to content of the same size goes
     * unreported.
     */
    public List<String> whatWasFckingChanged(IObjectImage image) {
        List<String> changes = new ArrayList<String>();

        if (!getName().equals(image.getName())) {
            changes.add("Название");
        }
        if (!getDescription().equals(image.getDescription())) {
            changes.add("Описание");
        }
        if (getData().length != image.getData().length) {
            changes.add("Изображение");
        }

        return changes;
    }

    //-------------------------EPPSObject implementation---------------------------------

    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.IMAGE;
    }

    @Override
    public String ident() {
        // The sync ident is the record UUID text, so uuid has to be set before this is called.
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
    public IObjectImage setUpdated(Timestamp updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public IObjectImage setNest(UUID uuid) {
        this.nest = uuid;
        return this;
    }

    @Override
    public IObjectImage setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public IObjectImage rawUpdate() throws SQLException {
        // Returns itself without touching storage.
        return this;
    }

    @Override
    public EPPSBuffer pack(TimeZone tz) {
        String numObject;
        try {
            numObject = ((IEPPSObject) GuardFactoryAbstract.getInstance().getObject(objectID)).ident();
        } catch (ObjectNotFoundException ex) {
            Log.log("objectFactory", String.valueOf(objectID)).error(ex, ex);
            numObject = "";
        }
        return new EPPSBuffer().putString(numObject)
                .putString(name)
                .putString(description)
                .putWord(status)
                .putString(uuid == null ? "" : uuid.toString())
                .putString(nest == null ? "" : nest.toString())
                .putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime())
                .putBytes(data)
                .createMarked();
    }

    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        boolean complete = true;

        try {
            packet.mark();
            watcherID = originID;
            String ident = packet.getString();
            try {
                objectID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID)).getId();
            } catch (Exception ex) {
                Log.log("objectFactory", "image. object: " + ident).error(ex, ex);
                objectID = -1;
                objectIdent = ident;
                complete = false;
            }
            name = packet.getString();
            description = packet.getString();
            status = packet.getWord();
            String uuidString = packet.getString();
            uuid = uuidString.trim().isEmpty() ? null : UUID.fromString(uuidString);
            String nestString = packet.getString();
            nest = nestString.trim().isEmpty() ? null : UUID.fromString(nestString);
            updated = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong())) : new Timestamp(packet.getLong());
            data = packet.getBytes();
        } catch (OutOfBufferException ex) {
            Log.log("objectFactory", String.valueOf(uuid)).error(ex, ex);
        } finally {
            packet.release();
        }

        return complete;
    }
    
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        boolean complete = true;

        if (!objectIdent.isEmpty()){
            try {
                objectID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, objectIdent, originID)).getId();
                objectIdent = "";
            } catch (Exception ex) {
                Log.log("objectFactory", "image " + uuid + " object: "+objectIdent).error(ex, ex);
                objectID = -1;
                complete = false;
            }
        }

        return complete;
    }
    
    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new ObjectImagePrototype(packet, offset);
    }
}
