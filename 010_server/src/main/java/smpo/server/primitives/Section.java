/*
 * Loads, saves and updates one guard section, stored as a row of the groups table, and keeps the
 * in-memory section lists in GuardFactory in step with it. Rows become objects through construct,
 * which the id constructor and both list methods use. update inserts or rewrites the whole row,
 * while rawUpdateCondition writes only the state columns. setConfig and setObjectID move the
 * section between objects' lists when its object changes. prepareToCheck and restoreAfterCheck are
 * meant to be called as a pair around a check, carrying the saved alarm status in a KtsCheckBox.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.SectionState;
import smpo.common.enums.SectionType;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.interfaces.IConditionSource;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.primitives.KtsCheckBox;
import smpo.common.prototypes.SectionPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.PGType;
import smpo.server.toolbox.kts.KtsHelper;

/**
 * Раздел
 *
 */
public class Section extends SectionPrototype implements ISection, IConfigurable, IDBObject {

  public Section() {
    super();
  }

  public Section(byte[] packet, int offset) {
    super(packet, offset);
  }

  /**
   * Copies one groups row into this section's fields and returns this, so callers can write new
   * Section().construct(rs). Timestamps are read through a UTC calendar, and a NULL timestamp
   * becomes the epoch Timestamp(0) rather than null.
   */
  public Section construct(ResultSet rs) throws SQLException {
    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
    sectionID = rs.getLong("id");
    deviceID = rs.getLong("device_id");
    // The column is read with getObject first so wasNull can detect SQL NULL, because getLong
    // returns 0 for NULL, which could be a real id. NULL maps to -1, which update() writes back as
    // NULL.
    rs.getObject("object_id");
    if (rs.wasNull()) {
      objectID = -1L;
    } else {
      objectID = rs.getLong("object_id");
    }
    index = rs.getInt("group_number");
    delay = rs.getLong("delay");
    // valueOf throws if the stored text matches no enum constant, so a bad state value in the row
    // aborts construction.
    alarmStatus = AlarmStatus.valueOf(rs.getString("alarm_status"));
    faultStatus = FaultStatus.valueOf(rs.getString("fault_status"));
    guardStatus = GuardStatus.valueOf(rs.getString("guard_status"));
    alarmStatusTime = rs.getTimestamp("alarm_status_time", cal);
    if (rs.wasNull()) {
      alarmStatusTime = new Timestamp(0);
    }
    faultStatusTime = rs.getTimestamp("fault_status_time", cal);
    if (rs.wasNull()) {
      faultStatusTime = new Timestamp(0);
    }
    guardStatusTime = rs.getTimestamp("guard_status_time", cal);
    if (rs.wasNull()) {
      guardStatusTime = new Timestamp(0);
    }
    status = rs.getInt("status");
    description = rs.getString("remark");
    // A NULL group_key becomes an empty string, and update() turns an empty number back into NULL.
    number = rs.getString("group_key") == null ? "" : rs.getString("group_key");
    customName = rs.getString("custom_name");
    armMessage = rs.getString("arm_message");
    return this;
  }

  /**
   * Создание раздела по ключу
   *
   * @param id идентификатор раздела
   * @throws SectionNotFoundException - раздел не найден в базе
   * @throws SQLException - выброс при возникновении проблем с базой
   */
  public Section(long id) throws SectionNotFoundException, SQLException {
    // Looks the row up by primary key and throws SectionNotFoundException when no row matches.
    try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM groups WHERE id=?")) {
      ps.setLong(1, id);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        construct(rs);
      } else {
        throw new SectionNotFoundException();
      }
    }
  }

  /**
   * Текстовое представление раздела
   *
   * @return текстовое представление раздела
   */
  @Override
  public String toString() {
    String dd, desc,remark;
    remark = "";
    try {
      // The device number and description come from the factory. For an unknown device the text
      // becomes the id plus "???" and "Неопределен".
      Device dev = (Device) GuardFactory.getInstance().getDevice(deviceID);
      dd = dev.getNumber();
      desc = dev.getDescription();
      // The replacements match the literal backslash sequences in the text, such as the four
      // characters \r\n, not real control characters.
      remark = dev.getRemark().replace("\\r\\n", " ").replace("\\r", " ").replace("\\n", " ");
    } catch (DeviceNotFoundException ex) {
      dd = deviceID + "???";
      desc = "Неопределен";
    }
    // A blank description falls back to "Раздел <index>". For example, device number 12, index 3
    // and an empty description give "12/3 (<device description> / Раздел 3)".
    return dd + "/" + index + " (" + desc + " / " + (description.trim().isEmpty() ? "Раздел " + index : description) + ")" + (remark.isEmpty() ? "" : ", " + remark);
  }

  /**
   * Установка конфигурации раздела
   *
   * @param config конфигурация раздела
   */
  public void setConfig(ConfigDescriptor config) {
    // The old object id is kept so that, if the config moves the section, both the old and the new
    // object rebuild their section lists. A missing object, such as -1, is skipped silently.
    long prevObjectID = objectID;
    ConfigDescriptor.setConfig(config, this.getClass(), this);
    // The config carries the delay in seconds and the field holds milliseconds, the inverse of
    // getConfig's division. For example, 5 becomes 5000.
    delay *= 1000;
    if (prevObjectID != objectID) {
      try {
        ((GuardObject) GuardFactory.getInstance().getObject(prevObjectID)).refreshSectionsList();
      } catch (ObjectNotFoundException ex) {
      }
      try {
        ((GuardObject) GuardFactory.getInstance().getObject(objectID)).refreshSectionsList();
      } catch (ObjectNotFoundException ex) {
      }
    }
  }

  /**
   * Получение параметров конфигурации раздела
   *
   * @return конфигурация раздела
   */
  public ConfigDescriptor getConfig() {
    // Returns null if the descriptor cannot be built by reflection or I/O fails. A missing object
    // only drops the object part of the title.
    try {
      GuardObject o = null;
      try {
        o = (GuardObject) GuardFactory.getInstance().getObject(objectID);
      } catch (ObjectNotFoundException ex) {
      }
      String alarm = alarmStatus == AlarmStatus.Alarm ? "<img src=\"images/one-red.png\" title=\"Раздел в тревоге\">" : "<img src=\"images/one-white.png\" title=\"Раздел не в тревоге\">";
      String fault = faultStatus == FaultStatus.Fault ? "<img src=\"images/one-brown.png\" title=\"Неисправное состояние\">" : "<img src=\"images/one-white.png\" title=\"Исправное состояние\">";
      String guard = guardStatus == GuardStatus.Guard ? "<img src=\"images/one-green.png\" title=\"Взят на охрану\">" : guardStatus == GuardStatus.Partial ? "<img src=\"images/one-lightgreen.png\" title=\"Частичное взятие\">" : "<img src=\"images/one-gray.png\" title=\"Снят с охраны\">";
      // The title shows three state icons (alarm, fault, guard), then the section number, the
      // object number when there is one, and the description when it is not empty.
      String title = "<span id=\"section-condition-" + index + "\">" + alarm + "&nbsp;" + fault + "&nbsp;" + guard + "</span>&nbsp;Раздел № " + index + (o != null ? ", Объект " + o.getNumber() : "") + (!description.isEmpty() ? ", " + description : "");
      getSensors();
      ConfigDescriptor c = ConfigDescriptor.getConfig(title, "section_" + sectionID, this.getClass(), this, true);
      try {
        // The reflected values are overwritten: delay is shown in seconds, and objectNumber shows
        // the object's number rather than its id, or empty text when there is no object.
        c.get("delay").setValue(delay / 1000);
        c.get("objectNumber").setValue(o == null ? "" : o.getNumber());
      } catch (KeyNotFoundException ex) {
      }
      return c;
    } catch (IllegalArgumentException | IllegalAccessException | IOException ex) {
    }
    return null;
  }

  public static List<ISection> list(long deviceID) throws SQLException {
    List<ISection> list = new ArrayList<>();
    try (Statement st = DB.connect("data").createStatement()) {
      // Lists one device's sections ordered by group_number, skipping rows whose status has bit
      // 0x8000 set.
      ResultSet rs = st.executeQuery("SELECT * FROM groups WHERE device_id = " + deviceID + " AND (status & x'8000'::integer) = 0 ORDER BY group_number");
      while (rs.next()) {
        list.add(new Section().construct(rs));
      }
    }
    return list;
  }

  public static List<ISection> list() throws SQLException {
    List<ISection> list = new ArrayList<>();
    try (Statement st = DB.connect("data").createStatement()) {
      // Applies the same 0x8000 filter across all devices, with no ordering.
      ResultSet rs = st.executeQuery("SELECT * FROM groups WHERE (status & x'8000'::integer) = 0 ");
      while (rs.next()) {
        list.add(new Section().construct(rs));
      }
    }
    return list;
  }

  @Override
  public Object update() throws SQLException {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // A negative sectionID marks a section not yet stored. It is inserted and gets its id from
    // RETURNING; otherwise the existing row is updated by id. Either way the id is returned.
    try (PreparedStatement ps = DB.connect("data").prepareStatement(
      sectionID >= 0L
      ? "UPDATE groups SET device_id = ?, object_id = ?, group_number = ?, alarm_status = ?, fault_status = ?, guard_status = ?, group_state = ?, group_type = ?, alarm_status_time = ?, fault_status_time = ?, guard_status_time = ?, begin_time = ?, status = ?, remark = ?, group_key = ?,delay = ?, custom_name = ?, arm_message = ? WHERE id = ?"
      : "INSERT INTO groups (device_id, object_id, group_number, alarm_status, fault_status, guard_status, group_state, group_type, alarm_status_time, fault_status_time, guard_status_time, begin_time, status, remark, group_key, delay, custom_name, arm_message) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING id"
      )) {
      ps.setLong(1, deviceID);
      // -1 stands for no object and is stored as SQL NULL, matching construct.
      if (objectID == -1L) {
        ps.setObject(2, null);
      } else {
        ps.setLong(2, objectID);
      }
      ps.setInt(3, index);
      // PGType wraps each enum name for the matching database enum type.
      ps.setObject(4, new PGType("AlarmStatus").value(alarmStatus.name()));
      ps.setObject(5, new PGType("FaultStatus").value(faultStatus.name()));
      ps.setObject(6, new PGType("GuardStatus").value(guardStatus.name()));
      // group_state, group_type and begin_time are written as RUN, Unknown and epoch every time,
      // whatever the section holds.
      ps.setObject(7, new PGType("GroupState").value(SectionState.RUN.name()));
      ps.setObject(8, new PGType("GroupType").value(SectionType.Unknown.name()));
      ps.setTimestamp(9, alarmStatusTime, cal);
      ps.setTimestamp(10, faultStatusTime, cal);
      ps.setTimestamp(11, guardStatusTime, cal);
      ps.setTimestamp(12, new Timestamp(0));
      ps.setInt(13, status);
      ps.setString(14, description);
      ps.setString(15, number.isEmpty() ? null : number);
      ps.setLong(16, delay);
      ps.setString(17, customName);
      ps.setString(18, armMessage);
      if (sectionID >= 0L) {
        ps.setLong(19, sectionID);
        ps.executeUpdate();
      } else {
        // The INSERT runs through executeQuery because RETURNING yields a row. If none comes back,
        // sectionID stays negative.
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          sectionID = rs.getLong(1);
        }
      }

    }
    return sectionID;
  }

  @Override
  public Object delete() throws SQLException {
    try (Statement st = DB.connect("data").createStatement()) {
      // Deletes only the database row. The factory's section lists are not touched here.
      st.executeUpdate("DELETE FROM groups WHERE id = " + sectionID);
    }
    return sectionID;
  }

  @Override
  public void setObjectID(long objectID) {
    // The section leaves the old object's list whenever its object changes. The
    // contains() check keeps it from being added twice.
    if (this.objectID != objectID) {
      GuardFactory.getInstance().getSectionsByObject(this.objectID).remove(this);
    }
    if (objectID != -1L && !GuardFactory.getInstance().getSectionsByObject(objectID).contains(this)) {
      GuardFactory.getInstance().getSectionsByObject(objectID).add(this);
    }
    // The field changes only after the list moves, because the removal above looks up the list by
    // the old this.objectID.
    super.setObjectID(objectID);
    // удаляем из плана объекта все привязанные датчики
    if (objectID == -1L) {
      // When the section is detached from any object, each of its sensors is reset to position 0,0
      // on plan 0.
      for (ISensor s : getSensors()) {
        s.setX(0);
        s.setY(0);
        s.setPlanIndex(0);
      }
    }
  }

  /**
   * Актуализация раздела для замещения
   *
   * @param s раздел-замена
   */
  public void actualizeReplacement(Section s) {
    // Copies only the user-set attributes. Device, index and all state fields keep their current
    // values.
    objectID = s.objectID;
    delay = s.delay;
    description = s.description;
    number = s.number;
    customName = s.customName;
  }

  /**
   * Актуализация раздела
   *
   * @param s обновленный раздел
   */
  public void actualize(Section s) {
    // Copies every field read by construct except sectionID, so this instance keeps its identity.
    deviceID = s.deviceID;
    objectID = s.objectID;
    index = s.index;
    delay = s.delay;
    alarmStatus = s.alarmStatus;
    faultStatus = s.faultStatus;
    guardStatus = s.guardStatus;
    alarmStatusTime = s.alarmStatusTime;
    faultStatusTime = s.faultStatusTime;
    guardStatusTime = s.guardStatusTime;
    status = s.status;
    description = s.description;
    number = s.number;
    customName = s.customName;
    armMessage = s.armMessage;
  }

  @Override
  public IConditionSource updateCondition() throws SQLException {
    // Delegates to rawUpdateCondition with no extra steps.
    return rawUpdateCondition();
  }

  @Override
  public IConditionSource rawUpdateCondition() throws SQLException {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // Writes only the three states, their times and status, by id. Other columns stay as stored. A
    // negative sectionID matches no row.
    try (PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE groups SET alarm_status = ?, fault_status = ?, guard_status = ?, alarm_status_time = ?, fault_status_time = ?, guard_status_time = ?, status = ? WHERE id = ?")) {
      ps.setObject(1, new PGType("AlarmStatus").value(alarmStatus.name()));
      ps.setObject(2, new PGType("FaultStatus").value(faultStatus.name()));
      ps.setObject(3, new PGType("GuardStatus").value(guardStatus.name()));
      ps.setTimestamp(4, alarmStatusTime, cal);
      ps.setTimestamp(5, faultStatusTime, cal);
      ps.setTimestamp(6, guardStatusTime, cal);
      ps.setInt(7, status);
      ps.setLong(8, sectionID);
      ps.executeUpdate();
    }
    return this;
  }

  @Override
  public void updateCheckHistory(int result) throws SQLException {
    // Each check result for a section is written with index -1 and responsible -1, together with
    // the watcher, device and object.
    try (PreparedStatement ps = DB.connect("data").prepareStatement("INSERT INTO sensors_check_history (id_watcher, id_device, index, id_responsible, id_object, result) VALUES (?,?,?,?,?,?)")) {
      ps.setLong(1, getWatcherId());
      ps.setLong(2, deviceID);
      ps.setInt(3, -1);
      ps.setLong(4, -1L);
      ps.setLong(5, objectID);
      ps.setInt(6, result);
      ps.executeUpdate();
    }
  }

  @Override
  public KtsCheckBox prepareToCheck() throws SQLException {
    // The current time and alarm status are saved in the box before KtsHelper recalculates the
    // status, so restoreAfterCheck can put them back.
    KtsCheckBox box = new KtsCheckBox(AtomTime.currentTime(), alarmStatus);
    KtsHelper.recalcStatus(deviceID, index);
    return box;
  }

  @Override
  public void restoreAfterCheck(KtsCheckBox box) throws SQLException {
    // восстанавливаю статус раздела
    setAlarmStatus((AlarmStatus) box.getStatus());
    // After the saved alarm status is restored, the status is recalculated, the condition
    // recomputed, and the state columns persisted.
    KtsHelper.recalcStatus(deviceID, index);
    calcCondition();
    updateCondition();
  }

  public boolean isReallyArmed() {
    try {
      // armKTSSections stays true when the watcher has no such parameter.
      boolean armKTSSections = true;
      IDevice dev = GuardFactory.getInstance().getDevice(deviceID);
      IWatcher w = GuardFactory.getInstance().getWatcher(dev.getWatcherId());
      try {
        armKTSSections = (Boolean) w.getParam("armKTSSections");
      } catch (ParameterNotFoundException ex) {
      }
      // раздел с КТС/техническими датчиками считается взятым, только если взят хотя бы один обычный датчик
      if (armKTSSections && guardStatus == GuardStatus.Guard && (isKts() || isFire() || isWater() || isGas() || isTech())) {
        // A special section (KTS, fire, water, gas or technical) in Guard counts as armed only if
        // a non-special sensor is armed. For example, a KTS section in Guard whose only armed
        // sensors are KTS ones returns false. A copy of the sensor list is iterated.
        for (ISensor s : new ArrayList<>(sensors)) {
          if (s.isStatusArmed() && !s.isSpecialTypeSensor()) {
            return true;
          }
        }
        return false;
      }

    } catch (Exception ex) {
    }
    // Any failure above, such as a missing device or watcher, falls through to the plain check
    // guardStatus == Guard.
    return guardStatus == GuardStatus.Guard;
  }
}
