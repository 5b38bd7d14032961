/*
 * Receives an EPPS packet from a remote ARM station and applies it to the local guard model,
 * walking the packet's frame tree depth-first. At each node it resolves the watcher from the
 * origin frame and checks the tariff and the address allow/deny parameters. It then finds the
 * device by channel, by stored number or by remark. After that it handles, in a fixed order,
 * nest/heartbeat values, object XML, binary object updates, sensor states, raw buffer blocks,
 * section/device status and event messages. analize owns the reply packet and the shared packetID
 * field, and the reply gets an OK result frame once any node is processed.
 */
package smpo.server.mirror;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import ru.solnovex.epps.EPPSPacket;
import ru.solnovex.epps.exceptions.CrcErrorException;
import ru.solnovex.epps.exceptions.EPPSException;
import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.exceptions.WrongPacketSignatureException;
import ru.solnovex.epps.frames.EPPSFrameBinary;
import ru.solnovex.epps.frames.EPPSFrameMessage;
import ru.solnovex.epps.frames.EPPSFrameObject;
import ru.solnovex.epps.frames.EPPSFrameOrigin;
import ru.solnovex.epps.frames.EPPSFrameParameter;
import ru.solnovex.epps.frames.EPPSFrameReceived;
import ru.solnovex.epps.frames.EPPSFrameResult;
import ru.solnovex.epps.frames.EPPSFrameSensorsStatus;
import ru.solnovex.epps.frames.EPPSFrameSource;
import ru.solnovex.epps.frames.EPPSFrameStatus;
import ru.solnovex.epps.frames.EPPSFrameValue;
import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.interfaces.IEPPSFrameOrigin;
import ru.solnovex.epps.interfaces.IEPPSList;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSCommand;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSObjectType;
import ru.solnovex.epps.toolbox.EPPSResult;
import ru.solnovex.epps.toolbox.EPPSSensorStatus;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.enums.Event;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.LinkStatus;
import smpo.common.enums.Protocol;
import smpo.common.enums.SensorState;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.EnvelopeNotFoundException;
import smpo.common.exceptions.FiscalNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.TariffNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.Watchdog;
import smpo.server.primitives.Alarm;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.GuardGroup;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.User;
import smpo.server.primitives.Watcher;
import smpo.server.toolbox.StaticByteBuffer;
import smpo.server.toolbox.XmlProcessor;

/**
 * Holds the settings of one remote endpoint; they are fixed in the constructor and used to match,
 * tag and log every packet handled by this instance.
 */
public class EPPSHelperARM7
{
	private final static int FLAGEPPS = 0;

	/**
	 * Log channel name; the constructor replaces this default with "rc-" plus the driver name.
	 */
	private String logName = "epps";
	/**
	 * Driver name given to the Channel built as the device lookup key in processMessage.
	 */
	private String driverName = "";
	/**
	 * Protocol stamped on the lookup channel and on every envelope created from messages.
	 */
	private Protocol protocol = Protocol.Unknown;
	/**
	 * Remote address, compared against the watcher's eppsDisabled and eppsEnabled lists.
	 */
	private String address = "";
	/**
	 * Port stored into the lookup channel, into the device's TcpARM7 channel and into envelopes.
	 */
	private int port = 0;
	/**
	 * Log description in the form host:port, passed with logName to every Log.log call.
	 */
	private String logDesc = "";
	
	/**
	 * Id of the packet being analysed; analize sets it and processMessage copies it into the reply
	 * when it appends the OK result, so each analize call overwrites it.
	 */
	private long packetID;
	
	/**
	 * No validation is done; empty address or zero port are stored as given and only affect
	 * matching and logging.
	 */
	public EPPSHelperARM7(String dsrvName,Protocol protocol,String address,int port)
	{
		this.protocol = protocol;
		this.driverName = dsrvName;
		this.address = address;
		this.port = port;
		logName = "rc-"+dsrvName;
		logDesc = address+":"+port;
	}

  /**
   * Builds an empty reply with the incoming packet id and lets the recursive walk fill it. If no
   * node is processed, the reply comes back with no frames. An EPPSException that escapes the walk
   * propagates and no reply is returned.
   */
  public EPPSPacket analize(EPPSPacket packet) throws EPPSException
  {
	  // Must be set before the walk, because processMessage reuses it when it appends the result
	  // frame.
	  packetID = packet.getPacketId();
	  EPPSPacket resultPacket = new EPPSPacket().setPacketId(packetID);
    analizeRecurse(packet, resultPacket);
    return resultPacket;
  }

  /**
   * Рекурсивный обработчик
   * @param epps пакет EPPS
   */
  private void analizeRecurse(IEPPSList epps, EPPSPacket packet) throws EPPSException
  {
  	// Обработчик пакета
    try {
      // The node itself is handled before its children (pre-order). A FrameNotFoundException,
      // including the "Packet ignored" one raised when nothing matched, is dropped so the walk
      // goes on.
      processMessage(epps, packet);
    }
    // Если нет такого фрейма, значит в списке не найден, забьем и продолжим...
    catch (FrameNotFoundException e) {
    }
    // ошибки обработки только логируем
    catch(TableNotFoundException | ReceiverNotFoundException | SQLException | SectionNotFoundException |
        ObjectNotFoundException | ParserConfigurationException | SAXException | IOException |
        OutOfBufferException ex) {
        	// Listed data and storage errors only cost this node; the loop below still visits the
        	// children.
        	Log.log(logName,logDesc).warn(ex,ex);
    }
    // ошибки протокола пробрасываем выше
    catch (EPPSException ex) {
    	// Any other EPPSException stops the whole walk: remaining siblings and children are not
    	// visited and analize propagates it to its caller.
    	throw ex;
    }
    catch (Exception ex) {
    	// Unexpected runtime errors such as casts or null access are logged and the walk
    	// continues.
    	Log.log(logName,logDesc).warn(ex,ex);
    }
    // продолжим блужданья по пакету
    for(Object frame : epps.getFrames())
    	analizeRecurse((IEPPSList)frame, packet);
  }

  /**
   * Главный тяговый метод обработки пакетов
   * @param epps Список фреймов ядра EPPS
   * @param packet пакет ответа
   */
  private void processMessage(IEPPSList epps, EPPSPacket packet) throws
      SQLException,
      ReceiverNotFoundException,
      FrameNotFoundException,
      SectionNotFoundException,
      ObjectNotFoundException,
      ParserConfigurationException,
      SAXException,
      IOException,
      TableNotFoundException,
      OutOfBufferException,
      WrongPacketSignatureException,
      CrcErrorException, FiscalNotFoundException, EnvelopeNotFoundException, EPPSException

  {
      // Instantiated but never read.
      @SuppressWarnings("unused")
	  EPPSLogger l1 = new EPPSLogger(logName, logDesc);
      	// Receive time taken once per node; it stamps the device's last packet time and the
      	// envelope's receive time unless a Received frame supplies its own.
      	Timestamp rc = AtomTime.currentTime();
      // помощник
      IEPPSFrameOrigin adr = null;

        // инфа об устройстве и объекте
        adr = (IEPPSFrameOrigin) epps.getFrames(EPPSFrameType.FRAME_TYPE_ORIGIN).get(0);
        // The origin frame fetched just above is mandatory: when it is absent, getFrames throws
        // FrameNotFoundException outside every local catch, and analizeRecurse drops the node
        // silently.
        IWatcher w = null;
        IDevice dev = null;
        IGuardObject obj = null;
        // Nest id of the sender, read from a Value frame in message-less packets, else the local
        // nest from Settings.
        UUID remoteNest = null;
        List<IDevice> devices = null;
        // Stays null unless a message-less packet carries a Received frame; only then is the
        // heartbeat branch taken.
        Timestamp lastActivity = null;
        // Set to the incoming device number only when the device was found by remark; the message
        // section then puts it into the envelope info.
        String info0 = "";
        // Default zone until the watcher's own zone is known; a responsible user's zone takes
        // precedence later.
        TimeZone tz = TimeZone.getDefault();
      // WatcherNotFoundException from any step below ends this node with a warning and no result
      // frame; the walk still descends into its children.
      try {
    	  
        // The origin id in the packet is the watcher id on this side.
        w = GuardFactory.getInstance().getWatcher(adr.getOriginId());
        
        try {
	    	  // A tariff-restricted watcher without option 1 gets an EPPSException that is not
	    	  // caught locally, so the whole packet is rejected. A watcher with no tariff record
	    	  // makes isTariffOptionIncluded throw TariffNotFoundException, and reception is then
	    	  // allowed.
	    	  if (w.isTarificated() && !((Watcher)w).isTariffOptionIncluded(1)) 
	    		  throw new EPPSException("Прием данных от АРМ Юпитер-7 заблокирован условиями тарифа");
        }  catch (TariffNotFoundException ex) {}
        
        // Address filtering uses two comma-separated watcher parameters. A missing eppsDisabled
        // skips the check entirely, while a missing eppsEnabled only leaves the allow list empty.
        try {
        	// Entries are trimmed and blanks dropped, so "hostA, ,hostB" yields [hostA, hostB].
        	List<String> enabled = new ArrayList<String>();
        	try {
        	for (String s : ((String)w.getParam("eppsEnabled")).split(",")) {
        		if (!s.trim().isEmpty()) enabled.add(s.trim());
        	}
        	} catch (ParameterNotFoundException ex) {}
        	List<String> disabled = new ArrayList<String>();
        	for (String s : ((String)w.getParam("eppsDisabled")).split(",")) {
        		if (!s.trim().isEmpty()) disabled.add(s.trim());
        	}
        	// The else binds to the inner if. A disabled address is rejected unless it is also
        	// enabled, in which case it is taken off the disabled list.
        	if (disabled.contains(address)) 
        		if (!enabled.contains(address)) 
        			throw new EPPSException("Соедиение ЕППС запрещено с адреса "+address);
        		else {
        			// Example: eppsDisabled "hostA,hostB", eppsEnabled "hostB", address hostB
        			// gives a stored eppsDisabled of "hostA". The exception is not thrown and
        			// later packets from hostB skip this branch.
        			disabled.remove(address); 
        			w.setParam("eppsDisabled", Toolbox.joinObjects(disabled));
        			((Watcher)w).update();
        			Log.log(logName, logDesc).debug("Соедиение ЕППС разрешено с адреса "+address);
        		}
        } catch (ParameterNotFoundException ex) {}
        
        // нужно взять часовой пояс пульта
        tz = TimeZone.getTimeZone(w.getTimeZone());
        
        // sync channel with device
        if ((adr.getDeviceId()+"").isEmpty() || (adr.getDeviceId()+"").equals("0")) {}
        else {
        	// Reached only when the device id is neither empty nor "0"; otherwise dev stays null
        	// and every device-dependent section below does nothing. The preset defaults to 1 when
        	// the setting is absent.
        	long presetID = Settings.getInstance().get("receiver.TcpARM7.presetID", (long)1);
	        // The channel acts as the lookup key: watcher, device number, current port, protocol
	        // and preset together identify the device.
	        IChannel channel =  new Channel(driverName).
	        	setParameter("watcherID", w.getId()).
	        	setParameter("number", adr.getDeviceId()).
	        	setParameter("port", port).
	        	setParameter("protocol",protocol).
	        	setParameter("presetID", presetID);
	        try {
	            // A blocked or license-blocked device is treated as unknown here (dev becomes
	            // null) without trying the fallbacks.
	            dev = GuardFactory.getInstance().getDevice(channel);
	        	if (dev.isBlocked() || dev.isBlockedByLicense()) dev = null;
	        }
	        catch (DeviceNotFoundException ex)
	        {
	      	  // Попытка по старым данным
        	  try {
        		  // Fallback by the watcher's stored device number; the channel is attached and
        		  // saved so the next packet resolves on the first lookup.
        		  dev = w.getDevice(adr.getDeviceId());
        		  dev.addChannel(channel);
        		  ((Device)dev).update();
        	  }
        	  // Попытка взять устройство по альтернативному номеру
        	  catch (DeviceNotFoundException ex1) {
          	    try {
          	    	// Second fallback matches the number against device remarks and takes the
          	    	// first of possibly several matches, with no channel attached.
          	    	devices = w.getDeviceByRemark(adr.getDeviceId());
          	    	dev = devices.get(0);
          	    	info0 = adr.getDeviceId();
          	    }
          	    // Устройство не найдено
          	    catch (DeviceNotFoundException ex2) { 
          	    	// dev stays null, so the packet is still answered but changes no device state.
          	    	Log.log(logName, logDesc).warn("DEVICE NOT FOUND "+channel.toString());
          	    }
        	  }
	        }
	        // The device is now marked as reachable over EPPS, and so is each of its ancestors.
	        if (dev!=null) {
	            try {
	            	// A device without a TcpARM7 channel throws ChannelNotFoundException here,
	            	// which skips link status, the EPPS flag and the parent walk.
	            	dev.getChannel("TcpARM7").setParameter("port", port);
	                dev.setLinkStatus(LinkStatus.EPPS);
	                ((Device)dev).setEPPSDevice(true);
	                ((Device)dev).updateLastPacketTime("TcpARM7", rc);
	                IDevice dd = dev;
	                // Climbs parent ids until -1. A parent that cannot be loaded ends the climb
	                // through the DeviceNotFoundException catch.
	                while (dd.getParentID() != -1) {
	                	dd = GuardFactory.getInstance().getDevice(dd.getParentID());
	                	((Device)dd).setEPPSDevice(true);
	                	((Device)dd).updateLastPacketTime("TcpARM7", rc);
	                }
	            } 
	            catch (ChannelNotFoundException | DeviceNotFoundException ex) {} 
	        }
        }
        // объект по номеру из пакета, иначе по разделу устройства
        try {
        	// The object is looked up only when a device is known. When the object id is unknown,
        	// the section at the packet's group number supplies the object instead, and a missing
        	// section there escapes as SectionNotFoundException to analizeRecurse.
        	if (dev!=null) 
        		obj = w.getObject(adr.getObjectId());
		} catch (ObjectNotFoundException ex) {
			if (dev!=null && adr.getGroupNumber() > 0) {
				ISection s = dev.getSectionByIndex(adr.getGroupNumber());
				if (s.getObjectID()!=-1)
					obj = GuardFactory.getInstance().getObject(s.getObjectID());
			}
		}
        // общий флаг об обработке пакета
        boolean processed = false;
        /* ---------------------------NEST и Received фреймы (пакет без сообщения)------------------------------ */
        try {
        	// Probe only: the Value and Received frames are read as nest and heartbeat time only
        	// when the node has no Message frame.
        	epps.getFrames(EPPSFrameType.FRAME_TYPE_MESSAGE);
        } catch (FrameNotFoundException ex) {
	        try {
	        	EPPSFrameValue msg = (EPPSFrameValue) epps.getFrames(EPPSFrameType.FRAME_TYPE_VALUE).get(0);
	        	// A Value that is not a UUID is logged, and the local nest is used instead.
	        	remoteNest = UUID.fromString(msg.getValue());
	        	processed = true;
	        } catch (FrameNotFoundException e) {
	        }
	        catch (Exception e) {Log.log(logName, logDesc).warn(e, e);}
	        try {
	          EPPSFrameReceived rec = (EPPSFrameReceived) epps.getFrames(EPPSFrameType.FRAME_TYPE_RECEIVED).get(0);
	          lastActivity = new Timestamp(rec.getReceived().getTime());
	        } catch (FrameNotFoundException e) {}
	        catch (Exception e) {Log.log(logName, logDesc).warn(e, e); }
        }
        // From here on remoteNest is never null.
        if (remoteNest==null) remoteNest = Settings.getInstance().getNest();
    	// Heartbeat from a mirrored server: the device's last packet time and nest take the remote
    	// values, and the device is rebroadcast.
    	if (lastActivity!=null && dev!=null) {
    		((Device)dev).updateLastPacketTime("TcpARM7", lastActivity);
    		((Device)dev).setNest(remoteNest);
            // With server.mirror.myself true no broadcast is sent; every broadcast in this method
            // is guarded by the same setting.
            if (!Settings.getInstance().get("server.mirror.myself", false))
            	BroadcastFactory.getInstance().broadcast(dev);
    		processed = true;
    	}
        /*--------------------------- Объекты------------------------------*/
        try {
        	// Every Object frame is imported into the watcher as XML. When there are none,
        	// getFrames throws, and the whole block, including the code-4 envelope and ping below,
        	// is skipped.
        	for (IEPPSFrame msg : epps.getFrames(EPPSFrameType.FRAME_TYPE_OBJECT)) {
        		XmlProcessor.importStringXml(w.getId(), ((EPPSFrameObject)msg).getXml(), 0);
        		processed = true;
        	}
        	// A Message frame is also required here; without it the imports stand but the envelope
        	// and ping are skipped.
        	EPPSFrameMessage message = (EPPSFrameMessage) epps.getFrames(EPPSFrameType.FRAME_TYPE_MESSAGE).get(0);
        	try {
        		// Code 4 logs a generated "configuration received" event. The ping that follows
        		// runs only if the device has an EPPS channel, and any failure there is swallowed.
        		if (message.getCode()==4 && dev!=null) {
	        		IEnvelope env = new Envelope(1,Event.UNKNOWN_MESSAGE.getCode());
	        		env.setGenerated(true);
	        		env.setDeviceID(dev.getId());
	        		env.setSourceMessage("Получена xml конфигурация");
	        		EventFactory.getInstance().handle((Envelope)env);
        		}
        		((Device)dev).getChannel(ChannelType.EPPS);
        		((Device)dev).sendCommandNowait(new CommandDescriptor(Command.GetPing));
        	} catch (Exception ex) { }
        }  catch (FrameNotFoundException e) {}
     /* ---------------------------Бинарные фреймы------------------------------*/
        try {
        	// Only the first Binary frame of the node is handled.
        	EPPSFrameBinary msg = (EPPSFrameBinary) epps.getFrames(EPPSFrameType.FRAME_TYPE_BINARY).get(0);
        	
        	// An alarm record is decoded into a temporary IAlarm that is never stored; it only
        	// tells which active alarms of its object to deactivate or delete.
        	if (msg.getDataType()==EPPSObjectType.ALARM) {
        		// Any decoded alarm data are read in the watcher's time zone.
        		IAlarm tmp = (IAlarm)ObjectFactory.getInstance().create(null, msg.getDataType(), w.getId(), TimeZone.getTimeZone(w.getTimeZone()),new EPPSBuffer(msg.getData()));
        		GuardObject o = (GuardObject) GuardFactory.getInstance().getObject(tmp.getObjectID());
        		
        		// An alarm can be both deactivated and deleted in one pass when the temporary one
        		// is inactive and deleted; each change is broadcast separately.
        		for (IAlarm a : Alarm.findActiveByObjectID(o.getId())) {
        			if (!tmp.isActive()) {
        				a.setActive(false);
        				((Alarm)a).update();
        				((Alarm)a).setNest(tmp.getNest());
        				if (!Settings.getInstance().get("server.mirror.myself", false))
        					BroadcastFactory.getInstance().broadcast(a);
        			}
        			if (tmp.isDeleted()) {
        				((Alarm)a).delete();
        				((Alarm)a).setNest(tmp.getNest());
        				if (!Settings.getInstance().get("server.mirror.myself", false))
        					BroadcastFactory.getInstance().broadcast(a);
        			}
        		}
        	} else if (msg.getDataType()!=EPPSObjectType.FAULT) {
        	    // update may return a single object, an Iterable of objects, or null, and each
        	    // shape is handled below.
        	    Object x = ObjectFactory.getInstance().update(null, msg, w.getId(), TimeZone.getTimeZone(w.getTimeZone()));
        	    if (x instanceof Iterable) {
        	    	for (Object z : (Iterable)x) {
        	    			Log.log(logName, logDesc).debug("Updating object " + msg.getDataType() + " " + z.toString());
        		            if (msg.getDataType()==EPPSObjectType.ENVELOPE) {
        		            	// Envelopes go to event handling instead of being saved and
        		            	// cached.
        		            	EventFactory.getInstance().handle((Envelope)z);
        		            } 
        		        	else {
        		            	((IDBObject)z).update();
        		            	// Saving comes before caching, so the cache and the broadcast
        		            	// carry the stored state.
        		            	addToCache((IDBObject) z);
        		            	if (!Settings.getInstance().get("server.mirror.myself", false))
        		            		BroadcastFactory.getInstance().broadcast(z);
        		            }
        	    	}
        	    }
        	    else if (x != null) {
        	    		Log.log(logName, logDesc).debug("Updating object " + msg.getDataType() + " " + x.toString());
            			if (msg.getDataType() == EPPSObjectType.ENVELOPE) {
            				EventFactory.getInstance().handle((Envelope)x);
        	            }
            			else {
        	            	((IDBObject)x).update();
        	            	addToCache((IDBObject) x);
        	            	if (!Settings.getInstance().get("server.mirror.myself", false))
        	            		BroadcastFactory.getInstance().broadcast(x);
        	            }
        	    } else Log.log(logName, logDesc).warn("NULL object " + msg.getDataType());
        	}
        	// Set whenever a Binary frame exists, even for FAULT or a null result.
        	processed = true;
          } catch (FrameNotFoundException e) {}
          catch (WatcherNotFoundException ex) { Log.log(logName, logDesc).warn(ex, ex); }
     /* ---------------------------Состояние шлейфов------------------------------*/
        try {
          // Sensor states apply only to a resolved device. Any exception in this block, such as an
          // unknown state name, is swallowed and ends the block.
          EPPSFrameSensorsStatus msg = (EPPSFrameSensorsStatus) epps.getFrames(EPPSFrameType.FRAME_TYPE_SENSORS_STATUS).get(0);
          if (dev!=null) {
              Iterator<Map.Entry<Integer, EPPSSensorStatus>> it = msg.getStatus().entrySet().iterator();
              while(it.hasNext()) {
            	  Map.Entry<Integer, EPPSSensorStatus> e = it.next();
            	  // The state name is cut from the entry's text after "=", so "3=ALARM" yields
            	  // SensorState.ALARM. A name with no matching constant throws
            	  // IllegalArgumentException, which ends the block.
            	  SensorState state = SensorState.valueOf(e.toString().split("=")[1]);
            	  try 
                  {
                      ISensor s = dev.getSensorByIndex(e.getKey());
                      // With no group every listed sensor is set; with group 2 only sensors
                      // belonging to section 2 change, and indices the device lacks are skipped.
                      if ((adr.getGroupNumber() <= 0) ||
                          ((adr.getGroupNumber() > 0) && (s.getSectionIndex() == adr.getGroupNumber())))
                          {
                              s.setState(state);
                      }
                  }
                  // У устройства нет такого шлейфа
                  catch (SensorNotFoundException e1) { }
              }
              // The statuses are saved and the condition is recalculated before the cached copy is
              // taken.
              Log.log(logName, logDesc).debug("Status for sensors " + dev.getNumber() + ": " + msg.toString());
              processed = true;
              ((Device)dev).update();
              ((Device)dev).updateCondition();
              // addDevice returns the instance held by the factory, and later steps work on that.
              dev = GuardFactory.getInstance().addDevice(dev);
              if (!Settings.getInstance().get("server.mirror.myself", false))
            	  BroadcastFactory.getInstance().broadcast(dev.getCondition());
              // Every object linked to the device is re-pointed to the sender's nest.
              for (long id : dev.getObjects()) {
            	  IGuardObject o = GuardFactory.getInstance().getObject(id);
        		  //Изменяем nest связь!
        		  o.setNest(remoteNest);
              }
          }
        } catch (FrameNotFoundException e) {}
        catch (Exception e){}
     /* ---------------------------Получение данных из буфера------------------------------*/
        try {
            // The raw buffer path is taken when the message code equals the ordinal of CMD_RAW;
            // other codes fall through untouched.
            EPPSFrameMessage message = (EPPSFrameMessage) epps.getFrames(EPPSFrameType.FRAME_TYPE_MESSAGE).get(0);
        	if (message.getCode() == EPPSCommand.CMD_RAW.ordinal()) {
        		List<IEPPSFrame> params = epps.getFrames(EPPSFrameType.FRAME_TYPE_PARAMETER);
        		Map<String,Object> parameters = new HashMap<String,Object>();
        		// Exactly two Parameter frames are required. The exception is not caught in this
        		// method and reaches analizeRecurse.
        		if(params.size() != 2 ) throw new WrongPacketSignatureException("Lost Frame EPPS Parameters");
    		// что за устройство
        		        try {
        		            EPPSFrameOrigin origin = (EPPSFrameOrigin) epps.getFrames(EPPSFrameType.FRAME_TYPE_ORIGIN).get(0);
        		            parameters.put("watcherId", origin.getOriginId());
        		        }
        		        catch(FrameNotFoundException ex) {}
        		    
    		    // Known names are "ident" (long), "count" (int) and "current" (int, stored under
    		    // key "block"); with two frames at most two of them reach the map.
    		    for(IEPPSFrame parameterframe : params) {
    		        if(((EPPSFrameParameter) parameterframe).getParamName().equals("ident")) {
    		            // The casts assume the parameter values are boxed Long and Integer;
    		            // another type throws ClassCastException, which analizeRecurse logs.
    		            long value = (long) ((EPPSFrameParameter) parameterframe).getParamValue();
    		            parameters.put("ident",value);
    		        }
    		        if(((EPPSFrameParameter) parameterframe).getParamName().equals("count")) {
    		            int value = (int) ((EPPSFrameParameter) parameterframe).getParamValue();
    		            parameters.put("count",value);
    		        }
    		        if(((EPPSFrameParameter) parameterframe).getParamName().equals("current")) {
    		            int value = (int) ((EPPSFrameParameter) parameterframe).getParamValue();
    		            parameters.put("block",value);
    		        }
    		    }
    		    try
    		    {
    		        EPPSFrameBinary binary = (EPPSFrameBinary) epps.getFrames(EPPSFrameType.FRAME_TYPE_BINARY).get(0);
    		        parameters.put("data",binary.getData());
    		    }
    		    catch(FrameNotFoundException e) {}
    		    

    		    // The map carries watcherId, the parameters and the binary data when present. A
    		    // false result counts as a bad packet and raises the same exception as above.
    		    boolean handlePacket = StaticByteBuffer.getInstance().handlePacket(parameters);
    		    if(!handlePacket) throw new WrongPacketSignatureException("Lost Frame EPPS Parameters");
    		    processed = true;
        	}
        } catch(FrameNotFoundException e) {}
     /* ---------------------------Состояние разделов и устройства------------------------------*/
        try {
          // Status frames update sections, the device and the linked guard objects.
          EPPSFrameStatus msg = (EPPSFrameStatus) epps.getFrames(EPPSFrameType.FRAME_TYPE_STATUS).get(0);
          
          // Pauses the handling thread one second on every status frame; an interrupt only
          // shortens the pause.
          try {Thread.sleep(1000);} catch (InterruptedException ex) {}
          AlarmStatus alarmStatus = AlarmStatus.NonApplicable;
          FaultStatus faultStatus = FaultStatus.NonApplicable;
          GuardStatus guardStatus = GuardStatus.NonApplicable;
          EPPSFrameMessage message = null;
          try { message = (EPPSFrameMessage) epps.getFrames(EPPSFrameType.FRAME_TYPE_MESSAGE).get(0); } catch (FrameNotFoundException ex) {}
          // The wire value -1 means "not reported"; otherwise 1 is alarm and any other value is no
          // alarm, and fault is mapped the same way.
          if (msg.getAlarmStatus() != -1) alarmStatus = msg.getAlarmStatus() == 1 ? AlarmStatus.Alarm : AlarmStatus.NotAlarm;
          if (msg.getFaultStatus() != -1) faultStatus = msg.getFaultStatus() == 1 ? FaultStatus.Fault : FaultStatus.NotFault;
          // Guard mapping: 1 gives Guard, 2 gives Partial and any other value except -1 gives
          // NotGuard.
          if (msg.getGuardStatus() != -1) guardStatus = msg.getGuardStatus() == 1 ? GuardStatus.Guard : msg.getGuardStatus() == 2 ? GuardStatus.Partial : GuardStatus.NotGuard;
          // при событии 20134 по устройству в списке входов состояние не меняем
          boolean opasno = false;
          // Scans the watchdog's current entries for this device; a match blocks every status
          // change below, including the object updates.
          Set<IEnvelope> enters = Watchdog.getInstance().getEnters();
          for (IEnvelope envelope : enters) {
        	  if (dev != null && envelope.getDeviceID() ==  dev.getId() && envelope.getCode() == 20134) opasno = true;
          }
          // Everything up to the end of this block, object updates included, is skipped while such
          // an entry exists.
          if (opasno==false) {
	          if (dev!=null) {
		          // A positive group number targets one section, and the device status is then
		          // rebuilt from all its sections. A missing section escapes as
		          // SectionNotFoundException.
		          if (adr.getGroupNumber() > 0) {
		              ISection s = dev.getSectionByIndex(adr.getGroupNumber());
		              s.setAlarmStatus(alarmStatus);
		              s.setFaultStatus(faultStatus);
		              s.setGuardStatus(guardStatus);
		              ((Device)dev).update();
		              dev = GuardFactory.getInstance().addDevice(dev);
		              
			          // Device guard comes from armed sections: all armed gives Guard, some gives
			          // Partial, none gives NotGuard; for example 2 of 3 armed gives Partial.
			          long count = dev.getSections().stream()
						.filter(section -> section.isStatusArmed()).count();
			          
				  		if (count != 0 && count == dev.getSections().size()) dev.setGuardStatus(GuardStatus.Guard);
				  		else if (count != 0 && count < dev.getSections().size()) dev.setGuardStatus(GuardStatus.Partial);
				  		else dev.setGuardStatus(GuardStatus.NotGuard);
				  		
				  		
			          long countAlarm = dev.getSections().stream()
								.filter(section -> section.isStatusAlarm()).count();
				  		
				  		if (dev.getAlarmStatus() == AlarmStatus.Alarm && countAlarm != 0) countAlarm += 1;
				  		
				  		
				  	    long countFault = dev.getSections().stream()
								.filter(section -> section.isStatusFault()).count();
				  		
				  		if (dev.getFaultStatus() == FaultStatus.Fault && countFault != 0) countFault += 1;
				  	    		  		
				  	    // The device ends up in alarm exactly when at least one section is in
				  	    // alarm; faults follow the same rule below.
				  	    if(countAlarm > 0) dev.setAlarmStatus(AlarmStatus.Alarm);
				  	    else dev.setAlarmStatus(AlarmStatus.NotAlarm);
				  	    
				  	    if(countFault > 0) dev.setFaultStatus(FaultStatus.Fault);
				  	    else dev.setFaultStatus(FaultStatus.NotFault);	  
		              
				 		Log.log(logName, logDesc).debug("Status for section " + s.getIndex() + ": " + msg.toString());
		          } else{
			        	  // With no group only a single-section device has its section updated.
			        	  // Guard resets every healthy, active sensor to NORMA, while NotGuard
			        	  // sets eligible sensors to UNLOCK. A multi-section device keeps its
			        	  // sections and its guard status.
			        	  if(dev != null && dev.getSections().size()==1) {
			              ISection sec = dev.getSections().get(0);
			              sec.setAlarmStatus(alarmStatus);
			              sec.setFaultStatus(faultStatus);
			              sec.setGuardStatus(guardStatus);
		                		  dev.setFaultStatus(faultStatus);
		                		  dev.setGuardStatus(guardStatus);
		                		  // Excluded, blocked, test, alarmed and faulty sensors keep their
		                		  // state.
		                		  if (guardStatus==GuardStatus.Guard) {// исправные шлейфы в норму
		                			  dev.getSensors().forEach(sensor -> {
		                				  if (!sensor.isExcluded() && !sensor.isBlocked() && !sensor.isTest() && !sensor.isStatusAlarm() && !sensor.isStatusFault()) {
		                					  if (sensor.getState() != SensorState.NORMA) sensor.setState(SensorState.NORMA); 
		                				  }
		                			  });
		                		  }
		                		  // Special-type, excluded, blocked, test and faulty sensors keep
		                		  // their state.
		                		  if (guardStatus==GuardStatus.NotGuard) {
		                			  dev.getSensors().forEach(sensor -> {
		                				  if (!sensor.isSpecialTypeSensor() && !sensor.isExcluded() && !sensor.isBlocked()
                						  && !sensor.isTest() && !sensor.isStatusFault())  
		                					  sensor.setState(SensorState.UNLOCK); 
		                			  });
                		  		}
			              }
		                
		
			              // No alarm clears the five device alarm flags; an alarm leaves them as
			              // they were.
			              if (alarmStatus == AlarmStatus.NotAlarm || alarmStatus == AlarmStatus.NonApplicable) {
			              	dev.setBoxOpened(false);
			              	dev.setCold(false);
			              	dev.setExtAlarm(false);
			              	dev.setHot(false);
			                dev.setReservedPowerAlarm(false);
			              }
		                
			              // Stored as received, so NonApplicable can reach the device.
			              dev.setAlarmStatus(alarmStatus); 
			              
			              // The fault flag is cleared for both NotFault and NonApplicable.
			              if (faultStatus == FaultStatus.Fault) {
			            	  dev.setFault(true);
			              }
			              else if (faultStatus == FaultStatus.NotFault || faultStatus == FaultStatus.NonApplicable) {
			              	dev.setFault(false);
			              }                  
			              Log.log(logName, logDesc).debug("Status for device " + dev.getNumber() + ": " + msg.toString());
		          }
		          // Both branches end in the same save, cache replace, nest update and broadcast.
		          processed = true;
			          ((Device)dev).update();
			          dev = GuardFactory.getInstance().addDevice(dev);
			          // The nest is set on the cached instance returned by addDevice.
			          dev.setNest(remoteNest);
		      		  if (!Settings.getInstance().get("server.mirror.myself", false))
		            	  BroadcastFactory.getInstance().broadcast(dev.getCondition());
			          // Code 5 on a whole-device status also logs a "sensor states received"
			          // event; any failure while creating it is ignored.
			          if (message != null && message.getCode() == 5 && adr.getGroupNumber() == 0) {
				          try {
			        		  IEnvelope env = new Envelope(1, Event.UNKNOWN_MESSAGE.getCode());
				    		  env.setDeviceID(dev.getId());
				    		  env.setSourceMessage("Получено состояние шлейфов");
				    		  env.setChannelType(ChannelType.EPPS);
		            		  env.setProtocol(protocol);
		            		  env.setPort(port);
				    		  EventFactory.getInstance().handle((Envelope)env);
							} catch (Exception ex) { }
		          }
		          }
	          // Statuses are copied to the guard objects of the device's sections; copies in
	          // effectively final locals are needed by the lambda.
	          if (dev!=null && !dev.getObjects().isEmpty()) {
	              // Objects never receive NonApplicable as alarm status; it becomes NotAlarm.
	              AlarmStatus s = alarmStatus == AlarmStatus.NonApplicable ? alarmStatus = AlarmStatus.NotAlarm : alarmStatus;
	              FaultStatus f = faultStatus;
	              GuardStatus g = guardStatus;
	              long groupNumber = adr.getGroupNumber();
	              dev.getSections().forEach(section -> { 
			            	  // A positive group number updates only the object of that section,
			            	  // and zero updates the object of every section.
			            	  if (groupNumber >0 && section.getIndex() == groupNumber) {
			            		  try {
							          // Statuses are set on the factory-held object, its condition
							          // is recalculated, and then it is put back. A missing object
							          // or a database error skips only that section.
							          GuardObject tempGobj = (GuardObject) GuardFactory.getInstance().getObject(section.getObjectID());
							          GuardFactory.getInstance().getObject(tempGobj.getId()).setAlarmStatus(s);
							          GuardFactory.getInstance().getObject(tempGobj.getId()).setFaultStatus(f);
							          GuardFactory.getInstance().getObject(tempGobj.getId()).setGuardStatus(g);
							          ((GuardObject)GuardFactory.getInstance().getObject(tempGobj.getId())).updateCondition();
							          GuardFactory.getInstance().addObject(tempGobj);
					          		} catch (ObjectNotFoundException ex) { } catch (SQLException ex) { }
			            	  }
	            	  if (groupNumber == 0) {
	            		  try {
	          		          GuardObject tempGobj = (GuardObject) GuardFactory.getInstance().getObject(section.getObjectID());
	          		        GuardFactory.getInstance().getObject(tempGobj.getId()).setAlarmStatus(s);
	        		        GuardFactory.getInstance().getObject(tempGobj.getId()).setFaultStatus(f);
	        		        GuardFactory.getInstance().getObject(tempGobj.getId()).setGuardStatus(g);
	        		        ((GuardObject)GuardFactory.getInstance().getObject(tempGobj.getId())).updateCondition();
	        		        GuardFactory.getInstance().addObject(tempGobj);
	          		} catch (ObjectNotFoundException ex) { } catch (SQLException ex) { }
	            	  }
	              });
	              processed = true;
	          }
          }
        } catch (FrameNotFoundException e) {}
     /* ---------------------------Сообщение------------------------------*/
        try {
          // A Message frame becomes an envelope; this block runs after the status block, so the
          // device is already updated.
          EPPSFrameMessage msg = (EPPSFrameMessage) epps.getFrames(EPPSFrameType.FRAME_TYPE_MESSAGE).get(0);
          IEnvelope env = new Envelope();
          
          // Provisional receive time, replaced by the Received frame's time when one is present.
          env.setReceiveTime(rc);
          // Zone precedence: the responsible user's zone beats the watcher's, which beats the
          // default.
          if (w != null) tz = TimeZone.getTimeZone(w.getTimeZone());
          
          String info = "";
          long presetID = Settings.getInstance().get("receiver.TcpARM7.presetID", (long)1);
          // Section and sensor numbers of zero or below become -1, meaning not set.
          if (dev!=null) {
              env.setDeviceID(dev.getId());
              env.setSection(adr.getGroupNumber() <= 0 ? -1 : adr.getGroupNumber());
              env.setSensor(adr.getPointNumber() <= 0 ? -1 : adr.getPointNumber());
              // The user number is mapped through the device to a responsible. On failure the raw
              // user number is kept as info.
              try  {
            	  IResponsible usr = 
            	  GuardFactory.getInstance().getResponsible(dev.getResponsibleID(adr.getUserId()+""));
            	  env.setResponsibleID(usr.getId());
            	  tz = TimeZone.getTimeZone(usr.getTimeZone());
            	  info = usr.toString();
              } catch (Exception ex) {
            	  if (!(adr.getUserId()+"").isEmpty()) info = adr.getUserId()+"";
              }
              try {
            	  // A numeric presetID on the device's TcpARM7 channel overrides the setting used
            	  // for code conversion.
            	  Object channelPreset = dev.getChannel("TcpARM7").getParameter("presetID");
            	  if (channelPreset instanceof Number)
            		  presetID = ((Number) channelPreset).longValue();
              } catch(ChannelNotFoundException e) {}
          }
          // Exactly one object gives that object. Several objects give the object of the packet's
          // section, and failure leaves the object unset.
          if (dev!=null && !dev.getObjects().isEmpty()) {
        	  dev.getSections().forEach(sections -> {
        		  sections.getSensors();
        	  });
        	  if (dev.getObjects().size() == 1)
          		  for(long objectId : dev.getObjects())
          			  env.setObjectID(objectId);
          	  else if (dev.getObjects().size() > 1)
          		  try {env.setObjectID(dev.getSectionByIndex(adr.getGroupNumber()).getObjectID());} catch (Exception ex){}
          }
          // The message time is read in the chosen zone and stored as UTC.
          env.setTime(AtomTime.toUTC(tz, new Timestamp(msg.getTime().getTime())));
          env.setChannelType(ChannelType.EPPS);
  		  env.setProtocol(protocol);
  		  env.setPort(port);
          try {
            // The info text is overwritten step by step, so the last source wins: user number,
            // then remark number, then event text, then Value frame.
            EPPSFrameSource src = (EPPSFrameSource) epps.getFrames(EPPSFrameType.FRAME_TYPE_SOURCE).get(0);
            try {
            	EPPSFrameOrigin orig = (EPPSFrameOrigin) epps.getFrames(EPPSFrameType.FRAME_TYPE_ORIGIN).get(0);
            	if (orig.getUserId()!=null) {
        			// The raw user number becomes info only when no responsible was resolved.
        			if (env.getResponsibleID()==-1)  env.setInfo(orig.getUserId());
        			// This replaces, not appends to, any user number set just above.
        			if (!info0.isEmpty()) env.setInfo(" по пультовому номеру " + info0);
        		}
    		}
            catch(Exception ex) { }
            // The full source text is kept as the source message even when a prefix is cut for
            // info.
            env.setSourceMessage(src.getSource());
            if (!src.getSource().isEmpty()) {
            	try {
	            	// A known leading event word is stripped, so "ТРЕВОГА 12" gives info "12".
	            	// Text with no known prefix leaves info unchanged.
	            	String cut = "";
	            	if (src.getSource().startsWith("НЕИСПРАВНОСТЬ")) cut = src.getSource().substring("НЕИСПРАВНОСТЬ".length()).trim();
	            	if (src.getSource().startsWith("ТРЕВОГА")) cut = src.getSource().substring("ТРЕВОГА".length()).trim();
	            	if (src.getSource().startsWith("ВОССТАНОВЛЕНИЕ")) cut = src.getSource().substring("ВОССТАНОВЛЕНИЕ".length()).trim();
	            	if (src.getSource().startsWith("ВЗЯТИЕ")) cut = src.getSource().substring("ВЗЯТИЕ".length()).trim();
	            	if (src.getSource().startsWith("СНЯТИЕ")) cut = src.getSource().substring("СНЯТИЕ".length()).trim();
	            	if (src.getSource().startsWith("ОПРОС")) cut = src.getSource().substring("ОПРОС".length()).trim();
		            if (!cut.isEmpty()) env.setInfo(cut);
            	} catch (Exception ex) {}
            }
          } catch (FrameNotFoundException e) {}
          try {
            // A Value frame overrides every earlier info.
            EPPSFrameValue val = (EPPSFrameValue) epps.getFrames(EPPSFrameType.FRAME_TYPE_VALUE).get(0);
            env.setInfo(val.getValue());
          } catch (FrameNotFoundException e) {}
          try {
              EPPSFrameReceived rec = (EPPSFrameReceived) epps.getFrames(EPPSFrameType.FRAME_TYPE_RECEIVED).get(0);
              // A Received frame replaces rc as the receive time.
              env.setReceiveTime(new Timestamp(rec.getReceived().getTime()));
          } catch (FrameNotFoundException e) {}

          // A sensor given without a section is placed in section 1.
          if (env.getSection() == -1 && env.getSensor() > 0)
        	  env.setSection(1);
          processed = true;
          try {
              ((Envelope)env).updateCode(presetID, msg.getCode());
              // Type 4 events without a section are also placed in section 1.
              if (env.getSection() == -1 && env.getType()==4) env.setSection(1);
              // STANDBY is not dispatched as an event; it only clears a device fault status.
              if (env.getCode() != Event.STANDBY.getCode()) {
            	  // One envelope per target object: the section's object when the section exists,
            	  // otherwise a clone for each device object.
            	  List<Envelope> list = new ArrayList<Envelope>();
            	  if (dev!=null) {
	            	  try {
	            		  // This object id overrides the one chosen from the device objects above.
	            		  ISection sc = dev.getSectionByIndex(env.getSection());
	            		  env.setObjectID(sc.getObjectID());
	            		  list.add((Envelope) env);
	            	  }
	            	  catch (SectionNotFoundException ex) {
		            	  // Example: an unknown section on a device with objects 7 and 9 gives two
		            	  // envelopes, one for each object.
		            	  for (long id : dev.getObjects()) {
		            		  Envelope ec = ((Envelope)env).clone();
		            		  ec.setObjectID(id);
		            		  list.add(ec);
		            	  }
		            	  // A device without objects still sends the original envelope once.
		            	  if (list.isEmpty())  list.add((Envelope) env);
	            	  }
            	  }
      			  // An empty list occurs only without a device; the envelope is then handled with
      			  // no device or object.
      			  if (list.size()==0) EventFactory.getInstance().handle((Envelope) env);
                 else for (Envelope e : list) EventFactory.getInstance().handle(e);
      			  
        		  Log.log(logName, logDesc).debug("Message from " + (w == null ? "0" : w.getId()) + ":" +
                          adr.getDeviceId() + ", tail=" + env.getSensor() +
                          ", section=" + env.getSection() +  ", ext=" + env.getExt()+
                          ", id="+ env.getId()+ ", type=" + env.getType() + ", code=" + env.getCode());
              }
              else {
            	  // A standby message resets a faulty device to NotFault.
            	  if (dev!=null && dev.getFaultStatus() == FaultStatus.Fault) {
            		  dev.setFaultStatus(FaultStatus.NotFault);
            	  }
              }
          } catch (ConvertNotFoundException ex) {
            // Unconverted codes are only logged, and only when they name an EPPSCommand; the
            // envelope is dropped.
            if (isCommand(msg)) {
            // Safe indexing relies on isCommand having checked that the code is a valid ordinal.
            EPPSCommand cmd = EPPSCommand.values()[msg.getCode()];
            Log.log(logName, logDesc).warn("РЕЗУЛЬТАТ ОБРАБОТКИ КОМАНДЫ [" + cmd.name() + "]");
            }
          }
        } catch (FrameNotFoundException e) {}
        
        // An unprocessed node adds nothing. If the reply has no result frame yet, the "Packet
        // ignored" exception is raised and dropped by analizeRecurse.
        if (!processed) {
            try {
			      @SuppressWarnings("unused")
				  EPPSFrameResult result = (EPPSFrameResult)packet.getFrames(EPPSFrameType.FRAME_TYPE_RESULT).get(0);
            } catch (FrameNotFoundException ex) { throw new FrameNotFoundException("Packet ignored"); }
        } else { 
            // Processed nodes add one OK result with message id 0 unless the reply already has
            // one, so a packet yields at most one such frame.
            try {
                @SuppressWarnings("unused")
				EPPSFrameResult result = (EPPSFrameResult)packet.getFrames(EPPSFrameType.FRAME_TYPE_RESULT).get(0);
            } catch (FrameNotFoundException ex) { packet.setPacketId(packetID).append(new EPPSFrameResult().setMessageId(0).setResult(EPPSResult.OK)); }
        }
    } catch (WatcherNotFoundException ex) { Log.log(logName,logDesc).warn(ex,ex); }
  }
  
  /**
   * True exactly when the code lies between 0 and the number of EPPSCommand constants minus one;
   * with 5 constants, 4 is true and 7 is false.
   */
  private boolean isCommand(EPPSFrameMessage msg) {
      for (EPPSCommand c : EPPSCommand.values())
          if (msg.getCode() == c.ordinal())
              return true;
      return false;
  }
  
  /**
   * Syncs the factory cache with one stored object. The first matching type wins, deleted items
   * are removed instead of added, and users are always added.
   */
  private void addToCache(Object o) throws SQLException {
      // The branch order matters for classes implementing more than one of these interfaces.
      if (o instanceof IContract) {
              if (((IContract)o).isDeleted()) GuardFactory.getInstance().removeContract((IContract) o);
              else GuardFactory.getInstance().addContract((IContract) o);
      } else if (o instanceof IGuardObject) {
              if (((GuardObject)o).isDeleted()) GuardFactory.getInstance().removeObject((IGuardObject) o);
              else GuardFactory.getInstance().addObject((GuardObject) o);
      } else if (o instanceof IDevice) {
              if (((IDevice)o).isDeleted()) GuardFactory.getInstance().removeDevice((IDevice) o);
              else o = GuardFactory.getInstance().addDevice((IDevice) o);
      } else if (o instanceof IGuardGroup) {
              if (((GuardGroup)o).isDeleted()) GuardFactory.getInstance().removeGroup((IGuardGroup) o);
              else GuardFactory.getInstance().addGroup((GuardGroup) o);
      } else if (o instanceof IUser) {
			// Users have no deleted check and are always added.
			GuardFactory.getInstance().addUser((User) o);
	  } else if (o instanceof IEnvelope) {
		  		IEnvelope env = (IEnvelope)o;
		  		// Link-failure events leave the device's last packet time untouched; any other
		  		// envelope refreshes it to now, and an unknown device is ignored.
		  		if (env.getCode() == Event.CHANNEL_FAIL.getCode() || env.getCode() == Event.DEVICE_LINK_FAIL.getCode()) {}
		  		else {
			  		try {
						((Device)(GuardFactory.getInstance().getDevice(env.getDeviceID()))).
								updateLastPacketTime("TcpARM7", AtomTime.currentTime());
					} 
			  		catch (DeviceNotFoundException ex) {}
		  		}
	  }
  }
}
