package ru.solnovex.libpk4driver;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.solnovex.gost28147_89.GostKey256;
import ru.solnovex.libpk4.BufferedTcpReader;
import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4OutPacket;
import ru.solnovex.libpk4.PK4PacketResult;
import ru.solnovex.libpk4.PK4Protocol;
import ru.solnovex.libpk4.PK4Utils;
import ru.solnovex.libpk4.commands.IPK4CommandCallback;
import ru.solnovex.libpk4.packets.PK4MessageSubpacket;
import ru.solnovex.libpk4.packets.out.IPK4OutSubpacket;
import ru.solnovex.libpk4.packets.parsed.PK4DeviceMessagePacket;
import ru.solnovex.libpk4.packets.parsed.PK4ParsedPacket;
import ru.solnovex.libpk5.commands.PK5CommandTimeSyncOutSubpacket;
import ru.solnovex.libsender.BaseSocketSender;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.LinkStatus;
import smpo.common.enums.Protocol;
import smpo.common.interfaces.IConnector;
import smpo.common.interfaces.IModem;
import smpo.common.interfaces.IReceiver;
import smpo.common.network.TCPConnector;
import smpo.common.network.UDPConnector;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.Watchdog;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.prototypes.RCPrototype;

public class PK4BaseDriver extends RCPrototype implements IReceiver, PK4Protocol.IDeviceManager, BaseSocketSender.IErrorNotifier, IPK4CommandCallback {

	private final Map<String, PK4Device> devices = new ConcurrentHashMap<>();

	private static final Object findLocker = new Object();

	private static final long COMMAND_TIMEOUT = 20; //time in seconds for handling of commands
	private static final long WATCHDOG_TIMEOUT = 120; //watchdog period in seconds
	private static final long KEY_TIMEOUT = 30; //time in seconds to wait for key negotiation success
	private static final long MAX_COMMAND_COUNT = 3; //count of sended commands before resetting

	private static final long MAX_IDLE_TIME = 140; //maximum idling time in seconds
	
	private final Map<Long, Integer> resetCounter = new ConcurrentHashMap<>();
	private final Map<Long, Integer> waitCounter = new ConcurrentHashMap<>();

	public PK4BaseDriver() {
		name = "PK4Jupiter";
		protocol = Protocol.Unknown;
		
		// build number is taken from the VCS revision keyword
		version = "1.0." + Integer.parseInt("$LastChangedRevision: 323 $"
			.replace("$LastChangedRevision:", "").replace("$", "").trim());
		
		description = "Драйвер ППКОП/УОО";
		ports = new int[]{10000, 19999};
		ssl = false;
		channelType = ChannelType.PK4;
	}

	@Override public boolean load(Map<String, Object> context) {
		if (super.load(context)) {
			initTimers(context);
			return true;
		}
		return false;
	}

	public boolean receive(IConnector c, Map<String, Object> context) {
		String logName = getLogName(c.getProtocol());
        Protocol protocol = c.getProtocol();
                    
        final String name = protocol == Protocol.TCP ? "TcpPK4Jupiter" : "UdpPK4Jupiter";
		if (Protocol.UDP == c.getProtocol()) {
			byte[] raw = ((UDPConnector)c).getDataPacket();

			return processRawData(c, false, raw, context).isOk();

		} else if (Protocol.TCP == c.getProtocol()) {
			long maxIdleTime = MAX_IDLE_TIME;

			BufferedTcpReader br = new BufferedTcpReader(4096);
			PK4Device device = null;
			try {
				while (true) {
					if (br.freeSpace() < 1) {
						throw new Exception("Buffer overflow");
					}

					if (null != device) {
						if (!device.isValid()) {
							Log.log(logName, name).warn(device.getId() + ": reconnected");
							((TCPConnector)c).close();
							return true;
						}

						long diff = PK4Utils.secondsBetween(new Date(), device.getLastPacketTs());

						if (diff > maxIdleTime) {
							Log.log(logName, name).warn(device.getId() + ": disconnected by timeout");
							((TCPConnector)c).close();
							return true;
						}
					}

					int avail = ((TCPConnector)c).available();
					if (avail < 1) {
						Thread.sleep(1000);
						continue;
					}

					if (avail > br.freeSpace()) {
						avail = br.freeSpace();
					}

					byte[] data = ((TCPConnector)c).readData(avail);

					br.append(data);

					int index = br.indexOf(PK4Protocol.PACKET_TAIL_BYTES);
					if (index < 0) {
						continue;
					}
					byte[] raw = br.extract(index);

					PK4PacketResult r = processRawData(c, null == device, raw, context);
					if (null != r.getDevice() && null == device) {
						device = r.getDevice();
					}
				}
			} catch (SocketTimeoutException | EOFException ex) {
                Log.log(logName, name).warn(ex);
            } catch (Exception ex) {
                Log.log(logName, name).error(ex, ex);
			}
		} else
			return false;

		return true;
	}


	public PK4PacketResult processRawData(IConnector c, boolean newConnection, byte[] raw, Map<String, Object> context) {
		String logName = getLogName(c == null ? Protocol.UDP : c.getProtocol());

		PK4Device device = null;

		try {
			PK4ParsedPacket parsedPacket = PK4Protocol.parseRawPacket(Log.log(logName, c == null ? "SMS" : getDriverName(c.getProtocol())), raw, c == null ? 0 : c.getPort(), this, c);
			if (null == parsedPacket) {
				Log.log(logName, c == null ? "SMS" : getDriverName(c.getProtocol())).warn("NULL PACKET: " + PK4Utils.bytesToHex(raw));
				return new PK4PacketResult();
			}

			long deviceId = parsedPacket.getRaw().getSender();
                        long deviceSn = parsedPacket.getRaw().getSenderControl();

			PK4Protocol.getDeviceVersionByFlags(parsedPacket.getRaw().getFlags());
			device = devices.get(deviceId+":"+deviceSn);
                        
            if (GuardFactory.getInstance().isDeviceBlocked(deviceId+":"+deviceSn)) {
                Log.log(logName, getContext(device)).warn("Device " + deviceId+":"+deviceSn + " is temporary blocked. Connection rejected");
                if (device != null) {
                    device.invalidate();
                }
                devices.remove(deviceId+":"+deviceSn);
                return new PK4PacketResult();
            }
                    
			if (null != device && newConnection) {
				device.invalidate();
				devices.remove(deviceId+":"+deviceSn);
				device = null;
			}

			boolean newDevice = false;
			if (null == device) {
				device = onNewDeviceConnected(parsedPacket, c);
								
				if (c == null) {					
					if (context.containsKey("port")) 
						device.setPort(Integer.parseInt(context.get("port")+""));
					if (context.containsKey("modemChannel")) {
						IModem m = GuardFactory.getInstance().getIpModemByPhone((String)context.get("modemChannel"));
						if (m != null)
							device.setModemCode(m.getNumber());
					}
				} else {
					device.setHost(c.getAddress().getHostAddress());
					device.setPort(c.getPort());
				}
				newDevice = true;

				if (null == device)
					return new PK4PacketResult();
			} else {
				device.updateHw(parsedPacket.getRaw().getSenderControl() + "");
				if (c != null) {
					device.setHost(c.getAddress().getHostAddress());
					device.setPort(c.getPort());
					device.setSender(new BaseSocketSender(c, 150, this));					
				}
				device.setKey(GostKey256.fromBytes(parsedPacket.getRaw().getKey()));
				if (device.isOnline() && 2271560481L == parsedPacket.getRaw().getLabel()) {
					signalDeviceOffline(device);
					device.clearData();
					Log.log(logName, getContext(device)).warn("DEVICE DATA CLEARED");

					device.setVersion(PK4Protocol.getDeviceVersionByFlags(parsedPacket.getRaw().getFlags()));
                    device.setFlags(parsedPacket.getRaw().getFlags());
				}
			}

			Log.log(logName, getContext(device)).debug("<<< RECEIVED PACKET on port "+device.getPort());

			Device dev = (Device)findDeviceDescriptor(device);
			
			if (dev != null) {
				if (device.getVersion() == 6 || device.getVersion() == 14) {
					dev.getChannel(channelType).setParameter("PK5", true);
				} else {
					dev.getChannel(channelType).setParameter("PK5", false);
				}
			}
			if (dev != null && (dev.isBlocked() || dev.isBlockedByLicense())) {
				Log.log(logName, getContext(device)).warn("Device " + dev.getNumber() + " is blocked. Connection rejected");
				device.invalidate();
				devices.remove(deviceId+":"+deviceSn);
				return new PK4PacketResult();
			}

			if (dev != null && c != null) {
				dev.addConnection(c.getAddress().getHostAddress(), c.getPort());
				dev.updateCondition();
			}

			if (dev != null && newDevice && c != null) {
				dev.updateLastPacketTime(channelType, AtomTime.currentTime());
				dev.setHost(Settings.getInstance().getNest());
				dev.setEPPSDevice(false);
				dev.setLearnMode(false);
				if (Settings.getInstance().get("productionserver", false)) {
					Log.log(logName, getContext(device)).debug("Try to survey device: " + dev.toString());
					dev.sendCommandNowait(new CommandDescriptor(Command.GetConfig));
					dev.sendCommandNowait(new CommandDescriptor(Command.GetCondition));
					dev.sendCommandNowait(new CommandDescriptor(Command.GetBalance));
				} else {
					Watchdog.getInstance().addToSurvey(dev);
				}
			}
			

			// --------------------------------- Organise key ------------------------------------
			if (device.getVersion() != 6 && dev != null) {
				if (dev.getChannel(ChannelType.PK4).getParameter("keyTemporary") != null && Arrays.equals(parsedPacket.getRaw().getKey(), (byte[])dev.getChannel(ChannelType.PK4).getParameter("keyTemporary"))) {
					// Замена ключа
					temporaryKeyPassed(device.getIdLong()+":"+device.getHwLong());
				} else if (!Arrays.equals(parsedPacket.getRaw().getKey(), Toolbox.defaultKeyCipher()) && !Arrays.equals(parsedPacket.getRaw().getKey(), Toolbox.zeroKeyCipher()) && !Arrays.equals(parsedPacket.getRaw().getKey(), (byte[])dev.getChannel(ChannelType.PK4).getParameter("keyCipher"))) {
					Channel channel = (Channel)dev.getChannel(ChannelType.PK4);
					channel.setParameter("keyCipher", parsedPacket.getRaw().getKey());
					
					dev.update();
					
					BroadcastFactory.getInstance().broadcast(dev);
				}
			}

			if (dev != null && c == null)
				dev.setLinkStatus(LinkStatus.SMS);
			// -------------------------------------------------------------------------------------

			long packetLabel = parsedPacket.getRaw().getLabel();
			Log.log(logName, getContext(device)).debug("<<< parsedPacket: " + parsedPacket.toString());
			Log.log(logName, getContext(device)).debug("<<< Received packet label: " + packetLabel + " " + String.format("%X", packetLabel));
			Log.log(logName, getContext(device)).debug("<<< Received packet:");

			if (null != c) {
				// -------------------------------- Organise label -------------------------------------
				if (device.isOnline() && device.containsLabel(packetLabel)) {
					device.resetWrongLabelCounter();
					signalDeviceOnline(device);
				} else {
					if (device.isConnecting() && null != device.getTemporaryLabel() && device.getTemporaryLabel() == packetLabel) {
						device.redeemTemporaryLabel();
						device.resetWrongLabelCounter();
						signalDeviceOnline(device);
					} else {
						int counter = device.incrementWrongLabelCounter();
						if (counter > 5) {
							signalDeviceOffline(device);
						}

						if (0 == parsedPacket.getRaw().getVersion() && 1 == parsedPacket.getRaw().getFlags()) {
							device.setTemporaryLabel(packetLabel);
						} else {
							if (device.getTemporaryLabel() == null)
								device.emitTemporaryLabel();
						}
						Log.log(logName, getContext(device)).info(device.getId() + ": new marker send");

						device.setConnecting();

						PK4OutPacket outPacket = PK4Protocol.makeErrorTicketOutPacket(parsedPacket.getRaw().getProtocolType(), device, parsedPacket);

						if (device.forceSend(outPacket.getData())) {
							Log.log(logName, getContext(device)).debug(">>> Sent error ticket:");
						} else {
							Log.log(logName, getContext(device)).warn(">>> Error sending error ticket:");
						}
						return new PK4PacketResult(device, true);
					}
				}
			}
			// -------------------------------------------------------------------------------------



			device.setProtocolType(parsedPacket.getRaw().getProtocolType());

			// Обработка сообщения
			if (parsedPacket instanceof PK4DeviceMessagePacket) {
				PK4DeviceMessagePacket messagePacket = (PK4DeviceMessagePacket)parsedPacket;

				boolean pk5time = false;
				List<IPK4OutSubpacket> outSubpackets = new ArrayList<>();
				for (PK4MessageSubpacket p : messagePacket.getSubpackets()) {
					IPK4OutSubpacket r = processMessageSubpacket(device, p, c == null, context);
					if (null != r)
						outSubpackets.add(r);
					if (r instanceof PK5CommandTimeSyncOutSubpacket)
						pk5time = true;
				}

				PK4OutPacket outPacket = PK4Protocol.bakeOutPacket(device, pk5time?null:parsedPacket, outSubpackets);

				device.updateLastPacketTs();
				
				if (dev != null)
					dev.updateLastPacketTime(channelType, AtomTime.currentTime());

				if (null != outPacket && c != null) {
					Log.log(logName, getContext(device)).info(">>> Send packet label: " + outPacket.getDescriptor().getLabel() + " " + String.format("%X", outPacket.getDescriptor().getLabel()));
					if (device.send(outPacket.getData())) {
						Log.log(logName, getContext(device)).debug(">>> Sent out packet:");
					} else {
						Log.log(logName, getContext(device)).warn(">>> Error sending out packet:");
					}
				}

				int prot = PK4Protocol.getDeviceVersionByFlags(parsedPacket.getRaw().getFlags());
				if (dev != null && (prot == 10 || prot == 14) && dev.getGuardStatus() != GuardStatus.Guard && Arrays.equals(parsedPacket.getRaw().getKey(), GostKey256.fromId6(device.getIdLong()).fromGostKey())) {
					if (!waitCounter.containsKey(dev.getId())) {
						waitCounter.put(dev.getId(), (int)MAX_COMMAND_COUNT);
					} else if (waitCounter.get(dev.getId()) > 0) {
						waitCounter.put(dev.getId(), waitCounter.get(dev.getId())-1);
					} else {
						waitCounter.remove(dev.getId());
						Channel channel = (Channel)dev.getChannel(ChannelType.PK4);
						byte[] tmpKey = (byte[])channel.getParameter("keyTemporary");
						if (tmpKey == null || tmpKey.length == 0) {
							Log.log(logName, getContext(device)).debug("PK5: Detected device with default generated key");
							byte[] key = Toolbox.generateKeyCipher();
							channel.setParameter("keyTemporary", key);
							dev.setEPPSDevice(false);
							dev.update();

							BroadcastFactory.getInstance().broadcast(dev);
							Log.log(logName, getContext(device)).debug("PK5: Generated new session key");
						}
					}
				}
			}

		} catch (SocketTimeoutException | EOFException ex) {
            Log.log(logName, c == null ? "SMS" : getDriverName(c.getProtocol())).warn(ex);
        } catch (Exception ex) {
            Log.log(logName, c == null ? "SMS" : getDriverName(c.getProtocol())).error(ex, ex);
		}

		return new PK4PacketResult(device, true);
	}

	private PK4Device onNewDeviceConnected(PK4ParsedPacket parsedPacket, IConnector c) {
		getLogName(c == null ? Protocol.UDP : c.getProtocol());

		PK4Device device = null;

		if (c != null) {
			device = new PK4Device(this, parsedPacket.getRaw().getSender()+"", parsedPacket.getRaw().getSenderControl()+"",
						c.getAddress().getHostAddress(), c.getPort(), c.getProtocol());			
			device.setSender(new BaseSocketSender(c, 150, this));
		} else {
			device = new PK4Device(this, parsedPacket.getRaw().getSender()+"", parsedPacket.getRaw().getSenderControl()+"",
 				"127.0.0.1", 0, Protocol.UDP);
		}

		device.setVersion(PK4Protocol.getDeviceVersionByFlags(parsedPacket.getRaw().getFlags()));
		device.setFlags(parsedPacket.getRaw().getFlags());
		device.setKey(GostKey256.fromBytes(parsedPacket.getRaw().getKey()));

		device.updateLastPacketTs();

		devices.put(device.getId()+":"+device.getHwLong(), device);

		return device;
	}

}
