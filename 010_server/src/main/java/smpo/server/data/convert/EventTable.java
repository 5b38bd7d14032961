/*
 * Translates a device's native events into Contact ID records and back, using a recoding table
 * kept in the event_tables and event_layers database tables. The table's entries come from reload,
 * which merges this table's rows with those of table 1, or from an XML document. Both paths fill
 * the inherited converts list, put blocked entries in disabled and put unblocked entries in
 * enabled. fromEnvelope and fromAcid scan converts in list order and use the first match, so load
 * order decides which entry wins for a repeated code. update and rawUpdate save the table header,
 * and updateLayer rewrites the rows and then reloads.
 */
package smpo.server.data.convert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import smpo.common.enums.ChannelType;
import smpo.common.enums.Event;
import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.CodeNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IContactIdRec;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IEventConvert;
import smpo.common.interfaces.IEventTable;
import smpo.common.interfaces.IWatcher;
import smpo.common.prototypes.EventTablePrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Receivers;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.toolbox.DB;

public class EventTable extends EventTablePrototype implements IDBObject{
	

	public EventTable() {
		super();
	}

	public EventTable(String name, long watcherID) {
		super(name, watcherID);
	}	

	/**
	 * Loads the header and rows for the given id from the database through reload, throwing
	 * TableNotFoundException when no event_tables row has that id.
	 */
	public EventTable(long id) throws SQLException, TableNotFoundException{
		super();
		this.id = id;
		reload();
	}
	
	/**
	 * Builds the table from an XML document whose header comes from attributes of the first table
	 * element and whose entries come from its row elements. A missing attribute gives a null node,
	 * so the getTextContent call throws a NullPointerException.
	 */
	public EventTable(byte[] xml) throws ParserConfigurationException, IOException, SAXException, SQLException, CodeNotFoundException {			
		
		DocumentBuilderFactory dbFactory  = DocumentBuilderFactory.newInstance();
		//Внешние сущности и DOCTYPE в таблице не нужны
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		try (InputStream is = new ByteArrayInputStream(xml)){
			{
				Document doc = dBuilder.parse(is);
				doc.getDocumentElement().normalize();
				NodeList table = doc.getElementsByTagName("table");
				
				// Only the first table element supplies id, name, flags and watcher, but the loop
				// below collects rows from every table element.
				id = Long.parseLong(table.item(0).getAttributes().getNamedItem("id").getTextContent());
				name = table.item(0).getAttributes().getNamedItem("name").getTextContent();
				flags = Integer.parseInt(table.item(0).getAttributes().getNamedItem("flags").getTextContent());
				watcherID = Long.parseLong(table.item(0).getAttributes().getNamedItem("id_watcher").getTextContent());
		   
				for (int i = 0; i < table.getLength(); i++) {
					Node nNode = table.item(i);
					NodeList nObjects = nNode.getChildNodes();
		             
					for (int k = 0; k < nObjects.getLength(); k++) {
						Node nObject = nObjects.item(k);
						if (nObject.getNodeType() == Node.ELEMENT_NODE && null!=nObject.getNodeName()) {
							switch (nObject.getNodeName()) {
								case "rows":
									NodeList nodeRows = nObject.getChildNodes();
									for (int r=0; r<nodeRows.getLength(); r++){		                				
										Node nodeRow = nodeRows.item(r);
										if (nodeRow.getNodeName().equals("row")){
											EventConvert ec = new EventConvert();
											ec.setNativeType(Integer.parseInt(nodeRow.getAttributes().getNamedItem("type").getTextContent()));
											ec.setNativeCode(Integer.parseInt(nodeRow.getAttributes().getNamedItem("code").getTextContent()));
											// A changed value of true stores -1 as the convert ID
											// and false stores 0; updateLayer uses the -1 marker
											// to decide which entries it writes back.
											ec.setConvertID(Boolean.parseBoolean(nodeRow.getAttributes().getNamedItem("changed").getTextContent())?-1L:0L);
											NodeList n = nodeRow.getChildNodes();
											for (int l=0; l<n.getLength(); l++){
												Node no = n.item(l);
												// Child elements with no text are skipped, so those
												// fields keep the defaults of a new EventConvert.
												if (no.getNodeType() == Node.ELEMENT_NODE && null!=no.getNodeName() && no.getFirstChild()!=null && no.getFirstChild().getNodeValue()!=null){
													switch (no.getNodeName()){
														case "cid":
															String cid = no.getFirstChild().getNodeValue();
															// The first character of the cid text is the
															// qualifier and the rest is a decimal code, so
															// "1130" gives qualifier "1" and code 130.
															ec.setForeignQualifier(cid.substring(0,1));
															ec.setForeignCode(Integer.parseInt(cid.substring(1),10));
															break;
														case "comment":
															ec.setComment(no.getFirstChild().getNodeValue());
															break;
														case "message":
															ec.setMessage(no.getFirstChild().getNodeValue());
															break;
														case "blocked":
															ec.setBlocked(Boolean.parseBoolean(no.getFirstChild().getNodeValue()));
															break;
														case "color":
															ec.setColor(no.getFirstChild().getNodeValue());
															break;
														case "bgcolor":
															ec.setBgColor(no.getFirstChild().getNodeValue());
															break;
														case "image":
															ec.setImage(no.getFirstChild().getNodeValue());
															break;
													}
												}
											}
											converts.add(ec);
											if (ec.isBlocked()){
												disabled.add(ec);
											}else{
												enabled.add(ec);
											}
										}
									}
									break;
							}
						} 
					}
				}
		    }
		}		
	}
	
	public EventTable(byte[] packet, int offset) {
		super(packet, offset);
	}

	public EventTable(byte[] packet, int offset, TimeZone tz) {
		super(packet, offset, tz);
	}
	
	public void reload() throws SQLException, TableNotFoundException{
		Calendar cal = Calendar.getInstance();
		// Makes getTimestamp read the updated column as UTC rather than in the server's time zone.
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));

		try (Statement st = DB.connect("data").createStatement()){
			ResultSet rs = st.executeQuery("SELECT * FROM event_tables WHERE id = "+id);
			if (!rs.next()){
				throw new TableNotFoundException();				
			}else{
				flags = rs.getInt("flags");
				name = rs.getString("name");
				watcherID = rs.getLong("id_watcher");
				updated = rs.getTimestamp("updated", cal);
				
				if (updated==null){
					updated = AtomTime.currentTime();
				}
				
				try{
					// A missing or malformed nest falls back to the server's own nest from
					// Settings, while a bad uuid becomes null and rawUpdate later creates a new
					// one.
					nest = java.util.UUID.fromString(rs.getString("nest"));
				}catch (IllegalArgumentException | NullPointerException ex){
					nest = Settings.getInstance().getNest();
				}												
				
				try{
					uuid = java.util.UUID.fromString(rs.getString("uuid"));
				}catch (IllegalArgumentException | NullPointerException ex){
					uuid = null;
				} 
			}
			
			// Bits 0x0002 and 0x0004 are cleared here and set again in the loop below.
			flags = flags & 0xFFFFFFF9; //Ставим флаг - в кэше все разблокировано, потом сделаем проверку
			
			// The first half returns this table's rows, with baseID set to the table 1 row that
			// has the same id_code, or to the row's own id when there is none. The second half
			// adds the table 1 rows that this table does not override, with id -1, so table 1 acts
			// as the base layer. Sorting by cid_code then cid_qualifier sets the match order used
			// by fromEnvelope and fromAcid.
			rs = st.executeQuery("SELECT event_layers.id AS id, COALESCE(main.id, event_layers.id) AS baseID, event_layers.cid_qualifier AS cid_qualifier, event_layers.cid_code AS cid_code "+
								 "	FROM event_layers "+
								 "	LEFT JOIN event_layers AS main "+ 
								 "		ON main.id_code = event_layers.id_code "+
								 "		AND main.id_table = 1 "+
								 "	WHERE event_layers.id_table = "+id+
								 " UNION SELECT -1 AS id, event_layers.id AS baseID, event_layers.cid_qualifier AS cid_qualifier, event_layers.cid_code AS cid_code "+
								 "	FROM event_layers "+
								 "	LEFT JOIN event_layers AS slave "+
								 "		ON slave.id_code = event_layers.id_code "+
								 "		AND slave.id_table = "+id+
								 "	WHERE event_layers.id_table = 1 "+
								 "	AND slave.id IS NULL ORDER BY cid_code,cid_qualifier");

			// The lists are cleared so that a repeated reload, such as the one from updateLayer,
			// does not add duplicate entries.
			converts.clear();
			disabled.clear();
			enabled.clear();
			
			while (rs.next()){
				try{
					// Rows whose convert cannot be loaded raise ConvertNotFoundException and are
					// skipped without stopping the load.
					EventConvert cv = new EventConvert(id, rs.getLong("id"), rs.getLong("baseID"));
					converts.add(cv);
					if (cv.isBlocked()){
						disabled.add(cv);
						flags = flags | 0x0002; //В таблице есть заблокированные сообщения, устанавливаем флаг
					}else{
						// An unblocked row inherited from table 1 (id -1) stays in converts for
						// matching, but it is not put in enabled and does not set flag 0x0004.
						if (rs.getLong("id")!=-1){
							enabled.add(cv);
							flags = flags | 0x0004; //В таблице есть разблокированные сообщения, устанавливаем флаг
						}
					}
				}catch (ConvertNotFoundException e){
					
				}
			}		
		}
	}
	
	public IContactIdRec fromEnvelope(IEnvelope e) throws BlockedByFilterException,DeviceNotFoundException, WatcherNotFoundException, ReceiverNotFoundException, LicenseErrorException, SQLException, ChannelNotFoundException{
		boolean changed = false;
		
		ContactIdRec r = new ContactIdRec();
		// The watcher lookup uses the device's watcher id, and a CID channel is created only when
		// that watcher exists and its autoCreateCID parameter is true.
		IDevice dev = GuardFactory.getInstance().getDevice(e.getDeviceID());
		IWatcher w = GuardFactory.getInstance().getWatcher(dev.getWatcherId());
		try{
			dev.getChannel(ChannelType.CID);
		}catch (ChannelNotFoundException ex){
			try{
				if (w!=null && (Boolean)w.getParam("autoCreateCID")){
					// The new TcpSurgard channel uses the receiver's first active port for this
					// watcher and the preset ID from settings.
					int port = Receivers.getInstance().getReceiver("TcpSurgard").getActivePorts(w.getId())[0];
					long presetID = Settings.getInstance().get("receiver.TcpSurgard.presetID", SettingsDefaults.RECEIVER_SURGARD_PRESET_ID);
					IChannel c = new Channel("TcpSurgard").setParameter("presetID",presetID).setParameter("port",port);
					try{
						// When the device has a PK4 channel, its id6 parameter serves as both oid
						// and imei.
						IChannel pk4 = dev.getChannel(ChannelType.PK4);
						c.setParameter("oid",((Long)pk4.getParameter("id6")).longValue())
							.setParameter("imei", pk4.getParameter("id6")+"");
					}catch(ChannelNotFoundException ex1){
						// Otherwise oid starts at the device id and goes up until no device has a
						// channel with that oid. For example, device 57 whose 57 and 58 are taken
						// gets 59. A DeviceNotFoundException from the lookup also ends the search
						// and keeps the current oid.
						long oid = dev.getId();
						try{
							while (true){
								c.setParameter("oid", oid);
								if (GuardFactory.getInstance().getDevice(c)==null){
									break;
								}else{
									oid++;
								}
							}					
						}catch(DeviceNotFoundException ex2){//getDevice кинул исключение об отсутствии оборудования с таким параметром для канала - возьмем этот ID для устройства.								
						}
						c.setParameter("imei", oid+"");
					}
					dev.addChannel(c);
					changed = true;					
				}
			}catch(ParameterNotFoundException ex1){}
		}
		// After a channel is added, the device is saved, and the instance returned by addDevice is
		// used from then on.
		if (changed){
			((Device)dev).update();
			dev = GuardFactory.getInstance().addDevice(dev);
		}
				
		//id, oid, ts
		r.imei = (String)dev.getChannel(ChannelType.CID).getParameter("imei");
		r.oid = Long.parseLong(dev.getChannel(ChannelType.CID).getParameter("oid")+"");
		r.ts = e.getReceiveTime();
		r.area = e.getSection()<0?0:e.getSection();
		switch (e.getType()){
			case 0x04: //Не произвольный орган
				r.zone = e.getUserCode()<0?0:e.getUserCode();
				break;
			default: //Произвольный орган
				// Zone is the sensor when it is positive, otherwise ext, otherwise 0; for example,
				// sensor 0 with ext 5 gives 5, and sensor 0 with ext -1 gives 0.
				r.zone = e.getSensor()<=0?e.getExt()<0?0:e.getExt():e.getSensor();
		}
				
		
		r.eventCode = 0;
   	 
    	// A native code of 0 is searched for as -1.
    	int code = e.getCode() == 0 ? -1 : e.getCode();    	
    	IEventConvert cvsel = null;
    	for (IEventConvert cv: converts){
    		if (cv.getNativeCode()==code){			    			
    			r.eventCode = cv.getForeignCode();
    			r.qualifier = cv.getForeignQualifier();
    			cvsel = cv;
    			break;
    		}
    	}	

    	if (cvsel!=null && cvsel.isBlocked()){
    		throw new BlockedByFilterException("Сообщение "+r.qualifier+r.eventCode+" заблокировано таблицей перекодировки "+name);
    	}
		
		// An event with no matching entry gives null instead of a record with event code 0.
		if (cvsel == null){
			r = null;
		}    	
		
		return r;
	}
	
	public IEnvelope fromAcid(IContactIdRec r) throws BlockedByFilterException, SQLException{
        Envelope e = new Envelope();
        
        e.setTime(r.getTs());
        
        IEventConvert cvsel = null;
        for (IEventConvert cv: converts){
        	// Entries match on both qualifier and code, so qualifier 1 and qualifier 3 with the
        	// same code are separate entries.
        	if (r.getQualifier().equals(cv.getForeignQualifier()) && cv.getForeignCode()==r.getEventCode()){			    			
				cvsel = cv;
				break;
			}
		}	

        if (cvsel!=null){
        	IEventConvert cv = cvsel;
        	if (cv.isBlocked()){
    			throw new BlockedByFilterException("Сообщение "+r.getQualifier()+r.getEventCode()+" заблокировано таблицей перекодировки "+name);
        	}
        	
        	e.setCode(cv.getNativeCode());
        	e.setType(cv.getNativeType());
        	        	
        	e.setSection(r.getArea());
        	        	
        	// For a SIM_CARD event the zone becomes the info text, so zone 2 gives "SIM2".
        	switch (e.getType()){
				case 0x04: //Не произвольный орган
					e.setUserCode(r.getZone());
					break;
				default: //Произвольный орган
					if (e.getCode()==Event.SIM_CARD.getCode()){
						e.setInfo("SIM"+r.getZone());
					}else{
						e.setSensor(r.getZone());
					}
			}
	    	
        	e.setMessage(cv.getMessage());
	    	e.setColor(cv.getColor());
	    	e.setBgColor(cv.getBgColor());
	    	e.setImage(cv.getImage());
        }else{
        	// With no match, only the time is copied and code -1 tells the caller that the record
        	// is not recoded.
        	e.setCode(-1);        	        
        }
		
		return e;
	}
	
	/**
	 * Deletes the entry for a native code and does nothing when the table has no such entry.
	 */
	public void deleteConvert(int code) throws SQLException, TableNotFoundException{
		try{
			((IDBObject) getConvert(code)).delete();
		}catch (ConvertNotFoundException e){
			//Сообщение не перекодировано, удалять нечего!
		}   			
	}
	
	@Override
	public Object delete() throws SQLException {
		try(Statement st = DB.connect("data").createStatement()){
			st.executeUpdate("DELETE FROM event_tables WHERE id = " + id);
		} 
		return id;
	}

	@Override
	public Object update() throws SQLException {
		// Stamps the server's nest and the current time before saving, whereas rawUpdate saves the
		// fields as they are.
		nest = Settings.getInstance().getNest();
		updated = AtomTime.currentTime();
		return rawUpdate();
	}

	@Override
	public IEventTable rawUpdate() throws SQLException {	
		// The uuid is created before the insert so that a new row never gets an empty uuid.
		if (uuid==null){
			uuid = GuardFactory.getInstance().createUuid();
		}
		
		boolean found = false;
		// Only a non-negative id can already be stored, so a negative id goes straight to the
		// insert that returns a generated id.
		if (id>=0){
			try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT id FROM event_tables WHERE id = ?")){
				ps.setLong(1, id);
				ResultSet rs = ps.executeQuery();
				found = rs.next();
			}				
		}
		try (PreparedStatement ps = DB.connect("data").prepareStatement(found?
				"UPDATE event_tables SET name = ?, flags = ?, id_watcher = ?, updated = ?, nest = ?, uuid = ? WHERE id = ?":
					id<0?"INSERT INTO event_tables (name, flags, id_watcher, updated, nest, uuid) VALUES (?,?,?,?,?,?) RETURNING id":
						"INSERT INTO event_tables (name, flags, id_watcher, updated, nest, uuid, id) VALUES (?,?,?,?,?,?,?)")){
			ps.setString(1, name);
			ps.setInt(2, flags);
			ps.setLong(3, watcherID);
			ps.setTimestamp(4, updated);
			ps.setString(5, nest==null?"":nest.toString());
			ps.setString(6, uuid==null?"":uuid.toString());
			// Both the UPDATE and the INSERT with an explicit id bind the id as parameter 7, while
			// the RETURNING insert is run as a query so the generated id can be read back.
			if (id>=0){
				ps.setLong(7, id);
				ps.executeUpdate();
			}else{
				ResultSet rs = ps.executeQuery();
				if (rs.next()){
					id = rs.getLong(1);
				}
			}
		}		
		return this;
	}	

	public void deleteLayer() throws SQLException{
		try(Statement st = DB.connect("data").createStatement()){
			st.executeUpdate("DELETE FROM event_layers WHERE id_table = "+id);
		} 	
	}
	
	public void updateLayer() throws SQLException, TableNotFoundException{
		deleteLayer();
		for (IEventConvert cv: converts){
			// The check amounts to writing every entry whose convert ID is not -1, plus entries
			// whose base ID is also -1. Entries with convert ID -1 and a real base ID are dropped
			// when the old rows are deleted.
			if (cv.getConvertID()!=-1 || (cv.getConvertID()==-1 && cv.getBaseID()==-1)){
				new EventConvert(cv).update();
			}
		}
		// The reload rebuilds the lists and flags from what was just written.
		reload();
	}	

}
