/*
 * Stores user roles in the "roles" table of the "data" connection and keeps each role's permission
 * links in "roles_link". construct fills the fields from one result row and reloads the permission
 * ids through Permission.list, and both list methods and the id constructor go through it.
 * rawUpdate writes the row, choosing INSERT or UPDATE by the sign of roleID, and then brings the
 * link table in line with the in-memory permissions set. update stamps the current nest and time
 * before delegating to rawUpdate, while getConfig and setConfig move the fields to and from a
 * ConfigDescriptor by reflection.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import smpo.common.exceptions.RoleNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IRole;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.RolePrototype;
import smpo.common.toolbox.AtomTime;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;

/**
 * Класс, представляющий роль пользователя
 */
public class Role extends RolePrototype implements Comparable<Role>, IConfigurable, IDBObject {

    private static final String SELECT_BY_ID = "SELECT * FROM roles WHERE id = ?";
    private static final String SELECT_LIST = "SELECT * FROM roles";
    /**
     * Joins through roles_user so that only roles linked to the given user come back, sorted by
     * name.
     */
    private static final String SELECT_USERS_ROLES = "SELECT roles.* FROM roles, roles_user WHERE roles.id = roles_user.id_role AND roles_user.id_user = ? ORDER BY name";
    private static final String UPDATE = "UPDATE roles SET name = ?, remark = ?, id_watcher = ?, status = ?, uuid = ?, nest = ?, updated = ? WHERE id = ?";
    /**
     * RETURNING id makes the INSERT yield a result set, so rawUpdate runs it with executeQuery and
     * reads the new key from column 1.
     */
    private static final String INSERT = "INSERT INTO roles(name, remark, id_watcher, status, uuid, nest, updated) VALUES (?,?,?,?,?,?,?)"
            + "RETURNING id";
    private static final String DELETE = "DELETE FROM roles WHERE id = ?";
    private static final String DELETE_ROLES_PERMISSIONS_BY_ID = "DELETE FROM roles_link WHERE id_role = ? AND id_permission = ?";
    private static final String INSERT_ROLES_PERMISSION = (
            "INSERT INTO roles_link (id_role, id_permission) VALUES (?,?)"
    );

    /**
     * Used by the list methods, which create an empty instance and fill it with construct.
     */
    public Role() {
    }
    /**
     * Инициализация полей класса из записи, взятой из базы данных.
     * @param rs - выборка из базы данных
     * @return Role
     * @throws SQLException
     */
    public Role construct(ResultSet rs) throws SQLException {
        roleID = rs.getLong("id");
        name = rs.getString("name");
        remark = rs.getString("remark");
        watcherId = rs.getLong("id_watcher");
        updated = rs.getTimestamp("updated");
        status = rs.getInt("status");
        try {
            // A null or malformed uuid column leaves uuid null, and rawUpdate generates a fresh
            // one on the next save.
            uuid = UUID.fromString(rs.getString("uuid"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            uuid = null;
        }
        try {
            nest = UUID.fromString(rs.getString("nest"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            // A missing or unparsable nest falls back to the nest configured for this server.
            nest = Settings.getInstance().getNest();
        }
        // Clearing first keeps ids from an earlier row out of a reused instance, and every
        // construct call issues one Permission.list lookup for the role.
        permissions.clear();
        for (Permission p : Permission.list(roleID)) {
            permissions.add(p.getPermissionID());
        }
        return this;
    }
    /**
     * Конструктор по ключу из базы данных.
     * @param id - id роли в базе данных
     * @throws SQLException
     * @throws RoleNotFoundException
     */
    public Role(long id) throws SQLException, RoleNotFoundException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_BY_ID)) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            // With no matching row the constructor throws RoleNotFoundException, and when a row is
            // found only the first one is read.
            if (!rs.next()) {
                throw new RoleNotFoundException();
            }
            construct(rs);
        }
    }

    /**
     * Builds the role from a descriptor alone, with no database access, so the result is saved
     * only after update or rawUpdate is called.
     */
    public Role(ConfigDescriptor cd) {
        setConfig(cd);
    }

    @Override
    public Object update() throws SQLException {
        // update always overwrites nest and updated with this server's values, whereas rawUpdate
        // keeps the stored ones unless nest is null.
        nest = Settings.getInstance().getNest();
        updated = AtomTime.currentTime();
        return rawUpdate();
    }

    @Override
    public IRole rawUpdate() throws SQLException {
        // Guarantees non-null uuid and nest before they are bound with toString at parameters 5
        // and 6.
        if (uuid == null) {
            uuid = GuardFactory.getInstance().createUuid();
        }
        if (nest == null) {
            nest = Settings.getInstance().getNest();
            updated = AtomTime.currentTime();
        }
        // The first seven parameters are the same for INSERT and UPDATE, so one binding sequence
        // serves both, and only UPDATE takes roleID as parameter 8.
        try (PreparedStatement ps = DB.connect("data").prepareStatement(roleID >= 0 ? UPDATE : INSERT)) {
            ps.setString(1, name);
            ps.setString(2, remark);
            ps.setLong(3, watcherId);
            ps.setInt(4, status);
            ps.setString(5, uuid.toString());
            ps.setString(6, nest.toString());
            ps.setTimestamp(7, updated);
            if (roleID >= 0) {
                ps.setLong(8, roleID);
                ps.executeUpdate();
            } else {
                ResultSet rs = ps.executeQuery();
                // If INSERT returns no row, roleID keeps its negative value, so the link sync
                // below would use that value.
                if (rs.next()) {
                    roleID = rs.getLong(1);
                }
            }
        }
        // Links are synced after the row is written, so a newly inserted role already has its
        // database id when its links are inserted.
        updatePermissionsLink();
        return this;
    }

    @Override
    public Object delete() throws SQLException {
        // The object is marked deleted before the DELETE runs, and only the roles row is removed
        // here, with roles_link untouched.
        setDeleted(true);
        try (PreparedStatement ps = DB.connect("data").prepareStatement(DELETE)) {
            ps.setLong(1, roleID);
            ps.executeUpdate();
        }
        return roleID;
    }
    /**
     * Получение списка ролей из базы данных
     * @return List
     * @throws SQLException
     */
    public static List<Role> list() throws SQLException {
        List<Role> list = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery(SELECT_LIST);
            while (rs.next()) {
                list.add(new Role().construct(rs));
            }
        }
        return list;
    }
    /**
     * Получение списка ролей конкретного пользователя из базы данных
     * @param userID - id пользователя из базы данных
     * @return List
     * @throws SQLException
     */
    public static List<Role> list(long userID) throws SQLException {
        List<Role> list = new ArrayList<>();
        try (PreparedStatement ps = DB.connect("data").prepareStatement(SELECT_USERS_ROLES)) {
            ps.setLong(1, userID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new Role().construct(rs));
            }
        }
        return list;
    }

    @Override
    public int compareTo(Role o) {
        // Orders by database id only, so two unsaved roles holding the same negative id compare as
        // equal.
        return Long.compare(roleID, o.roleID);
    }
    /**
     * Создание дескриптора конфигурации
     * @return ConfigDescriptor
     */
    public ConfigDescriptor getConfig() {
        try {
            // The descriptor key is "role_" plus the id, for example "role_7", and any reflection
            // or IO error turns into a null result.
            return ConfigDescriptor.getConfig(name, "role_" + roleID, this.getClass(), this, true);
        } catch (IllegalArgumentException | IllegalAccessException | IOException ex) {
            return null;
        }
    }
    /**
     * Установка конфигурации из дескриптора
     * @param config - дескриптор конфигурации
     */
    public void setConfig(ConfigDescriptor config) {
        ConfigDescriptor.setConfig(config, this.getClass(), this);
    }
    /**
     * Обновление таблицы связей ролей с разрешениями
     * @throws SQLException
     */
    private void updatePermissionsLink() throws SQLException {
        // Two-pass diff between the links stored in the database and the permissions set: with
        // stored {1,2} and set {2,3}, the first loop deletes link 1, the second inserts link 3,
        // and link 2 stays. Each change runs as its own statement.
        List<Permission> pl = Permission.list(roleID);
        for (Permission p : pl) {
            if (!permissions.contains(p.getPermissionID())) {
                try (PreparedStatement ps = DB.connect("data").prepareStatement(DELETE_ROLES_PERMISSIONS_BY_ID)) {
                    ps.setLong(1, roleID);
                    ps.setLong(2, p.getPermissionID());
                    ps.executeUpdate();
                }
            }
        }

        for (long pid : permissions) {
            // Linear search of the stored list for every permission id; found only records whether
            // a matching link already exists.
            boolean found = false;
            for (Permission p : pl) {
                if (p.getPermissionID() == pid) {
                    found = true;
                }
            }
            if (!found) {
                try (PreparedStatement ps = DB.connect("data").prepareStatement(INSERT_ROLES_PERMISSION)) {
                    ps.setLong(1, roleID);
                    ps.setLong(2, pid);
                    ps.executeUpdate();
                }
            }
        }
    }
}
