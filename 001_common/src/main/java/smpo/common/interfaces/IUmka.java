/*
 * Describes a device record, identified through IIdentifiable, whose settings and readings are all
 * exchanged as strings through paired getters and setters. Parsing them into numbers, flags or
 * times is left to implementations and callers. The responsible ID and the key are read-only here,
 * since neither has a setter.
 */
package smpo.common.interfaces;

public interface IUmka extends IIdentifiable<IUmka> {

    public String getNameDevice();

    public void setNameDevice(String nameDevice);

    public String getSimNumber();

    public void setSimNumber(String simNumber);

    public String getLevelCharge();

    public void setLevelCharge(String levelCharge);

    public String getProfile();

    public void setProfile(String profile);

    public String getPositionData();

    public void setPositionData(String positionData);

    public long getIDResponsible();

    public String getUmkaKey();

    public void setIntervalUploadData(String intervalUploadData);

    public String getIntervalUploadData();

    public void setPassword(String password);

    public String getPassword();

    /**
     * Address and port travel together in one string, so splitting them is up to whoever reads it.
     */
    public void setIPPort(String IPPort);

    public String getIPPort();

    public void setLanguageAndTimezone(String languageAndTimezone);

    public String getLanguageAndTimezone();

    public void setLowBatteryAlarm(String lowBatteryAlarm);

    public String getLowBatteryAlarm();

    public void setSmsAccessPermission(String smsAccessPermission);

    public String getSmsAccessPermission();

    public void setVersionDevice(String versionDevice);

    public String getVersionDevice();

    public void setBluetooth(String bluetooth);

    public String getBluetooth();

    public void setRemoveAlarm(String removeAlarm);

    public String getRemoveAlarm();

    /**
     * The parameter is named uTime, but its value is the one later returned by getPedometr.
     */
    public void setPedometr(String uTime);

    public String getPedometr();

    public void setSleepTime(String sleepTime);

    public String getSleepTime();

    public void setFlower(String flower);

    public String getFlower();

    public String getWifi();

    public void setWifi(String Wifi);
}
