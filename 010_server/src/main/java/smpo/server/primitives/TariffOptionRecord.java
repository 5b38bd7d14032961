package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kros.common.tariff.interfaces.ITariffOption;
import kros.common.tariff.primitives.TariffOption;

import smpo.common.toolbox.Toolbox;
import smpo.server.factory.Root;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;

/**
 * <h1>TariffOptionRecord</h1><br>
 * Данные об опции тарифа на сервере
 */
@SuppressWarnings("all")
public class TariffOptionRecord extends TariffOption {
    /**
     * Ничего не делаем - заглушка
     */
    public TariffOptionRecord(){}

    /**
     * Вызов присваивающего конструктора
     * @param id идентификатор опции
     * @throws SQLException ошибка получения данных
     */
    public TariffOptionRecord(long id) throws SQLException{
        // Looks up the option row by id. If no row matches, construct is never called and no
        // exception is thrown, so the fields keep the values the superclass gave them.
        try(PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM tariff_options WHERE id = ?")){
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) construct(rs);
        }
    }

    /**
     * Сигнализация изменения опции - запись её в БД
     * @throws Exception ошибка записи данных в БД
     */
    @Override
    public ITariffOption signalUpdate() throws Exception{
        // Persists through update(), which inserts when id is negative and updates otherwise.
        // Returns this so calls can be chained.
        update();
        return this;
    }

    /**
     * Присваивание данных в соответствие с информацией {@link ResultSet}
     * @param rs коллекция, хранящая в себе данные строки таблицы БД
     * @return ссылка на самого себя :)
     * @throws SQLException ошибка разбора {@link ResultSet}
     */
    public ITariffOption construct(ResultSet rs) throws SQLException{
        // Columns are read by name, so they must match tariff_options. The value column holds the
        // driver list in the comma-joined form that update() writes.
        id = rs.getLong("id");
        name = rs.getString("name");
        // Cleared first so that reusing the object for another row does not merge the two lists.
        // For example, "a, ,b ," yields [a, b]: entries are trimmed and blanks dropped. A null
        // value column makes split throw NullPointerException.
        drivers.clear();
        for(String s : rs.getString("value").split(","))
            if(!s.trim().isEmpty()) drivers.add(s.trim());
        description = rs.getString("description");
        cost = rs.getDouble("cost");
        flags = rs.getInt("flags");

        return this;
    }

    /**
     * Обновление-запись информации об опции в БД. Если идентификатор опции меньше нуля - новая запись,
     * иначе изменение существующей
     * @throws SQLException ошибка добавления или изменения записи в БД
     */
    private void update() throws SQLException{
        // A negative id selects INSERT ... RETURNING id; any other id selects UPDATE. Positions 1
        // to 5 bind the same fields in both statements, and only the UPDATE takes id at position
        // 6, so a new column must be added to both statements in the same position.
        try(PreparedStatement ps = DB.connect("data").prepareStatement(
                id >= 0 ?
                        "UPDATE tariff_options SET name = ?, value = ?, description = ?, cost = ?, flags = ? WHERE id = ?" :
                        "INSERT INTO tariff_options (name, value, description, cost, flags)" +
                                "VALUES (?,?,?,?,?) RETURNING id")){
            ps.setString(1, name);
            ps.setString(2, String.join(",", drivers));
            ps.setString(3, description);
            // Only the stored value goes through Toolbox.round(cost, 2); the cost field in memory
            // is not changed.
            ps.setDouble(4, Toolbox.round(cost, 2));
            ps.setInt(5, flags);
            if (id >= 0) {
                ps.setLong(6, id);
                ps.executeUpdate();
            } else {
                // RETURNING makes the INSERT produce a result set, hence executeQuery. Writing the
                // new id back makes the next signalUpdate run an UPDATE.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) id = rs.getLong(1);
            }
        }
    }

    /**
     * Обновление уникального параметра опции тарифа у наблюдателя
     * @param watcherID идентификатор наблюдателя
     * @throws SQLException ошибка записи данных в БД
     */
    public void updateParameter(long watcherID) throws SQLException{
        // Changes only the parameter of an existing option-watcher link. If no link row exists for
        // this pair, no row is affected.
        try(PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE watchers_tariff_options " +
                "SET parameter = ? WHERE id_option = ? AND id_watcher = ?")){
            ps.setString(1, parameter);
            ps.setLong(2, id);
            ps.setLong(3, watcherID);
            ps.executeUpdate();
        }
    }

    /**
     * Добавление опции тарифа к наблюдателю
     * @param watcherID идентификатор наблюдателя
     * @throws SQLException ошибка записи данных в БД
     */
    public void addOptionTo(long watcherID) throws SQLException{
        // Inserts a new link row on every call without checking for an existing pair. Whether a
        // duplicate is rejected depends on the table constraints.
        try(PreparedStatement ps = DB.connect("data").prepareStatement(
                "INSERT INTO watchers_tariff_options (parameter, id_option, id_watcher) VALUES (?,?,?)"
        )){
            ps.setString(1, parameter);
            ps.setLong(2, id);
            ps.setLong(3, watcherID);
            ps.executeUpdate();
        }
    }

    /**
     * Очистка набора опций, доступных для данного наблюдателя
     * @param watcherID идентификатор наблюдателя, для которго чистится набор опций
     * @throws SQLException ошибка записи данных в БД
     */
    public static void clearOptionsFrom(long watcherID) throws SQLException{
        // Removes all option links of the watcher. The tariff_options rows themselves are kept.
        try(PreparedStatement ps = DB.connect("data").prepareStatement(
                "DELETE FROM watchers_tariff_options WHERE id_watcher = ?"
        )){
            ps.setLong(1, watcherID);
            ps.executeUpdate();
        }
    }

    /**
     * Удаление опции у наблюдателя
     * @param watcherID идентификатор наблюдателя, у которого удаляется опция
     * @throws SQLException ошибка записи данных в БД
     */
    public void deleteOptionFrom(long watcherID) throws SQLException{
        try(PreparedStatement ps = DB.connect("data").prepareStatement(
                "DELETE FROM watchers_tariff_options WHERE id_option = ? AND id_watcher = ?"
        )){
            ps.setLong(1, id);
            ps.setLong(2, watcherID);
            ps.executeUpdate();
        }
    }

    /**
     * Получение списка опций, существующих в БД
     * @return список опций, существующих в БД
     * @throws SQLException ошибка получения данных из БД
     */
    public static List<ITariffOption> list() throws SQLException{
        List<ITariffOption> set = new ArrayList<>();
        // Returns every option, with no isOptionAllowed filtering, unlike list(long).
        try(PreparedStatement ps = DB.connect("data").prepareStatement("SELECT tariff_options.* FROM tariff_options ")){
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                ITariffOption o = new TariffOptionRecord().construct(rs);
                set.add(o);
            }
        }
        return set;
    }

    /**
     * Получение опций, присвоенных частному наблюдателю
     * @param watcherID идентификатор наблюдателя
     * @return список опций, присвоенных наблюдателю с заданным идентификатором
     * @throws SQLException ошибка получения данных из БД
     */
    public static List<ITariffOption> list(long watcherID) throws SQLException{
        List<ITariffOption> set = new ArrayList<>();
        // The join keeps only options linked to this watcher. Each row carries the link's
        // parameter next to the option columns.
        try(PreparedStatement ps = DB.connect("data").prepareStatement(
                "SELECT watchers_tariff_options.parameter, tariff_options.* FROM tariff_options, " +
                    "watchers_tariff_options WHERE " +
                    "tariff_options.id = watchers_tariff_options.id_option AND " +
                    "watchers_tariff_options.id_watcher = ?"
                )){
            ps.setLong(1, watcherID);
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                ITariffOption o = new TariffOptionRecord().construct(rs);
                // Set after construct, because construct does not read the parameter column.
                o.setParameter(rs.getString("parameter"));
                // Добавляем только опции, разрешённые серверными настройками
                if(isOptionAllowed(o.getId())) set.add(o);
            }
        }
        return set;
    }

    /**
     * Проверка - разрешено ли использование опции
     * @param id идентификатор опции
     * @return {@code true} если опция разрешена, иначе - {@code false}
     */
    public static boolean isOptionAllowed(long id){
        // With the setting empty, which is the default, an id passes only if it is in Root's
        // option list. Any non-empty value lets every id through.
        String path = Settings.getInstance().get("DEBUG_1964_MODULES_PATH", "");
        if(path.isEmpty()){
            // Разрешены только опции, известные серверу
            for(ITariffOption o : Root.getInstance().getTariffOptions()) {
                if(o.getId() == id) return true;
            }
            return false;
        }
        return true;
    }
}
