/*
 * Loads, saves and deletes a responsible person's row in the responsibles table, together with its
 * linked phones, objects, contracts and pass keys. list builds each instance through construct,
 * which takes linked data from GuardFactory caches when they hold an entry and otherwise queries
 * the database. rawUpdate writes the main row first, using INSERT with a returned id for a
 * negative id and UPDATE otherwise, and only then syncs the child tables, because those rows need
 * the id. Each child sync compares the in-memory collections with the stored rows. manageAbnObject
 * creates or removes the alarm button and umka devices from the access flags and the deleted
 * state, and bill and getBilling write and read billing event rows.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.UUID;

import kros.common.tariff.interfaces.IBilling;
import kros.common.tariff.primitives.Billing;
import kros.common.tariff.primitives.BillingType;

import smpo.common.enums.BillingEvent;
import smpo.common.enums.ChannelType;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.BroadcastNotFoundException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGeozone;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IPushDevice;
import smpo.common.interfaces.IResponsible;
import smpo.common.primitives.Address;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.ResponsiblePrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.factory.Broadcast;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.primitives.responsible.ResponsibleContract;
import smpo.server.primitives.responsible.ResponsibleObject;
import smpo.server.toolbox.DB;

public class Responsible extends ResponsiblePrototype implements IResponsible, IConfigurable, IDBObject {

    /**
     * Rows whose flags have bit 0x80 set are left out, and the rest come back sorted by the fio
     * column; list keeps that order.
     */
    private static final String SELECT_ALL
            = "SELECT * FROM responsibles WHERE (flags & x'80'::integer) = 0"
            + " ORDER BY fio";
    /**
     * The placeholder order must match the setX indices in rawUpdate, with id bound last as
     * parameter 36.
     */
    private static final String UPDATE
            = "UPDATE responsibles SET "
            + "name = ?, surname = ?, lastname = ?, fio = ?, status = ?, "
            + "city = ?, street = ?, house = ?, building = ?, corpus = ?, floor = ?, zip = ?, flat = ?, code_intercom = ?, "
            + "timezone = ?, login = ?, password = ?, flags = ?, "
            + "code = ?, alias = ?, pass_key = ?, umka_key = ?, id_table = ?, geozone = ?, "
            + "id_watcher = ?, id_smstable = ?, updated = ?, nest = ?, uuid = ?, token = ?, "
            + "id_umka = ?, id_alarm_button = ?, region = ?, district = ?, place_type = ? "
            + "WHERE id = ?";
    /**
     * The 35 columns appear in the same order as in UPDATE, so rawUpdate binds both statements
     * with one sequence. RETURNING id lets rawUpdate read the generated key through executeQuery.
     */
    private static final String INSERT
            = "INSERT INTO responsibles "
            + "(name, surname, lastname, fio, status, "
            + "city, street, house, building, corpus, floor, zip, flat, code_intercom, "
            + "timezone, login, password, flags, "
            + "code, alias, pass_key,umka_key, id_table, geozone, "
            + "id_watcher, id_smstable, updated, nest, uuid, token, "
            + "id_umka, id_alarm_button, region, district, place_type) "
            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
            + "RETURNING id";
    /**
     * bill stores type and event as enum ordinals, so reordering BillingType or BillingEvent
     * changes what stored rows mean.
     */
    private static final String INSERT_BILLING
            = "INSERT INTO responsibles_billing "
            + "(id_responsible, id_abn, type, event, flags) "
            + "VALUES (?,?,?,?,?)";
    /**
     * The time filter is half-open, [start, stop). getBilling only checks whether at least one row
     * matches.
     */
    private static final String SELECT_BILLING
            = "SELECT id FROM responsibles_billing "
            + "WHERE id_responsible = ? AND time >= ? AND time < ? AND type = ? "
            + "ORDER BY time";

    /**
     * Uses one prepared statement on the "data" connection. Each row becomes a Responsible through
     * construct, which may run more queries for links the caches lack. No rows gives an empty
     * list.
     */
    public static List<IResponsible> list() throws SQLException {
        List<IResponsible> ret = new ArrayList<>();
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_ALL)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ret.add(new Responsible().construct(rs));
            }
        }
        return ret;
    }

    /**
     * Fills the fields from the current row of rs and returns this, so list can chain the call.
     * Phones and pass keys are replaced only when GuardFactory's maps hold an entry for this id;
     * otherwise those fields keep the values they already had.
     */
    private Responsible construct(ResultSet rs) throws SQLException {
        // the "updated" timestamp is read as UTC
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        id = rs.getLong("id");
        name = rs.getString("name");
        surname = rs.getString("surname");
        lastName = rs.getString("lastname");
        title = rs.getString("fio");
        login = rs.getString("login");
        md5Password = rs.getString("password");
        flags = rs.getInt("flags");
        umkaKey = rs.getString("umka_key");
        tableID = rs.getLong("id_table");
        smsTableID = rs.getLong("id_smstable");
        alarmButtonID = rs.getLong("id_alarm_button");
        umkaID = rs.getLong("id_umka");
        watcherID = rs.getLong("id_watcher");

        address = new Address();
        address.setCity(rs.getString("city"));
        address.setStreet(rs.getString("street"));
        address.setHouse(rs.getString("house"));
        address.setBuilding(rs.getString("building"));
        address.setCorpus(rs.getString("corpus"));
        address.setFloor(rs.getString("floor"));
        address.setZip(rs.getString("zip"));
        address.setFlat(rs.getString("flat"));
        address.setCodeIntercom(rs.getString("code_intercom"));
        address.setRegion(rs.getString("region"));
        address.setDistrict(rs.getString("district"));
        address.setPlaceType(rs.getString("place_type"));

        token = rs.getString("token");
        updated = rs.getTimestamp("updated", cal);
        // A null updated column becomes the current time, so later writes never bind a null
        // timestamp.
        if (updated == null) {
            updated = AtomTime.currentTime();
        }
        // A missing or malformed nest falls back to the server-wide nest from Settings. A bad
        // uuid, by contrast, stays null, and rawUpdate assigns a new one on the next save.
        try {
            nest = UUID.fromString(rs.getString("nest"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            nest = Settings.getInstance().getNest();
        }
        try {
            uuid = UUID.fromString(rs.getString("uuid"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            uuid = null;
        }

        // A null geozone column is passed as an empty string, so setGeozoneCode can split it. An
        // empty code leaves the geozone list empty.
        setGeozoneCode(rs.getString("geozone") == null ? "" : rs.getString("geozone"));

        if (GuardFactory.getInstance().getResponsiblePhones().get(id) != null) {
            phones = GuardFactory.getInstance().getResponsiblePhones().get(id);
        }
        // Both loaders look up links by id, so they must run after id is read above.
        loadObjects();
        loadContracts();
        if (GuardFactory.getInstance().getResponsibleKeys().get(id) != null) {
            passKeys = GuardFactory.getInstance().getResponsibleKeys().get(id);
        }
        return this;
    }

    /**
     * Appends object ids to objects and their positions to objectsPositions. The GuardFactory
     * cache list is used when it exists; otherwise ResponsibleObject.findByResponsibleId queries
     * the database. A repeated object id keeps the last position seen in the map.
     */
    private void loadObjects() throws SQLException {
        List<ResponsibleObject> ro = GuardFactory.getInstance().getResponsibleObjects().get(id);
        if (ro != null) {
            ro.forEach((responsibleObject) -> {
                objects.add(responsibleObject.getObjectId());
                objectsPositions.put(responsibleObject.getObjectId(), responsibleObject.getPositionId());
            });
        } else {
            ResponsibleObject.findByResponsibleId(id).forEach((responsibleObject) -> {
                objects.add(responsibleObject.getObjectId());
                objectsPositions.put(responsibleObject.getObjectId(), responsibleObject.getPositionId());
            });
        }
    }

    /**
     * Works like loadObjects, but reads contract links from the GuardFactory cache or from
     * ResponsibleContract.findByResponsibleId, and fills contracts and contractsPostitions.
     */
    private void loadContracts() throws SQLException {
        List<ResponsibleContract> rc = GuardFactory.getInstance().getResponsibleContracts().get(id);
        if (rc != null) {
            rc.forEach((responsibleContract) -> {
                contracts.add(responsibleContract.getContractId());
                contractsPostitions.put(responsibleContract.getContractId(), responsibleContract.getPositionId());
            });
        } else {
            ResponsibleContract.findByResponsibleId(id).forEach((responsibleContract) -> {
                contracts.add(responsibleContract.getContractId());
                contractsPostitions.put(responsibleContract.getContractId(), responsibleContract.getPositionId());
            });
        }
    }

    /**
     * Syncs phones with the stored rows in three passes. It drops blank numbers from memory,
     * deletes stored phones whose number no longer appears, then writes every remaining phone.
     * Matching uses exact phone strings.
     */
    private void updatePhones() throws SQLException {
        boolean found = false;
// Deleting empty phones
        do {
            // Removing from phones inside a for-each would break the iteration, so the loop stops
            // after each removal and rescans until no blank number is left.
            found = false;
            for (IPhone ph : phones) {
                if (ph.getPhone().trim().isEmpty()) {
                    found = true;
                    phones.remove(ph);
                    break;
                }
            }
        } while (found);
        // Example: stored numbers "111" and "222" with only "222" in memory deletes the "111" row,
        // while "222" is rewritten in the last loop.
        for (IPhone p : ResponsiblePhone.list(id)) {
            found = false;
            for (IPhone ph : phones) {
                if (p.getPhone().equals(ph.getPhone())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ((ResponsiblePhone) p).delete();
            }
        }
        // Every phone is written, even unchanged ones, after its responsible id is set. This
        // matters for a new responsible whose id rawUpdate assigned just before this call.
        for (IPhone ph : phones) {
            ((ResponsiblePhone) ph).setResponsibleID(id);
            ((ResponsiblePhone) ph).update();
        }
    }

    /**
     * Compares stored object links with memory three ways: links stored but no longer in objects
     * are deleted, links in both whose position differs are updated, and ids in objects that have
     * no stored link are inserted. Stored links to objects that GuardFactory doesn't know are left
     * out of map, so they are neither deleted nor updated.
     */
    private void updateObjects() throws SQLException {
        Map<Long, Integer> map = new HashMap<>();
        try (PreparedStatement ps = DB.connect(
                "data").prepareStatement("SELECT id_object, id_position_object FROM responsibles_objects WHERE id_responsible = ?")) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Long objectId = rs.getLong("id_object");
                Integer objectPosition = rs.getInt("id_position_object");
                try {
                    // Called only as an existence check; ObjectNotFoundException keeps the row out
                    // of map. Example: stored {5:1, 7:2} and memory objects {7, 9} with positions
                    // {7:3, 9:1} deletes 5, updates 7 to position 3 and inserts 9 with position 1.
                    GuardFactory.getInstance().getObject(objectId);
                    map.put(objectId, objectPosition);
                } catch (ObjectNotFoundException ex) {
                    // do nothings
                }
            }
        }
        for (Long objectId : map.keySet()) {
            if (objects.contains(objectId) == false) {
                try {
                    GuardObject object = (GuardObject) GuardFactory.getInstance().getObject(objectId);
                    // The object's refreshResponsibles runs before its link row is deleted. If the
                    // object can't be found, the row is left in place.
                    object.refreshResponsibles();
                    try (PreparedStatement ps = DB.connect(
                            "data").prepareStatement("DELETE FROM responsibles_objects WHERE id_responsible = ? AND id_object = ?")) {
                        ps.setLong(1, id);
                        ps.setLong(2, objectId);
                        ps.executeUpdate();
                    }
                } catch (ObjectNotFoundException ex) {
                    // object removed
                }
            } else {
                // The stored Integer is compared with the in-memory position, and a write happens
                // only when they differ.
                if (map.get(objectId).equals(objectsPositions.get(objectId)) == false) {
                    try (PreparedStatement ps = DB.connect(
                            "data").prepareStatement("UPDATE responsibles_objects SET id_position_object = ? WHERE id_responsible = ? AND id_object = ? ")) {
                        ps.setLong(1, objectsPositions.get(objectId));
                        ps.setLong(2, id);
                        ps.setLong(3, objectId);
                        ps.executeUpdate();
                    }
                }
            }
        }
        for (long objectId : objects) {
            if (map.keySet().contains(objectId) == false) {
                try (PreparedStatement ps = DB.connect(
                        "data").prepareStatement("INSERT INTO responsibles_objects (id_responsible, id_object, id_position_object) VALUES (?,?,?)")) {
                    ps.setLong(1, id);
                    ps.setLong(2, objectId);
                    // The position for a new link comes from getObjectPosition rather than
                    // straight from the map.
                    ps.setLong(3, getObjectPosition(objectId));
                    ps.executeUpdate();
                }
            }
        }
    }

    /**
     * Follows the same three-way sync as updateObjects for contract links. The difference is that
     * deleting a link only needs the contract to exist; no refresh call is made on it.
     */
    private void updateContracts() throws SQLException {
        Map<Long, Integer> map = new HashMap<>();
        try (PreparedStatement ps = DB.connect(
                "data").prepareStatement("SELECT id_contract, id_position_contract FROM responsibles_contracts WHERE id_responsible = ?")) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Long contractId = rs.getLong("id_contract");
                Integer contractPosition = rs.getInt("id_position_contract");
                try {
                    GuardFactory.getInstance().getContract(contractId);
                    map.put(contractId, contractPosition);
                } catch (ContractNotFoundException ex) {
                    // contract removed
                }
            }
        }
        for (Long contractId : map.keySet()) {
            if (contracts.contains(contractId) == false) {
                try {
                    GuardFactory.getInstance().getContract(contractId);
                    try (PreparedStatement ps = DB.connect(
                            "data").prepareStatement("DELETE FROM responsibles_contracts WHERE id_responsible = ? AND id_contract = ?")) {
                        ps.setLong(1, id);
                        ps.setLong(2, contractId);
                        ps.executeUpdate();
                    }
                } catch (ContractNotFoundException ex) {
                    // contract removed
                }
            } else {
                if (map.get(contractId).equals(contractsPostitions.get(contractId)) == false) {
                    try (PreparedStatement ps = DB.connect(
                            "data").prepareStatement("UPDATE responsibles_contracts SET id_position_contract = ? WHERE id_responsible = ? AND id_contract = ? ")) {
                        ps.setLong(1, contractsPostitions.get(contractId));
                        ps.setLong(2, id);
                        ps.setLong(3, contractId);
                        ps.executeUpdate();
                    }
                }
            }
        }
        for (long contractId : contracts) {
            if (map.keySet().contains(contractId) == false) {
                try (PreparedStatement ps = DB.connect(
                        "data").prepareStatement("INSERT INTO responsibles_contracts (id_responsible, id_contract, id_position_contract) VALUES (?,?,?)")) {
                    ps.setLong(1, id);
                    ps.setLong(2, contractId);
                    ps.setLong(3, getContractPosition(contractId));
                    ps.executeUpdate();
                }
            }
        }
    }

    /**
     * Rewrites the position of one object link from objectsPositions. objectsPositions must hold
     * objectId, because setInt unboxes the value.
     */
    public void updatePositionObject(long objectId) throws SQLException {
        try (PreparedStatement ps = DB.connect(
                "data").prepareStatement("UPDATE responsibles_objects SET id_position_object = ?"
                        + " WHERE id_responsible = ?"
                        + " AND id_object = ?")) {
            ps.setInt(1, objectsPositions.get(objectId));
            ps.setLong(2, id);
            ps.setLong(3, objectId);
            ps.executeUpdate();
        }
    }

    /**
     * Matches stored and in-memory keys with IPassKey.equals. Stored keys with no equal in memory
     * are deleted. Unmatched in-memory keys are saved as new with id -1 and this responsible id.
     * Matched keys are rewritten only when their sections, kts flag or pin differ.
     */
    public void updatePassKeys() throws SQLException {
        List<IPassKey> saved = PassKey.findByResponsibleId(id);
        // delete removed keys
        for (IPassKey p : saved) {
            boolean found = false;
            for (IPassKey ikey : passKeys) {
                if (p.equals(ikey)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ((PassKey) p).delete();
            }
        }
        // update existed keys and create new keys
        for (IPassKey p : passKeys) {
            IPassKey foundKey = null;
            for (IPassKey ikey : saved) {
                if (p.equals(ikey)) {
                    foundKey = ikey;
                    break;
                }
            }
            // A new key whose device id is -1 is neither saved nor reported.
            if (foundKey == null) {
                if (p.getDeviceID() != -1) {
                    p.setId(-1);
                    p.setResponsibleID(id);
                    ((PassKey) p).update();
                }
            } else {
                // Checking containsAll both ways compares sections regardless of order or repeats.
                // For example, [1,2] and [2,1] count as equal, [1,1,2] and [1,2] count as equal,
                // and [1] and [1,2] differ.
                if (p.getSections().containsAll(foundKey.getSections()) == false
                        || foundKey.getSections().containsAll(p.getSections()) == false
                        || p.isKts() != foundKey.isKts()
                        || Objects.equals(p.getPin(), foundKey.getPin()) == false) {
                    p.setResponsibleID(id);
                    ((PassKey) p).update();
                }
            }
        }
    }

    /**
     * Stamps the record with this server's nest and the current time before saving. A direct
     * rawUpdate keeps the existing nest and updated values, which is how manageAbnObject saves
     * device ids.
     */
    @Override
    public Object update() throws SQLException {
        nest = Settings.getInstance().getNest();
        updated = AtomTime.currentTime();
        return rawUpdate();
    }

    @Override
    public IResponsible rawUpdate() throws SQLException {
        // Filling uuid, and nest when it is null, before binding means the toString calls on them
        // below never hit null.
        if (uuid == null) {
            uuid = GuardFactory.getInstance().createUuid();
        }
        if (nest == null) {
            nest = Settings.getInstance().getNest();
            updated = AtomTime.currentTime();
        }
        fixIdent();

        // A non-negative id selects UPDATE and a negative id selects INSERT. Both statements share
        // parameters 1 to 35.
        try (PreparedStatement ps = DB.connect("data").prepareStatement(
                id >= 0 ? UPDATE : INSERT)) {
            ps.setString(1, name);
            ps.setString(2, surname);
            ps.setString(3, lastName);
            ps.setString(4, title);
            // Status, code, alias and pass_key are always written as empty or zero constants,
            // whatever the object holds.
            ps.setString(5, ""); // status
            ps.setString(6, address.getCity());
            ps.setString(7, address.getStreet());
            ps.setString(8, address.getHouse());
            ps.setString(9, address.getBuilding());
            ps.setString(10, address.getCorpus());
            ps.setString(11, address.getFloor());
            ps.setString(12, address.getZip());
            ps.setString(13, address.getFlat());
            ps.setString(14, address.getCodeIntercom());
            ps.setString(15, getTimeZone());
            ps.setString(16, login);
            ps.setString(17, md5Password);
            ps.setInt(18, flags);
            ps.setInt(19, 0); // code
            ps.setString(20, ""); // alias
            ps.setString(21, ""); // pass_key
            ps.setString(22, umkaKey);
            ps.setLong(23, tableID);
            ps.setString(24, getGeozoneCode());
            ps.setLong(25, watcherID);
            ps.setLong(26, smsTableID);
            ps.setTimestamp(27, updated);
            ps.setString(28, nest.toString());
            ps.setString(29, uuid.toString());
            ps.setString(30, token);
            ps.setLong(31, umkaID);
            ps.setLong(32, alarmButtonID);
            ps.setString(33, address.getRegion());
            ps.setString(34, address.getDistrict());
            ps.setString(35, address.getPlaceType());
            // For INSERT, id is taken from the RETURNING row before the child tables are synced,
            // so the child rows point at the new responsible.
            if (id >= 0) {
                ps.setLong(36, id);
                ps.executeUpdate();
            } else {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    id = rs.getLong(1);
                }
            }
        }
        // The main row must be written first so id exists. An SQLException in one sync step skips
        // the steps after it, while the main row stays written.
        updatePhones();
        updateObjects();
        updateContracts();
        updatePassKeys();
        return this;
    }

    /**
     * Each create or remove helper returns whether a device id changed. rawUpdate runs only when
     * something changed, and it leaves nest and updated alone.
     */
    public void manageAbnObject() throws SQLException, ReceiverNotFoundException {
        boolean changed = false;
        if (isDeleted()) {
            // The helper call is placed before "|| changed" so that it always runs; the other
            // order would skip it once changed is already true.
            changed = removeAlarmButton() || changed;
            changed = removeUmka() || changed;
        } else {
            if (isAccessAlarmbutton()) {
                changed = createAlarmButton() || changed;
            } else {
                changed = removeAlarmButton() || changed;
            }
            if (isAccessUmka()) {
                changed = creatUmka() || changed;
            } else {
                changed = removeUmka() || changed;
            }
        }
        if (changed == true) {
            rawUpdate();
        }
    }

    /**
     * Returns false only when no alarm button is set. If the device is already missing from
     * GuardFactory, the id is still cleared and true is returned, so the caller saves the cleared
     * id.
     */
    private boolean removeAlarmButton() throws SQLException {
        try {
            if (alarmButtonID == -1) {
                return false;
            }
            GuardFactory.getInstance().removeDevice(GuardFactory.getInstance().getDevice(alarmButtonID));
            alarmButtonID = -1;
            return true;
        } catch (DeviceNotFoundException ex) {
            alarmButtonID = -1;
        }
        return true;
    }

    /**
     * Unlike the missing-device path, a successful removal also clears umkaKey; the missing-device
     * path only resets umkaID.
     */
    private boolean removeUmka() throws SQLException {
        try {
            if (umkaID == -1) {
                return false;
            }
            GuardFactory.getInstance().removeDevice(GuardFactory.getInstance().getDevice(umkaID));
            umkaID = -1;
            umkaKey = "";
            return true;
        } catch (DeviceNotFoundException ex) {
            umkaID = -1;
        }
        return true;
    }

    /**
     * getDevice serves as an existence check. An existing device returns false; otherwise a new
     * alarm button is created with no object and true is returned.
     */
    private boolean createAlarmButton() throws SQLException, ReceiverNotFoundException {
        try {
            GuardFactory.getInstance().getDevice(alarmButtonID);
            return false;
        } catch (DeviceNotFoundException ex) {
            // no alarm button
        }
        createAlarmButton(null);
        return true;
    }

    /**
     * Same existence check as createAlarmButton, but for umkaID; a missing device leads to
     * createUmka with no object.
     */
    private boolean creatUmka() throws SQLException, ReceiverNotFoundException {
        try {
            GuardFactory.getInstance().getDevice(umkaID);
            return false;
        } catch (DeviceNotFoundException ex) {
            // no umka
        }
        createUmka(null);
        return true;
    }

    /**
     * The new id is stored only in the field; it reaches the database when the caller later runs
     * rawUpdate.
     */
    private IDevice createAlarmButton(Long objectID) throws SQLException, ReceiverNotFoundException {
        IDevice device = createDevice("AlarmButton", "Мобильное приложение ТК",
                objectID);
        alarmButtonID = device.getId();
        return device;
    }

    private IDevice createUmka(Long objectID) throws SQLException, ReceiverNotFoundException {
        IDevice device = createDevice("UmkaWatch", "Часы Умка", objectID);
        umkaID = device.getId();
        return device;
    }

    /**
     * Builds an offline mobile device under watcherID, with one TCP channel for driverName, one
     * KTS section with index 1 (bound to objectID when it is given) and one KTS sensor with index
     * 1 in state NORMA. The device is saved, registered in GuardFactory and then broadcast, and
     * callers read its id after this returns.
     */
    private IDevice createDevice(String driverName, String type, Long objectID)
            throws SQLException, ReceiverNotFoundException {
        Device device = new Device();
        device.setWatcherId(watcherID)
                .setOnline(false)
                .setTypeID(type)
                .setDescription(type + " пользователя " + toString())
                .setMobileDevice(true);
        Channel ch = new Channel(driverName);
        ch.setChannelType(ChannelType.TCP)
                .setWatcherId(watcherID);
        device.addChannel(ch);
        Section section = new Section();
        if (objectID != null) {
            section.setObjectID(objectID);
        }
        section.setIndex(1);
        section.setKts(true);
        Sensor sensor = new Sensor();
        sensor.setSectionIndex(section.getIndex())
                .setState(SensorState.NORMA)
                .setIndex(1)
                .setType(SensorType.TYPE_KTS);
        device.addSection(section);
        device.addSensor(sensor);
        device.update();
        GuardFactory.getInstance().addDevice(device);
        BroadcastFactory.getInstance().broadcast(device);
        return device;
    }

    /**
     * Marks push devices deleted and clears the list, stops and deletes the broadcast named from
     * login and id, removes both devices, then deletes the main row. For example, login "user1"
     * with id 42 looks up "CUST-ACCOUNT-user1-42". Returns id.
     */
    @Override
    public Object delete() throws SQLException {
        for (IPushDevice pd : pushDevices) {
            pd.setDeleted(true);
            ((PushDevice) pd).update();
        }
        getPushDevices().clear();
        String broadcastName = "CUST-ACCOUNT-" + getLogin() + "-" + getId();
        try {
            Broadcast br = BroadcastFactory.getInstance().getBroadcast(broadcastName);
            br.stop();
            br.delete();
        } catch (BroadcastNotFoundException ex) {
            // Do nothing
        }
        // Device removal failures are logged and do not stop the row from being deleted.
        try {
            removeAlarmButton();
        } catch (Exception ex) {
            Log.log("server", "delete alarm button").error(ex, ex);
        }
        try {
            removeUmka();
        } catch (Exception ex) {
            Log.log("server", "delete umka").error(ex, ex);
        }

        // Only the responsibles row is removed here; this method does not touch the phone, object,
        // contract or pass key tables.
        try (Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate("DELETE FROM responsibles WHERE id = " + id);
        }
        return id;
    }

    /**
     * Clears and refills geozone from a '#'-separated code, skipping empty parts. For example,
     * "A#B##C" gives three geozones A, B and C. code must not be null.
     */
    public void setGeozoneCode(String code) {
        geozone.clear();
        for (String gs : code.split("\\#")) {
            if (!gs.isEmpty()) {
                geozone.add(new Geozone(gs));
            }
        }
    }

    /**
     * Joins each geozone's string with '#', the reverse of setGeozoneCode; [A, B] gives "A#B". A
     * separator is added only after gs holds non-blank text, so leading blank entries get none.
     */
    public String getGeozoneCode() {
        if (geozone == null) {
            return "";
        }
        String gs = "";
        for (IGeozone g : geozone) {
            if (!gs.trim().isEmpty()) {
                gs += "#";
            }
            gs += g.toString();
        }
        return gs;
    }

    /**
     * Sets this responsible id on the phone even when the phone is then rejected as a duplicate. A
     * number already in phones, by exact string, is not added again. Returns this for chaining.
     */
    @Override
    public IResponsible addPhone(IPhone phone) {
        ((ResponsiblePhone) phone).setResponsibleID(id);
        boolean found = false;
        for (IPhone p : phones) {
            if (p.getPhone().equals(phone.getPhone())) {
                found = true;
                break;
            }
        }
        if (!found) {
            phones.add(phone);
        }
        return this;
    }

    /**
     * Writes a row only when the setting "watchdog.biling.collect.level" (default 1) is above 0.
     * The abn id is alarmButtonID for TK, umkaID for UMKA and -1 for any other type.
     */
    public void bill(BillingType type, BillingEvent event) throws SQLException {
        if (Settings.getInstance().get("watchdog.biling.collect.level", 1) > 0) {
            long abnID = -1;
            if (type == BillingType.TK) {
                abnID = alarmButtonID;
            } else if (type == BillingType.UMKA) {
                abnID = umkaID;
            }
            try (PreparedStatement ps = DB.connect("data").prepareStatement(INSERT_BILLING)) {
                ps.setLong(1, id);
                ps.setLong(2, abnID);
                ps.setInt(3, type.ordinal());
                ps.setInt(4, event.ordinal());
                ps.setInt(5, 0);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Clamps start and stop to the current time. Example: start 10:00, stop 11:00, now 10:30 and
     * one matching row gives online and guard of 1,800,000 ms, count 1 each, with armed 0.
     */
    public IBilling getBilling(BillingType type, Timestamp start, Timestamp stop) throws SQLException {
        Timestamp now = AtomTime.currentTime();
        if (start.after(now)) {
            start = now;
        }
        if (stop.after(now)) {
            stop = now;
        }
        long online = 0;
        long armed = 0;
        long guard = 0;
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BILLING)) {
            ps.setLong(1, id);
            ps.setTimestamp(2, start);
            ps.setTimestamp(3, stop);
            ps.setInt(4, type.ordinal());
            ResultSet rs = ps.executeQuery();
            // any billing record in the interval counts the whole interval as online and guarded
            if (rs.next()) {
                // online is the whole clamped span; partial coverage inside it is not measured.
                online = stop.getTime() - start.getTime();
                guard = online;
            }

        }
        IBilling b = new Billing()
                .setTime(start)
                .setType(type)
                .setWatcherId(watcherID)
                .setTimeOnline(online)
                .setTimeArmed(armed)
                .setTimeGuard(guard)
                .setCountOnline(online > 0 ? 1 : 0)
                .setCountArmed(armed > 0 ? 1 : 0)
                .setCountGuard(guard > 0 ? 1 : 0);

        return b;
    }

    /**
     * This class supports no configuration: getConfig and setConfig always throw
     * UnsupportedOperationException.
     */
    public ConfigDescriptor getConfig() {
        throw new UnsupportedOperationException();
    }

    public void setConfig(ConfigDescriptor config) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Joins the non-empty numbers of linked contracts with ", "; for example "A-1", "" and "B-2"
     * give "A-1, B-2". Contracts missing from GuardFactory are logged and skipped, and no
     * contracts give "".
     */
    public void makeContractNumber() {
        StringJoiner contractNumbers = new StringJoiner(", ");
        contracts.forEach((contractId) -> {
            try {
                IContract contract = GuardFactory.getInstance().getContract(contractId);
                if (!contract.getNumber().isEmpty()) {
                    contractNumbers.add(contract.getNumber());
                }
            } catch (ContractNotFoundException ex) {
                Log.log("server", "makeContractNumber").error(ex, ex);
            }
        });
        contractNumber = contractNumbers.toString();
    }

    /**
     * Builds fio as lastName, name and surname in that order, joined by single spaces and skipping
     * empty parts; "L", "N" and "" give "L N". All three fields must be non-null. rawUpdate stores
     * title, not fio, in the fio column.
     */
    public void makeFIO() {
        StringJoiner joiner = new StringJoiner(" ");
        if (!lastName.isEmpty()) {
            joiner.add(this.lastName);
        }
        if (!name.isEmpty()) {
            joiner.add(this.name);
        }
        if (!surname.isEmpty()) {
            joiner.add(this.surname);
        }
        fio = joiner.toString();
    }
}
