/*
 * Stores the push device tokens of responsibles in the responsibles_push_devices table. list loads
 * every row in id order through construct. update inserts or updates depending on the sign of id,
 * and delete removes the row by id.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IPushDevice;
import smpo.common.prototypes.PushDevicePrototype;
import smpo.server.toolbox.DB;

public class PushDevice extends PushDevicePrototype implements IPushDevice, IDBObject {

	public PushDevice() {
		
	}
	
	private IPushDevice construct(ResultSet rs) throws SQLException {
		this.id = rs.getLong("id");
		this.responsibleID = rs.getLong("responsible_id");
		this.token = rs.getString("token");
		this.status = rs.getInt("status");
		return this;
	}

	@Override
	public Object update() throws SQLException {
		// A non-negative id marks a stored row to update. A negative id triggers an INSERT that
		// returns the new key, which is written back to id so that a later update call changes the
		// same row instead of inserting another.
		try (PreparedStatement ps = DB.connect("data").prepareStatement(id >= 0 ? "UPDATE responsibles_push_devices SET responsible_id = ?, token = ?, status = ? WHERE id = ?" : "INSERT INTO responsibles_push_devices (responsible_id, token, status) VALUES (?,?,?) RETURNING id")) {
			ps.setLong(1, responsibleID);
			ps.setString(2, token);
			ps.setInt(3, status);
			if (id >= 0) {
				ps.setLong(4,  id);
				ps.executeUpdate();
			} else {
				ResultSet rs = ps.executeQuery();
				// If the insert returns no row, id keeps its negative value.
				if (rs.next()) {
					id = rs.getLong(1);
				}
			}
		}
		return id;
	}

	@Override
	public Object delete() throws SQLException {
		try (Statement st = DB.connect("data").createStatement()) {
			st.executeUpdate("DELETE FROM responsibles_push_devices WHERE id = " + id);
		}
		return id;
	}

	public static List<IPushDevice> list() throws SQLException {
		List<IPushDevice> ret = new ArrayList<>();
		try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM responsibles_push_devices ORDER BY id")) {
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ret.add(new PushDevice().construct(rs));
			}
		}
		return ret;
	}
}
