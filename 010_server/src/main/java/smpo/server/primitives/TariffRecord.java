package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kros.common.tariff.interfaces.ITariff;
import kros.common.tariff.primitives.Tariff;

import smpo.common.exceptions.TariffNotFoundException;
import smpo.common.toolbox.Toolbox;
import smpo.server.toolbox.DB;

/**
 * <h1>TariffRecord</h1><br>
 * Данные о тарифе, прочитанные из БД
 */
@SuppressWarnings("all")
public class TariffRecord extends Tariff {
    /**
     * Ничего не делаем, тупо вызываем конструктор предка
     */
    public TariffRecord(){}

    /**
     * Использование присваивающего конструктора
     * @param id идентификатор тарифа
     * @throws SQLException ошибка получения данных из БД
     * @throws TariffNotFoundException тариф с указанным идентификатором не найден
     */
    public TariffRecord(long id) throws SQLException, TariffNotFoundException{
        // A missing row throws TariffNotFoundException with the id as its message, rather than
        // leaving a half-filled object.
        try(PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM tariffs WHERE id = ?")){
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) construct(rs);
            else throw new TariffNotFoundException(id + "");
        }
    }

    /**
     * Уведомление об изменении тарифа. Записываем в БД только актуализированный тариф
     * @throws Exception ошибка уведомления
     */
    @Override
    public ITariff signalUpdate() throws Exception{
        // Only an actualized tariff is written. Otherwise the call changes nothing and just
        // returns this.
        if(isActualized()) update();
        return this;
    }

    /**
     * Установка значений данного тарифа, равных значениям из БД в указанной строке
     * @param rs строка таблицы БД
     * @return ссылка на самого себя
     * @throws SQLException ошибка чтения данных из {@link ResultSet}
     */
    public ITariff construct(ResultSet rs) throws SQLException{
        id = rs.getLong("id");
        name = rs.getString("name");
        period = rs.getInt("period");
        devices = rs.getInt("devices");
        watchers = rs.getInt("watchers");
        arms = rs.getInt("arms");
        // Cleared before filling. The drivers column uses the comma-joined form written by
        // update(); entries are trimmed and blanks dropped, so "x, ,y" gives [x, y].
        drivers.clear();
        for(String s : rs.getString("drivers").split(","))
            if(!s.trim().isEmpty()) drivers.add(s.trim());
        cost = rs.getDouble("cost");
        flags = rs.getInt("flags");

        return this;
    }

    /**
     * Вставка или обновление записи о тарифе. Если идентификатор тарифа меньше чем 0, то новая запись.
     * @throws SQLException ошибка записи в БД
     */
    private void update() throws SQLException{
        // A negative id means INSERT ... RETURNING id. Positions 1 to 8 bind the same fields in
        // both statements (arms is last in both), and id at 9 exists only in the UPDATE.
        try(PreparedStatement ps = DB.connect("data").prepareStatement(
                id >= 0 ?
                        "UPDATE tariffs SET name = ?, period = ?, devices = ?, watchers = ?, drivers = ?, cost = ?, " +
                                "flags = ?, arms = ? WHERE id = ?" :
                        "INSERT INTO tariffs (name, period, devices, watchers, drivers, cost, flags, arms)" +
                                "VALUES (?,?,?,?,?,?,?,?) RETURNING id")){
            ps.setString(1, name);
            ps.setInt(2, period);
            ps.setInt(3, devices);
            ps.setInt(4, watchers);
            ps.setString(5, String.join(",", drivers));
            ps.setDouble(6, Toolbox.round(cost, 2));
            ps.setInt(7, flags);
            ps.setInt(8, arms);
            if (id >= 0) {
                ps.setLong(9, id);
                ps.executeUpdate();
            } else {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) id = rs.getLong(1);
            }
        }
    }

    /**
     * Получение списка всех тарифов, существующих в БД
     * @return список всех тарифов, существующих в БД
     * @throws SQLException ошибка получения данных из БД
     */
    public static List<ITariff> list() throws SQLException{
        List<ITariff> ret = new ArrayList<>();
        try(Statement st = DB.connect("data").createStatement()){
            // Ordered by id, so callers get tariffs in ascending id order.
            ResultSet rs = st.executeQuery("SELECT * FROM tariffs ORDER BY id ASC");
            while(rs.next()) ret.add(new TariffRecord().construct(rs));
        }
        return ret;
    }
}
