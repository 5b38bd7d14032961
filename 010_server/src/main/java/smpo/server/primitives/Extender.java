/*
 * Keeps a server-side extender in step with its row in the extenders table, using fields inherited
 * from ExtenderPrototype. Instances come from a packet, a ConfigDescriptor, a ResultSet row
 * through construct, or a lookup by id, and list loads rows either for one device or for all
 * devices grouped by device. update inserts a new row when extenderID is negative and otherwise
 * rewrites every column, while rawUpdateCondition writes only the status columns. setConfig and
 * setObjectID keep guard objects and sensors consistent when the object binding changes, and
 * setLinkFault and setLinkRestore push link loss and recovery down to the sensors.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.ExtenderType;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.SensorState;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.interfaces.IConditionSource;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.ISensor;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.ExtenderPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.PGType;

public class Extender extends ExtenderPrototype implements IExtender, IConfigurable, IDBObject, Comparable<Object>, Cloneable{
	public Extender(){
		
	}

	public Extender(final byte[] packet, int i) {
		super(packet, i);
	}	
	
	public Extender( ConfigDescriptor config ) {
		setConfig( config );
	}	
	
	/**
	 * Fills this instance from the current row of rs and returns it, so callers can write new
	 * Extender().construct(rs). A NULL object_id or group_number becomes -1, and a NULL status
	 * time becomes a Timestamp of 0, so these fields never hold null after this call. Enum columns
	 * go through valueOf, so a NULL or unknown value throws.
	 */
	public Extender construct( ResultSet rs ) throws SQLException {

	    // The UTC calendar makes getTimestamp read stored times as UTC rather than in the JVM
	    // default zone; update and rawUpdateCondition write with a UTC calendar too, so times
	    // round-trip unchanged.
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	    
   		extenderID = rs.getLong("id");		
		deviceID = rs.getLong("device_id");
		// wasNull only reports on the last column read, so the column is read once as an object to
		// test for NULL; getLong alone would turn NULL into 0.
		rs.getObject("object_id");
		if( rs.wasNull())
			objectID = -1;
		else
			objectID = rs.getLong("object_id");
		index = rs.getInt("extender_number");
		type = ExtenderType.valueOf(rs.getString("extender_type"));
		
		alarmStatus = AlarmStatus.valueOf(rs.getString("alarm_status"));		
		faultStatus = FaultStatus.valueOf(rs.getString("fault_status"));
		guardStatus = GuardStatus.valueOf(rs.getString("guard_status"));
		
		alarmStatusTime = rs.getTimestamp("alarm_status_time", cal);
		if( rs.wasNull() ) alarmStatusTime = new Timestamp( 0 );
		faultStatusTime = rs.getTimestamp("fault_status_time", cal);
		if( rs.wasNull() ) faultStatusTime = new Timestamp(0);
		guardStatusTime = rs.getTimestamp("guard_status_time", cal);
		if( rs.wasNull() ) guardStatusTime = new Timestamp(0);
		
		status = rs.getInt("status");
		
		description = rs.getString("remark");
		customName = rs.getString("custom_name");
		rs.getObject("group_number");
		if( rs.wasNull() ) sectionIndex =-1;else	sectionIndex = rs.getInt("group_number");
		return this;			
	}

	/**
	 * Loads one extender by primary key and throws SectionNotFoundException when no row has that
	 * id.
	 */
	public Extender( long id ) throws SectionNotFoundException, SQLException {
		try( PreparedStatement ps = DB.connect( "data" ).prepareStatement( "SELECT * FROM extenders WHERE id=?" ) ){
			ps.setLong( 1, id );
			ResultSet rs = ps.executeQuery();
			if( rs.next() ){
				construct( rs );
			} else
				throw new SectionNotFoundException();
		}
	}

	@Override
	public String toString() {
		String dd = ""; 
		String desc = ""; 
		String remark = "";
		
		try {
			Device dev = (Device)GuardFactory.getInstance().getDevice( deviceID );
			dd = dev.getNumber();
			desc = dev.getDescription();
			// The patterns are literal backslash-letter sequences in the remark text, not
			// carriage-return or newline characters.
			remark = dev.getRemark().replace( "\\r\\n", " " ).replace( "\\r", " " ).replace( "\\n", " " );
		} catch( DeviceNotFoundException ex ) {
			dd = deviceID + "???";
			desc = "Неопределен";
		}
			
		return dd + "/" + index + " (" + desc + " / " + ( description.trim().isEmpty() ? "Расширитель " + index : description ) + ")" + ( remark.isEmpty() ? "" : ", " + remark );
	}	

	/**
	 * Applies the descriptor to this object's fields through ConfigDescriptor.setConfig. If
	 * objectID changed, both the old and the new guard object refresh their section lists, and an
	 * ObjectNotFoundException for either one is ignored.
	 */
	public void setConfig(ConfigDescriptor config) {
		
		// Captured before setConfig overwrites the fields, because the old object also has to
		// refresh its list.
		long prevObjectID = objectID;
		
		ConfigDescriptor.setConfig( config, this.getClass() , this );
		
		if( prevObjectID != objectID ) {
			try {
				((GuardObject)GuardFactory.getInstance().getObject( prevObjectID )).refreshSectionsList();
			} catch (ObjectNotFoundException ex ) {} 
			try {
				((GuardObject)GuardFactory.getInstance().getObject( objectID )).refreshSectionsList();
			} catch (ObjectNotFoundException ex ) {} 
		}
	}

	/**
	 * Builds an HTML title from three status icons (alarm, fault, and guard with a separate
	 * partial state) and a span whose id uses R for radio devices and S otherwise, for example
	 * "extender-condition-S3". Returns null when the reflective descriptor build fails.
	 */
	public ConfigDescriptor getConfig() {
		
		try {
			
			String alarm = alarmStatus == AlarmStatus.Alarm ? "<img src=\"images/one-red.png\" title=\"В тревоге\">" : "<img src=\"images/one-white.png\" title=\"Не в тревоге\">"; 
			String fault = faultStatus == FaultStatus.Fault ? "<img src=\"images/one-brown.png\" title=\"Неисправное состояние\">" : "<img src=\"images/one-white.png\" title=\"Исправное состояние\">"; 
			String guard = guardStatus == GuardStatus.Guard ? "<img src=\"images/one-green.png\" title=\"Взят на охрану\">" : (guardStatus == GuardStatus.Partial ? "<img src=\"images/one-lightgreen.png\" title=\"Частичное взятие\">" : "<img src=\"images/one-white.png\" title=\"Снят с охраны\">");
			getSensors();
			String ttl = "<span id=\"extender-condition-" + (type==ExtenderType.URadio?"R":"S") + index + "\">" + alarm + "&nbsp;" + fault + "&nbsp;" + guard + "</span>&nbsp;" + (type==ExtenderType.URadio?"Радиоустройство № ":"Расширитель № ") + index + (!customName.isEmpty()?", " + customName:"") + (!description.isEmpty()?", " + description:"");
			
			ConfigDescriptor c = ConfigDescriptor.getConfig( 									
					ttl, 
					"extender_" + extenderID, 
					this.getClass(), 
					this,
					true 
			);
			
			// The sensors entry is dropped from the descriptor when the extender has no sensors.
			if( sensors==null || sensors.isEmpty())
				c.remove("sensors");
			
			return c;			
		} catch (IllegalArgumentException | IllegalAccessException | IOException ex ) {
			return null;
		} 


	}
	
	/**
	 * Returns this device's extenders in extender_number order, each row built through construct.
	 */
	static public List<IExtender> list( long deviceID ) throws SQLException {
		List<IExtender> list = new ArrayList<>();			
		try( Statement st = DB.connect( "data" ).createStatement() ){
			ResultSet rs = st.executeQuery("select * from extenders where device_id = " + deviceID + " order by extender_number");
			while( rs.next() )
				list.add( (new Extender()).construct(rs) );
		} 
		return list;
	}

	/**
	 * Groups all extenders by device id. Rows arrive ordered by device_id and then
	 * extender_number, so each device's list keeps extender_number order, and devices without
	 * extenders get no key.
	 */
	static public Map<Long, List<IExtender>> list() throws SQLException {
		Map<Long, List<IExtender>> list = new HashMap<Long, List<IExtender>>();			
		try( Statement st = DB.connect( "data" ).createStatement() ){
			ResultSet rs = st.executeQuery("select * from extenders order by device_id,extender_number");
			while( rs.next() ){
				IExtender e = (new Extender()).construct(rs);
				if( !list.containsKey( e.getDeviceID() ))
					list.put( e.getDeviceID(), new ArrayList<>() );
				list.get( e.getDeviceID() ).add( e );
			}
		} 
		return list;
	}

	@Override
	public IExtender rawUpdate() throws SQLException {
		update();
		return this;
	}

	@Override
	public Object update() throws SQLException {
		try( PreparedStatement ps = DB.connect( "data" ).prepareStatement( 
				extenderID>=0 ? "UPDATE extenders SET device_id = ?, object_id = ?, extender_number = ?, extender_type = ?, alarm_status = ?, fault_status = ?, guard_status = ?, alarm_status_time = ?, fault_status_time = ?, guard_status_time = ?, status = ?, remark = ?, custom_name = ?, group_number = ? WHERE id = ?"
				: "INSERT INTO extenders (device_id, object_id, extender_number, extender_type, alarm_status, fault_status, guard_status, alarm_status_time, fault_status_time, guard_status_time, status, remark, custom_name, group_number) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING id" 
		)){
			ps.setLong( 1, deviceID );
			// The -1 values that construct uses for missing links are written back as SQL NULL,
			// here and for group_number below.
			if( objectID == -1 )
				ps.setObject( 2, null );
			else
				ps.setLong( 2, objectID );
			
			ps.setInt( 3, index );
			ps.setObject( 4, new PGType("ExtenderType").value(type.name()));
			ps.setObject( 5, new PGType("AlarmStatus").value( alarmStatus.name()));			
			ps.setObject( 6, new PGType("FaultStatus").value(faultStatus.name()));
			ps.setObject( 7, new PGType("GuardStatus").value(guardStatus.name()));
			
			ps.setTimestamp( 8, alarmStatusTime, Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) ) );
			ps.setTimestamp( 9, faultStatusTime, Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) ) );
			ps.setTimestamp( 10, guardStatusTime, Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) ) );
			ps.setInt( 11, status );
			
			ps.setString( 12, description );
			ps.setString( 13, customName );

			if( sectionIndex == -1 )
				ps.setObject(14,null);
			else
				ps.setInt(14,sectionIndex);		
			
			// Only the UPDATE text has a fifteenth parameter. The INSERT returns a row, so it runs
			// with executeQuery instead of executeUpdate.
			if( extenderID >= 0 ) {
				ps.setLong( 15, extenderID );
				ps.executeUpdate();
			} else {
				ResultSet rs = ps.executeQuery();
				if( rs.next() )
					extenderID = rs.getLong(1);					
			}
		} 
		return extenderID;	}

	@Override
	public Object delete() throws SQLException {
		try( Statement st = DB.connect( "data" ).createStatement() ){
			st.executeUpdate("DELETE FROM extenders WHERE id = " + extenderID );
		} 
		return extenderID;
		
	}

	@Override
	public void setObjectID(long objectID) {
		super.setObjectID(objectID);
		
		if( objectID == -1 )
			for( ISensor s : getSensors() ) {
				s.setX(0);
				s.setY(0);
				s.setPlanIndex(0);
			}
	}

	/**
	 * Copies only the binding and naming fields from s, keeping this instance's id, device, index,
	 * type and statuses.
	 */
	public void actualizeReplacement(Extender s) {
		objectID = s.objectID;
		description = s.description;
		customName = s.customName;
		sectionIndex = s.sectionIndex;
	}

	/**
	 * Copies every persisted field from s except extenderID; the sensors list is not touched.
	 */
	public void actualize(Extender s) {
		deviceID = s.deviceID;
		objectID = s.objectID;
		
		index = s.index;
		type = s.type;
		alarmStatus = s.alarmStatus;
		faultStatus = s.faultStatus;
		guardStatus = s.guardStatus;
		
		alarmStatusTime = s.alarmStatusTime;
		faultStatusTime = s.faultStatusTime;
		guardStatusTime = s.guardStatusTime;		
		
		status = s.status;
		description = s.description;
		customName = s.customName;
		sectionIndex = s.sectionIndex;
	}

	@Override
	public Extender clone() {
		
		Extender s = new Extender();
		
		s.extenderID = extenderID ;
		s.deviceID = deviceID ;
		s.objectID = objectID ;
		
		s.index = index;
		s.type = type;
		
		s.alarmStatus = alarmStatus;
		s.faultStatus = faultStatus;
		s.guardStatus = guardStatus;
		
		s.alarmStatusTime = alarmStatusTime;
		s.faultStatusTime = faultStatusTime;
		s.guardStatusTime = guardStatusTime;
		
		s.status = status;
		s.description = description;
		s.customName = customName;		
		
		s.sectionIndex = sectionIndex;	
		
		// подклонируем датчики
		if( sensors !=null ){
			List<ISensor> sensorCopy = new ArrayList<>();
			sensors.forEach((sensor) -> {sensorCopy.add(((Sensor)sensor).clone());});
			s.sensors = sensorCopy;
		}
		
		return s;		
	}		

	@Override
	public IConditionSource updateCondition() throws SQLException {
		return rawUpdateCondition();
	}	

	@Override
	public IConditionSource rawUpdateCondition() throws SQLException {
		try( PreparedStatement ps = DB.connect( "data" ).prepareStatement( "UPDATE extenders SET alarm_status = ?, fault_status = ?, guard_status = ?, alarm_status_time = ?, fault_status_time = ?, guard_status_time = ?, status = ? WHERE id = ?" ) ){
			ps.setObject( 1, new PGType("AlarmStatus").value( alarmStatus.name()));
			ps.setObject( 2, new PGType("FaultStatus").value( faultStatus.name()));
			ps.setObject( 3, new PGType("GuardStatus").value( guardStatus.name()));
			
			ps.setTimestamp( 4,	alarmStatusTime, Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) ) );
			ps.setTimestamp( 5, faultStatusTime, Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) ) );
			ps.setTimestamp( 6, guardStatusTime, Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) ) );
			ps.setInt( 7, status );			
			
			ps.setLong( 8, extenderID );
			ps.executeUpdate();
		}
		return this;
	}

    /**
     * Marks a lost link: sets the link flag and fault status, stamps the fault time with AtomTime,
     * and puts every sensor into FAULT.
     */
    public void setLinkFault() {
        setLinkFault(true);
        setFaultStatus(FaultStatus.Fault);
        setFaultStatusTime(AtomTime.currentTime());
        for(ISensor s : getSensors())
            s.setState(SensorState.FAULT);
    }
    
    /**
     * Clears the link flag and fault status without changing the fault time. Each sensor still in
     * fault goes to NORMA if its section on dev is armed and to UNLOCK if not; a sensor whose
     * section is not found stays faulted.
     */
    public void setLinkRestore(IDevice dev)
    {
        setLinkFault(false);
        setFaultStatus(FaultStatus.NotFault);

        for(ISensor s : getSensors())
        {
            if(!s.isStatusFault())
                continue;

            try
            {
                if(dev.getSectionByIndex(s.getSectionIndex()).isStatusArmed())
                {
                    s.setState(SensorState.NORMA);
                } 
                else
                {
                    s.setState(SensorState.UNLOCK);
                }
            } catch (SectionNotFoundException e) { }
        }
    }     
}
