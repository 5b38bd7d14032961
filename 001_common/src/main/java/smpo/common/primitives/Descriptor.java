package smpo.common.primitives;

import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.Toolbox;

/** Primitive class describes some common properties, like a name, identification etc. */
public class Descriptor implements IPackable, IEPPSObject {
	protected long id = -1;						//Object ID
	protected String image = "";				//image FileName
	protected String description = "";			//Descriptor name
	protected String color = "";				//color
	protected int priority = 0;
	protected String comment = "";				//free text
	protected long watcherId = -1;				//ID of node
	protected UUID uuid = null;
	protected transient int packedSize = 0;		//size of packet
	
	/** Descriptor constructor. Use it to create Descriptor with name and local ID
	 * @param id Local ID
	 * @param description Name */
	public Descriptor(long id, String description) { this.id = id; this.description = description; }
	
	/** Descriptor constructor. Use it to create Descriptor from packet
     * @param packet Source data.
     * @param offset Offset of data in source buffer */
    public Descriptor(byte[] packet, int offset) { this(packet, offset, null); }
    
    /** Descriptor constructor. Use it to create Descriptor from packet
     * @param packet Source data.
     * @param offset Offset of data in source buffer
     * @param tz TimeZone of packet source */
    public Descriptor(byte[] packet, int offset, TimeZone tz) {
        // The leading word is the total packed size, including the size header itself. Example: a
        // 20-byte body is prefixed with 22.
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize += 2;
        
        // 0xFFFF marks a long form, in which a DWord holding the total size, including the 6
        // header bytes, follows.
        if (sz==0x0ffff) { //extended size follows as DWord
            sz = (int)Toolbox.unpackDWord(packet, offset+packedSize);
            packedSize += 4;
        }

        // A size that leaves no room for a body means an empty descriptor. All fields keep their
        // defaults.
        if (sz>packedSize) {
	        id = Toolbox.unpackDWord(packet, offset+packedSize);
	        packedSize += 4;
	        // An all-ones DWord is mapped to -1, the unset id.
	        if (id==0x0ffffffffL) id = -1;
	        
	        image = Toolbox.unpackString(packet, offset+packedSize);
	        packedSize += Toolbox.packedStringSize(packet, offset+packedSize);
	        
	        description = Toolbox.unpackString(packet, offset+packedSize);
	        packedSize += Toolbox.packedStringSize(packet, offset+packedSize);
	
	        color = Toolbox.unpackString(packet, offset+packedSize);
	        packedSize += Toolbox.packedStringSize(packet, offset+packedSize);
	        
	        priority = Toolbox.unpackWord(packet, offset+packedSize);
	        packedSize += 2;
	        
	        comment = Toolbox.unpackString(packet, offset+packedSize);
	        packedSize += Toolbox.packedStringSize(packet, offset+packedSize);
	        
	        // watcherId and uuid are optional and are read only while the declared size leaves
	        // room for them.
	        if (packedSize<sz) {
	        	watcherId = Toolbox.unpackDWord(packet, offset+packedSize);
	        	packedSize += 4; 
	        	if (watcherId==0x0ffffffffL) watcherId = -1;
	        }
	        
	        if (packedSize<sz) {
	        	String str = Toolbox.unpackString(packet, offset+packedSize);
	        	packedSize += Toolbox.packedStringSize(packet, offset+packedSize); 
	        	
	        	if (!str.trim().isEmpty()) uuid = UUID.fromString(str);
	        }
        }
        
        // Forces packedSize to the declared size, so callers skip any trailing bytes this version
        // does not read.
        if (packedSize!=sz) packedSize = sz;
    }

    /** Create byte representation of Descriptor
     * @return packet */
	@Override
    public byte[] createPacket() {
        byte[] packet = Toolbox.packDWord(id);
        packet = Toolbox.append(packet, Toolbox.packString(image));
        packet = Toolbox.append(packet, Toolbox.packString(description));
        packet = Toolbox.append(packet, Toolbox.packString(color));
        packet = Toolbox.append(packet, Toolbox.packWord(priority));
        packet = Toolbox.append(packet, Toolbox.packString(comment));
        packet = Toolbox.append(packet, Toolbox.packDWord(watcherId));
        packet = Toolbox.append(packet, Toolbox.packString(uuid==null? "": uuid.toString()));
        
        // The long form is used once body plus 2 reaches 0xFFFF. Example: a 70000-byte body gets
        // header 0xFFFF followed by 70006.
        if (packet.length+2>=0x0ffff)
        	return Toolbox.append(Toolbox.append(Toolbox.packWord(0x0ffff), Toolbox.packDWord(packet.length+6)), packet);
        
        return Toolbox.append(Toolbox.packWord(packet.length+2), packet);
    }
    
	/** gets packet size */
    @Override
    public int getPackedSize() { return packedSize; }
    
	@Override
	public String toString() { return description; }
	
	@Override
	public boolean equals(Object obj) {
	    if (this==obj) return true;
	    if (obj==null) return false;
	    if (getClass()!=obj.getClass()) return false;
	    // Equality is by exact class and id only.
	    if (obj instanceof Descriptor) return (id==((Descriptor)obj).id);
	    return false;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash *= 17;
		hash += (int)(id^(id>>>32));
		return hash;
	}
	
	@Override
    public byte[] createPacket(TimeZone tz) { return createPacket(); }

    @Override
    public Object createInstance(byte[] packet, int offset) { return new Descriptor(packet, offset); }

    public Descriptor() {}

    /** Get ID
     * @return ID */
	public long getId() { return id; }
	
	/** Set ID
	 * @param id */
	public void setId(long id) { this.id = id; }
	
	/** Set ImageFileName
	 * @param image */
	public void setImage(String image) { this.image = image; }
	
	/** Get ImageFileName
	 * @return fileName */
	public String getImage() { return image; }
	
	/** Set name
	 * @param description */
	public void setDescription(String description) { this.description = description; }
	
	/** Get Name
	 * @return Name */
	public String getDescription() { return description; }
	
	/** Set Color
	 * @param color */
	public void setColor(String color) { this.color = color; }
	
	/** Get Color
	 * @return Color */
	public String getColor() { return color; }

	/** Set Priority
	 * @param priority */
	public void setPriority(int priority) { this.priority = priority; }
	
	/** Get Priority
	 * @return Priority */
	public int getPriority()  {return priority; }
	
	/** Set Comment
	 * @param comment */
	public void setComment(String comment) { this.comment = comment; }
	
	/** Get Comment
	 * @return comment */
	public String getComment() { return comment; }
	
	/** Set Watcher ID
	 * @param watcherId */
	public void setWatcherId(long watcherId) { this.watcherId = watcherId; }
	
	/** Get Watcher ID
	 * @return watcherId */
	public long getWatcherId() { return watcherId; }
	
	/** Get UUID
	 * @return UUID */
	public UUID getUuid() { return uuid; }

	/**
	 * This order differs from createPacket: comment comes before priority, and there is no size
	 * header. apply must mirror it.
	 */
	@Override
	public EPPSBuffer pack(TimeZone tz) {
		EPPSBuffer packet = new EPPSBuffer()
				.putDWord(id)
				.putString(image)
				.putString(description)
				.putString(color)
				.putString(comment)
				.putWord(priority)
				.putDWord(watcherId)
				.putString(uuid==null? "": uuid.toString());
		
    	return packet.createMarked();
	}
    
	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
		// On a short buffer, all fields keep their previous values and the method returns false.
		try {
            packet.mark();
            
            long newId = packet.getDWord();
            String newImage = packet.getString();
            String newDescription = packet.getString();
            String newColor = packet.getString();
            String newComment = packet.getString();
            int newPriority = packet.getWord();
            long newWatcherId = packet.getDWord();
            
            String tmp = packet.getString();
            // An empty string gives a null uuid.
            UUID newUuid = tmp.isEmpty()? null: UUID.fromString(tmp);
            
            // All-ones DWords are mapped to -1, as in the byte constructor.
            if (newId==0x0ffffffffL) newId = -1;
            if (newWatcherId==0x0ffffffffL) newWatcherId = -1;
            id = newId;
            image = newImage;
            description = newDescription;
            color = newColor;
            comment = newComment;
            priority = newPriority;
            watcherId = newWatcherId;
            uuid = newUuid;
        } catch (OutOfBufferException ex) {
            return false;
        } finally { packet.release(); }

		return true;
	}

	@Override
	public EPPSObjectType type() { return EPPSObjectType.UNDEFINED; }

	/**
	 * The ident is the decimal id, for example -1 when unset.
	 */
	@Override
	public String ident() { return id+""; }

	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz) { return true; }
}
