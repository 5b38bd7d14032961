package ru.solnovex.libpk4driver;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import config_parser.SubValue;
import config_parser.ValueDescription;
import config_parser.parser.Parser;
import kros.common.toolbox.HttpHelper;
import org.apache.log4j.Logger;
import ru.solnovex.gost28147_89.GostKey256;
import ru.solnovex.libpk4.BufferedTcpReader;
import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4Exception;
import ru.solnovex.libpk4.PK4OutPacket;
import ru.solnovex.libpk4.PK4PacketResult;
import ru.solnovex.libpk4.PK4Protocol;
import ru.solnovex.libpk4.PK4Utils;
import ru.solnovex.libpk4.commands.IPK4Command;
import ru.solnovex.libpk4.commands.IPK4CommandCallback;
import ru.solnovex.libpk4.commands.PK4ApplyTemporaryKeyCommand;
import ru.solnovex.libpk4.commands.PK4SetTemporaryKeyCommand;
import ru.solnovex.libpk4.commands.PK4TextCommand;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;
import ru.solnovex.libpk4.messages.parser.PK4DeviceMessageException;
import ru.solnovex.libpk4.messages.parser.PK4DeviceMessageParser;
import ru.solnovex.libpk4.packets.PK4MessageSubpacket;
import ru.solnovex.libpk4.packets.PK4SenderPacket;
import ru.solnovex.libpk4.packets.out.IPK4OutSubpacket;
import ru.solnovex.libpk4.packets.out.PK4AckOutSubpacket;
import ru.solnovex.libpk4.packets.out.PK4TimeSyncOutSubpacket;
import ru.solnovex.libpk4.packets.parsed.PK4DeviceMessagePacket;
import ru.solnovex.libpk4.packets.parsed.PK4ParsedPacket;
import ru.solnovex.libpk5.PK5DeviceMessageParser;
import ru.solnovex.libpk5.PK5ResultMessage;
import ru.solnovex.libpk5.commands.PK5Command;
import ru.solnovex.libpk5.commands.PK5CommandApplyKey;
import ru.solnovex.libpk5.commands.PK5CommandArmOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandDisarmOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandFactoryResetOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandFirmwareOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandGetBalanceOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandGetConditionOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandGetConfigOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandGetEventsOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandGetLogOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandRawOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandRebootOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandSetDeviceIdOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandSetKey;
import ru.solnovex.libpk5.commands.PK5CommandSetKeyOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandTimeSyncOutSubpacket;
import ru.solnovex.libsender.BaseSocketSender;
import smpo.common.enums.BillingEvent;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.enums.Event;
import smpo.common.enums.ExtenderType;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.LightStatus;
import smpo.common.enums.LinkStatus;
import smpo.common.enums.LogStatus;
import smpo.common.enums.Protocol;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.CommandDoesNotAcceptedException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ExtenderNotFoundException;
import smpo.common.exceptions.ExtenderTypeNotFoundException;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IConnector;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IModem;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IWatcher;
import smpo.common.network.TCPConnector;
import smpo.common.network.UDPConnector;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.primitives.DutyModData;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.ByteArray;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.EventThread;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.factory.Settings;
import smpo.server.factory.Watchdog;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.DevicePhone;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.Extender;
import smpo.server.primitives.Fiscal;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Section;
import smpo.server.primitives.Sensor;
import smpo.server.prototypes.RCPrototype;
import smpo.server.toolbox.BurnVCKey;
import smpo.server.toolbox.kts.KtsHelper;

/**
 * Базовый драйвер прибора PK4
 *
 * Driver for PK4-family devices that talks both the text command protocol and the PK5 subpacket
 * protocol (protocol type 32). Devices are kept by id in a concurrent map.
 *
 * Receiver driver that turns PK4 packets and configuration tokens into device, section, sensor and
 * extender state.
 */
public class PK4BaseDriver extends RCPrototype implements IReceiver, PK4Protocol.IDeviceManager, BaseSocketSender.IErrorNotifier, IPK4CommandCallback {

	// карта устройств <ID, device>
	private final Map<String, PK4Device> devices = new ConcurrentHashMap<>();

	/**
	 * A static lock shared by every driver instance, so two packets from one device arriving
	 * together cannot both look up or create its record.
	 */
	private static final Object findLocker = new Object();

	/**
	 * This is the limit in seconds that checkCommandTimer passes to PK4Device.checkCommandTimedOut
	 * together with MAX_COMMAND_COUNT. That method decides what counts as timed out.
	 */
	private static final long COMMAND_TIMEOUT = 20; //time in seconds for handling of commands
	/**
	 * Only checkWatchdogTimer reads this. The TCP read loop in receive applies the separate
	 * MAX_IDLE_TIME, so an open socket can outlast the moment its device was reported offline.
	 */
	private static final long WATCHDOG_TIMEOUT = 120; //watchdog period in seconds
	/**
	 * Compared with the seconds since getTemporaryKeyTs, which initiateKeyChange and
	 * sendApplyTemporaryKeyCommand stamp whenever their command is sent.
	 */
	private static final long KEY_TIMEOUT = 30; //time in seconds to wait for key negotiation success
	/**
	 * Besides the timeout check, this value seeds waitCounter in processRawData, so a device still
	 * on its id-derived key lets several packets pass before a temporary key is generated.
	 */
	private static final long MAX_COMMAND_COUNT = 3; //count of sended commands before resetting

	/**
	 * Only the TCP read loop in receive checks this. When a known device has sent nothing for more
	 * than 140 seconds, its socket is closed and receive returns.
	 */
	private static final long MAX_IDLE_TIME = 140; //maximum idling time in seconds
	
	private final Map<Long, Integer> resetCounter = new ConcurrentHashMap<>();
	/**
	 * Keyed by descriptor id. It counts down the packets seen from an unarmed device of version 10
	 * or 14 that still uses its id-derived key. When the count runs out, the entry is removed and
	 * a temporary key is generated.
	 */
	private final Map<Long, Integer> waitCounter = new ConcurrentHashMap<>();

	/**
	 * Fills the descriptive fields inherited from RCPrototype. protocol stays Unknown, and each
	 * connector reports its own transport. getDeviceKey still passes this field to getLogName,
	 * which then yields the UDP log name.
	 */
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

	/**
	 * The timers are primed only after the base class accepts the context. If loading fails,
	 * lastCheck is never set here, and the first wakeUp seeds it with time zero instead, which
	 * runs all three checks at once.
	 */
	@Override public boolean load(Map<String, Object> context) {
		if (super.load(context)) {
			initTimers(context);
			return true;
		}
		return false;
	}

	/**
	 * Handles one connection. A UDP connector holds one datagram, which is processed at once, and
	 * the result's isOk is returned. A TCP connector is read in a loop that ends on a read error,
	 * a timeout, end of stream, an idle timeout or a newer connection taking over the device, and
	 * receive then returns true. Any other protocol returns false without reading.
	 */
	public boolean receive(IConnector c, Map<String, Object> context) {
		String logName = getLogName(c.getProtocol());
        Protocol protocol = c.getProtocol();
                    
        final String name = protocol == Protocol.TCP ? "TcpPK4Jupiter" : "UdpPK4Jupiter";
		if (Protocol.UDP == c.getProtocol()) {
			byte[] raw = ((UDPConnector)c).getDataPacket();

			return processRawData(c, false, raw, context).isOk();

		} else if (Protocol.TCP == c.getProtocol()) {
			// Stream bytes collect in a 4096-byte buffer until a packet tail marker shows up. A
			// packet longer than the buffer can never complete, so once the buffer is full the
			// overflow exception ends the connection through the generic catch.
			BufferedTcpReader br = new BufferedTcpReader(4096);
			// Null until the first packet on this connection resolves a device. From then on the
			// same object is checked on every pass, so a replacement created by a later connection
			// is detected through isValid.
			PK4Device device = null;
			try {
				while (true) {
					if (br.freeSpace() < 1) {
						throw new Exception("Buffer overflow");
					}

					if (null != device) {
						// processRawData invalidates the old entry when a newer connection for the
						// same id and serial sends its first packet, or when the device turns out
						// to be blocked. This socket then closes itself instead of serving a stale
						// entry.
						if (!device.isValid()) {
							Log.log(logName, name).warn(device.getId() + ": reconnected");
							((TCPConnector)c).close();
							return true;
						}

						// Seconds between now and the last processed packet, with the current time
						// passed first, as checkWatchdogTimer also does. Only entry creation and
						// message packets refresh that timestamp, so a device sending only other
						// packet types eventually trips this limit.
						long diff = PK4Utils.secondsBetween(new Date(), device.getLastPacketTs());

						if (diff > MAX_IDLE_TIME) {
							Log.log(logName, name).warn(device.getId() + ": disconnected by timeout");
							((TCPConnector)c).close();
							return true;
						}
					}

					int avail = ((TCPConnector)c).available();
					// With nothing to read, the thread sleeps one second and loops again. The
					// validity and idle checks above therefore still run about once per second on
					// a quiet link.
					if (avail < 1) {
						Thread.sleep(1000);
						continue;
					}

					// Reads are clipped to the free space, so appending never overflows the
					// buffer. Bytes left in the socket are picked up on the next pass.
					if (avail > br.freeSpace()) {
						avail = br.freeSpace();
					}

					byte[] data = ((TCPConnector)c).readData(avail);

					br.append(data);

					// every packet that came whole, one after the other
					int index;
					// Several packets may arrive in one read, so extraction repeats while a tail
					// marker is present. An incomplete packet stays buffered until more bytes
					// arrive.
					while ((index = br.indexOf(PK4Protocol.PACKET_TAIL_BYTES)) >= 0) {
						byte[] raw = br.extract(index);

						// Only packets that arrive before the device is known are flagged as new.
						// That flag tells processRawData to drop any entry left over from an
						// earlier connection of the same sender.
						PK4PacketResult r = processRawData(c, null == device, raw, context);
						// The first resolved device is kept for the whole connection. Later
						// results are not compared with it.
						if (null != r.getDevice() && null == device) {
							device = r.getDevice();
						}
					}
				}
			} catch (SocketTimeoutException | EOFException ex) {
                // A read timeout or end of stream is an expected way for a connection to end and
                // is logged only as a warning. Any other exception, including the buffer overflow,
                // is logged as an error. Both paths then return true.
                Log.log(logName, name).warn(ex);
            } catch (Exception ex) {
                Log.log(logName, name).error(ex, ex);
			}
		} else
			return false;

		return true;
	}


	/**
	 * Handles one raw packet from any transport. A null connector means the bytes arrived without
	 * a socket, and logs then use the name SMS. The steps run in this order: parse, find or create
	 * the map entry, reject blocked devices, sync the descriptor and its stored keys, check the
	 * label on socket traffic, then handle message subpackets and send one reply packet. Early
	 * rejections return an empty result. Otherwise the result carries the resolved device, even
	 * after a caught exception.
	 */
	public PK4PacketResult processRawData(IConnector c, boolean newConnection, byte[] raw, Map<String, Object> context) {
		String logName = getLogName(c == null ? Protocol.UDP : c.getProtocol());

		PK4Device device = null;

		try {
			// The driver passes itself as the device manager, so parsing can call back into the
			// key lookups this class implements. A missing connector gives port 0.
			PK4ParsedPacket parsedPacket = PK4Protocol.parseRawPacket(Log.log(logName, c == null ? "SMS" : getDriverName(c.getProtocol())), raw, c == null ? 0 : c.getPort(), this, c);
			// An unparsable packet is logged with its bytes in hex and yields an empty result with
			// no device.
			if (null == parsedPacket) {
				Log.log(logName, c == null ? "SMS" : getDriverName(c.getProtocol())).warn("NULL PACKET: " + PK4Utils.bytesToHex(raw));
				return new PK4PacketResult();
			}

			// The map key joins sender and sender control with a colon, so sender 123 and control
			// 456 give "123:456". getKeyIdent builds the same form from a channel's id6 and sn6,
			// which lets unregister and isRegistered find entries.
			long deviceId = parsedPacket.getRaw().getSender();
                        long deviceSn = parsedPacket.getRaw().getSenderControl();

			PK4Protocol.getDeviceVersionByFlags(parsedPacket.getRaw().getFlags());
			device = devices.get(deviceId+":"+deviceSn);
                        
            // A device blocked in GuardFactory is refused before anything else. Its entry is
            // invalidated and removed, so an open TCP loop holding it closes on its next pass.
            if (GuardFactory.getInstance().isDeviceBlocked(deviceId+":"+deviceSn)) {
                Log.log(logName, getContext(device)).warn("Device " + deviceId+":"+deviceSn + " is temporary blocked. Connection rejected");
                if (device != null) {
                    device.invalidate();
                }
                devices.remove(deviceId+":"+deviceSn);
                return new PK4PacketResult();
            }
                    
			// The first packet of a new TCP connection discards any entry from an earlier
			// connection, and a fresh entry is built below. Invalidating the old entry makes the
			// earlier connection's read loop close.
			if (null != device && newConnection) {
				device.invalidate();
				devices.remove(deviceId+":"+deviceSn);
				device = null;
			}

			// Set when this packet created the entry. It triggers the first-contact setup of the
			// descriptor further down.
			boolean newDevice = false;
			if (null == device) {
				// New entries get host and port from the connector. Without a connector, the port
				// comes from the context key "port", and the modem code comes from the IP modem
				// registered for the phone in "modemChannel", each only when its key is present.
				device = onNewDeviceConnected(parsedPacket, c);
								
				if (c == null) {					
					// The context value is parsed from its text form, so an Integer or a numeric
					// String both work. Any other text throws, and the catch at the end of the
					// method handles it.
					if (context.containsKey("port")) 
						device.setPort(Integer.parseInt(context.get("port")+""));
					if (context.containsKey("modemChannel")) {
						// An unknown phone leaves the modem code unset.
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
				// A known entry is refreshed from every packet: serial, address, a new socket
				// sender, and the key the packet used. A device that reconnects from another
				// address therefore keeps its entry, and replies go to its latest connection.
				device.updateHw(parsedPacket.getRaw().getSenderControl() + "");
				if (c != null) {
					device.setHost(c.getAddress().getHostAddress());
					device.setPort(c.getPort());
					// A fresh BaseSocketSender for each packet binds replies to the connector this
					// packet came on.
					device.setSender(new BaseSocketSender(c, 150, this));					
				}
				device.setKey(GostKey256.fromBytes(parsedPacket.getRaw().getKey()));
				// A packet with this particular label from a device that is already online resets
				// the entry. The device is taken offline, its cached data is cleared, and version
				// and flags are read again from the packet.
				if (device.isOnline() && 2271560481L == parsedPacket.getRaw().getLabel()) {
					signalDeviceOffline(device);
					device.clearData();
					Log.log(logName, getContext(device)).warn("DEVICE DATA CLEARED");

					device.setVersion(PK4Protocol.getDeviceVersionByFlags(parsedPacket.getRaw().getFlags()));
                    device.setFlags(parsedPacket.getRaw().getFlags());
				}
			}

			Log.log(logName, getContext(device)).debug("<<< RECEIVED PACKET on port "+device.getPort());

			// Resolving the descriptor can create a sandbox device as a side effect (see
			// findDeviceDescriptor). The result may be null, and most steps below check for that.
			Device dev = (Device)findDeviceDescriptor(device);
			
			if (dev != null) {
				// The PK5 flag on the channel follows the entry's version on every packet, not
				// only when the channel is first created. Versions 6 and 14 set it to true.
				if (device.getVersion() == 6 || device.getVersion() == 14) {
					dev.getChannel(channelType).setParameter("PK5", true);
				} else {
					dev.getChannel(channelType).setParameter("PK5", false);
				}
			}
			// A descriptor that is blocked, or blocked by license, also ends processing. As with a
			// GuardFactory block, the entry is invalidated and removed.
			if (dev != null && (dev.isBlocked() || dev.isBlockedByLicense())) {
				Log.log(logName, getContext(device)).warn("Device " + dev.getNumber() + " is blocked. Connection rejected");
				device.invalidate();
				devices.remove(deviceId+":"+deviceSn);
				return new PK4PacketResult();
			}

			// Every socket packet records the sender's address on the descriptor and refreshes its
			// condition. Packets without a connector skip this.
			if (dev != null && c != null) {
				dev.addConnection(c.getAddress().getHostAddress(), c.getPort());
				dev.updateCondition();
			}

			// First contact over a socket sets the descriptor's packet time, host and mode flags,
			// then starts a survey. A production server queues GetConfig, GetCondition and
			// GetBalance directly. Otherwise Watchdog is asked to survey the device.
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
				// A packet carrying the stored temporary key shows the device has switched to it,
				// so temporaryKeyPassed promotes that key to cipher key. Otherwise, a key that is
				// neither the default, the zero key nor the stored cipher key is saved as the new
				// cipher key, and the descriptor is updated and broadcast.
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

			// Packets without a connector mark the descriptor's link status as SMS.
			if (dev != null && c == null)
				dev.setLinkStatus(LinkStatus.SMS);
			// -------------------------------------------------------------------------------------

			long packetLabel = parsedPacket.getRaw().getLabel();
			Log.log(logName, getContext(device)).debug("<<< parsedPacket: " + parsedPacket.toString());
			Log.log(logName, getContext(device)).debug("<<< Received packet label: " + packetLabel + " " + String.format("%X", packetLabel));
			Log.log(logName, getContext(device)).debug("<<< Received packet:");

			// Label checks run only for socket traffic. Packets without a connector go straight to
			// message handling.
			if (null != c) {
				// -------------------------------- Organise label -------------------------------------
				if (device.isOnline() && device.containsLabel(packetLabel)) {
					// The label of an online device was accepted, so the wrong-label count starts
					// again from zero.
					device.resetWrongLabelCounter();
					signalDeviceOnline(device);
				} else {
					// A connecting device that sends back the temporary label it was offered
					// completes the handshake. The label is redeemed and the device comes online.
					if (device.isConnecting() && null != device.getTemporaryLabel() && device.getTemporaryLabel() == packetLabel) {
						device.redeemTemporaryLabel();
						device.resetWrongLabelCounter();
						signalDeviceOnline(device);
					} else {
						// Each rejected label counts up. On the sixth in a row, and on every one
						// after it, the device is taken offline. Any accepted label resets the
						// count.
						int counter = device.incrementWrongLabelCounter();
						if (counter > 5) {
							signalDeviceOffline(device);
						}

						// A packet with version 0 and flags 1 supplies the label that becomes the
						// temporary label. For any other packet, a temporary label is generated
						// once and kept until redeemed, so repeated errors offer the same label.
						if (0 == parsedPacket.getRaw().getVersion() && 1 == parsedPacket.getRaw().getFlags()) {
							device.setTemporaryLabel(packetLabel);
						} else {
							if (device.getTemporaryLabel() == null)
								device.emitTemporaryLabel();
						}
						Log.log(logName, getContext(device)).info(device.getId() + ": new marker send");

						// A rejected packet is answered with an error ticket sent through
						// forceSend, and its subpackets are not processed. The result still
						// carries the entry, so receive starts tracking it.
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
				// Subpackets are handled in order, and each may produce one reply subpacket. All
				// replies go back together in one out packet.
				PK4DeviceMessagePacket messagePacket = (PK4DeviceMessagePacket)parsedPacket;

				// When any reply is a PK5 time sync, bakeOutPacket gets null in place of the
				// parsed packet, so the out packet is not built around the incoming one.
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

				// The last-packet time is refreshed only for message packets, after the replies
				// are built. The watchdog timer and the TCP idle check both read it.
				device.updateLastPacketTs();
				
				if (dev != null)
					dev.updateLastPacketTime(channelType, AtomTime.currentTime());

				// Packets without a connector never get a reply here, even when subpackets
				// produced one.
				if (null != outPacket && c != null) {
					Log.log(logName, getContext(device)).info(">>> Send packet label: " + outPacket.getDescriptor().getLabel() + " " + String.format("%X", outPacket.getDescriptor().getLabel()));
					if (device.send(outPacket.getData())) {
						Log.log(logName, getContext(device)).debug(">>> Sent out packet:");
					} else {
						Log.log(logName, getContext(device)).warn(">>> Error sending out packet:");
					}
				}

				int prot = PK4Protocol.getDeviceVersionByFlags(parsedPacket.getRaw().getFlags());
				// This applies only to versions 10 and 14 that are not armed and whose packet used
				// the key derived from their own id. For these, waitCounter lets a few packets
				// pass, then a random temporary key is stored on the channel, saved and broadcast.
				// checkKeyTimer and performTasks later drive the actual key change.
				if (dev != null && (prot == 10 || prot == 14) && dev.getGuardStatus() != GuardStatus.Guard && Arrays.equals(parsedPacket.getRaw().getKey(), GostKey256.fromId6(device.getIdLong()).fromGostKey())) {
					// With MAX_COMMAND_COUNT at 3, the first packet stores 3 and the next three
					// lower it to 2, 1 and 0. The fifth packet removes the entry and generates the
					// key, and a packet after that starts the cycle again.
					if (!waitCounter.containsKey(dev.getId())) {
						waitCounter.put(dev.getId(), (int)MAX_COMMAND_COUNT);
					} else if (waitCounter.get(dev.getId()) > 0) {
						waitCounter.put(dev.getId(), waitCounter.get(dev.getId())-1);
					} else {
						waitCounter.remove(dev.getId());
						Channel channel = (Channel)dev.getChannel(ChannelType.PK4);
						byte[] tmpKey = (byte[])channel.getParameter("keyTemporary");
						// A pending temporary key is never replaced here, so later cycles only
						// restart the counter.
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

		// Reached after message handling, after a non-message packet and after any caught
		// exception. The device may be null if the failure came before it was resolved.
		return new PK4PacketResult(device, true);
	}

	/**
	 * Creates and registers the map entry for a sender seen for the first time. A socket device
	 * gets its real address, its protocol and a reply sender. A device without a connector gets a
	 * loopback host, port 0 and UDP, and no sender. Version, flags and key come from the packet.
	 */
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

		// The key has the same "id:hw" form that processRawData builds from sender and sender
		// control, so the next packet finds this entry.
		devices.put(device.getId()+":"+device.getHwLong(), device);

		return device;
	}

    /**
     * Обрабатываем PK4 сабпакет
     *
     * @throws java.io.UnsupportedEncodingException
     */
    private IPK4OutSubpacket processMessageSubpacket(PK4Device device, PK4MessageSubpacket p, boolean isSms, Map<String, Object> context) throws UnsupportedEncodingException {
        // The subpacket type picks the handling. Types 2 and 114 become events, 4 and 112 complete
        // pending commands, 129 refreshes the descriptor and may raise standby, 134 is answered
        // with a time sync, and 130 feeds duty-mode data. Any subpacket returned here goes into
        // the reply that processRawData builds.
        String logName = getLogName(device.getProtocol());
        Log.log(logName, getContext(device)).debug(device.getId() + ": " + p);

        // The marker is recorded for every subpacket type, before any type-specific handling and
        // before any reply is built.
        device.addMarker(p.getMarker());

        String textMessage = null;
        switch (p.getType()) {
            case 2:
            case 4:
            case 129:
            case 134:
                // пытаемся сделать строку
                // перевод ноль-байтов в пробелы
                if (null != p.getData()) {
                    // Types 2, 4, 129 and 134 are decoded as Windows-1251 text. Types 112, 114 and
                    // 130 keep textMessage null until the type 114 branch sets it.
                    byte[] data = p.getData();
                    byte[] filtered = new byte[data.length];
                    // Zero bytes inside the text become spaces. Leading and trailing ones are then
                    // removed by trim(). For example, bytes 'A','B',0,0 give "AB", and 'A',0,'B'
                    // gives "A B".
                    for (int i = 0; i < filtered.length; i++) {
                        if (0 == data[i]) {
                            filtered[i] = 0x20; // пробел
                        } else {
                            filtered[i] = data[i];
                        }
                    }

                    textMessage = new String(filtered, "Windows-1251");
                    textMessage = new String(textMessage.getBytes("UTF-8"));
                    textMessage = textMessage.trim();
                }
                break;
        }

        // The descriptor may be null, so the branches below check it before using it as IDevice.
        IDevice d = findDeviceDescriptor(device);

        switch (p.getType()) {
            // текстовое сообщение
            case 2:
                if (d != null) {
                    try {
                        d.updateLastPacketTime(channelType, AtomTime.currentTime());
                    } catch (Exception ex) {
                        Log.log(logName, getContext(device)).warn(ex, ex);
                    }
                    // The host is set even when updateLastPacketTime throws, because that
                    // exception is only logged.
                    d.setHost(Settings.getInstance().getNest());
                }
                if (null != p.getData())
                {
                    try {
                        // The PK4 text parser returns a typed message, or null for text it does
                        // not recognise. A parse error is logged, and the subpacket is still
                        // answered with a PK4 ack below.
                        PK4DeviceMessage m = PK4DeviceMessageParser.parse(p);

                        // A null result means the parser saw a plain string. checkConfig runs for
                        // its side effects, and its result only chooses the log line. Both paths
                        // send the same UNKNOWN_MESSAGE with the raw text.
                        if (null == m) {
                            // простая строка
                            if (checkConfig(device, textMessage, context)) {
                                Log.log(logName, getContext(device)).info(device.getId() + ":  config message: " + textMessage);
                                return processDeviceMessage(device, new PK4DeviceMessage(Event.UNKNOWN_MESSAGE), p, textMessage);
                            }
                            Log.log(logName, getContext(device)).info(device.getId() + ": unknown message: " + textMessage);
                            return processDeviceMessage(device, new PK4DeviceMessage(Event.UNKNOWN_MESSAGE), p, textMessage);
                        }

                        return processDeviceMessage(device, m, p, textMessage);

                    } catch (Exception ex) {
                        Log.log(logName, getContext(device)).warn(ex, ex);
                    }
                }
                // отсылаем ack
                return new PK4AckOutSubpacket(4, p.getMarker());

            case 4:
                // Any type 4 subpacket counts as a sign of life for the entry, whatever its
                // marker.
                device.updateLastPacketTs();

                // A command is completed only when this marker belongs to a command that was sent.
                // Other markers only refresh the last packet timestamp.
                if (device.isCommandSent(p.getMarker())) {
                    device.doneCommand(true, p);
                }
                break;

            case 112:
                if (null != p.getData()) {
                    // The result is built from the data but not kept. The pending command is
                    // always completed as successful.
                    new PK5ResultMessage(p.getData());
                    device.doneCommand(true, p);
                }
                break;

            case 114:
                if ((null != p.getData())) {
                    try {
                        // The PK5 parser supplies the source code that the switch below branches
                        // on, and the source text that becomes the envelope's message.
                        PK4DeviceMessage m = PK5DeviceMessageParser.parse(p);
                        // Marking SMS messages makes processDeviceMessage skip its duplicate check
                        // for them.
                        m.setIsSms(isSms);
                        if (null != m) {
                            textMessage = m.getSourceMessage();
                            if (null == textMessage || textMessage.isEmpty()) {
                                // Example: source code 3585 with no message text gives "Код
                                // сообщения ЕСОП 0E01".
                                textMessage = "Код сообщения ЕСОП " + String.format("%04X", m.getSourceCode());
                            }
                            // Code 3585 does not refresh the last packet time or the host. It
                            // returns null below, so no reply is sent for it.
                            if ((m.getSourceCode() != 3585) && (null != d)) {
                                try {
                                    d.updateLastPacketTime(channelType, AtomTime.currentTime());
                                } catch (Exception ex) {
                                    Log.log(logName, getContext(device)).warn(ex, ex);
                                }
                                d.setHost(Settings.getInstance().getNest());
                            }
                            switch (m.getSourceCode()) {
                                case 3585:
                                    Log.log(logName, getContext(device)).debug(device.getId() + ": duty mode 1");
                                    return null;
                                case 3713:
                                    Log.log(logName, getContext(device)).debug(device.getId() + ": duty mode 2");
                                    // The standby envelope is sent only when the context holds
                                    // "handleStandby" set to true. A missing key sends nothing. A
                                    // non-Boolean value throws, and the catch at the end of this
                                    // branch handles it.
                                    if ((null != d) && (context.containsKey("handleStandby"))
                                            && (((Boolean) context.get("handleStandby")) == true)) {
                                        Envelope env = new Envelope(1L, Event.STANDBY.getCode());
                                        env.setPort(device.getPort());
                                        env.setDeviceID(d.getId());
                                        env.setChannelType(channelType);
                                        env.setLinkStatus(d.getLinkStatus());
                                        EventFactory.getInstance().handle(env);
                                    }
                                    // Clearing m sends no event. Control goes to the plain result
                                    // reply after the switch.
                                    m = null;
                                    break;
                                case 3714:
                                    Log.log(logName, getContext(device)).debug(device.getId() + ": duty mode 3");
                                    m = null;
                                    break;
                                case 3624:
                                    Log.log(logName, getContext(device)).debug(device.getId() + ": time sync 5");
                                    if (null != d) {
                                        // For a PK5 device, createPk5Command turns the queued
                                        // SetTime into a time sync subpacket with this TimeZone as
                                        // its parameter. createCommand has no text form for
                                        // SetTime, so on the text protocol performTasks drops the
                                        // command.
                                        Log.log(logName, getContext(device)).debug(device.getId() + ": add command SetTime");
                                        ((Device) d).setHost(Settings.getInstance().getNest());
                                        ((Device) d).sendCommandNowait(new CommandDescriptor(Command.SetTime, TimeZone.getTimeZone(d.getTimeZone())));
                                    }
                                    break;
                                case 2052:
                                    try {
                                        Device child = (Device) d;
                                        // Journal lines come as "start:N", then entries, then
                                        // "end". For example, "start:25" sets the amount to 25. A
                                        // malformed line, a missing count or a null descriptor is
                                        // dropped without logging. The message is still processed
                                        // as an event afterwards.
                                        if(m.getSourceMessage().startsWith("start")) {
                                            child.setLogsLoaded(false);
                                            child.setLogsAmount(Integer.parseInt(m.getSourceMessage().split(":")[1]));
                                        } else if(m.getSourceMessage().startsWith("end")) {
                                            child.setLogsLoaded(true); 
                                        } else {
                                            child.getLogs().add(parseRawLog(m.getSourceMessage()));
                                        }
                                    } catch(Exception e) {
                                        // некорректная строка журнала пропускается
                                    }
                                    break;
                                case 3632:
                                    try {
                                        Device child = (Device) d;
                                        Log.log("Configurator", "configurator").debug(p +"\n");
                                        if(m.getSourceMessage().startsWith("start")) {
                                            child.setEventsLoaded(false);
                                            child.setEventsAmount(Integer.parseInt(m.getSourceMessage().split(":")[1]));
                                        } else if(m.getSourceMessage().startsWith("end")) {
                                            child.setEventsLoaded(true); 
                                        } else {
                                            // An entry is an id followed by JSON. For example,
                                            // "17{\"a\":1}" stores id 17 with the object {"a":1}.
                                            // Failures are logged, and the message still goes on
                                            // to processDeviceMessage.
                                            String[] splitted = m.getSourceMessage().split("[{]");
                                            long id = Long.parseLong(splitted[0]);
                                            String body = "{"+splitted[1];
                                            child.getEvents().put(id, JsonParser.parseString(body).getAsJsonObject());
                                        }
                                    } catch(Exception e) {
                                        Log.log(logName, getContext(device)).warn(e, e);
                                    }
                                    break;
                            }
                            // Only 3713 and 3714 clear m. Codes 3624, 2052, 3632 and all others
                            // reach processDeviceMessage.
                            if (m != null) {
                                // An unrecognised PK5 message is offered to checkConfig as
                                // configuration text. If checkConfig accepts it, a fresh
                                // UNKNOWN_MESSAGE carries the text. Otherwise, or if checkConfig
                                // throws, the parsed message is processed as it is.
                                if (m.getType() == Event.UNKNOWN_MESSAGE) {
                                    // простая строка
                                    try {
                                        if (checkConfig(device, textMessage, context)) {
                                            Log.log(logName, getContext(device)).info(device.getId() + ":  config message: " + textMessage);
                                            m = new PK4DeviceMessage(Event.UNKNOWN_MESSAGE);
                                            m.setIsSms(isSms);
                                            return processDeviceMessage(device, m, p, textMessage);
                                        }
                                    } catch (SQLException | ReceiverNotFoundException ex) {
                                        Log.log(logName, getContext(device)).warn(ex, ex);
                                    } catch (Exception ex) {
                                        Log.log(logName, getContext(device)).warn(ex, ex);
                                    }
                                }
                                return processDeviceMessage(device, m, p, textMessage);
                            }
                        }
                    } catch (PK4DeviceMessageException ex) {
                        // Parser errors of either kind are logged at info level, and the subpacket
                        // is still answered with a positive PK5 result.
                        Log.log(getLogName(device.getProtocol()), getContext(device)).info(ex, ex);
                    } catch (Exception ex) {
                        Log.log(getLogName(device.getProtocol()), getContext(device)).info(ex, ex);
                    }
                }
                // отсылаем ack
                return new PK5ResultMessage(true, p.getMarker());

            case 129:
                if (null != d) {
                    try {
                        d.updateLastPacketTime(channelType, AtomTime.currentTime());
                    } catch (Exception ex) {
                        Log.log(logName, getContext(device)).warn(ex, ex);
                    }
                    d.setHost(Settings.getInstance().getNest());
                    // This uses the same "handleStandby" rule as code 3713, but here envelope
                    // errors are caught and logged locally.
                    if ((context.containsKey("handleStandby")) && (((Boolean) context.get("handleStandby")) == true)) {
                        try {
                            Envelope env = new Envelope(1l, Event.STANDBY.getCode());
                            env.setPort(device.getPort());
                            env.setDeviceID(d.getId());
                            env.setChannelType(channelType);
                            env.setLinkStatus(d.getLinkStatus());
                            EventFactory.getInstance().handle(env);
                        } catch (TableNotFoundException | ConvertNotFoundException | SQLException ex) {
                            Log.log(logName, getContext(device)).warn(ex, ex);
                        }
                    }
                }
                return new PK4AckOutSubpacket(4, p.getMarker());

            case 134:
                Log.log(logName, getContext(device)).info(device.getId() + ": time sync");
                // Time sync is answered directly. It does not refresh the descriptor's last packet
                // time.
                return new PK4TimeSyncOutSubpacket(p.getMarker());

            case 130:
                // Duty-mode data updates the descriptor but produces no reply subpacket. With a
                // null descriptor, parseTestPacket3 does nothing.
                parseTestPacket3(d, device, p, logName);
                break;
        }

        // Types 4, 112, 130, unlisted types and code 3585 reach here or return null, so no reply
        // subpacket is produced for them.
        return null;
    }
    
    /**
     * Stores the current time as lastCheck, so the first wakeUp after a successful load waits the
     * usual second before running the timers.
     */
    private void initTimers(Map<String, Object> context) {
        context.put("lastCheck", AtomTime.currentTime());
    }

    /**
     * Проверяем таймер убийства устройств
     */
    private void checkWatchdogTimer() {
        // One timestamp is taken for the whole pass, so every device is measured against the same
        // instant.
        Date ts = new Date();

        // The ConcurrentHashMap iterator is weakly consistent. Devices added or removed during the
        // loop do not throw, but they may be missed.
        Iterator<PK4Device> iter = devices.values().iterator();
        while (iter.hasNext()) {
            PK4Device device = iter.next();

            // онлайн?
            if (!device.isOnline()) {
                continue;
            }

            long diff = PK4Utils.secondsBetween(ts, device.getLastPacketTs());
            // A device that is online and more than 120 seconds past its last packet, as measured
            // by PK4Utils.secondsBetween, is taken offline.
            if (diff > WATCHDOG_TIMEOUT) {
                Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": time out");
                signalDeviceOffline(device);
            }
        }
    }

    /**
     * Проверяем таймер коммандооткладывалки
     */
    private void checkCommandTimer() {
        Date ts = new Date();
        // The loop runs over a snapshot, so map changes made while performTasks runs do not affect
        // it.
        Set<PK4Device> snapshot = new HashSet<>();
        snapshot.addAll(devices.values());

        // Each online device with a descriptor gets at most one action per pass: its queue is
        // cleared for learn mode, a timed-out command is completed as failed, or performTasks runs
        // one step.
        for (PK4Device device : snapshot) {
            // онлайн?
            if (!device.isOnline()) {
                continue;
            }

            // Without a descriptor there is no command queue, so the device is skipped.
            IDevice d = findDeviceDescriptor(device);
            if (null == d) {
                continue;
            }

            // надо ли слать команды?
            CommandDescriptor co = d.getCommandQueue().peek();
            // In learn mode, only a SetTime at the head of the queue may proceed. Any other head,
            // or an empty queue, clears the queue and skips the device.
            if (d.isLearnMode() && ((co == null) || (co.getCommand() != Command.SetTime))) {
                if (!d.getCommandQueue().isEmpty()) {
                    d.getCommandQueue().clear();
                }
                Log.log(getLogName(device.getProtocol()), getContext(device)).warn(device.getId() + ": performTasks: Device in learn mode!");
                continue;
            }
            // проверяем коммандатаймаут
            if (device.checkCommandTimedOut(ts, COMMAND_TIMEOUT, MAX_COMMAND_COUNT)) {
                Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": checkCommandTimer: command time out");
                device.doneCommand(false, null);
                continue;
            }
            // надо ли что либо делать
            try {
                // A PK4Exception from sending is logged and not rethrown, so one device's failure
                // does not stop the loop for the others.
                performTasks(device);
            } catch (PK4Exception ex) {
                Log.log(getLogName(device.getProtocol()), getContext(device)).error(ex, ex);
            }
        }
    }

    private boolean isPhisicallyArmed(IDevice d) {
        // The device counts as armed only if it is Guard or Partial and at least one non-special
        // section is also Guard or Partial.
        if ((d.getGuardStatus() == GuardStatus.Guard) || (d.getGuardStatus() == GuardStatus.Partial)) {
            for (ISection s : d.getSections()) {
                if (((s.getGuardStatus() == GuardStatus.Guard) || (s.getGuardStatus() == GuardStatus.Partial))
                        && (!s.isSpecialTypeSection())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Проверяем таймер проверки ключа
     */
    private void checkKeyTimer() {
        // Reports NEW_KEY_FAIL for online devices whose temporary key has been outstanding for
        // more than KEY_TIMEOUT seconds. Devices in learn mode, physically armed devices and
        // devices with no pending temporary key are passed over.
        Date ts = new Date();

        Iterator<PK4Device> iter = devices.values().iterator();
        while (iter.hasNext()) {
            PK4Device device = iter.next();

            if (!device.isOnline()) {
                continue;
            }
            // Version 6 devices are never checked for the temporary key.
            if (device.getVersion() == 6) {
                continue;
            }
            IDevice d = findDeviceDescriptor(device);
            try {
                // A device without a PK4 channel, or without a "keyTemporary" parameter, is
                // skipped.
                if ((null == d) || (d.isLearnMode()) || isPhisicallyArmed(d) || (((Channel) d.getChannel(ChannelType.PK4)).getParameter("keyTemporary") == null)) {
                    continue;
                }
            } catch (ChannelNotFoundException ex) {
                continue;
            }

            // initiateKeyChange and sendApplyTemporaryKeyCommand stamp getTemporaryKeyTs whenever
            // their command is sent.
            long diff = PK4Utils.secondsBetween(device.getTemporaryKeyTs(), ts);
            // The flag is set before signalling, so later passes do not repeat the notification
            // while it stays set.
            if ((diff > KEY_TIMEOUT) && !device.isKeyFailNotified()) {
                Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": KEY time out");
                device.setKeyFailNotified(true);
                // Setting keyFailNotified also enables the key switch in performTasks. With the
                // flag set and a temporary key stored, the next command pass calls
                // initiateKeyChange, which clears the flag again.
                signalNewKeyFail(device);
            }
        }
    }

    private void signalDeviceOnline(PK4Device device) {
        PK4Device.State state = device.setOnline();
        // The ONLINE billing and dropProcessed run only when setOnline does not return ONLINE.
        // Repeated calls on an online device do nothing.
        if (state != PK4Device.State.ONLINE) {
            Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": now ONLINE");
            device.dropProcessed();
            IDevice dev = findDeviceDescriptor(device);
            if (dev != null) {
                try {
                    ((Device) dev).bill(BillingEvent.ONLINE);
                } catch (SQLException ex) {
                    Log.log(getLogName(device.getProtocol()), getContext(device)).warn(ex, ex);
                }
            }
        }
    }

    private void signalDeviceOffline(PK4Device device) {
        PK4Device.State state = device.setOffline();
        // The OFFLINE billing runs only when setOffline returns ONLINE. Configuring is cleared
        // before billing.
        if (state == PK4Device.State.ONLINE) {
            Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": goes OFFLINE");
            device.dropProcessed();
            IDevice dev = findDeviceDescriptor(device);
            if (dev != null) {
                dev.setConfiguring(false);

                try {
                    ((Device) dev).bill(BillingEvent.OFFLINE);
                } catch (SQLException ex) {
                    Log.log(getLogName(device.getProtocol()), getContext(device)).warn(ex, ex);
                }
            }
        }
    }

    /**
     * Receives errors from the BaseSocketSender instances that were created with this driver as
     * their notifier, and writes them to the server log under the driver name.
     */
    public void notify(Exception e) {
        Log.log("server", name).error(e, e);
    }

    /**
     * Make envelope
     *
     * @throws SQLException
     */
    private List<Envelope> makeEnvelope(PK4Device device, PK4DeviceMessage m, Event override) throws SQLException {
        // Each call resolves the descriptor again through findDeviceDescriptor, under its shared
        // lock.
        Device dev = (Device) findDeviceDescriptor(device);
        if (dev != null) {
            try {
                // This is debug output only. A missing channel skips the log line, but the
                // envelope is still built.
                Log.log(getLogName(device.getProtocol()), getContext(device)).debug("MESSAGE TO: in:" + dev.getId()
                        + ", Msg SN6:" + Toolbox.toHex(Toolbox.packId6(device.getHwLong())) + "(" + device.getIdLong() + ":" + device.getHwLong() + ")"
                        + ", Dev SN6:" + Toolbox.toHex(Toolbox.packId6((Long) dev.getChannel(channelType).getParameter("sn6"))) + "(" + dev.getChannel(channelType).getKeyIdent() + ")");
            } catch (ChannelNotFoundException e) {
                // без канала отладочная строка не пишется
            }
        } else {
            Log.log(getLogName(device.getProtocol()), getContext(device)).warn("MESSAGE NO DEV TO: in:"
                    + ", Msg SN6:" + Toolbox.toHex(Toolbox.packId6(device.getHwLong())) + "(" + device.getIdLong() + ":" + device.getHwLong() + ")");
        }
        // dev may be null here and is passed on unchanged.
        return m.makeEnvelope(dev, device, override);
    }

    /**
     * Turns one parsed message into envelopes for EventFactory and returns the reply subpacket.
     * The reply follows the entry's protocol type: a PK5 result for protocol type 32, otherwise a
     * PK4 ack. A duplicate that did not come by SMS gets the same kind of reply but sends no
     * events.
     */
    private IPK4OutSubpacket processDeviceMessage(PK4Device device, PK4DeviceMessage m, PK4MessageSubpacket p, String textMessage) {
                    // дубликат?
            if (!m.isIsSms() && device.isProcessed(m)) {
                Log.log(getLogName(device.getProtocol()), getContext(device)).warn("duplicate message id=" + m.getId());
                if (device.getProtocolType() == PK4Protocol.PROTOCOL_PK5) {
                    return new PK5ResultMessage(true, p.getMarker());
                } else {
                    return new PK4AckOutSubpacket(4, p.getMarker());
                }
            }
            // взятие/снятие под принуждением и снятие тревоги под принуждением
            // дополнительно отдаем как тихую тревогу
            if ((Event.COMPULSION_ALARM_CLEARING == m.getType()) || (Event.COMPULSION_ARMING == m.getType())
                    || (Event.COMPULSION_DISARMING == m.getType())) {
                // Compulsion events also produce SILENT_ALARM envelopes, sent before the regular
                // ones. A failure here is logged and does not stop the regular envelopes.
                try {
                    for (Envelope envelope : makeEnvelope(device, m, Event.SILENT_ALARM)) {
                        envelope.setChannelType(channelType);
                        envelope.setPort(device.getPort());
                        envelope.setProtocol(device.getProtocol());

                        dumpEnvelope(device, envelope);

                        EventFactory.getInstance().handle(envelope);
                    }
                } catch (Exception ex) {
                    Log.log(getLogName(device.getProtocol()), getContext(device)).error(ex, ex);
                }
            }
            try {
                // получить конверт
                List<Envelope> envelope = null;
                if (Event.ALARM == m.getType()) {
                    envelope = guessAlarmType(device, m, p);
                }

                // guessAlarmType may return null, and non-alarm messages never call it. In both
                // cases the plain envelope is built.
                if (null == envelope) {
                    envelope = makeEnvelope(device, m, null);
                }
                // Далее отсылаем конверт(ы)
                for (Envelope e : envelope) {
                    // Every envelope carries the raw text as its source message.
                    // checkCommandResult searches that text to decide whether a queued command was
                    // answered.
                    e.setSourceMessage(textMessage);
                    e.setChannelType(channelType);
                    e.setPort(device.getPort());
                    e.setProtocol(device.getProtocol());

                    dumpEnvelope(device, e);

                    // обновляем версию устройства из текста события
                    if (e.getCode() == 10821) {

                        Device dev = (Device) findDeviceDescriptor(device);

                        try {
                            // The event info minus its first 10 characters replaces the part
                            // before the first comma. The part after it is kept. For example,
                            // version "1.2,abc" with info "0123456789" + "3.4" becomes "3.4,abc".
                            // A version without a comma is left unchanged. A null descriptor ends
                            // up in the catch.
                            if (!e.getInfo().isEmpty()) {
                                if (dev.getVersion().contains(",")) {
                                    String copr = dev.getVersion().split(",")[1];
                                    dev.setVersion(e.getInfo().substring(10) + "," + copr);
                                }
                            }
                        } catch (Exception ex) {
                            Log.log(getLogName(device.getProtocol()), getContext(device)).error(ex, ex);
                        }
                    }


                    EventFactory.getInstance().handle(e);
                }

            } catch (Exception ex) {
                // An exception here stops the remaining envelopes, but the reply below is still
                // returned.
                Log.log(getLogName(device.getProtocol()), getContext(device)).error(ex, ex);
            }
        if (device.getProtocolType() == PK4Protocol.PROTOCOL_PK5) {
            return new PK5ResultMessage(true, p.getMarker());
        } else {
            return new PK4AckOutSubpacket(4, p.getMarker());
        }
    }

	/**
	 * Resolves the stored descriptor for a device that has reported in, creating one in sandbox
	 * mode when the watcher allows it, and caches the result on the device. Exceptions from the
	 * lookup are logged and leave the result null.
	 */
	private IDevice findDeviceDescriptor(PK4Device dev) {
		synchronized (findLocker) {
			IDevice d = null;
			// The channel built below serves as the lookup key. When no stored device matches, it
			// is passed on to initializeDevice and from there to createDevice.
			try {
				// Device versions 6 and 14 are flagged as PK5 in the channel.
				boolean pk5 = dev.getVersion() == 6
						|| dev.getVersion() == 14;
				// The channel is built from the packet's values. When the hardware serial is 0,
				// sn6 falls back to id6, so a device without a separate serial gets id6 == sn6.
				IChannel c = new Channel(getDriverName(dev.getProtocol()))
						.setParameter("id6", dev.getIdLong())
						.setParameter(
								"sn6",
								dev.getHwLong() == 0 ? dev.getIdLong() : dev
										.getHwLong())
						.setParameter("keyCipher", Toolbox.defaultKeyCipher())
						.setParameter("port", dev.getPort())
						.setParameter("protocol", dev.getProtocol())
						.setParameter("PK5", pk5)
						.setParameter(
								"number",
								Toolbox.toHex(Toolbox.packId6((dev.getIdLong()))));
				try {
					// A missing match throws DeviceNotFoundException, which is handled as a null
					// result.
					d = GuardFactory.getInstance().getDevice(c);
				} catch (DeviceNotFoundException ex) {
					d = null;
				}
				
				if (null == d) { // устройство не найдено по id6 и keyCipher
					// The watcher for this protocol and port decides whether sandbox creation is
					// allowed. A missing watcher throws WatcherNotFoundException, which the catch
					// at the end handles with d left null.
					IWatcher w = GuardFactory.getInstance().getWatcherByPort(
							dev.getProtocol(), dev.getPort());
					// With no stored match, a device of version 2 or later that has no distinct
					// hardware serial is never created. This return skips dev.setDescriptor.
					if (dev.getVersion() >= 2
							&& (dev.getIdLong() == dev.getHwLong() || dev
									.getHwLong() == 0)) {
						return null;
					} else if (dev.getVersion() < 2
							&& (dev.getIdLong() == dev.getHwLong() || dev
									.getHwLong() == 0)) {
						// For versions below 2 with no distinct serial, creation is refused only
						// if a device on this watcher's port already carries the same id6.
						// Otherwise it falls through to sandbox creation.
						for (IDevice x : w.getDeviceList()) {
							try {
								Object id6 = x.getChannel(ChannelType.PK4)
										.getParameter("id6");
								if (null != id6
										&& (Long) id6 == dev.getIdLong())
									return null;
								}
								catch(ChannelNotFoundException exc){
								}
						}
					}
					// The watcher must have enableSandbox set. Unboxing a null value here throws,
					// and none of the catch clauses below handle that.
					if ((Boolean) w.getParam("enableSandbox")) {
						d = initializeDevice(dev, c);
					} else {
						Log.log(getLogName(dev.getProtocol()),
								getContext(dev))
								.warn("Automatic device creation with engineer mode is disabled");
					}
				}
				// Parameters are corrected only when the stored channel has no sn6 yet. Then the
				// device is saved, the channel is reloaded and updated, and the device is
				// broadcast.
				if (null != d
						&& correctChannelParametersIfChannelIsNew(dev, d, pk5)) {
					((Device) d).setEPPSDevice(false);
					((Device) d).updateCondition();

					try {
						c = d.getChannel(getDriverName(dev.getProtocol()));
						((Channel) c).update();
					} catch (ChannelNotFoundException ex) {
						Log.log(getLogName(dev.getProtocol()), getContext(dev))
								.error(ex, ex);
					}
					BroadcastFactory.getInstance().broadcast(d);
				}

			} catch (WatcherNotFoundException | ParameterNotFoundException
					| ReceiverNotFoundException ex) {
				Log.log(getLogName(dev.getProtocol()), getContext(dev))
						.error(ex, ex);
			} catch (SQLException e) {
				Log.log(getLogName(dev.getProtocol()), getContext(dev))
						.error(e, e);
			}
			// A null result is cached as well, for example after a logged exception.
			dev.setDescriptor(d);
			return d;
		}
	}

	/**
	 * Проверяет наличие указанного устройства в базе данных по адресному
	 * каналу. В отсутствии необходимого канала данных, проверяет устройство по
	 * Id6 и ключу шифрования. В отсутсвии устройства в БД, создает его.
	 * 
	 * @param pk4Device
	 *            - устройство протокола РПА
	 * @param channel
	 *            - канал устройства
	 * @return - дескриптор устройства
	 * @throws ReceiverNotFoundException
	 * @throws SQLException
	 */
	private IDevice initializeDevice(PK4Device pk4Device, IChannel channel)
			throws ReceiverNotFoundException, SQLException {
		// Lookup order: exact channel match, then id6 plus key (possibly as a replacement), then a
		// new sandbox device.
		IDevice device = null;

		try {
			// The exact channel is tried first. A miss throws DeviceNotFoundException and leads on
			// to the search by id6 and key.
			device = GuardFactory.getInstance().getDevice(channel);
		} catch (DeviceNotFoundException e1) {
		}

		if (null == device) {
			try {
				device = findDeviceWithNewChannelOrCreateDeviceForReplacement(
						pk4Device, channel);

				if (null == device) {
					device = createNewDeviceInEngineerMode(pk4Device, channel);
				}
			} catch (LicenseErrorException ex) {
				// A license refusal is logged and leaves the result null, so the packet is
				// processed without a descriptor.
				Log.log(getLogName(pk4Device.getProtocol()),
						getContext(pk4Device)).error(ex, ex);
			}
		}
		return device;
	}

	/**
	 * Производит поиск устройства протокола РПА по Id6 и ключу. Если прибор
	 * найден и канал принятия соответствует найденному, либо в канале нет
	 * серийного номера - то найденное устройство возвращается. Если серийные
	 * номера не совпадают, то создается устройство для замены.
	 * 
	 * @param dev
	 *            - устройство протокола РПА
	 * @param channel
	 *            - канал устройства
	 * @return возвращает найденное устройство или устройство для замены
	 * @throws SQLException
	 * @throws ReceiverNotFoundException
	 * @throws LicenseErrorException
	 */
	private IDevice findDeviceWithNewChannelOrCreateDeviceForReplacement(
			PK4Device dev, IChannel channel) throws SQLException,
			ReceiverNotFoundException, LicenseErrorException {
		IDevice d = null;
		try {
			// The key is passed both as bytes and as hex text. No match throws
			// DeviceNotFoundException, so null is returned and initializeDevice tries a new
			// sandbox device.
			d = GuardFactory.getInstance().findDeviceById6AndKeyCipher(
					dev.getIdLong(), dev.getKey().fromGostKey(),
					dev.getKey().toHex());

			Log.log(getLogName(dev.getProtocol()), getContext(dev)).debug(
					"Found device by id6 and keyCipher");

			// sn6 в channel и в d не совпадают
			if (isDeviceReplacementNeeded(dev, d, channel)) {
				// заводим новое устройство для замены
				d = GuardFactory.getInstance().createDevice(channel);

				Log.log(getLogName(dev.getProtocol()), getContext(dev)).debug(
						"Created device for replacement");
			}
		} catch (ChannelNotFoundException ex) {
			// If the found device lacks this driver's channel, the error is logged and the found
			// device is still returned, without the replacement check.
			Log.log(getLogName(dev.getProtocol()), getContext(dev)).error(ex,
					ex);
		} catch (DeviceNotFoundException e) {
		}

		return d;
	}

	/**
	 * Создает устройство в программном интерфейсе, основываясь на переданном
	 * канале.
	 * 
	 * @param dev
	 *            - устройство протокола РПА для проверки на|от режима sandbox
	 * @param channel
	 *            - канал устройства
	 * @return - устройство в Sandbox или null
	 * @throws SQLException
	 * @throws LicenseErrorException
	 * @throws ReceiverNotFoundException
	 */
	private IDevice createNewDeviceInEngineerMode(PK4Device dev,
			IChannel channel) throws SQLException, LicenseErrorException,
			ReceiverNotFoundException {
		/*
		 * Если нет сохраненного ключа и ключа по умолчанию - новое устройство в
		 * sandbox только в engineer-mode!
		 */
		if (areId6AndSn6Equal(channel)) {
			return null;
		}

		// Creation needs either the default key or flag bit 0x8. For example, flags 0x0C pass and
		// flags 0x04 with a non-default key do not.
		if (!dev.getKey().equals(GostKey256.DEFAULT)
				&& (dev.getFlags() & 0x8) != 0x8) {
			return null;
		}

		Log.log(getLogName(dev.getProtocol()), getContext(dev)).debug(
				"Created new device");
		// createDevice receives the lookup channel built in findDeviceDescriptor, which holds the
		// packet's id6, sn6, port, protocol, PK5 flag and number, along with the default cipher
		// key.
		return GuardFactory.getInstance().createDevice(channel);
	}

	/**
	 * Определяет необходимость перешивки
	 * 
	 * @param newDev
	 *            - устройство протокола РПА
	 * @param d
	 *            - дескриптор устройства, найденного в базе данных
	 * @param channel
	 *            - канал устройства
	 * @return true, если необходимо использовать перешивку, либо false,если нет
	 * @throws ChannelNotFoundException
	 */
	private boolean isDeviceReplacementNeeded(PK4Device newDev, IDevice d,
			IChannel channel) throws ChannelNotFoundException {
		// getChannel throws ChannelNotFoundException when the stored device lacks this driver's
		// channel. findDeviceWithNewChannelOrCreateDeviceForReplacement catches and logs it.
		IChannel oldChannel = d.getChannel(getDriverName(newDev.getProtocol()));

		// Replacement is needed only when the incoming channel has a distinct serial, the stored
		// channel has an sn6, and the two differ.
		return (!areId6AndSn6Equal(channel) && oldChannel != null
				&& oldChannel.getParameter("sn6") != null && !oldChannel
					.getParameter("sn6").equals(channel.getParameter("sn6")));
	}

	/**
	 * Сравнивает Id6 и Sn6, принятые от устройства
	 * 
	 * @param channel
	 *            - текущий канал устройства
	 * @return true, если Id6 и Sn6 равны, либо false, если нет
	 */
	private boolean areId6AndSn6Equal(IChannel channel) {
		Object id6 = channel.getParameter("id6");
		Object sn6 = channel.getParameter("sn6");
		// Both values must be present. Boxed Long values compare by value, so 5L and 5L are equal.
		if (id6 != null && sn6 != null && id6.equals(sn6)) {
			return true;
		}
		return false;
	}

	/**
	 * Проверяет и корректирует устаревшую информацию об устройстве. Это может
	 * быть серийный номер, порт сокета, протокол
	 * 
	 * @param dev
	 *            - конкретное устройство
	 * @param d
	 *            - дескриптор устройства
	 * @param pk5
	 *            - если <code>true</code>, проверить устройство по новой
	 *            идентификации
	 * @return true, если параметры канала были изменены
	 */
	@SuppressWarnings("deprecation")
	private boolean correctChannelParametersIfChannelIsNew(PK4Device dev,
			IDevice d, boolean pk5) {
		boolean changed = false;
		boolean isnew = false;
		IChannel c = null;
		try {
			// Only a stored channel without sn6 counts as new. A missing channel is logged and
			// nothing is corrected, so the caller neither saves nor broadcasts.
			c = d.getChannel(getDriverName(dev.getProtocol()));
			if (null == c.getParameter("sn6")) {
				isnew = true;
			}
		} catch (ChannelNotFoundException ex) {
			Log.log(getLogName(dev.getProtocol()), getContext(dev))
					.error(ex, ex);
		}
		if (isnew) {
			// The non-short-circuit | makes every correction run even after an earlier one has
			// reported a change.
			changed = correctSn6(dev, c) | correctPort(dev, c)
					| correctProtocol(dev, c) | correctPK5(c, pk5)
					| correctNumber(dev, c);
		}
		return changed;
	}

	private boolean correctSn6(PK4Device dev, IChannel c) {
		Long sn6 = (Long) c.getParameter("sn6");
		if (null == sn6)
			sn6 = -1L;
		// The Long unboxes, so this is a numeric comparison. A missing sn6 becomes -1 and is
		// rewritten unless the hardware serial is -1 too.
		if (sn6 != dev.getHwLong()) {
			c.setParameter("sn6", dev.getHwLong());
			return true;
		}
		return false;
	}

	private boolean correctPort(PK4Device dev, IChannel c) {
		Integer wport = (Integer) c.getParameter("port");
		// A missing port becomes -1, which forces a rewrite for any real port.
		if (null == wport)
			wport = -1;
		if (wport.intValue() != dev.getPort()) {
			c.setParameter("port", dev.getPort());
			return true;
		}
		return false;
	}

	private boolean correctProtocol(PK4Device dev, IChannel c) {
		Protocol protocolChannel = (Protocol) c.getParameter("protocol");
		// A missing protocol counts as Unknown, so any real transport gets written.
		if (null == protocolChannel) {
			protocolChannel = Protocol.Unknown;
		}

		if (protocolChannel != dev.getProtocol()) {
			c.setParameter("protocol", dev.getProtocol());
			return true;
		}
		return false;
	}

	private boolean correctPK5(IChannel c, boolean pk5) {
		Boolean wpk5 = (Boolean) c.getParameter("PK5");
		// A missing PK5 value counts as a change and is written.
		if (null != wpk5 && wpk5.booleanValue() == pk5) {
			return false; // ничего не нужно обновлять
		}
		c.setParameter("PK5", pk5);
		return true;
	}

	/**
	 * Корректирует устаревший Number
	 * 
	 * @param dev
	 *            - устройство протокола РПА
	 * @param c
	 *            - канал устройства
	 * @return true - если Number был скорректирован, либо false - если номер
	 *         нужно оставить прежним
	 */
	private boolean correctNumber(PK4Device dev, IChannel c) {
		String wnumber = (String) c.getParameter("number");
		// Same formula as the "number" parameter in findDeviceDescriptor, so a channel built there
		// never needs this correction.
		String newNumber = Toolbox.toHex(Toolbox.packId6(dev.getIdLong()));

		// A missing number compares as empty text and is always replaced.
		if (null == wnumber)
			wnumber = "";

		if (!wnumber.equals(newNumber)) {
			c.setParameter("number", newNumber);
			return true;
		}

		return false;
	}

	/**
	 * Проверяет наличие ключа в списке
	 * 
	 * @param list
	 *            - лист ключей
	 * @param key
	 *            - проверяемый ключ
	 * @return true, если ключ найден, либо false - если не найден
	 */
	private boolean exists(List<GostKey256> list, GostKey256 key) {
		for (GostKey256 x : list) {
			// Keys are matched by their bytes, not by object identity.
			if (Arrays.equals(x.fromGostKey(), key.fromGostKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the candidate keys for a sender in this order: the id-derived key for versions 6, 10
	 * and 14, then the stored cipher key of every matching device, then the default and zero keys
	 * if not already present.
	 */
	@Override
	public List<GostKey256> getDeviceKey(PK4SenderPacket _sender) {
		final int protocol = PK4Protocol.getDeviceVersionByFlags(_sender
				.getFlags());
		final long id6 = _sender.getSender();
		List<GostKey256> key = new ArrayList<GostKey256>();
		// Versions 6, 10 and 14 get the id6-derived key first. A failure to derive it is only
		// logged.
		if (protocol == 6 || protocol == 10 || protocol == 14) {
			try {
				key.add(GostKey256.fromId6(id6));
			} catch (Exception ex) {
				// this.protocol is the field the constructor leaves as Unknown, so this log line
				// always uses the UDP log name.
				Log.log(getLogName(this.protocol),
						Toolbox.toHex(Toolbox.packId6(id6))).warn(ex, ex);
			}
		}
		Channel c;
		// Adds the stored cipher key of every non-deleted device whose PK4 channel has this id6,
		// duplicates included.
		for (IDevice d : GuardFactory.getInstance().getDeviceList()) {
			if (!d.isDeleted()) {
				try {
					c = (Channel) d.getChannel(ChannelType.PK4);
					// The (Long) cast unboxes, so == compares values rather than references.
					if (null != c.getParameter("id6")
							&& (Long) c.getParameter("id6") == id6) {
						if (null != c.getParameter("keyCipher")) {
							key.add(GostKey256.fromBytes((byte[]) c
									.getParameter("keyCipher")));
						}
					}
				} catch (ChannelNotFoundException e) {
				}
			}
		}

		// The default and zero keys always end the list, each added only if no equal key is
		// already present.
		if (!exists(key, GostKey256.fromBytes(Toolbox.defaultKeyCipher()))) {
			key.add(GostKey256.fromBytes(Toolbox.defaultKeyCipher()));
		}
		if (!exists(key, GostKey256.fromBytes(Toolbox.zeroKeyCipher()))) {
			key.add(GostKey256.fromBytes(Toolbox.zeroKeyCipher()));
		}
		return key;
	}

	/**
	 * Collects the stored temporary keys of non-deleted devices whose PK4 channel has the sender's
	 * id6. A device without a PK4 channel is skipped silently.
	 */
	public List<GostKey256> getDeviceTemporaryKey(PK4SenderPacket _sender) {
		List<GostKey256> key = new ArrayList<GostKey256>();

		final int protocol = PK4Protocol.getDeviceVersionByFlags(_sender
				.getFlags());
		final long id6 = _sender.getSender();
		// Version 6 devices get an empty list of temporary keys.
		if (protocol != 6) {
			Channel c;
			for (IDevice d : GuardFactory.getInstance().getDeviceList()) {
				if (!d.isDeleted()) {
					try {
						c = (Channel) d.getChannel(ChannelType.PK4);
						if (null != c.getParameter("id6")
								&& (Long) c.getParameter("id6") == id6) {
							if (null != c.getParameter("keyTemporary")) {
								key.add(GostKey256.fromBytes((byte[]) c
										.getParameter("keyTemporary")));
							}
						}
					} catch (ChannelNotFoundException e) {
					}
				}
			}
		}
		return key;
	}

	/**
	 * Finds the stored device for a sender id and a key, and returns its map key. Returns null
	 * when no device matches by id6 and by either of its stored keys.
	 */
	public String getDeviceIdent(PK4SenderPacket _sender, GostKey256 key) {
		Channel c;
		for (IDevice d : GuardFactory.getInstance().getDeviceList()) {
			if (!d.isDeleted()) {
				try {
					// The first non-deleted device with a matching id6 and a matching key wins.
					// The cipher key is checked before the temporary key. The result has the form
					// "id6:sn6", e.g. "123:456".
					c = (Channel) d.getChannel(ChannelType.PK4);
					if (null != c.getParameter("id6")
							&& (Long) c.getParameter("id6") == _sender
									.getSender()) {
						if (null != c.getParameter("keyCipher")) {
							if (Arrays.equals((byte[]) c
									.getParameter("keyCipher"), key
									.fromGostKey())) {
								return "" + c.getParameter("id6") + ":"
										+ c.getParameter("sn6");
							}
						}
						if (null != c.getParameter("keyTemporary")) {
							if (Arrays.equals((byte[]) c
									.getParameter("keyTemporary"), key
									.fromGostKey())) {
								return "" + c.getParameter("id6") + ":"
										+ c.getParameter("sn6");
							}
						}
					}
				} catch (ChannelNotFoundException e) {
				}
			}
		}
		return null;
	}

	/**
	 * processRawData calls this when a packet carries the stored temporary key, and it is also
	 * part of the device manager interface. The id is a map key of the form "id:hw".
	 */
	@Override
	public void temporaryKeyPassed(String id) {
		PK4Device task = devices.get(id + "");
		if (null != task) {
			// Entries marked for deletion are dropped from the map instead of being processed.
			if (task.isTodelete()) {
				// unregister sets this mark when it starts a key drop to the default key, so a
				// finished drop ends here with the entry removed.
				devices.remove(id + "");
			} else {
				Log.log(getLogName(task.getProtocol()), getContext(task)).info(
						"" + task.getId() + ": temporary key passed");
				IDevice d = findDeviceDescriptor(task);
				if (null != d) {
					try {
						Channel c = (Channel) d.getChannel(ChannelType.PK4);
						// The temporary key becomes the working key and is then cleared. Both must
						// be set before update() so they are saved together.
						c.setParameter("keyCipher", c
								.getParameter("keyTemporary"));
						c.setParameter("keyTemporary", null);
						((Device) d).setEPPSDevice(false);
						((Device) d).update();

						BroadcastFactory.getInstance().broadcast(d);

						// Success is signalled only after the update has gone through. A save or
						// channel failure signals NEW_KEY_FAIL instead.
						signalNewKeyApplied(task);
					} catch (SQLException | ChannelNotFoundException ex) {
						Log.log(getLogName(task.getProtocol()),
								getContext(task)).error(ex, ex);
						signalNewKeyFail(task);
					}
				}
			}
		}
	}

	private void signalNewKeyFail(PK4Device device) {
		emitCustomMessage(device, Event.NEW_KEY_FAIL);
	}

	private void signalNewKeyApplied(final PK4Device device) {
		emitCustomMessage(device, Event.NEW_KEY_APPLIED);
	}

	private boolean initiateKeyChange(PK4Device device, byte[] seed)
			throws PK4Exception {
		IPK4Command command = null;
		// Protocol type 32 uses the PK5 set-key command, wrapped in a subpacket carrying the
		// device's next marker. Everything else uses the PK4 temporary-key command.
		if (device.getProtocolType() == PK4Protocol.PROTOCOL_PK5) {
			IPK4OutSubpacket cmd = new PK5CommandSetKeyOutSubpacket(
					device.emitSubpacketMarker(), seed);
			command = new PK5CommandSetKey(cmd, this);
		} else
			command = new PK4SetTemporaryKeyCommand(seed, this);

		// Only a command that was sent resets the fail-notified flag and stamps the time the
		// temporary key was issued.
		if (device.sendCommand(command)) {
			device.setKeyFailNotified(false);
			device.setTemporaryKeyTs(new Date());
			Log.log(getLogName(device.getProtocol()), getContext(device)).info(
					"" + device.getId() + ": key change initiated");
			return true;
		}
		return false;
	}

	@Override
	public void onDelivered(PK4Device device, boolean delivered,
			IPK4Command command, PK4MessageSubpacket result) {
		// Changing a key takes two steps. A delivered set-key command triggers the apply command,
		// and an undelivered one signals NEW_KEY_FAIL.
		if (command instanceof PK4SetTemporaryKeyCommand
				|| command instanceof PK5CommandSetKey) {
			if (delivered) {
				Log.log(getLogName(device.getProtocol()), getContext(device))
						.debug("" + device.getId() + ": new key stored");
				// The second step checks the protocol type again. A PK5 device gets a
				// set-device-id subpacket, and any other device gets an apply-temporary-key
				// command.
				sendApplyTemporaryKeyCommand(device);
			} else {
				signalNewKeyFail(device);
			}
		} else if (command instanceof PK4ApplyTemporaryKeyCommand
				|| command instanceof PK5CommandApplyKey) {
			Log.log(getLogName(device.getProtocol()), getContext(device))
					.debug("" + device.getId() + ": new key APPLIED");
		} else if (delivered)
			Log.log(getLogName(device.getProtocol()), getContext(device))
					.debug("command delivered");
		else
			Log.log(getLogName(device.getProtocol()), getContext(device)).warn(
					"command NOT delivered");

		// Every callback for a queued command, whether delivered or not, removes one queued command
		// from the device's descriptor.
		IDevice d = findDeviceDescriptor(device);
		if (null != d && !(command instanceof PK4SetTemporaryKeyCommand
				|| command instanceof PK5CommandSetKey
				|| command instanceof PK4ApplyTemporaryKeyCommand
				|| command instanceof PK5CommandApplyKey)) {
			CommandDescriptor cmd = d.pollCommand();
			Log.log(getLogName(device.getProtocol()), getContext(device))
					.debug("" + device.getId() + ": command polled " + cmd);
		}
	}

	/**
	 * Sends a driver-generated event of the given type for the entry through EventFactory, stamped
	 * with the current time. Returns false on any error.
	 */
	private boolean emitCustomMessage(PK4Device device, Event type) {
		try {
			Envelope env = new Envelope();
			env.setPort(device.getPort());

			// If no descriptor is found, the null dereference that follows is caught below,
			// logged, and reported as false.
			IDevice dev = findDeviceDescriptor(device);
			env.setDeviceID(dev.getId());
			env.setTime(AtomTime.currentTime());
			// PK4DeviceMessage maps the event type to the envelope's code.
			PK4DeviceMessage.setEventCodeByMessage(env, type);
			env.setChannelType(channelType);
			env.setPort(device.getPort());
			env.setProtocol(device.getProtocol());
			env.setLinkStatus(dev.getLinkStatus());

			dumpEnvelope(device, env);
			EventFactory.getInstance().handle(env);
		} catch (Exception ex) {
			Log.log(getLogName(device.getProtocol()), getContext(device)).error(
					ex, ex);
			return false;
		}
		return true;
	}

    /**
     * Runs one scheduling step for a device. A pending temporary-key switch takes priority over
     * the command queue. A step sends at most one command, or discards commands that cannot be
     * sent.
     */
    private void performTasks(PK4Device device) throws PK4Exception {
        IDevice d = findDeviceDescriptor(device);
        // The head of the queue is only peeked. A command leaves the queue when this method drops
        // it or, once it has been sent, when onDelivered reports on it.
        CommandDescriptor co = d != null ? d.peekCommand() : null;

        /**
         * SWITCH TO THE TEMPORARY KEY AFTER A KEY FAILURE
         */
        try {
            // Devices of version 6 skip the temporary-key switch.
            if (device.getVersion() != 6) {
                // checkCommandTimer calls this only after its own lookup found a descriptor, so d
                // is expected to be set here.
                Channel channel = (Channel) d.getChannel(ChannelType.PK4);

                if (null != channel.getParameter("keyTemporary") && device.isKeyFailNotified()) {
                    // Once a key change has started, no user command is sent in this step. The
                    // queued command stays where it is for a later step.
                    if (initiateKeyChange(device, (byte[]) channel.getParameter("keyTemporary"))) {
                        Log.log(getLogName(device.getProtocol()), getContext(device)).warn(device.getId() + ": performTasks: initiateKeyChange");
                        return;
                    }
                }
            }

        } catch (ChannelNotFoundException ex) {
            // Without a PK4 channel the whole step is abandoned and the queue is left untouched.
            Log.log(getLogName(device.getProtocol()), getContext(device)).warn(device.getId() + ": performTasks: channel not found PK4", ex);

            return;
        }

        // A Cancel command at the head of the queue is never sent. It falls through to the branch
        // below and is polled away.
        if (co != null && co.getCommand() != Command.Cancel) {
            // protocol type 32 is PK5
            if (device.getProtocolType() != PK4Protocol.PROTOCOL_PK5) {
                boolean skip;
                do {
                    skip = false;
                    // A null result, meaning the command has no text form, fails the instanceof
                    // check below. That command is dropped and the next one is tried in the same
                    // step, so several unsupported commands in a row are all discarded at once.
                    String cm = createCommand(co);

                    if (cm instanceof String) {

                        if (!cm.isEmpty()) {
                            IPK4Command c = new PK4TextCommand(cm, this);

                            // The command is only peeked, never polled, on this path, so it stays
                            // at the head of the queue.
                            if (device.sendCommand(c)) {
                                Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": performTasks: executed command: " + cm);
                            }

                        } else {
                            // An empty text, such as a Raw command with no parameter, is removed
                            // without sending anything.
                            d.pollCommand();

                            Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": performTasks: zero length command polled");
                        }

                    } else {
                        Log.log(getLogName(device.getProtocol()), getContext(device)).warn(device.getId() + ": performTasks: command not accepted: " + co);

                        // Dropping an unsupported command and peeking at the next lets the loop
                        // try again in the same step. A command that was sent, or an empty one,
                        // ends the loop.
                        d.pollCommand();
                        co = d.peekCommand();

                        skip = true;
                    }
                } while (co != null && skip);

            } else {
                // On the PK5 path there is no retry loop. Each command gets a fresh subpacket
                // marker from the device.
                IPK4OutSubpacket cm = createPk5Command(device.emitSubpacketMarker(), co);
                IPK4Command c = new PK5Command(cm, this);

                // A refused send leaves the command at the head, so it is tried again on the next
                // pass.
                if (device.sendCommand(c)) {
                    Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": performTasks: executed command: " + co);
                }
            }

        } else if (!d.getCommandQueue().isEmpty()) {
            // A Cancel at the head is removed here without ever being sent.
            d.pollCommand();

            // A null head is also removed, so a queue holding only nulls drains one entry per
            // step.
            Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + (co == null ? ": performTasks: null command polled" : ": performTasks: " + co.getCommand() + " ignored"));
        }
    }

    /**
     * SENDING APPLY TEMPORARY KEY COMMAND
     *
     * @param device PK4Device
     */
    private void sendApplyTemporaryKeyCommand(PK4Device device) {
        Object o;

        try {
            if (device.getProtocolType() == PK4Protocol.PROTOCOL_PK5) {
                // The PK5 apply step sends a set-device-id subpacket that carries the device id
                // and a fresh marker.
                IPK4OutSubpacket cm = new PK5CommandSetDeviceIdOutSubpacket(device.emitSubpacketMarker(), device.getIdLong());
                o = new PK5CommandApplyKey(cm, this);

            } else {
                o = new PK4ApplyTemporaryKeyCommand(this);
            }

            if (device.sendCommand((IPK4Command) o)) {
                Log.log(getLogName(device.getProtocol()), getContext(device)).info(device.getId() + ": applying temporary key...");

                // The timestamp is recorded only when the device accepted the command. Exceptions
                // are logged and never rethrown.
                device.setTemporaryKeyTs(new Date());
            }

        } catch (Exception e) {
            Log.log(getLogName(device.getProtocol()), getContext(device)).error(e, e);

            e.printStackTrace(System.err);
        }
    }
    /**
     * SKIP A PACKET THAT REPEATS THE LAST ONE FROM A NON-PK5 DEVICE
     *
     * @param id String device id
     * @param data byte[] packet
     *
     * @return boolean
     */
    public boolean skipProcessing(String id, byte[] data) {
        // Concatenation turns a null id into the key "null", so the lookup never receives a null
        // key.
        PK4Device device = devices.get(id + "");

        // Only consecutive identical packets are skipped. The first packet from a device is stored
        // and processed. PK5 devices and unknown ids are never skipped.
        if (null != device && device.getProtocolType() != PK4Protocol.PROTOCOL_PK5) {
            if (null == device.getLastPacket()) {
                // The first packet only seeds the stored copy and is then processed as usual.
                device.setLastPacket(data);

            } else {
                if (Arrays.equals(data, device.getLastPacket())) {
                    return true;

                } else {
                    device.setLastPacket(data);

                    return false;
                }
            }
        }
        return false;
    }

    private List<Envelope> guessAlarmType(PK4Device device, PK4DeviceMessage m, PK4MessageSubpacket p) {
        // The alarm is re-typed only when its zone belongs to a known sensor. A null result here
        // keeps the plain envelope in processDeviceMessage.
        IDevice d = findDeviceDescriptor(device);

        if (null == d) {
            return null;
        }

        try {
            // The zone number is narrowed to int and used as a sensor index. A missing sensor or
            // an out-of-range index ends in the catch below and returns null.
            final ISensor t = d.getSensorByIndex((int) m.getZone().getNum());

            // Only a KTS sensor turns the message into an ALARM_BY_BUTTON envelope. Any other type
            // returns null.
            if (t.getType() != SensorType.TYPE_KTS) {
                return null;
            }

            List<Envelope> envelope = makeEnvelope(device, m, Event.ALARM_BY_BUTTON);

            return envelope;

        } catch (Exception e) {
            Log.log(getLogName(device.getProtocol()), getContext(device)).error(device.getId() + ": " + e.toString(), e);
        }
        return null;
    }

    /**
     * DUMP ENVELOPE TO THE DEBUG LOG
     *
     * @param device PK4Device
     * @param envelope Envelope
     */
    private void dumpEnvelope(PK4Device device, Envelope envelope) {
        Log.log(getLogName(device.getProtocol()), getContext(device)).debug("Message from " + envelope.getDeviceID() + ", tail=" + envelope.getSensor() + ", section=" + envelope.getSection() + ", ext=" + envelope.getExt() + ", id=" + envelope.getId() + ", type=" + envelope.type() + ", code=" + envelope.getCode() + ", time=" + envelope.getTime());
    }

    /**
     * FORMAT COMMAND FROM USER TO PK4 DEVICE TEXT
     *
     * @param cmd CommandDescriptor
     *
     * @return String or Null
     */
    public static String createCommand(CommandDescriptor cmd) {
        // A null parameter and the literal text "null" both become an empty parameter. Otherwise
        // the value is trimmed.
        String param = cmd.getParameter() != null && !"null".equals(cmd.getParameter()) ? (cmd.getParameter() + "").trim() : "";

        switch (cmd.getCommand()) {
            case Check:
                // OK is followed by the parameter, so an empty parameter leaves a trailing space
                // and gives "OK ".
                return "OK " + param;

            case Arm:
                // The parameter is "zone[,safe]". "2,safe" gives "ac r2", "3" gives "ar r3", and
                // an empty parameter gives "ar r1".
                return (param.split(",").length > 1 && "safe".equals(param.split(",")[1]) ? "ac r" : "ar r") + (param.isEmpty() ? "1" : param.split(",")[0]);

            case Disarm:
                // Only the part before the first comma is used: "2,x" gives "da r2", and an empty
                // parameter gives "da r1".
                return "da r" + (param.isEmpty() ? "1" : param.split(",")[0]);

            case GetConfig:
                IDevice dev = (IDevice) cmd.getTarget();

                if (dev != null && ((Device) dev).isSemicolonSupported()) {
                    // With semicolon support, a "1" is prefixed to the parameter. An empty
                    // parameter gives "cf-10" and "5" gives "cf-15". Without it, the results are
                    // "cf" and "cf-5".
                    param = param.isEmpty() ? "10" : "1" + param;
                }
                return "cf" + (param.isEmpty() ? "" : "-" + param);

            case GetCondition:
                // Unlike cf, no dash is inserted: "2" gives "sf2".
                return "sf" + (param.isEmpty() ? "" : "" + param);

            case GetBalance:
                return "sb";

            case GetNoiseLevel:
                return "sf1";

            case GetSignalLevel:
                return "sf2";

            case GetSignalQuality:
                return "sf3";

            case GetLinkQuality:
                return "sf4";

            case GetGSMLevel:
                return "sf5";

            case GetPower:
                return "sf";

            case Raw:
                return param;

            case FirmwareDownload:
                return "hc1";

            case FirmwareBurn:
                return "hc2";

            case FirmwareURL:
                // The parameter follows a dash, so "abc" gives "hs-abc". Lights and ConfPassword
                // below build their text the same way.
                return "hs-" + param;

            case Lights:
                return "mm-" + param;

            case ConfPassword:
                return "ps-" + param;

            case Reboot:
                return "re";

            case BlockSensor:
                // Needs at least three comma-separated parts, otherwise the split index throws.
                // For example, "2,1,0" gives "zm2-1.0".
                return "zm" + param.split(",")[0] + "-" + param.split(",")[1] + "." + param.split(",")[2];

            case GetLog:
                return "pl";

            case DeleteLogs:
                return "dl";

            case LoadStop:
                return "ls";

            case GetDoings:
                return "mh";

            default:
                // Null marks a command that has no text form. performTasks drops such commands.
                return null;
        }
    }
    /**
     * FORMAT DATE IN RAW PK4 LOG
     *
     * @param log String
     *
     * @return String
     */
    private String parseRawLog(String log) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            // The first "::" field is seconds since the epoch in hex, with quotes removed. For
            // example, "3C" is 60 seconds, which formats as "00:01:00 01.01.1970" in GMT.
            Date d = new Date(Long.parseLong(log.split("::")[0].replace("\"", ""), 16) * 1000L);

            String date = dateFormat.format(d);

            // The formatted date is joined with the second field and the unquoted third field, so
            // 3C::x::"y" gives "00:01:00 01.01.1970 x y".
            return date + " " + log.split("::")[1] + " " + log.split("::")[2].replace("\"", "");

        } catch (Exception e) {
            // Any malformed entry, such as fewer than three fields or a non-hex time, is returned
            // unchanged.
            return log;
        }
    }

    /**
     * FORMAT COMMAND FROM USER TO PK5 CLASS SUBPACKET
     *
     * @param marker int
     * @param cmd CommandDescriptor
     *
     * @return PK5CommandOutSubpacket or Null
     */
    private PK5CommandOutSubpacket createPk5Command(int marker, CommandDescriptor cmd) {
        // The parameter is normalised as in createCommand: null and the text "null" become empty,
        // and anything else is trimmed.
        String param = cmd.getParameter() != null && !"null".equals(cmd.getParameter()) ? (cmd.getParameter() + "").trim() : "";

        switch (cmd.getCommand()) {
            case Arm:
                // The zone number must parse as an int. A NumberFormatException propagates out of
                // performTasks.
                return new PK5CommandArmOutSubpacket(marker, Integer.parseInt(param.isEmpty() ? "1" : param.split(",")[0]), param.split(",").length > 1 && "safe".equals(param.split(",")[1]));

            case Disarm:
                return new PK5CommandDisarmOutSubpacket(marker, Integer.parseInt(param.isEmpty() ? "1" : param.split(",")[0]));

            case GetConfig:
                // Here the whole parameter must be an integer, defaulting to 0, whereas the text
                // path accepts any suffix.
                return new PK5CommandGetConfigOutSubpacket(marker, Integer.parseInt(param.isEmpty() ? "0" : param));

            case GetCondition:
                return new PK5CommandGetConditionOutSubpacket(marker);

            case GetBalance:
                return new PK5CommandGetBalanceOutSubpacket(marker);

            case GetNoiseLevel:
                // Unlike the text path, signal queries go out as raw text with the parameter
                // appended, so GetNoiseLevel with "2" gives "sf12".
                return new PK5CommandRawOutSubpacket(marker, "sf1" + param);

            case GetSignalLevel:
                return new PK5CommandRawOutSubpacket(marker, "sf2" + param);

            case GetSignalQuality:
                return new PK5CommandRawOutSubpacket(marker, "sf3" + param);

            case GetLinkQuality:
                return new PK5CommandRawOutSubpacket(marker, "sf4" + param);

            case GetGSMLevel:
                return new PK5CommandRawOutSubpacket(marker, "sf5" + param);

            case GetPower:
                // GetPower is sent as a condition request, using the same subpacket as
                // GetCondition.
                return new PK5CommandGetConditionOutSubpacket(marker);

            case Raw:
                return new PK5CommandRawOutSubpacket(marker, param);

            case FirmwareDownload:
                // A numeric parameter is required for both firmware stages.
                return new PK5CommandFirmwareOutSubpacket(marker, 0, Integer.parseInt(param));

            case FirmwareBurn:
                return new PK5CommandFirmwareOutSubpacket(marker, 1, Integer.parseInt(param));

            case FirmwareURL:
                return new PK5CommandRawOutSubpacket(marker, "hs-" + param);

            case Lights:
                // On the PK5 path, raw configuration commands get " ec" appended, which the text
                // path does not add.
                return new PK5CommandRawOutSubpacket(marker, "mm-" + param + " ec");

            case ConfPassword:
                return new PK5CommandRawOutSubpacket(marker, "ps-" + param + " ec");

            case Reboot:
                return new PK5CommandRebootOutSubpacket(marker);

            case BlockSensor:
                // Takes the same three-part parameter as the text path, with " ec" added: "2,1,0"
                // gives "zm2-1.0 ec".
                return new PK5CommandRawOutSubpacket(marker, "zm" + param.split(",")[0] + "-" + param.split(",")[1] + "." + param.split(",")[2] + " ec");

            case GetLog:
                // Only a truly null parameter selects the form without a timestamp. Any other
                // value must parse as epoch milliseconds.
                if (cmd.getParameter() == null) {
                    return new PK5CommandGetLogOutSubpacket(marker);

                } else {
                    return new PK5CommandGetLogOutSubpacket(marker, new Timestamp(Long.parseLong(param)));
                }

            case DeleteLogs:
                return new PK5CommandRawOutSubpacket(marker, "dl");

            case LoadStop:
                return new PK5CommandRawOutSubpacket(marker, "ls");

            case GetDoings:
                // A null parameter passes 0 explicitly. Any non-null parameter, whatever its
                // value, uses the one-argument form.
                if (cmd.getParameter() == null) {
                    return new PK5CommandGetEventsOutSubpacket(marker, 0);

                } else {
                    return new PK5CommandGetEventsOutSubpacket(marker);
                }

            case FactoryReset:
                // FactoryReset exists only on this path. createCommand has no text form for it.
                return new PK5CommandFactoryResetOutSubpacket(marker);

            case SetTime:
                // The parameter must be a TimeZone object, not text, or the cast throws.
                return new PK5CommandTimeSyncOutSubpacket(marker, (TimeZone) cmd.getParameter());

            default:
                return null;
        }
    }

    /**
     * CHECK COMMAND RESULT AFTER GETTING RESPONSE
     *
     * @param cm CommandDescriptor
     * @param e IEnvelope
     * @return boolean
     */
    public boolean checkCommandResult(CommandDescriptor cm, IEnvelope e) {
        // Decides whether an incoming envelope answers the queued command by searching its text
        // for markers tied to that command. Markers with surrounding spaces match only as separate
        // words, so " Balans " needs a space on each side.
        final String T_BALANCE_SRC_RUS = " Баланс ";
        final String T_BALANCE_SRC_ENG = " Balans ";

        final String T_SAFE = "ZN1-";
        final String T_EC = "EC-";
        final String T_TD = "TD-";

        final String T_TAMPER_RUS = " тампер-";
        final String T_TAMPER_ENG = " tamper-";
        final String T_SIGNAL_RUS = " сигнал-";
        final String T_SIGNAL_ENG = " signal-";
        final String T_KANAL_RUS = " канал-";
        final String T_KANAL_ENG = " kanal-";
        final String T_IP = " ip:";

        final String T_POWER_NOISE_LEVEL = " Уровень шума ";
        final String T_POWER_SIGNAL_LEVEL = " Уровень сигнала = ";
        final String T_POWER_SIGNAL_LEVEL_RECEIVED = " Уровень принимаемого сигнала = ";
        final String T_POWER_SIGNAL_QUALITY = " Качество принимаемого сигнала ";
        final String T_POWER_LINK_QUALITY = " Качество связи ";
        final String T_POWER_GSM_LEVEL = " GSM";

        final String T_ID = "MM-";

        // When there is no source text, the formatted message is prefixed with a space. This lets
        // markers that begin with a space, such as " ip:", match at its very start.
        String src = e.getSourceMessage().isEmpty() ? " " + e.getFormattedMessage() : e.getSourceMessage();

        switch (cm.getCommand()) {
            case GetConfig:
                // GetConfig with parameter "1" counts as answered only by an EC- line. Other
                // GetConfig replies also accept ZN1- or TD-.
                if ("1".equals(cm.getParameter())) {
                    return src.toUpperCase().contains(T_EC);

                } else {
                    // The text is upper-cased first, so a reply containing "zn1-" in any letter
                    // case satisfies a plain GetConfig.
                    return src.toUpperCase().contains(T_SAFE) || src.toUpperCase().contains(T_EC) || src.toUpperCase().contains(T_TD);
                }

            case GetCondition:
            case GetPower:
                // Condition markers are compared in lower case. The balance and radio-level
                // markers below are compared exactly as written, case included.
                src = src.toLowerCase();
                return src.contains(T_TAMPER_RUS) || src.contains(T_TAMPER_ENG) || src.contains(T_SIGNAL_RUS) || src.contains(T_SIGNAL_ENG) || src.contains(T_KANAL_RUS) || src.contains(T_KANAL_ENG) || src.contains(T_IP);

            case GetBalance:
                // The balance markers are case-sensitive and need a space on both sides, so
                // "Balans:" with nothing before it does not match.
                return src.contains(T_BALANCE_SRC_RUS) || src.contains(T_BALANCE_SRC_ENG);

            case GetNoiseLevel:
                return src.contains(T_POWER_NOISE_LEVEL);

            case GetSignalLevel:
                return src.contains(T_POWER_SIGNAL_LEVEL) || src.contains(T_POWER_SIGNAL_LEVEL_RECEIVED);

            case GetSignalQuality:
                return src.contains(T_POWER_SIGNAL_QUALITY);

            case GetLinkQuality:
                return src.contains(T_POWER_LINK_QUALITY);

            case GetGSMLevel:
                // A GSM level query also accepts the signal-level markers.
                return src.contains(T_POWER_GSM_LEVEL) || src.contains(T_POWER_SIGNAL_LEVEL) || src.contains(T_POWER_SIGNAL_LEVEL_RECEIVED);

            case Raw:
                // Any reply completes a Raw command. Commands not listed here never count as
                // answered.
                return true;

            case FirmwareDownload:
            case FirmwareBurn:
                // Any of hm1 through hm9 in any letter case counts as a firmware reply.
                return src.toLowerCase().contains("hm1") || src.toLowerCase().contains("hm2") || src.toLowerCase().contains("hm3") || src.toLowerCase().contains("hm4") || src.toLowerCase().contains("hm5") || src.toLowerCase().contains("hm6") || src.toLowerCase().contains("hm7") || src.toLowerCase().contains("hm8") || src.toLowerCase().contains("hm9");

            case Lights:
                // Lights counts as answered by any MM- token, matched in upper case.
                return src.toUpperCase().contains(T_ID);

            default:
                return false;
        }
    }

    /**
     * Parses a text reply as configuration and applies it to the descriptor. The whole text goes
     * to the config parser first. It is then split into tokens, and each upper-cased token is
     * tested against many patterns that create, update or remove sections, sensors, extenders and
     * phones and set device flags. If anything changed, one save, an object recalculation and a
     * broadcast follow at the end. The result reports whether a configuration token was seen, not
     * whether anything changed.
     */
    private boolean checkConfig(PK4Device dev , String textMessage, Map<String,Object> context) throws SQLException, ReceiverNotFoundException, CommandDoesNotAcceptedException{
        IDevice device = findDeviceDescriptor(dev );
        String logName=getLogName(dev.getProtocol());
        boolean changed = false,finalize = false,config = false;

        // Both options default to true when absent, and any stored value other than "true", in any
        // letter case, turns them off. The result is written back, so later calls read a Boolean.
        boolean removeSections =!context.containsKey("removeUnusedSections") || Boolean.parseBoolean(context.get("removeUnusedSections") + "");
        boolean removeSensors = !context.containsKey("removeUnusedSensors") || Boolean.parseBoolean(context.get("removeUnusedSensors") + "");

        context.put("removeUnusedSections",removeSections);
        context.put("removeUnusedSensors",removeSensors);

        // Without a descriptor nothing is parsed and the text counts as not configuration, though
        // the two options were already written.
        if(device==null) return false;

        // The descriptor is locked for the whole parse, so two replies for one device are applied
        // one after the other.
        synchronized(device)
        {    

            
            //Проверка конфигурации, или команды (по сути семантический разбор текстового сообщения)
            IWatcher watcher=null;
            try{
                // A missing watcher is logged and left null. The U- token checks it for null
                // before reading a parameter.
                watcher=GuardFactory.getInstance().getWatcher(device.getWatcherId());
            }
            catch(WatcherNotFoundException ex){
                Log.log(logName, getContext(dev )).warn(ex,ex);
            }

            //Найдем контракт, с которым связан прибор, и владельца контракта.
            //При таком контракте у новых зон будет хозяин
            IContract contract=null;
            IGuardObject ownerObject=null;

            // The first object whose contract is self-guarded becomes the owner of sections
            // created below. Objects or contracts that cannot be found are skipped.
            for(long objectId:device.getObjects())                    
            {
                try 
                {
                    IGuardObject guardObject=GuardFactory.getInstance().getObject(objectId);
                    contract=GuardFactory.getInstance().getContract(guardObject.getId());
                    if(contract.isSelfGuard()){
                        ownerObject=guardObject;
                        break;
                    }
                } 
                catch (ObjectNotFoundException | ContractNotFoundException ex) 
                {
                }                                               
            }

            // If no self-guarded owner was found and the device has exactly one object, that
            // object owns new sections.
            if(ownerObject==null&&device.getObjects().size()==1)
            {
                try {
                    ownerObject=GuardFactory.getInstance().getObject(device.getObjects().iterator().next());
                } catch (ObjectNotFoundException ex) {                  
                } 
            }


            //Сначала распарсим весь конфиг
            HashMap<String,ValueDescription> map=null;

            try {

                // The config parser sees the full text. A non-empty result is stored on the
                // device, passed to updateConfigForConfigurator and saved at once, separately from
                // the final save below.
                map = Parser.parseConfig(textMessage);
                if(map.size()>0)
                {
                    device.updateConfig(map);
                    ((Device) device).updateConfigForConfigurator(map);
                    ((Device) device).setEPPSDevice(false);
                    ((Device) device).update();
                }
            } catch (Exception ex) {
                Log.log(logName, getContext(dev )).warn(ex,ex);
            }


            //Переходим к расшифровке старого формата команд
            Pattern tokenPattern = Pattern.compile("WS-.+?(?=[\r\n])|WK-.+?(?=[\r\n])|[^\\\" ]*[\\\"].+?[\\\"]|[^ \n\r]+");
            // A token is a WS- or WK- run up to the next line break, a word containing a
            // double-quoted part, or any run without spaces or line breaks. For example, ZN1-1,2
            // LB3-"Door A" yields ZN1-1,2 and LB3-"Door A".
            Matcher tokenMatcher = tokenPattern.matcher(textMessage);           
            while (tokenMatcher.find()) 
            {
                String topToken = tokenMatcher.group(0);
                List<String> tokenz = new ArrayList<>();
                //Раскрытие диапазона вида ИМЯn:m-значение в отдельные токены
                Pattern p = Pattern.compile("^([a-zA-Zа-яА-ЯёЁ!]+)(\\d+):(\\d+)-(.*)$");
                // A range token expands into one token per index, so LB2:4-X becomes LB2-X, LB3-X
                // and LB4-X. A reversed range gives no tokens.
                Matcher m = p.matcher(topToken.trim());
                if (m.find()) {
                    tokenz = expandRange(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4));
                } 
                else 
                {
                    tokenz.add(topToken);
                }

                for (String token : tokenz)
                {
                    // Every pattern below is tested on the upper-cased token, so stored texts such
                    // as sensor names and phone numbers keep their upper-case letters.
                    token = token.toUpperCase();

                    ((Device) device).incrementKeysCurrentAmountByOne();
                    {                        
                        // CF-11 turns semicolon mode on, and queues GetConfig again only when the
                        // mode was off. Any other CF- number turns it off. createCommand reads
                        // this mode when it builds the GetConfig text.
                        p = Pattern.compile("^CF-(\\d+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            if ("11".equals(m.group(1))) {
                                boolean switched = !((Device) device).isSemicolonSupported();
                                ((Device) device).setSemicolonSupported(true);
                                if (switched) {
                                    ((Device) device).sendCommandNowait(new CommandDescriptor(Command.GetConfig));
                                }
                            } else {
                                ((Device) device).setSemicolonSupported(false);
                            }
                        }
                    }

                    // TD- stores the device type id and counts as configuration.
                    p = Pattern.compile("^TD-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        
                        String type = m.group(1);
                        config = true;
                        changed = changed || !type.equals(device.getTypeID());
                        device.setTypeID(type);
                    }
                    
                    
                    //KS1/KS3: запуск конфигурирования прибора
                    Pattern ks1Pattern = Pattern.compile("^KS1-(.+)$");
                    // KS1- or KS3- starts a configuring round unless one is running.
                    // startDeviceConfiguring clears every actualized flag, so the final EC- can
                    // remove whatever this round did not report.
                    Matcher ks1Matcher = ks1Pattern.matcher(token.trim());
                    Pattern ks3Pattern = Pattern.compile("^KS3-(.+)$");
                    Matcher ks3Matcher = ks3Pattern.matcher(token.trim());
                    if ((ks1Matcher.find()||ks3Matcher.find()) && !device.isConfiguring()) 
                    {
                        startDeviceConfiguring(device);
                    }
                    
                    
                    // The sensor tokens LM index-type.delay, LM index-type and LR index-type.delay
                    // set a sensor's type ordinal and delay, with seconds stored as milliseconds.
                    // LM3-5.10 gives sensor 3, type ordinal 5 and delay 10000, and the short form
                    // sets delay 0.
                    Pattern longPattern = Pattern.compile("^LM(\\d+)-(\\d+)\\.(\\d+)$");
                    Matcher longMatcher = longPattern.matcher(token.trim());
                    Pattern shortPattern = Pattern.compile("^LM(\\d+)-(\\d+)$");
                    Matcher shortMatcher = shortPattern.matcher(token.trim());
                    Pattern lrPattern = Pattern.compile("^LR(\\d+)-(\\d+)\\.(\\d+)$");
                    Matcher lrMatcher = lrPattern.matcher(token.trim());

                    int code = -1, type = -1;
                    long time = 0;
                    if (longMatcher.find()) {
                        config = true;
                        code = Integer.parseInt(longMatcher.group(1));
                        type = Integer.parseInt(longMatcher.group(2));
                        time = Long.parseLong(longMatcher.group(3))*1000L;
                    } else if (shortMatcher.find()) {
                        config = true;
                        code = Integer.parseInt(shortMatcher.group(1));
                        type = Integer.parseInt(shortMatcher.group(2));
                        time = 0;
                    } else if (lrMatcher.find()) {
                        config = true;
                        code = Integer.parseInt(lrMatcher.group(1));
                        type = Integer.parseInt(lrMatcher.group(2));
                        time = Long.parseLong(lrMatcher.group(3))*1000L;
                    }
                    // A type outside the SensorType ordinals resets code to -1, which skips the
                    // update entirely.
                    if (type < 0 || type >= SensorType.values().length) {
                        code = -1;
                    }
                    if (code != -1) {                        

                        ISensor t;
                        try {
                            // An existing sensor is rewritten only when its type or delay differs,
                            // and a missing one is created with index, delay and type. Either way
                            // the sensor is actualized.
                            t = device.getSensorByIndex(code);
                            if (t.getType() != SensorType.values()[type] || t.getDelay() != time) {
                                t.setType(SensorType.values()[type]);
                                t.setDelay(time);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Updated Device id:" + device.getId() + ", Tail:" + code + ", type:" + type + ", delay:" + time);
                            }
                        } catch (SensorNotFoundException ex) {
                            t = new Sensor();
                            t.setIndex(code);
                            t.setDelay(time);
                            t.setType(SensorType.values()[type]);
                            device.addSensor(t);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Tail:" + code + ", type:" + type + ", delay:" + time);
                        }

                        t.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Tail:" + code);

                    }
                    // ZN index-list puts the listed sensors into a section, creating any missing
                    // sensors and, if needed, the section, owned by ownerObject when known. For
                    // example, ZN2-4,5 puts sensors 4 and 5 into section 2.
                    p = Pattern.compile("^ZN(\\d+)-([\\d|,]+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;
                        code = Integer.parseInt(m.group(1));

                        Section s;
                        try {
                            s = (Section) device.getSectionByIndex(code);
                        } catch (SectionNotFoundException ex) {
                            s = new Section();
                            s.setIndex(code);

                            if(ownerObject!=null)
                                s.setObjectID(ownerObject.getId());

                            device.addSection(s);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Section:" + code);
                        }

                        s.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + code);

                        String[] list = m.group(2).split(",");
                        for (String str : list) {
                            int tid = Integer.parseInt(str.trim());

                            ISensor t;
                            try {
                                t = device.getSensorByIndex(tid);
                                // A sensor already in another section is moved. One already in
                                // this section is only actualized.
                                if (t.getSectionIndex() != code) {
                                    t.setSectionIndex(code);
                                    changed = true;
                                    Log.log(logName, getContext(dev)).debug("Updated Device id:" + device.getId() + ", Tail:" + t.getIndex() + ", Section:" + code);
                                }
                            } catch (SensorNotFoundException ex) {
                                t = new Sensor();
                                t.setIndex(tid);
                                t.setSectionIndex(code);
                                device.addSensor(t);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Tail:" + code);
                            }

                            t.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Tail:" + code);
                        }
                    }

                    // LW tokens set a sensor's delay and type from a type code and a bit mask, in
                    // the form index-type.mask.delay with an optional ",out" that becomes the
                    // delay of the sensor's section. Both times are seconds stored as
                    // milliseconds.
                    longPattern = Pattern.compile("^LW(\\d+)-(\\d+)\\.(\\d+)\\.(\\d+)$");
                    longMatcher = longPattern.matcher(token.trim());
                    shortPattern = Pattern.compile("^LW(\\d+)-(\\d+)\\.(\\d+)\\.(\\d+),(\\d+)$");
                    shortMatcher = shortPattern.matcher(token.trim());

                    code = -1;
                    int mask = -1;
                    long out = -1;
                    if (longMatcher.find()) {
                        code = Integer.parseInt(longMatcher.group(1));
                        type = Integer.parseInt(longMatcher.group(2));
                        mask = Integer.parseInt(longMatcher.group(3));
                        time =Long.parseLong(longMatcher.group(4))*1000L;
                    } else if (shortMatcher.find()) {
                        code = Integer.parseInt(shortMatcher.group(1));
                        type = Integer.parseInt(shortMatcher.group(2));
                        mask = Integer.parseInt(shortMatcher.group(3));
                        time = Long.parseLong(shortMatcher.group(4))*1000L;
                        out = Long.parseLong(shortMatcher.group(5))*1000L;
                    }
                    // A missing sensor is created in section 1 before its type is known. Type 0
                    // then removes it again, and type 1 marks it as skipped and unused.
                    if (code != -1) 
                    {

                        ISensor s;
                        try {
                            s = device.getSensorByIndex(code);
                        } catch (SensorNotFoundException ex) {
                            s = new Sensor();
                            s.setIndex(code);
                            s.setSectionIndex(1);
                            device.addSensor(s);
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Sensor:" + code);
                        }


                        s.setDelay(time);

                        try {
                            // When the sensor's section does not exist, no section delay is set.
                            ISection sec = device.getSectionByIndex(s.getSectionIndex());
                            sec.setDelay(out);
                        } catch (SectionNotFoundException ex) {
                        }


                        // Type 2 picks gas, water or technical from mask bits 0x02, 0x04 and 0x08,
                        // tested in that order, and the restorable variant when bit 0x01 is also
                        // set. Mask 0x05 gives TYPE_WATER_RESTORABLE. A mask with none of the
                        // three bits keeps the current type.
                        switch (type) {
                            case 0:

                                device.removeSensor(s);
                                changed = true;
                                s = null;
                                break;
                            case 1:
                                s.setType(SensorType.TYPE_SKIP);
                                s.setState(SensorState.UNUSED);
                                s=null;
                                break;
                            case 2:
                                if ((mask & 0x01) != 0) {
                                    if ((mask & 0x02) != 0) {
                                        s.setType(SensorType.TYPE_GAS_RESTORABLE);
                                    } else if ((mask & 0x04) != 0) {
                                        s.setType(SensorType.TYPE_WATER_RESTORABLE);
                                    } else if ((mask & 0x08) != 0) {
                                        s.setType(SensorType.TYPE_TECH_RESTORABLE);
                                    }
                                } else {
                                    if ((mask & 0x02) != 0) {
                                        s.setType(SensorType.TYPE_GAS);
                                    } else if ((mask & 0x04) != 0) {
                                        s.setType(SensorType.TYPE_WATER);
                                    } else if ((mask & 0x08) != 0) {
                                        s.setType(SensorType.TYPE_TECH);
                                    }
                                }

                                break;
                            case 3:
                                s.setType(SensorType.TYPE_CONTROL);
                                break;
                            case 4:
                                if ((mask & 0x01) != 0) {
                                    s.setType(SensorType.TYPE_FIRE_T1_CR);
                                } else {
                                    s.setType(SensorType.TYPE_FIRE_T1);
                                }
                                break;
                            // Bits are tested in order, so mask 0x21 gives TYPE_PATRUL because
                            // 0x20 comes first. Mask 0 with delay 5000 gives TYPE_ENTRANCE.
                            case 5:
                                if ((mask & 0x20) != 0) {
                                    s.setType(SensorType.TYPE_PATRUL);
                                } else if ((mask & 0x01) != 0) {
                                    s.setType(SensorType.TYPE_KTS);
                                } else if ((mask & 0x0A) != 0) {
                                    s.setType(SensorType.TYPE_PASS_BR);
                                } else if ((mask & 0x02) != 0) {
                                    s.setType(SensorType.TYPE_PASS);
                                } else if ((mask & 0x08) != 0) {
                                    s.setType(SensorType.TYPE_SECURITY_BR);
                                } else if (time > 0) {
                                    s.setType(SensorType.TYPE_ENTRANCE);
                                } else {
                                    s.setType(SensorType.TYPE_SECURITY);
                                }
                                break;
                        }
                        
                        // Types 0 and 1 set the reference to null, so those sensors are logged as
                        // ignored and are not actualized. Any other type counts as a change even
                        // when nothing differed.
                        if (s != null) {
                            s.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id: " + device.getId() + ", Tail:" + code);
                            changed = true;
                        } else {
                            Log.log(logName, getContext(dev)).debug("Tail ignored: " + code);
                        }
                    }

                    // YZ sensor-section moves a sensor to a section and creates the section if
                    // needed. Section 0 is stored as -1 and creates no section record, so YZ7-0
                    // puts sensor 7 in section -1.
                    p = Pattern.compile("^YZ(\\d+)-(\\d+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;
                        int sensorIndex = Integer.parseInt(m.group(1));
                        int sectionIndex = Integer.parseInt(m.group(2));

                        sectionIndex = sectionIndex == 0 ? -1 : sectionIndex;

                        Section s = null;
                        if (sectionIndex > 0) {
                            try {
                                s = (Section) device.getSectionByIndex(sectionIndex);
                            } catch (SectionNotFoundException ex) {
                                s = new Section();
                                s.setIndex(sectionIndex);

                                if(ownerObject!=null)
                                    s.setObjectID(ownerObject.getId());

                                device.addSection(s);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Section:" + sectionIndex);
                            }

                            s.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + sectionIndex);
                        }
                        ISensor t = null;
                        try {
                            t = device.getSensorByIndex(sensorIndex);
                            if (t.getSectionIndex() != sectionIndex) {
                                t.setSectionIndex(sectionIndex);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Updated Device id:" + device.getId() + ", Tail:" + t.getIndex() + ", Section:" + sectionIndex);
                            }
                        } catch (SensorNotFoundException ex) {
                            t = new Sensor();
                            t.setIndex(sensorIndex);
                            t.setSectionIndex(sectionIndex);
                            device.addSensor(t);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Tail:" + sensorIndex);
                        }

                        t.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Tail:" + sensorIndex);
                    }

                    // BL- runs only outside production. BL-0 queues a random six-digit hex
                    // password unless the device is in engineer mode and the watcher does not
                    // force passwords. BL-1 in engineer mode queues password "0".
                    // forceDevicePassword defaults to true when the watcher lacks that parameter.
                    String pass = "";
                    p = Pattern.compile("^BL-(\\d+)$");
                    m = p.matcher(token.trim());
                    if (m.find() && !Settings.getInstance().get("productionserver", false)) 
                    {
                        boolean forceDevicePassword = true;
                        try {
                            forceDevicePassword=(boolean)watcher.getParam("forceDevicePassword");
                        } catch (ParameterNotFoundException ex) {
                            
                        }

                        code = Integer.parseInt(m.group(1));
                        if (code == 0 && (!device.isEngineerMode()||forceDevicePassword)) 
                        {
                            // The random long is hex-formatted after eight zeros and its last six
                            // characters are kept, so small values still give six digits: 0x1F
                            // gives 00001F.
                            pass = "00000000" + String.format("%X", new SecureRandom().nextLong());
                            pass = pass.substring(pass.length() - 6);
                        } 
                        else 
                        {
                            if (code == 1 && device.isEngineerMode()) {
                                pass = "0";
                            }
                        }

                        if (!pass.isEmpty()) 
                        {
                            ((Device) device).setHost(Settings.getInstance().getNest());
                            ((Device) device).sendCommandNowait(new CommandDescriptor(Command.ConfPassword, pass));
                        }
                    }

                    p = Pattern.compile("^PS-(.+)$");
                    m = p.matcher(token.trim());
                    // PS- stores the reported password and always counts as a change.
                    if (m.find()) {
                        pass = m.group(1);
                        device.setPassword(pass);
                        changed = true;
                    }

                    // RL index-type.rest looks up an extender by type ordinal and index. A missing
                    // extender is created only when the type is above 0, and a type that ends up
                    // Unknown removes the extender again.
                    p = Pattern.compile("^RL(\\d+)-(\\d+)\\.(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        code = Integer.parseInt(m.group(1));
                        type = 0;
                        if (!(m.group(2) + "").isEmpty()) {
                            type = Integer.parseInt(m.group(2));
                        }

                        IExtender e = null;
                        try
                        {
                            ExtenderType extenderType = ExtenderType.findByIndex(type);
                            e = device.getExtenderByIndex(extenderType, code);

                            // An RL token leaves a radio extender alone when it already has
                            // sensors.
                            if (e.getType() == ExtenderType.URadio && !e.getSensors().isEmpty()) {
                                e = null;
                            }
                        } 
                        catch (ExtenderNotFoundException | ExtenderTypeNotFoundException ex) 
                        {

                            //Считаем, что такого шлейфового расширителя нет на устройстве
                            if(ex.getClass().equals(ExtenderTypeNotFoundException.class)){
                                Log.log(logName, getContext(dev)).warn(ex);                                
                            }

                            if (type > 0) {
                                e = new Extender();
                                e.setIndex(code);
                                device.getExtenders().add(e);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Appended Device id: " + device.getId() + ", Extender: " + code);
                            }
                        }

                        if (e != null) 
                        {
                            // The old type's ordinal is compared with the reported number before
                            // the new type is set.
                            changed = e.getType().ordinal() != type || changed;                         


                            try {
                                ExtenderType extenderType = ExtenderType.findByIndex(type);
                                e.setType(extenderType);

                            } 
                            catch(ExtenderTypeNotFoundException ex){

                                Log.log(logName, getContext(dev)).debug(ex.getMessage());
                            }
                            if (e.getType() == ExtenderType.Unknown) {

                                Log.log(logName, getContext(dev)).debug("Device id: " + device.getId() + ", REMOVE Extender: " + code);
                                device.getExtenders().remove(e);
                                changed = true;
                            }
                        }
                    }

                    // ZR index-count.zones binds the listed sensors to an extender, creating
                    // missing sensors in the extender's section. With count 0, nothing is created
                    // or bound.
                    p = Pattern.compile("^ZR(\\d+)-(\\d+)\\.(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        code = Integer.parseInt(m.group(1));
                        int count = Integer.parseInt(m.group(2));

                        String[] zones = m.group(3).split(",");

                        IExtender e = null;
                        try {
                            e = device.getExtenderByIndex(null, code);
                            if (e.getType() == ExtenderType.URadio && !e.getSensors().isEmpty()) {
                                e = null;
                            }
                        } catch (ExtenderNotFoundException ex) {
                            if (count > 0) {
                                e = new Extender();
                                e.setIndex(code);
                                device.getExtenders().add(e);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code);
                            }
                        }
                        if (e != null) {
                            if (count > 0) {
                                for (String z : zones) {
                                    if (!z.isEmpty()) {
                                        int sCode = Integer.parseInt(z);
                                        if (sCode != 0) {
                                            ISensor s = null;
                                            try {
                                                s = device.getSensorByIndex(sCode);
                                            } catch (SensorNotFoundException ex) {
                                                s = new Sensor();
                                                s.setIndex(sCode);
                                                s.setSectionIndex(e.getSectionIndex());

                                                device.addSensor(s);
                                                changed = true;
                                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + sCode);
                                            }

                                            s.setActualized(true);
                                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + sCode);

                                            // A sensor is rebound when its extender index differs,
                                            // or when it has no extender id yet, shown as -1.
                                            if (s.getExtenderIndex() != code || s.getExtenderID() == -1) {
                                                s.setExtenderIndex(e.getType(), code);
                                                Log.log(logName, getContext(dev)).debug("Actualized ext. number Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + sCode);
                                                changed = true;
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }

                    // isZS returns nothing and its changed flag is local, so added sensors are
                    // detected by comparing the sensor count before and after the call.
                    int sensorsBefore = device.getSensors().size();
                    isZS(device, token, changed, logName, dev);
                    changed = device.getSensors().size() != sensorsBefore || changed;

                    // RA index-count.start binds count consecutive sensors, beginning at start, to
                    // an extender, so RA1-3.5 binds sensors 5, 6 and 7 to extender 1. With count
                    // 0, a non-zero start becomes the extender's section, and start 0 removes the
                    // extender and unbinds its wired sensors.
                    p = Pattern.compile("^RA(\\d+)-(\\d+)\\.(\\d+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) 
                    {

                        code = Integer.parseInt(m.group(1));
                        int count = Integer.parseInt(m.group(2));
                        int start = Integer.parseInt(m.group(3));

                        IExtender e = null;

                        try {
                            e = device.getExtenderByIndex(null, code);
                            if (e.getType() == ExtenderType.URadio && !e.getSensors().isEmpty()) {
                                e = null;
                            }

                        } catch (ExtenderNotFoundException ex) {
                            e = new Extender();
                            e.setIndex(code);
                            device.getExtenders().add(e);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code);
                        }
                        if (e != null) {
                            if (count > 0) {
                                for (int i = 0; i < count; i++) {
                                    Sensor s = null;
                                    try {
                                        s = (Sensor) device.getSensorByIndex(start + i);
                                    } catch (SensorNotFoundException ex) {
                                        s = new Sensor();
                                        s.setIndex(start + i);
                                        s.setSectionIndex(1);
                                        device.addSensor(s);
                                        changed = true;
                                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + (start + i));
                                    }
                                    s.setActualized(true);
                                    Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Extender:" + code + ", Tail:" + (start + i));

                                    if (s.getExtenderIndex() != code || s.getExtenderID() == -1) {
                                        Log.log(logName, getContext(dev)).debug("Actualized ext. number Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + (start + i));
                                        s.setExtenderIndex(e.getType(), code);
                                        changed = true;
                                    }
                                }
                            } else {
                                if (start != 0) {
                                    changed = changed || e.getSectionIndex() != start;
                                    e.setSectionIndex(start);
                                    Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code + ", Section:" + start);
                                } else {
                                    device.getExtenders().remove(e);
                                    for (ISensor s : device.getSensors()) {
                                        if (s.getExtenderIndex() == code && !s.isRadioSensor()) {
                                            s.setExtenderIndex(e.getType(), -1);
                                        }
                                    }
                                    changed = true;
                                    Log.log(logName, getContext(dev)).debug("Device id:" + device.getId() + ", REMOVE Extender:" + code);
                                }
                            }
                        }
                    }

                    // XXDR index-one.two makes the extender a radio extender and binds up to two
                    // radio sensors, creating them in section 1 when missing. When both values are
                    // 0, the extender is removed and its radio sensors are unbound.
                    p = Pattern.compile("^XXDR(\\d+)-(\\d+)\\.(\\d+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        code = Integer.parseInt(m.group(1));
                        int one = Integer.parseInt(m.group(2));
                        int two = Integer.parseInt(m.group(3));

                        IExtender e = null;
                        try {
                            e = device.getExtenderByIndex(ExtenderType.URadio, code);
                        } catch (ExtenderNotFoundException ex) {
                            e = new Extender();
                            e.setIndex(code);
                            device.getExtenders().add(e);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code);
                        }
                        e.setType(ExtenderType.URadio);

                        if (one > 0 || two > 0) {
                            if (one > 0) {
                                Sensor s = null;
                                try {
                                    s = (Sensor) device.getSensorByIndex(one);
                                } catch (SensorNotFoundException ex) {
                                    s = new Sensor();
                                    s.setIndex(one);
                                    s.setSectionIndex(1);
                                    s.setRadioSensor(true);
                                    device.addSensor(s);
                                    changed = true;
                                    Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + one);
                                }
                                s.setActualized(true);
                                Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + one);

                                if (s.getExtenderIndex() != code || s.getExtenderID() == -1) {
                                    s.setExtenderIndex(e.getType(), code);
                                    Log.log(logName, getContext(dev)).debug("Actualized ext. number Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + one);
                                    changed = true;
                                }
                            }
                            if (two > 0) {
                                Sensor s = null;
                                try {
                                    s = (Sensor) device.getSensorByIndex(two);
                                } catch (SensorNotFoundException ex) {
                                    s = new Sensor();
                                    s.setIndex(two);
                                    s.setSectionIndex(1);
                                    s.setRadioSensor(true);
                                    device.addSensor(s);
                                    changed = true;
                                    Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + two);
                                }
                                s.setActualized(true);
                                Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + two);

                                if (s.getExtenderIndex() != code || s.getExtenderID() == -1) {
                                    Log.log(logName, getContext(dev)).debug("Actualized ext. number Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + two);
                                    s.setExtenderIndex(e.getType(), code);
                                    changed = true;
                                }
                            }
                        } else {
                            if (e.getType() == ExtenderType.URadio) {
                                device.getExtenders().remove(e);
                                for (ISensor s : device.getSensors()) {
                                    if (s.getExtenderIndex() == code && s.isRadioSensor()) {
                                        s.setExtenderIndex(e.getType(), -1);
                                    }
                                }
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Device id:" + device.getId() + ", REMOVE Extender:" + code);
                            }
                        }
                    }


                    //проверка конфигурации для расширителя УО
                    changed = isXXDS(device, token, logName, dev) || changed;

                    //проверка конфигурации УО, тип 1
                    changed = isXOType1(device, token, logName, dev) || changed;

                    //проверка конфигурации УО, тип 2
                    changed = isXOType2(device, token, logName, dev) || changed;

                    // LB index-name labels a sensor, creating it in section 1 if needed. The name
                    // is stored only when the sensor has no description yet, but a differing name
                    // still counts as a change.
                    p = Pattern.compile("^LB(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        code = Integer.parseInt(m.group(1));
                        String name = m.group(2);

                        Sensor s = null;
                        try {
                            s = (Sensor) device.getSensorByIndex(code);
                        } catch (SensorNotFoundException ex) {
                            s = new Sensor();
                            s.setIndex(code);
                            s.setSectionIndex(1);
                            device.addSensor(s);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Sensor:" + code);
                        }

                        s.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Tail:" + code);

                        changed = changed || !name.equals(s.getDescription());

                        if (s.getDescription().isEmpty()) {
                            s.setDescription(name);
                        }
                    }

                    // ВЗЯТ or VZYAT as a bare token arms section 1. The link becomes GPRS, section
                    // 1 is created if needed and armed, every sensor moves into section 1, and
                    // ordinary sensors are set to NORMA.
                    boolean occurrs = false;

                    p = Pattern.compile("^ВЗЯТ$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                    } else {
                        p = Pattern.compile("^VZYAT$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        }
                    }

                    if (occurrs) {
                        changed = changed || device.getLinkStatus() != LinkStatus.GPRS;
                        device.setLinkStatus(LinkStatus.GPRS);

                        config = true;
                        code = 1;

                        Section s = null;
                        try {
                            s = (Section) device.getSectionByIndex(code);
                        } catch (SectionNotFoundException ex) {
                            s = new Section();
                            s.setIndex(code);

                            if(ownerObject!=null)
                                s.setObjectID(ownerObject.getId());

                            device.addSection(s);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Section:" + code);
                        }

                        // Condition priority changes how later zone state tokens treat this
                        // section (see the L- handling below).
                        s.setConditionPriority(true);
                        s.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + code);
                        changed = changed || s.getGuardStatus() != GuardStatus.Guard;
                        s.setGuardStatus(GuardStatus.Guard);

                        for (ISensor se : device.getSensors()) {
                            se.setSectionIndex(code);

                            if (!se.isSpecialTypeSensor()
                                    && !se.isExcluded()
                                    && !se.isStatusAlarm()
                                    && !se.isStatusFault()) {
                                changed = changed || se.getState() != SensorState.NORMA;
                                se.setState(SensorState.NORMA);
                            }
                        }
                    }

                    // СНЯТ or SNYAT is the disarmed counterpart: section 1 becomes NotGuard and
                    // ordinary sensors become UNLOCK.
                    occurrs = false;

                    p = Pattern.compile("^СНЯТ$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                    } else {
                        p = Pattern.compile("^SNYAT$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        }
                    }

                    if (occurrs) {
                        changed = changed || device.getLinkStatus() != LinkStatus.GPRS;
                        device.setLinkStatus(LinkStatus.GPRS);

                        config = true;
                        code = 1;

                        Section s = null;
                        try {
                            s = (Section) device.getSectionByIndex(code);
                        } catch (SectionNotFoundException ex) {
                            s = new Section();
                            s.setIndex(code);

                            if(ownerObject!=null)
                                s.setObjectID(ownerObject.getId());

                            device.addSection(s);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Section:" + code);
                        }

                        s.setConditionPriority(true);
                        s.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + code);
                        changed = changed || s.getGuardStatus() != GuardStatus.NotGuard;
                        s.setGuardStatus(GuardStatus.NotGuard);
                        for (ISensor se : device.getSensors()) {
                            se.setSectionIndex(code);
                            if (!se.isSpecialTypeSensor()
                                    && !se.isExcluded()
                                    && !se.isStatusAlarm()
                                    && !se.isStatusFault()) {
                                changed = changed || se.getState() != SensorState.UNLOCK;
                                se.setState(SensorState.UNLOCK);
                            }
                        }
                    }

                    // РЗД or RZD index-state sets the guard status of a known section, and unknown
                    // sections are ignored. Condition priority follows the section's isEmpty
                    // result.
                    occurrs = false;

                    p = Pattern.compile("^РЗД(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                    } else {
                        p = Pattern.compile("^RZD(\\d+)-(.+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        }
                    }

                    if (occurrs) {
                        config = true;
                        code = Integer.parseInt(m.group(1));
                        Section s = null;
                        try {
                            s = (Section) device.getSectionByIndex(code);
                        } catch (SectionNotFoundException ex) {
                        }

                        if (s != null) {
                            s.setConditionPriority(s.isEmpty());

                            s.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + code);

                            s.calcCondition();

                            switch (m.group(2).toUpperCase()) {
                                case "ВЗЯТ":
                                case "VZYAT":
                                    changed = changed || s.getGuardStatus() != GuardStatus.Guard;
                                    s.setGuardStatus(GuardStatus.Guard);
                                    for (ISensor x : s.getSensors()) {
                                        // On arming, sensors not already armed become NORMA. On
                                        // disarming, armed sensors become UNLOCK.
                                        if (!x.isStatusArmed()) {
                                            x.setState(SensorState.NORMA);
                                            x.setActualized(true);
                                        }
                                    }
                                    break;
                                case "СНЯТ":
                                case "SNYAT":
                                    changed = changed || s.getGuardStatus() != GuardStatus.NotGuard;
                                    s.setGuardStatus(GuardStatus.NotGuard);
                                    for (ISensor x : s.getSensors()) {
                                        if (x.isStatusArmed()) {
                                            x.setState(SensorState.UNLOCK);
                                            x.setActualized(true);
                                        }
                                    }
                                    break;
                            }
                        }
                    }

                    // Zone state tokens take the form ШЛ, L, ЗОНА or ZONA index-state. Only ШЛ
                    // refuses to create a missing sensor, and the other forms create it in section
                    // 1.
                    occurrs = false;
                    boolean isCondition = false;

                    p = Pattern.compile("^ШЛ(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                        isCondition = true;
                    } else {
                        p = Pattern.compile("^L(\\d+)-(.+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        } else {
                            p = Pattern.compile("^ЗОНА(\\d+)-(.+)$");
                            m = p.matcher(token.trim());
                            if (m.find()) {
                                occurrs = true;
                            } else {
                                p = Pattern.compile("^ZONA(\\d+)-(.+)$");
                                m = p.matcher(token.trim());
                                if (m.find()) {
                                    occurrs = true;
                                }
                            }
                        }
                    }

                    if (occurrs) {
                        config = true;
                        code = Integer.parseInt(m.group(1));

                        Sensor s = null;
                        try {
                            s = (Sensor) device.getSensorByIndex(code);
                        } catch (SensorNotFoundException ex) {
                            if (!isCondition) {
                                s = new Sensor();
                                s.setIndex(code);
                                s.setSectionIndex(1);
                                device.addSensor(s);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Sensor:" + code);
                            }
                        }
                        if (s != null) {
                            ISection section = null;
                            s.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Tail:" + code);

                            try {
                                section = device.getSectionByIndex(s.getSectionIndex());
                            } catch (SectionNotFoundException ex) {
                            }

                            // For NORMA-type words, a sensor in a disarmed section with condition
                            // priority becomes UNLOCK. For violation words, any disarmed section
                            // gives UNLOCK instead of ALERT. Unknown words keep the current state,
                            // but the sensor is still actualized.
                            switch (m.group(2).toUpperCase()) {
                                case "ВЗЯТА":
                                case "НОРМА":
                                case "ВЗЯТ":
                                case "NORMA":
                                case "VZYAT":
                                    if (section != null
                                            && section.isConditionPriority()
                                            && section.getGuardStatus() == GuardStatus.NotGuard
                                            && !s.isSpecialTypeSensor()) {
                                        changed = changed || s.getState() != SensorState.UNLOCK;
                                        s.setState(SensorState.UNLOCK);
                                    } else {
                                        changed = changed || s.getState() != SensorState.NORMA;
                                        s.setState(SensorState.NORMA);
                                    }
                                    break;
                                case "НАРУШЕНА":
                                case "НАР.":
                                case "НАРУШЕН":
                                case "NAR.":
                                    if (section != null && section.getGuardStatus() == GuardStatus.NotGuard) {
                                        changed = changed || s.getState() != SensorState.UNLOCK;
                                        s.setState(SensorState.UNLOCK);
                                    } else {
                                        changed = changed || s.getState() != SensorState.ALERT;
                                        s.setState(SensorState.ALERT);
                                    }
                                    break;
                                case "ТРЕВОГА":
                                case "TREVOGA":
                                    changed = changed || s.getState() != SensorState.ALERT;
                                    s.setState(SensorState.ALERT);
                                    break;
                                case "СНЯТА":
                                case "СНЯТ":
                                case "SNYAT":
                                    changed = changed || s.getState() != SensorState.UNLOCK;
                                    s.setState(SensorState.UNLOCK);
                                    break;
                                case "НЕИСПРАВ.":
                                case "NEISPRAV.":
                                    changed = changed || s.getState() != SensorState.FAULT;
                                    s.setState(SensorState.FAULT);
                                    break;
                                case "НЕИСПОЛЬЗ.":
                                case "NEISPOL^Z.":
                                case "NEISPOL'Z."://кривой кодинг
                                    changed = changed || s.getState() != SensorState.UNUSED;
                                    s.setState(SensorState.UNUSED);
                                    break;
                                case "ВЗЛОМ":
                                case "VZLOM":
                                    changed = changed || s.getState()!= SensorState.BREAK;
                                    s.setState(SensorState.BREAK);
                                    break;
                                case "ПОЖАР":
                                    changed = changed || s.getState()!= SensorState.ALERT;
                                    s.setState(SensorState.ALERT);
                                    break;
                                case "ВНИМ. ПОЖАР":
                                    changed = changed || s.getState() != SensorState.ATTENTION;
                                    s.setState(SensorState.ATTENTION);
                                    break;
                            }
                        }
                    }


                    // OM-n sets the CSD fault timeout to n hours in milliseconds, so OM-2 gives
                    // 7200000. When a link timeout is already set, it becomes twice that value.
                    // Devices without a CSD channel are skipped.
                    p = Pattern.compile("^OM-(\\d+)$");
                    m = p.matcher(token.trim());
                    if(m.find()){
                        config = true;
                        long hours = Integer.parseInt(m.group(1)) * 1000L * 60 * 60;
                        try {
                            IChannel channel = device.getChannel(ChannelType.CSD);
                            if(channel.getFaultTimeout()!=hours){
                                changed = true;
                                channel.setFaultTimeout(hours);
                                if(channel.getFaultLinkTimeout()>0)
                                    channel.setFaultLinkTimeout(hours*2);
                                Log.log(logName, getContext(dev)).debug("Set CSD fault timeout to: "+hours+" hours");
                            }
                        } catch (ChannelNotFoundException ex) {
                        }
                    }

                    // CTn-limit sets the balance limit of the phone with SIM number n, creating
                    // that phone if needed. A non-numeric limit throws out of checkConfig.
                    p = Pattern.compile("^CT(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;
                        int sn = Integer.parseInt(m.group(1));
                        DevicePhone p1=null;

                        for(IPhone pp:device.getPhones())
                            if(pp.getSimNumber()==sn)
                            {
                                p1=(DevicePhone) pp;
                                break;
                            }
                        if(p1==null) 
                        {
                            p1 = new DevicePhone();
                            p1.setSimNumber(sn);
                            device.addPhone(p1);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", SIM:" + sn);
                        }

                        int lim = Integer.parseInt(m.group(2));
                        changed = changed || p1.getBalanceLimit() != lim;
                        p1.setBalanceLimit(lim);
                    }

                    // II- stores the IMEI only when none is set. The pattern has no end anchor, so
                    // only the leading digits are kept.
                    p = Pattern.compile("^II-(\\d+)");
                    m = p.matcher(token.trim());
                    if (m.find() && ((Device) device).getImei().isEmpty() && !m.group(1).isEmpty()) {
                        ((Device) device).setImei(m.group(1));
                    }


                    // PHn-number fills in the number of SIM n only while it is empty, after "%20"
                    // and "%" are removed, so +7%20900 becomes +7900. The token always counts as a
                    // change.
                    p = Pattern.compile("^PH(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;

                        int sn = Integer.parseInt(m.group(1));
                        String phone = m.group(2).trim();
                        phone = phone.replace("%20", "").replace("%", "");

                        DevicePhone p1 = null;

                        for(IPhone pp:device.getPhones())
                            if(pp.getSimNumber()==sn)
                            {
                                p1=(DevicePhone) pp;
                                break;
                            }
                        if(p1==null) {
                            p1 = new DevicePhone();
                            p1.setSimNumber(sn);
                            device.addPhone(p1);
                        }

                        if (!phone.isEmpty() && p1.getPhone().isEmpty()) {
                            p1.setPhone(phone);
                        }

                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", SIM:" + sn);

                    }

                    // SHn-ccid records the SIM card id. A phone with the same SIM and id is
                    // reused. One with the same SIM and a different non-empty id means the card
                    // was swapped. One with no id takes the new id. Otherwise a new phone is
                    // added.
                    p = Pattern.compile("^SH(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;

                        int sn = Integer.parseInt(m.group(1));
                        String ccid = m.group(2).trim().toUpperCase();

                        DevicePhone p1 = null;

                        boolean isInAlarm = false;


                        for (IPhone pp : device.getPhones()) {
                            if (pp.getSimNumber() == sn
                                    && ccid.equals(((DevicePhone) pp).getCcid().trim().toUpperCase())) {
                                p1 = (DevicePhone) pp;
                                break;
                            }
                        }

                        if (p1 == null) {
                            for (IPhone pp : device.getPhones()) {
                                if (pp.getSimNumber() == sn
                                        && !((DevicePhone) pp).getCcid().trim().isEmpty()) {
                                    p1 = (DevicePhone) pp;
                                    isInAlarm = true;
                                    break;
                                }
                            }

                            if (p1 == null) {
                                //телефон с таким номером SIM есть, но без указания CCID
                                for (IPhone pp : device.getPhones()) {
                                    if (pp.getSimNumber() == sn
                                            && ((DevicePhone) pp).getCcid().trim().isEmpty()) {
                                        p1 = (DevicePhone) pp;
                                        p1.setCcid(ccid);
                                        changed = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (p1 == null) {
                            p1 = new DevicePhone();
                            p1.setSimNumber(sn);
                            p1.setCcid(ccid);
                            device.addPhone(p1);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", SIM:" + sn);
                        }

                        // A swapped card raises REMOVE_SIM1 or REMOVE_SIM2 for each object, with
                        // an info fiscal record, when the device is blocked or suspended or none
                        // of its section objects is unblocked. Otherwise it raises SIM_CHANGED
                        // with an alert record. Either way the phone takes the new id and loses
                        // its number.
                        if(isInAlarm)
                        {
                            boolean isBlocked=true;
                            if(!device.isBlocked()&&!device.isSuspended())
                            {
                                List<ISection> listsections=device.getSections();
                                for(ISection sec:listsections){
                                    try {
                                        IGuardObject obj=GuardFactory.getInstance().getObject(sec.getObjectID());
                                        if(!obj.isBlocked()) isBlocked=false;
                                    } catch (ObjectNotFoundException ex) {

                                    }
                                }
                            }

                            Set<Long> listObjects = device.getObjects();
                            // With no objects, the loops below send one envelope with object id
                            // -1.
                            if(listObjects.isEmpty()) listObjects.add(-1L);

                            if(isBlocked)
                            {
                                Envelope env=null;
                                for(long idObject:listObjects)
                                {
                                    try {
                                        env =sn==1? new Envelope(1, Event.REMOVE_SIM1.getCode()):new Envelope(1, Event.REMOVE_SIM2.getCode());
                                        env.setPort(dev.getPort());
                                        env.setDeviceID(device.getId());
                                        env.setObjectID(idObject);
                                        env.setInfo("(Заменена SIM-карта "+(p1.getPhone().isEmpty()?" ":" c номером телефона "+p1.getPhone())+")");
                                        EventFactory.getInstance().handle(env);

                                    } catch (TableNotFoundException | ConvertNotFoundException ex) {
                                        Log.log(logName, getContext(dev)).warn(ex,ex);
                                    }
                                }

                                ((Fiscal) new Fiscal(LogStatus.Info, env)
                                        .setDescription("ЗАМЕНА SIM-КАРТЫ "+sn+" с ID SIM:"+p1.getCcid()+(p1.getPhone().isEmpty()?" ":" и номером телефона "+p1.getPhone())+" на ID SIM:"+ccid+", ИН прибора "+device.getNumber()+"("+device.getId()+")")
                                        .setSourceID(device.getId()))
                                        .update();
                                p1.setCcid(ccid);
                                p1.setPhone("");

                                changed = true;
                            }
                            else
                            {
                                Envelope env=null;
                                for(long idObj:listObjects)
                                {
                                    try {
                                        env = new Envelope(1, Event.SIM_CHANGED.getCode());
                                        env.setGenerated(true);
                                        env.setObjectID(idObj);
                                        env.setPort(dev.getPort());
                                        env.setInfo(" "+sn+(p1.getPhone().isEmpty()?" ":" (номер телефона "+p1.getPhone()+")"));
                                        env.setDeviceID(device.getId());
                                        EventFactory.getInstance().handle(env);
                                    } catch (TableNotFoundException|ConvertNotFoundException ex) {
                                        Log.log(logName, getContext(dev)).warn(ex,ex);
                                    }
                                }
                                ((Fiscal) new Fiscal(LogStatus.Alert, env)
                                        .setDescription("Несанкционированная замена SIM-КАРТЫ "+sn+" с ID SIM:"+p1.getCcid()+(p1.getPhone().isEmpty()?" ":" и номером телефона "+p1.getPhone())+" на ID SIM:"+ccid+", ИН прибора "+device.getNumber()+"("+device.getId()+")")
                                        .setSourceID(device.getId()))
                                        .update();

                                p1.setCcid(ccid);
                                p1.setPhone("");

                                changed = true;
                            }
                        }                        

                        // On a production server, a device with exactly two SIMs holding different
                        // non-empty ids is marked as checked.
                        if(Settings.getInstance().get("productionserver", false) && device.getPhones().size()==2 && !device.isCheckDone()) {
                            try{
                                String ccidsim1 = ((DevicePhone) device.getPhones().get(0)).getCcid();
                                String ccidsim2 = ((DevicePhone) device.getPhones().get(1)).getCcid();

                                if(!ccidsim1.isEmpty() && !ccidsim2.isEmpty() && !ccidsim1.equals(ccidsim2))
                                    device.setCheckDone(true);

                            }catch (Exception ex){
                                Log.log(logName, getContext(dev)).warn(ex,ex);
                            }
                        }                        
                    }

                    occurrs = false;

                    //флаг occurrs здесь не выставляется, токен ВЗЛОМ только распознается
                    p = Pattern.compile("^ВЗЛОМ$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                    } else {
                        p = Pattern.compile("^VZLOM$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                        }
                    }

                    if (occurrs) {
                        changed = changed || !device.isBoxOpened();
                        device.setBoxOpened(true);
                        config = true;
                    }

                    // ТЕМПЕРАТУРА or TEMPERATURA n-state sets the hot and cold flags. Normal
                    // clears both, lowered sets cold and raised sets hot. The index is not used.
                    occurrs = false;

                    p = Pattern.compile("^ТЕМПЕРАТУРА(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                    } else {
                        p = Pattern.compile("^TEMPERATURA(\\d+)-(.+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        }
                    }

                    if (occurrs) {
                        switch (m.group(2)) {
                            case "НОРМА":
                            case "NORMA":
                                changed = changed || device.isCold() || device.isHot();
                                device.setHot(false);
                                device.setCold(false);
                                break;
                            case "ПОНИЖ.":
                            case "PONIZH.":
                                changed = changed || !device.isCold();
                                device.setHot(false);
                                device.setCold(true);
                                break;
                            case "ПОВЫШ.":
                            case "POVYSH.":
                                changed = changed || !device.isHot();
                                device.setHot(true);
                                device.setCold(false);
                                break;
                        }
                        config = true;
                    }

                    // SV followed by a digit replaces the base part of a base,coprocessor version
                    // and keeps the rest, so SV2.1 on 1.0,3.4 gives 2.1,3.4.
                    p = Pattern.compile("^SV(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {

                        String ver = m.group(1);

                        if (Character.isDigit(ver.charAt(0))) {
                            config = true;

                            changed = changed || !ver.equals(device.getVersion());

                            if (device.getVersion().contains(",")) {
                                try {
                                    String copr = device.getVersion().split(",")[1];
                                    device.setVersion(ver + "," + copr);
                                } catch (Exception ex) {
                                }
                            } else {
                                device.setVersion(ver);
                            }
                        }
                    }

                    // CSn-version sets the part after the comma. An empty version gives ",v", 1.0
                    // gives "1.0,v", and 1.0,3.4 keeps 1.0 in front.
                    p = Pattern.compile("^CS(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {

                        String ver = m.group(2);

                        if (Character.isDigit(ver.charAt(0))) {
                            config = true;

                            changed = changed || !ver.equals(device.getVersion());

                            if (device.getVersion().isEmpty()) {
                                device.setVersion("," + ver);
                            } else if (device.getVersion().contains(",")) {
                                String verhead = device.getVersion().substring(0, device.getVersion().indexOf(","));
                                device.setVersion(verhead + "," + m.group(2));
                            } else {
                                device.setVersion(device.getVersion() + "," + m.group(2));
                            }
                        }
                    }

                    // V followed by a digit replaces the whole version and drops any coprocessor
                    // part. VZYAT also starts with V but is passed over, because Z is not a digit.
                    p = Pattern.compile("^V(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        String ver = m.group(1);

                        if (Character.isDigit(ver.charAt(0))) {

                            config = true;

                            changed = changed || !ver.equals(device.getVersion());
                            device.setVersion(ver);
                        }
                    }

                    // U- reports power, and a value not starting with a digit means reserve power.
                    // Leaving reserve restores the fault-power flag. Entering it hands the device
                    // to Watchdog when the watcher enables reservedPowerAlarm.
                    p = Pattern.compile("^U-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        String u = m.group(1);
                        config = true;

                        boolean on = !Character.isDigit(u.charAt(0));
                        changed = changed || device.isReservedPower() != on || device.isFaultPower() && !on;

                        EventThread.setReservedPower((Device) device, on);

                        if (!on)
                            ((Device) device).restoreFaultPower();

                        try {

                        if(on&&(watcher!=null&&(boolean)watcher.getParam("reservedPowerAlarm"))){
                            Watchdog.getInstance().pushDeviceForReservedPowerControl(device);
                        }

                        }catch (ParameterNotFoundException ex) {
                                                                                    
                        }
                    }

                    // Any tamper value other than НОРМА or NORMA marks the box as opened.
                    occurrs = false;

                    p = Pattern.compile("^ТАМПЕР-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                    } else {
                        p = Pattern.compile("^TAMPER-(.+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        }
                    }

                    if (occurrs) {
                        if (!"НОРМА".equals(m.group(1)) && !"NORMA".equals(m.group(1))) {
                            changed = changed || !device.isBoxOpened();
                            device.setBoxOpened(true);
                        } else {
                            changed = changed || device.isBoxOpened();
                            device.setBoxOpened(false);
                        }
                    }

                    // КАНАЛ or KANAL sets the current link. Unrecognised values leave it
                    // unchanged.
                    occurrs = false;

                    p = Pattern.compile("^КАНАЛ-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                    } else {
                        p = Pattern.compile("^KANAL-(.+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        }
                    }

                    if (occurrs && null != m.group(1)) {
                        switch (m.group(1)) {
                            case "ETHERNET":
                                changed = changed || device.getLinkStatus() != LinkStatus.Ethernet;
                                device.setLinkStatus(LinkStatus.Ethernet);
                                break;
                            case "WIFI":
                                changed = changed || device.getLinkStatus() != LinkStatus.WIFI;
                                device.setLinkStatus(LinkStatus.WIFI);
                                break;
                            case "GPRS":
                                changed = changed || device.getLinkStatus() != LinkStatus.GPRS;
                                device.setLinkStatus(LinkStatus.GPRS);
                                break;
                            case "CSD":
                                changed = changed || device.getLinkStatus() != LinkStatus.CSD;
                                device.setLinkStatus(LinkStatus.CSD);
                                break;
                            case "SMS":
                                changed = changed || device.getLinkStatus() != LinkStatus.SMS;
                                device.setLinkStatus(LinkStatus.SMS);
                                break;
                            case "РАДИОКАНАЛ":
                                changed = changed || device.getLinkStatus() != LinkStatus.Radiochannel;
                                device.setLinkStatus(LinkStatus.Radiochannel);
                                break;
                        }
                    }



                    // Signal tokens raise GSM_SIGNAL_LEVEL once with object -1 in engineer mode,
                    // and otherwise once per object. SIGNAL-4 gives "4 балл(а/ов)", while a
                    // non-integer value throws out of checkConfig.
                    boolean boccurrs = false;

                    p = Pattern.compile("^СИГНАЛ-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        boccurrs = true;
                    } else {
                        p = Pattern.compile("^SIGNAL-(.+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            boccurrs = true;
                        }
                        else
                        {   
                            p = Pattern.compile("^СИГНАЛА=(.+)$");
                            m = p.matcher(token.trim());
                            if (m.find()) {
                                boccurrs = true;
                            }
                        }
                    }

                    if (boccurrs) {

                        int lev = Integer.parseInt(m.group(1));
                        

                        try
                        {
                            if(device.isEngineerMode())
                                generateEnvelope(Event.GSM_SIGNAL_LEVEL, dev,device, -1L, lev+" балл(а/ов)");
                            else
                                for(long id:device.getObjects())
                                    generateEnvelope(Event.GSM_SIGNAL_LEVEL, dev, device, id, lev+" балл(а/ов)");
                        }                       
                        catch (TableNotFoundException|ConvertNotFoundException ex) 
                        {                        
                            Log.log(logName, getContext(dev)).warn(ex,ex);
                        }
                        
                    }


                    // Battery, key-access and button tokens go to helpers that do their own
                    // matching. None of them affects changed or config.
                    checkBattery(token.trim(),device,Log.log(logName,getContext(dev)),dev);
                    parseUA(device, token.trim(), logName, dev);
                    parseUZ(device, token.trim(), logName, dev);

                    parseXXNB(device, token.trim(), logName, dev);

                    // PL- journal lines work as follows: START.n begins a load of n entries, END
                    // finishes it, and other lines go through parseRawLog. Errors are dropped
                    // silently. PL-START.12 sets the amount to 12.
                    p = Pattern.compile("^PL-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        try {
                            Device child = (Device) device;
                            if (m.group(1).startsWith("START")) {
                                child.setLogsLoaded(false);
                                child.setLogsAmount(Integer.parseInt(token.trim().split("START.")[1]));
                            } else if (m.group(1).startsWith("END")) {
                                child.setLogsLoaded(true);
                            } else {
                                String log = parseRawLog(m.group(1));
                                ((Device) device).getLogs().add(log);
                            }
                        } catch (Exception e) {

                        }
                    }

                    // MH- event lines follow the same START and END scheme. Other lines are
                    // decoded as 15-byte records by extractDataEventsFromPK4Array.
                    p = Pattern.compile("^MH-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        try {
                            Device child = (Device) device;
                            if (m.group(1).startsWith("START")) {
                                child.setEventsLoaded(false);
                                child.setEventsAmount(Integer.parseInt(token.trim().split("START.")[1]));
                            } else if (m.group(1).startsWith("END")) {
                                child.setEventsLoaded(true);
                            } else {
                                child.getEvents().putAll(extractDataEventsFromPK4Array(m.group(1), logName, dev));
                            }
                        } catch (Exception e) {

                        }
                    }


                    //подсветка
                    p = Pattern.compile("^MM-(.+)$");
                    // MM-n sets the light status by ordinal. An out-of-range or non-numeric value
                    // throws out of checkConfig.
                    m = p.matcher(token.trim());
                    if (m.find() && !m.group(1).isEmpty()) {

                        LightStatus status=LightStatus.values()[Integer.parseInt(m.group(1))];

                        config = true;
                        changed = changed || device.getLightStatus() != status;
                        device.setLightStatus(status);

                    }

                    //Взятие только в ненарушенном состоянии
                    p = Pattern.compile("^AC$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;
                        changed = changed || !device.isSafeArm();
                        device.setSafeArm(true);
                    }

                    //Парсинг таймера зон
                    p = Pattern.compile("^ZM(\\d+)-(\\d+)\\.(.+)$");
                    // ZMindex-code.minutes blocks or unblocks a sensor. A non-zero code blocks an
                    // unblocked sensor and raises IN_SERVICE, and code 0 unblocks a blocked sensor
                    // and raises IN_SERVICE_DONE. ZM4-1.30 blocks sensor 4 for 1800000 ms.
                    m = p.matcher(token.trim());
                    if (m.find()) {

                        config = true;

                        int index = Integer.parseInt(m.group(1));
                        int ccode = Integer.parseInt(m.group(2));
                        long ctime = 0;

                        if (!m.group(3).isEmpty()) {
                            ctime = Integer.parseInt(m.group(3)) * 1000L * 60L;
                        }

                        ISensor t;
                        try {
                            t = device.getSensorByIndex(index);
                        } catch (SensorNotFoundException ex) {
                            t = new Sensor();
                            t.setIndex(index);
                            t.setType(SensorType.TYPE_SECURITY);
                            device.addSensor(t);
                            changed = true;

                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Tail:" + code + ", type:" + type + ", delay:" + time);
                        }

                        t.setActualized(true);

                        // The requested blocked state is compared with the current one before
                        // anything is applied.
                        changed = changed || (ccode != 0) != t.isBlocked();

                        if (ccode != 0 && !t.isBlocked()) {

                            try {

                                Envelope env = new Envelope(1, Event.IN_SERVICE.getCode());
                                env.setGenerated(true);
                                env.setDeviceID(device.getId());
                                // The object id comes from the sensor's section, or is -1 when it
                                // has none. If that section is missing, the error is logged and no
                                // event is sent, but the sensor is still blocked.
                                env.setObjectID(t.getSectionIndex() > 0 ? device.getSectionByIndex(t.getSectionIndex()).getObjectID() : -1L);
                                env.setInfo("зоны " + t.getIndex() + " прибора " + device.getNumber());
                                env.setSection(t.getSectionIndex());
                                env.setSensor(t.getIndex());
                                env.setChannelType(channelType);
                                env.setPort(dev.getPort());
                                env.setProtocol(dev.getProtocol());
                                env.setLinkStatus(device.getLinkStatus());
                                EventFactory.getInstance().handle(env);

                            } catch (TableNotFoundException | ConvertNotFoundException | SectionNotFoundException ex) {
                                Log.log(logName, getContext(dev)).warn(ex,ex);
                            }

                            t.setBlocked(true);
                            t.setBeginTime(AtomTime.currentTime());
                            t.setBlockedTime(ctime);

                        } else if (t.isBlocked()) {

                            // The sensor is unblocked before the event is built, so it stays
                            // unblocked even if the event fails.
                            t.setBlocked(false);
                            try {

                                Envelope env = new Envelope(1, Event.IN_SERVICE_DONE.getCode());
                                env.setGenerated(true);
                                env.setDeviceID(device.getId());
                                env.setObjectID(t.getSectionIndex() > 0 ? device.getSectionByIndex(t.getSectionIndex()).getObjectID() : -1L);
                                env.setInfo("зоны " + t.getIndex() + " прибора " + device.getNumber());
                                env.setSection(t.getSectionIndex());
                                env.setSensor(t.getIndex());
                                env.setChannelType(channelType);
                                env.setPort(dev.getPort());
                                env.setProtocol(dev.getProtocol());
                                env.setLinkStatus(device.getLinkStatus());
                                EventFactory.getInstance().handle(env);

                            } catch (TableNotFoundException | ConvertNotFoundException | SectionNotFoundException ex) {
                                Log.log(logName, getContext(dev)).warn(ex,ex);
                            }

                        }

                    }

                    //Ethernet
                    p = Pattern.compile("^IE-(\\d+)$");
                    // IE-1 or IE-2 locks the main channel to Ethernet or WIFI, but only when the
                    // stored "mc" config value has "0" as its second sub-value.
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        try {

                            ValueDescription val = device.getConfigMap().get("mc");
                            if (val != null
                                    && val.getSubValues() != null
                                    && val.getSubValues().get(1) != null
                                    && "0".equals(((SubValue) val.getSubValues().get(1)).getValue())) {
                                if ("1".equals(m.group(1))) {
                                    if (device.getMainLinkStatus() != LinkStatus.Ethernet
                                            || !device.isLockMainChannel()) {
                                        ((Device) device).setMainLinkStatus(LinkStatus.Ethernet);
                                        device.setLockMainChannel(true);
                                        changed = true;
                                    }
                                } else if ("2".equals(m.group(1))) {
                                    if (device.getMainLinkStatus() != LinkStatus.WIFI
                                            || !device.isLockMainChannel()) {
                                        ((Device) device).setMainLinkStatus(LinkStatus.WIFI);
                                        device.setLockMainChannel(true);
                                        changed = true;
                                    }
                                }
                            }
                            config = true;
                        } catch (Exception ex) {
                            Log.log(logName, getContext(dev)).warn(ex,ex);
                        }
                    }
                    //Основной канал

                    p = Pattern.compile("^MC-(\\d+)$");
                    // MC-1 locks the main channel to GPRS. Any other value picks WIFI when the
                    // stored "ie" value has "2" as its second sub-value, and Ethernet otherwise.
                    m = p.matcher(token.trim());
                    if (m.find()) {

                        if ("1".equals(m.group(1))) {
                            if (device.getMainLinkStatus() != LinkStatus.GPRS
                                    || !device.isLockMainChannel()) {
                                ((Device) device).setMainLinkStatus(LinkStatus.GPRS);
                                device.setLockMainChannel(true);
                                changed = true;
                            }
                        } else {
                            ValueDescription val = device.getConfigMap().get("ie");
                            if (val == null
                                    && (device.getMainLinkStatus() != LinkStatus.Ethernet
                                    || !device.isLockMainChannel())) {
                                ((Device) device).setMainLinkStatus(LinkStatus.Ethernet);
                                device.setLockMainChannel(true);
                                changed = true;
                            } else if (val != null
                                    && val.getSubValues() != null
                                    && val.getSubValues().get(1) != null
                                    && "2".equals(((SubValue) val.getSubValues().get(1)).getValue())
                                    && (device.getMainLinkStatus() != LinkStatus.WIFI
                                    || !device.isLockMainChannel())) {
                                ((Device) device).setMainLinkStatus(LinkStatus.WIFI);
                                device.setLockMainChannel(true);
                                changed = true;
                            } else if (device.getMainLinkStatus() != LinkStatus.Ethernet
                                    || !device.isLockMainChannel()) {
                                ((Device) device).setMainLinkStatus(LinkStatus.Ethernet);
                                device.setLockMainChannel(true);
                                changed = true;
                            }
                        }

                        config = true;
                    }

                    boolean ecKey = false;

                    // EC- closes a configuring round. If one had started, the configurator flags
                    // move from started to complete, and KtsHelper records the end either way. It
                    // also allows the removal step below when the device is configuring.
                    p = Pattern.compile("^EC-$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;
                        ecKey = true;

                        //Если это сообщение конца конфигурирования, значит сброшено состояние,
                        //Это время можно считать началом окончания конфигурирования

                        if (((Device) device).isConfiguringStarted()) {
                            ((Device) device).setConfiguringComplete(true);
                            ((Device) device).setConfiguringEnable(true);
                            ((Device) device).setConfiguringStarted(false);

                            ((Device) device).setGuardStatusTime(AtomTime.currentTime());

                            changed = true;
                        }

                        KtsHelper.addEndConfigData(device.getId());
                    }


                    //ПАРСИНГ ДЛЯ ПЭН
                    //ЗДЕСЬ СЧИТЫВАЕМ ЧИСЛО ПЭН, ТЕПЕРЬ МОЖЕМ КОНФИГУРИРОВАТЬ
                    p = Pattern.compile("^BC-(\\d+)$");
                    // BC-n stores the maximum number of keys, marks the BC key as present, and
                    // starts configuring if no round is running.
                    m = p.matcher(token.trim());
                    if(m.find())
                    {

                        config = true;
                        ((Device) device).setConfiguringEnable(true);
                        changed = true;

                        //считываем количество ПЭН
                        int keysAmount=Integer.parseInt(m.group(1));
                        ((Device) device).setKeysMaxAmount(keysAmount);

                        ((Device) device).setKeyBCPresent(true);

                        if(!device.isConfiguring()) startDeviceConfiguring(device);
                    }

                    //НАРЯДНЫЙ ПЭН

                    p = Pattern.compile("^VC-(\\d+)$");
                    // VC- stores the burn key on the device and passes it to
                    // GuardFactory.updateBurnVCKeys.
                    m = p.matcher(token.trim());
                    if (m.find()) {

                        String vcKey=m.group(1);

                        ((Device) device).setBurnVCKey(vcKey);
                        GuardFactory.getInstance().updateBurnVCKeys(vcKey);
                        changed = true;
                    }

                    //Стирание неактуальных конфигов прибора после его конфигурирования
                    if(ecKey && device.isConfiguring())   
                    {
                        // After EC- in a configuring round, items not actualized in this round are
                        // removed. Sections are removed only if some section was actualized.
                        // Sensors are removed per kind: extender-bound ones only if some
                        // extender-bound sensor was actualized, and wired ones likewise.
                        Set<Object> toDelete = new HashSet<>();                        

                        if(removeSections)
                        {
                            //Удаляем зоны, которых вообще нет
                            for(ISection s:device.getSections()){
                                if(!s.isActualized())toDelete.add(s);
                            }

                            if(toDelete.size()!=device.getSections().size())
                                for(Object s:toDelete){
                                    device.removeSection((ISection) s);
                                    changed = true;
                                    Log.log(logName, getContext(dev)).debug("NOT Actualized Device id:" + device.getId() + ", REMOVE Section:" + ((ISection)s).getIndex());
                                }
                        }

                        if(removeSensors)
                        {
                            //Удаляем шлейфы, которых вообще нет
                            toDelete.clear();

                            boolean pure = false,extr = false;

                            for(ISensor s:device.getSensors()){
                                if(!s.isActualized()) 
                                    toDelete.add(s);
                                else
                                {
                                    if(s.getExtenderIndex()>0)
                                        extr = true;
                                    else
                                        pure = true;
                                }
                            }

                            if(extr||pure)
                                for(Object s:toDelete){
                                    if((((ISensor) s).getExtenderIndex()>0&&extr)||(((ISensor) s).getExtenderIndex()<=0&&pure)){
                                        device.removeSensor((ISensor) s);
                                        Log.log(logName, getContext(dev)).debug("NOT Actualized Device id:" + device.getId() + ", REMOVE Sensor:" + ((ISensor)s).getIndex());
                                        changed = true;
                                    }
                                }
                        }

                        // Ending the round here stops a later EC- in the same text from repeating
                        // the removal.
                        device.setConfiguring(false);
                        finalize = true;                        
                    }
                }
            }                                
                    
            // After any change, the descriptor is saved and each object owning a section is
            // recalculated, or the device itself when no section has an object, and then the
            // device is broadcast.
            if(changed)
            {
                //В любом случае, по итогу обработки порции обновим прибор

                ((Device) device).setEPPSDevice(false);
                ((Device) device).update();                

                //сначала надо определить, какие объекты надо обновить
                Set<Long> objects=new HashSet<>();                

                for(ISection s:device.getSections()) 
                    if(s.getObjectID()!=-1L) 
                        objects.add(s.getObjectID());                    

                if(!objects.isEmpty())
                    for(long id:objects)
                        try {
                            ((GuardObject) GuardFactory.getInstance().getObject(id)).calcCondition(null);
                        } catch (ObjectNotFoundException ex) {                            
                            Log.log(logName, getContext(dev)).warn(ex,ex);
                        }
                else
                    device.calcCondition();

                //Тут отправка статуса устройства

                BroadcastFactory.getInstance().broadcast(device);
            }

            // True when any configuration token was recognised, whether or not it changed
            // anything.
            return config;

        }

    }

    /**
     * Returns a read-only list that builds each token on demand, so a large range allocates
     * nothing up front. The size is to - from + 1, capped at Integer.MAX_VALUE, so 2 to 4 gives 3.
     */
    private static List<String> expandRange(final String name, final int from, final int to, final String value) {
        final int size = to < from ? 0 : (int) Math.min(Integer.MAX_VALUE, (long) to - from + 1);
        return new AbstractList<String>() {
            @Override
            public String get(int index) {
                return name + (from + index) + "-" + value;
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    /**
     * Raises one BATTERY_CAPACITY event per target for a battery token. Any error, including a
     * malformed value, is only logged.
     */
    private void checkBattery(String token, IDevice device, Logger log, PK4Device dev) {
        try {
            boolean boccurrs = false;
            // The same token is accepted in Cyrillic or in Latin transliteration. Only a whole
            // trimmed token matches.
            Pattern pt = Pattern.compile("^БАТАРЕЯ-(.+)$");
                                Matcher mt = pt.matcher(token.trim());
            if (mt.find()) {
                boccurrs = true;
            } else {
                pt = Pattern.compile("^BATAREYA-(.+)$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    boccurrs = true;
                }
            }
            if (boccurrs) {
                // The version is the text after the first dot of the captured part. "БАТАРЕЯ-x.85"
                // gives "85". Without a dot the index fails, and the error is logged by the catch
                // below.
                String value = mt.group(1).split("\\.")[1];
                // In engineer mode one envelope is sent with object id -1. Otherwise one is sent
                // per object, so a device with no objects produces none.
                if (device.isEngineerMode()) {
                    generateEnvelope(Event.BATTERY_CAPACITY, dev, device, -1L, value);
                } else {
                    for (long id : (Set<Long>) (Set) device.getObjects()) {
                        generateEnvelope(Event.BATTERY_CAPACITY, dev, device, id, value);
                    }
                }
            }
        } catch (Exception ex) {
            log.error(ex, ex);
        }
    }

    /**
     * The battery and signal tokens share this builder. Its exceptions go to the caller, unlike
     * emitCustomMessage, which catches them.
     */
    private void generateEnvelope(Event event, PK4Device dev, IDevice d, Long objectID, String description)
                      throws TableNotFoundException, ConvertNotFoundException, SQLException {
        Envelope env = new Envelope(1L, event.getCode());
        env.setDeviceID(d.getId());
        env.setInfo(description);
        env.setObjectID(objectID);
        env.setChannelType(channelType);
        env.setPort(dev.getPort());
        env.setProtocol(dev.getProtocol());
        env.setLinkStatus(d.getLinkStatus());
        // The envelope is dumped before it is handed to the event factory.
        dumpEnvelope(dev, env);
        EventFactory.getInstance().handle(env);
    }

    @Override
    public Object getKeyIdent(IChannel channel) {
        // A missing id6 or sn6 becomes "0". For example, id6 "12" with no sn6 gives "12:0". The
        // devices map is keyed by this value, so both halves must match for lookup and removal.
        return (channel.getParameter("id6") == null ? "0" : channel.getParameter("id6")) + 
                ":" + (channel.getParameter("sn6") == null ? "0" : channel.getParameter("sn6"));
    }

    /**
     * Only id6 is compared, so channels that differ only in serial compare equal.
     */
    @Override
    public Object getComparableIdent(IChannel channel) {
        return (channel.getParameter("id6") == null ? "0" : channel.getParameter("id6") + "");
    }

    @Override
    public Object getHardwareIdent(IChannel channel) {
        // Returns the serial as text, or "0" when the channel has none.
        return (channel.getParameter("sn6") == null ? "0" : channel.getParameter("sn6") + "");
    }

    private String getLogName(Protocol p) {
        // Gives "rc-TcpPK4Jupiter" for TCP and "rc-UdpPK4Jupiter" for anything else.
        return "rc-" + getDriverName(p);
    }

    private String getDriverName(Protocol p) {
        // Every protocol other than TCP is named as UDP.
        return p == Protocol.TCP ? "TcpPK4Jupiter" : "UdpPK4Jupiter";
    }

    private static String getContext(PK4Device dev) {
        // A null device still yields a log context rather than failing.
        if (dev != null) {
            // The context is the packed id and serial in hex, followed by the version.
            return Toolbox.toHex(Toolbox.packId6(dev.getIdLong())) + ":" + 
                  Toolbox.toHex(Toolbox.packId6(dev.getHwLong())) + " " + dev.getVersion();
        } else {
            return "null device";
        }
    }

    @Override
    public void unregister(IDevice dev) {
        try {
            // findLocker is static, so all driver instances serialize registration changes on one
            // lock.
            synchronized(findLocker) {
                // The channel's key ident has the same "id6:sn6" form as the map keys.
                Object ident = dev.getChannel(channelType).getKeyIdent();
                PK4Device d = devices.get(ident);
                if (d != null) {
                    d.setDescriptor(null);
                    // A key drop is sent only to an online device that is neither in engineer mode
                    // nor marked as keeping its key. The channel's temporary key is reset to the
                    // default before the change is started.
                    if (d.isOnline() && ! (dev.isEngineerMode() || dev.isKeyNoChange())) {
                        Channel channel = (Channel) dev.getChannel(ChannelType.PK4);
                        channel.setParameter("keyTemporary", Toolbox.defaultKeyCipher());

                        d.setTodelete(true);
                        Log.log(getLogName(d.getProtocol())
                              , getContext(d)
                        ).info(d.getId() + ": device unregistered and key drop");

                        boolean keyDropStarted = false;
                        try {
                            keyDropStarted = initiateKeyChange(d, Toolbox.defaultKeyCipher());
                        } catch (PK4Exception ex) {
                            Log.log(getLogName(d.getProtocol())
                                  , getContext(d)
                            ).warn(ex, ex);
                        }
                        // If the key drop could not be sent, the entry is removed now. Otherwise
                        // it stays until temporaryKeyPassed sees the todelete mark.
                        if (!keyDropStarted) {
                            devices.remove(ident);
                        }
                    } else {
                        devices.remove(ident);
                        Log.log(getLogName(d.getProtocol())
                              , getContext(d)
                        ).info(d.getId() + ": device unregistered");
                    }
                }
            }
        } catch (ChannelNotFoundException ex) {}
    }

    @Override
    public boolean isRegistered(IDevice dev) {
        // A device without this driver's channel type counts as unregistered.
        try {
            return devices.containsKey(dev.getChannel(channelType).getKeyIdent());
        } catch (ChannelNotFoundException ex) {
            return false;
        }
    }

    @Override
    public boolean wakeUp(Map<String, Object> context) {
        // A null context skips all timer checks but still reports success.
        if (context == null) {
            return true;
        }
        if (!context.containsKey("lastCheck")) {
            context.put("lastCheck", new Timestamp(0l));
        }
        // Because lastCheck is overwritten on every call, the timers run only when this call comes
        // at least 1000 ms after the previous call, not after the previous run. On the first call
        // lastCheck is 0, so all three run at once.
        long period = AtomTime.currentTime().getTime() - ((Timestamp) context.get("lastCheck")).getTime();
        if (period >= 1000) {
            checkWatchdogTimer();
        }
        if (period >= 1000) {
            checkKeyTimer();
        }
        if (period >= 1000) {
            checkCommandTimer();
        }
        context.put("lastCheck", AtomTime.currentTime());
        return true;
    }

    @Override
    public boolean isCommandSupport() {
        return true;
    }
    
    @Override
    public String getAvailableVersion(String deviceType) {
        PK4DeviceType type = PK4DeviceType.getValue(deviceType);
        // Known device types take priority over burn keys. When a coprocessor version exists the
        // result is "base,coprocessor", for example "2.1,1.0". An unknown type gives "".
        if (type != null) {
            if (type.getVersionSoprocessor().isEmpty()) {
                return type.getVersion();
            } else {
                return type.getVersion() + ","+type.getVersionSoprocessor();
            }
        }
        for (BurnVCKey key : GuardFactory.getInstance().getBurnVCKeys()) {
            if (key.getValue().equals(deviceType)) {
                if (key.getCoprocessorVersion().isEmpty()) {
                    return key.getFirmwareVersion();
                } else {
                    return key.getFirmwareVersion() + ","+key.getCoprocessorVersion();
                }
            }
        }
        return "";
    }

    @Override
    public void checkAvailableVersions() {
        for (final PK4DeviceType type : PK4DeviceType.values()) {
            // One unjoined thread is started per type and per burn key, so this returns before any
            // check finishes.
            new Thread(() -> {
                checkAvailableVersion(type);
            }).start();
        }
        for (final BurnVCKey key : GuardFactory.getInstance().getBurnVCKeys()) {
            new Thread(() -> {
                checkAvailableVersion(key);
            }).start();
        }
    }

    private void checkAvailableVersion(PK4DeviceType type) {
        if (type != null) {
            // Base and coprocessor URLs share one root: the local repository when it is enabled,
            // otherwise the configured firmware URL.
            StringBuilder url = new StringBuilder();
            StringBuilder urlcoproccesor = new StringBuilder();
            Log.log("server-firmware", name)
                    .debug("Проверка наличия обновлений для прибора " + type.name() + "(" + type.getDescription() + ")");
            if (Settings.getInstance().get("server.firmware.option.local", false)) {
                Log.log("server-firmware", name)
                        .debug("Используется локальный репозиторий");
                // The local repository is reached on localhost, port 9990 unless configured.
                int port = Settings.getInstance().get("server.firmware.local.port", SettingsDefaults.SERVER_FIRMWARE_LOCAL_PORT);
                url.append("http://localhost:").append(port).append("/firmware/");
                urlcoproccesor.append("http://localhost:").append(port).append("/firmware/");
            } else {
                String firmwareUrl = Settings.getInstance().get("server.firmware.url", "http://download.firmware-vendor.example/firmware/");
                url.append(firmwareUrl);
                urlcoproccesor.append(firmwareUrl);
            }
            // For category "A" and code 7 this gives ".../a-7/update.txt", and the coprocessor
            // file is ".../a-7/1/update.txt".
            url.append(type.getCategory().name().toLowerCase()).append("-").append(type.getCode()).append("/update.txt");
            urlcoproccesor.append(type.getCategory().name().toLowerCase()).append("-").append(type.getCode()).append("/1/update.txt");
            Log.log("server-firmware", name).debug("URL Базовый    : " + url);
            Log.log("server-firmware", name).debug("URL Сопроцессор: " + urlcoproccesor);
            // The base and coprocessor requests share one try, so a failure on the base file also
            // skips the coprocessor check. FileNotFoundException is dropped without logging; any
            // other error is logged as a warning.
            try {
                String str = HttpHelper.httpRequest(url.toString(), null, "utf-8");
                Log.log("server-firmware", name).debug("Базовый: " + str);
                // The greedy prefix jumps to the last underscore, and the lazy group stops at the
                // first non-word character after it. "a_b_105.bin" yields "105", while
                // "fw_1.2.bin" yields only "1". A line with no non-word character after the
                // version does not match.
                Pattern pattern = Pattern.compile(".*_(.*?)[\\W].*");
                Matcher matcher = pattern.matcher(str);
                if (matcher.find()) {
                    String version = matcher.group(1);
                    Log.log("server-firmware", name).debug("Базовый: версия: " + version);
                    // Only a differing version is stored on the type, and getAvailableVersion then
                    // reports it.
                    if (!version.equals(type.getVersion())) {
                        type.setVersion(version);
                        Log.log("server-firmware", name).debug("Версия для обновления " + type.getDescription() + ": " + version);
                    }
                } else {
                    Log.log("server-firmware", name).warn("Базовый: версия в строке не найдена");
                }

                String str2 = HttpHelper.httpRequest(urlcoproccesor.toString(), null, "utf-8");
                Log.log("server-firmware", name).debug("Сопроцессор: " + str2);
                Matcher matcher2 = pattern.matcher(str2);
                if (matcher2.find()) {
                    String version = matcher2.group(1);
                    Log.log("server-firmware", name).debug("Сопроцессор: версия: " + version);
                    if (!version.equals(type.getVersionSoprocessor())) {
                        type.setVersionSoprocessor(version);
                        Log.log("server-firmware", name).debug("Версия сопроцессора для обновления " + type.getDescription() + ": " + version);
                    }
                } else {
                    Log.log("server-firmware", name).warn("Сопроцессор: версия в строке не найдена");
                }

            } catch (FileNotFoundException ex) {
            } catch (Exception ex) {
                Log.log("server-firmware", name).warn(ex, ex);
            }
        }
    }

    /**
     * Works like the check for device types, but is keyed by the burn key's value instead of
     * category and code, and the versions found are stored on the key.
     */
    private void checkAvailableVersion(BurnVCKey key) {
        if (key != null) {
            StringBuilder url = new StringBuilder();
            StringBuilder urlcoproccesor = new StringBuilder();
            if (Settings.getInstance().get("server.firmware.option.local", false)) {
                Log.log("server-firmware", name)
                        .debug("Используется локальный репозиторий");
                int port = Settings.getInstance().get("server.firmware.local.port", SettingsDefaults.SERVER_FIRMWARE_LOCAL_PORT);
                url.append("http://localhost:").append(port).append("/firmware/");
                urlcoproccesor.append("http://localhost:").append(port).append("/firmware/");
            } else {
                String firmwareUrl = Settings.getInstance().get("server.firmware.url", "http://download.firmware-vendor.example/firmware/");
                url.append(firmwareUrl);
                urlcoproccesor.append(firmwareUrl);
            }
            // Burn keys use their lowercased value as the directory, with "/1/" for the
            // coprocessor.
            url.append(key.getValue().toLowerCase()).append("/").append("update.txt");
            urlcoproccesor.append(key.getValue().toLowerCase()).append("/1/").append("update.txt");
            Log.log("server-firmware", name).debug("URL Базовый    : " + url);
            Log.log("server-firmware", name).debug("URL Сопроцессор: " + urlcoproccesor);
            try {
                String str = HttpHelper.httpRequest(url.toString(), null, "utf-8");
                Log.log("server-firmware", name).debug("Базовый: " + str);
                // Uses the same version pattern as the device-type check.
                Pattern pattern = Pattern.compile(".*_(.*?)[\\W].*");
                Matcher matcher = pattern.matcher(str);
                if (matcher.find()) {
                    String v = matcher.group(1);
                    Log.log("server-firmware", name).debug("Базовый: версия: " + v);
                    if (!v.equals(key.getFirmwareVersion())) {
                        key.setFirmwareVersion(v);
                    }
                } else {
                    Log.log("server-firmware", name).warn("Базовый: версия в строке не найдена");
                }

                String str2 = HttpHelper.httpRequest(urlcoproccesor.toString(), null, "utf-8");
                Log.log("server-firmware", name).debug("Сопроцессор: " + str2);
                Matcher matcher2 = pattern.matcher(str2);
                if (matcher2.find()) {
                    String cv = matcher2.group(1);
                    Log.log("server-firmware", name).debug("Сопроцессор: версия: " + cv);
                    if (!cv.equals(key.getCoprocessorVersion())) {
                        key.setCoprocessorVersion(cv);
                    }
                } else {
                    Log.log("server-firmware", name).warn("Сопроцессор: версия в строке не найдена");
                }

            } catch (FileNotFoundException ex) {
            } catch (Exception ex) {
                Log.log("server-firmware", name).warn(ex, ex);
            }

        }
    }

    @Override
    public String getTypeDescription(String deviceType) {
        PK4DeviceType type = PK4DeviceType.getValue(deviceType);
        if (type != null) {
            return type.getDescription();
        } else if (!deviceType.isEmpty()) {
            // For unknown types a leading j or s labels the rest of the code. "j12" gives "Юпитер
            // (12)". Other or empty values are returned unchanged.
            switch (deviceType.toLowerCase().charAt(0)) {
                case 'j': {
                    return "Юпитер (" + deviceType.substring(1) + ")";
                }
                case 's': {
                    return "Сатурн (" + deviceType.substring(1) + ")";
                }
            }
        }
        return deviceType;
    }

    public Map<Long, Integer> getResetCounter() {
        return resetCounter;
    }

    /**
     * The part after the first dot is hex. It is cut into 15-byte records keyed by their "id". For
     * example, 90 hex characters make 3 records. Input without a dot or with bad hex throws before
     * the try.
     */
    private static Map<Long, JsonObject> extractDataEventsFromPK4Array(String data, String logName, PK4Device dev) {
        Map<Long, JsonObject> result = new ConcurrentHashMap<>();
        // Only the second dot-separated part is read, and any further parts are ignored.
        String[] split = data.split("\\.");
        byte[] body = DatatypeConverter.parseHexBinary(split[1]);
        try {
            for (int i = 0; i < body.length; i += 15) 
            {
                ByteArray currentMessage = new ByteArray().copy(body, i, 15);
                JsonObject message = extractDataEventsFromPK4Array(currentMessage);
                // A repeated id replaces the earlier record. An error stops the loop but keeps the
                // records already parsed.
                result.put(message.get("id").getAsLong(), message);
            }
        }
        catch (Exception ex) {
            Log.log(logName, getContext(dev)).error(ex, ex);
        }
        return result;
    }

    private static JsonObject extractDataEventsFromPK4Array(ByteArray message) {
        JsonObject result = new JsonObject();

        // The unpack order must match the record layout: timestamp, DWord id, Word event, then the
        // part, zone, user, extender and state bytes.
        Date d = new Date(message.unpackTimestamp().getTime());

        // SimpleDateFormat is not thread-safe, so fresh instances are made on each call.
        SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
        // Formatting in GMT keeps the date and time independent of the server's time zone.
        formatDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        formatTime.setTimeZone(TimeZone.getTimeZone("GMT"));

        result.addProperty("date", formatDate.format(d));
        result.addProperty("time", formatTime.format(d));

        result.addProperty("id", message.unpackDWord() + "");
        result.addProperty("event", message.unpackWord() + "");
        result.addProperty("part", message.unpackByte() + "");
        result.addProperty("zona", message.unpackByte() + "");
        result.addProperty("user", message.unpackByte() + "");

        int extender = message.unpackByte();

        int state = message.unpackByte();
        // бит 0x20 в состоянии: номер расширителя относится к радиосети
        if ((state & 0x20) == 0x20) {
            result.addProperty("rnet", extender + "");
            result.addProperty("ext", "0");
        } else {
            result.addProperty("rnet", "0");
            result.addProperty("ext", extender + "");
        }
        result.addProperty("state", state + "");

        return result;
    }

    public void isZS(IDevice d, String token, boolean changed,
            String logName, PK4Device dev) {
        // A token like "ZS-3.1,5,7" actualizes sensors 1, 5 and 7. Zones are ignored when the
        // count is 0, and zone 0 and empty entries are skipped.
        Pattern pt = Pattern.compile("^ZS-(\\d+)\\.(.+)$");
        Matcher mt = pt.matcher(token.trim());

        if (mt.find()) {
            int count = Integer.parseInt(mt.group(1));
            String[] zones = mt.group(2).split(",");
            if (count > 0) {
                for (String z : zones) {
                    if (!z.isEmpty()) {
                        int sCode = Integer.parseInt(z);
                        if (sCode != 0) {

                            ISensor s = null;
                            try {
                                s = d.getSensorByIndex(sCode);
                            } catch (SensorNotFoundException ex) {
                                // Sensors not yet known are created and always placed in section
                                // 1.
                                s = new Sensor();
                                s.setIndex(sCode);
                                s.setSectionIndex(1);

                                d.addSensor(s);
                                changed = true;

                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Sensor:" + sCode);
                            }

                            s.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Tail:" + sCode);
                        }
                    }
                }
            }
        }
    }

    private boolean isXXDS(IDevice d, String token, String logName, PK4Device dev) {
        boolean changed = false;
        Pattern pt = Pattern.compile("^XXDS(\\d+)-(.+)$");
        Matcher mt = pt.matcher(token.trim());

        // XXDSindex-fields makes the extender a radio extender, creating it if missing, and
        // applies the flag bits. XXDS2-a.b.c.d.e.5,0 gives flags 5, which sets box opened and
        // reserved power.
        if (mt.find()) {
            int code = Integer.parseInt(mt.group(1));
            String[] body = mt.group(2).split("\\.");

            IExtender e;

            try {
                e = d.getExtenderByIndex(ExtenderType.URadio, code);
            } catch (ExtenderNotFoundException ex) {
                e = new Extender();
                e.setIndex(code);

                d.getExtenders().add(e);
                changed = true;

                Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Extender:" + code);
            }

            // The type is forced on both found and newly created extenders.
            e.setType(ExtenderType.URadio);
            try {
                // Flags are the first comma-separated value of the sixth dot-separated field. Bit
                // 0x01 is box opened, 0x04 is reserved power and 0x100 is link fault. For example,
                // 261 (0x105) sets all three.
                int flags = Integer.parseInt(body[5].split("\\,")[0]);
                // The parser is called before "|| changed" so every flag parser always runs.
                // Reversing the operands would skip the rest once changed is true.
                changed = parseXXDSBoxOpened(e, flags) || changed;
                changed = parseXXDSReserverPower(e, flags) || changed;
                changed = parseXXDSChannelFail(d, e, flags) || changed;
            } catch (NumberFormatException | IndexOutOfBoundsException ex) {
                Log.log(logName, getContext(dev)).error(token, ex);
            }

        }
        return changed;
    }

    /**
     * Changes the extender only when the bit and the stored state differ, and reports whether it
     * did. The other two flag parsers work the same way.
     */
    private boolean parseXXDSBoxOpened(IExtender extender, int flags) {
        boolean changed = false;
        int isActive = flags & 0x01;
        if ((isActive != 0) && !extender.isBoxOpened()) {
            extender.setBoxOpened(true);
            changed = true;
        } else if ((isActive == 0) && extender.isBoxOpened()) {
            extender.setBoxOpened(false);
            changed = true;
        }
        return changed;
    }

    private boolean parseXXDSReserverPower(IExtender extender, int flags) {
        boolean changed = false;
        int isActive = flags & 0x04;
        if ((isActive != 0) && !extender.isReservedPower()) {
            extender.setReservedPower(true);
            changed = true;
        } else if ((isActive == 0) && extender.isReservedPower()) {
            extender.setReservedPower(false);
            changed = true;
        }
        return changed;
    }

    private boolean parseXXDSChannelFail(IDevice device, IExtender extender, int flags) {
        boolean changed = false;
        int isActive = flags & 0x100;
        if ((isActive != 0) && !extender.isLinkFault()) {
            ((Extender) extender).setLinkFault();
            changed = true;
        } else if ((isActive == 0) && extender.isLinkFault()) {
            ((Extender) extender).setLinkRestore(device);
            changed = true;
        }
        return changed;
    }

    private boolean parseUA(IDevice device, String token, String logName, PK4Device dev) {
        Pattern pt = Pattern.compile("^UA(\\d+)-(.*)$");
        Matcher mt = pt.matcher(token);
        if (mt.find()) {
            try {
                String keyNumber = mt.group(1);
                String data = mt.group(2);

                // A key is enabled only when its data has more than one character. "UA3-" and
                // "UA3-0" give false, and "UA3-12" gives true.
                KtsHelper.addKeyEnabledData(device.getId(), keyNumber, (data.length() > 1));
            } catch (Exception ex) {
                Log.log(logName, getContext(dev)).error(token, ex);
            }
            // True means the token matched, even if storing it failed and was logged.
            return true;
        } else {
            return false;
        }
    }

    private boolean parseUZ(IDevice device, String token, String logName, PK4Device dev) {
        Pattern pt = Pattern.compile("^UZ(\\d+)-(.*)$");
        Matcher mt = pt.matcher(token);
        if (mt.find()) {
            try {
                String keyNumber = mt.group(1);
                String data = mt.group(2);

                List<Integer> sections = new ArrayList<>();

                // An empty list goes to KtsHelper when nothing follows the dash. Any non-numeric
                // entry throws before KtsHelper is called, so nothing is stored for that token.
                if (!data.isEmpty()) {
                    for (String number : Arrays.asList(data.split(","))) {
                        sections.add(Integer.parseInt(number));
                    }
                }

                KtsHelper.addSectionsData(device.getId(), keyNumber, sections);
            } catch (Exception ex) {
                Log.log(logName, getContext(dev)).error(token, ex);
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean parseXXNB(IDevice device, String token, String logName, PK4Device dev) {
        // The pattern needs XXNB index-count followed by a dot or a backslash. XXNB1-2.9,5,0,0
        // registers key 5 for its short press.
        Pattern pt = Pattern.compile("^XXNB(\\d+)-(\\d+)[\\\\.](.*)$");
        Matcher mt = pt.matcher(token);
        if (mt.find()) {
            try {
                String data = mt.group(3);

                if (!data.isEmpty()) {
                    List<String> splittedData = Arrays.asList(data.split(";"));
                    // Each ';'-separated button needs four comma fields: short function, short
                    // key, long function, long key. Keys whose function is "9" are registered. A
                    // short button entry throws, but buttons before it are already registered.
                    for (String buttonData : splittedData) {
                        String[] buttonModes = buttonData.split(",");
                        String functionShort = buttonModes[0];
                        String keyShort = buttonModes[1];

                        String functionLong = buttonModes[2];
                        String keyLong = buttonModes[3];

                        if (functionShort.equals("9")) {
                            KtsHelper.addKtsData(device.getId(), keyShort);
                        }

                        if (functionLong.equals("9")) {
                            KtsHelper.addKtsData(device.getId(), keyLong);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.log(logName, getContext(dev)).error(token, ex);
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean isXOType1(IDevice device, String token, String logName, PK4Device dev) {
        boolean changed = false;
        Pattern pt = Pattern.compile("^XO(\\d+)-(.*)$");
        Matcher mt = pt.matcher(token);

        if (mt.find()) {
            int sectionIndex = Integer.parseInt(mt.group(1));
            // The delay arrives in seconds and is stored in milliseconds. For example, "XO3-30"
            // sets section 3 to 30000.
            long delay = 1000 * Long.parseLong(mt.group(2));

            // Section index 0 is ignored.
            if (sectionIndex > 0) {
                Section section = null;

                try {
                    section = (Section) device.getSectionByIndex(sectionIndex);
                } catch (SectionNotFoundException ex) {
                    section = new Section();

                    section.setIndex(sectionIndex);
                    // A new section gets its delay here, so the comparison below reports no second
                    // change.
                    section.setDelay(delay);

                    changed = true;

                    device.addSection(section);

                    Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Section:" + sectionIndex + " Delay:" + delay);
                }

                if (section.getDelay() != delay) {
                    changed = true;
                    section.setDelay(delay);
                }

                section.setActualized(true);
                Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + sectionIndex + " Delay:" + delay);
            }
        }

        return changed;
    }

    private boolean isXOType2(IDevice device, String token, String logName, PK4Device dev) {
        boolean changed = false;
        // "XO-n", which has no index, applies one delay to all existing sections and never creates
        // any.
        Pattern pt = Pattern.compile("^XO-(.*)$");
        Matcher mt = pt.matcher(token);

        if (mt.find()) {

            // For example, XO-15 sets 15000 on every section.
            long delay = 1000 * Long.parseLong(mt.group(1));

            List<ISection> sections = device.getSections();

            for (ISection section : sections) {
                if (section.getDelay() != delay) {
                    changed = true;
                    section.setDelay(delay);
                    Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + section.getIndex() + " Delay:" + delay);
                }
            }
        }

        return changed;
    }

    private void parseTestPacket3(IDevice d, PK4Device device, PK4MessageSubpacket p, String logName) {

        if (d != null) {
            byte[] data = p.getData();

            // первый байт задаёт число бит, округляем вверх до целых байт
            byte infoByte = data[0];
            // The first byte is a bit count, rounded up to whole bytes. For example, 13 gives 1 +
            // 1 = 2 bytes, and 16 gives exactly 2.
            int bytes = (infoByte / 8) + (((infoByte % 8) > 0) ? 1 : 0);

            DutyModData dutyModData = d.getDutyModData();
            // The copy is taken before compile() changes the shared object. Without it,
            // broadcastDutyMode would compare the object with itself and never broadcast.
            DutyModData copy = dutyModData.copy();

            dutyModData.compile(bytes, data);

            // Device fields change only once the duty-mode data is complete. An incomplete packet
            // only refreshes the last-packet time below.
            if (dutyModData.isReady()) {
                setActiveChannel(d, dutyModData);

                setPowerState((Device) d, dutyModData);

                d.setBoxOpened(dutyModData.isTamperOpened());

                d.setReservedSim(dutyModData.isReservedSim());

                setMainChannel(d, dutyModData);

                broadcastDutyMode(dutyModData, copy, logName, d, device);
            }

            // The last-packet time is updated whether or not the data was ready. A failure here is
            // only logged as a warning.
            try {
                d.updateLastPacketTime(channelType, AtomTime.currentTime());
            } catch (Exception ex) {
                Log.log(logName, getContext(device)).warn(ex, ex);
            }
        }
    }

    private void setActiveChannel(IDevice d, DutyModData dutyModData) {
        // The link status changes only if the reported channel is allowed; otherwise the previous
        // status stays. SIM channels also switch which phone is active.
        switch (dutyModData.getActiveChannel()) {
            case ETHERNET:
                if (dutyModData.isEthernetAllowed()) {
                    d.setLinkStatus(LinkStatus.Ethernet);
                }
                break;
            case WIFI:
                if (dutyModData.isWifiAllowed()) {
                    d.setLinkStatus(LinkStatus.WIFI);
                }
                break;
            case GPRS_SIM1:
                if (dutyModData.isGprsSim1Allowed()) {
                    d.setLinkStatus(LinkStatus.GPRS);
                    changeActivePhones(d, 1);
                }
                break;
            case GPRS_SIM2:
                if (dutyModData.isGprsSim2Allowed()) {
                    d.setLinkStatus(LinkStatus.GPRS);
                    changeActivePhones(d, 2);
                }
                break;
            case SMS_SIM1:
                if (dutyModData.isSmsSim1Allowed()) {
                    d.setLinkStatus(LinkStatus.SMS);
                    changeActivePhones(d, 1);
                }
                break;
            case SMS_SIM2:
                if (dutyModData.isSmsSim2Allowed()) {
                    d.setLinkStatus(LinkStatus.SMS);
                    changeActivePhones(d, 2);
                }
                break;
            case CSD_SIM1:
                if (dutyModData.isCsdSim1Allowed()) {
                    d.setLinkStatus(LinkStatus.CSD);
                    changeActivePhones(d, 1);
                }
                break;
            case CSD_SIM2:
                if (dutyModData.isCsdSim2Allowed()) {
                    d.setLinkStatus(LinkStatus.CSD);
                    changeActivePhones(d, 2);
                }
                break;
        }
    }

    /**
     * Each state sets reserve power and, except for BATTERY, the AKB-connected flag. Unlisted
     * states change nothing.
     */
    private void setPowerState(Device dev, DutyModData dutyModData) {
        switch (dutyModData.getPowerState()) {
            case POWERED_BATTERY_FINE:
                setReservedPower(dev, false);
                dev.setAKBConnected(true);
                break;
            // Running on battery leaves the AKB-connected flag as it was.
            case BATTERY:
                setReservedPower(dev, true);
                break;
            case POWERED_BATTERY_FAIL:
                setReservedPower(dev, false);
                dev.setAKBConnected(false);
                break;
            case ACCUMULATOR_BATTERY_FINE:
                setReservedPower(dev, true);
                dev.setAKBConnected(true);
                break;
            case ACCUMULATOR_BATTERY_FAIL:
                setReservedPower(dev, true);
                dev.setAKBConnected(false);
                break;
        }
    }

    /**
     * Установка работы от резервного питания, если состояние изменилось.
     *
     * @param on - включить или выключить
     */
    private void setReservedPower(Device dev, boolean on) {
        // EventThread is called only on an actual change, so repeated packets raise no duplicate
        // events.
        if (dev.isReservedPower() != on) {
            EventThread.setReservedPower(dev, on);
        }
    }

    private void changeActivePhones(IDevice device, int activePhone) {
        List<IPhone> phones = device.getPhones();
        // This acts only with exactly two phones holding SIM numbers 1 and 2, in either order.
        // Equal or other SIM numbers leave the flags unchanged.
        if (phones.size() == 2) {

            IPhone firstInList = phones.get(0);
            IPhone secondInList = phones.get(1);

            IPhone first = firstInList;
            IPhone second = secondInList;

            if (firstInList.getSimNumber() == secondInList.getSimNumber()) {
                return;
            }

            // The two phones may be in either order. With SIM 2 listed first and SIM 1 second,
            // first still ends up as the SIM 1 phone.
            switch (firstInList.getSimNumber()) {
                case 1:
                    first = firstInList;
                    break;
                case 2:
                    second = firstInList;
                    break;
                default:
                    return;
            }

            switch (secondInList.getSimNumber()) {
                case 1:
                    first = secondInList;
                    break;
                case 2:
                    second = secondInList;
                    break;
                default:
                    return;
            }

            // Any activePhone other than 1 or 2 changes nothing.
            switch (activePhone) {
                case 1:
                    first.setActive(true);
                    second.setActive(false);
                    break;
                case 2:
                    first.setActive(false);
                    second.setActive(true);
                    break;
            }
        }
    }

    private void setMainChannel(IDevice device, DutyModData dutyModData) {
        // Main channels other than Ethernet, WIFI and GPRS leave the main link as it was.
        switch (dutyModData.getMainChannel()) {
            case ETHERNET:
                changeMainChannel(device, LinkStatus.Ethernet);
                break;
            case WIFI:
                changeMainChannel(device, LinkStatus.WIFI);
                break;
            case GPRS:
                changeMainChannel(device, LinkStatus.GPRS);
                break;
        }
    }

    private void changeMainChannel(IDevice device, LinkStatus channel) {
        // This sets and locks the main channel when it differs or is not yet locked. Once it is
        // locked on the same channel, repeated packets change nothing.
        if ((device.getMainLinkStatus() != channel) || !device.isLockMainChannel()) {
            ((Device) device).setMainLinkStatus(channel);
            device.setLockMainChannel(true);
        }
    }

    private void broadcastDutyMode(DutyModData current, DutyModData old,
            String logName, IDevice d, PK4Device device) {
        // This relies on DutyModData.equals. A broadcast failure is logged and not passed on.
        if (!current.equals(old)) {
            try {
                BroadcastFactory.getInstance().broadcast(d);
            } catch (Exception ex) {
                Log.log(logName, getContext(device)).warn(ex, ex);
            }
        }
    }

    private void startDeviceConfiguring(IDevice device) {
        List<ISection> sections = device.getSections();

        // Clearing the flags lets the parsers mark, through setActualized(true), the sections and
        // sensors reported in the new configuration. Extenders are not reset here.
        for (ISection s : sections) {
            s.setActualized(false);
        }

        for (ISensor s : device.getSensors()) {
            s.setActualized(false);
        }
        // This flag lets the next EC- remove unactualized items, and the KS and BC tokens check it
        // before starting another round.
        device.setConfiguring(true);
    }
}
