/*
 * Models one watcher organisation on the server: it loads itself from a `watchers` row and its
 * child tables, presents itself as a ConfigDescriptor form for editing, and writes changes back.
 * construct(ResultSet) fills the fields, then loads phones, phone actions, tariff options, IP
 * modem settings and parameters, the special-days calendar and the bank. setConfig copies an
 * edited form into fields and in-memory lists; update or rawUpdate then saves the row, makes each
 * child table match those lists, and starts or stops the SMPP broadcast named after the id.
 * initParameters fills missing parameter defaults, removes a fixed set of keys and drops ports
 * that another watcher already uses. Several methods treat id -1 as a record not yet stored, and
 * rawUpdate takes a new id from INSERT ... RETURNING id.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import kros.common.tariff.interfaces.IBilling;
import kros.common.tariff.interfaces.ITariff;
import kros.common.tariff.interfaces.ITariffOption;
import kros.common.tariff.primitives.Billing;
import kros.common.tariff.primitives.BillingType;
import kros.common.tariff.primitives.CompanyInfo;
import kros.common.tariff.primitives.CompanyPhone;

import org.apache.commons.lang3.ArrayUtils;

import smpo.common.enums.ChannelType;
import smpo.common.enums.ConfigType;
import smpo.common.enums.NotificationType;
import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.BroadcastNotFoundException;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.TariffNotFoundException;
import smpo.common.exceptions.TransmitterNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IFilter;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IModem;
import smpo.common.interfaces.INotification;
import smpo.common.interfaces.IParameter;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IPhoneAction;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.Address;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.primitives.Passport;
import smpo.common.prototypes.WatcherPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.common.toolbox.watchers.WatcherParametersMap;
import smpo.server.factory.Broadcast;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Receivers;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.toolbox.DB;

/**
 * Fields such as name, address, params, phones, actions, ipmodem, calendar, nest and uuid are
 * inherited and are read and written directly here. IConfigurable supplies the form entry points
 * and IDBObject the persistence entry points.
 */
public class Watcher extends WatcherPrototype implements IConfigurable, IDBObject
{
	/**
	 * Derived from bik by updateBankInfo and marked transient, so Java serialization leaves it
	 * out. It stays null when bik is empty or the Bank lookup throws.
	 */
	private transient Bank bank = null;
	/**
	 * Read from column id_tariff in construct and written back by rawUpdate. getTariff builds a
	 * TariffRecord from it.
	 */
	private long tariffID = 0;
	/**
	 * Tariff options keyed by option id. rawUpdate makes the per-watcher option rows in the
	 * database match this map, adding or updating present entries and removing absent ones.
	 */
	private Map<Long, ITariffOption> tariffOptions = new HashMap<>();

	/**
	 * Used by list() before construct(rs). typeID is set to 3 here, as construct does too.
	 */
	public Watcher() throws SQLException
	{
		typeID = 3;
	}

	/**
	 * The prototype decodes the fields from the packet, and the bank is then derived from the
	 * decoded bik.
	 */
	public Watcher(byte[] packet, int offset) throws SQLException
	{
		super(packet, offset);
		updateBankInfo();
	}

	/**
	 * Brings the parameter set into a consistent state and returns this for chaining. A key that
	 * is missing gets its default value. A key found in the removal set (blockMessagesToDO,
	 * chanFaultAlarmTK, armEmptySections, processShaked, forceDeviceSafeArm, isTarificated,
	 * tariffID, tariffOptionsID) is dropped. Ports listed by another live watcher are removed.
	 * When anything changed and the record is stored, updateParameters writes the result, and a
	 * failure there is only logged.
	 */
	public Watcher initParameters()
	{
		boolean changed = false;
		try
		{
			// getParam throwing ParameterNotFoundException is the only signal that a key is
			// missing. Each following block uses the same pattern, and the catch branch stores the
			// default.
			getParam("enableSandbox");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("enableSandbox", true);
		}
		try
		{
			getParam("blockDoubleAccounts");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("blockDoubleAccounts", true);
		}
		try
		{
			// The pattern is reversed for removed keys: if the key exists, setParam with null
			// deletes it and marks a change. If it is absent, nothing happens.
			getParam("blockMessagesToDO");
			setParam("blockMessagesToDO", null);
			changed = true;
		} catch (ParameterNotFoundException ignored)
		{
		}
		try
		{
			getParam("blockInactiveContrats");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("blockInactiveContrats", false);
		}
		try
		{
			getParam("blockPausedContrats");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("blockPausedContrats", false);
		}
		try
		{
			getParam("blockClosedContrats");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("blockClosedContrats", false);
		}
		try
		{
			getParam("deviceKillerTimeout");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			// Numeric defaults here are Integer values, while contractNotifyPeriod and
			// lastReceivedEppsPacket are given long values (14L and 0L).
			setParam("deviceKillerTimeout", 10);
		}
		try
		{
			getParam("reservedPowerAlarm");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("reservedPowerAlarm", true);
		}
		try
		{
			getParam("chanFaultAlarm");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("chanFaultAlarm", false);
		}
		try
		{
			getParam("chanFaultAlarmTK");
			setParam("chanFaultAlarmTK", null);
			changed = true;
		} catch (ParameterNotFoundException ignored)
		{
		}
		try
		{
			getParam("reservedPowerAlarmTimeout");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("reservedPowerAlarmTimeout", 60);
		}
		try
		{
			getParam("acceptAlarmTimeout");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("acceptAlarmTimeout", 180);
		}
		try
		{
			getParam("eppsEnabled");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("eppsEnabled", "");
		}
		try
		{
			getParam("eppsDisabled");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("eppsDisabled", "");
		}
		try
		{
			getParam("eppsToken");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("eppsToken", "");
		}
		try
		{
			getParam("smppEnabled");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("smppEnabled", false);
		}
		try
		{
			getParam("smppShortEnabled");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("smppShortEnabled", false);
		}
		try
		{
			getParam("smppHost");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("smppHost", "");
		}
		try
		{
			getParam("smppPort");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("smppPort", 0);
		}
		try
		{
			getParam("smppLogin");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("smppLogin", "");
		}
		try
		{
			getParam("smppPassword");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("smppPassword", "");
		}
		try
		{
			getParam("smppTon");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("smppTon", 1);
		}
		try
		{
			getParam("smppNpi");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("smppNpi", 1);
		}
		try
		{
			getParam("smppSource");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("smppSource", "");
		}
		try
		{
			getParam("smppTonSrc");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("smppTonSrc", 1);
		}
		try
		{
			getParam("smppNpiSrc");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("smppNpiSrc", 1);
		}
		try
		{
			getParam("smppUseTransliteration");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("smppUseTransliteration", false);
		}
		try
		{
			getParam("autoCreateCID");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("autoCreateCID", false);
		}
		try
		{
			getParam("createCSDFromJ7Import");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("createCSDFromJ7Import", false);
		}
		try
		{
			getParam("armEmptySections");
			setParam("armEmptySections", null);
			changed = true;
		} catch (ParameterNotFoundException ignored)
		{
		}
		try
		{
			getParam("armKTSSections");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("armKTSSections", false);
		}

		try
		{
			getParam("createAlarmsForUnguardedObjects");
		} catch (ParameterNotFoundException e)
		{
			changed = true;
			setParam("createAlarmsForUnguardedObjects", false);
		}

		try
		{
			getParam("allowArmAlarmedSections");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("allowArmAlarmedSections", true);
		}
		try
		{
			getParam("autoCreateSections");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("autoCreateSections", false);
		}
		try
		{
			getParam("autoCreateSensors");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("autoCreateSensors", false);
		}
		try
		{
			getParam("processShaked");
			setParam("processShaked", null);
			changed = true;
		} catch (ParameterNotFoundException ignored)
		{
		}
		try
		{
			getParam("processKts");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("processKts", true);
		}
		try
		{
			// A stored Double is rewritten as a long, so later readers get a long. For example, a
			// Double 1234.0 becomes 1234L. A value of any other type is left as it is.
			Object o = getParam("lastReceivedEppsPacket");
			if (o instanceof Double)
			{
				changed = true;
				setParam("lastReceivedEppsPacket", ((Double) o).longValue());
			}
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("lastReceivedEppsPacket", 0L);
		}
		try
		{
			getParam("forceDevicePassword");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("forceDevicePassword", false);
		}
		try
		{
			getParam("forceDeviceSafeArm");
			setParam("forceDeviceSafeArm", null);
			changed = true;
		} catch (ParameterNotFoundException ignored)
		{
		}
		try
		{
			getParam("deviceKillerEnable");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("deviceKillerEnable", false);
		}
		try
		{
			getParam("cancelAlarmsWithFault");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("cancelAlarmsWithFault", false);
		}
		try
		{
			getParam("checkCSDChannelOnline");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("checkCSDChannelOnline", false);
		}

		try
		{
			getParam("isTarificated");
			setParam("isTarificated", null);
			changed = true;
		} catch (ParameterNotFoundException ignored)
		{
		}

		try
		{
			getParam("tariffID");
			setParam("tariffID", null);
			changed = true;
		} catch (ParameterNotFoundException ignored)
		{
		}
		try
		{
			getParam("tariffOptionsID");
			setParam("tariffOptionsID", null);
			changed = true;
		} catch (ParameterNotFoundException ignored)
		{
		}
		try
		{
			getParam("contractNotifyPeriod");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("contractNotifyPeriod", 14L);
		}

		try
		{
			getParam("faultForReservedChannel");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("faultForReservedChannel", true);
		}

		try
		{
			getParam("graphControlGenerationTime");
		} catch (ParameterNotFoundException ex)
		{
			changed = true;
			setParam("graphControlGenerationTime", 10);
		}

		// The port list is rebuilt from the receivers first, so the duplicate check below runs on
		// the refreshed ports.
		updatePorts();
		List<Integer> ports = getPorts();
		List<Integer> toDelete = new ArrayList<>();
		for (int port : ports)
		{
			// A port counts as taken when a watcher with a different id, not deleted, also lists
			// it. The nested loop checks every port against every cached watcher.
			for (IWatcher w : GuardFactory.getInstance().getWatcherList())
			{
				if (!w.isDeleted() && (w.getId() != id) && w.getPorts().contains(port))
				{
					changed = true;
					toDelete.add(port);
				}
			}
		}
		if (!toDelete.isEmpty())
		{
			for (int port : toDelete)
			{
				// Integer.valueOf selects List.remove(Object). A plain int would call remove(int)
				// and remove by index instead.
				ports.remove(Integer.valueOf(port));
			}
			setPorts(ports);
		}
		// A record with id -1 has no parameter rows yet, so the defaults stay in memory until it
		// is first saved.
		if (changed && id != -1)
		{
			try
			{
				updateParameters();
			} catch (Exception ex)
			{
				Log.log("server", "watcher").warn(ex, ex);
			}
		}
		return this;
	}

	/**
	 * Recomputes this watcher's ports. It keeps current ports that still belong to some receiver.
	 * Then, for each active auto receiver sharing none of the current ports, it adds free ports
	 * from Receivers.getFreePorts, using the watcher.ports.count setting with
	 * SettingsDefaults.WATCHER_PORTS_COUNT as the default. Example: with ports {5000, 5001}, where
	 * 5001 has no receiver and auto receiver R holds neither port, the result is 5000 plus R's
	 * granted free ports.
	 */
	public void updatePorts()
	{
		Set<IReceiver> recs = new HashSet<>();
		for (IReceiver r : Receivers.getInstance().getReceiversList())
		{
			if (r.isActive() && r.isAuto())
			{
				boolean found = false;
				// A receiver that already holds any one of this watcher's ports is treated as
				// served and gets no new ports.
				for (int port : getPorts())
				{
					if (ArrayUtils.contains(r.getPorts(), port))
					{
						found = true;
						break;
					}
				}
				if (!found)
				{
					recs.add(r);
				}
			}
		}
		// A set merges kept and newly granted ports without duplicates. The final list follows
		// HashSet iteration order, not numeric order.
		Set<Integer> ports = new HashSet<>();
		ports.addAll(getPorts());
		Set<Integer> toRemove = new HashSet<>();
		for (int port : ports)
		{
			if (Receivers.getInstance().getReceiversByPort(port).isEmpty())
			{
				toRemove.add(port);
			}
		}
		// Removal happens in a second loop because removing from the set while iterating it would
		// throw ConcurrentModificationException.
		for (int port : toRemove)
		{
			ports.remove(port);
		}
		for (IReceiver r : recs)
		{
			// Free ports are requested once per unserved receiver. Two unserved receivers each add
			// their own block.
			ports.addAll(Receivers.getInstance().getFreePorts(r,
					Settings.getInstance().get("watcher.ports.count", SettingsDefaults.WATCHER_PORTS_COUNT)));
		}
		setPorts(new ArrayList<>(ports));
	}

	public void setBank(Bank bank)
	{
		this.bank = bank;
	}

	public Bank getBank()
	{
		return this.bank;
	}

	/**
	 * Keeps bank in step with the new bik. bik must be non-null, because updateBankInfo calls
	 * isEmpty on it.
	 */
	public void setBik(String bik)
	{
		this.bik = bik;
		updateBankInfo();
	}

	/**
	 * Replaces bank with a Bank looked up from bik. If bik is empty, the previous bank value
	 * stays. If the Bank constructor throws, the error is logged and bank also keeps its previous
	 * value.
	 */
	private void updateBankInfo()
	{
		if (!bik.isEmpty())
		{
			try
			{
				bank = new Bank(bik);
			} catch (Exception ex)
			{
				Log.log("server", "watcher").warn(ex, ex);
			}
		}
	}

	/**
	 * Counts cached contracts whose watcher id equals this id, narrowing the long stream count to
	 * int.
	 */
	private int getContractsCount() throws SQLException
	{
		return (int) GuardFactory.getInstance().getContractList().stream().filter(contract -> contract.getWatcherId() == id).count();
	}

	/**
	 * Counts cached guard objects owned by this watcher, in the same way as getContractsCount.
	 */
	private int getObjectsCount() throws SQLException
	{
		return (int) GuardFactory.getInstance().getObjectList().stream().filter(object -> object.getWatcherId() == id).count();
	}

	/**
	 * Builds the compact summary row. The ports value is copied as stored, with a placeholder text
	 * when absent. Contract and object counts come from the cached lists, and the device count
	 * comes from GuardFactory.getDevicesCount.
	 */
	public WatcherShort getShort() throws SQLException
	{
		WatcherShort ret = new WatcherShort();
		ret.setAddress(address.toString());
		ret.setWatcherID(id);
		ret.setInn(inn);
		ret.setName(name);
		try
		{
			// setPorts stores ports as a string, so the cast holds for values written by this
			// class.
			ret.setPorts((String) getParam("ports"));
		} catch (ParameterNotFoundException ex)
		{
			ret.setPorts("Неопределено");
		}
		ret.setContractsCount(getContractsCount());
		ret.setObjectsCount(getObjectsCount());
		ret.setDevicesCount(GuardFactory.getInstance().getDevicesCount(id));
		return ret;
	}

	/**
	 * Adds one read-only row to c for receiver r. It shows r's protocol and the ports r has active
	 * for this watcher, collapsed into intervals by Toolbox.collapseInterval. Nothing is added
	 * when r has no active ports for this id. The driver- key prefix makes recurseParameters skip
	 * these rows when the form is saved.
	 */
	private void checkDriverPorts(ConfigDescriptor c, IReceiver r)
			throws ReceiverNotFoundException, KeyNotFoundException
	{
		String ports = Toolbox.collapseInterval(Arrays.asList(
				ArrayUtils.toObject(r.getActivePorts(id))));
		if (!ports.isEmpty())
		{
			ConfigDescriptor cc = c.addValue(r.getDescription(), "driver-" + r.getName(), ConfigType.LONGSTRING, r.getProtocol() + ": " + ports);
			cc.setReadonly(true);
		}
	}

	/**
	 * Builds the edit form from this class's fields through ConfigDescriptor.getConfig. It then
	 * attaches templates and class names for the phone, parameter and IP modem sub-lists, the
	 * tarification flag, the selected option ids, the special days and, for stored watchers, a
	 * read-only port row per auto receiver other than UdpRoot. If reflection, IO or a key or
	 * receiver lookup fails, the error is logged and null is returned.
	 */
	public ConfigDescriptor getConfig()
	{
		try
		{
			// Option ids are filled only when tarification is on. An untarificated watcher
			// therefore shows an empty selection even if tariffOptions still holds entries.
			List<Long> tariffOptionsID = new ArrayList<>();
			if (isTarificated()) tariffOptionsID.addAll(tariffOptions.keySet());
			ConfigDescriptor c = ConfigDescriptor.getConfig(
					"Реквизиты", "watcher_" + id, this.getClass(), this, true);
			c.get("phones")
					.setOption("template", ConfigType.PAGE, new WatcherPhone().getConfig().getValue())
					.setOption("class", ConfigType.STRING, WatcherPhone.class.getName());
			c.get("params")
					.setOption("class", ConfigType.STRING, WatcherParameter.class.getName());
			c.get("isTarificated").setValue(isTarificated());
            c.get("ipmodem")
                    .setOption("template", ConfigType.PAGE, new IpModem().getConfig().getValue())
                    .setOption("class", ConfigType.STRING, IpModem.class.getName());
			// Any failure in this block is swallowed, so the rest of the form is still returned
			// without these values.
			try
			{
				c.get("datepickers")
						.setOption("get_list", ConfigType.UNKNOWN,
								SpecialDays.list(id));
				c.get("tariffOptionsID")
						.setValue(tariffOptionsID);
				c.get("watcherID").setValue(this.id);
			} catch (Exception ignored)
			{
			}
			// Port rows need the receivers' active ports for this id, which a watcher that has
			// never been stored does not have.
			if (id != -1)
			{
				ConfigDescriptor cc = c.get("ports_page");
				for (IReceiver r : Receivers.getInstance().getReceiversList())
				{
					if (r.isAuto() && !("UdpRoot".equals(r.getName())))
					{
						checkDriverPorts(cc, r);
					}
				}
			}
			return c;
		} catch (IllegalArgumentException | IllegalAccessException |
					IOException | KeyNotFoundException | ReceiverNotFoundException ex)
		{
			Log.log("server", "watcher").warn(ex, ex);
			return null;
		}
	}

	/**
	 * Flattens a possibly nested parameter page into WatcherParameter objects. Items may be raw
	 * Maps or ConfigDescriptor objects. PAGE items recurse; LABEL items and driver- rows are
	 * skipped. Every other item becomes a parameter named by its key, titled by its title and
	 * parented to this id. Example: a page holding a label, a sub-page with smppHost, and driver-X
	 * yields exactly one parameter, smppHost.
	 */
	private void recurseParameters(List<IParameter> list,
								   ConfigDescriptor config)
			throws KeyNotFoundException
	{
		for (Object item : (List<?>) config.getValue())
		{
			ConfigDescriptor o;
			if (item instanceof Map)
			{
				o = new ConfigDescriptor((Map<String, Object>) item);
			} else
			{
				o = (ConfigDescriptor) item;
			}
			if (o.getType() == ConfigType.PAGE)
			{
				recurseParameters(list, o);
			} else if ((o.getType() != ConfigType.LABEL) && !o.getKey().startsWith("driver-"))
			{
				WatcherParameter p = new WatcherParameter();
				p.setDescription(o.getTitle());
				p.setName(o.getKey());
				p.setParentID(id);
				p.set(o.getValue());
				list.add(p);
			}
		}
	}

	/**
	 * Applies an edited form: fields through ConfigDescriptor.setConfig, then parameters, special
	 * days, bank, the tarification flag and tariff options. Apart from whatever
	 * SpecialDays.setSpecialDay stores, the changes stay in memory until update or rawUpdate runs.
	 */
	public void setConfig(ConfigDescriptor config) throws Exception
	{
		ConfigDescriptor.setConfig(config, this.getClass(), this);
		List<IParameter> tmpParams = new ArrayList<>();
		recurseParameters(tmpParams, config.get("params"));
		// params is replaced, not merged. Keys absent from the form disappear, and
		// updateParameters later deletes their rows.
		params = tmpParams;

		try
		{
			// An SQLException is logged and rethrown so the caller sees the failure. Any other
			// exception, such as a missing datepickers entry, is ignored and the remaining steps
			// still run.
			SpecialDays.setSpecialDay(this.id, config.get("datepickers").getOption("get_list"));
		} catch (SQLException ex)
		{
			Log.log("server", "watcher").warn(ex, ex);
			throw ex;
		} catch (Exception ignored)
		{
		}
		updateBankInfo();
		setTarificated((Boolean) config.get("isTarificated").getValue());
		if (isTarificated())
		{
			List<Long> tariffOptionsID = new ArrayList<>();
			// Submitted ids arrive as Doubles and are truncated to long, so 7.0 becomes option 7.
			// An option already in the map keeps its object and parameter; a new id gets a fresh
			// TariffOptionRecord.
			for (Double did : (List<Double>) config.get("tariffOptionsID").getValue())
			{
				// This local id shadows the field, so inside this loop id is the option id, not
				// the watcher id.
				long id = did.longValue();
				tariffOptionsID.add(id);
				ITariffOption x = getTariffOption(id);
				if (x != null)
				{
					tariffOptions.put(x.getId(), x);
				} else
				{
					ITariffOption o = new TariffOptionRecord(id);
					tariffOptions.put(o.getId(), o);
				}
			}
			// Options missing from the submitted list are removed from the map, and rawUpdate then
			// deletes their rows. When tarification is off, the map is left as it was.
			List<Long> toDelete = new ArrayList<>();
			for (long optionId : tariffOptions.keySet())
			{
				if (!tariffOptionsID.contains(optionId))
				{
					toDelete.add(optionId);
				}
			}
			for (long optionId : toDelete)
			{
				tariffOptions.remove(optionId);
			}
		}
	}

	/**
	 * Fills every field from the current row of rs, which must already be positioned on a row. It
	 * then loads the child data for that id (phones, actions, tariff options, IP modem settings,
	 * parameters), rebuilds the calendar and derives the bank. Each of these runs its own queries.
	 */
	@SuppressWarnings("Duplicates")
	public Watcher construct(ResultSet rs) throws SQLException
	{
		// The UTC calendar makes getTimestamp read stored date-times as UTC rather than in the
		// JVM's zone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		id = rs.getLong("id");
		flags = rs.getInt("flags");
		name = rs.getString("watcher_name");
		fullName = rs.getString("full_name");
		chiefName = rs.getString("chief_name");
		buchName = rs.getString("buch_name");
		inn = rs.getString("inn");
		kpp = rs.getString("kpp");
		okpo = rs.getString("okpo");
		ogrn = rs.getString("ogrn");
		bik = rs.getString("bik");
		account = rs.getString("account");
		remark = rs.getString("remark");
		typeID = 3;
		birthday = rs.getTimestamp("passport_birth", cal);
		timezone = rs.getString("timezone");
		email = rs.getString("email");
		tariffID = rs.getLong("id_tariff");
		address = new Address();
		address.setCity(rs.getString("city"));
		address.setStreet(rs.getString("street"));
		address.setHouse(rs.getString("house"));
		address.setBuilding(rs.getString("building"));
		address.setCorpus(rs.getString("corpus"));
		address.setFloor(rs.getString("floor"));
		address.setZip(rs.getString("zip"));
		postAddress = new Address();
		postAddress.setCity(rs.getString("post_city"));
		postAddress.setStreet(rs.getString("post_street"));
		postAddress.setHouse(rs.getString("post_house"));
		postAddress.setBuilding(rs.getString("post_building"));
		postAddress.setCorpus(rs.getString("post_corpus"));
		postAddress.setFloor(rs.getString("post_floor"));
		postAddress.setZip(rs.getString("post_zip"));
		passport = new Passport();
		passport.setPassportNumber(rs.getString("passport_number"));
		passport.setDate(rs.getTimestamp("passport_date", cal));
		passport.setSource(rs.getString("passport_source"));
		phones = WatcherPhone.list(id);
		actions = PhoneAction.list(id);
		// Cleared first, so an object reused with construct does not keep the options of an
		// earlier row.
		tariffOptions.clear();
		for (ITariffOption o : TariffOptionRecord.list(id))
		{
			tariffOptions.put(o.getId(), o);
		}
        ipmodem = IpModem.list(id);
		// setParam merges into the existing params list. Keys present in the table overwrite
		// same-named entries, and any other entries stay.
		for (IParameter p : WatcherParameter.list(id))
		{
			setParam(p.getName(), p.get());
		}
		refreshCalendar();
		updateBankInfo();
		updated = rs.getTimestamp("updated", cal);
		// A null updated column falls back to the current time.
		if (updated == null) updated = AtomTime.currentTime();
		// A missing or malformed nest falls back to this server's nest from Settings. A bad or
		// missing uuid becomes null, and rawUpdate later assigns a new one.
		try
		{
			nest = UUID.fromString(rs.getString("nest"));
		} catch (java.lang.IllegalArgumentException | NullPointerException ex)
		{
			nest = Settings.getInstance().getNest();
		}
		try
		{
			uuid = UUID.fromString(rs.getString("uuid"));
		} catch (java.lang.IllegalArgumentException | NullPointerException ex)
		{
			uuid = null;
		}
		return this;
	}

	/**
	 * Loads every watcher row whose flags have bit 0x8000 clear, ordered by name. Each row is
	 * built through construct, which issues its own child queries.
	 */
	public static List<Watcher> list() throws SQLException
	{
		List<Watcher> ret = new ArrayList<>();
		try (Statement st = DB.connect("data").createStatement())
		{
			ResultSet rs = st.executeQuery("SELECT * FROM watchers"
					+ " WHERE (flags & x'8000'::integer) = 0 "
					+ " ORDER BY name");
			while (rs.next())
			{
				ret.add(new Watcher().construct(rs));
			}
		}
		return ret;
	}

	/**
	 * Rebuilds calendar from this watcher's special_days rows with object_id <= 0, keyed by date
	 * formatted as yyyy-MM-dd. Types 2, 3 and 4 map to codes 10, 11 and 12, and other types are
	 * skipped. For example, a type 3 row puts 11 under its date.
	 */
	public void refreshCalendar() throws SQLException
	{
		calendar.clear();
		int code;
		try (Statement st = DB.connect("data").createStatement())
		{
			ResultSet rs = st.executeQuery("SELECT * FROM special_days"
					+ " WHERE object_id <= 0 AND watcher_id = " + id);
			while (rs.next())
			{
				// code is reset for each row, so a type without a case is not given the previous
				// row's code.
				code = 0;
				switch (rs.getInt("type"))
				{
					case 2:
						code = 10;
						break;
					case 3:
						code = 11;
						break;
					case 4:
						code = 12;
						break;
				}
				if (code != 0)
				{
					// If two rows share a date, the later row's code wins because put overwrites.
					calendar.put(new SimpleDateFormat("yyyy-MM-dd")
							.format(rs.getDate("date")), code);
				}
			}
		}
	}

	/**
	 * Makes the parameter rows match params. A stored row whose name no longer appears in params
	 * is deleted. A matching in-memory parameter takes the stored row id, so its update writes
	 * over that row. Finally every parameter is given this id as parent and saved.
	 */
	private void updateParameters() throws SQLException
	{
		List<IParameter> list = WatcherParameter.list(id);
		for (IParameter x : list)
		{
			boolean found = false;
			for (IParameter p : params)
			{
				if (p.getName().equals(x.getName()))
				{
					p.setId(x.getId());
					found = true;
					break;
				}
			}
			if (!found)
			{
				((WatcherParameter) x).delete();
			}
		}
		for (IParameter p : params)
		{
			p.setParentID(id);
			((WatcherParameter) p).update();
		}
	}

	/**
	 * Makes the watcher's phone rows match the phones list in three passes. First it drops entries
	 * whose trimmed number is empty. Next it deletes stored phones whose number no list entry has.
	 * Last it sets this id on each remaining entry and saves it.
	 */
	public void updatePhones() throws SQLException
	{
		boolean found;
		// The scan restarts after each removal because removing inside a for-each invalidates its
		// iterator. It ends when a full pass removes nothing.
		do
		{
			found = false;
			for (IPhone c : phones)
			{
				if (c.getPhone().trim().isEmpty())
				{
					found = true;
					phones.remove(c);
					break;
				}
			}
		} while (found);
		for (IPhone x : WatcherPhone.list(id))
		{
			found = false;
			for (IPhone c : phones)
			{
				if (x.getPhone().equals(c.getPhone()))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				((WatcherPhone) x).delete();
			}
		}
		for (IPhone c : phones)
		{
			((WatcherPhone) c).setWatcherId(id);
			((WatcherPhone) c).update();
		}
	}

    /**
     * Uses the same reconciliation as updatePhones for ipmodem entries, matched by phone. Each
     * remaining entry is then written with its own SQL to watcher_phones: an UPDATE keyed by phone
     * when a row with that phone exists, otherwise an INSERT.
     */
    public void updateIpModemSettings() throws SQLException
    {
        boolean found;
        do
        {
            found = false;
            for (IModem m : ipmodem)
            {
                if (((IpModem) m).getPhone().trim().isEmpty())
                {
                    found = true;
                    ipmodem.remove(m);
                    break;
                }
            }
        } while (found);
        for (IModem x : IpModem.list(id))
        {
            found = false;
            for (IModem m : ipmodem)
            {
                if (((IpModem) m).getPhone().equals(((IpModem) x).getPhone()))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                ((IpModem) x).delete();
            }
        }
        for (IModem settings : ipmodem)
        {
            String phone = ((IpModem) settings).getPhone();
            String ip = ((IpModem) settings).getIp();
            int port = ((IpModem) settings).getPort();
            int servicePort = ((IpModem) settings).getServicePort();
            int number = ((IpModem) settings).getNumber();
            // The existence check does not filter by watcher_id, so an existing row with the same
            // phone is updated and its watcher_id set to this id.
            try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT phone FROM watcher_phones WHERE phone = ?"))
            {
                ps.setString(1, phone);
                ResultSet rs = ps.executeQuery();
                boolean update = rs.next();

                // Both statements list their parameters in the same order, with phone last, so one
                // set of bindings serves either branch.
                try (PreparedStatement pss = DB.connect("data").prepareStatement(update ? "UPDATE watcher_phones SET watcher_id = ?, ip = ?, port = ?, modem_number = ?, service_port = ? WHERE phone = ?" : "INSERT INTO watcher_phones (watcher_id, ip, port, modem_number, service_port, phone) VALUES (?,?,?,?,?,?)"))
                {
                    pss.setLong(1, id);
                    pss.setString(2, ip);
                    pss.setInt(3, port);
                    pss.setInt(4, number);
                    pss.setInt(5, servicePort);
                    pss.setString(6, phone);

                    pss.executeUpdate();
                }
            }
        }
    }

	/**
	 * Applies the same three-pass reconciliation as updatePhones to phone actions, matched by
	 * phone number.
	 */
	public void updateActions() throws SQLException
	{
		boolean found;
		do
		{
			found = false;
			for (IPhoneAction c : actions)
			{
				if (c.getPhone().trim().isEmpty())
				{
					found = true;
					actions.remove(c);
					break;
				}
			}
		} while (found);
		for (IPhoneAction x : PhoneAction.list(id))
		{
			found = false;
			for (IPhoneAction c : actions)
			{
				if (x.getPhone().equals(c.getPhone()))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				((PhoneAction) x).delete();
			}
		}
		for (IPhoneAction c : actions)
		{
			((PhoneAction) c).setWatcherId(id);
			((PhoneAction) c).update();
		}
	}

	/**
	 * Marks the record as changed on this server by stamping this server's nest and the current
	 * time, then saves through rawUpdate.
	 */
	@Override
	public Object update() throws SQLException
	{
		nest = Settings.getInstance().getNest();
		updated = AtomTime.currentTime();
		return rawUpdate();
	}

	/**
	 * Saves without refreshing nest and updated, unless nest is null. It assigns a uuid if missing
	 * and checks the name. It then updates or inserts the row; reconciles phones, actions, IP
	 * modems, tariff options and parameters; reloads the calendar; and starts or stops the SMPP
	 * broadcast. The child saves use id, so on insert they run after the generated id is set.
	 */
	@Override
	public IWatcher rawUpdate() throws SQLException
	{
		if (uuid == null) uuid = GuardFactory.getInstance().createUuid();
		if (nest == null)
		{
			nest = Settings.getInstance().getNest();
			updated = AtomTime.currentTime();
		}
		if (!isDeleted())
		{
			// The name check runs only for records not marked deleted. An empty name is rejected
			// only when id is not -1.
			if (!name.isEmpty())
			{
				long existsID = -1;
				try (PreparedStatement ps = DB.connect("data").prepareStatement(
						"SELECT id FROM watchers WHERE upper(watcher_name) = upper(?) AND (flags & x'8000'::integer) = 0"))
				{
					ps.setString(1, name);
					ResultSet rs = ps.executeQuery();
					if (rs.next()) existsID = rs.getLong("id");
				}
				// Finding this record's own id means the name is unchanged, which is allowed. The
				// comparison is case-insensitive and covers only rows with flag bit 0x8000 clear.
				if ((existsID != -1) && (id != existsID))
				{
					throw new SQLException(
							"Организация с таким названием уже есть в базе данных ("
									+ existsID + ")");
				}
			} else if (id != -1)
			{
				throw new SQLException(
						"Необходимо ввесни название для организации ("
								+ id + ")");
			}
		}
		// A non-negative id selects UPDATE; a negative id selects INSERT. Parameters 1 to 36 are
		// bound the same way for both.
		try (PreparedStatement ps = DB.connect("data").prepareStatement(
				(id >= 0)
						? "UPDATE watchers SET watcher_name = ?, full_name = ?, "
						+ "chief_name = ?, buch_name = ?, inn = ?, kpp = ?, okpo = ?, "
						+ "ogrn = ?, bik = ?, account = ?, remark = ?, "
						+ "passport_birth = ?, city = ?, street = ?, house = ?, building = ?, "
						+ "corpus = ?, floor = ?, zip = ?, passport_number = ?, "
						+ "passport_date = ?, passport_source = ?, timezone = ?, "
						+ "email = ?, updated = ?, nest = ?, flags = ?, uuid = ?, id_tariff = ?, "
						+ "post_city = ?, post_street = ?, post_house = ?, post_building = ?, "
						+ "post_corpus = ?, post_floor = ?, post_zip = ? "
						+ "WHERE id = ?"
						: "INSERT INTO watchers (watcher_name, "
						+ "full_name, chief_name, buch_name, inn, kpp, okpo, ogrn, bik, account, remark, "
						+ "passport_birth, city, street, house, building, corpus, floor, zip, passport_number, "
						+ "passport_date, passport_source, timezone, email, updated, nest, flags, uuid, id_tariff, "
						+ "post_city, post_street, post_house, post_building, post_corpus, post_floor, post_zip "
						+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
						+ "RETURNING id"))
		{
			ps.setString(1, name);
			ps.setString(2, fullName);
			ps.setString(3, chiefName);
			ps.setString(4, buchName);
			ps.setString(5, inn);
			ps.setString(6, kpp);
			ps.setString(7, okpo);
			ps.setString(8, ogrn);
			ps.setString(9, bik);
			ps.setString(10, account);
			ps.setString(11, remark);
			// birthday and the passport date must be non-null here, since getTime is called on
			// both.
			ps.setTimestamp(12, new Timestamp(birthday.getTime()));
			ps.setString(13, address.getCity());
			ps.setString(14, address.getStreet());
			ps.setString(15, address.getHouse());
			ps.setString(16, address.getBuilding());
			ps.setString(17, address.getCorpus());
			ps.setString(18, address.getFloor());
			ps.setString(19, address.getZip());
			ps.setString(20, passport.getNumber());
			ps.setTimestamp(21, new Timestamp(passport.getDate().getTime()));
			ps.setString(22, passport.getSource());
			ps.setString(23, timezone);
			ps.setString(24, email);
			ps.setTimestamp(25, updated);
			ps.setString(26, nest.toString());
			ps.setInt(27, flags);
			ps.setString(28, uuid.toString());
			ps.setLong(29, tariffID);
			ps.setString(30, postAddress.getCity());
			ps.setString(31, postAddress.getStreet());
			ps.setString(32, postAddress.getHouse());
			ps.setString(33, postAddress.getBuilding());
			ps.setString(34, postAddress.getCorpus());
			ps.setString(35, postAddress.getFloor());
			ps.setString(36, postAddress.getZip());
			// For an existing row, parameter 37 binds the WHERE id. A new row's id comes back
			// through RETURNING id, which is why executeQuery is used for the insert.
			if (id >= 0)
			{
				ps.setLong(37, id);
				ps.executeUpdate();
			} else
			{
				ResultSet rs = ps.executeQuery();
				if (rs.next()) id = rs.getLong(1);
			}
		}
		updatePhones();
		updateActions();
		updateIpModemSettings();
		/* Пересохраняем параметры тарификации */
		for (ITariffOption o : tariffOptions.values())
		{
			updateTariffOption(o);
		}
		// Stored option rows whose id is not in tariffOptions are removed, so the table mirrors
		// the map left by setConfig.
		for (ITariffOption x : TariffOptionRecord.list(id))
		{
			if (!tariffOptions.containsKey(x.getId()))
			{
				removeTariffOption(x);
			}
		}
		// After saving, each action removes at most one phone with the same number from the
		// in-memory phones list. The rows written above are not touched.
		for (IPhoneAction a : actions)
		{
			for (IPhone p : phones)
			{
				if (p.getPhone().equals(a.getPhone()))
				{
					phones.remove(p);
					break;
				}
			}
		}
		updateParameters();
		refreshCalendar();
		try
		{
			// The broadcast is found by the name SMPP-<id>. If smppEnabled is true, an existing
			// broadcast is started when inactive; otherwise a new SmsSMPP broadcast is created,
			// started and registered. If smppEnabled is false, an active broadcast is stopped. A
			// missing smppEnabled key skips all of this.
			String broadcastName = "SMPP-" + getId();
			// The cast assumes smppEnabled holds a Boolean, as initParameters stores it.
			if ((boolean) getParam("smppEnabled"))
			{
				try
				{
					Broadcast b = BroadcastFactory.getInstance().getBroadcast(broadcastName);
					if (!b.isActive()) b.start();
				} catch (BroadcastNotFoundException ex)
				{
					Log.log("server", "broadcast").debug("Starting broadcast " + broadcastName + "...");
					Broadcast b = new Broadcast(getId(), broadcastName, "SmsSMPP");
					b.setContextValue("timeZone", getTimeZone());
					b.setContextValue("block", false);
					// Two event filters are bound to this watcher id, the second in block mode.
					// The context carries the watcher's time zone and block set to false.
					b.addFilter(new EventFilter().setWatcherId(getId()));
					b.addFilter(new EventFilter().setBlockMode(true).setWatcherId(getId()));
					b.start();
					BroadcastFactory.getInstance().getBroadcasts().add(b);
				}
			} else
			{
				try
				{
					Broadcast b = BroadcastFactory.getInstance().getBroadcast(broadcastName);
					if (b.isActive()) b.stop();
				} catch (BroadcastNotFoundException ignored)
				{
				}
			}
		} catch (ParameterNotFoundException ignored)
		{
		} catch (TransmitterNotFoundException | IOException | ClassNotFoundException |
					InstantiationException | IllegalAccessException ex)
		{
			Log.log("server", "broadcast").warn(ex, ex);
		}
		return this;
	}

	/**
	 * Deletes only the watchers row and returns its id. This method does not touch phones,
	 * actions, parameters or tariff rows.
	 */
	@Override
	public Object delete() throws SQLException
	{
		try (Statement st = DB.connect("data").createStatement())
		{
			st.executeUpdate("DELETE FROM watchers WHERE id = " + id);
		}
		return id;
	}

	/**
	 * Stamps the owner with the current id. updatePhones sets it again on save, so phones added
	 * before the first insert get the real id then.
	 */
	public void addPhone(WatcherPhone p)
	{
		p.setWatcherId(id);
		this.phones.add(p);
	}

	/**
	 * The cast requires a PhoneAction. Any other IPhoneAction implementation throws
	 * ClassCastException.
	 */
	public void addAction(IPhoneAction p)
	{
		((PhoneAction) p).setWatcherId(id);
		this.actions.add(p);
	}

	public void removePhone(WatcherPhone p)
	{
		this.phones.remove(p);
	}

	public void removeAction(IPhoneAction p)
	{
		this.actions.remove(p);
	}

	/**
	 * Every parameter change goes through here. It updates the first parameter with that name,
	 * removes it when val is null, or appends a new WatcherParameter when the name is absent. A
	 * null val for an absent key appends a parameter holding null. Changes stay in memory until
	 * updateParameters saves them.
	 */
	@Override
	public void setParam(String key, Object val)
	{
		boolean found = false;
		for (IParameter p : params)
		{
			if (key.equals(p.getName()))
			{
				if (val == null)
				{
					// The removal inside the for-each is followed directly by break, so the
					// iterator never advances after the list changes.
					params.remove(p);
				} else
				{
					p.set(val);
				}
				found = true;
				break;
			}
		}
		if (!found)
		{
			WatcherParameter p = new WatcherParameter(key, val);
			p.setParentID(id);
			this.params.add(p);
		}
	}

	@Override
	public void setPorts(List<Integer> ports)
	{
		// Ports are stored as a single interval string from Toolbox.collapseInterval, which
		// getShort and initParameters later read back.
		setParam("ports", Toolbox.collapseInterval(ports));
	}

	public List<IPhoneAction> getActions()
	{
		return this.actions;
	}

	/**
	 * Keeps only alarms whose guard object in GuardFactory belongs to this watcher. Other alarms,
	 * and alarms whose object cannot be found, are rejected by throwing BlockedByFilterException.
	 */
	@Override
	public List<IAlarm> getAlarmList() throws SQLException
	{
		List<IAlarm> list = Alarm.list(new IFilter<IAlarm>()
		{
			@Override
			public IAlarm applyFilters(IAlarm o)
					throws BlockedByFilterException
			{
				try
				{
					IGuardObject x = GuardFactory.getInstance().getObject(o.getObjectID());
					if (x.getWatcherId() != Watcher.this.id) throw new BlockedByFilterException();
					else return o;
				} catch (ObjectNotFoundException ex)
				{
					throw new BlockedByFilterException();
				}
			}
		});
		return list;
	}

	@Override
	public List<IFault> getFaultList() throws SQLException
	{
		return Fault.findActiveByWatcherID(id);
	}

	/**
	 * Collects this watcher's non-deleted pretendent devices into two lists and joins them. Within
	 * each group, the order follows GuardFactory's device list.
	 */
	public List<IDevice> getPretendentsList()
	{
		List<IDevice> list = new ArrayList<>();
		List<IDevice> listSuffix = new ArrayList<>();
		for (IDevice dev : GuardFactory.getInstance().getDeviceList())
		{
			if (!dev.isDeleted()
					&& (dev.getWatcherId() == id)
					&& dev.isPretendent())
			{
				// devices in engineer mode go first
				if (dev.isEngineerMode())
				{
					list.add(dev);
				} else
				{
					listSuffix.add(dev);
				}
			}
		}
		list.addAll(listSuffix);
		return list;
	}

	/**
	 * Creates and saves one notification, tagged with this watcher id, for each user returned by
	 * getSuperUser. If there are no such users, nothing is stored.
	 */
	@Override
	public void sendNotification(NotificationType type,
								 String title,
								 String message) throws SQLException
	{
		for (IUser u : getSuperUser())
		{
			INotification n = (new Notification()
					.setType(type)
					.setTitle(title)
					.setMessage(message)
					.setWatcherId(id))
					.setUserID(u.getId());
			((Notification) n).update();
		}
	}

    /**
     * Builds a new TariffRecord from tariffID on every call.
     */
    public ITariff getTariff() throws SQLException, TariffNotFoundException
	{
		return new TariffRecord(tariffID);
	}

    public Collection<ITariffOption> getTariffOptions() throws SQLException
	{
		return tariffOptions.values();
	}

    /**
     * Returns false when the tariff id is 666, whatever options are held. Otherwise it returns
     * whether the option id is a key of tariffOptions. Each call rebuilds the tariff through
     * getTariff.
     */
    public boolean isTariffOptionIncluded(long ido) throws SQLException, TariffNotFoundException
	{
		if (getTariff().getId() != 666L)
		{
			return tariffOptions.containsKey(ido);
		} else
		{
			return false;
		}
	}

    public ITariffOption getTariffOption(long ido) throws SQLException
	{
		return tariffOptions.get(ido);
	}

    /**
     * Sets the parameter of an option, creating a TariffOptionRecord and storing it under its own
     * getId() when absent. The next rawUpdate persists it.
     */
    public ITariffOption setTariffOption(long ido, String param) throws SQLException
	{
		ITariffOption o = tariffOptions.get(ido);
		if (o != null)
		{
			o.setParameter(param);
		} else
		{
			o = new TariffOptionRecord(ido);
			o.setParameter(param);
			tariffOptions.put(o.getId(), o);
		}
		return o;
	}

    /**
     * Chooses between updating and adding by checking whether this watcher's stored option list
     * already contains the id. o must be a TariffOptionRecord. The stored list is reloaded on each
     * call, so rawUpdate queries it once per option.
     */
    public ITariffOption updateTariffOption(ITariffOption o) throws SQLException
	{
		boolean found = false;
		for (ITariffOption x : TariffOptionRecord.list(id))
		{
			if (x.getId() == o.getId())
			{
				found = true;
				break;
			}
		}
		if (found)
		{
			((TariffOptionRecord) o).updateParameter(id);
		} else
		{
			((TariffOptionRecord) o).addOptionTo(id);
		}
		return o;
	}

    public ITariffOption removeTariffOption(ITariffOption o) throws SQLException
	{
		((TariffOptionRecord) o).deleteOptionFrom(id);
		return o;
	}

	/**
	 * Sums time and count totals for this watcher between start and stop into one Billing, stamped
	 * with this server's nest, the start time, the mode, and the watcher id and uuid. SATURN,
	 * JUPITER and OTHER add up device billings, and TK and UMKA add up responsible-party billings.
	 * Any other mode returns zero totals.
	 */
	public IBilling getBilling(BillingType mode,
							   Timestamp start, Timestamp stop)
			throws SQLException
	{
		long online = 0;
		long armed = 0;
		long guard = 0;
		long cntOnline = 0;
		long cntArmed = 0;
		long cntGuard = 0;
		switch (mode)
		{
			case SATURN:
			case JUPITER:
			case OTHER:
				// While GuardFactory is blocked, devices are loaded from the database through
				// Device.list instead of the cache.
				Collection<IDevice> list = GuardFactory.isBlocked() ?
						smpo.server.primitives.Device.list()
						:
						GuardFactory.getInstance().getDeviceList();
				for (IDevice d : list)
				{
					if (!d.isDeleted() && (d.getWatcherId() == id))
					{
						Boolean pk5 = null;
						try
						{
							// A device without a PK4 channel, or whose PK4 channel has no PK5
							// value, leaves pk5 null.
							IChannel c = d.getChannel(ChannelType.PK4);
							pk5 = c.getParameter("PK5") == null ? null
									: (boolean) c.getParameter("PK5");
						} catch (ChannelNotFoundException ignored)
						{
						}
						// Example: a device with PK5 true counts only for SATURN, and one with PK5
						// false only for JUPITER. A device with pk5 null counts only for OTHER.
						if ((mode == BillingType.ALL) ||
								(pk5 != null && (pk5 && (mode == BillingType.SATURN)
										|| (!pk5 && (mode == BillingType.JUPITER))))
								|| ((pk5 == null) && (mode == BillingType.OTHER)))
						{
							IBilling x = ((smpo.server.primitives.Device) d).getBilling(start, stop);
							online += x.getTimeOnline();
							armed += x.getTimeArmed();
							guard += x.getTimeGuard();
							cntOnline += x.getCountOnline();
							cntArmed += x.getCountArmed();
							cntGuard += x.getCountGuard();
						}
					}
				}
				break;
			case TK:
			case UMKA:
				for (IResponsible r : GuardFactory.getInstance().getResponsibleList())
				{
					if (!r.isDeleted() && (r.getWatcherId() == id))
					{
						IBilling x = ((Responsible) r).getBilling(mode, start, stop);
						online += x.getTimeOnline();
						armed += x.getTimeArmed();
						guard += x.getTimeGuard();
						cntOnline += x.getCountOnline();
						cntArmed += x.getCountArmed();
						cntGuard += x.getCountGuard();
					}
				}
				break;
			default:
				break;
		}
		// The totals are plain sums of the per-device or per-responsible values. For example, two
		// devices online for 100 and 50 give a total online time of 150.
		IBilling ret = new Billing();
		ret.setCertUUID(Settings.getInstance().getNest());
		ret.setTime(start);
		ret.setType(mode);
		ret.setWatcherId(id);
		ret.setWatcherUUID(uuid);
		ret.setTimeOnline(online);
		ret.setTimeArmed(armed);
		ret.setTimeGuard(guard);
		ret.setCountOnline(cntOnline);
		ret.setCountArmed(cntArmed);
		ret.setCountGuard(cntGuard);
		return ret;
	}

	/**
	 * Copies identity, address, bank, contact and phone fields into a CompanyInfo. postAddress,
	 * passport and birthday are not copied.
	 */
	public CompanyInfo getCompanyInfo()
	{
		CompanyInfo info = new CompanyInfo();
		info.setWatcherID(id);
		info.setName(name);
		info.setFullName(fullName);
		info.setChiefName(chiefName);
		info.setBuchName(buchName);
		info.getAddress().setBuilding(address.getBuilding());
		info.getAddress().setCity(address.getCity());
		info.getAddress().setCodeIntercom(address.getCodeIntercom());
		info.getAddress().setCorpus(address.getCorpus());
		info.getAddress().setCountry(address.getCountry());
		info.getAddress().setDoorway(address.getDoorway());
		info.getAddress().setFlat(address.getFlat());
		info.getAddress().setFloor(address.getFloor());
		info.getAddress().setHouse(address.getHouse());
		info.getAddress().setStreet(address.getStreet());
		info.getAddress().setZip(address.getZip());
		info.setInn(inn);
		info.setKpp(kpp);
		info.setOkpo(okpo);
		info.setOgrn(ogrn);
		info.setRemark(remark);
		info.setAccount(account);
		info.setBik(bik);
		info.setTimezone(timezone);
		info.setEmail(email);
		info.setUpdated(updated);
		info.setUuid(uuid);
		for (IPhone p : getPhones())
		{
			CompanyPhone cp = new CompanyPhone();
			cp.setNumber(p.getPhone());
			cp.setComment(p.getComment());
			info.getPhones().add(cp);
		}
		return info;
	}

	/**
	 * Merges the tags of every cached object owned by this watcher into a TreeSet, so the result
	 * is sorted and has no duplicates.
	 */
	public Set<String> getTagsList()
	{
		Set<String> set = new TreeSet<>();
		for (IGuardObject o : GuardFactory.getInstance().getObjectList())
		{
			if (o.getWatcherId() == id)
			{
				set.addAll(o.getTags());
			}
		}
		return set;
	}

	/**
	 * Compares each key of WatcherParametersMap.MAP between this watcher and another, and returns
	 * the mapped labels of keys whose values differ. Objects.equals treats two nulls as equal. A
	 * key missing on either side is logged as an error and not reported as a change.
	 */
	public List<String> whatWasFckingChanged(IWatcher watcher)
	{
		List<String> changes = new ArrayList<>();
		for (Map.Entry<String, String> entry : WatcherParametersMap.MAP.entrySet())
		{
			String key = entry.getKey();
			try
			{
				if (!Objects.equals(this.getParam(key), watcher.getParam(key)))
				{
					changes.add(entry.getValue());
				}
			} catch (ParameterNotFoundException ex)
			{
				Log.log("server", "watcher: "
						+ id).error(ex, ex);
			}
		}
		return changes;
	}
}
