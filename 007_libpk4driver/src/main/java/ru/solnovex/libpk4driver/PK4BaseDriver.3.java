package ru.solnovex.libpk4driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.solnovex.gost28147_89.GostKey256;
import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4Exception;
import ru.solnovex.libpk4.PK4Protocol;
import ru.solnovex.libpk4.commands.IPK4Command;
import ru.solnovex.libpk4.commands.IPK4CommandCallback;
import ru.solnovex.libpk4.commands.PK4ApplyTemporaryKeyCommand;
import ru.solnovex.libpk4.commands.PK4SetTemporaryKeyCommand;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;
import ru.solnovex.libpk4.packets.PK4MessageSubpacket;
import ru.solnovex.libpk4.packets.PK4SenderPacket;
import ru.solnovex.libpk4.packets.out.IPK4OutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandApplyKey;
import ru.solnovex.libpk5.commands.PK5CommandSetKey;
import ru.solnovex.libpk5.commands.PK5CommandSetKeyOutSubpacket;
import ru.solnovex.libsender.BaseSocketSender;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Event;
import smpo.common.enums.Protocol;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.prototypes.RCPrototype;

public class PK4BaseDriver extends RCPrototype implements IReceiver,
		BaseSocketSender.IErrorNotifier, PK4Protocol.IDeviceManager,
		IPK4CommandCallback {
	private final Map<String, PK4Device> devices = new ConcurrentHashMap<String, PK4Device>();

	/**
	 * A static lock shared by every driver instance, so two packets from one device arriving
	 * together cannot both look up or create its record.
	 */
	private static final Object findLocker = new Object();

	/**
	 * Resolves the stored descriptor for a device that has reported in, creating one in sandbox
	 * mode when the watcher allows it, and caches the result on the device. Exceptions from the
	 * lookup are logged and leave the result null.
	 */
	private IDevice findDeviceDescriptor(PK4Device dev) {
		synchronized (findLocker) {
			IDevice d = null;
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
					d = GuardFactory.getInstance().getDevice(c);
				} catch (DeviceNotFoundException ex) {
					d = null;
				}
				
				if (null == d) { // устройство не найдено по id6 и keyCipher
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

	@Override
	public void temporaryKeyPassed(String id) {
		PK4Device task = devices.get(id + "");
		if (null != task) {
			// Entries marked for deletion are dropped from the map instead of being processed.
			if (task.isTodelete()) {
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
		if (device.getProtocolType() == 32) {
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

		// Every callback, whether delivered or not, removes one queued command from the device's
		// descriptor.
		IDevice d = findDeviceDescriptor(device);
		if (null != d) {
			CommandDescriptor cmd = d.pollCommand();
			Log.log(getLogName(device.getProtocol()), getContext(device))
					.debug("" + device.getId() + ": command polled " + cmd);
		}
	}

	private boolean emitCustomMessage(PK4Device device, Event type) {
		try {
			Envelope env = new Envelope();
			env.setPort(device.getPort());

			// If no descriptor is found, the null dereference that follows is caught below,
			// logged, and reported as false.
			IDevice dev = findDeviceDescriptor(device);
			env.setDeviceID(dev.getId());
			env.setTime(AtomTime.currentTime());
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
}
