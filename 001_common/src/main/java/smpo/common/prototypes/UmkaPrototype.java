/*
 * Holds one device's settings as plain strings, along with a numeric ID, a responsible ID and a
 * key. Each setter simply stores its text and each getter returns it. Only getWatcherId does real
 * work: it asks GuardFactoryAbstract for the responsible with idResponsible and takes that
 * responsible's watcher ID.
 */
package smpo.common.prototypes;

import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.interfaces.IUmka;

public class UmkaPrototype implements IUmka {
   protected long id = -1;
   /**
    * Position text is stored exactly as given to setPositionData, with no parsing.
    */
   protected String position_data = "";
   /**
    * Starts at -1 and has no setter in this class, so getWatcherId looks up responsible -1 unless
    * it is assigned elsewhere.
    */
   protected long idResponsible = -1;
   /**
    * Has a getter but no setter here, so it stays empty unless assigned directly.
    */
   protected String umkaKey = "";
   protected String uploadDataTime = "";
   /**
    * Unlike the other settings, the password starts with a preset non-empty value rather than
    * empty text.
    */
   protected String passDevice = "123456";
   protected String ipPort = "";
   protected String langTimezone = "";
   protected String batteAlarm = "";
   protected String smsPermis = "";
   protected String verDevice = "";
   protected String bluetooth = "";
   protected String removeAlarm = "";
   protected String pedometr = "";
   protected String sleepTime = "";
   protected String flower = "";
   protected String wifi = "";
   protected String nameDevice = "";
   protected String sim = "";
   protected String levelCharge = "";
   protected String profile = "";

   @Override
   public String getUmkaKey() {
      return umkaKey;
   }

   @Override
   public long getId() {
      return id;
   }

   @Override
   public void setPositionData(String data) {
      position_data = data;
   }

   @Override
   public String getPositionData() {
      return position_data;
   }

   @Override
   public long getIDResponsible() {
      return idResponsible;
   }

   @Override
   public void setIntervalUploadData(String upload) {
      uploadDataTime = upload;
   }

   @Override
   public String getIntervalUploadData() {
      return uploadDataTime;
   }

   @Override
   public void setPassword(String pass) {
      passDevice = pass;
   }

   @Override
   public String getPassword() {
      return passDevice;
   }

   @Override
   public void setIPPort(String socket) {
      ipPort = socket;
   }

   @Override
   public String getIPPort() {
      return ipPort;
   }

   @Override
   public void setLanguageAndTimezone(String lg) {
      langTimezone = lg;
   }

   @Override
   public String getLanguageAndTimezone() {
      return langTimezone;
   }

   @Override
   public void setLowBatteryAlarm(String on) {
      batteAlarm = on;
   }

   @Override
   public String getLowBatteryAlarm() {
      return batteAlarm;
   }

   @Override
   public void setSmsAccessPermission(String perm) {
      smsPermis = perm;
   }

   @Override
   public String getSmsAccessPermission() {
      return smsPermis;
   }

   @Override
   public void setVersionDevice(String str) {
      verDevice = str;
   }

   @Override
   public String getVersionDevice() {
      return verDevice;
   }

   @Override
   public void setBluetooth(String blue) {
      bluetooth = blue;
   }

   @Override
   public String getBluetooth() {
      return bluetooth;
   }

   @Override
   public void setRemoveAlarm(String str) {
      removeAlarm = str;
   }

   @Override
   public String getRemoveAlarm() {
      return removeAlarm;
   }

   @Override
   public void setPedometr(String pedo) {
      pedometr = pedo;
   }

   @Override
   public String getPedometr() {
      return pedometr;
   }

   @Override
   public void setSleepTime(String time) {
      sleepTime = time;
   }

   @Override
   public String getSleepTime() {
      return sleepTime;
   }

   @Override
   public void setFlower(String str) {
      flower = str;
   }

   @Override
   public String getFlower() {
      return flower;
   }

   @Override
   public String getWifi() {
      return wifi;
   }

   @Override
   public void setWifi(String str) {
      wifi = str;
   }

   @Override
   public String getNameDevice() {
      return nameDevice;
   }

   @Override
   public void setNameDevice(String name) {
      nameDevice = name;
   }

   @Override
   public String getSimNumber() {
      return sim;
   }

   @Override
   public void setSimNumber(String sim) {
      this.sim = sim;
   }

   @Override
   public String getLevelCharge() {
      return levelCharge;
   }

   @Override
   public void setLevelCharge(String level) {
      levelCharge = level;
   }

   @Override
   public String getProfile() {
      return profile;
   }

   @Override
   public void setProfile(String profile) {
      this.profile = profile;
   }

   /**
    * setId and setWatcherId return this for chaining, while the settings setters return void.
    */
   @Override
   public IUmka setId(long id) {
      this.id = id;
      return this;
   }

   @Override
   public long getWatcherId() {
      // The watcher is not stored on this object but derived from the responsible on every call.
      // ResponsibleNotFoundException yields -1, the value these classes use for an unset ID.
      try {
         return GuardFactoryAbstract.getInstance().getResponsible(idResponsible).getWatcherId();
      } catch (ResponsibleNotFoundException ex) {
         return -1;
      }
   }

   /**
    * Accepts the call for chaining but ignores the argument, since getWatcherId always derives the
    * watcher from the responsible.
    */
   @Override
   public IUmka setWatcherId(long id) {
      return this;
   }
}
