/*
 * Writes update-outcome rows to the statistic_updates table over the "data" connection and reads
 * them back as instances. The static helpers build an instance through chained setters that return
 * this. The success helpers save at once, and only when total > 0; the failed helpers return an
 * unsaved instance for the caller to save with update. Each instance takes the current server
 * release from Root when it is created. That release is written into every row and also filters
 * reads, so getStatisticListByWatcherID returns only rows for the release the calling instance
 * holds.
 */
package smpo.server.statistic;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import smpo.common.interfaces.IGuardObject;
import smpo.common.toolbox.Log;
import smpo.server.factory.Root;
import smpo.server.toolbox.DB;

/**
 * <p>Статистика обновлений KROS</p>
 *
 */

@Data
public class StatisticOfUpdates {

    //<editor-fold defaultstate="collapsed" desc="variables">
    protected String krosCurrentVersion = Root.getInstance().getCurrentServerRelease();
    protected StatisticType type = StatisticType.NONE;
    protected String value = "";
    protected String information = "";
    /**
     * -1 is kept when no watcher is set, as in updateSuccessStatistic.
     */
    protected Long watcherId = -1L;
    /**
     * update never writes this field; it is filled only when a row is read back.
     */
    protected Timestamp time = new Timestamp(0L);
    protected StatisticStatus status = StatisticStatus.None;
    //</editor-fold>

    /**
    Статус обработки элемента обновления
     */
    public enum StatisticStatus {
        /**
         Не определено
         */
        None,

        /**
         Обработано успешно
         */
        Success,

        /**
         Обработка неуспешно
         */
        Failed
    }

    /**
     * The column order fixes the parameter indexes 1 to 7 used in update.
     */
    private static final String INSERT_STATISTIC_PARAMS =
            "INSERT INTO statistic_updates (kros_version, type, value, id_watcher, information, status, time) VALUES (?,?,?,?,?,?,?)";

    private static final String SELECT_STATICTIC_PARAMS =
            "SELECT * FROM statistic_updates WHERE id_watcher = ? AND kros_version = ?";

    /**
     * Обновление/добавление информации об успешном обновлении
     */
    public static void updateSuccessStatistic(StatisticType statisticType, int uploaded, int total) {
        // A zero or negative total saves nothing. Example: uploaded 3 and total 5 save value "3",
        // information "5", status Success and watcher -1.
        if (total > 0) {
            new StatisticOfUpdates()
                    .setType(statisticType)
                    .setStatus(StatisticStatus.Success)
                    .setValue(String.valueOf(uploaded))
                    .setInformation(String.valueOf(total))
                    .update();
        }
    }

    /**
     * Обновление/добавление информации об успешном обновлении
     */
    public static void updateSuccessStatisticForWatcher(StatisticType statisticType, int uploaded, int total, long watcherId) {
        if (total > 0) {
            // Same as above, but the row is tied to the given watcher.
            new StatisticOfUpdates()
                    .setType(statisticType)
                    .setStatus(StatisticStatus.Success)
                    .setValue(String.valueOf(uploaded))
                    .setInformation(String.valueOf(total))
                    .setWatcherId(watcherId)
                    .update();
        }
    }

    /**
     * Добавление информации об объекте, обновлении которого неудачно.
     */
    public static StatisticOfUpdates createFailedStatistic(StatisticType statisticType, String name, Long watcherId) {
        // Not saved: the caller must call update, or the record is lost.
        return new StatisticOfUpdates()
                .setType(statisticType)
                .setInformation(name)
                .setStatus(StatisticStatus.Failed)
                .setWatcherId(watcherId);
    }

    /**
     * Добавление информации об объекте, обновлении которого неудачно.
     */
    public static StatisticOfUpdates createFailedStatistic(StatisticType statisticType, IGuardObject guardObject) {
        // The value comes from the object's toString and the watcher from the object itself; a
        // null guardObject throws NullPointerException.
        return new StatisticOfUpdates()
                .setType(statisticType)
                .setValue(guardObject.toString())
                .setStatus(StatisticStatus.Failed)
                .setWatcherId(guardObject.getWatcherId());
    }

    /**
     * Добавление информации об объекте, обновлении которого неудачно.
     */
    public static StatisticOfUpdates createFailedStatistic(StatisticType statisticType, String name, IGuardObject guardObject) {
        return new StatisticOfUpdates()
                .setType(statisticType)
                .setValue(guardObject.toString())
                .setInformation(name)
                .setStatus(StatisticStatus.Failed)
                .setWatcherId(guardObject.getWatcherId());
    }

    /**
     * Сохранение записи статистики в базе.
     */
    public void update() {
        // Only the statement is in the try-with-resources, so only the statement is closed on
        // exit.
        try (PreparedStatement ps = DB.connect("data").prepareStatement(INSERT_STATISTIC_PARAMS)) {
            ps.setString(1, this.krosCurrentVersion);
            ps.setString(2, this.type.name());
            ps.setString(3, this.value);
            // Unboxing a null watcherId throws NullPointerException, which the SQLException
            // handler below does not catch.
            ps.setLong(4, this.watcherId);
            ps.setString(5, this.information);
            ps.setString(6, this.status.name());
            // The row is stamped with the current clock time, not with the time field.
            ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        } catch (SQLException ex) {
            Log.log("server", "StatisticOfUpdates update ").error(ex, ex);
        }
    }

    /**
     Получение статистики обновления для объетов охраны конкретного приёмника
     @param watcherId ID наблюдателя
     @return Список объектов статистики
     */
    public List<StatisticOfUpdates> getStatisticListByWatcherID(final Long watcherId) throws SQLException {
        // Unlike update, this method lets SQLException reach the caller.
        List<StatisticOfUpdates> statistic = new ArrayList<>();
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_STATICTIC_PARAMS)) {
            ps.setLong(1, watcherId);
            ps.setString(2, this.krosCurrentVersion);
            // The ResultSet is closed along with the statement when the try block ends.
            ResultSet rs = ps.executeQuery();
            // Each row fills a new instance. That instance's constructor reads the current release
            // from Root again, and construct then overwrites it.
            while (rs.next())
                statistic.add(new StatisticOfUpdates().construct(rs));
        }
        return statistic;
    }

    /**
     Чтение информации об обновлениях из базы
     @return объект статистики
     */
    private StatisticOfUpdates construct(ResultSet rs) throws SQLException {
        this.krosCurrentVersion = rs.getString("kros_version");
        // valueOf throws IllegalArgumentException if the stored name is not a constant of the
        // enum; the status column is read the same way.
        this.type = StatisticType.valueOf(rs.getString("type"));
        this.value = rs.getString("value");
        // getLong returns 0 for SQL NULL, so a row without a watcher reads back as 0, not -1.
        this.watcherId = rs.getLong("id_watcher");
        this.information = rs.getString("information");
        this.time = rs.getTimestamp("time");
        this.status = StatisticStatus.valueOf(rs.getString("status"));

        return this;
    }

    // <editor-fold defaultstate="collapsed" desc="Getters and Setters">
    public String getKrosCurrentVersion() {
        return krosCurrentVersion;
    }

    public StatisticType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getInformation() {
        return information;
    }

    public Long getWatcherId() {
        return watcherId;
    }

    public Timestamp getTime() {
        return time;
    }

    public StatisticStatus getStatus() {
        return status;
    }

    /**
     * Each setter returns this so calls can be chained, which the static factory methods above
     * rely on.
     */
    public StatisticOfUpdates setKrosCurrentVersion(String krosCurrentVersion) {
        this.krosCurrentVersion = krosCurrentVersion;
        return this;
    }

    public StatisticOfUpdates setType(StatisticType type) {
        this.type = type;
        return this;
    }

    public StatisticOfUpdates setValue(String value) {
        this.value = value;
        return this;
    }

    public StatisticOfUpdates setInformation(String information) {
        this.information = information;
        return this;
    }

    public StatisticOfUpdates setWatcherId(Long watcherId) {
        this.watcherId = watcherId;
        return this;
    }

    public StatisticOfUpdates setTime(Timestamp time) {
        this.time = time;
        return this;
    }

    public StatisticOfUpdates setStatus(StatisticStatus status) {
        this.status = status;
        return this;
    }
    //</editor-fold>
}
