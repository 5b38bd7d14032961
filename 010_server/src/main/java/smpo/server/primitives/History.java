/*
 * Maps rows of the history table in the "data" database to history objects and writes them back.
 * Constructors either build an entry in memory or load one row by id or uuid through construct,
 * which every query method also uses to turn each result row into an object. The alarm and fault
 * lists and counts only take rows whose time is earlier than the parent's time plus a configured
 * depth. update stamps the local nest and the current time and then calls rawUpdate, which fills a
 * missing uuid or nest and then runs an UPDATE or an INSERT depending on the id. An alarm or fault
 * id of -1 stands for SQL NULL in both directions.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.postgresql.util.PGobject;

import smpo.common.enums.HistoryType;
import smpo.common.exceptions.HistoryNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IHistory;
import smpo.common.primitives.Location;
import smpo.common.prototypes.HistoryPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.PGType;

/**
 * DB implementation of IHistory interface.
 */

public class History extends HistoryPrototype implements IHistory, IDBObject {

	public History() {
	
	}

	public History(byte[] packet, int offset) {
		super(packet, offset);
	}

	public History(HistoryType type, long ref, String comment) {
		super(type, ref, comment);
	}

	public History(HistoryType type, String comment) {
		// The reference id is passed as -1 when none is given.
		super(type, -1, comment);
	}
	
	public History(HistoryType type, long ref, Location location) {
		super(type, ref, "");
		this.location = location;
	}
	
	/**
	 * Creates history object form uuid.
	 * 
	 * @param uuid
	 * @throws SQLException
	 * @throws HistoryNotFoundException
	 */
	public History(UUID uuid) throws SQLException, HistoryNotFoundException {
		// The uuid is bound as text, and only the first matching row is read; if no row matches,
		// HistoryNotFoundException carries the uuid string.
		try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM history WHERE uuid = ?")) {
			ps.setString(1, uuid.toString());
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				this.construct(rs);
			} else {
				throw new HistoryNotFoundException(uuid.toString());
			}
		}
	}
	
	/**
	 * Fills every field from the row the cursor is on, so the caller must already have called
	 * next(); returning this allows new History().construct(rs).
	 */
	public History construct(ResultSet rs) throws SQLException {
		// The UTC calendar makes the time and updated columns be read as UTC instead of in the
		// JVM's default zone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.historyID = rs.getLong("id");
		// getObject followed by wasNull is needed because getLong returns 0 for NULL; NULL becomes
		// -1, which rawUpdate writes back as NULL.
		rs.getObject("id_alarm");
		if(rs.wasNull())
			this.alarmID = -1;
		else
			this.alarmID = rs.getLong("id_alarm");
		rs.getObject("id_fault");
		if(rs.wasNull())
			this.faultID = -1;
		else
			this.faultID = rs.getLong("id_fault");
		// valueOf throws IllegalArgumentException if the stored type text matches no HistoryType
		// constant.
		this.type = HistoryType.valueOf(rs.getString("type"));
		this.time = rs.getTimestamp("time",cal);
		this.refID = rs.getLong("id_ref");
		this.comment = rs.getString("comment");
		// getDouble returns 0.0 for a NULL latitude or longitude, so a row without coordinates
		// yields location (0, 0).
		this.location = new Location(rs.getDouble("lat"),rs.getDouble("lng"));
		this.updated = rs.getTimestamp("updated",cal);
		// A row without an update time is treated as updated now.
		if (this.updated == null) {
			this.updated = AtomTime.currentTime();
		}
		try{
			// A NULL nest makes fromString throw NullPointerException and malformed text throws
			// IllegalArgumentException; both fall back to this server's own nest.
			this.nest = UUID.fromString(rs.getString("nest"));
		} catch(IllegalArgumentException|NullPointerException ex) {
			this.nest = Settings.getInstance().getNest();
		}
		try{
			this.uuid = UUID.fromString(rs.getString("uuid"));
		} catch(IllegalArgumentException|NullPointerException ex) {
			// A null uuid is left null here, and rawUpdate generates one the next time the entry
			// is saved.
			this.uuid = null;
		}
		// The reason column is read as a PostgreSQL object, and its JSON text is parsed into an
		// Envelope using this entry's time zone.
		reasonEnvelope = (IEnvelope) Toolbox.parseJsonPacket(this.getTimeZone(),((PGobject) rs.getObject("reason")).getValue(), Envelope.class);
		// getLong yields 0 when id_watcher is NULL.
		watcherId = rs.getLong("id_watcher");
		return this;
	}
		
	/**
	 * Creates history entry by ID.
	 * 
	 * @param id - ID of history entry.
	 * @throws HistoryNotFoundException - When there is no history entry with such ID.
	 * @throws SQLException - In case of communication problem with database.
	 */
	public History(long id) throws HistoryNotFoundException, SQLException {
		try (Statement st = DB.connect("data").createStatement()) {
			// If no row has this id, the exception carries no message.
			ResultSet rs = st.executeQuery("SELECT * FROM history WHERE id = " + id);
			if(rs.next())
				this.construct(rs);
			else 
				throw new HistoryNotFoundException();
		}
	}

	/**
	 * List all history entries for given alarm.
	 * 
	 * @param alarm
	 * @return List of all history entries associated with alarm.
	 * @throws SQLException 
	 */
	public static List<IHistory> list(IAlarm alarm) throws SQLException {
		List<IHistory> ret = new ArrayList<>();
			
		// The cut-off is the alarm time plus the configured depth, added as milliseconds; for
		// example, with a depth of 60000, only entries earlier than one minute after the alarm are
		// returned.
		Timestamp limit = new Timestamp(alarm.getTime().getTime() + 
				Settings.getInstance().get("server.history.depth", SettingsDefaults.SERVER_HISTORY_DEPTH));
			 
		try(PreparedStatement ps = DB.connect("data").prepareStatement(
				"SELECT * FROM history WHERE id_alarm = ? AND time < ? ORDER BY time")) {
			ps.setLong(1, alarm.getId());
			ps.setTimestamp(2, limit);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				// Each row becomes a fresh History, in ascending time order.
				ret.add(new History().construct(rs));
			}
		}
		return ret;
	}
	
	/**
	 * Get number of history entries for given alarm.
	 * 
	 * @param alarm
	 * @return number of history entries.
	 * @throws SQLException 
	 */
	public static int getAmount(IAlarm alarm) throws SQLException {
		Timestamp limit = new Timestamp(alarm.getTime().getTime() + 
				Settings.getInstance().get("server.history.depth", SettingsDefaults.SERVER_HISTORY_DEPTH));
			 
		// The count leaves out Move and Location entries, so it can be lower than the size of
		// list(alarm) for the same alarm.
		try(PreparedStatement ps = DB.connect("data").prepareStatement(
				"SELECT count(*) FROM history WHERE id_alarm = ? AND type != 'Move' AND type != 'Location'"
				+ "AND time < ? ")) {
			ps.setLong(1, alarm.getId());
			ps.setTimestamp(2, limit);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) return rs.getInt(1);
		}
		// Returns 0 only if the count query returns no row.
		return 0;
	}
	
	/**
	 * List all history entries for given fault.
	 * 
	 * @param fault
	 * @return List of all history entries associated with fault.
	 * @throws SQLException 
	 */
	public static List<IHistory> list(IFault fault) throws SQLException {
		List<IHistory> ret = new ArrayList<>();
			
		// Same cut-off rule as for alarms, applied to the fault's time.
		Timestamp limit = new Timestamp(fault.getTime().getTime() + 
				Settings.getInstance().get("server.history.depth", SettingsDefaults.SERVER_HISTORY_DEPTH));
			 
		try(PreparedStatement ps = DB.connect("data").prepareStatement(
				"SELECT * FROM history WHERE id_fault = ? AND time < ? ORDER BY time")) {
			ps.setLong(1, fault.getId());
			ps.setTimestamp(2, limit);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				ret.add(new History().construct(rs));
			}
		}
		return ret;
	}
	
	/**
	 * Get number of history entries for given fault.
	 * 
	 * @param fault
	 * @return number of history entries.
	 * @throws SQLException 
	 */
	public static int getAmount(IFault fault) throws SQLException {
		// Counts fault entries with the same Move/Location exclusion and depth cut-off as
		// getAmount(IAlarm).
		Timestamp limit = new Timestamp(fault.getTime().getTime() + 
				Settings.getInstance().get("server.history.depth", SettingsDefaults.SERVER_HISTORY_DEPTH));
			 
		try(PreparedStatement ps = DB.connect("data").prepareStatement(
				"SELECT count(*) FROM history WHERE id_fault = ? AND type != 'Move' AND type != 'Location'"
				+ "AND time < ? ")) {
			ps.setLong(1, fault.getId());
			ps.setTimestamp(2, limit);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) return rs.getInt(1);
		}
		return 0;
	}
	
	@Override
	public Object update() throws SQLException {
		// Unlike a direct rawUpdate call, this always replaces the nest and the update time,
		// marking the entry as changed on this server.
		this.nest = Settings.getInstance().getNest();
		this.updated = AtomTime.currentTime();
		return this.rawUpdate();
	}
	
	@Override
	public IHistory rawUpdate() throws SQLException {
		// The uuid column is always written, so a uuid must exist before the statement is bound.
		if (this.uuid == null)
			this.uuid = GuardFactory.getInstance().createUuid();
		// An existing nest and update time are kept; only a missing nest is replaced, together
		// with the update time.
		if (this.nest == null) {
			this.nest = Settings.getInstance().getNest();
			this.updated = AtomTime.currentTime();
		}
		// A non-negative id selects UPDATE of that row; a negative id selects INSERT, and
		// RETURNING id hands back the generated key.
		try(PreparedStatement ps = DB.connect("data").prepareStatement(this.historyID >= 0 ?
				"UPDATE history SET id_alarm = ?, type = ?, time = ?, id_ref = ?, "
				+ "comment = ?, lat = ?, lng = ?, id_fault = ?, updated = ?, nest = ?, uuid = ?, reason = ?, id_watcher = ? WHERE id = ?" :
				"INSERT INTO history (id_alarm, type, time, id_ref, comment, lat, "
				+ "lng, id_fault, updated, nest, uuid, reason, id_watcher) "
				+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING id")) {
			// -1 is written as NULL, mirroring what construct does when reading.
			if(this.alarmID == -1)
				ps.setObject(1, null);
			else
				ps.setLong(1, this.alarmID);
			// The type is bound as the database's HistoryType type through PGType, not as plain
			// text.
			ps.setObject(2, new PGType("HistoryType").value(this.type.name()));
			ps.setTimestamp(3, this.time);
			ps.setLong(4, this.refID);
			ps.setString(5, this.comment);
			// location is dereferenced, so it must be non-null when saving.
			ps.setDouble(6, this.location.getLatitude());
			ps.setDouble(7, this.location.getLongitude());
			if(this.faultID == -1)
				ps.setObject(8, null);
			else
				ps.setLong(8, this.faultID);
			ps.setTimestamp(9, this.updated);
			ps.setString(10,this.nest.toString());
			ps.setString(11,this.uuid.toString());
			// The reason envelope is serialized to JSON with the entry's time zone and bound as
			// the json type.
			ps.setObject(12, new PGType("json").value(Toolbox.createJsonPacket(this.getTimeZone(), this.reasonEnvelope)));
			ps.setLong(13, this.watcherId);
			// After an INSERT the returned id is stored, so a later rawUpdate on the same object
			// runs as an UPDATE.
			if(this.historyID >= 0) {
				ps.setLong(14, historyID);
				ps.executeUpdate();
			} else {
				ResultSet rs = ps.executeQuery();
				if(rs.next())
					this.historyID = rs.getLong(1);
			}
		}
		
		return this;
	}

	@Override
	public Object delete() throws SQLException {
		try(Statement st = DB.connect("data").createStatement()) {
			// Removes the row with this id; the id is returned even if no row matched.
			st.executeUpdate("DELETE FROM history WHERE id = " + historyID);
		}
		return historyID;
	}

	/**
	 * List history from company and time interval.
	 * @param watcherID
	 * @param start
	 * @param stop
	 * @return List of history entries in the interval.
	 * @throws SQLException
	 */
	public static List<IHistory> list(long watcherID, Timestamp start,
			Timestamp stop) throws SQLException {
		List<IHistory> list = new ArrayList<>();
		// Covers the half-open interval from start (inclusive) to stop (exclusive), in ascending
		// time order.
		try(PreparedStatement ps = DB.connect("data").prepareStatement(
				"SELECT * FROM history WHERE id_watcher = ?"
				+ " AND time >= ? AND time < ? ORDER BY time")) {
			ps.setLong(1, watcherID);
			ps.setTimestamp(2,start);
			ps.setTimestamp(3, stop);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				list.add(new History().construct(rs));
			}
		}
		
		return list;
	}

	/**
	 * Find last record received from given nest.
	 * 
	 * @param nest
	 * @return Last received record.
	 * @throws SQLException
	 * @throws HistoryNotFoundException
	 */
	public static IHistory getLastReceivedRecord(UUID nest)
			throws SQLException, HistoryNotFoundException {
		IHistory h = null;
		// Takes the newest row by time for the nest, comparing it as text; if none is found,
		// HistoryNotFoundException is thrown.
		try(PreparedStatement ps = DB.connect("data").prepareStatement(
				"SELECT * FROM history WHERE nest = ?"
				+ " ORDER BY time DESC LIMIT 1 ")) {
			ps.setString(1, nest.toString());
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				h = new History().construct(rs);
			} else {
				throw new HistoryNotFoundException();
			}
		}
		return h;
	}
	
	/**
	 * Find last record received from given watcher.
	 * 
	 * @param watcherID
	 * @return Last received record.
	 * @throws SQLException
	 * @throws HistoryNotFoundException
	 */
	public static IHistory getLastReceivedRecord(long watcherID)
			throws SQLException, HistoryNotFoundException {
		IHistory h = null;
		// Same as the nest lookup, but keyed on id_watcher.
		try(PreparedStatement ps = DB.connect("data").prepareStatement(
				"SELECT * FROM history WHERE id_watcher = ?"
				+ " ORDER BY time DESC LIMIT 1")) {
			ps.setLong(1, watcherID);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				h = new History().construct(rs);
			} else {
				throw new HistoryNotFoundException();
			}
		}
		return h;
	}
	
	

}
