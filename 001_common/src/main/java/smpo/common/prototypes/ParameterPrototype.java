/*
 * Stores a named parameter as a string value plus a one-letter type code and converts between that
 * string form and a Java value. set picks the code and string form from the runtime type and
 * caches the object in originalValue. get returns that cache or parses the string by code, and
 * treats any other code as a class name with the value read as JSON. The byte-array constructor
 * and createPacket share a size-framed Toolbox layout with id, parentID, name, type and value;
 * pack and apply share an EPPSBuffer layout with only name, type and value.
 */
package smpo.common.prototypes;

import java.io.Serializable;
import java.util.Base64;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.Protocol;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IParameter;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.Toolbox;

public class ParameterPrototype implements IPackable, Serializable, IParameter, IEPPSObject
{

    protected long id = -1;
    protected long parentID = -1;
    protected String name = "";
    protected String type = "";
    protected String value = "";
    protected String description = "";
    /**
     * Object passed to set, which get returns without parsing. It is transient, so it is not
     * serialized, and setType and setValue clear it so that get parses the new string.
     */
    protected transient Object originalValue = null;
    protected transient int packedSize = 0;

    public ParameterPrototype()
    {
    }

    /**
     * Copies name, type, value and description only; id and parentID stay -1 and no cached object
     * is carried over.
     */
    public ParameterPrototype( IParameter p )
    {
        this.description = p.getDescription();
        this.name = p.getName();
        this.type = p.getType();
        this.value = p.getValue();
    }

    /**
     * Fills type and value through set. An unsupported value type leaves both as empty strings,
     * while get still returns the object.
     */
    public ParameterPrototype( String name, Object value )
    {
        this.name = name;
        set( value );
    }

    /**
     * Uses the same size framing as ObjectTypePrototype: a word size that includes the header, or
     * 0xFFFF followed by a dword size. packedSize is forced to the declared size so that trailing
     * bytes are skipped.
     */
    public ParameterPrototype( byte[] packet, int offset, TimeZone tz )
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
            // The all-ones dword is read back as -1, the unset default; the same holds for
            // parentID below.
            if( id == 0xFFFFFFFFL )
                id = -1;
            parentID = Toolbox.unpackDWord( packet, offset + packedSize );
            packedSize += 4;
            if( parentID == 0xFFFFFFFFL )
                parentID = -1;
            name = Toolbox.unpackString( packet, offset + packedSize );
            packedSize += Toolbox.packedStringSize( packet, offset + packedSize );
            type = Toolbox.unpackString( packet, offset + packedSize );
            packedSize += Toolbox.packedStringSize( packet, offset + packedSize );
            value = Toolbox.unpackString( packet, offset + packedSize );
            packedSize += Toolbox.packedStringSize( packet, offset + packedSize );
        }
        if( packedSize != sz )
            packedSize = sz;
    }

    public ParameterPrototype( byte[] packet, int offset )
    {
        this( packet, offset, null );
    }

    @Override
    public byte[] createPacket()
    {
        // Order must match the byte-array constructor. Description is not written, so it does not
        // survive this layout.
        byte[] packet = Toolbox.packDWord( id );
        packet = Toolbox.append( packet, Toolbox.packDWord( parentID ) );
        packet = Toolbox.append( packet, Toolbox.packString( name ) );
        packet = Toolbox.append( packet, Toolbox.packString( type ) );
        packet = Toolbox.append( packet, Toolbox.packString( value ) );
        // The header counts itself: a 30-byte body gets the word 32. From 0xFFFF upward, the
        // marker is followed by a dword size that includes the 6 header bytes.
        if( packet.length + 2 >= 0xFFFF )
            return Toolbox.append( Toolbox.append( Toolbox.packWord( 0xFFFF ), Toolbox.packDWord( packet.length + 6 ) ), packet );
        return Toolbox.append( Toolbox.packWord( packet.length + 2 ), packet );
    }

    @Override
    public int getPackedSize()
    {
        return packedSize;
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public IParameter setId( long id )
    {
        this.id = id;
        return this;
    }

    @Override
    public long getParentID()
    {
        return parentID;
    }

    @Override
    public IParameter setParentID( long parentID )
    {
        this.parentID = parentID;
        return this;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public IParameter setName( String name )
    {
        this.name = name;
        return this;
    }

    @Override
    public String getType()
    {
        return type;
    }

    @Override
    public IParameter setType( String type )
    {
        this.type = type;
        this.originalValue = null;
        return this;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public IParameter setValue( String value )
    {
        this.value = value;
        this.originalValue = null;
        return this;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public IParameter setDescription( String description )
    {
        this.description = description;
        return this;
    }

    @Override
    public IParameter set( Object val )
    {
        originalValue = val;
        if( val instanceof Long )
        {
            type = "L";
            value = val.toString();
        } else if( val instanceof Integer )
        {
            type = "I";
            value = val.toString();
        } else if( val instanceof Double )
        {
            type = "D";
            value = val.toString();
        } else if( val instanceof Float )
        {
            type = "F";
            value = val.toString();
        } else if( val instanceof Boolean )
        {
            type = "B";
            value = val.toString();
        } else if( val instanceof byte[] )
        {
            type = "X";
            value = Base64.getEncoder().encodeToString( (byte[]) val );
        } else if( val instanceof String )
        {
            type = "S";
            value = (String) val;
        } else if( val instanceof Protocol )
        {
            type = "P";
            value = ( (Protocol) val ).name();
        }
        return this;
    }

    @Override
    public Object get()
    {
        // A cached object is returned first, even one that matched no type code in set.
        if( originalValue != null )
            return originalValue;
        try
        {
            switch( type )
            {
                case "L":
                    return Long.parseLong( this.value );
                case "I":
                    return Integer.parseInt( this.value );
                case "D":
                    return Double.parseDouble( this.value );
                case "F":
                    return Float.parseFloat( this.value );
                case "B":
                    return Boolean.parseBoolean( this.value );
                case "X":
                    return Base64.getDecoder().decode( this.value );
                case "S":
                    return this.value;
                case "P":
                    return Protocol.valueOf( this.value );
                default:
                    // Any other code is taken as a fully qualified class name, and the value is
                    // parsed as JSON for that class using the default time zone id.
                    Class c = Class.forName( type );
                    return Toolbox.parseJsonPacket( Tz.getDefaultID(), value, c );
            }
        } catch( Exception e )
        {
        }
        return null;
    }

    @Override
    public String toString()
    {
        return name + ": (" + type + ") " + value;
    }

    @Override
    public byte[] createPacket( TimeZone tz )
    {
        // Nothing in this layout depends on time, so the zone is ignored.
        return createPacket();
    }

    @Override
    public Object createInstance( byte[] packet, int offset )
    {
        return new ParameterPrototype( packet, offset );
    }

    @Override
    public EPPSBuffer pack( TimeZone tz )
    {
        // Only name, type and value are sent; apply reads them back in this order.
        return new EPPSBuffer().putString( name ).putString( type ).putString( value ).createMarked();
    }

    @Override
    public boolean apply( UUID remote, long originID, TimeZone tz, EPPSBuffer packet )
    {
        try
        {
            // All three strings are read into locals before any field is assigned, so a short
            // buffer leaves the parameter unchanged and returns false, and the buffer is released
            // in finally either way. The fields are assigned directly, not through setValue, so an
            // object cached by set stays in originalValue and get keeps returning it.
            packet.mark();
            String n = packet.getString();
            String t = packet.getString();
            String v = packet.getString();
            name = n;
            type = t;
            value = v;
        } catch( OutOfBufferException ex )
        {
            return false;
        } finally
        {
            packet.release();
        }
        return true;
    }

    @Override
    public boolean apply( UUID remote, long originID, TimeZone tz )
    {
        return true;
    }

    @Override
    public EPPSObjectType type()
    {
        return EPPSObjectType.UNDEFINED;
    }

    @Override
    public String ident()
    {
        // Identity is the display string, so parameters with the same name, type and value share
        // an ident.
        return toString();
    }

    @Override
    public long getWatcherId()
    {
        // Parameters carry no watcher: this always returns -1 and setWatcherId ignores its
        // argument.
        return -1;
    }

    @Override
    public IParameter setWatcherId( long id )
    {
        return this;
    }
}
