/*
 * Represents one row of watcher_phones as an IP modem with a phone, a port, a service port, an IP
 * and a modem number. Instances are filled from database rows by construct, or from a
 * ConfigDescriptor by setConfig, while getConfig exposes the fields as configuration with a
 * derived dirOut flag. Static queries classify rows: those with a positive port and either an IP
 * or a service port become IP channels, and those with no port, IP or service port are listed as
 * old modems. Saving is not supported, and delete removes rows by phone.
 */
package smpo.server.primitives;

import dorneza.channel.ChannelType;
import dorneza.configuration.ChannelInfo;
import dorneza.configuration.ServiceChannelInfo;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IModem;
import smpo.common.primitives.ConfigDescriptor;
import smpo.server.toolbox.DB;

/**
 * db impl. of IP modem
 */

public class IpModem implements IConfigurable, IModem, IDBObject {

	private String phone = "";
	private int port = -1;
	private int servicePort = -1;
	private String ip = "";
	/**
	 * setConfig keeps this in 0..9, while construct only raises negative values to 0.
	 */
	private int number = 0;

	/**
	 * Used only by list(companyID); a negative modem_number is stored as 0.
	 */
	private IModem construct(ResultSet rs) throws SQLException {
		this.phone = rs.getString("phone");
		this.port = rs.getInt("port");
		this.servicePort = rs.getInt("service_port");
		this.ip = rs.getString("ip");
		this.number = rs.getInt("modem_number");
		if(this.number < 0)
			this.number = 0;
		
		return this;
	}

	@Override
	public String getPhone() {
		return this.phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getIp() {
		return this.ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getNumber(){
		return this.number;
	}
	
	public void setNumber(int number){
		this.number = number;
	}
	
	public int getServicePort(){
		return this.servicePort;
	}
	
	public void setServicePort(int servicePort){
		this.servicePort = servicePort;
	}
	
	/**
	 * The descriptor is keyed "ip_phone_" plus the phone, and dirOut is true exactly when ip is
	 * non-empty; any of the caught exceptions makes this return null.
	 */
	public ConfigDescriptor getConfig() {
		try {
			ConfigDescriptor c = ConfigDescriptor.getConfig("ip_phone_"
					+ this.phone, "ip_phone_" + this.phone, this.getClass(),
					this, true);
			c.get("dirOut").setValue(!this.ip.equals(""));
			return c;
		} catch (IllegalArgumentException | IllegalAccessException
				| IOException | KeyNotFoundException ex) {
			return null;
		}
	}

	public void setConfig(ConfigDescriptor config) throws Exception {
		// The casts throw ClassCastException if a descriptor value has an unexpected type.
		this.port = (Integer) config.get("port").getValue();
		this.servicePort =  (Integer) config.get("servicePort").getValue();
		this.ip = (String) config.get("ip").getValue();
		this.phone = (String) config.get("phone").getValue();
		this.number = (Integer) config.get("number").getValue();
		// Out-of-range numbers fall back to 0; for example, 12 becomes 0.
		if(this.number < 0 || this.number > 9)
			this.number = 0;
		// Appending "" turns any value into text, so both a Boolean true and the string "true"
		// enable dirOut, and null parses as false.
		boolean dirOut =  Boolean.parseBoolean(config.get("dirOut").getValue()+"");
		// Only one direction survives: outgoing mode clears the service port to 0, and incoming
		// mode clears the IP.
		if(dirOut){
			this.servicePort = 0;
		}else{
			this.ip = "";
		}
		ConfigDescriptor.setConfig(config, this.getClass(), this);
	}
	
	/**
	 * List all IP modems which have associated company.
	 * @param companyID
	 * @return List of IP modems of the company.
	 * @throws SQLException
	 */
	public static List<IModem> list(long companyID) throws SQLException {
		List<IModem> ret = new ArrayList<>();
		try (Statement st = DB.connect("data").createStatement()) {
			ResultSet rs = st
					.executeQuery("SELECT * FROM watcher_phones WHERE watcher_id = "
							+ companyID + " AND port > 0 ORDER BY phone");
			while (rs.next()) {
				ret.add(new IpModem().construct(rs));
			}
		}
		return ret;
	}

	/**
	 * List all IP channels in DB.
	 * 
	 * @return List of IP channels
	 * @throws SQLException
	 */
	public static List<ChannelInfo> list() throws SQLException {
		List<ChannelInfo> ret = new ArrayList<>();
		try (Statement st = DB.connect("data").createStatement()) {
			ResultSet rs = st
					.executeQuery("SELECT * FROM watcher_phones WHERE phone <> '' and port > 0 and (ip <> '' OR service_port > 0)");
			while (rs.next()) {
				// A positive service_port gives type IP; otherwise the WHERE clause guarantees a
				// non-empty ip, and the type is IP_OUT. For example, port 5000 with service_port
				// 6000 gives IP, and the same port with service_port 0 and an ip set gives IP_OUT.
				ChannelInfo channelInfo = new ChannelInfo(rs.getString("phone"),
						rs.getInt("service_port") > 0?ChannelType.IP:ChannelType.IP_OUT, rs.getInt("port"));
				channelInfo.setServerAddress(rs.getString("ip"));
				// Only incoming channels get service channel info, built from the service port and
				// the modem number.
				if(rs.getInt("service_port") > 0){
					channelInfo.setServiceChannelInfo(new ServiceChannelInfo("", 
							rs.getInt("service_port"), rs.getInt("modem_number")));
				}
				ret.add(channelInfo);
			}
		}
		return ret;
	}

	/**
	 * Lists phones of all channels which represent old modems, i.e. those
	 * without port, IP and service port.
	 * 
	 * @return List of phones
	 * @throws SQLException
	 */
	public static List<String> channelListForOldModem() throws SQLException {
		List<String> ret = new ArrayList<>();
		try (Statement st = DB.connect("data").createStatement()) {
			ResultSet rs = st
					.executeQuery("SELECT * FROM watcher_phones WHERE phone <> '' "
							+ "and (port = 0 OR port < 0) and ip = '' and (service_port < 0 OR service_port = 0)");
			while (rs.next()) {
				ret.add(rs.getString("phone"));
			}
		}
		return ret;
	}

	@Override
	public Object update() throws SQLException {
		// Any call throws UnsupportedOperationException.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Object delete() throws SQLException {
		// Removes every row with this phone, not only one, and returns the phone.
		try (PreparedStatement ps = DB.connect("data").prepareStatement(
				"DELETE FROM watcher_phones WHERE phone = ?")) {
			ps.setString(1, this.phone);
			ps.executeUpdate();
		}
		return this.phone;
	}

}
