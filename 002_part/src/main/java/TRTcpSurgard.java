/*
 * Forwards alarm envelopes to a remote host as text packets in the TCP Surgard format, over a
 * plain or SSL socket kept in the shared context map. init sets defaults and gives each device of
 * the watcher a time slot inside the test period. transmit turns each envelope into a packet
 * through envelopeToSurgard, which gets a ContactIdRec from EventConverter and prefixes the header
 * from createHeader. ping sends a keep-alive at most once per pingPeriod, and wakeUp sends STANDBY
 * packets for devices whose slot time has passed. The connector, schedule, timestamps and flags
 * all live in the context, so transmit and wakeUp depend on coreStart and coreStep, which only
 * init stores, whenever testPeriod is set.
 */
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.enums.BroadcastType;
import smpo.common.enums.Event;
import smpo.common.enums.LinkStatus;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.ITCPConnector;
import smpo.common.interfaces.IWatcher;
import smpo.common.network.TCPConnector;
import smpo.common.prototypes.EnvelopePrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.data.convert.ContactIdRec;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.GuardFactory;
import smpo.server.network.SSLConnector;
import smpo.server.primitives.Envelope;
import smpo.server.prototypes.TRPrototype;

/**
 * Трансляция данных по протоколу TCP Surgard
 */
public class TRTcpSurgard extends TRPrototype {

	// Специальная строка чтобы поддерживать соединение (пинг)
	private static final String PING_PACKET = "1011           @    ";
	/**
	 * Appended after every packet and ping written to the socket as the packet terminator.
	 */
	private final static char PACKET_DELIMITER = 0x14;
	/**
	 * When an acknowledgement is required, the single byte read after a write must equal this for
	 * the send to count as delivered.
	 */
	private static final byte PACKET_ACK = 0x06; // подтверждение
	
	
	/**
	 * Sets the inherited properties that the getters below return; logName is built from name,
	 * giving "tr-TcpSurgard".
	 */
	public TRTcpSurgard() {
		// обязательные свойства
		name = "TcpSurgard";
		description = "Трансляция данных по протоколу TCP Surgard";
		version = "2.7.7";
		logName = "tr-"+name;
		protect = false;
		active = false;
	}
	

	// Построить строку кода извещения из собранных ранее данных
	protected String oidToStr(Object context, ContactIdRec r) {
		// The account is written as four hex digits unless the context "decimal" is the string
		// "true" or Boolean.TRUE, in which case it is written as four decimal digits.
		if(!"true".equals(((Map<String, Object>)context).get("decimal")) && ((Map<String, Object>)context).get("decimal") != Boolean.TRUE) {
			// Keeps only the last four hex digits and also overwrites r.oid in the record, e.g.
			// 0x12345 becomes "12345", then "2345", then 0x2345.
			if(r.oid > 0xFFFF) {
				Log.log(logName, "oidToStr").warn("Потеря разрядности! "+r.oid+" > 0xFFFF");
				String sid = String.format("%X", r.oid);
				r.oid = Long.parseLong(sid.substring(sid.length()-4), 16);
			}
			return String.format("%04X", r.oid);
		} else {
			// Keeps the last four decimal digits and overwrites r.oid, e.g. 123456 becomes 3456
			// and is written as "3456".
			if(r.oid > 9999L) {
				Log.log(logName, "oidToStr").warn("Потеря разрядности! "+r.oid+" > 9999");
				String sid = String.format("%d", r.oid);
				r.oid = Long.parseLong(sid.substring(sid.length()-4));
			}
			return String.format("%04d", r.oid);
		}
	} // oidToStr


	// Начальная настройка в контекст передается презет
	@Override
	public boolean init(Map<String, Object> context) {
		// Block mode starts off on every init.
		context.put("blockMode", false); // режим блокировки выключен
		// подготовим презет
		long presetID = 1L;
		if(context.containsKey("presetID")) 
			presetID = (context.get("presetID") instanceof String ? Long.parseLong((String)context.get("presetID")) : (long)context.get("presetID"));
		// The schedule is dropped here, so every device is given a new slot below.
		context.remove("testDelays");
		// timeout
		int timeout = 120*1000;
		// Defaults to 120000 ms and writes that value back to the context when "timeout" is
		// missing or not a number, because connect parses it unconditionally.
		try {
			timeout = Integer.parseInt(context.get("timeout").toString());
		} catch (Exception ex) {
			context.put("timeout", timeout);
		}
		// testDelays
		long testPeriod = 0L;
		if(context.containsKey("testPeriod")) 
			testPeriod = Long.parseLong(""+context.get("testPeriod")) * 1000L;
		// Slots lie coreStep apart from coreStart, with coreStep = testPeriod / coreCount. Each
		// device without an entry takes the first slot whose offset no other entry holds; when
		// every slot is taken, coreStep is halved and the search repeats. Example: testPeriod 60 s
		// and coreCount 2 give slots 0 and 30000; a third device finds both taken, coreStep
		// becomes 15000, and it takes offset 15000.
		if(testPeriod > 0) { // наполним набор пробников
			long coreStart = AtomTime.currentTime().getTime();
			context.put("coreStart", AtomTime.currentTime().getTime());
			int coreCount = 2;
			if(context.containsKey("coreCount")) 
				coreCount = (Integer)context.get("coreCount");
			long coreStep = testPeriod / coreCount;
			context.put("coreStep", coreStep);
			// Each value is {last send time, offset from coreStart}; wakeUp reads and advances
			// element 0 and compares element 1 when assigning slots.
			Map<Long, long[]> testDelays = null;
			// длительность теста в массиве: 0 - последний вызов-отсчет, 1 - задержка от coreStart
			if(context.containsKey("testDelays"))
				testDelays = (Map<Long, long[]>) context.get("testDelays");
			if(testDelays == null) {
				testDelays = new ConcurrentHashMap<>();
				context.put("testDelays", testDelays);
			}
			try {
				// Requires "watcherID"; if the watcher is not found, the warning is logged and no
				// devices are scheduled, but init still returns true.
				IWatcher w = GuardFactory.getInstance().getWatcher(Long.parseLong(""+context.get("watcherID")));
				for(IDevice dev : w.getDeviceList()) {
					if(!testDelays.containsKey(dev.getId())) {
						boolean success = false;
						do {
							for(long cur = coreStart; cur < coreStart + testPeriod; cur += coreStep) {
								boolean failed = false;
								for(long[] steps : testDelays.values()) {
									if(coreStart + steps[1] == cur) {
										failed = true;
										break;
									}
								}
								if(failed) continue;
								testDelays.put(dev.getId(), new long[] {cur, cur-coreStart});
								success = true;
								Log.log(logName, "init").debug("Scheduled device ID: "+dev.getId()+" for "+(cur-coreStart)/1000+" sec");
								break;
							}
							if(!success) {
								coreStep /= 2L;
								context.put("coreStep", coreStep);
							}
						} while(!success);
					}
				}
			} catch (WatcherNotFoundException ex) {
				Log.log(logName, "init").warn(ex, ex);
			}
		}
		// Clears the re-entry guard used by wakeUp, so a flag left set in a stored context cannot
		// block it.
		context.put("wakeUpBusy", false); // флаг ожидания в пробнике
		return true;
	}
	

	// Загрузка чего-либо из контекста
	@Override
	public boolean load(Map<String, Object> context) {
		// ничего дополнительного не требуется
		return true;
	}
	

	// Выгрузка чего-либо из контекста
	public void unload(Map<String, Object> context) {
		// ничего дополнительного не требуется за исключением завершения соединения
		TCPConnector tcp = (TCPConnector)context.get("connector");
		// Only closes an open connector; the entry stays in the context, and connect replaces it
		// because it is no longer connected.
		if(tcp != null && tcp.isConnected()) {
			tcp.close();
		}
	}


	/**
	 * Подключение TCP-соединения по параметрам в контексте
	 */
	private ITCPConnector connect(Map<String, Object> context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, CertificateException, UnrecoverableKeyException, UnrecoverableKeyException, KeyManagementException {
		// Reuses the connector in the context while it is connected; otherwise it builds a new one
		// from address, port, timeout and ssl and stores it for later calls.
		Object o = (ITCPConnector) context.get("connector");
		if(o == null || !((ITCPConnector)o).isConnected()) {
			boolean ssl = false;
			if(context.containsKey("ssl")) {
				ssl = (Boolean) context.get("ssl");
			}
			String address = (String) context.get("address");
			Object sport = context.get("port");
			// A missing address or port fails as an IOException, which callers treat like any
			// other send error.
			if(address == null || address.isEmpty()) throw new IOException("Адрес не указан");
			if(sport == null || sport.toString().isEmpty()) throw new IOException("Порт не указан");
			int port = Integer.parseInt(sport.toString());
			// Relies on init having stored a numeric timeout.
			int timeout = Integer.parseInt(context.get("timeout").toString());
			if(false == ssl) {
				o = new TCPConnector(address, port, timeout);
			} else {
				o = new SSLConnector(address, port, timeout);
			}
			context.put("connector", o);
		}
		return (ITCPConnector)o;
	} // connect
	

	/**
	 * Отправка сообщения на хост
	 * Обработка сообщений Envelope + Программируемый набор извещений
	 * - context("changed") = true, если в контексте добавлены новые данные, над которыми надо произвести commit
	 */
	public boolean transmit(Object data, Map<String, Object> context) {
		// контроль блоковки (на неопределенное время)
		context.put("changed", false);
		// With the external block set, the data is reported as sent without any network traffic.
		if(context.containsKey("block") && (boolean)context.get("block")) {
			return true; // блоковка из-вне
		}
		long testPeriod = 0L;
		Map<Long, long[]> testDelays = null;
		long coreStart = 0L;
		long coreStep = 0L;
		if(context.containsKey("testPeriod")) 
			testPeriod = Long.parseLong(""+context.get("testPeriod")) * 1000L; // период в миллисекундах
		// These casts need the coreStart and coreStep values stored by init.
		if(testPeriod > 0L) {
			testDelays = (Map<Long, long[]>) context.get("testDelays");
			coreStart = (long)context.get("coreStart");
			coreStep = (long)context.get("coreStep");
		}

		// Defaults to waiting for an acknowledgement. Storing the default sets "changed" so the
		// caller commits the new key.
		boolean needAck = true;
		if(context.containsKey("ackpacket")) {
			needAck = (boolean) context.get("ackpacket");
		} else {
			context.put("ackpacket", needAck);
			context.put("changed", true);
		}

		// преобразование
		List<IEnvelope> env = new ArrayList<>();
		// Anything other than an envelope or a collection gives an empty list, so the method
		// connects and returns true without sending.
		if(data instanceof Collection) {
			env.addAll((Collection<IEnvelope>) data);
		} else if (data instanceof IEnvelope) {
			env.add((IEnvelope) data);
		}
		
		try {
			ITCPConnector tcp = connect(context);
			
			String name = context.containsKey("broadcastName") ? context.get("broadcastName") +":" : "";
			String logContext = name + ""+tcp.getAddress().getHostAddress()+":"+tcp.getPort();
			for(IEnvelope envelope : env) {
				Log.log(logName, logContext).debug("Preparing: " + envelope.toString());
				// A port of 0 is filled with the first active port of the device's "UdpPK4Jupiter"
				// channel; lookup failures leave it at 0, which createHeader writes as port 00.
				if(envelope.getPort() == 0) {
					try {
						IDevice dev = GuardFactory.getInstance().getDevice(envelope.getDeviceID());
						envelope.setPort(dev.getChannel("UdpPK4Jupiter").getReceiver().getActivePorts(dev.getWatcherId())[0]);
					} catch (ChannelNotFoundException | ReceiverNotFoundException | DeviceNotFoundException ignored) {
					}
				}
				try {
					// Планирование извещения на свободное время теста
					if(testPeriod > 0L && coreStep > 0L) {
						// Devices first seen here get a slot by the same search as in init, and
						// the halved coreStep is stored back.
						if(!testDelays.containsKey(envelope.getDeviceID())) {
							boolean success = false;
							do {
								for(long cur = coreStart; cur < coreStart + testPeriod; cur += coreStep) {
									boolean failed = false;
									for(long[] steps : testDelays.values()) {
										if(coreStart + steps[1] == cur) {
											failed = true;
											break;
										}
									}
									if(failed) continue;
									testDelays.put(envelope.getDeviceID(), new long[] {cur, cur - coreStart});
									success = true;
									Log.log(logName, logContext).debug("Scheduled device ID: "+envelope.getDeviceID()+" for "+(cur-coreStart)/1000+" sec");
									break;
								}
								if(!success) {
									coreStep /= 2L;
									context.put("coreStep", coreStep);
								}
							} while(!success);
						}
						// While scheduled tests run, incoming STANDBY and periodic test events are
						// dropped, because wakeUp sends them at the device's slot.
						if(envelope.getCode() == Event.STANDBY.getCode() || envelope.getCode() == Event.PERIODICAL_TEST.getCode()) {
							Log.log(logName, logContext).debug("Skip scheduled message: " + envelope.toString());
							continue; // реальные принимаются, а прилетающие периодикой скипаем
						}
					}
					Log.log(logName, logContext).debug("Preparing: " + envelope.toString());
					String packet = envelopeToSurgard(envelope, context);
					// A null packet means no record, an account below 1, or an unparseable info
					// field; only that envelope is skipped.
					if(null==packet) {
						Log.log(logName, logContext).debug("Skipping blocked or invalid packet with id: "+envelope.getDeviceID() +", Envelope: " + envelope.toString());
						continue;
					}					
					Log.log(logName, logContext).debug("Sending packet: " + packet);
					tcp.writeString(packet + PACKET_DELIMITER);
					// A negative acknowledgement stops the batch and returns false with the
					// connection left open, so the remaining envelopes in the list are not sent.
					if(needAck) {
						boolean ack = tcp.readByte() == PACKET_ACK;
						Log.log(logName, logContext).debug((ack ? "Packet delivered" : "Packet delivery failed"));
						if(!ack) return ack;
					} else {
						Log.log(logName, logContext).debug("Packet sent");
					}
				} catch (Exception ex) {
					// Any failure while converting or sending one envelope closes and removes the
					// connector and fails the whole call.
					Log.log(logName, logContext).warn(ex, ex);
					dropConnector(context);
					return false;
				}
			}
			return true;			
		} catch (IOException|KeyStoreException|NoSuchAlgorithmException|CertificateException|UnrecoverableKeyException|KeyManagementException ex) {
			// Connection setup failures remove the connector from the context without closing it.
			Log.log(logName, getHostFromContext(context)).warn("SEND: Sending error");
			Log.log(logName, getHostFromContext(context)).warn(ex, ex);
			context.remove("connector");
			return false;			
		}
	} // transmit
	
	
	/**
	 * Отправка пинг-пакета на хост не чаще периода pingPeriod (в секундах)
	 * на входе контекст содержит все параметры транслятора
	 */
	public boolean ping(Map<String, Object> context) {
		// блоковка
		if(context.containsKey("block") && (boolean)context.get("block")) {
			// Blocked translators report a successful ping without sending.
			return true; // блоковка из-вне
		}
		boolean needAck = true;
		if(context.containsKey("ackping")) {
			needAck = (boolean) context.get("ackping");
		}
		// The ack default, pingPeriod and lastPing are written back, so the context always holds
		// the values in use.
		context.put("ackping", needAck);
		// период тишины для соединения
		int pingPeriod = 5;
		if(context.containsKey("pingPeriod")) {
			pingPeriod = Integer.parseInt(""+context.get("pingPeriod"));
		}
		// последняя отсылка
		long lastPing = 0;
		if(context.containsKey("lastPing") && context.get("lastPing") != null) {
			lastPing = Long.parseLong(""+context.get("lastPing"));
		}
		context.put("lastPing", lastPing);
		context.put("pingPeriod", pingPeriod);
		// A lastPing of 0 means never sent. Example: pingPeriod 5 with the last ping 3000 ms ago
		// gives 3000 < 5000, so the ping is skipped and reported as successful.
		if(lastPing > 0) {
			if(AtomTime.currentTime().getTime()- lastPing < pingPeriod*1000L) {
				return true; // не пора еще, как бы все работает
			}
		}
		// The timestamp is set before sending, so after a failed ping the next attempt also waits
		// a full period.
		context.put("lastPing", AtomTime.currentTime().getTime());
		// сам пинг
		try {
			ITCPConnector tcp = connect(context);
			String name = context.containsKey("broadcastName") ? context.get("broadcastName") +":" : "";
			String logContext = name + ""+tcp.getAddress().getHostAddress()+":"+tcp.getPort();
			Log.log(logName, logContext).debug("Sending ping packet: " + PING_PACKET);
			tcp.writeString(PING_PACKET + PACKET_DELIMITER);
			if(needAck) {
				boolean ack = tcp.readByte() == PACKET_ACK;
				Log.log(logName, logContext).debug((ack ? "Packet delivered" : "Packet delivery failed"));
				// With acknowledgement on, the result is whether the ACK byte arrived; otherwise
				// it is the socket's connected state.
				return ack;
			} else {
				Log.log(logName, logContext).debug("Packet sent");
			}
			return tcp.isConnected();
		} catch (IOException|KeyStoreException|NoSuchAlgorithmException|CertificateException|UnrecoverableKeyException|KeyManagementException ex) {
			Log.log(logName, getHostFromContext(context)).warn("PING: Sending error");
			Log.log(logName, getHostFromContext(context)).warn(ex, ex);
			dropConnector(context);
			return false;			
		}
	} // ping
	

	// Закрыть и убрать соединение из контекста
	private void dropConnector(Map<String, Object> context) {
		// Removing the entry makes the next connect build a new connector.
		Object o = context.remove("connector");
		if(o instanceof TCPConnector) ((TCPConnector) o).close();
	} // dropConnector
	

	/**
	 * Преобразование кода событий Envelope в коды Surgard
	 * - три цифры
	 * 
	 */
	private String eventToStr(int eventCode) {
		// Codes of 1000 or more lose their last digit, e.g. 1302 gives "130"; smaller codes are
		// zero-padded, e.g. 45 gives "045".
		int code = (eventCode < 1000 ? eventCode : eventCode / 10 );
		return String.format("%03d", code);
	} // eventToStr
	

	/**
	 * Преобразование номера области в последовательность символов
	 * 
	 */
	private String areaToStr(int area) {
		// Pads to two digits but does not truncate, so an area of 123 gives "123" and lengthens
		// the packet.
		return String.format("%02d", area);
	} // areaToStr
	
	
	/**
	 * Преобразование номера зоны в последовательность символов
	 * 
	 */
	private String zoneToStr(int zone) {
		// Pads to three digits without truncating larger zones.
		return String.format("%03d", zone);
	} // zoneToStr

	
	/**
	 * Создание заголовка пакета
	 */
	private String createHeader(IEnvelope envelope, Map<String, Object> context) {
		// With encodeSource, the header is "5", the last two digits of the port, one digit for the
		// SIM number of the first active phone of a CSD or SMS device (0 otherwise), then " 18".
		// Example: port 3017 and SIM 2 give "0003017", then "17", then "5172 18".
		if(context.containsKey("encodeSource") && (boolean) context.get("encodeSource")) {
			int chNumber = 0;
			try {
				IDevice dev = GuardFactory.getInstance().getDevice(envelope.getDeviceID());
				if(dev.getLinkStatus() == LinkStatus.CSD || dev.getLinkStatus() == LinkStatus.SMS) {
					for(IPhone p : dev.getPhones()) {
						if(p.isActive()) {
							chNumber = p.getSimNumber();
							break;
						}
					}
				}
			} catch (DeviceNotFoundException ignored) {
			}
			// A negative port is treated as 0; the "000" prefix makes sure at least two digits can
			// be cut off.
			String sp = "000"+(envelope.getPort()<0 ? 0 : envelope.getPort());
			int pNumber = Integer.parseInt(sp.substring(sp.length()-2));
			return String.format("5%02d%1d 18", pNumber, chNumber);
		} else {
			// Without encodeSource, every packet uses port 01 and channel 1.
			return "5011 18";
		}
	} // createHeader
	
	
	/**
	 * Построить строку извещения из Envelope
	 * 
	 * @param envelope	- преобразуемое событие исхода
	 */
	private String envelopeToSurgard(IEnvelope envelope, Map<String, Object> context) {
		// Each packet is header, four-character account, qualifier, three-digit event, then a
		// trailing field that depends on the event kind.
		long presetID = 1L;
		int extPrefix=0;
		int ustPrefix=0;
		if(context.containsKey("presetID")) 
			presetID = (context.get("presetID") instanceof String ? Long.parseLong((String)context.get("presetID")) : (long)context.get("presetID"));
		if(context.containsKey("extPrefix")) 
			extPrefix = Integer.parseInt(""+context.get("extPrefix"));
		if(context.containsKey("ustPrefix")) 
			ustPrefix = Integer.parseInt(""+context.get("ustPrefix"));
		// autoCreate defaults to true when the key is absent.
		boolean autoCreate = !context.containsKey("autoCreate") || (boolean)context.get("autoCreate");
		ContactIdRec r = (ContactIdRec) EventConverter.getInstance().fromEnvelope(presetID, autoCreate, envelope);
		// No record, or an account below 1, means the device is blocked in the preset, and the
		// caller skips it.
		if(null == r) return null; // устройство заблокировано
		if(r.oid < 1) return null; // устройство заблокировано
		// An event code of 0 in the preset falls back to the envelope's own code.
		if(0 == r.eventCode) r.eventCode = envelope.getCode(); // кода в пресете нет - берем код события
		String header = createHeader(envelope, context);
		String packet;
		// голая обработка
		if(envelope.getCode() == Event.SIM_CARD.getCode() && envelope.getInfo().length() >= 4 && envelope.getInfo().startsWith("SIM"))
			packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + "0000" + envelope.getInfo().substring(3, 4);
		else if((envelope.getCode() == Event.COLLECTOR_ON.getCode() || envelope.getCode() == Event.COLLECTOR_OFF.getCode()) && envelope.getInfo().length() >= 1) {
			// Only the digits of info are kept and padded to five, e.g. "key 42" gives "00042";
			// info with no digits fails parsing and the packet is skipped.
			String cid = envelope.getInfo().replaceAll("\\D+","");
			try {
				packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + (String.format("%05d", Integer.parseInt(cid)));
			} catch (NumberFormatException ex) {
				Log.log(logName, "envelopeToSurgard").warn(ex, ex);
				return null;
			}
		} else if(envelope.getCode() == Event.GSM_SIGNAL_LEVEL.getCode() && !envelope.getInfo().isEmpty() && envelope.getInfo().split(" ").length>1) {
			try {
				// The first space-separated token of info is the level, padded to five digits.
				packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + String.format("%05d", Integer.parseInt(envelope.getInfo().split(" ")[0]+""));
			} catch (NumberFormatException ex) {
				Log.log(logName, "envelopeToSurgard").warn(ex, ex);
				return null;
			}
		} else { // иначе как обычно
			// For a radio extender, HACK takes the preset record of TAIL_HACK from a cloned
			// envelope, so the original envelope's code stays unchanged.
			if(envelope.getCode() == Event.HACK.getCode() && envelope.isRadioExtender()) {
				IEnvelope ee = ((EnvelopePrototype) envelope).clone();
				ee.setCode(Event.TAIL_HACK.getCode());
				r = (ContactIdRec) EventConverter.getInstance().fromEnvelope(presetID, autoCreate, ee);
			} else if(envelope.getCode() == Event.CASE_CLOSED.getCode() && envelope.isRadioExtender()) {
				IEnvelope ee = ((EnvelopePrototype) envelope).clone();
				ee.setCode(Event.TAIL_HACK.getCode());
				// CASE_CLOSED from a radio extender uses the TAIL_HACK record but with qualifier
				// "R".
				r = (ContactIdRec) EventConverter.getInstance().fromEnvelope(presetID, autoCreate, ee);
				r.qualifier = "R";
			}
			// The trailing field is chosen in order: sensor as area and zone, then a user code of
			// 1 to 999, then an extension with its matching prefix set, and otherwise area and
			// zone.
			if(envelope.getSensor() > 0) // зона
				packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + areaToStr(r.area) + zoneToStr(r.zone);
			else if( envelope.getUserCode() > 0 && envelope.getUserCode() <= 999 )
				packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + areaToStr(r.area) + String.format("%03d", envelope.getUserCode());
			else if( envelope.getExt() > 0 && envelope.getExt() <= 99 && ((ustPrefix > 0 && envelope.isRadioExtender()) || (extPrefix > 0 && !envelope.isRadioExtender())) )
				if(envelope.isRadioExtender()) {
					String rest = ustPrefix+"";
					// Writes "00", the first digit of the prefix, then the two-digit extension,
					// e.g. ustPrefix 7 and ext 5 give "00705".
					packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + "00" + rest.substring(0, 1) + String.format("%02d", envelope.getExt());
				} else {
					String rest = extPrefix+"";
					packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + "00" + rest.substring(0, 1) + String.format("%02d", envelope.getExt());
				}
			else // иначе как обычно
				packet = header + oidToStr(context, r) + r.qualifier + eventToStr(r.eventCode) + areaToStr(r.area) + zoneToStr(r.zone);
		}
		return packet;
	} // envelopeToSurgard
	

	// Адрес хоста из контекста (для логов)
	private String getHostFromContext(Object context) {
		// Used only to label log lines when no connector is available.
		return (String)((Map<String, Object>)context).get("address");
	} // getHostFromContext
	
	
	// Свойства транслятора
	@Override
	public String getName() {
		return name;
	}
	@Override
	public String getDescription() {
		return description;
	}
	public String getVersion() {
		return version;
	}
	@Override
	public boolean isProtected() {
		return protect;
	}
	public boolean isActive() {
		return active;
	}
	@Override
	public void setActive(boolean active) {
		this.active = active;
	}

	
	/**
	 * Пропуск сообщений только для конкретного транслятора
	 * @param data
	 * @param context
	 * @return true - событие принято
	 */
	public boolean isAccepted(IPackable data, Map<String, Object> context) {
		// обязательно тело
		if(BroadcastType.Envelope != BroadcastType.getBroadcastType(data)) return false;
		// дополнительно осмотрим контекст на требование блоковки
		if(context.containsKey("blockSuspended") && Boolean.parseBoolean(""+context.get("blockSuspended"))) { // Фича блокировки события для блоков
			// With blockSuspended set, events from suspended devices are rejected; an unknown
			// device falls through and is accepted.
			try {
				IDevice dev = GuardFactory.getInstance().getDevice(((IEnvelope)data).getDeviceID());
				return !dev.isSuspended();
			} catch (DeviceNotFoundException ignored) {
			}
		}
		// все остальное пропускается
		return true;
	}


	
	/**
	 * Пробуждение транслятора по таймеру транслятора
	 * - context("changed") = true, если в контексте добавлены новые данные, над которыми надо произвести commit
	 * @param context - в контексте может быть и надо менять переменные
	 * @return - всегда true
	 */
	@Override
	public boolean wakeUp(Map<String, Object> context) {
		// блоковка
		context.put("changed", false);
		// Guards against overlapping runs; an early return here is outside the try, so the flag is
		// not cleared.
		if(context.containsKey("wakeUpBusy") && (boolean)context.get("wakeUpBusy")) {
			return true;
		}
		try {
			// контроль блоковки (на неопределенное время)
			if(context.containsKey("block") && (boolean)context.get("block")) {
				return true; // блоковка из-вне
			}
			// Set after the block check; the finally clause clears it on every later exit path.
			context.put("wakeUpBusy", true);
			// подготовим презет теста
			long presetID = 1L;
			if(context.containsKey("presetID")) 
				presetID = (context.get("presetID") instanceof String ?	Long.parseLong((String)context.get("presetID")) : (long)context.get("presetID"));
			// testDelays
			long testPeriod = 0L;
			Map<Long, long[]> testDelays = null;
			long coreStart = 0L;
			long coreStep = 0L;
			if(context.containsKey("testPeriod")) 
				testPeriod = Long.parseLong(""+context.get("testPeriod")) * 1000L; // период в миллисекундах
			if(testPeriod > 0L) {
				testDelays = (Map<Long, long[]>) context.get("testDelays");
				coreStart = (long)context.get("coreStart");
				coreStep = (long)context.get("coreStep");
			}
			// анализ событий
			if(testPeriod <= 0L || coreStep <= 0L || testDelays == null || testDelays.isEmpty()) return true;
			// подготовка канала
			boolean needAck = true;
			if(context.containsKey("ackpacket")) {
				needAck = (boolean) context.get("ackpacket");
			} else {
				context.put("ackpacket", needAck);
				context.put("changed", true);
			}
			ITCPConnector tcp = connect(context);
			// порождаем контекст
			String name = context.containsKey("broadcastName") ? context.get("broadcastName") +":" : "";
			// The port is taken from the context rather than from the connector.
			String logContext = name + ""+tcp.getAddress().getHostAddress()+":"+context.get("port");
			// обрабатываем извещения
			long now = AtomTime.currentTime().getTime();
			for(Map.Entry<Long, long[]> e : testDelays.entrySet()) {
				// A device is due when its last send plus one period lies in the past. Example:
				// testPeriod 60000, last 100000, now 250000: next steps 160000, 220000, 280000 and
				// then back to 220000, which becomes the new last send.
				if(e.getValue()[0] + testPeriod < now) {
					long next = e.getValue()[0];
					while(next < now) next += testPeriod; // первый момент после текущего времени
					next -= testPeriod; // назад в прошлое
					try {
						IDevice dev = GuardFactory.getInstance().getDevice(e.getKey());
						// Offline devices are not sent a test, and their stamp is not advanced.
						if(dev.isOnline()) {
							Envelope envelope = new Envelope(presetID, Event.STANDBY.getCode());
							envelope.setDeviceID(dev.getId());
							try {
								// A missing channel or receiver leaves the port at 0.
								envelope.setPort(dev.getChannel("UdpPK4Jupiter").getReceiver().getActivePorts(dev.getWatcherId())[0]);
							} catch (ChannelNotFoundException|ReceiverNotFoundException ignored) {
							}
							Log.log(logName, logContext).debug("QUEUED: Preparing: " + envelope.toString());
							Log.log(logName, logContext).debug("QUEUED: Last sent set to: "+new Date(next));
							Log.log(logName, logContext).debug("QUEUED: Next sent set to: "+new Date(next + testPeriod));
							String packet = envelopeToSurgard(envelope, context);
							if(null == packet) {
								Log.log(logName, logContext).debug("QUEUED: Skipping blocked or invalid packet with id: "+envelope.getDeviceID());
								continue;
							}					
							Log.log(logName, logContext).debug("QUEUED: Sending packet: " + packet);
							tcp.writeString(packet + PACKET_DELIMITER);
							// дисциплина ответов
							boolean success = true;
							if(needAck) {
								success = tcp.readByte() == PACKET_ACK;
								Log.log(logName, logContext).debug((success ? "QUEUED: Packet delivered" : "QUEUED: Packet delivery failed"));
							} else {
								Log.log(logName, logContext).debug("QUEUED: Packet sent");
							}
							if(success) {
								// The array is updated in place inside the shared map, so a failed
								// or unacknowledged send is retried on the next wake.
								e.getValue()[0] = next;
							}
						}
					} catch (DeviceNotFoundException | TableNotFoundException | ConvertNotFoundException | SQLException ex) {
						// Lookup or conversion failures skip only this device.
						Log.log(logName, logContext).warn(ex, ex);
						continue;
					}
				}
			} // цикл по тестировать
		} catch (IOException|KeyStoreException|NoSuchAlgorithmException|CertificateException|UnrecoverableKeyException|KeyManagementException ex) {
			Log.log(logName, getHostFromContext(context)).warn("SEND: QUEUED: Sending error");
			Log.log(logName, getHostFromContext(context)).warn(ex, ex);
			// Connection errors close the connector, but wakeUp still returns true, as its
			// contract promises.
			dropConnector(context);
			return true;			
		} finally {
			context.put("wakeUpBusy", false);
		}
		return true;
	}

	
} // TRTcpSurgard
