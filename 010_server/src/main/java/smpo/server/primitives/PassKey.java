/*
 * Represents one device password row in the passkeys table, tying a responsible person, a device,
 * a key string, a numeric pin, a status and a list of section numbers. construct fills the
 * inherited fields from a result row. It is shared by the id constructor and the static finders,
 * which select by device, by responsible person, or everything grouped by responsible. update
 * first looks for a stored row with the same responsible, device and key and takes over its id, so
 * saving such a combination again rewrites that row. It then creates a pin when needed and runs
 * UPDATE or INSERT. Sections are stored as a single text column of space-separated integers.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import smpo.common.enums.ConfigType;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.PassKeyNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IPassKey;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.PassKeyPrototype;
import smpo.server.factory.GuardFactory;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.kts.KtsPinGenerator;

/**
 * Пароль устройства.
 * 
 */
public class PassKey extends PassKeyPrototype implements IDBObject, IPassKey, IConfigurable {
    private static final String SELECT_ALL = "SELECT * FROM passkeys";
    private static final String SELECT_BY_ID = "SELECT * FROM passkeys WHERE id=?";
    private static final String SELECT_BY_RESPONSIBLE_ID = "SELECT * FROM passkeys WHERE id_responsible = ? ORDER BY id";
    private static final String SELECT_BY_DEVICE_ID = "SELECT * FROM passkeys WHERE id_device = ? ORDER BY id";
    private static final String SELECT_ID_BY_PIN = "SELECT id FROM passkeys WHERE pin = ?";
    /**
     * Lookup by the responsible, device and key triple; update uses it to find an existing row
     * before choosing between insert and update.
     */
    private static final String SELECT_BY_PARAMS = "SELECT * FROM passkeys WHERE id_responsible = ? AND id_device = ? AND key = ?";
    private static final String COUNT_ROWS = "SELECT count(id) as cnt FROM passkeys";
    private static final String DELETE = "DELETE FROM passkeys WHERE id=?";
    /**
     * Parameter order is shared with INSERT for positions 1 to 6; the id is the 7th parameter,
     * used only by UPDATE.
     */
    private static final String UPDATE = "UPDATE passkeys SET "
            + "id_responsible = ?, id_device = ?, key = ?, pin = ?, sections = ?, status = ? WHERE id = ?";
    
    private static final String INSERT = "INSERT INTO passkeys "
            + "(id_responsible, id_device, key, pin, sections, status) VALUES (?,?,?,?,?,?) RETURNING id";
    
    public PassKey() {

    }
    
    /**
     * Throws PassKeyNotFoundException when no row has the given id.
     */
    public PassKey(long id) throws SQLException, PassKeyNotFoundException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_ID)) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                construct(rs);
            } else {
                throw new PassKeyNotFoundException();
            }
        }
    }
    
    /**
     * Public and returning this so the finders can chain it onto new instances; the sections text
     * is parsed into a list of integers here.
     */
    public PassKey construct(ResultSet rs) throws SQLException {
        id = rs.getLong("id");
        responsibleID = rs.getLong("id_responsible");
        deviceID = rs.getLong("id_device");
        key = rs.getString("key");
        pin = rs.getLong("pin");
        status = rs.getInt("status");
        sections = convertSectionsFromString(rs.getString("sections"));
        return this;
    }
    
    @Override
    public Object update() throws SQLException {
        // Runs before the pin and statement steps: a matching row replaces the current id, so an
        // object with id -1 is updated in place of inserting a duplicate triple.
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_PARAMS)) {
            ps.setLong(1, responsibleID);
            ps.setLong(2, deviceID);
            ps.setString(3, key);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                id = rs.getLong("id");
            }
        }
        
        // -1 means no pin was assigned yet; a new one is taken from KtsPinGenerator before the row
        // is written.
        if (pin == -1) {
            pin = KtsPinGenerator.getPin();
        }
        
        try (PreparedStatement ps = DB.connect("data").prepareStatement((id >= 0) ? UPDATE : INSERT)) {
            ps.setLong(1, responsibleID);
            ps.setLong(2, deviceID);
            ps.setString(3, key);
            ps.setLong(4, pin);
            ps.setString(5, convertSectionsToString(sections));
            ps.setInt(6, status);
            if (id >= 0) {
                ps.setLong(7, id);
                ps.executeUpdate();
            } else {
                // RETURNING makes the INSERT produce a result set; if no row comes back, id stays
                // -1.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    id = rs.getLong(1);
                }
            }
        }
        return id;
    }
    
    @Override
    public Object delete() throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(DELETE)) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
        return id;
    }
    
    /**
     * Returns keys of one device in ascending id order, or an empty list when none exist.
     */
    public static List<IPassKey> findByDeviceId(Long deviceID) throws SQLException {
        List<IPassKey> list = new ArrayList<IPassKey>();
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_DEVICE_ID)) {
            ps.setLong(1, deviceID);
            ResultSet rs = ps.executeQuery();            
            while (rs.next()) {
                list.add(new PassKey().construct(rs));
            }            
        }
        return list;        
    }
    
    public static List<IPassKey> findByResponsibleId(Long responsibleID) throws SQLException {
        List<IPassKey> list = new ArrayList<IPassKey>();
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_RESPONSIBLE_ID)) {
            ps.setLong(1, responsibleID);
            ResultSet rs = ps.executeQuery();            
            while (rs.next()) {
                list.add(new PassKey().construct(rs));
            }            
        }
        return list;        
    }
    
    /**
     * Groups every key by responsible id: rows for responsibles 7, 7 and 9 give {7: [first,
     * second], 9: [third]}. putIfAbsent creates each list on the first row for that responsible,
     * and each list keeps the query's row order.
     */
    public static Map<Long, List<IPassKey>> findResponsiblesKeys() throws SQLException {
        Map<Long, List<IPassKey>> map = new ConcurrentHashMap<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM passkeys");
            while (rs.next()) {
                long idResp = rs.getLong("id_responsible");
                map.putIfAbsent(idResp, new ArrayList<>());
                map.get(idResp).add(new PassKey().construct(rs));
            }            
        }
        return map;
    }
    
    /**
     * True when at least one stored key already has this pin.
     */
    public static boolean isPinExists(Long pin) throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_ID_BY_PIN)) {
            ps.setLong(1, pin);
            ResultSet rs = ps.executeQuery();
            return rs.next();
        }
    }
    
    /**
     * Returns 0 only when the count query produced no row.
     */
    public static Long countRows() throws SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery(COUNT_ROWS);
            if (rs.next()) {
                return rs.getLong("cnt");
            }
        }
        return 0L;
    }
    
    /**
     * "1 2 x 4" gives [1, 2, 4]. Tokens that are not integers, including the empty tokens produced
     * by double spaces, are silently skipped, and an empty string gives an empty list.
     */
    private List<Integer> convertSectionsFromString(String sectionsString) {
        List<Integer> result = new ArrayList<>();
        if (!sectionsString.isEmpty()) {
            Arrays.asList(sectionsString.split(" ")).stream().forEach((str) -> {
                try {
                    result.add(Integer.parseInt(str));
                } catch (NumberFormatException e) {

                }
            });
        }
        return result;
    }
    
    /**
     * The inverse of convertSectionsFromString: [1, 2, 4] gives "1 2 4", and an empty list gives
     * an empty string.
     */
    private String convertSectionsToString(List<Integer> sectionsList) {
        StringJoiner joiner = new StringJoiner(" ");
        sectionsList.forEach((sec) ->{
            joiner.add(String.valueOf(sec));
        });
        return joiner.toString();
    }
    
    @Override
    public ConfigDescriptor getConfig() {
        try {
            // The descriptor is named "passkey" and keyed by the row id, for example "passkey_12".
            ConfigDescriptor c = ConfigDescriptor.getConfig("passkey", "passkey_" + this.id, this.getClass(), this, true);
            String number = "";
            try {
                // A device that cannot be found leaves the number empty instead of failing the
                // whole descriptor.
                number = GuardFactory.getInstance().getDevice(deviceID).getNumber();
            } catch (DeviceNotFoundException e) {
            }
            // Adds the device number as an extra value flagged hidden; setConfig does not read it
            // back.
            c.addValue("ИН", "number", ConfigType.STRING, number).setOption("hidden", ConfigType.BOOLEAN, true);
            return c;
        } catch (IllegalArgumentException | IllegalAccessException | IOException ex) {
            return null;
        }
    }
    
    @Override
    public void setConfig(ConfigDescriptor config) {
        ConfigDescriptor.setConfig(config, this.getClass(), this);
    }
    
    /**
     * Same rows as findByDeviceId, keeping only the keys whose isKts returns true.
     */
    public static List<IPassKey> findDeviceKtsKeys(Long deviceID) throws SQLException {
        return findByDeviceId(deviceID).stream().filter((key) -> {return key.isKts();}).collect(Collectors.toList());
    } 
}
