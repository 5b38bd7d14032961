/*
 * Maps rows of the umka table to objects and writes them back. Reading goes through construct,
 * which copies one row's columns into the inherited fields, and list and findByResponsibleId run a
 * query and build a fresh Umka per row with it. Writing goes through update, which picks UPDATE or
 * INSERT by the sign of id and, on insert, keeps the key the database returns, so later saves of
 * the same object take the UPDATE branch. delete removes the row with the current id.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.interfaces.IDBObject;
import smpo.common.prototypes.UmkaPrototype;
import smpo.server.toolbox.DB;

/**
 * Объект, хранящий в себе информацию об УМКА из БД
 */
@SuppressWarnings("all")
public class Umka extends UmkaPrototype implements IDBObject {
    /**
     * Присваивание полям объекта значений из строки таблицы БД
     * @param rs строка таблицы БД - {@link ResultSet}
     * @return ссылка на самого себя
     * @throws SQLException ошибка чтения значений из {@link ResultSet}
     */
    public Umka construct(ResultSet rs) throws SQLException{
        // The column names read here must match those in update's SQL. getString yields null for a
        // NULL column, so any string field can end up null, and getLong yields 0 for a NULL
        // number.
        id = rs.getLong("id");
        umkaKey = rs.getString("umka_key");
        position_data = rs.getString("data_position");
        idResponsible = rs.getLong("id_umkaresponsible");
        uploadDataTime = rs.getString("upload_data");
        passDevice = rs.getString("password_device");
        ipPort = rs.getString("ip_port");
        langTimezone = rs.getString("langua_timezone");
        batteAlarm = rs.getString("lowbattery_alarm");
        smsPermis = rs.getString("sms_permission");
        verDevice = rs.getString("version_device");
        bluetooth = rs.getString("bluetooth");
        removeAlarm = rs.getString("remove_alarm");
        pedometr = rs.getString("pedometr");
        sleepTime = rs.getString("sleep_time");
        flower = rs.getString("flower");
        nameDevice = rs.getString("name_device");
        wifi = rs.getString("wifi");
        sim = rs.getString("sim");
        levelCharge = rs.getString("level_charge");
        profile = rs.getString("profile");
        return this;
    }

    /**
     * Конструктор по умолчанию
     */
    public Umka(){}

    /**
     * Конструктор присваивающий
     * @param umkaKey идентификатор устройства
     * @param idReresponsibles идентификатор ответственного
     */
    public Umka(String umkaKey, long idReresponsibles){
        // Only the key and the responsible are set, and id keeps the prototype's default. update()
        // uses the sign of that default to choose between INSERT and UPDATE.
        this.umkaKey = umkaKey;
        this.idResponsible = idReresponsibles;
    }

    /**
     * Получение списка всех УМКА, присутствующих в БД
     * @return набор УМКА из БД
     * @throws SQLException ошибка получения данных из БД
     */
    public static List<Umka> list() throws SQLException{
        // Rows come back in ascending id order. An empty table gives an empty list, not null.
        List<Umka> list = new ArrayList<>();
        try(Statement st = DB.connect("data").createStatement()){
            ResultSet rs = st.executeQuery("SELECT * FROM umka ORDER BY id");
            while(rs.next()) list.add(new Umka().construct(rs));
        }
        return list;
    }

    /**
     * Получение списка всех УМКА заданного {@link smpo.common.prototypes.ResponsiblePrototype}
     * @param responsible идентификатор ответственного {@link smpo.common.prototypes.ResponsiblePrototype}
     * @return список всех УМКА заданного {@link smpo.common.prototypes.ResponsiblePrototype}
     * @throws SQLException ошибка получения данных из БД
     */
    public static List<Umka> findByResponsibleId(long responsible) throws SQLException {
        List<Umka> umka = new ArrayList<>();
        try(Statement st = DB.connect("data").createStatement()){
            // The long is appended as text, so the clause holds only digits and an optional minus
            // sign. No match gives an empty list, and row order is whatever the database returns
            // because there is no ORDER BY.
            ResultSet rs = st.executeQuery("SELECT * FROM umka WHERE id_umkaresponsible = " + responsible);
            while(rs.next()) umka.add(new Umka().construct(rs));
        }
        return umka;
    }

    /**
     * Вставка/обновление УМКА
     * @return идентификатор УМКА
     * @throws SQLException ошибка записи данных в БД
     */
    @Override
    public Object update() throws SQLException {
        // An id of 0 or more rewrites the row with that id; if no row has it, nothing changes and
        // nothing is raised. A negative id adds a new row.
        try(PreparedStatement ps = DB.connect("data").prepareStatement(
                id >= 0 ?
                        "UPDATE umka SET " +
                                "umka_key = ?, " +
                                "data_position = ?, " +
                                "id_umkaresponsible = ?, " +
                                "upload_data = ?, " +
                                "password_device = ?, " +
                                "ip_port = ?, " +
                                "langua_timezone = ?, " +
                                "lowbattery_alarm = ?, " +
                                "sms_permission = ?, " +
                                "version_device = ?, " +
                                "bluetooth = ?, " +
                                "remove_alarm = ?, " +
                                "pedometr = ?, " +
                                "sleep_time = ?, " +
                                "flower = ?, " +
                                "wifi = ?, " +
                                "name_device = ?, " +
                                "sim = ?, " +
                                "level_charge = ?, " +
                                "profile = ? " +
                                "WHERE id = ?" :
                        "INSERT INTO umka (umka_key, data_position, id_umkaresponsible, upload_data, " +
                                "password_device, ip_port, langua_timezone, lowbattery_alarm, sms_permission, " +
                                "version_device, bluetooth, remove_alarm, pedometr, sleep_time, flower, " +
                                "wifi, name_device, sim, level_charge, profile) " +
                                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
                                "RETURNING id"
        )){
            // Positions 1 to 20 serve both SQL texts, so the column order in the UPDATE list and
            // in the INSERT list must stay the same. For example, wifi is 16 and name_device is 17
            // in both, and changing one text alone would put values into the wrong columns.
            ps.setString( 1, umkaKey);
            ps.setString( 2, position_data);
            ps.setLong( 3, idResponsible);
            ps.setString( 4, uploadDataTime);
            ps.setString( 5, passDevice);
            ps.setString( 6, ipPort);
            ps.setString( 7, langTimezone);
            ps.setString( 8, batteAlarm);
            ps.setString( 9, smsPermis);
            ps.setString( 10, verDevice);
            ps.setString( 11, bluetooth);
            ps.setString( 12, removeAlarm);
            ps.setString( 13, pedometr);
            ps.setString( 14, sleepTime);
            ps.setString( 15, flower);
            ps.setString( 16, wifi);
            ps.setString( 17, nameDevice);
            ps.setString( 18, sim);
            ps.setString( 19, levelCharge);
            ps.setString( 20, profile);
            // Only the UPDATE text has a 21st placeholder, the one in its WHERE clause, so it is
            // bound just on this branch.
            if(id >= 0){
                ps.setLong(21, id);
                ps.executeUpdate();
            }else{
                // The INSERT with RETURNING yields a one-row result, so it runs through
                // executeQuery. The new key replaces the negative id, so a second update()
                // rewrites that row instead of adding another; if no row comes back, id stays
                // negative.
                ResultSet rs = ps.executeQuery();
                if(rs.next()) id = rs.getLong(1);
            }
        }
        // The id is returned boxed as a Long to fit the Object return type.
        return id;
    }

    /**
     * Удаление текущего УМКА из БД
     * @return идентификатор УМКА
     * @throws SQLException ошибка удаления записи из БД
     */
    @Override
    public Object delete() throws SQLException{
        try(Statement st = DB.connect("data").createStatement()){
            // Deleting an id that has no row affects nothing and raises nothing.
            st.executeUpdate("DELETE FROM umka WHERE id = " + id);
        }
        // id is not reset after the delete, so a later update() takes the UPDATE branch and
        // matches no row.
        return id;
    }
}
