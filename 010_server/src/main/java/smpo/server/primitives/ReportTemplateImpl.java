/*
 * Loads report templates either from JSON files on disk or from rows of the reports table, and
 * saves, deletes and looks them up in that table. Both construct methods fill the inherited fields
 * such as name, template, watcherId, uuid and nest. update stamps the current nest and time and
 * then calls rawUpdate, which inserts when id is negative and otherwise rewrites the row with that
 * id. The static finders and list build one fresh instance per row through construct(ResultSet),
 * and instances sort by name.
 */
package smpo.server.primitives;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import smpo.common.interfaces.ReportTemplate;
import smpo.common.prototypes.ReportTemplatePrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.JsonHelper;
import smpo.server.toolbox.PGType;

/**
 * Представляет шаблон для формирования отчетов
 */
public class ReportTemplateImpl extends ReportTemplatePrototype {
    
    private static final String SELECT_BY_ID = "SELECT * FROM reports WHERE id = ?";
    private static final String SELECT_BY_UUID = "SELECT * FROM reports WHERE uuid = ?";
    private static final String SELECT_LIST = "SELECT * FROM reports";
    /**
     * Parameters 1 to 8 are in the same order as in INSERT, so rawUpdate binds them once for both
     * statements; only UPDATE has the ninth parameter, the row id.
     */
    private static final String UPDATE = "UPDATE reports SET name = ?, template = ?, version = ?, id_watcher = ?, "
            + "status = ?, uuid = ?, nest = ?, updated = ? "
            + "WHERE id = ?";
    /**
     * RETURNING id makes the insert produce a result set, which is why rawUpdate runs it with
     * executeQuery to read the generated key.
     */
    private static final String INSERT = "INSERT INTO reports(name, template, version, id_watcher, status, uuid, nest, "
            + "updated) "
            + "VALUES (?,?,?,?,?,?,?,?)"
            + "RETURNING id";
    private static final String DELETE = "DELETE FROM reports WHERE id = ?";

    public ReportTemplateImpl() {
    }

    /**
     * The name is chosen in steps: "titleTemplate" first, then "name" overrides it and marks the
     * template as new, and if the name is still empty the file name without ".json" is used, so
     * "daily.json" becomes "daily".
     */
    public ReportTemplateImpl construct(File file) throws FileNotFoundException, IOException {
        try (FileReader reader = new FileReader(file)) {
            // The file must hold a JSON object; getAsJsonObject fails on any other JSON value.
            template = JsonHelper.parseJsonPacket(TimeZone.getDefault(), reader, JsonElement.class).getAsJsonObject();
            String fileName = file.getName();
            // The parent directory name is the watcher id, so a file in directory "42" gets
            // watcherId 42.
            String path = file.getParentFile().getName();
            try {
                watcherId = Long.parseLong(path);
            } catch (NumberFormatException e) {
                // A non-numeric directory name gives watcherId -1.
                watcherId = -1L;
            }
            if (template.has("titleTemplate")) {
                name = template.get("titleTemplate").getAsString();
            }
            if (template.has("name")) {
                isNew = true;
                name = template.get("name").getAsString();
            }
            if (name.isEmpty()) {
                name = fileName.replace(".json", "");
            }
        }
        return this;
    }
    
    /**
     * Reads one row at the cursor's current position; the caller must have advanced the result set
     * with next() first.
     */
    public ReportTemplate construct(ResultSet rs) throws SQLException {
        id = rs.getLong("id");
        name = rs.getString("name");
        // The template column is read through toString and parsed again, so its text must be a
        // JSON object.
        template = JsonParser.parseString(rs.getObject("template").toString()).getAsJsonObject();
        version = rs.getInt("version");
        watcherId = rs.getLong("id_watcher");
        status = rs.getInt("status");
        try {
            uuid = UUID.fromString(rs.getString("uuid"));
        } catch (IllegalArgumentException | NullPointerException e) {
            // A missing or malformed uuid is left null, and rawUpdate then assigns a fresh one
            // when the template is saved.
            uuid = null;
        }
        try {
            nest = UUID.fromString(rs.getString("nest"));
        } catch (IllegalArgumentException | NullPointerException e) {
            // A missing or malformed nest falls back to the nest from Settings.
            nest = Settings.getInstance().getNest();
        }
        updated = rs.getTimestamp("updated");
        // The same rule as for files applies: a template is marked new only when its JSON has a
        // "name" key.
        if (template.has("name")) {
            isNew = true;
        }
        return this;
    }
    
    /**
     * Claims the template for the current nest and stamps the current time before saving;
     * rawUpdate alone keeps both values as they are.
     */
    public ReportTemplate update() throws SQLException {
        nest = Settings.getInstance().getNest();
        updated = AtomTime.currentTime();
        return rawUpdate();
    }
    
    @Override
    public ReportTemplate rawUpdate() throws SQLException {
        // A uuid is created only once; later saves keep the uuid already stored.
        if (uuid == null) {
            uuid = GuardFactory.getInstance().createUuid();
        }
        // The time is refreshed here only together with a missing nest; otherwise the existing
        // updated value is written unchanged.
        if (nest == null) {
            nest = Settings.getInstance().getNest();
            updated = AtomTime.currentTime();
        }
        try (PreparedStatement ps = DB.connect("data").prepareStatement((id >= 0) ? UPDATE : INSERT)) {
            ps.setString(1, name);
            // The template is sent with the json column type rather than as plain text.
            ps.setObject(2, new PGType("json").value(template.toString()));
            ps.setInt(3, version);
            ps.setLong(4, watcherId);
            ps.setInt(5, status);
            ps.setString(6, uuid.toString());
            ps.setString(7, nest.toString());
            ps.setTimestamp(8, updated);
            if (id >= 0) {
                ps.setLong(9, id);
                ps.executeUpdate();
            } else {
                // After an insert, the generated id is stored, so the next save updates this row
                // instead of inserting again.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    id = rs.getLong(1);
                }
            }
        }
        return this;
    }

    /**
     * Удалить данные об отчете
     *
     * @return - идентификатор удаленного отчета
     * @throws SQLException - ошибка при работе с БД
     */
    public Long delete() throws SQLException {
        
        // The deleted flag is set before the row is removed, so it stays set even if the DELETE
        // throws.
        setDeleted(true);
        
        try (PreparedStatement ps = DB.connect("data").prepareStatement(DELETE)) {
            ps.setLong(1, id);
            ps.execute();
        }
        return id;
    }
    
    /**
     * Получить список всех зарегистрированный отчетов
     *
     * @return - список считанных с БД отчетов
     * @throws SQLException - ошибка при работе с БД
     */
    public static List<ReportTemplate> list() throws SQLException {
        List<ReportTemplate> ret = new ArrayList<>();
        // There is no ORDER BY, so the list comes back in whatever order the database returns.
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery(SELECT_LIST);
            while (rs.next()) {
                ret.add(new ReportTemplateImpl().construct(rs));
            }
        }
        return ret;
    }
    
    /**
     * Найти отчёт по ID
     *
     * @param id - ID отчета
     * @return - найденный отчёт по указанному ID (null, если отчет не найден)
     * @throws SQLException - ошибка при работе с БД
     */
    public static ReportTemplate findById(Long id) throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_ID)) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            // Only the first matching row is used.
            return new ReportTemplateImpl().construct(rs);
        }
    }
    
    /**
     * Найти отчёт по UUID
     * @param uuid UUID отчета
     * @return найденный отчёт по указанному UUID (null, если отчет не найден)
     * @throws SQLException ошибка при работе с БД
     */
    public static ReportTemplate findByUUID(String uuid) throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_UUID)) {
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return new ReportTemplateImpl().construct(rs);
        }
    }

    @Override
    public int compareTo(ReportTemplate o) {
        // Orders templates alphabetically by name with String.compareTo, so the order is
        // case-sensitive.
        return getName().compareTo(o.getName());
    }
}
