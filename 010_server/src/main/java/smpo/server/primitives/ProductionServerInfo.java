/*
 * Serializes rows of the goods, repair_history, storage_history and devices tables into binary
 * packets. Each public make method builds a time filter from period and runs the query. If at
 * least one row came back, it hands the result set, already on that row, to its fill method. The
 * fill method asks the matching encoder to turn one row at a time into a ByteBuffer, then groups
 * the bytes into packets, each prefixed with the number of rows it holds. All timestamps are read
 * through one shared static calendar set to UTC and are sent as whole seconds since the epoch,
 * with 0 for null.
 */
package smpo.server.primitives;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import kros.common.toolbox.ByteBuffer;

import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.toolbox.DB;

public class ProductionServerInfo {
	
	/**
	 * Shared by every encoder so that timestamp columns are read as UTC; the static block below
	 * sets the zone once, when the class loads.
	 */
	private static Calendar cal = Calendar.getInstance();
	static {
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public static List<byte[]> makeGoodsPackages(int period) throws SQLException {
		try (Statement st = DB.connect("data").createStatement()) {
			
			// A period of 1 keeps rows updated in the last day, and 2 to 364 keeps the last that
			// many days (period 7 gives INTERVAL '7 DAYS'). Any other value, such as 0, a negative
			// number or 365, leaves the filter empty, so every row is selected.
			String query = "";
			if (period == 1) query = "WHERE last_update_time > (NOW() - INTERVAL '1 DAY')";
			else if (period > 1 && period < 365) query = "WHERE last_update_time > (NOW() - INTERVAL '" + period + " DAYS')";
					
			ResultSet set = st.executeQuery("SELECT * FROM goods " + query);
			// This first next() both tests for an empty result and puts the cursor on the first
			// row, which the fill loop encodes before it calls next() itself. With no rows the
			// method falls through and returns null, not an empty list, so callers have to check
			// for null.
			if (set.next()) {
				return ProductionServerInfo.fillGoodsPackages(set);
			}
		}
		return null;
	}
		
	/**
	 * Builds the packet list from a result set that is already on its first row, and closes the
	 * result set when done.
	 */
	private static List<byte[]> fillGoodsPackages(ResultSet rs) throws SQLException {
		
		ArrayList<byte[]> list = new ArrayList<>();
		byte[] packet = null;
		int count = 0, rowsAmount = 0;
		
		// Works like a do-while: the current row is encoded before next() is tried, so the row the
		// caller moved to is not skipped.
		while (true) {			
			if (packet == null) packet = new byte[0];
			ByteBuffer buffer = ProductionServerInfo.makeGoodObject(rs);
			count++;
			packet = Toolbox.append(packet, buffer.getBuffer());
			
			// The size check runs after a row is appended, so a packet can exceed 64000 bytes by
			// up to one row. For example, three rows of 30000 bytes give 30000, 60000 and then
			// 90000 bytes, which flushes a packet with count 3; a fourth row then starts a new
			// packet.
			if (packet.length > 64000) {
				// Prefixes the packet with its row count and resets count so the next packet
				// counts from zero. Setting packet to null makes the next pass start a fresh
				// array.
				packet = Toolbox.append(Toolbox.packWord(count), packet);
				rowsAmount += count;
				count = 0;
				list.add(packet);
				packet = null;
			}			
			if (!rs.next()) break;
		}
		
		// Flushes the last, partly filled packet. packet is null when the final row itself caused
		// a flush, so no empty packet is added. In the example above, the fourth row goes out as a
		// packet with count 1, and the logged total is 4.
		if (packet != null && packet.length > 0) {
			rowsAmount += count;
			list.add(Toolbox.append(Toolbox.packWord(count), packet));
		}
		
		rs.close();
		Log.log("production_server", "goods").info("Rows amount: " + rowsAmount);
		return list;
	}

	/**
	 * Encodes one goods row. The order of the writes is the wire layout, so changing or reordering
	 * a put changes what the receiver decodes.
	 */
	private static ByteBuffer makeGoodObject(ResultSet rs) throws SQLException {
		
		ByteBuffer buffer = new ByteBuffer();

		buffer.putDWord(rs.getLong("id"));
		buffer.putString(rs.getString("type"));
		buffer.putString(rs.getString("serial_number"));
		buffer.putString(rs.getString("imei"));
		buffer.putString(rs.getString("description"));
		buffer.putString(rs.getString("qr_main"));
		buffer.putString(rs.getString("qr_board_1"));
		buffer.putString(rs.getString("qr_board_2"));
		buffer.putString(rs.getString("invoice_number"));
		buffer.putString(rs.getString("plan_name"));
		buffer.putString(rs.getString("product_comment"));
		buffer.putDWord(rs.getLong("id_box"));
		buffer.putString(rs.getString("id_customer"));
		buffer.putString(rs.getString("disposal_order"));
		buffer.putDWord(rs.getLong("id_cart"));
		buffer.putDWord(rs.getLong("id_pallet"));
		// A null timestamp is written as 0, and any other as whole seconds since the epoch; for
		// example, 1500 ms becomes 1 after integer division.
		buffer.putDWord(rs.getTimestamp("created", cal) == null ? 0 : rs.getTimestamp("created", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("pack_date", cal) == null ? 0 : rs.getTimestamp("pack_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("control_date", cal) == null ? 0 : rs.getTimestamp("control_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("disposal_date", cal) == null ? 0 : rs.getTimestamp("disposal_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("invoice_date", cal) == null ? 0 : rs.getTimestamp("invoice_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("pallet_date", cal) == null ? 0 : rs.getTimestamp("pallet_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("last_update_time", cal) == null ? 0 : rs.getTimestamp("last_update_time", cal).getTime() / 1000);		

		return buffer;
	}
	
	/**
	 * Same flow as makeGoodsPackages, applied to repair_history, with the same period rules and
	 * the same null result when no rows match.
	 */
	public static List<byte[]> makeRepairHistoryPackages(int period) throws SQLException {
		try (Statement st = DB.connect("data").createStatement()) {

			String query = "";
			if (period == 1) query = "WHERE last_update_time > (NOW() - INTERVAL '1 DAY')";
			else if (period > 1 && period < 365) query = "WHERE last_update_time > (NOW() - INTERVAL '" + period + " DAYS')";
			
			ResultSet set = st.executeQuery("SELECT * FROM repair_history " + query);	

			if (set.next()) {
				return ProductionServerInfo.fillRepairHistoryPackages(set);
			}
		}
		return null;
	}
		
	/**
	 * Same packing as fillGoodsPackages, including the size check after each append and the count
	 * prefix; only the row encoder and the log label differ.
	 */
	private static List<byte[]> fillRepairHistoryPackages(ResultSet rs) throws SQLException {
		
		ArrayList<byte[]> list = new ArrayList<>();
		byte[] packet = null;
		int count = 0, rowsAmount = 0;
		
		while (true) {
			if (packet == null) packet = new byte[0];
			ByteBuffer buffer = ProductionServerInfo.makeRepairHistoryObject(rs);
			count++;
			packet = Toolbox.append(packet, buffer.getBuffer());
			if (packet.length > 64000) {
				packet = Toolbox.append(Toolbox.packWord(count), packet);
				rowsAmount += count;
				count = 0;
				list.add(packet);
				packet = null;
			}
			
			if (!rs.next()) break;
		}
		
		if (packet != null && packet.length > 0) {
			rowsAmount += count;
			list.add(Toolbox.append(Toolbox.packWord(count), packet));
		}		
		rs.close();
		Log.log("production_server", "repair_history").info("Rows amount: " + rowsAmount);
		return list;
	}
	
	/**
	 * Encodes one repair history row: three IDs, three strings, then four timestamps in seconds or
	 * 0.
	 */
	private static ByteBuffer makeRepairHistoryObject(ResultSet rs) throws SQLException {
		
		ByteBuffer buffer = new ByteBuffer();

		buffer.putDWord(rs.getLong("id"));
		buffer.putDWord(rs.getLong("id_device"));
		buffer.putDWord(rs.getLong("id_good"));
		buffer.putString(rs.getString("order_number"));
		buffer.putString(rs.getString("reason"));
		buffer.putString(rs.getString("remark"));
		buffer.putDWord(rs.getTimestamp("receive_date", cal) == null ? 0 : rs.getTimestamp("receive_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("control_date", cal) == null ? 0 : rs.getTimestamp("control_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("storage_date", cal) == null ? 0 : rs.getTimestamp("storage_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("last_update_time", cal) == null ? 0 : rs.getTimestamp("last_update_time", cal).getTime() / 1000);		

		return buffer;
	}
	
	/**
	 * Same flow as makeGoodsPackages, applied to storage_history.
	 */
	public static List<byte[]> makeStorageHistoryPackages(int period) throws SQLException {
		try (Statement st = DB.connect("data").createStatement()) {

			String query = "";
			if (period == 1) query = "WHERE last_update_time > (NOW() - INTERVAL '1 DAY')";
			else if (period > 1 && period < 365) query = "WHERE last_update_time > (NOW() - INTERVAL '" + period + " DAYS')";
			
			ResultSet set = st.executeQuery("SELECT * FROM storage_history " + query);	

			if (set.next()) {
				return ProductionServerInfo.fillStorageHistoryPackages(set);
			}
		}
		return null;
	}
		
	/**
	 * Same packing as fillGoodsPackages, using the storage history encoder and log label.
	 */
	private static List<byte[]> fillStorageHistoryPackages(ResultSet rs) throws SQLException {
		
		ArrayList<byte[]> list = new ArrayList<>();
		byte[] packet = null;
		int count = 0, rowsAmount = 0;
		
		while (true) {
			if (packet == null) packet = new byte[0];
			ByteBuffer buffer = ProductionServerInfo.makeStorageHistoryObject(rs);
			count++;
			packet = Toolbox.append(packet, buffer.getBuffer());
			if (packet.length > 64000) {
				packet = Toolbox.append(Toolbox.packWord(count), packet);
				rowsAmount += count;
				count = 0;
				list.add(packet);
				packet = null;
			}
			
			if (!rs.next()) break;
		}
		
		if (packet != null && packet.length > 0) {
			rowsAmount += count;
			list.add(Toolbox.append(Toolbox.packWord(count), packet));
		}		
		rs.close();
		Log.log("production_server", "storage_history").info("Rows amount: " + rowsAmount);
		return list;
	}
	
	/**
	 * Encodes one storage history row. IDs and strings alternate here, so this layout differs from
	 * those of the other encoders.
	 */
	private static ByteBuffer makeStorageHistoryObject(ResultSet rs) throws SQLException {
		
		ByteBuffer buffer = new ByteBuffer();

		buffer.putDWord(rs.getLong("id"));
		buffer.putDWord(rs.getLong("id_device"));
		buffer.putDWord(rs.getLong("id_good"));
		buffer.putDWord(rs.getLong("id_source"));
		buffer.putString(rs.getString("source_order_number"));
		buffer.putDWord(rs.getLong("id_dest"));
		buffer.putString(rs.getString("dest_order_number"));
		buffer.putString(rs.getString("remark"));
		buffer.putString(rs.getString("dest_id_customer"));
		buffer.putDWord(rs.getTimestamp("receive_date", cal) == null ? 0 : rs.getTimestamp("receive_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("issue_date", cal) == null ? 0 : rs.getTimestamp("issue_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("last_update_time", cal) == null ? 0 : rs.getTimestamp("last_update_time", cal).getTime() / 1000);		

		return buffer;
	}
	
	/**
	 * Same flow as makeGoodsPackages, applied to devices.
	 */
	public static List<byte[]> makeDevicesPackages(int period) throws SQLException {
		try (Statement st = DB.connect("data").createStatement()) {

			String query = "";
			if (period == 1) query = "WHERE last_update_time > (NOW() - INTERVAL '1 DAY')";
			else if (period > 1 && period < 365) query = "WHERE last_update_time > (NOW() - INTERVAL '" + period + " DAYS')";
			
			ResultSet set = st.executeQuery("SELECT * FROM devices " + query);	

			if (set.next()) {
				return ProductionServerInfo.fillDevicesPackages(set);
			}
		}
		return null;
	}
		
	/**
	 * Same packing as fillGoodsPackages, using the device encoder and log label.
	 */
	private static List<byte[]> fillDevicesPackages(ResultSet rs) throws SQLException {
		
		ArrayList<byte[]> list = new ArrayList<>();
		byte[] packet = null;
		int count = 0, rowsAmount = 0;
		
		while (true) {			
			if (packet == null) packet = new byte[0];
			ByteBuffer buffer = ProductionServerInfo.makeDeviceObject(rs);
			count++;
			packet = Toolbox.append(packet, buffer.getBuffer());
			if (packet.length > 64000) {
				packet = Toolbox.append(Toolbox.packWord(count), packet);
				rowsAmount += count;
				count = 0;
				list.add(packet);
				packet = null;
			}
			if (!rs.next()) break;
		}
		
		if (packet != null && packet.length > 0) {
			rowsAmount += count;
			list.add(Toolbox.append(Toolbox.packWord(count), packet));
		}
		
		rs.close();
		Log.log("production_server", "devices").info("Rows amount: " + rowsAmount);
		return list;
	}

	/**
	 * Encodes one device row in the same field order as makeGoodObject, except that the second
	 * field comes from device_type instead of type.
	 */
	private static ByteBuffer makeDeviceObject(ResultSet rs) throws SQLException {
		
		ByteBuffer buffer = new ByteBuffer();

		buffer.putDWord(rs.getLong("id"));
		buffer.putString(rs.getString("device_type"));
		buffer.putString(rs.getString("serial_number"));
		buffer.putString(rs.getString("imei"));
		buffer.putString(rs.getString("description"));
		buffer.putString(rs.getString("qr_main"));
		buffer.putString(rs.getString("qr_board_1"));
		buffer.putString(rs.getString("qr_board_2"));
		buffer.putString(rs.getString("invoice_number"));
		buffer.putString(rs.getString("plan_name"));
		buffer.putString(rs.getString("product_comment"));
		buffer.putDWord(rs.getLong("id_box"));
		buffer.putString(rs.getString("id_customer"));
		buffer.putString(rs.getString("disposal_order"));
		buffer.putDWord(rs.getLong("id_cart"));
		buffer.putDWord(rs.getLong("id_pallet"));
		buffer.putDWord(rs.getTimestamp("created", cal) == null ? 0 : rs.getTimestamp("created", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("pack_date", cal) == null ? 0 : rs.getTimestamp("pack_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("control_date", cal) == null ? 0 : rs.getTimestamp("control_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("disposal_date", cal) == null ? 0 : rs.getTimestamp("disposal_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("invoice_date", cal) == null ? 0 : rs.getTimestamp("invoice_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("pallet_date", cal) == null ? 0 : rs.getTimestamp("pallet_date", cal).getTime() / 1000);
		buffer.putDWord(rs.getTimestamp("last_update_time", cal) == null ? 0 : rs.getTimestamp("last_update_time", cal).getTime() / 1000);		

		return buffer;
	}
}
