/*
 * Holds one object type record (image path, description, color, priority, status flags, comment,
 * watcher id, UUID, nest UUID and update time) and converts it to and from two byte layouts. The
 * byte-array constructor and createPacket share a Toolbox layout that starts with a size header
 * and carries id and watcherId. pack and apply share an EPPSBuffer layout that leaves out id and
 * watcherId; apply takes watcherId from the origin id it is given. Each pair must read fields in
 * exactly the order the other writes them. Equality and hashing rest on the UUID alone.
 */
package smpo.common.prototypes;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Toolbox;

/**
 * Прототип типа объекта
 */
public class ObjectTypePrototype implements IPackable, IEPPSObject, IObjectType
{

    /**
     * Bit of status that marks the type as deleted; isDeleted and setDeleted touch only this bit
     * and leave the other status bits as they were read from the packet.
     */
    private static final int STATUS_DELETED = 0x8000;

    /**
     * id типа объекта
     */
    protected long id = -1;
    /**
     * Путь к изображению объекта
     */
    protected String image = "";
    /**
     * Наименование типа объекта
     */
    protected String description = "";
    /**
     * Цветовое кодирование
     */
    protected String color = "";
    /**
     * Приоритет в отображении на уровне разных общностей
     */
    protected int priority = 0;
    /**
     * Комментарий
     */
    protected String comment = "";
    /**
     * Set from the origin id in apply. It is -1 when unset, and the byte-array constructor reads
     * the all-ones dword back as -1.
     */
    protected long watcherId = -1;
    /**
     * Identity of the record: equals, hashCode and ident depend on it. Both layouts write it as an
     * empty string when null and read a blank string back as null.
     */
    protected UUID uuid = null;
    protected UUID nest = null;
    /**
     * A null value is packed as 0, which unpacks as Timestamp(0), not null.
     */
    protected Timestamp updated = null;
    /**
     * Размер упакованной структуры
     */
    protected transient int packedSize = 0;
    /**
     * Flag word, carried as a 2-byte word in both layouts; only STATUS_DELETED is interpreted
     * here.
     */
    protected int status = 0;

    /**
     * Конструктор инициализации
     *
     * @param id  ID объекта
     * @param txt Описание объекта
     */
    public ObjectTypePrototype( long id, String txt )
    {
        // Sets only id and description; every other field keeps its default, including a null
        // UUID.
        this.id = id;
        description = txt;
    }

    /**
     * Parses one record at offset. The first word is the total record size including the header;
     * 0xFFFF means a 4-byte size follows, e.g. a 70006-byte record starts with 0xFFFF and then
     * 70006. Fields are read only when the size exceeds the header, so a bare header leaves the
     * defaults. When tz is given, the stored time is treated as local to tz and converted to UTC,
     * undoing the toLocal shift in createPacket.
     */
    public ObjectTypePrototype( byte[] packet, int offset, TimeZone tz )
    {
        int sz = Toolbox.unpackWord( packet, offset );
        packedSize = 2;
        if( sz == 0xFFFF )
        {
            sz = (int) Toolbox.unpackDWord( packet, offset + packedSize );
            packedSize += 4;
        }
        if( sz > packedSize )
        {
            id = Toolbox.unpackDWord( packet, offset + packedSize );
            packedSize += 4;
            // The all-ones dword is read back as -1, the same as the unset default.
            if( id == 0xFFFFFFFFL )
                id = -1;
            image = Toolbox.unpackString( packet, offset + packedSize );
            packedSize += Toolbox.packedStringSize( packet, offset + packedSize );
            description = Toolbox.unpackString( packet, offset + packedSize );
            packedSize += Toolbox.packedStringSize( packet, offset + packedSize );
            color = Toolbox.unpackString( packet, offset + packedSize );
            packedSize += Toolbox.packedStringSize( packet, offset + packedSize );
            priority = Toolbox.unpackWord( packet, offset + packedSize );
            packedSize += 2;
            status = Toolbox.unpackWord( packet, offset + packedSize );
            packedSize += 2;
            comment = Toolbox.unpackString( packet, offset + packedSize );
            packedSize += Toolbox.packedStringSize( packet, offset + packedSize );
            watcherId = Toolbox.unpackDWord( packet, offset + packedSize );
            packedSize += 4;
            if( watcherId == 0xFFFFFFFFL )
                watcherId = -1;
            String uuidString = Toolbox.unpackString( packet, offset + packedSize );
            packedSize += Toolbox.packedStringSize( packet, offset + packedSize );
            // A blank string means no UUID; a non-blank string that is not a UUID makes
            // UUID.fromString throw IllegalArgumentException out of the constructor.
            if( !uuidString.trim().isEmpty() )
                uuid = UUID.fromString( uuidString );
            String nestString = Toolbox.unpackString( packet, offset + packedSize );
            packedSize += Toolbox.packedStringSize( packet, offset + packedSize );
            if( !nestString.trim().isEmpty() )
                nest = UUID.fromString( nestString );
            updated = new Timestamp( Toolbox.unpackLong( packet, offset + packedSize ) );
            if( tz != null )
                updated = AtomTime.toUTC( tz, updated );
            packedSize += 8;
        }
        // The declared size wins over the bytes consumed, so getPackedSize reports the full record
        // length and a caller can step past trailing bytes this code does not read.
        if( packedSize != sz )
            packedSize = sz;
    }

    /**
     * Reads without a time zone, so the timestamp is taken exactly as stored.
     */
    public ObjectTypePrototype( byte[] packet, int offset )
    {
        this( packet, offset, null );
    }

    public ObjectTypePrototype()
    {
    }

    /**
     * Создание упакованного пакета
     *
     * @param tz
     * @return Упакованный пакет
     */
    @Override
    public byte[] createPacket( TimeZone tz )
    {
        // Field order must match the byte-array constructor exactly.
        byte[] packet = Toolbox.packDWord( id );
        packet = Toolbox.append( packet, Toolbox.packString( image ) );
        packet = Toolbox.append( packet, Toolbox.packString( description ) );
        packet = Toolbox.append( packet, Toolbox.packString( color ) );
        packet = Toolbox.append( packet, Toolbox.packWord( priority ) );
        packet = Toolbox.append( packet, Toolbox.packWord( status ) );
        packet = Toolbox.append( packet, Toolbox.packString( comment ) );
        packet = Toolbox.append( packet, Toolbox.packDWord( watcherId ) );
        packet = Toolbox.append( packet, Toolbox.packString( uuid == null ? "" : uuid.toString() ) );
        packet = Toolbox.append( packet, Toolbox.packString( nest == null ? "" : nest.toString() ) );
        packet = Toolbox.append( packet, Toolbox.packLong( updated == null ? 0 : ( tz != null ? AtomTime.toLocal( tz, updated ) : updated ).getTime() ) );
        // The size header counts itself: a 100-byte body gets the word 102. When body plus 2 would
        // reach 0xFFFF, the code writes the marker 0xFFFF and then a dword size that counts the 6
        // header bytes, e.g. a 70000-byte body gives 70006.
        if( packet.length + 2 >= 0xFFFF )
            return Toolbox.append( Toolbox.append( Toolbox.packWord( 0xFFFF ), Toolbox.packDWord( packet.length + 6 ) ), packet );
        return Toolbox.append( Toolbox.packWord( packet.length + 2 ), packet );
    }

    @Override
    public byte[] createPacket()
    {
        // Packs the update time with no time zone shift.
        return createPacket( null );
    }

    /**
     * Получение размера упакованной структуры
     *
     * @return Размер упакованной структуры
     */
    @Override
    public int getPackedSize()
    {
        // Set only by the byte-array constructor; other instances report 0.
        return packedSize;
    }

    /**
     * Строковое представление
     *
     * @return Строка
     */
    @Override
    public String toString()
    {
        return description;
    }

    @Override
    public IObjectType setId( long id )
    {
        this.id = id;
        return this;
    }

    @Override
    public IObjectType setWatcherId( long id )
    {
        this.watcherId = id;
        return this;
    }

    /**
     * Возвращает цветовое кодирование
     *
     * @return
     */
    @Override
    public String getColor()
    {
        return color;
    }

    /**
     * Возвращает id типа объекта
     *
     * @return
     */
    @Override
    public long getId()
    {
        return id;
    }

    /**
     * Возвращает путь к изображению объекта
     *
     * @return
     */
    @Override
    public String getImage()
    {
        return image;
    }

    /**
     * Возвращает наименование типа объекта
     *
     * @return
     */
    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * Возвращает приоритет в отображении на уровне разных общностей
     *
     * @return
     */
    @Override
    public int getPriority()
    {
        return priority;
    }

    /**
     * Возвращает комментарий
     *
     * @return
     */
    @Override
    public String getComment()
    {
        return comment;
    }

    @Override
    public long getWatcherId()
    {
        return watcherId;
    }

    /**
     * Устанавливает цветовое кодирование
     *
     * @param color
     * @return
     */
    @Override
    public IObjectType setColor( String color )
    {
        this.color = color;
        return this;
    }

    /**
     * Устанавливает наименование типа объекта
     *
     * @param description
     * @return
     */
    @Override
    public IObjectType setDescription( String description )
    {
        this.description = description;
        return this;
    }

    /**
     * Устанавливает путь к изображению объекта
     *
     * @param image
     * @return
     */
    @Override
    public IObjectType setImage( String image )
    {
        this.image = image;
        return this;
    }

    /**
     * Устанавливает приоритет в отображении на уровне разных общностей
     *
     * @param priority
     * @return
     */
    @Override
    public IObjectType setPriority( int priority )
    {
        this.priority = priority;
        return this;
    }

    /**
     * Устанавливает комментарий
     *
     * @param comment
     * @return
     */
    @Override
    public IObjectType setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    @Override
    public boolean isDeleted()
    {
        return ( status & STATUS_DELETED ) != 0;
    }

    @Override
    public IObjectType setDeleted( boolean on )
    {
        // Changes only the deleted bit, e.g. status 0x0003 becomes 0x8003 when on and goes back to
        // 0x0003 when off.
        if( on )
            status |= STATUS_DELETED;
        else
            status &= ~STATUS_DELETED;
        return this;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Two distinct instances are equal only when they are the same class and share a non-null
        // UUID, so a record without a UUID equals only itself.
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        if( obj instanceof ObjectTypePrototype )
            return uuid != null && uuid.equals( ( (ObjectTypePrototype) obj ).uuid );
        return false;
    }

    @Override
    public int hashCode()
    {
        // Uses only the UUID to stay consistent with equals; every instance with a null UUID gets
        // the same hash.
        int hash = 5;
        hash = 17 * hash + Objects.hashCode( this.uuid );
        return hash;
    }

    @Override
    public EPPSObjectType type()
    {
        return EPPSObjectType.OBJECTTYPE;
    }

    @Override
    public String ident()
    {
        // Requires uuid to be set; a null uuid throws NullPointerException here.
        return uuid.toString();
    }

    @Override
    public Object createInstance( byte[] packet, int offset )
    {
        // Factory used through IEPPSObject: it builds a new instance from the Toolbox layout and
        // ignores this instance's state.
        return new ObjectTypePrototype( packet, offset );
    }

    @Override
    public EPPSBuffer pack( TimeZone tz )
    {
        // EPPSBuffer layout: four strings, then priority and status, then the two UUIDs and the
        // time. The order differs from createPacket, and apply must read in this same order.
        EPPSBuffer packet = new EPPSBuffer()
                .putString( image )
                .putString( description )
                .putString( color )
                .putString( comment )
                .putWord( priority )
                .putWord( status )
                .putString( uuid == null ? "" : uuid.toString() )
                .putString( nest == null ? "" : nest.toString() )
                .putLong( updated == null ? 0 : ( tz != null ? AtomTime.toLocal( tz, updated ) : updated ).getTime() );
        return packet.createMarked();
    }

    @Override
    public boolean apply( UUID remote, long originID, TimeZone tz, EPPSBuffer packet )
    {
        try
        {
            // The buffer is marked before reading and released in finally on both success and
            // failure.
            packet.mark();
            // The sender's origin id becomes the watcher id. Fields are assigned as they are read,
            // so an OutOfBufferException part way through leaves earlier fields updated and later
            // ones unchanged, and false is returned.
            watcherId = originID;
            image = packet.getString();
            description = packet.getString();
            color = packet.getString();
            comment = packet.getString();
            priority = packet.getWord();
            status = packet.getWord();
            String uuidString = packet.getString();
            uuid = uuidString.trim().isEmpty() ? null : UUID.fromString( uuidString );
            String nestString = packet.getString();
            nest = nestString.trim().isEmpty() ? null : UUID.fromString( nestString );
            // When tz is given, the packed time is treated as local to tz and converted to UTC,
            // matching the toLocal shift in pack.
            updated = tz != null ? AtomTime.toUTC( tz, new Timestamp( packet.getLong() ) ) : new Timestamp( packet.getLong() );
        }
        catch( OutOfBufferException ex )
        {
            return false;
        }
        finally
        {
            packet.release();
        }
        return true;
    }

    @Override
    public boolean apply( UUID remote, long originID, TimeZone tz )
    {
        // With no buffer there is nothing to apply, so it reports success.
        return true;
    }

    @Override
    public UUID getUuid()
    {
        return uuid;
    }

    @Override
    public UUID getNest()
    {
        return nest;
    }

    @Override
    public Timestamp getUpdated()
    {
        return updated;
    }

    @Override
    public IObjectType setUpdated( Timestamp time )
    {
        updated = time;
        return this;
    }

    @Override
    public IObjectType setNest( UUID uuid )
    {
        nest = uuid;
        return this;
    }

    @Override
    public IObjectType setUuid( UUID uuid )
    {
        this.uuid = uuid;
        return this;
    }

    @Override
    public IObjectType rawUpdate() throws SQLException
    {
        // No database work happens here; the instance is returned unchanged.
        return this;
    }
}
