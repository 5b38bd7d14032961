/*
 * Persists phone-to-action bindings in the watcher_phones table, one row per phone number, and
 * exposes them as configurable objects. list loads rows and fills each new object through
 * construct, while update and delete write back keyed by the phone string. The action is stored as
 * its enum ordinal in the sim_number column and read back by indexing CsdAction.values(), so the
 * order of the enum's constants is what ties stored rows to actions.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.enums.CsdAction;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IPhoneAction;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.PhoneActionPrototype;
import smpo.server.toolbox.DB;

public class PhoneAction extends PhoneActionPrototype implements IConfigurable, IPhoneAction, IDBObject {
	
	/**
	 * Owning watcher's ID; it stays -1 until it is set or loaded from a row, and update writes it
	 * as it stands.
	 */
	protected long watcherID = -1;
	
	public PhoneAction() {
		
	}
	
	public PhoneAction(String phone, CsdAction action) {
		super(phone, action);
	}

	@Override
	public ConfigDescriptor getConfig() {
		try {
			return ConfigDescriptor.getConfig("", phone, getClass(), this, true);
		} catch (IllegalArgumentException | IllegalAccessException | IOException ex) {
			// A reflection or I/O failure while building the descriptor yields null instead of an
			// exception.
			return null;
		}
	}

	@Override
	public void setConfig(ConfigDescriptor config) throws Exception {
		ConfigDescriptor.setConfig(config, getClass(), this);
	}

	private PhoneAction construct(ResultSet rs) throws SQLException {
		this.phone = rs.getString("phone");
		// A stored value outside the enum's range makes this index throw.
		this.action = CsdAction.values()[rs.getInt("sim_number")];
		this.watcherID = rs.getLong("watcher_id");
		return this;
	}

	
	public static List<IPhoneAction> list(long companyID) throws SQLException {
		List<IPhoneAction> ret = new ArrayList<>();
		try (Statement st = DB.connect("data").createStatement()) {
			// Rows with sim_number 0, the ordinal of the first enum constant, are left out.
			ResultSet rs = st.executeQuery("SELECT * FROM watcher_phones WHERE watcher_id = " + companyID + " AND sim_number > 0 ORDER BY phone");
			while (rs.next()) {
				ret.add(new PhoneAction().construct(rs));
			}
		}
		return ret;
	}

	@Override
	public Object update() throws SQLException {
		try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT phone FROM watcher_phones WHERE phone = ?")) {
			ps.setString(1, phone);
			ResultSet rs = ps.executeQuery();
			// Upsert keyed by phone: an existing row is updated, otherwise a new one is inserted.
			// Both statements take their parameters in the same order, so one binding sequence
			// serves either.
			boolean update = rs.next();
			try (PreparedStatement pss = DB.connect("data").prepareStatement(update ? "UPDATE watcher_phones SET watcher_id = ?, sim_number = ? WHERE phone = ?" : "INSERT INTO watcher_phones (watcher_id, sim_number, phone) VALUES (?,?,?)")) {
				pss.setLong(1, watcherID);
				pss.setInt(2, action.ordinal());
				pss.setString(3, phone);
				pss.executeUpdate();
			}
		}	
		return phone;
	}

	@Override
	public Object delete() throws SQLException {
		try (PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM watcher_phones WHERE phone = ?")) {
			ps.setString(1, phone);
			ps.executeUpdate();
		}	
		return phone;
	}

	public long getWatcherId() {
		return watcherID;
	}

	public void setWatcherId(long watcherID) {
		this.watcherID = watcherID;
	}	
	
	@Override
	public String toString() {
		return phone + ":" + action.name();
	}
}
