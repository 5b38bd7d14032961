/*
 * Holds one read-only row of device settings joined with phone settings from umka and umka_phone.
 * The only way to fill an object is list(key), which runs the join and calls construct for each
 * row. construct overwrites every field, and the getters hand the values back unchanged. Nothing
 * here writes to the database.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import smpo.server.toolbox.DB;

public class UmkaAllSettings {
    /**
     * The -1 and empty-string defaults last only until construct runs. After that each field holds
     * the row's value, and a NULL string column gives null, not an empty string.
     */
    protected long id = -1, idResponsible = -1;
    protected String positionData= "", umkaKey= "", uploadDataTime= "", passDevice= "", ipPort= "",
            langTimezone= "", batteAlarm= "", smsPermis= "", deviceVersion= "", bluetooth= "", removeAlarm= "",
            pedometr= "", sleepTime= "", flower= "", wifi= "", deviceName= "", sim= "", chargeLevel= "", profile= "",
            centerNumber= "", assistNumber= "", sosNumber1= "", sosNumber2= "", sosNumber3= "", sossmsSwitch= "",
            smsOn= "", autoCall= "", phbNumber= "", phbNumber2= "", phbNumber3= "", phbNumber4= "";
    /**
     * Every label must exist in the joined result, or getString throws and the whole list call
     * fails. The first 21 reads cover the same columns as Umka.construct, and the remaining twelve
     * are read only here.
     */
    public UmkaAllSettings construct(ResultSet rs) throws SQLException{
        id = rs.getLong("id");
        umkaKey = rs.getString("umka_key");
        positionData = rs.getString("data_position");
        idResponsible = rs.getLong("id_umkaresponsible");
        uploadDataTime = rs.getString("upload_data");
        passDevice = rs.getString("password_device");
        ipPort = rs.getString("ip_port");
        langTimezone = rs.getString("langua_timezone");
        batteAlarm = rs.getString("lowbattery_alarm");
        smsPermis = rs.getString("sms_permission");
        deviceVersion = rs.getString("version_device");
        bluetooth = rs.getString("bluetooth");
        removeAlarm = rs.getString("remove_alarm");
        pedometr = rs.getString("pedometr");
        sleepTime = rs.getString("sleep_time");
        flower = rs.getString("flower");
        wifi = rs.getString("wifi");
        deviceName = rs.getString("name_device");
        sim = rs.getString("sim");
        chargeLevel = rs.getString("level_charge");
        profile = rs.getString("profile");
        centerNumber = rs.getString("center_number");
        assistNumber = rs.getString("assist_number");
        sosNumber1 = rs.getString("sos_number1");
        sosNumber2 = rs.getString("sos_number2");
        sosNumber3 = rs.getString("sos_number3");
        sossmsSwitch = rs.getString("sossms_switch");
        smsOn = rs.getString("sms_onof");
        autoCall = rs.getString("automatic_call");
        phbNumber = rs.getString("phb_number");
        phbNumber2 = rs.getString("phb_number2");
        phbNumber3 = rs.getString("phb_number3");
        phbNumber4 = rs.getString("phb_number4");
        return this;
    }
    /**
     * Holds -1 until construct runs. After it, this is the id_umkaresponsible value, which is
     * equal in both joined rows because the join matches on it.
     */
    public long getIdResponsible(){
        return idResponsible;
    }
    /**
     * The key is bound as a parameter, so quotes and other characters in it are matched literally.
     * A null key binds SQL NULL, and umka_key = NULL matches no row, which gives an empty list.
     */
    public static List<UmkaAllSettings> list(String key) throws SQLException{
        List<UmkaAllSettings> list = new ArrayList<>();
        // The join matches on umka_key and id_umkaresponsible; the two tables' own id columns take
        // no part in it. A key with no umka_phone row gives an
        // empty list, and several matching rows give several objects.
        try(PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM umka JOIN umka_phone USING (umka_key, id_umkaresponsible) WHERE umka_key = ?")){
            ps.setString(1, key);
            ResultSet rs = ps.executeQuery();
            while(rs.next()) list.add(new UmkaAllSettings().construct(rs));
        }
        return list;
    }
    public long getID(){
        return id;
    }
    public String getPositionData(){
        return positionData;
    }
    public String getUmkaKey(){
        return umkaKey;
    }
    public String getUploadDataTime(){
        return uploadDataTime;
    }
    public String getPassDevice(){
        return passDevice;
    }
    public String getIpPort(){
        return ipPort;
    }
    public String getLangTimezone(){
        return langTimezone;
    }
    public String getBatteAlarm(){
        return batteAlarm;
    }
    /**
     * Several getter names differ from their fields: this one returns smsPermis, getVerDevice
     * returns deviceVersion, getNameDevice returns deviceName and getLevelCarge returns
     * chargeLevel.
     */
    public String getSmsPermission(){
        return smsPermis;
    }
    public String getVerDevice(){
        return deviceVersion;
    }
    public String getBluetooth(){
        return bluetooth;
    }
    public String getRemoveAlarm(){
        return removeAlarm;
    }
    public String getPedometr(){
        return pedometr;
    }
    public String getSleepTime() {return sleepTime;}
    public String getFlower(){
        return flower;
    }
    public String getWifi(){
        return wifi;
    }
    public String getNameDevice(){
        return deviceName;
    }
    public String getSim(){
        return sim;
    }
    public String getLevelCarge(){
        return chargeLevel;
    }
    public String getProfile(){
        return profile;
    }
    public String getCenterNumber(){
        return centerNumber;
    }
    public String getAssistNumber(){
        return assistNumber;
    }
    public String getSosNumber1(){
        return sosNumber1;
    }
    public String getSosNumber2(){
        return sosNumber2;
    }
    public String getSosNumber3(){
        return sosNumber3;
    }
    public String getSosSmsSwitch(){
        return sossmsSwitch;
    }
    public String getSmsOn(){
        return smsOn;
    }
    public String getAutoCall(){
        return autoCall;
    }
    /**
     * The four phb getters return phbNumber through phbNumber4, read from phb_number through
     * phb_number4. The first column has no digit suffix.
     */
    public String getPhbnNumber(){
        return phbNumber;
    }
    public String getPhbnNumber2(){
        return phbNumber2;
    }
    public String getPhbnNumber3(){
        return phbNumber3;
    }
    public String getPhbnNumber4(){
        return phbNumber4;
    }
}
