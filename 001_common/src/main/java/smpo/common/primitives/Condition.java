/*
 * Holds a status snapshot for one target (object, device, section or extender) given by type and
 * id: alarm, fault and guard statuses, 64 flag bits, per-sensor states and nested child
 * conditions. It has two wire forms. The byte-array constructor and createPacket carry the numeric
 * id. pack and the four-argument apply carry the target's ident instead, resolve it through
 * ObjectFactoryAbstract, and leave unresolved idents for the three-argument apply to retry.
 * apply() copies the snapshot onto the live object found through GuardFactoryAbstract, then
 * recurses into the children.
 */
package smpo.common.primitives;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import kros.common.exceptions.OutOfBufferException;
import kros.common.toolbox.ByteBuffer;

import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.BroadcastType;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.SensorState;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.ICondition;
import smpo.common.interfaces.IConditionSource;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IHosted;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.ISensor;
import smpo.common.prototypes.GuardFactoryAbstract;
import smpo.common.prototypes.ObjectFactoryAbstract;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;

/** Primitive class satisfying interface ICondition */
public class Condition implements IPackable, ICondition, IEPPSObject {

    /**
     * Selects which GuardFactoryAbstract lookup getObject, getWatcherId and getUuid use; a type
     * outside the four handled cases resolves to nothing.
     */
    protected BroadcastType type = BroadcastType.Unknown;   //type of target object: Object/Device/Section/Extender
    protected long id = -1;                                 //ID of target object
    protected AlarmStatus alarmStatus = AlarmStatus.Unknown;//Alarm status of target object
    protected FaultStatus faultStatus = FaultStatus.Unknown;//Fault status of target object
    protected GuardStatus guardStatus = GuardStatus.Unknown;//Guard status of target object
    /**
     * All 64 bits are used; on the wire the low half follows the guard status and the high half is
     * the last field.
     */
    protected long flags = 0;                               //Status flags of target object
    protected final List<ICondition> subStatus = new ArrayList<>(); //Children statuses
    protected final List<SensorState> sensorsStatus = new ArrayList<>();
    /**
     * Set only by the byte-array constructor and left 0 otherwise; a parent reads it to find where
     * the next child starts.
     */
    private transient int packedSize = 0;                   //Size of packed item
    protected Timestamp updated = null;                     //Timestamp of last update
    protected UUID nest = null;                             //Node of Watcher, where current property was set
	/**
	 * Non-empty while the ident received in an EPPS packet has no matching local object, meaning
	 * id is not yet valid.
	 */
	private transient String suspendedIdent = "";           //suspended object ident
    
    public Condition() {}
    
    public Condition(byte[] data, int offset) { this(data, offset, null); }
    
    /**
     * Reads fields in the order createPacket writes them. A short buffer or an out-of-range enum
     * word stops parsing quietly, and every later field keeps its default.
     */
    public Condition(byte[] data, int offset, TimeZone tz) {
        ByteBuffer packet = new ByteBuffer(data).setPos(offset);
        
        try {
            packet.mark();
            
            type = BroadcastType.values()[packet.getWord()];
            id = packet.getDWord();
            alarmStatus = AlarmStatus.values()[packet.getWord()];
            faultStatus = FaultStatus.values()[packet.getWord()];
            guardStatus = GuardStatus.values()[packet.getWord()];
            // Only the low 32 bits are kept here; the high half can arrive only from the trailing
            // DWord.
            flags = packet.getDWord()&0xFFFFFFFFl;
        
            int cnt = packet.getWord();

            for (int i=0; i<cnt; i++)
                sensorsStatus.add(SensorState.values()[packet.getWord()]);

            cnt = packet.getWord();

            // Each child is parsed from the shared buffer at the current position, then the
            // position jumps by the child's size, e.g. a child starting at 40 that consumes 30
            // bytes puts the next one at 70.
            for (int i=0; i<cnt; i++) {
                int pos = packet.getPos();

                ICondition c = new Condition(packet.getBuffer(), pos);
                packet.setPos(pos+((IPackable)c).getPackedSize());

                subStatus.add(c);
            }
            
            // Timestamp and nest are optional trailing data. When present, the timestamp is
            // converted from the sender's local time to UTC if tz is given, undoing the toLocal in
            // createPacket.
            if (!packet.isEod()) {
                updated = new Timestamp(packet.getLong());
                
                if (tz != null) updated = AtomTime.toUTC(tz, updated);

                String str = packet.getString();
                // A blank string stands for no nest.
                if (!str.trim().isEmpty()) nest = UUID.fromString(str);
            }
            
            // The optional high half is shifted up 32 bits and ORed onto the low half read
            // earlier.
            if (!packet.isEod()) flags |= (packet.getDWord()&0xFFFFFFFFl)<<32;
        } catch (OutOfBufferException | ArrayIndexOutOfBoundsException e) {} finally {
            packet.release();
            // Counts the bytes actually consumed, including when parsing stopped early, so a
            // parent can step past this item.
            packedSize = packet.getPos()-offset;
        }
    }
    
    @Override
    public byte[] createPacket(TimeZone tz) {
    	// flags goes out here and its upper 32 bits again at the end, matching how the constructor
    	// rebuilds the value.
    	ByteBuffer packet = new ByteBuffer()
    			.putWord(type.ordinal())
    			.putDWord(id)
    			.putWord(alarmStatus.ordinal())
    			.putWord(faultStatus.ordinal())
    			.putWord(guardStatus.ordinal())
    			.putDWord(flags);
    	
    	packet.putWord(sensorsStatus.size());
    	for (SensorState s: sensorsStatus)
    		packet.putWord(s.ordinal());
    	
        packet.putWord(subStatus.size());
        // Children are embedded as complete packets, so each child must implement IPackable or the
        // cast fails.
        for (ICondition s: subStatus)
            packet.append(((IPackable)s).createPacket());

        // A null updated is written as 0, so it reads back as a Timestamp at epoch 0 rather than
        // null.
        packet.putLong(updated==null? 0: (tz!=null? AtomTime.toLocal(tz,updated): updated).getTime())
              .putString(nest==null? "": nest.toString());

        packet.putDWord((flags>>32)&0xFFFFFFFFl);
              
        return packet.createMarked().getBuffer();
    }

    /** Get size of packed item. Provides loop through packet data
     * @return size in bytes of packet */
    @Override
    public int getPackedSize() { return packedSize; }
    
    @Override
    public BroadcastType getType() { return type; }

    @Override
    public ICondition setType(BroadcastType type) { this.type = type; return this; }

    @Override
    public long getId() { return id; }
    
    @Override
    public ICondition setId(long id) { this.id = id; return this; }

    @Override
    public AlarmStatus getAlarmStatus() { return alarmStatus; }
    
    @Override
    public void setAlarmStatus(AlarmStatus alarmStatus) { this.alarmStatus = alarmStatus; }

    @Override
    public FaultStatus getFaultStatus() { return faultStatus; }

    @Override
    public void setFaultStatus(FaultStatus faultStatus) { this.faultStatus = faultStatus; }

    @Override
    public GuardStatus getGuardStatus() { return guardStatus; }

    @Override
    public void setGuardStatus(GuardStatus guardStatus) { this.guardStatus = guardStatus; }

    @Override
    public List<SensorState> getSensorsStatus() { return sensorsStatus; }

    @Override
    public long getFlags() { return flags; }
    
    @Override
    public ICondition setFlags(long flags) { this.flags = flags; return this; }

    @Override
    public byte[] createPacket() { return createPacket(null); }

    @Override
    public Object createInstance(byte[] packet, int offset) { return new Condition(packet, offset); }

    @Override
    public List<ICondition> getSubStatus() { return subStatus; }
    
    @Override
    public String toString() {
        // Each status is shown by its first letter, e.g. alarm Alarm, fault Fault, guard Guard
        // gives "Device Status 12: AFG Flags:1F" for type Device, id 12, flags 0x1F.
        String str = type.name()+" Status "+
                id+": "+
                alarmStatus.toString().substring(0, 1)+
                faultStatus.toString().substring(0, 1)+
                guardStatus.toString().substring(0, 1)+
                " Flags:"+String.format("%X", flags);
        
        if (!sensorsStatus.isEmpty()) {
        	str+=", Sensors: ";
        	for (SensorState s: sensorsStatus)
        		str+=s.toString().substring(0, 1);
        }
        
        if (!subStatus.isEmpty()) {
        	str+=", Sections: {";
        	int i=0;
        	// Children show only their three status letters, with no id or flags.
        	for (ICondition s: subStatus) {
        		if (i>0) str+=",";
        		str+=s.getAlarmStatus().toString().substring(0, 1)+
        			s.getFaultStatus().toString().substring(0, 1)+
                	s.getGuardStatus().toString().substring(0, 1);
        		i++;
        	}
        	str+="}";
        }
        
        return str;
    }

    @Override
    public Timestamp getUpdated() { return updated; }

    @Override
    public ICondition setUpdated(Timestamp updated) { this.updated = updated; return this; }

    @Override
    public UUID getNest() { return nest; }

    @Override
    public ICondition setNest(UUID nest) { this.nest = nest; return this; }

    @Override
    public Object getObject() {
        // Any exception during lookup, or an unhandled type, leaves the result null.
        Object ret = null;
        
        try {
            switch (type) {
                case Object: ret = GuardFactoryAbstract.getInstance().getObject(id); break;
                case Device: ret = GuardFactoryAbstract.getInstance().getDevice(id); break;
                case Section: ret = GuardFactoryAbstract.getInstance().getSection(id); break;
                case Extender: ret = GuardFactoryAbstract.getInstance().getExtender(id); break;
            }
        } catch (Exception e) { }
        
        return ret;
    }
    
    @Override
    public Object apply() {
        // The found object must implement IConditionSource. It receives the flags, the three
        // statuses and the condition id derived from them.
        IConditionSource ret = (IConditionSource)getObject();
        
        if (ret != null) {
            ret.setStatus(flags);
            ret.setAlarmStatus(alarmStatus);
            ret.setFaultStatus(faultStatus);
            ret.setGuardStatus(guardStatus);
            ret.setConditionID(getConditionID());

            // Sensor indices start at 1, so sensor k takes entry k-1. A sensor with no matching
            // entry keeps its state because the exception is swallowed.
            if (type==BroadcastType.Device)
            	for (ISensor s: ((IDevice)ret).getSensors())
            		try { s.setState(sensorsStatus.get(s.getIndex()-1)); } catch (Exception e) {}
            
            // Children are applied only when this target was found.
            for (ICondition c: subStatus)
                c.apply();
            
            // The host is replaced even when nest is null.
            if (ret instanceof IHosted) ((IHosted)ret).setHost(nest);
        }
        
        return ret;
    }
    
    @Override
    public long getStatus() { return 0; }

    @Override
    public void setStatus(long status) {}
    
    @Override
    public long getConditionID() {
        // Alarm takes precedence over fault, and fault over guard: Alarm with Guard gives 2, no
        // alarm with Fault gives 6, no alarm or fault with Partial gives 11, and any other guard
        // status gives 5.
        long conditionID = 5;
        
        if (alarmStatus==AlarmStatus.Alarm) conditionID = 2;
        else if (faultStatus==FaultStatus.Fault) conditionID = 6;
        else {
            if (guardStatus==GuardStatus.Guard) conditionID = 4;
            else if (guardStatus==GuardStatus.Partial) conditionID = 11;
            else conditionID = 5;
        }
        
        return conditionID;
    }

    @Override
    public void setConditionID(long id) {}

    @Override
    public long getWatcherId() {
        // Sections and extenders report the watcher of the device that owns them. Any failed
        // lookup gives -1.
        try {
            switch (type) {
                case Object: return GuardFactoryAbstract.getInstance().getObject(id).getWatcherId();
                case Device: return GuardFactoryAbstract.getInstance().getDevice(id).getWatcherId();
                case Section: return GuardFactoryAbstract.getInstance().getDevice(GuardFactoryAbstract.getInstance().getSection(id).getDeviceID()).getWatcherId();
                case Extender: return GuardFactoryAbstract.getInstance().getDevice(GuardFactoryAbstract.getInstance().getExtender(id).getDeviceID()).getWatcherId();
                default: return -1;
            }
        } catch (Exception ex) { }
        
        return -1;
    }

    @Override
    public ICondition setWatcherId(long id) { return this; }
    
    @Override
    public EPPSBuffer pack(TimeZone tz) {
    	// The layout matches createPacket, except that the numeric id is replaced by the target's
    	// ident, or an empty string if the target is not found. Children are packed in this format
    	// too.
    	IEPPSObject o = (IEPPSObject)getObject();
    	
    	EPPSBuffer packet = new EPPSBuffer()
    			.putWord(type.ordinal())
    			.putString(o==null? "": o.ident())
    			.putWord(alarmStatus.ordinal())
    			.putWord(faultStatus.ordinal())
    			.putWord(guardStatus.ordinal())
    			.putDWord(flags);
    	
    	packet.putWord(sensorsStatus.size());
    	for (SensorState s: sensorsStatus)
    		packet.putWord(s.ordinal());
    	
        packet.putWord(subStatus.size());
        for (ICondition s: subStatus)
            packet.append(((IEPPSObject)s).pack(tz));

        packet.putLong(updated==null? 0: (tz!=null? AtomTime.toLocal(tz,updated): updated).getTime())
              .putString(nest==null? "": nest.toString());

        packet.putDWord((flags>>32)&0xFFFFFFFFl);
              
        return packet.createMarked();
    }
    
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
    	// Fills this object from the packet and reports whether everything resolved. Sensor states
    	// and children are appended, not replaced, so it is meant to be called on a fresh
    	// Condition.
    	boolean complete = true;
    	
        try {
            packet.mark();
            
            // Called only so that an unknown originID throws WatcherNotFoundException before any
            // field is changed.
            GuardFactoryAbstract.getInstance().getWatcher(originID);
            
            type = BroadcastType.values()[packet.getWord()];
            String ident = packet.getString();
            alarmStatus = AlarmStatus.values()[packet.getWord()];
            faultStatus = FaultStatus.values()[packet.getWord()];
            guardStatus = GuardStatus.values()[packet.getWord()];
            flags = packet.getDWord();
        
            int cnt = packet.getWord();

            for (int i=0; i<cnt; i++)
                sensorsStatus.add(SensorState.values()[packet.getWord()]);

            cnt = packet.getWord();

            for (int i=0; i<cnt; i++) {
            	// Each child reads its part of the same packet in turn. A child that fails marks
            	// the parent incomplete, but reading goes on.
            	ICondition c = new Condition();
            	if (!((IEPPSObject)c).apply(remote, originID, tz, packet)) complete = false;
                
                subStatus.add(c);
            }
            
            if (!packet.isEod()) {
                updated = new Timestamp(packet.getLong());
                
                if (tz!=null) updated = AtomTime.toUTC(tz, updated);

                String str = packet.getString();
                if (!str.trim().isEmpty()) nest = UUID.fromString(str);
            }
            
            if (!packet.isEod()) flags |= (packet.getDWord()&0xFFFFFFFFl)<<32;
            
            // The ident is resolved only after the whole packet is read, scoped to originID. If it
            // is not found, id keeps its previous value and the ident is saved for a retry.
            Object o = ObjectFactoryAbstract.getInstance().search(type.toEpps(), ident, originID);
            
            if (o!=null) id = ((IIdentifiable)o).getId();
            else {
            	suspendedIdent = ident;
            	complete = false;
            }
        } catch (WatcherNotFoundException | ru.solnovex.epps.exceptions.OutOfBufferException | ArrayIndexOutOfBoundsException ex) { Log.log("objectFactory", "condition ").error(ex, ex);
            complete = false;
        } finally { packet.release(); }
        
        return complete;
    }

	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz) {
		// On retry, a still-missing target sets id to -1. Children are retried whether or not this
		// target resolves.
		boolean complete = true;
		
		// retry resolving an object that was not found when the packet was applied
		if (!suspendedIdent.isEmpty()) {
			Object o = ObjectFactoryAbstract.getInstance().search(type.toEpps(), suspendedIdent, originID);
			if (o!=null) {
				id = ((IIdentifiable)o).getId();
				suspendedIdent = "";
			}
			else {
				id = -1;
	        	complete = false;
			}
		}
		
		for (ICondition c: subStatus)
        	if (!((IEPPSObject)c).apply(remote, originID, tz)) complete = false;
		
		return complete;
	}

	@Override
	public EPPSObjectType type() { return EPPSObjectType.CONDITION; }

	@Override
	public String ident() {
		// Delegates to the target's own ident; the result is empty when the target is not found.
		Object o = getObject();
		
		if (o!=null)
			return((IEPPSObject)o).ident();
		
		return "";
	}

    @Override
    public IConditionSource updateCondition() throws SQLException {
        // Forwards to the live target and returns it, or null without doing anything if it is not
        // found.
        IConditionSource x = (IConditionSource)getObject();
        if (x!=null) x.updateCondition();
        return x;
    }

    @Override
    public IConditionSource rawUpdateCondition() throws SQLException {
        IConditionSource x = (IConditionSource)getObject();
        if (x!=null) x.rawUpdateCondition();
        return x;
    }

    @Override
    public ICondition getCondition() { return this; }

    @Override
    public UUID getUuid() {
        // Resolves the target the same way as getWatcherId, returning null when any lookup fails.
        try {
            switch (type) {
                case Object: return GuardFactoryAbstract.getInstance().getObject(id).getUuid();
                case Device: return GuardFactoryAbstract.getInstance().getDevice(id).getUuid();
                case Section: return GuardFactoryAbstract.getInstance().getDevice(GuardFactoryAbstract.getInstance().getSection(id).getDeviceID()).getUuid();
                case Extender: return GuardFactoryAbstract.getInstance().getDevice(GuardFactoryAbstract.getInstance().getExtender(id).getDeviceID()).getUuid();
                default: return null;
            }
        } catch (Exception ex) { }
        
        return null;
    }

    /**
     * The UUID always comes from the target, so the value passed in is ignored.
     */
    @Override
    public ICondition setUuid(UUID uuid) { return this; }

    @Override
    public ICondition rawUpdate() throws SQLException { return this; }
}
