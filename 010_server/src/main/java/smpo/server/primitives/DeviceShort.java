/*
 * Holds a flat summary of one device: its identifiers, object, driver and version, timestamps,
 * four condition values, sections, phones and link state. Setters fill it and getters read it
 * back, with no checks on any value. It also serves as a configuration record of kind
 * "device_record", handing its class and this instance to ConfigDescriptor to read or apply
 * settings. Identity rests on deviceID alone: equals, hashCode and compareTo all use just that
 * field. So two summaries of the same device are equal and hash alike, whatever their other fields
 * hold.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;

import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.ISection;
import smpo.common.primitives.ConfigDescriptor;
import smpo.server.data.ObjectCondition;

public class DeviceShort implements IConfigurable, Comparable<DeviceShort> {

   /**
    * The only field that equals, hashCode and compareTo look at.
    */
   private long deviceID;
   private String number;
   private String imei;
   private String type;
   private long objectID;
   private String description;
   private String driverName;
   private String version;
   private String available;
   private Timestamp created;
   private Timestamp lastPacketTime;
   private Timestamp lastAlarmTime;
   /**
    * Four independent condition values; the general one is not derived from the alarm, fault and
    * arm ones, and each is set on its own.
    */
   private ObjectCondition condition;
   private ObjectCondition alarmCondition;
   private ObjectCondition faultCondition;
   private ObjectCondition armCondition;
   /**
    * Both list setters keep the reference they are given, and the getters hand back that same
    * list, so a caller that changes it changes this object too.
    */
   private List<ISection> sections;
   private List<IPhone> phones;
   private String ident;
   /**
    * Written by setLinkStatus but read through getChannel; no getter is named after it.
    */
   private String linkStatus;
   private String mainLinkStatus;
   private long status;
   private String objects;

   public long getDeviceID() {
      return deviceID;
   }

   public void setDeviceID(long deviceID) {
      this.deviceID = deviceID;
   }

   public String getNumber() {
      return number;
   }

   public void setNumber(String number) {
      this.number = number;
   }

   public String getImei() {
      return imei;
   }

   public void setImei(String imei) {
      this.imei = imei;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public long getObjectID() {
      return objectID;
   }

   public void setObjectID(long objectID) {
      this.objectID = objectID;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getDriverName() {
      return driverName;
   }

   public void setDriverName(String driverName) {
      this.driverName = driverName;
   }

   public Timestamp getLastPacketTime() {
      return lastPacketTime;
   }

   public void setLastPacketTime(Timestamp lastPacketTime) {
      this.lastPacketTime = lastPacketTime;
   }

   public Timestamp getLastAlarmTime() {
      return lastAlarmTime;
   }

   public void setLastAlarmTime(Timestamp lastAlarmTime) {
      this.lastAlarmTime = lastAlarmTime;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public ObjectCondition getCondition() {
      return condition;
   }

   public void setCondition(ObjectCondition condition) {
      this.condition = condition;
   }

   public List<ISection> getSections() {
      return sections;
   }

   public void setSections(List<ISection> sections) {
      this.sections = sections;
   }

   public List<IPhone> getPhones() {
      return phones;
   }

   public void setPhones(List<IPhone> phones) {
      this.phones = phones;
   }

   public String getIdent() {
      return ident;
   }

   public void setIdent(String ident) {
      this.ident = ident;
   }

   public long getStatus() {
      return status;
   }

   public void setStatus(long status) {
      this.status = status;
   }

   /**
    * Returns linkStatus, the value passed to setLinkStatus.
    */
   public String getChannel() {
      return linkStatus;
   }

   public void setLinkStatus(String linkStatus) {
      this.linkStatus = linkStatus;
   }

   public String getMainLinkStatus() {
      return mainLinkStatus;
   }

   public void setMainLinkStatus(String mainLinkStatus) {
      this.mainLinkStatus = mainLinkStatus;
   }

   public Timestamp getCreated() {
      return created;
   }

   public void setCreated(Timestamp created) {
      this.created = created;
   }

   /**
    * Returns null when ConfigDescriptor throws any of the three caught exceptions; other runtime
    * exceptions still propagate.
    */
   public ConfigDescriptor getConfig() {
      try {
         return ConfigDescriptor.getConfig(toString(), "device_record", getClass(), this, true);
      } catch (IllegalArgumentException | IOException | IllegalAccessException ex) {
         return null;
      }
   }

   @Override
   public void setConfig(ConfigDescriptor config) throws Exception {
      // Any exception from applying the descriptor reaches the caller; fields set before the
      // failure keep their new values.
      ConfigDescriptor.setConfig(config, getClass(), this);
   }

   @Override
   public String toString() {
      // Gives the name getConfig uses. Number "12" with description "Gate" yields "12: Gate"; a
      // description of only spaces yields "12".
      return number + (description.trim().isEmpty() ? "" : ": " + description + "");
   }

   public String getObjects() {
      return objects;
   }

   public void setObjects(String objects) {
      this.objects = objects;
   }

   public ObjectCondition getAlarmCondition() {
      return alarmCondition;
   }

   public void setAlarmCondition(ObjectCondition alarmCondition) {
      this.alarmCondition = alarmCondition;
   }

   public ObjectCondition getFaultCondition() {
      return faultCondition;
   }

   public void setFaultCondition(ObjectCondition faultCondition) {
      this.faultCondition = faultCondition;
   }

   public ObjectCondition getArmCondition() {
      return armCondition;
   }

   public void setArmCondition(ObjectCondition armCondition) {
      this.armCondition = armCondition;
   }

   public String getAvailable() {
      return available;
   }

   public void setAvailable(String available) {
      this.available = available;
   }

   @Override
   public int compareTo(DeviceShort o) {
      // Subtracts the two device IDs and casts the difference to int; no other field is compared.
      return (int) (deviceID - o.deviceID);
   }

   @Override
   public boolean equals(Object o) {
      // The instanceof test returns false for null and for any other type before the cast is
      // reached.
      return o instanceof DeviceShort && ((DeviceShort) o).deviceID == deviceID;
   }

   @Override
   public int hashCode() {
      // Hashes only deviceID, the same field equals compares.
      return Long.hashCode(deviceID);
   }
}
