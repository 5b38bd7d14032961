/*
 * Keeps one phone record of a device as a row of the device_phones table, and exposes it as a
 * configuration record through ConfigDescriptor. construct copies one result row into the fields.
 * The two static list methods use it to load the phones of one device, or of every device with
 * phones. update writes the fields back, matching an existing row by device and SIM slot rather
 * than by the stored id. delete removes rows by number within the device.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevicePhone;
import smpo.common.interfaces.IPhone;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.PhonePrototype;
import smpo.common.toolbox.Toolbox;
import smpo.server.toolbox.DB;

public class DevicePhone extends PhonePrototype implements IDevicePhone, IConfigurable, IDBObject {

   /**
    * Stays -1 until setDeviceID or construct assigns it; update and delete use whatever value it
    * holds as the device key.
    */
   protected long deviceID = -1;

   public DevicePhone() {
   }

   public DevicePhone(String num) {
      super(num);
   }

   public DevicePhone(int sim, String num) {
      super(num);
      // simNumber is inherited from PhonePrototype and is set only after the number constructor
      // has run.
      simNumber = sim;
   }

   public DevicePhone(byte[] packet, int offset) {
      // Parsing of the packet bytes from offset onward is left wholly to PhonePrototype.
      super(packet, offset);
   }

   public long getDeviceID() {
      return deviceID;
   }

   public void setDeviceID(long deviceID) {
      this.deviceID = deviceID;
   }

   public long getPhoneID() {
      return phoneID;
   }

   public void setPhoneID(long phoneID) {
      this.phoneID = phoneID;
   }

   @Override
   public ConfigDescriptor getConfig() {
      try {
         // toString supplies the record name and "phone_record" its kind; any of the three caught
         // exceptions makes this return null, so callers must check for null.
         return ConfigDescriptor.getConfig(toString(), "phone_record", getClass(), this, true);
      } catch (IllegalArgumentException | IOException | IllegalAccessException ex) {
         return null;
      }
   }

   @Override
   public void setConfig(ConfigDescriptor config) throws Exception {
      ConfigDescriptor.setConfig(config, getClass(), this);
   }

   /**
    * Reads the row the cursor is on, so the caller must have called rs.next() first. It returns
    * this so a new instance can be built and filled in one expression.
    */
   private DevicePhone construct(ResultSet rs) throws SQLException {
      phoneID = rs.getLong("id");
      phone = rs.getString("phone");
      deviceID = rs.getLong("device_id");
      simNumber = rs.getInt("sim_number");
      active = rs.getBoolean("active");
      balance = rs.getDouble("balance");
      balanceLimit = rs.getDouble("balance_limit");
      ccid = rs.getString("ccid");
      comment = rs.getString("comment");
      return this;
   }

   public static List<IPhone> list(long deviceID) throws SQLException {
      List<IPhone> ret = new ArrayList<>();
      try (Statement st = DB.connect("data").createStatement()) {
         // The ORDER BY puts the list in SIM slot order, so the phone in slot 1 comes before the
         // one in slot 2.
         ResultSet rs = st.executeQuery("SELECT * FROM device_phones WHERE device_id = " + deviceID + " ORDER BY sim_number");
         while (rs.next())
            ret.add(new DevicePhone().construct(rs));
      }
      return ret;
   }

   public static Map<Long, List<IPhone>> list() throws SQLException {
      // Rows come back in no fixed order, so each device's list follows the order the database
      // returns. A device with no phone rows has no key in the map.
      Map<Long, List<IPhone>> map = new ConcurrentHashMap<>();
      try (Statement st = DB.connect("data").createStatement()) {
         ResultSet rs = st.executeQuery("SELECT * FROM device_phones");
         while (rs.next()) {
            long deviceId = rs.getLong("device_id");
            // The list for a device is created the first time its id appears. For example, rows
            // (5, sim 1), (5, sim 2) and (7, sim 1) give {5: [two phones], 7: [one phone]}.
            map.putIfAbsent(deviceId, new ArrayList<>());
            map.get(deviceId).add(new DevicePhone().construct(rs));
         }
      }
      return map;
   }

   @Override
   public Object update() throws SQLException {
      try (Statement st = DB.connect("data").createStatement()) {
         // Resetting the id first means a value left from an earlier load cannot select UPDATE;
         // only the lookup below decides.
         phoneID = -1;
         // A row with the same device and SIM slot counts as this phone, so a second update for
         // that slot overwrites that row instead of adding one.
         ResultSet rs = st.executeQuery("SELECT id FROM device_phones WHERE device_id = " + deviceID + " AND sim_number = " + simNumber);
         if (rs.next())
            phoneID = rs.getLong("id");
         // Both statements list the first eight columns in the same order, so the bindings below
         // serve either one; only UPDATE has the ninth parameter for the id.
         try (PreparedStatement pss = DB.connect("data").prepareStatement(phoneID >= 0 ? "UPDATE device_phones SET device_id = ?, sim_number = ?, active = ?, phone = ?, balance = ?, balance_limit = ?, ccid = ?, comment = ? WHERE id = ?" : "INSERT INTO device_phones (device_id, sim_number, active, phone, balance, balance_limit, ccid, comment) VALUES (?,?,?,?,?,?,?,?) RETURNING id")) {
            pss.setLong(1, deviceID);
            pss.setInt(2, simNumber);
            pss.setBoolean(3, active);
            pss.setString(4, phone);
            // Both money values are passed through Toolbox.round with 2 as the second argument
            // before they are stored.
            pss.setDouble(5, Toolbox.round(balance, 2));
            pss.setDouble(6, Toolbox.round(balanceLimit, 2));
            pss.setString(7, ccid);
            pss.setString(8, comment);
            if (phoneID >= 0) {
               pss.setLong(9, phoneID);
               pss.executeUpdate();
            } else {
               // INSERT ... RETURNING yields a result row, so it is run with executeQuery to read
               // the new key. If no row comes back, phoneID stays -1.
               rs = pss.executeQuery();
               if (rs.next())
                  phoneID = rs.getLong(1);
            }
         }
      }
      // Returns the row id as a boxed long, either the one found or the one just inserted.
      return phoneID;
   }

   @Override
   public Object delete() throws SQLException {
      // Deletes by phone number within this device, so other devices keep the same number.
      try ( PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM device_phones WHERE phone = ? AND device_id = ?")) {
         ps.setString(1, phone);
         ps.setLong(2, deviceID);
         ps.executeUpdate();
      }
      // Returns the number the delete used, not a count of removed rows.
      return phone;
   }
}
