/*
 * Keeps one sensor zone in step with its row in the sensors table, with the configuration page and
 * with the device it belongs to. construct fills the fields from a row and maps older state names
 * onto current ones, and both list methods build sensors this way. setConfig applies edited
 * settings and may queue a BlockSensor command. update then saves the row, inserting it or
 * updating it, and sends the queued command once. getConfig turns the stored delays back into
 * seconds for display and may look up the extender id through GuardFactory.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.enums.Command;
import smpo.common.enums.ExtenderType;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.CommandDoesNotAcceptedException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ExtenderNotFoundException;
import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.ISensor;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.primitives.KtsCheckBox;
import smpo.common.prototypes.SensorPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.PGType;
import smpo.server.toolbox.kts.KtsHelper;
import smpo.server.toolbox.kts.KtsPinGenerator;

public class Sensor extends SensorPrototype implements ISensor, IConfigurable, IDBObject {
	/**
	 * Command waiting to be sent, set by setConfig and sent and cleared by update; a later
	 * setConfig before update replaces it.
	 */
	private CommandDescriptor toExecute = null;

	public Sensor() {
		super();
	}

	public Sensor(byte[] packet, int offset) {
		super(packet, offset);
	}

	public Sensor(ConfigDescriptor config) {
		super();
		this.setConfig(config);
	}

	public Sensor construct(ResultSet rs) throws SQLException {
		// Timestamps are read in UTC, matching the UTC calendar update uses when writing
		// begin_time.
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("UTC"));

		sensorID = rs.getLong("id");
		deviceID = rs.getLong("device_id");

		rs.getObject("group_id"); // read only to check for SQL NULL
		// -1 stands for no group in memory; update turns it back into SQL NULL.
		if(rs.wasNull()) sectionID = -1L;
		else sectionID = rs.getLong("group_id");

		index = rs.getInt("sensor_number");
		sectionIndex = rs.getInt("group_number");

		extenderIndex = rs.getInt("extender_number");
		extenderID = rs.getLong("extender_id");

		this.status = rs.getInt("status");
		// Unlike the state below, an unknown type name has no fallback, so valueOf's
		// IllegalArgumentException leaves construct and stops the list methods.
		this.type = SensorType.valueOf(rs.getString("sensor_type"));
		try {
			// A name that is neither current nor listed in the switch leaves state at its previous
			// value.
			this.state = SensorState.valueOf(rs.getString("sensor_state"));
		} catch(IllegalArgumentException ex) {
			// map legacy state names to the current ones
			switch(rs.getString("sensor_state")) {
				case "GUARD_ALERT":   state = SensorState.ALERT;    break;
				case "GUARD_BREAK":   state = SensorState.BREAK;    break;
				case "GUARD_FAULT_BREAK":  state = SensorState.FAULT;   break;
				case "GUARD_FAULT_SHORT":  state = SensorState.FAULT;   break;
				case "GUARD_NORMA":   state = SensorState.NORMA;    break;
				case "GUARD_UNLOCK":  state = SensorState.UNLOCK;   break;
				// Fire states fold into the general ones: FIRE becomes ALERT, both fault kinds
				// become FAULT, and UNKNOWN becomes UNLOCK.
				case "FIRE":                state = SensorState.ALERT;     break;
				case "FIRE_BREAK":          state = SensorState.BREAK;     break;
				case "FIRE_FAULT_BREAK":    state = SensorState.FAULT;     break;
				case "FIRE_FAULT_SHORT":    state = SensorState.FAULT;     break;
				case "FIRE_NORMA":          state = SensorState.NORMA;     break;
				case "ATTENTION_FIRE":      state = SensorState.ATTENTION; break;
				case "UNKNOWN":             state = SensorState.UNLOCK;    break;
			}
		}

		// update writes these delays back unchanged, so the columns use the same units as the
		// fields.
		this.delay = rs.getLong("delay");
		this.description = rs.getString("sensor_name");
		this.beginTime = rs.getTimestamp("begin_time", c);
		this.blockedTime = rs.getLong("blocked_time");
		this.dayDelay = rs.getLong("delay_day");
		this.nightDelay = rs.getLong("delay_night");

		this.x = rs.getInt("plan_x");
		this.y = rs.getInt("plan_y");
		this.planIndex = rs.getInt("plan_index");

		this.pin       = rs.getLong("pin");
		return this;
	}

	public void setConfig(ConfigDescriptor config) {
		// Entrance types get these saved delays back after the config is applied, so edits to
		// their delays are discarded.
		long saveDelay = delay, saveDayDelay = dayDelay, saveNightDelay = nightDelay;

		try {
			// Each probe resets a value that is not a Long to 0 before it is applied or scaled. A
			// missing key makes the second get throw as well, which leaves through the outer catch
			// with nothing applied.
			try { ((Long) config.get("delay").getValue()).longValue(); }
			catch(Exception e) { config.get("delay").setValue(0); }
			try { ((Long) config.get("dayDelay").getValue()).longValue(); }
			catch(Exception e) { config.get("dayDelay").setValue(0); }
			try { ((Long) config.get("nightDelay").getValue()).longValue(); }
			catch(Exception e) { config.get("nightDelay").setValue(0); }

			// Kept so that a blocked time changed by the apply below also counts as a change.
			long oldBlockedTime = blockedTime;
			ConfigDescriptor.setConfig(config, getClass(), (Object) this);

			if(type == SensorType.TYPE_ENTRANCE || type == SensorType.TYPE_ENTRANCE_FIX) {
				delay = saveDelay;
				dayDelay = saveDayDelay;
				nightDelay = saveNightDelay;
			} else {
				// The form gives seconds, so 30 becomes 30000 milliseconds.
				delay *= 1000L;
				nightDelay *= 1000L;
				dayDelay *= 1000L;
			}

			// A command is queued only when the blocked flag or the blocked time changed.
			// Unblocking clears blockedTime. The argument is index, flag and minutes: zone 5
			// blocked with 7200000 ms gives "5,1,120", and unblocking it gives "5,0,0".
			if((Boolean)config.get("isBlocked").getValue() != this.isBlocked() || blockedTime != oldBlockedTime) {
				setBlocked((Boolean)config.get("isBlocked").getValue());
				beginTime = AtomTime.currentTime();
				if(!isBlocked())
					blockedTime = 0L;
				toExecute = new CommandDescriptor(Command.BlockSensor, index + "," + (isBlocked() ? 1 : 0) + "," + blockedTime / 1000L / 60L);
			}
		} catch(KeyNotFoundException e) { }
	}

	public ConfigDescriptor getConfig() {
		try {
			// Used for any state the switch does not list.
			String stateTag = "<img src=\"images/one-white.png\" title=\"Состояние неопределено\">";

			switch(state) {
				case UNUSED:   stateTag = "<img src=\"images/one-white.png\" title=\"Не используется\">"; break;
				case NORMA:    stateTag = "<img src=\"images/one-green.png\" title=\"Взят на охрану\">"; break;
				case ATTENTION:stateTag = "<img src=\"images/one-red.png\" title=\"Внимание\">"; break;
				case ALERT:    stateTag = "<img src=\"images/one-red.png\" title=\"Тревога\">"; break;
				case BREAK:    stateTag = "<img src=\"images/one-red.png\" title=\"Взлом\">"; break;
				case UNLOCK:   stateTag = "<img src=\"images/one-gray.png\" title=\"Снят с охраны\">"; break;
				case FAULT:    stateTag = "<img src=\"images/one-brown.png\" title=\"Неисправное состояние\">"; break;
			}

			// The index in the span id identifies this zone's state icon on the page. The
			// description is escaped because it is inserted into HTML.
			String title = "<span id=\"sensor-condition-" + index + "\">" + stateTag + "</span>&nbsp;Зона № " + index + ", " + type.getDescription() + (!description.isEmpty() ? ", " + escapeHtml(description) : "");
			ConfigDescriptor c = ConfigDescriptor.getConfig(title, "sensor_" + sensorID, getClass(), (Object)this, true);
			// This reverses setConfig's scaling, so 30000 ms is shown as 30.
			c.get("delay").setValue(delay / 1000L);
			c.get("dayDelay").setValue(dayDelay / 1000L);
			c.get("nightDelay").setValue(nightDelay / 1000L);
			c.get("isBlocked").setValue(isBlocked());

			// When the sensor sits on an extender whose id is not yet known, the id is resolved
			// from the device. On failure the trace is printed and the id stays -1. A resolved id
			// is saved by the next update.
			if(deviceID != -1L && extenderIndex > 0 && extenderID == -1L) {
				try {
					IDevice dev = GuardFactory.getInstance().getDevice(deviceID);
					IExtender e = dev.getExtenderByIndex(isRadioSensor() ? ExtenderType.URadio : null, extenderIndex);
					extenderID = e.getId();
				} catch(DeviceNotFoundException | ExtenderNotFoundException ex) {
					ex.printStackTrace(System.err);
				}
			}

			return c;
		} catch(IllegalArgumentException | IllegalAccessException | IOException | KeyNotFoundException ex) { }
		return null;
	}

	/**
	 * Escapes the five HTML-significant characters, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for(char ch : s.toCharArray()) {
			switch(ch) {
				case '&':  sb.append("&amp;");  break;
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&#39;");  break;
				default:   sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static List<ISensor> list(long deviceID) throws SQLException {
		List<ISensor> list = new ArrayList<ISensor>();

		try(Statement st = DB.connect("data").createStatement()) {
			// One query per device, with sensors ordered by number.
			try(ResultSet rs = st.executeQuery("SELECT * FROM sensors WHERE device_id = " + deviceID + " ORDER BY sensor_number")) {
				while(rs.next())
					list.add(new Sensor().construct(rs));
			}
		}

		return list;
	}

	public static Map<Long, List<ISensor>> list() throws SQLException {
		Map<Long, List<ISensor>> map = new ConcurrentHashMap<Long, List<ISensor>>();

		try(Statement st = DB.connect("data").createStatement()) {
			// The rows are sorted by number across all devices, so each device's list is built in
			// ascending number order.
			try(ResultSet rs = st.executeQuery("SELECT * FROM sensors ORDER BY sensor_number")) {
				while(rs.next()) {
					long idResp = rs.getLong("device_id");
					if(map.containsKey(idResp)) {
						List<ISensor> l = map.get(idResp);
						l.add(new Sensor().construct(rs));
						map.put(idResp, l);
					} else {
						List<ISensor> listsections = new ArrayList<ISensor>();
						listsections.add(new Sensor().construct(rs));
						map.put(idResp, listsections);
					}
				}
			}
		}

		return map;
	}

	public void updateXY() throws SQLException {
		// Writes only the plan position and leaves every other column as it is.
		try(PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE sensors SET plan_x = ?, plan_y = ?, plan_index = ? WHERE id = ?")) {
			ps.setInt(1, x);
			ps.setInt(2, y);
			ps.setInt(3, planIndex);
			ps.setLong(4, sensorID);
			ps.executeUpdate();
		}
	}

	@Override
	public Object update() throws SQLException {
		// A sensor of undefined type is saved with no positive delay.
		if(type == SensorType.TYPE_NOT_DEF && delay > 0L) delay = 0L;
		// -1 means no pin, so every row gets a generated pin before it is saved.
		if(pin == -1L) {
			pin = KtsPinGenerator.getPin();
		}

		// A non-negative id means the row exists and is updated. Otherwise a row is inserted, and
		// RETURNING id fills sensorID so later calls update that row.
		try(PreparedStatement ps = DB.connect("data").prepareStatement((sensorID >= 0L) ?
				"UPDATE sensors SET device_id = ?, group_id = ?, sensor_number = ?, sensor_type = ?, sensor_state = ?, delay = ?, sensor_name = ?, begin_time = ?,delay_day = ?, delay_night = ?, group_number = ?, plan_x = ?, plan_y = ?, plan_index = ?, extender_number = ?, extender_id = ?, status = ?, blocked_time = ?, pin = ? WHERE id = ?" :
				"INSERT INTO sensors (device_id, group_id, sensor_number, sensor_type, sensor_state, delay, sensor_name, begin_time, delay_day, delay_night, group_number, plan_x, plan_y, plan_index, extender_number,extender_id, status, blocked_time, pin) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING id")) {
			ps.setLong(1, deviceID);
			// Mirrors construct: -1 is written as NULL.
			if(sectionID == -1L) ps.setObject(2, null);
			else ps.setLong(2, sectionID);
			ps.setInt(3, index);
			// Enum names are stored as text, which construct reads back with valueOf.
			ps.setObject(4, new PGType("SensorType").value(type.name()));
			ps.setObject(5, new PGType("SensorState").value(state.name()));
			ps.setLong(6, delay);
			ps.setString(7, description);
			ps.setTimestamp(8, beginTime, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			ps.setLong(9, dayDelay);
			ps.setLong(10, nightDelay);
			ps.setInt(11, sectionIndex);
			ps.setInt(12, x);
			ps.setInt(13, y);
			ps.setInt(14, planIndex);
			ps.setInt(15, extenderIndex);
			ps.setLong(16, extenderID);
			ps.setInt(17, status);
			ps.setLong(18, blockedTime);
			ps.setLong(19, pin);
			if(sensorID >= 0L) {
				ps.setLong(20, sensorID);
				ps.executeUpdate();
			} else {
				try(ResultSet rs = ps.executeQuery()) {
					if(rs.next()) sensorID = rs.getLong(1);
				}
			}
		}

		// The command is sent only after the row is saved. The finally clears it whether it was
		// sent, rejected, or the device was missing, so each queued command is tried at most once.
		if(toExecute != null) {
			try {
				IDevice dev = GuardFactory.getInstance().getDevice(deviceID);
				((Device)dev).sendCommandNowait(toExecute);
			} catch(DeviceNotFoundException ex) { ex.printStackTrace(System.err); }
			catch(CommandDoesNotAcceptedException e) { } finally { toExecute = null; }
		}

		return sensorID;
	}

	@Override
	public Object delete() throws SQLException {
		try(Statement st = DB.connect("data").createStatement()) {
			// The object keeps its sensorID after the row is deleted, and that id is returned.
			st.executeUpdate("DELETE FROM sensors WHERE id = " + sensorID);
		}

		return sensorID;
	}

	/**
	 * Copies the user-facing settings from s: group number, name, day and night delays, and plan
	 * position. Identity, type, state, main delay and pin stay as they are.
	 */
	public void actualizeReplacement(Sensor s) {
		sectionIndex = s.sectionIndex;
		description = s.description;
		dayDelay = s.dayDelay;
		nightDelay = s.nightDelay;
		x = s.x;
		y = s.y;
		planIndex = s.planIndex;
	}

	void updateCondition() throws SQLException {
		// Writes only state and status, for use after a check.
		try(PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE sensors SET sensor_state = ?, status = ? WHERE id = ?")) {
			ps.setObject(1, new PGType("SensorState").value(state.name()));
			ps.setInt(2, status);
			ps.setLong(3, sensorID);
			ps.executeUpdate();
		}
	}

	@Override
	public void updateCheckHistory(int result) throws SQLException {
		// The object id stays -1 when the section is not found. The responsible id is always
		// written as -1.
		long objectID = -1L;
		try { objectID = GuardFactory.getInstance().getSection(sectionID).getObjectID(); }
		catch(SectionNotFoundException e) { }

		try(PreparedStatement ps = DB.connect("data").prepareStatement("INSERT INTO sensors_check_history (id_watcher, id_device, index, id_responsible, id_object, result) VALUES (?,?,?,?,?,?)")) {
			ps.setLong(1, getWatcherId());
			ps.setLong(2, deviceID);
			ps.setInt(3, index);
			ps.setLong(4, -1L);
			ps.setLong(5, objectID);
			ps.setInt(6, result);
			ps.executeUpdate();
		}
	}

	public static boolean isPinExists(Long pin) throws SQLException {
		try(Statement st = DB.connect("data").createStatement()) {
			// True when any row already has this pin.
			try(ResultSet rs = st.executeQuery("SELECT id FROM sensors WHERE pin = " + pin)){
				return rs.next();
			}
		}
	}

	/**
	 * Returns 0 if the count query returns no row.
	 */
	public static Long countRows() throws SQLException {
		try(Statement st = DB.connect("data").createStatement()) {
			try(ResultSet rs = st.executeQuery("SELECT count(id) as cnt FROM sensors")) {
				if(rs.next())
					return rs.getLong("cnt");
			}
		}

		return 0L;
	}

	@Override
	public KtsCheckBox prepareToCheck() throws SQLException {
		// The time and state are captured before the status is recalculated.
		KtsCheckBox box = new KtsCheckBox(AtomTime.currentTime(), state);
		KtsHelper.recalcStatus(deviceID, sectionIndex);
		return box;
	}

	@Override
	public void restoreAfterCheck(KtsCheckBox box) throws SQLException {
		// The status is recalculated and the sensor's current state and status are written. The
		// saved box is not read here.
		KtsHelper.recalcStatus(deviceID, sectionIndex);
		updateCondition();
	}
}
